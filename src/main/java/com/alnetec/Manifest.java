/*
 * Holds the C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.alnetec;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alnetec.permission.C2D_MESSAGE";
    }
}
