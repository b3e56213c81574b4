// Stand-in for com.facebook.HttpMethod (Facebook SDK), which no registry here serves.
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
