/*
 * Holds the six values of one circular geofence and builds a Play services Geofence from them on
 * request. The fields are fixed at construction, so each toGeofence call builds a new Geofence
 * from the same values.
 */
package com.sollario.infinity.location.helpers;

import com.google.android.gms.location.Geofence;

/**
 * A single geofence: a circle around a point, with an expiry and the transitions it reports
 */
public class SimpleGeofence {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    /**
     * Passed as is to setExpirationDuration, so it is a duration in milliseconds from
     * registration, not an end time.
     */
    private final long mExpirationDuration;
    /**
     * Transition bit flags, such as GEOFENCE_TRANSITION_ENTER | GEOFENCE_TRANSITION_EXIT, that the
     * built geofence reports.
     */
    private final int mTransitionType;

    public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition) {
        this.mId = geofenceId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mExpirationDuration = expiration;
        this.mTransitionType = transition;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .build();
    }
}
