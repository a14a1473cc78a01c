// Stand-in for Google Play services' GeofencingClient: without Play services its tasks end unsuccessful.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class GeofencingClient {

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        return new Task<Void>();
    }

    public Task<Void> removeGeofences(List<String> ids) {
        return new Task<Void>();
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        return new Task<Void>();
    }
}
