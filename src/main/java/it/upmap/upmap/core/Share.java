package it.upmap.upmap.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import it.upmap.upmap.ui.MainActivity;

/**
 * Ponto module of the pages that offer sharing: shareGeneral({"imageURL", "shareText"}) opens the
 * share chooser and shareFacebook({"imageURL"}) the Facebook share dialog, with the downloaded image.
 */
public class Share {

    private final MainActivity mActivity;

    public Share(Context context) {
        mActivity = (MainActivity) context;
    }

    public void shareGeneral(String params) throws JSONException {
        JSONObject json = new JSONObject(params);
        mActivity.shareGeneral(json.getString("imageURL"), json.optString("shareText"));
    }

    public void shareFacebook(String params) throws JSONException {
        mActivity.shareFacebook(new JSONObject(params).getString("imageURL"));
    }
}
