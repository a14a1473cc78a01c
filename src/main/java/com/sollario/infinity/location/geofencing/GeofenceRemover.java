package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Removes geofences from Location Services, by id or by the PendingIntent they were added with
 */
public class GeofenceRemover {

    private final Activity mActivity;
    private boolean mInProgress = false;

    private final OnCompleteListener<Void> mRemoveListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            mInProgress = false;
            if (!task.isSuccessful()) {
                Log.e("GeofenceRemover", "Removing geofences failed", task.getException());
            }
        }
    };

    public GeofenceRemover(Activity activityContext) {
        mActivity = activityContext;
    }

    public void setInProgressFlag(boolean flag) {
        mInProgress = flag;
    }

    /**
     * @throws IllegalArgumentException if the list is null or empty
     * @throws UnsupportedOperationException if a previous request has not finished
     */
    public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
        if (geofenceIds == null || geofenceIds.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;
        LocationServices.getGeofencingClient(mActivity).removeGeofences(geofenceIds).addOnCompleteListener(mRemoveListener);
    }

    /**
     * @throws UnsupportedOperationException if a previous request has not finished
     */
    public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;
        LocationServices.getGeofencingClient(mActivity).removeGeofences(requestIntent).addOnCompleteListener(mRemoveListener);
    }
}
