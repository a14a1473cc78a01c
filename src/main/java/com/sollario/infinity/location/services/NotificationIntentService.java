/*
 * Handles geofence transition intents on the IntentService worker thread and turns each one into a
 * local notification. The intent's status extra holds one or more delimited fence ids. For each
 * id, the stored geofence JSON file is read again, the first fence with that id that has a push
 * for this transition is found, and that push is posted as a notification that opens MainActivity.
 * When the push has content, its image is downloaded, with a wait of up to 5 seconds, and used as
 * the large icon. The push is then saved through PushSaveLoad.
 */
package com.sollario.infinity.location.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.concurrent.DownloadImageTask;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.location.models.PS_Push;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.infinity.utils.PushSaveLoad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without extras there are no ids to split, so the intent is ignored.
		if(intent.getExtras() != null){
			
			// The status extra holds fence ids joined by GeofenceUtils.GEOFENCE_ID_DELIMITER. Two
			// ids give two lookups, and both use the same transition value.
			for(String id : TextUtils.split(intent.getExtras().getString("com.example.android.geofence.EXTRA_GEOFENCE_STATUS"), GeofenceUtils.GEOFENCE_ID_DELIMITER)){
				filterNotification(id, intent.getExtras().getInt("com.example.android.geofence.EXTRA_GEOFENCE_TRANSITION"));
			}
		}

	}


	/**
	 * Parses the fence file once per id, so n ids parse it n times. An ENTER transition uses
	 * entryPush, and any other transition value uses exitPush. If no fence matches, nothing is
	 * posted and only the empty title and message are logged.
	 */
	private void filterNotification(String id, int transition){
		ArrayList<PS_GeoFence> array = readGeofenceFile();

		int notificationid = 0;
		String title = "";
		String message = "";
		PS_PushContent content = null;

		for(PS_GeoFence fence : array){
			// The null check skips a fence with no push for this direction and keeps looking for
			// another fence with the same id. The break means at most one notification is posted
			// per id.
			if(fence.locationID.equals(id) && (transition == Geofence.GEOFENCE_TRANSITION_ENTER ? fence.entryPush : fence.exitPush) != null){
				if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
					notificationid = fence.entryPush.notificationID;
					title = fence.entryPush.title;
					message = fence.entryPush.message;
					content = fence.entryPush.content;
				}else{
					notificationid = fence.exitPush.notificationID;
					title = fence.exitPush.title;
					message = fence.exitPush.message;
					content = fence.exitPush.content;
				}
				sendNotification(id, notificationid, title, message, content);
				break;
			}
		}
		
		Log.d("Casey", " " + title + "  " + message);

	}


	/**
	 * Each line is appended with a trailing newline. If opening or reading fails, the stack trace
	 * is printed and the parser still receives whatever text was gathered up to that point.
	 */
	private ArrayList<PS_GeoFence> readGeofenceFile(){
		String ret = "";
		try {
			InputStream inputStream = this.openFileInput("geofencejson.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader inputReader = new BufferedReader(inputStreamReader);
			StringBuffer stringBuffer = new StringBuffer();
			String inputString;
			while ( (inputString = inputReader.readLine()) != null ) {
				stringBuffer.append(inputString + "\n");
			}
			inputReader.close();
			ret = stringBuffer.toString();
		}
		catch (IOException e) {
			e.printStackTrace();
		} 

		GeoFenceParser parser = new GeoFenceParser();
		return parser.parse(ret);
	}


	/**
	 * The notification is posted under the fence id parsed as an int, so the id must be numeric.
	 * Posting again for the same fence replaces its earlier notification. notificationid is only
	 * written into the saved push.
	 */
	private void sendNotification(String id, int notificationid, String title, String message, PS_PushContent content){


		Intent notificationIntent = new Intent(this, MainActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		stackBuilder.addNextIntent(notificationIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification from here shares one
		// PendingIntent, which is updated on each post.
		PendingIntent notificationPendingIntent =
					stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		// The image download blocks this worker thread for up to 5 seconds before the notification
		// is built.
		if(content != null){
			builder.setLargeIcon(getBitmap(content));
		}
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(notificationPendingIntent);
		builder.setDefaults(Notification.DEFAULT_ALL);

		// Get an instance of the Notification manager
		NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification and issues it with notification manager.
		mNotificationManager.notify(Integer.parseInt(id), builder.build());
		
		// Only pushes that carry content are saved, and they are saved after the notification is
		// posted. A save failure is printed and does not undo the notification.
		if(content != null){
			try {
				PS_Push push = new PS_Push();
				push.notificationID = notificationid;
				push.title = title;
				push.message = message;
				push.content = content;
				PushSaveLoad.saveFile(this, push);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Runs DownloadImageTask on content.value and waits up to 5000 ms for the result. On
	 * interruption, task failure or timeout, the stack trace is printed and null is returned.
	 */
	private Bitmap getBitmap(PS_PushContent content){
		Bitmap bitmap = null;
		try {
			bitmap = new DownloadImageTask(content.value).execute().get(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return bitmap; 
	}
	

}
