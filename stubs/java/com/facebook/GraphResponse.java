// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, its JSON object or
// its error message.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject mJSONObject;
    private final String mError;

    GraphResponse(JSONObject jsonObject, String error) {
        mJSONObject = jsonObject;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (mError != null ? "error " + mError : mJSONObject) + "}";
    }
}
