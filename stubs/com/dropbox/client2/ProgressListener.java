/*
 * Stand-in for the Dropbox Core SDK's ProgressListener (not served by any registry): transfer
 * progress callback of the local-folder DropboxAPI stand-in. It has exactly these two members,
 * because the app's anonymous subclasses use unqualified names of their enclosing task.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Minimum time in ms between two progress calls during a transfer. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
