/*
 * Stand-in for the Dropbox Core SDK's TokenPair (not served by any registry): a key and a secret,
 * used here for the access token the stand-in sign-in hands out.
 */
package com.dropbox.client2.session;

import java.io.Serializable;

public class TokenPair implements Serializable {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
