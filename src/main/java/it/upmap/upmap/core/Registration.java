package it.upmap.upmap.core;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;

/**
 * Ponto module of the registration page: once the new account exists, the page calls
 * login({"token": ...}) and the app logs the rider in with that token and downloads his data.
 */
public class Registration {

    private final MainActivity mActivity;

    public Registration(Context context) {
        mActivity = (MainActivity) context;
    }

    public void login(String params) throws JSONException {
        String token = new JSONObject(params).getString("token");
        Utility.saveUserLogin(token);
        Bundle extras = new Bundle();
        extras.putString("new_registration_token", token);
        mActivity.changeAppSection(R.string.tag_fragment_login, extras, null, null);
    }
}
