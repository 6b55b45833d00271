/*
 * Holds one shared, mutable static string constant for other classes.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

public class ConstantUtils {
	public static  String FIRST_GUIDE = "first_guide";
}
