/*
 * Turns a JSON response into PS_GeoFence objects, keeping only fences with at least one usable
 * push. parse walks the "Locations" array, fills each fence's fields and hands the "EntryPush" and
 * "ExitPush" objects to parsePushMessage. That helper returns null for a missing, empty or
 * malformed push object. A JSONException at the top level stops the loop and returns the fences
 * collected so far.
 */
package com.sollario.infinity.location.geofencing;

import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.location.models.PS_Push;
import com.sollario.infinity.location.models.PS_PushContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes in a JSON which represents a list of GeoFences and converts it into an ArrayList of PS_GeoFence objects
 */
public class GeoFenceParser {

    /**
     * Takes in a JSON string and returns a list of GeoFences
     *
     * @param result JSON containing a "Locations" array
     * @return the GeoFences that have an entry or exit push
     */
    public ArrayList<PS_GeoFence> parse(String result) {
        ArrayList<PS_GeoFence> geofences = new ArrayList<PS_GeoFence>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray arr = jsonObject.getJSONArray("Locations");
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    PS_GeoFence fence = new PS_GeoFence();
                    // optInt yields 0 when LocationID is missing or not numeric, so such fences
                    // get the id "0".
                    fence.locationID = String.valueOf(item.optInt("LocationID"));
                    fence.latitude = Double.valueOf(item.optString("Latitude"));
                    fence.longitude = Double.valueOf(item.optString("Longitude"));
                    fence.radius = Float.valueOf(item.optString("Radius"));
                    fence.title = item.optString("Title");
                    // optString returns "" for a missing key, so expiration is set only when a
                    // value is present and otherwise keeps its default.
                    if(!item.optString("Expiration").isEmpty()){
                        fence.expiration = Long.valueOf(item.optString("Expiration"));
                    }
                    fence.entryPush = parsePushMessage(item,"EntryPush");
                    fence.exitPush = parsePushMessage(item, "ExitPush");

                    // A fence is dropped when both pushes are null, e.g. when EntryPush and
                    // ExitPush are both {}.
                    if (fence.entryPush != null || fence.exitPush != null) {
                        geofences.add(fence);
                    }


                }
            }
        } catch (JSONException e) {
            // The error is printed rather than rethrown, so callers get a partial or empty list.
            e.printStackTrace();
        }

        return geofences;
    }

    private PS_Push parsePushMessage(JSONObject item, String pushKey){
        PS_Push push = new PS_Push();
        try {
            // getJSONObject throws when the key is missing or is not an object; the catch below
            // turns that into null.
            JSONObject pushJson = item.getJSONObject(pushKey);
            if (pushJson.length() > 0) {
                push.notificationID = pushJson.optInt("NotificationID");
                push.title = pushJson.optString("Title");
                push.message = pushJson.optString("Message");
                push.lastUpdated = pushJson.optString("LastUpdated");

                // A push without a "Content" object is discarded as null, while an empty Content
                // only leaves push.content unset.
                JSONObject content = pushJson.getJSONObject("Content");

                if (content.length() > 0) {
                    PS_PushContent pushContent = new PS_PushContent();
                    pushContent.type = content.optString("Type");
                    pushContent.value = content.optString("Value");
                    pushContent.caption = content.optString("Caption");
                    push.content = pushContent;
                }
            }else{
                //Invalid PUSH
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return push;
    }

}
