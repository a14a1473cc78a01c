/*
 * Fetches the tracking configuration for this app and platform and turns its JSON array into
 * TrackingConfig objects on the shared InfinityApplication. It then sets up TrackingMinion and
 * records one launch event. downloadTrackingConfig builds the URL and the retriever, and a
 * finished download goes to parseTrackingConfig. A parse failure and any download error other than
 * no-cache go to giveCachedTrackingConfig. The retriever field is cleared once it has been told
 * the outcome, and application must be set before downloading.
 */
package com.sollario.infinity.components.helpers;

import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingConfigurationDownloader{

	public InfinityApplication application;
	
	public Listeners.PassFailListener successListener;
	
	protected PS_HttpRetrieverV25 trackingConfigDownloader;

	protected String trackingConfigUrl;
	/**
	 * Per-instance flag so launchApp is tracked once even if parseTrackingConfig runs again on
	 * this object.
	 */
	protected boolean hasNotifiedLaunch = false;
	
	public void downloadTrackingConfig() {
		try {
			
			// Only {APPID} and {PLATFORMID} are substituted here.
			trackingConfigUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_trackingConfig);
			
			trackingConfigUrl = trackingConfigUrl.replace("{APPID}", application.getString(R.string.config_appId));
			trackingConfigUrl = trackingConfigUrl.replace("{PLATFORMID}", application.getTrackingApplicationPlatform());
			
			Log.d("Robin", "TrackingConfigUrl: " +trackingConfigUrl);
			
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String result, boolean wasFromCache) {
					parseTrackingConfig(result, wasFromCache);
				}

				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {
					
					Log.e("MainActivity","Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// A no-cache failure goes straight to the listener's failure; other errors
					// fall back to the cached copy.
					if(ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
						// General download error no classes to talk to
						successListener.failure();
					} else {
						giveCachedTrackingConfig(false);
					}
				}

			};
			
			// Use cache if:
			// 1. We are not connected to the internet
			// 2. We are conencted, but on mobile data and we already have a cached feed
			if(!application.isNetworkAvailable()) {
				trackingConfigDownloader = new PS_HttpRetrieverV25(application, trackingConfigUrl, "feeds", true, true, true, listener);
			} else {
				if(PS_HttpUtils.isConnectedWifi(application)){
					trackingConfigDownloader = new PS_HttpRetrieverV25(application, trackingConfigUrl, "feeds", true, listener);
				} else{
					// Connected, but not wifi
					if(application.fileExists(trackingConfigUrl)) {
						trackingConfigDownloader = new PS_HttpRetrieverV25(application, trackingConfigUrl, "feeds", true, true, true, listener);
					} else {
						trackingConfigDownloader = new PS_HttpRetrieverV25(application, trackingConfigUrl, "feeds", true, listener);
					}
				}
			}
			trackingConfigDownloader.execute();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void parseTrackingConfig(String rawJson, boolean wasFromCache) {
		
		try {
		
			try {
				// The root must be a JSON array; an object or malformed text throws and lands in
				// the catch below.
				JSONArray tracking = new JSONArray(rawJson);
				
				
				int configCount = tracking.length();
				// An empty array leaves application.trackingConfigs untouched, yet minion setup,
				// launch tracking and success still run.
				if(configCount > 0) {
					application.trackingConfigs = new ArrayList<TrackingConfig>();
					
					TrackingConfig config;
					JSONObject tempObject;
					for (int i = 0; i < configCount; i++) {
						// tempObject is reused for events and params below, which is harmless
						// because it is reassigned from tracking at the top of each pass.
						tempObject = tracking.optJSONObject(i);
						if (tempObject != null) {
							config = new TrackingConfig();
							config.name = tempObject.optString("Name");
							config.provider = tempObject.optString("Provider");
							config.providerId_1 = tempObject.optString("ProviderID1");
							config.providerId_2 = tempObject.optString("ProviderID2");
							
							JSONArray tempArray = tempObject.optJSONArray("Information");
							if (tempArray != null) {
								int eventCount = tempArray.length();
								// config.events is only assigned when Information has entries.
								if (eventCount > 0) {
									TrackingEvent event;
									HashMap<String,TrackingEvent> eventsTemp = new HashMap<String,TrackingEvent>();
									
									for (int ii = 0; ii < eventCount; ii++) {
										tempObject = tempArray.optJSONObject(ii);
										if (tempObject != null) {
											event = new TrackingEvent();
											event.name = tempObject.optString("Name");
											event.trigger = tempObject.optString("Code");
											
											event.params = new HashMap<String,String>();
											
											JSONArray tempParamsArray = tempObject.optJSONArray("Information");
											if(tempParamsArray != null) {
												int paramCount = tempParamsArray.length();
												if(paramCount > 0) {
													
													String key;
													String value;
													for (int iii = 0; iii < paramCount; iii++) {
														tempObject = tempParamsArray.optJSONObject(iii);
														if (tempObject != null) {
															key = tempObject.optString("Name");
															value = tempObject.optString("Value");
															//Only store if there is key value
															if(!key.equals("")) {
																// Params with an empty Name are dropped; an empty
																// Value is kept.
																event.params.put(key, value);
															}
														}
													}
												}
											}
											// Events are keyed by their Code, so two events
											// sharing a code keep only the later one, and an event
											// without a Code is stored under the empty string.
											eventsTemp.put(event.trigger, event);
										}
									}
									config.events = eventsTemp;
								}
							}
							
							application.trackingConfigs.add(config);
						}
					}
					application.trackingConfigs.trimToSize();
				} else {
					// no tracking
				}

				// Called after the configs are stored on application, which it receives.
				TrackingMinion.setupTrackingMinion(application);
				trackAppLaunch();
				
				if(trackingConfigDownloader != null) {
					trackingConfigDownloader.fileParsedCorrectly(application, trackingConfigUrl, "feeds", wasFromCache);
					trackingConfigDownloader = null;
				}
				
				if(successListener != null) {
					successListener.success();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On a parse failure the retriever is told the file did not parse, passing along
				// wasFromCache.
				giveCachedTrackingConfig(wasFromCache);
			} 
		
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	protected void giveCachedTrackingConfig(boolean wasFromCache) {
		try {
			
			// If we get this far, the file has been tried to be downloaded 
			// from the network but the parsing of the content failed.  So
			// we are now safe to ask the downloader for a cached config.
			if(trackingConfigDownloader != null) {
				// Reports the failure once and drops the retriever, so repeated calls do nothing.
				trackingConfigDownloader.fileDidNotParse(application, trackingConfigUrl, "feeds", wasFromCache, true, false);
				trackingConfigDownloader = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	protected void trackAppLaunch() {
		try {
			if(!hasNotifiedLaunch) {
				hasNotifiedLaunch = true;
				TrackingMinion.trackEvent("launchApp");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
