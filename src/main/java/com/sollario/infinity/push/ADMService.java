package com.sollario.infinity.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.pushsdk.adm.SampleADMMessageHandler;

/**
 * ADM message handler for this app. The no-arg constructor passes this class's own name to the
 * base handler.
 */
public class ADMService extends SampleADMMessageHandler {


	public ADMService(String className){
		super(className);
	}

	public ADMService(){
		super(ADMService.class.getName());
	}

	// Creates an intent to launch an activity when the notification that is
	// generated is clicked by the user.
	@Override
	protected PendingIntent createIntent(Context ctx, String msgKey, String idKey, String intentAction, String msg, String id){
		Intent notificationIntent = new Intent(ctx, MainActivity.class);
		Bundle pushBundle = new Bundle();
		pushBundle.putString(idKey, id);
		pushBundle.putString(msgKey, msg);
		notificationIntent.putExtra("pushNotification", pushBundle);

		// set properties to avoiding creating another instance of the activity when it is launched.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code comes from the message id's hash, so messages with different ids keep
		// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the id repeats. A
		// null id maps to 0.
		return PendingIntent.getActivity(ctx, id == null ? 0 : id.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	}


	public static class MessageAlertReceiver extends ADMMessageReceiver {

		/**
		 * Routes incoming ADM messages to ADMService.
		 */
		public MessageAlertReceiver(){
			//pass in the sub-class of the com.amazon.device.messaging.ADMMessageHandlerBase
			//this app uses
			super(ADMService.class);
		}

	}

}
