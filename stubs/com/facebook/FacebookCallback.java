// Stand-in for com.facebook.FacebookCallback (Facebook SDK): the sign-in service behind it cannot be reached here. Written
// from the app's callers.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
