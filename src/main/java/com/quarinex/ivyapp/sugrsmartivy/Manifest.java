/*
 * Holds one custom permission name as a constant under a nested permission class.
 */
package com.quarinex.ivyapp.sugrsmartivy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.amazon.mysampleapp.permission.C2D_MESSAGE";
    }
}
