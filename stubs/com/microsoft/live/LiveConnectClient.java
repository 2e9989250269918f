/*
 * Stand-in for the Microsoft Live SDK's LiveConnectClient (not served by any registry): works
 * against a local folder that stands for the OneDrive account (see LocalAccount). Synchronous calls
 * run on the caller's thread and throw LiveOperationException on any failure; asynchronous ones
 * run on a worker thread and call back on the main thread.
 */
package com.microsoft.live;

import java.io.File;

import org.json.JSONObject;

public class LiveConnectClient {

    /**
     * Null is accepted here; the Live SDK throws on a null session.
     */
    public LiveConnectClient(LiveConnectSession session) {
    }

    /** "me", "<folder id>/files", a file or folder id, or "/me/skydrive/quota". */
    public LiveOperation get(String path) throws LiveOperationException {
        return new LiveOperation(path, LocalAccount.get(path));
    }

    /** Creates the folder {"name": ...} in the folder {@code path}, or returns it if it exists. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        // Returns an existing folder of that name, where OneDrive answers with an error.
        return new LiveOperation(path, LocalAccount.createFolder(path, body.optString("name")));
    }

    /** Deletes a file, or a folder with everything in it. */
    public LiveOperation delete(String path) throws LiveOperationException {
        return new LiveOperation(path, LocalAccount.delete(path));
    }

    public LiveOperation getAsync(String path, LiveOperationListener listener) {
        LiveOperation operation = new LiveOperation(path, null);
        LocalAccount.inBackground(() -> {
            try {
                operation.result = LocalAccount.get(path);
                LocalAccount.complete(operation, listener);
            } catch (LiveOperationException e) {
                LocalAccount.fail(operation, listener, e);
            }
        });
        return operation;
    }

    public LiveOperation deleteAsync(String path, LiveOperationListener listener) {
        LiveOperation operation = new LiveOperation(path, null);
        LocalAccount.inBackground(() -> {
            try {
                operation.result = LocalAccount.delete(path);
                LocalAccount.complete(operation, listener);
            } catch (LiveOperationException e) {
                LocalAccount.fail(operation, listener, e);
            }
        });
        return operation;
    }

    /**
     * Copies {@code file} into the folder {@code path} as {@code filename}, reporting progress. The
     * new file is in place before onUploadCompleted, whose operation's getPath() is {@code path}.
     */
    public LiveOperation uploadAsync(String path, String filename, File file, LiveUploadOperationListener listener) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("No upload folder given");
        }
        LiveOperation operation = new LiveOperation(path, null);
        LocalAccount.inBackground(() -> LocalAccount.upload(operation, filename, file, listener));
        return operation;
    }
}
