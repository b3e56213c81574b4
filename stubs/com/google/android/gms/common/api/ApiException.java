// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services), which no
// registry here serves. Written from the app's callers: a failed call with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * The library's constructor takes a Status, not a bare code.
     */
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
