// Stand-in for Google Analytics' HitBuilders: builds the parameters of a hit; ScreenViewBuilder a
// screen view.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder() {
            mHit.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
