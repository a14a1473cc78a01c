/*
 * Runs the app's startup chain. After base setup it may resolve an account id and launch a fake
 * splash. It then downloads purchase options, tracking configuration and project configuration in
 * that order, and each step moves on to the next whether it succeeds or fails. When templates
 * arrive, completeSetup shows the splash, then data capture and payment verification with a login
 * popup, then the push-permission dialog, then the remaining template and image downloads.
 * onActivityResult resumes the chain as each launched screen returns. Flags keep a repeated setup
 * pass from showing any screen twice, and separate geofence code registers downloaded fences and
 * drops stale ones.
 */
package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.android.volley.Cache;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.helpers.ProjectConfigurationDownloader;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.helpers.SimpleGeofence;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MainActivity extends InfinityActivity {

    // Request codes for activities started for result
    private static final int REQ_SPLASHSCREEN = 782;
    /**
     * These request codes and the 9000 case in onActivityResult share one switch, so all of them
     * must stay distinct.
     */
    private static final int REQ_DATACAPTURE = 783;
    private static final int REQ_LOGIN_POPUP = 784;

    /**
     * Set only by the rootViewIdListener during the project download, and read when templates load
     * to pick the active template.
     */
    protected String rootViewId;
    /**
     * Keeps the push-permission dialog to at most one showing per activity instance, even if
     * queryPushPreference runs again.
     */
    protected boolean hasShownPush = false;
    /**
     * Both flags are set just before their screen is launched, so a later completeSetup or
     * doPostSplashscreen pass skips that screen.
     */
    protected boolean shownSplash;
    protected boolean shownDataCapture;
    /**
     * True only when startSetup launched the fake splash itself. It is forwarded to the project
     * downloader and selects the fake-splash branch in completeSetup.
     */
    protected boolean usingFakeSplash = false;

    protected PurchasesDownloader purchasesDownloader;
    protected TrackingConfigurationDownloader trackingDownloader;
    /**
     * Kept as a field so onDestroy can unregister the connectivity receiver this downloader may
     * have registered.
     */
    protected ProjectConfigurationDownloader projectDownloader;
    /**
     * Non-null only while subscription verification is pending. subscriptionsVerified uses that to
     * show the login popup once.
     */
    protected ProgressDialog verifyProgressDialog;
    /**
     * Guards initializePayments so the subscription manager is initialised and the spinner shown
     * at most once per instance.
     */
    private boolean paymentsInitialised;

    /**
     * Retained after createGeofences so a Play services retry in onActivityResult can resend the
     * same list.
     */
    private ArrayList<Geofence> mCurrentGeofences;
    /**
     * Edits to the geofence preferences file, which maps each location ID to its title. They are
     * applied by the single commit in createGeofences.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Kept so the list removal can be retried from onActivityResult after Play services resolves
     * an error.
     */
    private ArrayList<String> mGeofenceIdsToRemove;
    private GeofenceRemover mGeofenceRemover;
    private GeofenceRequester mGeofenceRequester;
    private SharedPreferences mPrefs;
    /**
     * Records the kind of the last geofence request, so the 9000 result handler knows which
     * operation to repeat.
     */
    private GeofenceUtils.REMOVE_TYPE mRemoveType;
    private GeofenceUtils.REQUEST_TYPE mRequestType;

    /**
     * Source of the geofence JSON that setupGeofences downloads, stores and parses.
     */
    private String geofenceURL = "http://android.publisher.example/location_test.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the launch intent through onNewIntent means a push that starts the activity is
        // handled the same way as one delivered to a running instance.
        onNewIntent(getIntent());

        String mCacheFilePath = getCacheDir().getAbsolutePath();
        RequestQueueSingleton single = RequestQueueSingleton.getInstance();
        // The request queue keeps its disk cache under the app's cache directory.
        // doesFakeSplashExist looks up that cache.
        single.initalizeQueue(mCacheFilePath);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            //Open a page from push
            Bundle pushBundle = extras.getBundle("pushNotification");
            if (pushBundle != null) {
                application.handlePush(pushBundle);
                trackOpenPushNotification();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void setup() {
        super.setup();

        // Devices whose manufacturer is Amazon skip the Play services check entirely. Elsewhere, a
        // recoverable error shows Play's error dialog.
        if(Build.MANUFACTURER.equalsIgnoreCase("amazon")){
            //Do nothing
        }else{
            // Shows the Play services error dialog if needed; the result is unused
            if (checkPlayServices(this)) {
            }
        }


        // With payments on, startSetup waits for the accountIdFound callback, so nothing is
        // downloaded until an account id exists. Without payments it runs at once.
        if (getResources().getBoolean(R.bool.uses_payments)) {
            Listeners.AccountListener accountListener = new Listeners.AccountListener() {
                @Override
                public void accountIdFound() {
                    startSetup();
                }
            };
            application.setupAccountId(this,accountListener);


        } else {
            startSetup();
        }
    }

    protected void startSetup() {
        if (getResources().getBoolean(R.bool.uses_fakeSplash)) {
            // The fake splash is launched only when no cached copy exists. If one is cached,
            // usingFakeSplash stays false and completeSetup may later show the regular splash
            // activity instead.
            if(!doesFakeSplashExist()){
                usingFakeSplash = true;
                // Started without a result code. It is later driven through
                // application.updateSplashListener rather than through onActivityResult.
                Intent intent = new Intent( this, FakeSplashscreenActivity.class);
                startActivity(intent);
            }
        }

        // If we have the option to use payments, we get the purchase options before anything else
        if (getResources().getBoolean(R.bool.uses_payments)) {
            downloadPurchaseConfig();
        } else {
            getTrackingConfig();
        }
    }

    protected void downloadPurchaseConfig() {
        purchasesDownloader = new PurchasesDownloader();
        purchasesDownloader.hostActivity = this;
        purchasesDownloader.application = application;

        // Success and failure both continue to the tracking configuration, so a failed purchase
        // download never halts startup.
        purchasesDownloader.successListener = new Listeners.PassFailListener() {
            @Override
            public void success() {
                getTrackingConfig();
            }

            @Override
            public void failure() {
                getTrackingConfig();
            }
        };
        purchasesDownloader.screenWidth = screenWidth;
        purchasesDownloader.screenHeight = screenHeight;

        purchasesDownloader.downloadPurchaseConfig();
    }

    protected void getTrackingConfig() {
        trackingDownloader = new TrackingConfigurationDownloader();
        trackingDownloader.application = application;

        // Both outcomes go on to the project configuration, so tracking failures don't block the
        // app.
        trackingDownloader.successListener = new Listeners.PassFailListener() {
            @Override
            public void success() {
                downloadConfig();
            }

            @Override
            public void failure() {
                downloadConfig();
            }
        };

        trackingDownloader.downloadTrackingConfig();
    }

    protected void downloadConfig() {
        projectDownloader = new ProjectConfigurationDownloader();
        projectDownloader.application = application;
        projectDownloader.usingFakeSplash = usingFakeSplash;

        projectDownloader.templatesListener = new Listeners.TemplatesListener() {
            @Override
            public void templatesLoaded(HashMap<String, Template> templates) {
                // Uses rootViewId, which only the rootViewIdListener below sets. If no template
                // matches it, activeTemplate becomes null.
                templateFragment.activeTemplate = templates.get(rootViewId);
                completeSetup();
            }

            @Override
            public void errored() {

            }
        };

        projectDownloader.successListener = new Listeners.PassFailListener() {
            @Override
            public void success() {
                // Re-runs this activity's setup, which restarts the chain from super.setup. The
                // shown flags and paymentsInitialised stop screens and payment setup from
                // repeating on that pass.
                MainActivity.this.setup();
            }

            @Override
            public void failure() {
            }
        };
        projectDownloader.hostActivity = this;
        projectDownloader.screenHeight = screenHeight;
        projectDownloader.screenWidth = screenWidth;
        // Stores the root view ID reported by the downloader, which templatesLoaded uses to select
        // the active template.
        projectDownloader.rootViewIdListener = new Listeners.RootViewListener() {
            @Override
            public void setRootViewId(String _rootViewId) {
                rootViewId = _rootViewId;
            }
        };

        projectDownloader.downloadConfig();
    }

    protected void completeSetup() {
        try {



            //Next steps:
            //1. Show splashscreen if any
            //2. Show data capture if any
            //3. Add-subscription popup
            //4. Ask for push permissions
            try {
                // Three cases. First, an invalid or null splashUrl, or a splash already shown,
                // goes straight on. Second, without a fake splash, the splash activity is launched
                // and returns through REQ_SPLASHSCREEN. Third, the fake splash is already on
                // screen, so it is given the delay, allowed to dismiss itself, and setup
                // continues.
                if (!URLUtil.isValidUrl(application.splashUrl) || shownSplash) {
                    doPostSplashscreen();
                } else if (!usingFakeSplash) {
                    //Show regular Splashscreen activity
                    shownSplash = true;

                    Intent splash = new Intent(this, InfinitySplashscreenActivity.class);
                    splash.putExtra("viewIdDownload", application.splashUrl);
                    startActivityForResult(splash, REQ_SPLASHSCREEN);
                } else {
                    //Using the fake splash at this point
                    application.updateSplashListener.updateInterval(application.splashDelay);
                    application.updateSplashListener.updateDismissFlag(true);
                    doPostSplashscreen();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean doesFakeSplashExist(){

        try {
            // The fake-splash URL template is filled in with the "live" branch, the app id and the
            // platform, giving the key the request cache would hold.
            String splashUrl = getString(R.string.urls_fakeSplashScreen);
            splashUrl = splashUrl.replace("{BRANCH}", "live");
            splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
            splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            Cache existingCache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
            // A null entry means this URL has never been cached. That case, and any exception such
            // as an uninitialised queue, returns false.
            Cache.Entry existingFakeSplash = existingCache.get(splashUrl);

            if(existingFakeSplash != null){
                return true;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregister download receiver if not done already.
        if (projectDownloader != null) {
            // unregisterReceiver throws for a receiver that isn't registered, so the call is made
            // only when the downloader reports it registered one.
            if (projectDownloader.receiverRegistered && projectDownloader.conRec != null) {
                unregisterReceiver(projectDownloader.conRec);
            }
        }
        super.onDestroy();
    }

    protected void trackOpenPushNotification() {
        try {
            // Tracking errors are only logged, so a failed event never interrupts handling of the
            // push.
            TrackingMinion.trackEvent("pushOpened");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void checkInitializePayments() {

        // The template is loaded before payments are considered, on every call.
        templateFragment.loadTemplate();

        // Payments start whenever access isn't global. With global access they start only if some
        // purchase option is not free. For example, options {a: free, b: paid} trigger it at b,
        // while all-free options, or null options, skip it.
        if (!application.isGlobalAccess) {
            initializePayments();
        } else if (application.purchaseOptions != null) {
            Set entrySet = application.purchaseOptions.entrySet();
            // Obtain an iterator
            Iterator it = entrySet.iterator();
            // Initialize payments if any option is not free
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                PurchaseOptions option = (PurchaseOptions) e.getValue();
                if (!option.isFreeAccess) {
                    initializePayments();
                    // One paid option is enough, and initializePayments is guarded anyway, so the
                    // scan stops at the first.
                    break;
                }
            }
        }
    }

    protected void doPostSplashscreen() {
        try {
            checkInitializePayments();
            // Data capture is shown only when the network is up, it hasn't been shown in this
            // instance, the stored "showDataCapture" flag is still false, and the URL is valid.
            // Otherwise the else branch goes straight to push and downloads.
            if (application.isNetworkAvailable() && !shownDataCapture && !getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("showDataCapture", false) &&
                    URLUtil.isValidUrl(application.dataCaptureUrl)) {
                SharedPreferences settings = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                boolean showedDataCapture = settings.getBoolean("showDataCapture", false);
                if (!showedDataCapture) {
                    // The flag is stored before the screen opens, so data capture appears once per
                    // install unless alwaysShowDataCapture is set. commit writes synchronously.
                    if (!application.alwaysShowDataCapture) {
                        SharedPreferences.Editor settingsEditor = settings.edit();
                        settingsEditor.putBoolean("showDataCapture", true);
                        settingsEditor.commit();
                    }
                    //Check if it's a sub project (http or https)
                    if (application.dataCaptureUrl.startsWith("http")) {
                        if (application.dataCaptureUrl.contains("get_sub_project.aspx")) {
                            Intent intentDataCapture;
                            // Extra-large tablets get the lightbox; other devices open a full
                            // InfinityActivity for the page.
                            if (application.isXLargeTablet()) {
                                intentDataCapture = new Intent(this, LightBoxActivity.class);
                                intentDataCapture.putExtra("lightBox",true);
                            } else {
                                intentDataCapture = new Intent(this, InfinityActivity.class);
                            }


                            intentDataCapture.putExtra("viewIdDownload", application.dataCaptureUrl);
                            shownDataCapture = true;
                            startActivityForResult(intentDataCapture, REQ_DATACAPTURE);
                            // Returning here defers the push query and the download resume until
                            // REQ_DATACAPTURE comes back in onActivityResult.
                            return;
                        }
                    }
                    //Not a page the app can show: go on as without data capture
                    queryPushPreference();
                    if (application.isNetworkAvailable()) {
                        application.getDownloadManager().tryResumeDownloads(this);
                    }
                }
            } else {

                // With no data capture to show, the chain goes straight to the push question, then
                // resumes any pending downloads if there is a network.
                queryPushPreference();
                //Resume downloads on mainActivity if datacapture not necessary
                if (application.isNetworkAvailable()) {
                    application.getDownloadManager().tryResumeDownloads(this);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void initializePayments() {
        if (!paymentsInitialised) {
            // Set before initialising, so a second call during verification does nothing.
            paymentsInitialised = true;
            //Initialize subscription manager
            application.initializePayments(this);

            // asynchronously look for purchases
            showVerifySpinner();
            PS_SubscriptionManager subManager = application.mSubscriptionManager;
            subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
                @Override
                public void onSubscriptionsVerified() {
                    subscriptionsVerified();
                }
            });
        }
    }

    protected void showVerifySpinner() {
        verifyProgressDialog = new ProgressDialog(this);
        verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));
        verifyProgressDialog.show();
    }

    protected void subscriptionsVerified() {
        // Dismissing and nulling the dialog means the login popup is shown at most once per
        // verification, even if the callback fires again.
        if (verifyProgressDialog != null) {
            verifyProgressDialog.dismiss();
            verifyProgressDialog = null;
            showLogin();
        }
    }

    protected void showLogin() {
        try {
            SharedPreferences settings = application.getSharedPreferences("appSettings", 0);
            boolean loggedIn = settings.getBoolean("loggedIn", false);
            // The popup is needed only if the stored "loggedIn" flag is false, access isn't
            // global, and the login manager also reports no login.
            if (!loggedIn && !application.isGlobalAccess && !application.mSubscriptionManager.getLoginManager().isLoggedIn()) {
                Intent intent;

                String popupViewUrl = application.getPopupView(null);
                // An empty or null popup URL means there is no login screen to show, so nothing is
                // launched.
                if (StaticUtils.isNotEmptyOrNull(popupViewUrl)) {

                    if (!application.isXLargeTablet()) {
                        intent = new Intent(this, TransparentInfinityActivity.class);
                    }else{
                        intent = new Intent(this, LightBoxActivity.class);
                    }

                    // A template already cached is opened by ID; otherwise the URL is passed as
                    // "viewIdDownload" for the screen to fetch.
                    if(application.cachedTemplates.containsKey(popupViewUrl)) {
                        intent.putExtra("viewId", popupViewUrl);
                    }else{
                        intent.putExtra("viewIdDownload", popupViewUrl);
                    }
                    // When this returns, onActivityResult finishes the activity unless the user is
                    // now logged in.
                    startActivityForResult(intent, REQ_LOGIN_POPUP);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Dialog showPushDialog() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes stores the preference as true and registers for push. No cancels the dialog,
                // which fires the cancel listener set in queryPushPreference and stores false.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    InfinityPushSDK.setUserPreference(application,true);

                    application.registerForPush(MainActivity.this,null);
                } else {
                    dialog.cancel();
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_push));
        builder.setMessage(getString(R.string.str_push_preference))
                .setPositiveButton(getString(R.string.str_yes), clickListener)
                .setNegativeButton(getString(R.string.str_no), clickListener);
        return builder.create();
    }


    /**
     * GEOFENCES STUFF:
     */

    private void setupGeofences() {
        // Every key in this preferences file is treated as a geofence ID by checkRemovedFences.
        mPrefs = getSharedPreferences(
                "com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        //Init geofences
        mCurrentGeofences = new ArrayList<Geofence>();

        mGeofenceRequester = new GeofenceRequester(this);
        mGeofenceRemover = new GeofenceRemover(this);

        // Load geofences from internet

        //This is the file as a json string
        PS_HttpRetrieverV2 httpRetriever = new PS_HttpRetrieverV2(this, geofenceURL, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            @Override
            public void finished(String result) {
                // Save file to internal storage
                saveFile(result);

                // Parse json into objects
                GeoFenceParser parser = new GeoFenceParser();
                ArrayList<PS_GeoFence> fences = parser.parse(result);

                // Create geofences
                createGeofences(fences);
            }

            @Override
            public void failed(DownloaderException e) {
                // Failures and cancellations are only logged; no fences are changed.
                Log.d("Robin", "FAILED");
            }

            @Override
            public void cancelled() {
                Log.d("Robin", "CANCELLED");
            }
        });
        httpRetriever.execute();
    }

    protected void saveFile(String result){
        try{
            // MODE_PRIVATE overwrites any earlier copy of the file. getBytes uses the platform
            // default charset, and any error is only logged.
            FileOutputStream fos = openFileOutput("geofencejson.txt", Context.MODE_PRIVATE);
            fos.write(result.getBytes());
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    protected void createGeofences(ArrayList<PS_GeoFence> ps_fences) {

        // Marks the pending operation as an add, so a Play services retry in onActivityResult
        // re-adds mCurrentGeofences.
        mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;

        for (PS_GeoFence ps_fence : ps_fences) {
            // An expiration of zero or less means the fence never expires.
            Long expiration = ps_fence.expiration > 0 ? ps_fence.expiration : Geofence.NEVER_EXPIRE;

            //Create a new transitionType based on which triggers are present
            int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            // Triggers follow the pushes present: entry only gives ENTER, exit only gives EXIT,
            // and both or neither give ENTER and EXIT together.
            if (ps_fence.entryPush != null && ps_fence.exitPush == null) {
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if (ps_fence.exitPush != null && ps_fence.entryPush == null) {
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            //Create a simple fence, and store it for creating the Androidfence
            SimpleGeofence fence = new SimpleGeofence(ps_fence.locationID, ps_fence.latitude, ps_fence.longitude,
                    ps_fence.radius, expiration, transitionType);
            mCurrentGeofences.add(fence.toGeofence());

            //Also set ID and title in sp file
            mEditor.putString(ps_fence.locationID, ps_fence.title);
        }

        //Compare old fences against current, so we can remove if they aren't in the list
        mGeofenceIdsToRemove = checkRemovedFences(ps_fences);
        if(!mGeofenceIdsToRemove.isEmpty()){
            onUnregisterGeofenceList();
        }

        //Finished adding to the editor
        mEditor.commit();

        try {
            // A previous add still in progress raises UnsupportedOperationException, which is
            // reported to the user as a toast.
            mGeofenceRequester.addGeofences(mCurrentGeofences);
        } catch (UnsupportedOperationException e) {
            // Notify user that previous request hasn't finished.
            Toast.makeText(this, R.string.add_geofences_already_requested_error,
                    Toast.LENGTH_LONG).show();
        }


    }

    private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> ps_fences){
        ArrayList<String> array = new ArrayList<String>();
        HashMap<String,String> map = new HashMap<String,String>();
        for(PS_GeoFence ps_fence: ps_fences){
            // Collects the IDs from the new download. A duplicate ID keeps the title of the last
            // fence listed.
            map.put(ps_fence.locationID, ps_fence.title);
        }

        //***CAREFUL THE PREFERENCE MAY CONTAIN OTHER VALUES AND NOT ONLY GEOFENCES***
        for(String key: mPrefs.getAll().keySet())   {
            // Any stored key missing from the new list is scheduled for removal and deleted from
            // preferences at the next commit. For example, stored {A, B} and new {B, C} returns
            // [A].
            if(!map.containsKey(key)){
                //The last load from the internet did not include this geofence
                array.add(key);
                //Also remove it from the preference
                mEditor.remove(key);
            }
        }

        return array;
    }

    /**
     * Start a request to remove the geofences that are no longer in the list
     */
    private void onUnregisterGeofenceList() {

        // The list removal type is recorded first, so a retry from onActivityResult removes the
        // same ID list.
        mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;

        /*
         * Check for Google Play services after setting the removal type.
         */
        if (!checkPlayServices(this)) {

            // Without Play services the stale fences stay registered, though their preference
            // entries are still removed at commit.
            return;
        }

        try {
            // An invalid ID list is only logged; a removal already in progress is reported with a
            // toast.
            mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            // Notify user that previous request hasn't finished.
            Toast.makeText(this, R.string.remove_geofences_already_requested_error,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks for Google Play services. See
     * <a href="http://developer.android.com/google/play-services/setup.html">Setup Google Play services</a>
     * <p>
     * If Google Play services is not available and the error is recoverable, displays a dialog to prompt the user.
     *
     * @param context The current Context
     * @return true if Google Play Services is available, otherwise false.
     */
    private static boolean checkPlayServices(Context context) {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {

            return true;
        } else {

            // If the user can resolve the error, show the Google Play services error dialog
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                // The context is cast to Activity to host the dialog, so callers must pass an
                // Activity. The dialog uses request code 0.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 0).show();
            } else {
                // Display an error message
                Log.i("Robin", "This device is not supported.");
            }
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Each request code resumes a different step of the startup chain when its screen returns.
        super.onActivityResult(requestCode, resultCode, data);
        // Choose what to do based on the request code
        switch (requestCode) {

            case REQ_SPLASHSCREEN:
                // Whatever result the splash returns, setup continues with payments and data
                // capture.
                doPostSplashscreen();
                break;

            case REQ_DATACAPTURE:
                //Resume downloads if required
                if (application.isNetworkAvailable()) {
                    // After data capture the same steps run as when none is needed: resume
                    // downloads, then ask about push.
                    application.getDownloadManager().tryResumeDownloads(this);
                }
                queryPushPreference();
                break;

            case REQ_LOGIN_POPUP:
                // Closing the login popup without logging in finishes the activity, so the app
                // can't be used logged out.
                if (!application.mSubscriptionManager.getLoginManager().isLoggedIn()) {
                    finish();
                }
                break;

            // If the request code matches the code sent in onConnectionFailed
            case 9000:

                switch (resultCode) {
                    // If Google Play services resolved the problem
                    case Activity.RESULT_OK:

                        // If the request was to add geofences
                        if (GeofenceUtils.REQUEST_TYPE.ADD == mRequestType) {

                            // Toggle the request flag and send a new request
                            mGeofenceRequester.setInProgressFlag(false);

                            // Restart the process of adding the current geofences
                            mGeofenceRequester.addGeofences(mCurrentGeofences);

                            // If the request was to remove geofences
                        } else if ( GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType ){

                            // Toggle the removal flag and send a new removal request
                            mGeofenceRemover.setInProgressFlag(false);

                            // If the removal was by Intent
                            if (GeofenceUtils.REMOVE_TYPE.INTENT == mRemoveType) {

                                // Restart the removal of all geofences for the PendingIntent
                                mGeofenceRemover.removeGeofencesByIntent(
                                        mGeofenceRequester.getRequestPendingIntent());

                                // If the removal was by a List of geofence IDs
                            } else {

                                // Restart the removal of the geofence list
                                mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
                            }
                        }
                        break;
                        // If any other result was returned by Google Play services
                    default:

                        // Report that Google Play services was unable to resolve the problem.
                        Log.d("Robin", getString(R.string.no_resolution));
                }
                break;
            // If any other request code was received
            default:
                // Report that this Activity received an unknown requestCode
                Log.d("Robin",
                    getString(R.string.unknown_activity_request_code, requestCode));
        }
    }

    protected void queryPushPreference() {
        try {
            // The dialog appears only while the stored push preference is not true, and once per
            // instance. Back, a touch outside, or No all cancel it, storing false.
            if (!InfinityPushSDK.checkUserPreference(this) && !hasShownPush) { //Check for push disabling
                hasShownPush = true;
                Dialog pushDialog = showPushDialog();
                pushDialog.setCancelable(true);
                pushDialog.setCanceledOnTouchOutside(true);
                pushDialog.show();
                pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InfinityPushSDK.setUserPreference(application,false);
                    }
                });
            }

            // Now download all the remaining templates
            if(application.templateIds.size() > 0){
                Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener() {
                    @Override
                    public void templatesLoaded(HashMap<String, Template> templates) {
                        Log.w("Morgan", "Downloaded remaining templates");
                        application.downloadImages();
                    }

                    @Override
                    public void errored() {
                        Log.e("Infinity", "Error during download of remaining templates");
                        application.downloadImages();
                    }
                };
                // In portrait the width and height are passed as they are; in any other
                // orientation they are swapped.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    application.downloadTemplates(templatesListener, screenWidth, screenHeight, application.templateIds);
                } else {
                    application.downloadTemplates(templatesListener, screenHeight, screenWidth, application.templateIds);
                }
            }else{
                //templates finished, download images
                application.downloadImages();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
