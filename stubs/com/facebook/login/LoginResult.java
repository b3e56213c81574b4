// Stand-in for com.facebook.login.LoginResult (Facebook SDK): the sign-in service behind it cannot be reached here.
// Written from the app's callers: the token of a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
