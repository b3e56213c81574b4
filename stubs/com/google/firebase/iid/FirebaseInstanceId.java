// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which no registry
// here serves. A plain push-token source: one random token per install, kept in the app's
// preferences (in memory when no application is running yet), answered through a finished Task.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    /** What a token request fails with (as without Play services); null: it answers the token. */
    private static volatile Exception failure;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Stand-in only: makes token requests fail with the given exception; null makes them answer again. */
    public static void setFailure(Exception e) {
        failure = e;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        final String value = token();
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return value;
            }
        });
    }

    private synchronized String token() {
        if (token != null) {
            return token;
        }
        SharedPreferences prefs = null;
        Application app = currentApplication();
        if (app != null) {
            prefs = app.getSharedPreferences(PREFS, 0);
            token = prefs.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }

    /** The running application, as the library finds it without being handed a Context. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
