// Stand-in for Google Analytics (com.google.android.gms.analytics): builds hits as plain maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** A screen view hit. */
    public static class AppViewBuilder {

        private final Map<String, String> mHit = new HashMap<String, String>();

        public AppViewBuilder() {
            mHit.put("hit_type", "appview");
        }

        public AppViewBuilder setCampaignParamsFromUrl(String url) {
            // Stores the raw URL; the library parses it into campaign fields.
            mHit.put("campaign_url", url);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
