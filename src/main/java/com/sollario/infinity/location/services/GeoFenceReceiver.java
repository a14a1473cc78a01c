/*
 * Turns geofence events from Google Play location services into app actions. Each call re-parses
 * the incoming intent with GeofencingEvent.fromIntent. If the event has an error, the readable
 * message is logged and sent as a local broadcast. If the event is an enter or exit transition,
 * the triggering fence IDs are handed to NotificationIntentService. Any other transition is only
 * logged.
 */
package com.sollario.infinity.location.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sollario.infinity.R;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.helpers.LocationServiceErrorMessages;

import java.util.List;

public class GeoFenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Built up front but only sent on the error path; the success path starts a service
		// instead.
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

		if (GeofencingEvent.fromIntent(intent).hasError()) {

			// The error code is mapped to readable text so the same string can be logged and sent
			// to local listeners.
			int errorCode = GeofencingEvent.fromIntent(intent).getErrorCode();

			String errorMessage = LocationServiceErrorMessages.getErrorString(context, errorCode);

			Log.e("Casey", context.getString(R.string.geofence_transition_error_detail, errorMessage));

			broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR").putExtra(
						"com.example.android.geofence.EXTRA_GEOFENCE_STATUS",
						errorMessage);

			// Local broadcast, so only receivers registered inside this process with a matching
			// action and category get the error.
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		} else {
			int transition = GeofencingEvent.fromIntent(intent).getGeofenceTransition();

			// Only enter and exit are forwarded; any other transition type, such as dwell, falls
			// through to the log below.
			if((transition == Geofence.GEOFENCE_TRANSITION_ENTER) || (transition == Geofence.GEOFENCE_TRANSITION_EXIT)){
				List <Geofence> fences = GeofencingEvent.fromIntent(intent).getTriggeringGeofences();

				// One slot per triggering fence, holding its request ID; e.g. fences "home" and
				// "work" give a two-entry array.
				String[] triggerList = new String[fences.size()];

				for(int i = 0; i < fences.size(); i++){
					triggerList[i] = fences.get(i).getRequestId();
				}

				// The IDs become one string joined by GeofenceUtils.GEOFENCE_ID_DELIMITER, so the
				// service must split on that same delimiter.
				String actionList = TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER, triggerList);

				Intent notificationIntent = new Intent(context, NotificationIntentService.class);

				notificationIntent.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS",
							actionList);
				// The raw transition constant goes along so the service can tell an entry from an
				// exit.
				notificationIntent.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_TRANSITION",
							transition);

				// Start the Intent
				context.startService(notificationIntent);
			}else{
				Log.e("Casey", context.getString(R.string.geofence_transition_invalid_type,
											transition));
			}

		}
	}

}
