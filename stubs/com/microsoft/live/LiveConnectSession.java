/*
 * Stand-in for the Microsoft Live SDK's LiveConnectSession (not served by any registry): the token
 * of a signed-in stand-in account. The app only hands it to LiveConnectClient.
 */
package com.microsoft.live;

/**
 * Holds no token or expiry, while the Live SDK's session gives the access token through getters.
 */
public class LiveConnectSession {

    LiveConnectSession() {
    }
}
