// Stand-in for Google Analytics (com.google.android.gms.analytics): a tracker that logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mParams.put("advertising_id_collection", String.valueOf(enabled));
    }

    /** The screen name goes with every hit sent after it. */
    public void setScreenName(String screenName) {
        mParams.put("screen_name", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(mParams);
        sent.putAll(hit);
        Log.i(TAG, mTrackingId + " " + sent);
    }
}
