/*
 * Stand-in for Fabric's crash reporting start-up (not served by any registry): a plain stand-in
 * that accepts the kits and does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts none of the kits; Fabric's own with starts them and returns one shared instance.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
