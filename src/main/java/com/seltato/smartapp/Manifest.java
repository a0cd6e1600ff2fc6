/*
 * Exposes one custom permission name as a constant in a nested permission class.
 */
package com.seltato.smartapp;

public final class Manifest {
    public Manifest() {
        super();
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.seltato.smartapp.permission.C2D_MESSAGE";

        public permission() {
            super();
        }
    }
}
