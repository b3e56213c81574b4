// Stand-in for com.facebook.FacebookException (Facebook SDK): the sign-in service behind it cannot be reached here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
