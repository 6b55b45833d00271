package com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools;

/**
 * String checks used by the SNS sample.
 */
public class StringUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
