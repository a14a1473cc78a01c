/*
 * Maps a Google Play services ConnectionResult status code to a readable error message taken from
 * the app's string resources. The one static method reads the Resources of the given context and
 * switches over eleven known codes, each with its own string. Any other code gets a generic
 * "unknown" message. The private constructor means the class is only used through that static
 * call.
 */
package com.sollario.infinity.location.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.sollario.infinity.R;

public class LocationServiceErrorMessages {

	/**
	 * Private and empty so no instance can be created; the class only holds the static lookup.
	 */
	private LocationServiceErrorMessages(){

	}
	
    /**
     * Get the error string for a connection result status code
     * @param context Application context
     * @param errorCode The connection status code
     * @return An appropriate error string
     */
    public static String getErrorString(Context context, int errorCode) {

        String mMsg;
        // Resources are read from the context on each call, so the returned text follows that
        // context's current locale and configuration.
        Resources mResources = context.getResources();

        // Every branch, including default, assigns mMsg exactly once, which is why the variable
        // needs no initial value before the return.
        switch (errorCode) {

            // These error codes indicate that the Google Play services SDK or
            // Google Play services isn't the correct version, or Google Play
            // Services is invalid.
            case ConnectionResult.SERVICE_DISABLED:
                mMsg =
                        mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SERVICE_INVALID:
                mMsg =
                        mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.SERVICE_MISSING:
                mMsg =
                        mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                mMsg =
                        mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                mMsg =
                        mResources.getString(R.string.connection_error_invalid_account);
                break;
            // Only a message is produced for this code; no resolution is started here.
            case ConnectionResult.RESOLUTION_REQUIRED:
                mMsg =
                        mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.NETWORK_ERROR:
                mMsg =
                        mResources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                mMsg =
                        mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                mMsg =
                        mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                mMsg =
                        mResources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                mMsg =
                        mResources.getString(R.string.connection_error_license_check_failed);
                break;
            // Catches every code not listed above, so a success code such as 0 also yields the
            // unknown-error text rather than no message.
            default:
                mMsg =
                        mResources.getString(R.string.connection_error_unknown);
            	break;
        }
        return mMsg;
    }


}
