/*
 * Stand-in for the Microsoft Live SDK's LiveUploadOperationListener (not served by any registry):
 * receives progress and the result of LiveConnectClient.uploadAsync on the main thread.
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {

    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);

    void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
