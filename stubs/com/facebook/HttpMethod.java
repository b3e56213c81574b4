// Stand-in for com.facebook.HttpMethod (Facebook SDK): the sign-in service behind it cannot be reached here.
package com.facebook;

public enum HttpMethod {
    GET,
    /**
     * The SDK also has POST.
     */
    DELETE
}
