/*
 * Stand-in for the Microsoft Live SDK's LiveAuthClient (not served by any registry): a plain sign-in
 * to the local-folder account (see LocalAccount). Any client id is accepted; being signed in is
 * remembered across restarts by a marker file in the account folder, and logout removes it.
 * Results arrive on the main thread.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {

    public LiveAuthClient(Context context, String clientId) {
    }

    /** Reports CONNECTED with a session if signed in before, else NOT_CONNECTED without one. */
    public void initialize(LiveAuthListener listener) {
        boolean signedIn = LocalAccount.isSignedIn();
        LocalAccount.onMainThread(() -> {
            if (signedIn) {
                listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
            } else {
                listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
            }
        });
    }

    /** Signs in without asking. */
    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        try {
            // The scopes are ignored and no sign-in screen appears; the Live SDK asks the user to
            // consent to them.
            LocalAccount.setSignedIn(true);
            LocalAccount.onMainThread(() -> listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null));
        } catch (LiveOperationException e) {
            LocalAccount.onMainThread(() -> listener.onAuthError(new LiveAuthException(e.getMessage(), e), null));
        }
    }

    /** Forgets the sign-in at once; the listener is told afterwards. */
    public void logout(LiveAuthListener listener) {
        try {
            LocalAccount.setSignedIn(false);
            LocalAccount.onMainThread(() -> listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null));
        } catch (LiveOperationException e) {
            LocalAccount.onMainThread(() -> listener.onAuthError(new LiveAuthException(e.getMessage(), e), null));
        }
    }
}
