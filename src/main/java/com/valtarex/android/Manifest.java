/*
 * Exposes one permission name as Manifest.permission.C2D_MESSAGE.
 */
package com.valtarex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.couplecamera.android.permission.C2D_MESSAGE";
    }
}
