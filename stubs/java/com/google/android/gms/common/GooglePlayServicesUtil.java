// Stand-in for Google Play services' GooglePlayServicesUtil: this device has Play services (SUCCESS), as a phone does.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
    // For tests only: a test may set SERVICE_MISSING to stand for a device without Play services, and must set it back.
    public static int availabilityForTests = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return availabilityForTests;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    // Offers to get Play services from the store; the store's answer comes back to activity with requestCode.
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which is missing or unavailable on this device.")
                .setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode))
                .create();
    }
}
