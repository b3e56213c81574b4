// Stand-in for com.facebook.GraphResponse (Facebook SDK): the sign-in service behind it cannot be reached here. Written
// from the app's callers: the JSON answer of a stand-in Graph request, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    /**
     * Shown only by toString; the SDK's getError returns a FacebookRequestError.
     */
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "responseObject: " + jsonObject : "error: " + error) + "}";
    }
}
