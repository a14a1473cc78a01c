/*
 * Loads and stores the app's settings. initialize builds a PS_AppSettings either from string
 * resources or, for a dynamic app after its first run, from the default SharedPreferences.
 * setAppSettings adopts new settings, derives the payment flag and writes them back through
 * updateAppSettings, using the same keys initialize reads. Publications are stored as two parallel
 * "|"-joined lists of GUIDs and titles, so neither value may contain "|". getAppSettings returns
 * null until initialize or setAppSettings has produced settings, and also after destroy.
 */
package com.sollario.readersdkv3.core;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.xml.appsettings.PS_AppSettings;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;

public class PS_AppSettingsManager {

	protected V3_Application application;
	protected PS_AppSettings appSettings;

	public PS_AppSettingsManager(V3_Application application) {
		this.application = application;
	}
	
	public void initialize() {
		if (application.isDynamic == false){
			Resources res = application.getResources();
			
			appSettings = new PS_AppSettings();
			
			// This is not a dynamic app
			appSettings.isDynamic = false;
			appSettings.usesPayments = res.getString(R.string.uses_payments);	
			appSettings.useRedLinks = res.getString(R.string.use_red_links);
			
			String pubGuidsStr = res.getString(R.string.ps_pub_guids);
			String pubTitlesStr = res.getString(R.string.ps_pub_titles);
			
			// split takes a regex, so the bar is escaped. GUIDs and titles are paired by index, so
			// the titles list needs at least as many entries as the GUIDs list.
			String[] pubGuids = pubGuidsStr.split("\\|");
			String[] pubTitles = pubTitlesStr.split("\\|");
			
			for(int i = 0; i < pubGuids.length; i++){
				String thisGuid = pubGuids[i];
				String thisTitle = pubTitles[i];
				PS_PublicationSettings thisPublication = new PS_PublicationSettings();
				thisPublication.GUID = thisGuid;
				thisPublication.name = thisTitle;
				appSettings.publications.add(thisPublication);
			}
		}else {
			// It's a dynamic app
			
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(application);
			// first_run defaults to true, so nothing is loaded until updateAppSettings has written
			// false. On a first run appSettings stays null.
			if (mPrefs.getBoolean("first_run", true) == false) {
				
				// This is a dynamic app
				appSettings = new PS_AppSettings();
				appSettings.isDynamic = true;
				
				appSettings.appid = mPrefs.getString("appid", null);
				appSettings.appdetails = mPrefs.getString("appdetails", null);
				appSettings.usesPayments = mPrefs.getString("usesPayments", null);	
				appSettings.lastModified = mPrefs.getString("lastModified", "");
				appSettings.useRedLinks = mPrefs.getString("useRedLinks", null);
						
				String pubGuidsStr = mPrefs.getString("pubGuids", null);
				String pubTitlesStr = mPrefs.getString("pubTitles", null);
				
				// The stored lists end with "|", for example "g1|g2|". split drops the trailing
				// empty entry and gives two GUIDs.
				String[] pubGuids = pubGuidsStr.split("\\|");
				String[] pubTitles = pubTitlesStr.split("\\|");
				
				for(int i = 0; i < pubGuids.length; i++){
					String thisGuid = pubGuids[i];
					String thisTitle = pubTitles[i];
					
					// Skips empty GUIDs, such as the single "" that split returns for an empty
					// stored list.
					if(thisGuid.length() > 0){			
						PS_PublicationSettings thisPublication = new PS_PublicationSettings();
						thisPublication.GUID = thisGuid;
						thisPublication.name = thisTitle;
						appSettings.publications.add(thisPublication);
					}
				}
			}
		}
	}
	
	protected void updateAppSettings(){
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(application);
		SharedPreferences.Editor editor = mPrefs.edit();
		
		// Writing this flag makes the next initialize load these values.
		editor.putBoolean("first_run", false); // This is NOT the first run anymore!
		
		editor.putString("appid", appSettings.appid);
		editor.putString("appdetails", appSettings.appdetails);
		editor.putString("usesPayments", appSettings.usesPayments);	
		editor.putString("appid", appSettings.appid);
		editor.putString("lastModified", appSettings.lastModified);
		editor.putString("useRedLinks", appSettings.useRedLinks);

			
		String pubGuidsStr = "";
		String pubTitlesStr = "";

		for (PS_PublicationSettings publication: appSettings.publications){
			pubGuidsStr += publication.GUID;
			pubGuidsStr += "|";
			
			pubTitlesStr += publication.name;
			pubTitlesStr += "|";
		}

		editor.putString("pubGuids", pubGuidsStr);
		editor.putString("pubTitles", pubTitlesStr);
		// commit writes synchronously, so the values are on disk before this returns.
		editor.commit();
	}
	
	public PS_AppSettings getAppSettings(){
		return appSettings;
	}

	public void setAppSettings(PS_AppSettings appSettings) {
		this.appSettings = appSettings;

		// Work out if this application will need to process payments
		application.usesPayments = false;
		for(PS_PublicationSettings publication : appSettings.publications){
			if(publication.usesPayments != null && publication.usesPayments.equalsIgnoreCase("YES")){
				application.usesPayments = true;
				appSettings.usesPayments = "YES";
				break;
			}
		}
		
		// Every adoption is saved at once, which also marks the first run as over.
		updateAppSettings();
	}

	/**
	 * After this, setAppSettings must not be called, because it dereferences application.
	 */
	public void destroy(){
		application = null;
		appSettings = null;
	}
}
