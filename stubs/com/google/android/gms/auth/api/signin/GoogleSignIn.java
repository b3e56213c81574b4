// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In), which no
// registry here serves. A plain sign-in service: the account it answers with is set from outside
// with setAccount, which the account tests call; with none set (as at the start command), a sign-in
// answers as cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /** The user who signs in at the sign-in screen; null: the user cancels. */
    private static GoogleSignInAccount account;

    /** The account of the last sign-in, until signOut. */
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    /** Stand-in only: sets the account a sign-in answers with; null makes sign-ins cancel. */
    public static synchronized void setAccount(GoogleSignInAccount signInAccount) {
        account = signInAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in memory here; the library restores it from storage after a restart.
        return signedIn;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is ignored; the library reads the sign-in result from it.
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        signedIn = account;
        return Tasks.forResult(account);
    }
}
