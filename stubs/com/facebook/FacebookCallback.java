// Stand-in for com.facebook.FacebookCallback (Facebook SDK), which no registry here serves. Written
// from the app's callers.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
