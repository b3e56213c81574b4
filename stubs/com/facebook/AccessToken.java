// Stand-in for com.facebook.AccessToken (Facebook SDK): the sign-in service behind it cannot be reached here. Written from
// the app's callers: the token of a Facebook login and the current one. It also carries the
// profile the stand-in Graph API answers "/me" with.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    final JSONObject profile;

    /**
     * The SDK's public constructor takes the token with app id, user id and permissions; this one
     * takes the token and a profile JSON.
     */
    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
