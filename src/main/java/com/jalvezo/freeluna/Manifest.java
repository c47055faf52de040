/*
 * Exposes the C2D_MESSAGE permission name as a compile-time constant.
 */
package com.jalvezo.freeluna;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.apollo.permission.C2D_MESSAGE";
    }
}
