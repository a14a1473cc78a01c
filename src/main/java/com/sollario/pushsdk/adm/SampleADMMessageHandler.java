/*
 * This handler is abstract; a subclass supplies createIntent, which builds the PendingIntent for a
 * tapped notification. onMessage reads the message and id from extras whose keys come from string
 * resources. It also shows the notification. Registration, unregistration and error callbacks each
 * post their work to the main looper, so the InfinityPushSDK calls and the Toast start on the main
 * thread.
 */
package com.sollario.pushsdk.adm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.sollario.infinity.R;
import com.sollario.infinity.push.InfinityPushSDK;

/*
 * Amazon Device Messaging: a message becomes a notification that opens createIntent(...);
 * (un)registration goes to the publisher's push API through InfinityPushSDK on the main thread.
 */
public abstract class SampleADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "ADM";
    /**
     * This action is passed to createIntent, which builds the notification's PendingIntent.
     */
    protected static final String INTENT_ACTION = "com.sollario.pushsdk.adm.MESSAGE";

    public SampleADMMessageHandler(String className) {
        super(className);
    }

    protected abstract PendingIntent createIntent(Context ctx, String msgKey, String idKey, String intentAction, String msg, String id);

    @Override
    protected void onMessage(Intent intent) {
        Context ctx = getApplicationContext();
        String msgKey = ctx.getString(R.string.json_message_gcm);
        String idKey = ctx.getString(R.string.json_id_gcm);
        String msg = intent.getStringExtra(msgKey);
        String id = intent.getStringExtra(idKey);
        // With a null type and package, the resource string must be a full "package:type/name"
        // name; getIdentifier returns 0 when it finds nothing.
        int iconId = ctx.getResources().getIdentifier(ctx.getString(R.string.pushIcon), null, ctx.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(msg)
                .setTicker(msg)
                .setAutoCancel(true)
                .setSmallIcon(iconId)
                .setContentIntent(createIntent(ctx, msgKey, idKey, INTENT_ACTION, msg, id));

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id's hash is the notification id, so a message with the same id replaces the earlier
        // one. All messages without an id share slot 0.
        manager.notify(id == null ? 0 : id.hashCode(), builder.build());
    }

    @Override
    protected void onRegistered(final String registrationId) {
        final Context ctx = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InfinityPushSDK.registerWithServer(ctx, registrationId, InfinityPushSDK.AMAZON);
            }
        });
    }

    @Override
    protected void onUnregistered(String registrationId) {
        final Context ctx = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This passes the id stored by InfinityPushSDK, not the ADM registrationId given
                // to this method.
                InfinityPushSDK.unregisterFromServer(ctx, InfinityPushSDK.getRegistrationId(ctx), InfinityPushSDK.AMAZON);
            }
        });
    }

    @Override
    protected void onRegistrationError(String error) {
        Log.e(TAG, "Registration error: " + error);
        final Context ctx = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A Toast needs a looper thread, which is why this is posted to the main looper.
                Toast.makeText(ctx, ctx.getString(R.string.could_not_register), Toast.LENGTH_LONG).show();
            }
        });
    }
}
