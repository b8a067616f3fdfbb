/*
 * Adds only a no-argument constructor that goes straight to AdapiContext's own defaults.
 */
package com.norrelio.adapi.client;

/**
 * The AdapiContext that apps create: the player's local server with the default protocol, host
 * and port, and the credentials the app gives it.
 */
public class AdapiClient extends AdapiContext {
    public AdapiClient()
    {
        super();
    }
}
