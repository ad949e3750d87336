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
        final String imageURL = json.getString("imageURL");
        final String shareText = json.optString("shareText");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.shareGeneral(imageURL, shareText);
            }
        });
    }

    public void shareFacebook(String params) throws JSONException {
        final String imageURL = new JSONObject(params).getString("imageURL");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.shareFacebook(imageURL);
            }
        });
    }
}
