/*
 * Exposes one permission name string, nested in a permission holder class.
 */
package com.pelralia.iotree;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.pelralia.iotree.permission.JPUSH_MESSAGE";
    }
}
