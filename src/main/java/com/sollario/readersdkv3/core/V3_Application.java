/*
 * Acts as the app-wide Application object that holds reader state and the hooks a host app
 * overrides. onCreate reads the dynamic and supplement flags and the OS name from resources,
 * classifies the screen size and maker, and then builds the download manager through an
 * overridable factory, so getDownloadManager returns null until onCreate has run. The publications
 * list and the selectedPublication index are shared state: the edition lookups read them and
 * redownloadEditions replaces them. The Atex, link, access-denied and tracking methods are default
 * hooks that only log or do nothing, and requestDownloadPermission grants every request. Path and
 * URL helpers build page and edition locations from edition GUIDs.
 */
package com.sollario.readersdkv3.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class V3_Application extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();

        // Both flags come from boolean resources, so a host app changes them through its
        // resources, not here; detectSupplements is later passed to the edition-list parser in
        // redownloadEditions.
        isDynamic = getResources().getBoolean(R.bool.v3_is_dynamic);
        detectSupplements = getResources().getBoolean(R.bool.v3_detect_supplements);

		// isTab is true for both LARGE and XLARGE screen layouts, isMidTab only for LARGE and
		// isXLargeTab only for XLARGE; all four are computed only here, once per process.
		isTab = isTablet();
		isMidTab = isMidTablet();
		isXLargeTab = isXLargeTablet();
		isKindle = isKindle();
		mOperatingSystem = getResources().getString(R.string.ps_operating_system);

		// Built through the protected factory so a subclass can supply its own manager; until this
		// line runs the field stays null.
		downloadManager = initializeDownloadManager();
	}

    protected PS_DownloadManager initializeDownloadManager() {
        return new PS_DownloadManager(this, new PS_NotificationHelper(this));
    }

	public static final String AMAZON = "amazon";
	public static final String GOOGLE = "google";
	
	/**
	 * Shared edition catalogue: index 0 is the fallback when selectedPublication is -1, and
	 * redownloadEditions clears it and leaves a single entry.
	 */
	public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
	public Boolean usesPayments = false;
	/**
	 * -1 means no selection; any other value must be a valid index into publications, or
	 * getEditions and getEdition throw.
	 */
	public int selectedPublication = -1;
	public boolean isTab = false;
	public boolean isMidTab = false;
	public boolean isXLargeTab = false;
	public boolean isKindle = false;

    //These are read from resources settings
    public boolean isDynamic;
    public boolean detectSupplements;
    public String mOperatingSystem;

    public boolean isReaderRunning = false;
    protected PS_DownloadManager downloadManager;
    
	protected PS_AppSettingsManager appSettingsManager;

	public boolean isMidTablet()
	{
		// Masks out the size bits of screenLayout and compares them to LARGE only, so an XLARGE
		// screen gives false here.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

    public PS_DownloadManager getDownloadManager() {
        return downloadManager;
    }

	public boolean isTablet()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
	            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public boolean isXLargeTablet()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	public boolean isKindle()
	{
		// Lower-cases the manufacturer with a fixed locale so the match does not depend on the
		// device language; for example a manufacturer of Amazon gives true.
		return android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains(AMAZON);
	}
	
	public PS_AppSettingsManager getAppSettingsManager()
	{
		// Created on the first call and reused afterwards.
		if (appSettingsManager == null)
			appSettingsManager = new PS_AppSettingsManager(this);
		return appSettingsManager;
	}
	
	public void doAtexAction(Context mContext, PS_AtexHandler.AtexObject atexObj) {
		Log.i("Atex", atexObj.target);
	}

    public void atexObjectServed(Context mContext, PS_AtexHandler.AtexObject atexObj){
        //Override this to track served Atex objects
        Log.i("Atex Object served", atexObj.target);
    }
	
	public void doLinkAction(Context mContext, String linkURL, PS_Edition edition, int pageNumber) {
		Log.i("Sam", linkURL);
	}

    /**
     * Use this function to track a download
     */
    public void trackDownload(String publicationGuid, String editionGuid) {
    }

    /**
     * Use this function to track a given edition
     */
    public void trackEdition(String publicationGuid, String editionGuid) {
    }

    /**
     * Use this function to track a given page
     */
    public void trackPage(String editionName, String pages, Boolean isDownloaded, String editionDate) {
    }

    /**
     * Use this function to track when a user uses the facebook share functionality
     */
    public void trackFacebookShare(String publicationGuid, String editionGuid, int pageNumber) {
    }

    /**
     * Use this function to track when a user uses the twitter share functionality
     */
    public void trackTwitterShare(String publicationGuid, String editionGuid, int pageNumber) {
    }

    /**
     * Use this function to track when a user uses the email article functionality
     */
    public void trackEmailShare(String publicationGuid, String editionGuid, int pageNumber) {
    }

    /**
     * Use this function to track when a user uses search functionality
     */
    public void trackSearch(String searchTerm) {
    }

    public ArrayList<PS_Edition> getEditions()
	{
		if (publications == null || publications.size() <= 0)
			return null;

		// Example: with two publications and selectedPublication -1 this returns the editions of
		// publications[0]; with selectedPublication 1 it returns those of publications[1]. Returns
		// null, not an empty list, when there are no publications.
		return (selectedPublication > -1)? publications.get(selectedPublication).editions : publications.get(0).editions;
	}
	
	public PS_Edition getEdition(String editionGuid)
	{
		if (publications == null || publications.size() <= 0)
			return null;

		ArrayList<PS_Edition> array = (selectedPublication > -1)? publications.get(selectedPublication).editions : publications.get(0).editions;
		// Linear scan of the selected publication's editions; returns the first edition whose
		// editionguid equals the argument, or null when none matches.
		for(PS_Edition edition : array)
			if (edition.editionguid.equals(editionGuid))
				return edition;
			
		return null;
	}
	
	public PS_Edition getLatestEdition()
	{
		// Takes the first edition of the first publication regardless of selectedPublication;
		// throws if that publication has no editions.
		return (publications.size() > 0) ? publications.get(0).editions.get(0) : null;
	}

    public void redownloadEditions() {
        // Only the first configured publication is refreshed; this throws if the settings list no
        // publications.
        final PS_PublicationSettings pub = getAppSettingsManager().getAppSettings().publications.get(0);

        //Download the edition list of the first publication and replace the current publications with it
        new PS_HttpRetrieverV2(this, "http://editions.reader.example/list_editions_android.aspx?includepubname=true&publicationguid=" + pub.GUID, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            @Override
            public void finished(String xml) {
                PS_XmlParser parser = new PS_XmlParser();

                PS_Publication publication = parser.parsePublicationListResponse(xml, pub.GUID, detectSupplements);
                // The list is cleared only once a response has arrived, so a failed or cancelled
                // request leaves the old publications in place.
                publications.clear();
                publications.add(publication);
            }

            @Override
            public void failed(DownloaderException ex) {

            }

            @Override
            public void cancelled() {

            }
        }).execute();
    }

    public boolean isNetworkAvailable()
    {
        return PS_HttpUtils.isNetworkAvailable(this);
    }
    
    /**
     * Use this to get the users content rights to download a given publication/edition, should be overwritten to get users rights to access, once you have worked it out
     * report the result to the given GetAccessListener so the application can continue.
     */
    public void requestDownloadPermission(Context context, String publicationGuid, String editionGuid, boolean allowAccess, final V3_Listeners.GetAccessListener listener){
        // The default grants access immediately, ignoring allowAccess and both GUIDs.
        listener.onAccessGranted();
    }

	public void accessDenied(Context mContext, String publicationGuid, String editionGuid, String releaseDate){
		Log.d("Sam", "DENIED");
	}

    public String getFullPDFLocation(String editionGuid) {
        // Example: an edition GUID of abc gives PS_URLs.EDITION_URL followed by abc/edition.pdf.
        return PS_URLs.EDITION_URL + editionGuid + "/edition.pdf";
    }

    public String getPDFUrl(String editionGuid, int pageNumber) {
        // Example: editionGuid abc and pageNumber 3 give a URL ending in eid=abc&pnum=3; both
        // values are appended without URL encoding.
        return "http://pdf.reader.example/get_pdf_page.aspx?eid=" + editionGuid + "&pnum=" + pageNumber;
    }

    public String getFilePath(String editionGuid, int pageNumber) {
        // Builds the path only and creates no folder, unlike getPagePath, and uses the
        // application's own files dir rather than a passed Context.
        return getFilesDir() + "/pdf//" + editionGuid + "//" + pageNumber + ".pdf";
    }

    // in the edition's folder, files/pdfs/<pub>/<edition>/, where an app's own downloader keeps an edition too
    public String getFullEditionPath(String editionGuid) {
        // The publication GUID comes from the download manager's data source, so the edition must
        // be known to that data source for this path to be built.
        return getFilesDir() + "/pdfs/" + downloadManager.getEditionDataSource().getEdition(editionGuid).pubGuid + "/" + editionGuid + "/full.pdf";
    }

    public String getPagePath(Context mContext, String editionGuid, int pageNumber) {
        String folderString = mContext.getFilesDir() + "/pdf/" + editionGuid + "/";
        File dirLoc = new File(folderString);
        // Creates the per-edition folder before returning so callers can write the page file
        // directly; the mkdirs result is ignored, and it is false when the folder already exists.
        // Example: edition abc, page 3 gives <filesDir>/pdf/abc/3.pdf.
        dirLoc.mkdirs();

        return folderString + pageNumber + ".pdf";
    }

    public String getFeedbackEmailBody() {
        // Stays empty if the package lookup fails, so the method then returns an empty string.
        String dataString = "";

        //Build Extra Data String
        try {
            String APP_PACKAGE_NAME = getPackageName();

            PackageInfo pInfo = null;
            pInfo = getPackageManager().getPackageInfo(APP_PACKAGE_NAME, 0);
            String versionName = pInfo.versionName;

            String storeString = "Android";

            dataString = "";
            dataString += storeString + " App_ID: " + APP_PACKAGE_NAME + "<br/>";
            dataString += "UDID: " + getDeviceID() + "<br/>";
            dataString += "Device Model: " + Build.MODEL + "<br/>";
            dataString += "OS Version: " + Build.VERSION.RELEASE + "<br/>";
            dataString += "App Version: " + versionName + "<br/>";
            dataString += "Framework Version: " + getString(R.string.v3_framework_version) + "<br/>";

            // Html.fromHtml turns each <br/> into a line break and returns plain text, so the body
            // holds one labelled value per line.
            dataString = Html.fromHtml(dataString).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return dataString;
    }

    protected String getDeviceID() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null ID into the text null, so the hashCode
        // calls below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The Android ID hash fills the high 64 bits; the device ID hash shifted left 32 bits,
        // ORed with the SIM serial hash, fills the low 64 bits, so the same three inputs always
        // give the same string.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
}
