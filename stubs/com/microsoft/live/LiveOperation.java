/*
 * Stand-in for the Microsoft Live SDK's LiveOperation (not served by any registry): one call on the
 * local-folder account, with the path it was given and its JSON result.
 */
package com.microsoft.live;

import org.json.JSONObject;

/**
 * Lacks the Live SDK's getRawResult and getUserState.
 */
public class LiveOperation {

    private final String path;
    volatile JSONObject result;
    volatile boolean cancelled;

    LiveOperation(String path, JSONObject result) {
        this.path = path;
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    /** The path given to the call, e.g. the folder id given to uploadAsync. */
    public String getPath() {
        return path;
    }

    /** After cancel no further callback of this operation is delivered. */
    public void cancel() {
        cancelled = true;
    }
}
