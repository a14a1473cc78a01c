// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: hits are kept here, not dispatched.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** The hits sent, each with the screen name set at the time ("&cd"), as the real tracker adds it. */
    public final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }
}
