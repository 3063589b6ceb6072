/*
 * Holds the app's C2D_MESSAGE permission name as a single string constant.
 */
package com.ralnomex.theplayer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnomex.theplayer.permission.C2D_MESSAGE";
    }
}
