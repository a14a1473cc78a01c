/*
 * Handles incoming Google Cloud Messaging intents by sorting them by message type and posting a
 * system notification for normal messages. onReceive dispatches: send-error and deleted types are
 * only logged, and message types go to sendNotification. sendNotification reads id, message and
 * optional rich-push extras, using key names from string resources. It opens the activity given by
 * getActivity when tapped. Any exception is caught and printed, so a bad payload yields no
 * notification and no crash.
 */
package com.sollario.infinity.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.pushsdk.gcm.GCMBroadcastReceiver;

public class GCM_Receiver extends GCMBroadcastReceiver
{
    public static final String TAG = "GCM_Receiver";


    @Override
    public void onReceive(Context context, Intent intent){
        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                Log.e(TAG, "Message errored");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                Log.w(TAG, "Message deleted");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // Post notification of received message.
                sendNotification(context, intent);
            }

            // Reached only when nothing above threw; an exception skips this and is just printed.
            setResultCode(Activity.RESULT_OK);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    @Override
    protected Class getActivity(){
        // Target activity for the notification's tap action, looked up from the application.
        return InfinityApplication.getMainActivity();
    }



    protected void sendNotification(Context ctx, Intent intent){
        String pushIcon = ctx.getString(R.string.pushIcon);
        // The icon is resolved by resource name at runtime; getIdentifier returns 0 when no
        // resource has that name.
        int iconId = ctx.getResources().getIdentifier(pushIcon, null, ctx.getPackageName());

        String id = intent.getStringExtra(ctx.getString(R.string.json_id_gcm));
        String msg = intent.getStringExtra(ctx.getString(R.string.json_message_gcm));
        String richPush = intent.getStringExtra(ctx.getString(R.string.json_richPush_gcm));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setContentTitle(ctx.getString(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(iconId);

        Bundle pushBundle = new Bundle();
        pushBundle.putString(ctx.getString(R.string.json_id_gcm), id);
        pushBundle.putString(ctx.getString(R.string.json_message_gcm), msg);
        // Rich push is optional, so its key is added only when the payload carried it.
        if(richPush != null){
            pushBundle.putString(ctx.getString(R.string.json_richPush_gcm), richPush);
        }

        Intent notificationIntent = new Intent(ctx, getActivity());
        notificationIntent.putExtra("pushNotification", pushBundle);
        // With SINGLE_TOP, if the activity is already on top it gets the intent through
        // onNewIntent instead of a new instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The numeric id is both the request code here and the notification id below. A repeated
        // id replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extras. A
        // null or non-numeric id throws NumberFormatException, which onReceive catches.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setTicker(msg);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // e.g. id "42" posts notification 42; a later push with id "42" overwrites it rather than
        // adding a second one.
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());
    }

}
