package com.sollario.infinity.location.helpers;

public final class GeofenceUtils {

    // Which kind of geofence request is pending
    public enum REQUEST_TYPE {ADD, REMOVE}

    // How geofences are being removed
    public enum REMOVE_TYPE {INTENT, LIST}

    // Joins the ids of the triggering geofences
    public static final String GEOFENCE_ID_DELIMITER = ",";

    private GeofenceUtils() {
    }
}
