/*
 * Sends one geofence-add request at a time to the Play services geofencing client, with every
 * request bound to a single broadcast PendingIntent for GeoFenceReceiver. mInProgress is set on
 * submission and cleared in the completion callback, so a second call before the task completes
 * throws. setInProgressFlag lets a caller change the flag by hand.
 */
package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sollario.infinity.location.services.GeoFenceReceiver;

import java.util.List;

/**
 * Adds geofences to Location Services; their transitions are sent to GeoFenceReceiver
 */
public class GeofenceRequester {

    private final Activity mActivity;
    /**
     * Built lazily and reused, so every request from this instance shares one PendingIntent.
     */
    private PendingIntent mGeofencePendingIntent;
    private boolean mInProgress = false;

    public GeofenceRequester(Activity activityContext) {
        mActivity = activityContext;
    }

    public void setInProgressFlag(boolean flag) {
        mInProgress = flag;
    }

    /**
     * @throws UnsupportedOperationException if a previous request has not finished
     */
    public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;

        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        LocationServices.getGeofencingClient(mActivity).addGeofences(request, getRequestPendingIntent())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Cleared on failure as well as on success. A failure is only logged and
                        // never reported to the caller.
                        mInProgress = false;
                        if (!task.isSuccessful()) {
                            Log.e("GeofenceRequester", "Adding geofences failed", task.getException());
                        }
                    }
                });
    }

    public PendingIntent getRequestPendingIntent() {
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(mActivity, GeoFenceReceiver.class);
            // FLAG_UPDATE_CURRENT keeps any matching existing PendingIntent and replaces its
            // extras with this intent's.
            mGeofencePendingIntent = PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }
}
