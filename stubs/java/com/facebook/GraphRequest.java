// Stand-in for the Facebook SDK (not available here): a /me request answered locally from the
// token's identity (id, email, first_name, last_name, name); nothing is sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final String DEFAULT_FIELDS = "id,name";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Builds the answer now and calls the callback on the main looper, with the fields named in
     * the "fields" parameter (id,name if none); the object is null if there is no token.
     */
    public void executeAsync() {
        // Nothing is returned here, unlike the SDK's executeAsync, which hands back the
        // GraphRequestAsyncTask it starts.
        final JSONObject object = buildMe();
        final GraphResponse response = new GraphResponse(object);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, response);
                }
            }
        });
    }

    private JSONObject buildMe() {
        if (accessToken == null) {
            return null;
        }
        String fields = parameters.getString("fields", DEFAULT_FIELDS);
        JSONObject object = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                String value = fieldValue(name);
                if (value != null) {
                    object.put(name, value);
                }
            }
        } catch (JSONException e) {
            throw new FacebookException("Could not build the /me answer: " + e.getMessage());
        }
        return object;
    }

    private String fieldValue(String name) {
        switch (name) {
            case "id":
                return accessToken.getUserId();
            case "email":
                return accessToken.getEmail();
            case "first_name":
                return accessToken.getFirstName();
            case "last_name":
                return accessToken.getLastName();
            case "name":
                return fullName();
            default:
                // A field this stub does not know is left out of the object without notice,
                // whereas the Graph API answers a request for a nonexistent field with an error.
                return null;
        }
    }

    private String fullName() {
        String first = accessToken.getFirstName() == null ? "" : accessToken.getFirstName();
        String last = accessToken.getLastName() == null ? "" : accessToken.getLastName();
        String name = (first + " " + last).trim();
        return name.isEmpty() ? null : name;
    }
}
