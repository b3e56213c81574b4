// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID), which no registry
// here serves. Written from the app's callers.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * The library also has getId.
     */
    String getToken();
}
