// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In), which no
// registry here serves. Written from the app's callers: the sign-in intent is started for a result,
// and the result goes to GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        // Only the in-memory account is cleared; the library also clears its stored sign-in state.
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
