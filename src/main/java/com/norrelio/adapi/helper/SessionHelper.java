/*
 * Shares one process-wide concurrent map of session values, keyed by string.
 */
package com.norrelio.adapi.helper;

import java.util.concurrent.ConcurrentHashMap;

public class SessionHelper {
    public static ConcurrentHashMap<String, Object> session = new ConcurrentHashMap<>();
}
