/*
 * Stand-in for the Microsoft Live SDK's LiveStatus (not served by any registry): the sign-in state
 * reported to a LiveAuthListener.
 */
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN,
    CONNECTED,
    NOT_CONNECTED
}
