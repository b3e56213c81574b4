// Stand-in for com.facebook.login.LoginManager (Facebook SDK): the sign-in service behind it cannot be reached here. A
// plain login service: the Facebook user a login answers with is set from outside with setAccount
// (the account tests call it); with none set (as at the start command), a login answers as cancelled.
package com.facebook.login;

import com.facebook.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    /** Profile of the user who logs in at the login screen; null: the user cancels. */
    private static JSONObject account;
    private static String accountToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Stand-in only: sets the user a login answers with and the access token it is given; a null
     * id makes logins cancel.
     */
    public static synchronized void setAccount(String id, String token, String email, String firstName,
                                               String lastName, String gender) {
        if (id == null) {
            account = null;
            accountToken = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("email", email).put("first_name", firstName)
                    .put("last_name", lastName).put("gender", gender);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        accountToken = token;
    }

    /** Logs the set user in, as the login screen would: null when the login is cancelled. */
    public synchronized AccessToken logIn() {
        if (account == null) {
            return null;
        }
        AccessToken token = new AccessToken(accountToken, account);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    public void logOut() {
        // Only the current token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
