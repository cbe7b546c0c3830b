/*
 * Keeps permission name strings as compile-time constants in a nested class, with no state or
 * logic.
 */
package com.belvidex;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.belvidex.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";

        public permission() {
        }
    }
}
