/*
 * Stand-in for the Microsoft Live SDK's LiveOperationListener (not served by any registry): receives
 * the result of LiveConnectClient.getAsync and deleteAsync on the main thread.
 */
package com.microsoft.live;

public interface LiveOperationListener {

    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
