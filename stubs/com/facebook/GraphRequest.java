// Stand-in for com.facebook.GraphRequest (Facebook SDK): the sign-in service behind it cannot be reached here. Written from
// the app's callers. A plain Graph API: GET "me" answers with the profile of the token's user
// (only the fields asked for in the "fields" parameter, when given); DELETE "me/permissions"
// answers success. Answers arrive on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The answer is built here on the calling thread, where the SDK sends the request in the
        // background; only the callback is posted to the main looper.
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.profile == null) {
            return new GraphResponse(null, "An active access token must be used");
        }
        String path = graphPath.replaceAll("^/+|/+$", "");
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                JSONObject me = new JSONObject(accessToken.profile.toString());
                String fields = parameters == null ? null : parameters.getString("fields");
                if (fields != null) {
                    JSONObject chosen = new JSONObject();
                    for (String field : fields.split(",")) {
                        String name = field.trim();
                        if (me.has(name)) {
                            chosen.put(name, me.get(name));
                        }
                    }
                    chosen.put("id", me.get("id"));
                    me = chosen;
                }
                return new GraphResponse(me, null);
            }
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        // Any other path or method gets this error, where the SDK would send the request to the
        // Graph API.
        return new GraphResponse(null, "Unsupported " + httpMethod + " request: " + graphPath);
    }
}
