/*
 * Keeps a static name-to-manager map that registerManager fills and getMananger reads;
 * AuthenticationManager is the name constant for that entry.
 */
package com.norrelio.adapi.manager;

import java.util.HashMap;

/**
 * Registry of managers by name.
 */
public class ManagerFactory {
    private final static String TAG = "ManagerFactory";

    /**
     * Registering twice under one name replaces the earlier manager, and looking up an unknown
     * name gives null.
     */
    private static HashMap<String, IManager> managers = new HashMap<>();

    public static final String AuthenticationManager = "AuthenticationManager";

    public static IManager getMananger(String mananger) {
        return managers.get(mananger);
    }

    /**
     * Always returns true.
     */
    public static boolean registerManager(String name, IManager instance) {
        managers.put(name, instance);
        return true;
    }

}
