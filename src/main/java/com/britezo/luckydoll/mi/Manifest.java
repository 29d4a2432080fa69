/*
 * Exposes the package's JPush message permission name as a constant.
 */
package com.britezo.luckydoll.mi;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.britezo.luckydoll.mi.permission.JPUSH_MESSAGE";
    }
}
