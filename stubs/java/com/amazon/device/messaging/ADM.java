// Stand-in for Amazon Device Messaging's ADM: registration answers at once with a broadcast to the app's ADMMessageReceiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startRegister() {
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId()));
    }

    public void startUnregister() {
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, registrationId()));
    }

    private String registrationId() {
        // Derived only from the package name, so identical on every device, whereas the real ADM
        // obtains its id from Amazon's servers.
        return "amzn1.adm-registration." + UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
