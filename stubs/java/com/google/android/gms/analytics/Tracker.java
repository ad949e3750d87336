// Stand-in for Google Analytics' Tracker: sends hits with the tracker's id and current screen
// name. No Analytics service is reachable here, so the hits are only logged, not dispatched.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mTrackingId != null) hit.put("&tid", mTrackingId);
        if (mScreenName != null && !hit.containsKey("&cd")) hit.put("&cd", mScreenName);
        Log.d("GAv4", "Hit not sent (offline): " + hit);
    }
}
