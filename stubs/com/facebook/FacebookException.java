// Stand-in for com.facebook.FacebookException (Facebook SDK), which no registry here serves.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
