// Stand-in for the Facebook SDK's GraphRequest, for the "me" request only: it answers from the
// Facebook account of FacebookStandInAccount when the access token is that account's token, with
// the fields asked for in the "fields" parameter; otherwise with an error and no object, as Graph
// does for an invalid token. The callback runs on the main thread, after executeAsync returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeMe();
                if (mCallback != null) mCallback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse executeMe() {
        FacebookStandInAccount account = FacebookStandInAccount.get();
        if (mAccessToken == null || account == null || !account.token.equals(mAccessToken.getToken())) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        String fields = mParameters.getString("fields");
        if (TextUtils.isEmpty(fields)) fields = "id,name";
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) me.put("id", account.id);
                else if (field.equals("name") && account.name != null) me.put("name", account.name);
                // Graph leaves out the e-mail when the user did not grant the "email" permission.
                else if (field.equals("email") && account.email != null
                        && mAccessToken.getPermissions().contains("email")) me.put("email", account.email);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(me, null);
    }
}
