// Stand-in for com.facebook.login.widget.LoginButton (Facebook SDK): the sign-in service behind it cannot be reached here.
// Written from the app's callers: a click logs in through the stand-in LoginManager and answers the
// registered callback at once, onSuccess with the token or onCancel when no user is set.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private List<String> permissions;
    private Fragment fragment;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The manager is ignored; the SDK registers the callback with it and answers through
        // onActivityResult.
        this.callback = callback;
    }

    private void logIn() {
        // Permissions and fragment are not passed on; the SDK opens its login screen with them.
        AccessToken token = LoginManager.getInstance().logIn();
        if (callback == null) {
            return;
        }
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
    }
}
