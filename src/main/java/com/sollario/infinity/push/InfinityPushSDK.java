/*
 * Registers and unregisters the device for push messages, through ADM on Amazon devices and
 * through GCM on other devices. The registration id and the app versionCode at the time it was
 * saved are kept in private shared preferences. getRegistrationId treats a version mismatch as no
 * registration, so an app update leads to registering again. On the GCM path, RegisterGCM gets a
 * token and PushApiHelper registers it with the push server. setRegistrationId then stores the
 * server's "id", calls the shared static listener and reports the id to a push-registration URL.
 * Unregistering tells the server first and clears the stored keys only once it finishes.
 */
package com.sollario.infinity.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushApiHelper;
import com.sollario.pushsdk.gcm.RegisterGCM;

import org.json.JSONException;
import org.json.JSONObject;

public class InfinityPushSDK {
    /**
     * Any operatingSystem value that does not equal this string exactly takes the GCM path.
     */
    public static String AMAZON = "amazon";

    private static final String PREFS_NAME = "GCMPrefs";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static String TAG = "Push";

    /**
     * Passed to the Play services error dialog so the activity's result for that dialog can be
     * recognised by this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String USER_PREFERENCE = "user_preference";

    /**
     * Static and overwritten by every register or unregister call, so only the most recent
     * caller's listener is notified. It is called from setRegistrationId and clearRegistration.
     */
    public static Interfaces.SuccessListener successListener;

    /**
     * Registers specified device for push messages if it has not already been registered.
     *
     * @param context context device context
     */
    public static void registerDevice(final Context context, final String operatingSystem, Interfaces.SuccessListener sListener) {
        // Uses the sender id from the sender_id string resource.
        registerDevice(context, operatingSystem, context.getString(R.string.sender_id), sListener);

    }
    /**
     * Does nothing, and never calls the listener, when a current registration already exists.
     * After an app update getRegistrationId returns "", so this call registers again.
     */
    public static void registerDevice(final Context context, final String operatingSystem, String senderID, Interfaces.SuccessListener sListener) {

        successListener = sListener;
        final String regid = getRegistrationId(context);

        if (operatingSystem.equals(AMAZON)) {  //Amazon device

            // On the ADM path, this method only starts registration with ADM and stores nothing
            // itself.
            if (ADMAvailable()) {

                if (regid.isEmpty()) {
                    ADM adm = new ADM(context);
                    adm.startRegister();

                }
            } else {
                Toast.makeText(context, context.getString(R.string.unsupported), Toast.LENGTH_LONG).show();
            }

        } else { //Android device

            // Check Google Play Services APK. If available get the registration id.
            if (checkPlayServices(context)) {
                // When Play services has a user-recoverable error, checkPlayServices casts context
                // to Activity, so context must be an Activity in that case.
                Log.d(TAG, "" + regid);
                if (regid.isEmpty()) {
                    //If Google Play Services APK is available but a registration does not exist then create one
                    registerBackground(context, operatingSystem, senderID);
                }

            } else {
                Toast.makeText(context, context.getString(R.string.could_not_register), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Unregisters specified device from push messages if it is currently registered.
     *
     * @param context context device context
     */
    public static void unregisterDevice(final Context context, final String operatingSystem, Interfaces.SuccessListener sListener) {
        // Uses the version-checked id, so after an app update a stored id reads as absent and no
        // unregister request is sent.
        successListener = sListener;
        final String regid = getRegistrationId(context);

        if (operatingSystem.equals(AMAZON)) {  //Amazon device

            if (ADMAvailable()) {

                if (!regid.isEmpty()) {
                    ADM adm = new ADM(context);
                    adm.startUnregister();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.could_not_unregister), Toast.LENGTH_LONG).show();
            }

        } else { //Android device

            // Check Google Play Services APK. If available get the registration id.
            if (checkPlayServices(context)) {

                if (!regid.isEmpty()) {
                    //If Google Play Services APK is available and a registration exists then remove it
                    unregisterFromServer(context, regid, operatingSystem);
                }

            } else {
                Toast.makeText(context, context.getString(R.string.could_not_unregister), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The id is valid only if the versionCode stored with it equals the current one. For example,
     * stored version 5 and current version 6 give "". The Integer.MIN_VALUE default makes a
     * missing stored version count as a mismatch.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration id is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Ignores the stored version, so this can return true while getRegistrationId returns "".
     */
    public static boolean isDeviceRegistered(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        return (!(registrationId.isEmpty()));
    }


    //Checks if the device has set the USER_PREFERENCE to TRUE or FALSE.
    public static boolean checkUserPreference(Context context) {
        // True as soon as any value is stored under USER_PREFERENCE, whether that value is true or
        // false.
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.contains(USER_PREFERENCE);
    }


    public static void setUserPreference(Context context, boolean pref) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USER_PREFERENCE, pref);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }


    /**
     * RegisterGCM runs asynchronously. finished receives the token and passes it to
     * registerWithServer, and cancelled only shows a toast.
     */
    private static void registerBackground(final Context context, final String operatingSystem, String senderID) {

        new RegisterGCM(context,
                    senderID,
                    new Interfaces.FinishedListener() {

                        @Override
                        public void finished(String data) {
                            registerWithServer(context, data, operatingSystem);

                        }

                        @Override
                        public void cancelled() {
                            Toast.makeText(context, context.getString(R.string.could_not_register), Toast.LENGTH_LONG).show();
                        }
                    }).execute();
    }



    /**
     * The id that gets stored is the "id" field of the server's JSON reply, not the token passed
     * in. If the reply cannot be parsed or has no "id", the stack trace is printed, nothing is
     * stored and the listener is not called.
     */
    public static void registerWithServer(final Context context, String regId, final String operatingSystem) {

        PushApiHelper.registerDevice(context, regId, operatingSystem, new Interfaces.FinishedListener() {

            @Override
            public void finished(String data) {
                try {
                    Log.d(TAG, "Device Registered");
                    JSONObject jsonResult = new JSONObject(data);
                    String appidString = jsonResult.getString("id");

                    setRegistrationId(context, appidString);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void cancelled() {
                Toast.makeText(context, context.getString(R.string.could_not_register), Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * The stored registration is cleared only after the server call finishes. On cancellation the
     * keys stay in place.
     */
    public static void unregisterFromServer(final Context context, String regid, final String operatingSystem) {
        PushApiHelper.unregisterDevice(context, regid, operatingSystem, new Interfaces.FinishedListener() {

            @Override
            public void finished(String data) {
                clearRegistration(context);
            }

            @Override
            public void cancelled() {
                Toast.makeText(context, context.getString(R.string.could_not_unregister), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Stores the id with the current versionCode so getRegistrationId accepts it until the next
     * app update. The prefs are committed before the listener runs, so the listener already sees
     * the device as registered. The id is then reported to the remote registration URL.
     */
    public static void setRegistrationId(Context context, String regId) {
        Log.d(TAG, "Device registered");
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();

        Toast.makeText(context, context.getString(R.string.successful_register), Toast.LENGTH_LONG).show();

        if (successListener != null) {
            successListener.success();
        }

        sendToRemoteDatabase(context, regId);

    }

    /**
     * Same steps as the two-argument version, except the toast text is the caller's message and
     * the toast is shown only when toastRequired is true.
     */
    public static void setRegistrationId(Context context, String regId, String message, boolean toastRequired) {
        Log.d(TAG, "Device registered");
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();


        if (toastRequired) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }


        if (successListener != null) {
            successListener.success();
        }

        sendToRemoteDatabase(context, regId);

    }


    /**
     * Removes both the id and its version so both lookups report the device as unregistered.
     * USER_PREFERENCE is left in place.
     */
    public static void clearRegistration(Context context) {
        Log.d(TAG, "Device unregistered");
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.commit();

        Toast.makeText(context, context.getString(R.string.successful_unregister), Toast.LENGTH_LONG).show();

        if (successListener != null) {
            successListener.success();
        }

    }


    private static SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Returns this package's versionCode, which ties a stored registration to an app build.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Context context) {
        // Returns false for any result other than SUCCESS. A dialog is shown only for
        // user-recoverable errors; other errors are just logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }


    /**
     * Checks at runtime whether the ADM class can be loaded, and returns true only if it loads.
     */
    private static boolean ADMAvailable() {
        //Check that the device supports ADM
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


    /*
    Sends the registration details of this device to the push registration url
     */
    protected static void sendToRemoteDatabase(Context context, String regId) {
        // Fills the {TOKEN}, {UDID}, {BUNDLE_ID} and {DEVICE_TYPE} placeholders in the template
        // built from two string resources. For example, "token={TOKEN}&type={DEVICE_TYPE}" with id
        // "abc" on a tablet becomes "token=abc&type=androidtablet".
        String baseUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_pushRegistration);
        baseUrl = baseUrl.replace("{TOKEN}", regId);

        String bundleId = context.getPackageName();

        String deviceType = "androidphone"; // Default
        // A manufacturer of "amazon", in any letter case, gives "kindle". Otherwise
        // InfinityApplication.isTablet decides, which requires the application context to be an
        // InfinityApplication.
        if (Build.MANUFACTURER.toLowerCase().equals("amazon")) {
            deviceType = "kindle";
        } else {
            InfinityApplication application = ((InfinityApplication) context.getApplicationContext());
            if (application.isTablet() == true) {
                deviceType = "androidtablet";
            } else {
                deviceType = "androidphone";
            }
        }

        String udid = "unknown";
        baseUrl = baseUrl.replace("{UDID}", udid);
        baseUrl = baseUrl.replace("{BUNDLE_ID}", bundleId);
        baseUrl = baseUrl.replace("{DEVICE_TYPE}", deviceType);

        Log.d("Robin", "BaseUrl: " + baseUrl);

        PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
            @Override
            public void finished(String data, boolean fromCache) {
                Log.d("Robin", "Result: " + data);
            }

            @Override
            public void cancelled() {
            }

            @Override
            public void failed(DownloaderException e) {
                Log.e("Robin", "Failed - " + e.getHttpCode());
            }
        };
        // The request runs asynchronously. The reply is only logged, a failure logs the HTTP code,
        // and cancellation is ignored, so registration does not depend on this call succeeding.
        PS_HttpRetrieverV25 downloader = new PS_HttpRetrieverV25(context, baseUrl, "feeds", true, listener);
        downloader.execute();
    }

}
