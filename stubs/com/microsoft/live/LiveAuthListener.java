/*
 * Stand-in for the Microsoft Live SDK's LiveAuthListener (not served by any registry): receives the
 * results of LiveAuthClient.initialize, login and logout on the main thread.
 */
package com.microsoft.live;

public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
