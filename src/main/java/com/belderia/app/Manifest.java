package com.belderia.app;

/**
 * Holds permission name constants in the app's own package.
 */
public final class Manifest {
    public static final class permission {
        /** 
         * Allows to interact across different users in full mode
         */
    	public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
