/*
 * Builds a purchases-config URL from application settings and screen size, fetches it through
 * PS_HttpRetrieverV25, and copies the returned JSON into fields on the shared InfinityApplication.
 * downloadPurchaseConfig creates the retriever and its listener. A finished download goes to
 * parsePurchasesConfig, and a failed one goes either to showNoContentError or to
 * giveCachedPurchasesConfig. The retriever field is held between those steps and cleared once it
 * has been told whether the file parsed, so it is reported on at most once. application,
 * hostActivity and the screen size strings must be set before downloading, and successListener, if
 * set, hears the outcome.
 */
package com.sollario.infinity.components.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Subscription;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesDownloader {

	/**
	 * Pixel sizes as strings, substituted into {WIDTH} and {HEIGHT}; a null value makes
	 * String.replace throw, the catch in downloadPurchaseConfig swallows it, and no download
	 * starts.
	 */
	public String screenWidth;
	public String screenHeight;

	public InfinityApplication application;
	public InfinityActivity hostActivity;
	
	/**
	 * Told success after a good parse or when connectivity returns while the no-content dialog is
	 * up, and told failure when parsing throws.
	 */
	public Listeners.PassFailListener successListener;
	
	/**
	 * Set per download and nulled after fileParsedCorrectly or fileDidNotParse, so null here means
	 * there is no retriever left to report on.
	 */
	protected PS_HttpRetrieverV25 purchasesConfigDownloader;
	
	protected String purchasesConfigUrl;
	
	// Used for optionally watching for a network reconnection
	protected IntentFilter listenForConnection;
	public ConnectionChangedReceiver conRec;
	
	/**
	 * Holds the last no-connection dialog; checked with isShowing so a second failure while it is
	 * visible does not stack another.
	 */
	protected AlertDialog _notConnectedDialog = null;
	
	/**
	 * Keeps conRec from being registered twice; the connected callback resets it after
	 * unregistering.
	 */
	public boolean receiverRegistered = false;
	
	public void downloadPurchaseConfig() {
		try {
			
			// Template from resources; each {TOKEN} below is replaced by plain text substitution,
			// so a token absent from the template is simply skipped and one that appears twice is
			// replaced everywhere.
			purchasesConfigUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_purchased);
			
			purchasesConfigUrl = purchasesConfigUrl.replace("{APPID}",
					application.getString(R.string.config_appId));
			purchasesConfigUrl = purchasesConfigUrl.replace("{PLATFORMID}",
					application.getPurchasedApplicationPlatform());
			purchasesConfigUrl = purchasesConfigUrl.replace("{ACCOUNT_ID}",
					application.getAccountId());
			purchasesConfigUrl = purchasesConfigUrl.replace("{PACKAGE_NAME}",
					application.getPackageName());
			purchasesConfigUrl = purchasesConfigUrl.replace("{VERSIONID}",
					StaticUtils.getAppVersion(application));

			// pass orientation-dependent screen dimensions to config call
			int ori = application.getResources().getConfiguration().orientation;
			// 1 is Configuration.ORIENTATION_PORTRAIT; any other value swaps the sizes. With
			// screenWidth 768 and screenHeight 1024, portrait sends WIDTH=768, HEIGHT=1024 and
			// landscape sends WIDTH=1024, HEIGHT=768.
			if (ori == 1) {// Portrait
				purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}",
						screenWidth);
				purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}",
						screenHeight);
			} else {// Landscape
				purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}",
						screenHeight);
				purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}",
						screenWidth);
			}

			Log.i("Robin", "purchase config url: " + purchasesConfigUrl);
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String result, boolean wasFromCache) {
					parsePurchasesConfig(result, wasFromCache);
				}

				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {

					Log.e("MainActivity", "Error - " + ex.getHttpCode() + " : "
							+ ex.error().name());
					// Only BADDOWNLOAD_NOCACHE ends in the blocking dialog; every other error asks
					// the retriever for its cached copy instead.
					if (ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
						// General download error, no classes to talk to

						if (_notConnectedDialog == null
								|| !_notConnectedDialog.isShowing()) {
							showNoContentError();
						}
					} else {
						giveCachedPurchasesConfig(false);
					}
				}

			};

			// Use cache if:
			// 1. We are not connected to the internet
			// 2. We are conencted, but on mobile data and we already have a
			// cached feed
			if (!application.isNetworkAvailable()) {
				purchasesConfigDownloader = new PS_HttpRetrieverV25(application,
						purchasesConfigUrl, "feeds",
						true, true, true, listener);
			} else {
				// On wifi the four-argument form is used even when a file already exists for this
				// URL.
				if (PS_HttpUtils.isConnectedWifi(application)) {
					purchasesConfigDownloader = new PS_HttpRetrieverV25(application,
							purchasesConfigUrl, "feeds",
							true, listener);
				} else {
					// Connected, but not wifi
					if (application.fileExists(purchasesConfigUrl)) {
						purchasesConfigDownloader = new PS_HttpRetrieverV25(application,
								purchasesConfigUrl,
								"feeds", true, true,
								true, listener);
					} else {
						purchasesConfigDownloader = new PS_HttpRetrieverV25(application,
								purchasesConfigUrl,
								"feeds", true, listener);
					}
				}
			}

			application.purchasesURL = purchasesConfigUrl;
			purchasesConfigDownloader.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the root JSON object into application fields. Any exception inside reports failure to
	 * the listener and leaves the retriever without a parse result.
	 */
	protected void parsePurchasesConfig(String rawJson,
			boolean wasFromCache) {

		try {
			JSONArray publicationsJson;

			JSONObject rootObject;
			JSONObject tempObject;
			JSONArray tempArray;
			try {
				rootObject = new JSONObject(rawJson);
				if (rootObject != null) {

					// Overwritten on every parse: a missing mppGUID sets application.mppGuid to
					// null and skips saving.
					application.mppGuid = rootObject.optString(
							"mppGUID", null);
					if (application.mppGuid != null) {
						application.saveMppGuid();
					}

					tempObject = rootObject.optJSONObject("application");
					if (tempObject != null) {
						String defaultState = tempObject.optString("defaultState");
						// Matching ignores case but stores the lower-case word, so "Purchased"
						// becomes "purchased"; an empty or unknown value leaves defaultState as it
						// was.
						if (defaultState.equalsIgnoreCase("downloaded")) {
							application.defaultState = "downloaded";
						} else if (defaultState.equalsIgnoreCase("downloading")) {
							application.defaultState = "downloading";
						} else if (defaultState.equalsIgnoreCase("free")) {
							application.defaultState = "free";
						} else if (defaultState.equalsIgnoreCase("loggedin")) {
							application.defaultState = "loggedin";
						} else if (defaultState.equalsIgnoreCase("purchase")) {
							application.defaultState = "purchase";
						} else if (defaultState.equalsIgnoreCase("purchased")) {
							application.defaultState = "purchased";
						} else if (defaultState.equalsIgnoreCase("purchasing")) {
							application.defaultState = "purchasing";
						} else if (defaultState.equalsIgnoreCase("selected")) {
							application.defaultState = "selected";
						}
						
						// These three values are only updated when an application object is
						// present.
						application.isGlobalAccess = tempObject.optBoolean("access", false);
						application.globalPopupView = tempObject.optString("popupviewurl");
						application.isMppEnabled = tempObject.optBoolean("MPPEnabled");
					}

					// Check publications are valid
					tempArray = rootObject
							.optJSONArray("publications");
					if (tempArray != null) {
						int l1 = tempArray.length();
						if (l1 > 0) {
							// Kept in its own variable because tempArray is reassigned below for
							// each publication's editions and subscriptions, while the loop must
							// keep walking the publications array.
							publicationsJson = tempArray;

							int l = publicationsJson.length();
							String key;
							for (int i = 0; i < l; i++) {
								tempObject = publicationsJson
										.optJSONObject(i);
								
								if (tempObject != null) {
									key = tempObject
											.optString("publicationguid");
									// Entries with a missing or empty publicationguid are skipped
									// entirely; the guid becomes the key in purchaseOptions.
									if(!key.equals("")) {
										
										PurchaseOptions options = new PurchaseOptions();
										options.publicationGuid = key;
										options.publicationName = tempObject
												.optString("name");
										options.isFreeAccess = tempObject.optBoolean("freeaccess");
										options.isLoggedIn = tempObject.optBoolean("loggedin");
										options.popupViewUrl = tempObject
												.optString("popupviewurl");
										
										tempArray = tempObject.optJSONArray("editions");
										if (tempArray != null) {
											int l3 = tempArray.length();
											if (l3 > 0) {
												// editions and subscriptions are only assigned when
												// their arrays are non-empty, so otherwise they keep
												// whatever PurchaseOptions starts with; blank
												// edition guids are dropped.
												options.editions = new ArrayList<String>();
												for (int ii = 0; ii < l3; ii++) {
													JSONObject editionObject = tempArray.optJSONObject(ii);
													if (editionObject != null) {
														String editionGuid = editionObject.optString("editionguid");
														if(!editionGuid.equals("")) {
															options.editions.add(editionGuid);
														}
													}
												}
											}
										}
										
										tempArray = tempObject.optJSONArray("subscriptions");
										if (tempArray != null) {
											int l3 = tempArray.length();
											if (l3 > 0) {
												options.subscriptions = new ArrayList<Subscription>();
												Subscription temp;
												for (int ii = 0; ii < l3; ii++) {
													JSONObject subscriptionObject = tempArray.optJSONObject(ii);
													if (subscriptionObject != null) {
														
														temp = new Subscription();
														temp.access = subscriptionObject.optBoolean("access");
														temp.archive = subscriptionObject.optBoolean("archive");
														temp.startDate = subscriptionObject.optString("startdate");
														temp.endDate = subscriptionObject.optString("enddate");
														
														options.subscriptions.add(temp);
													}
												}
												// Shrinks storage to the subscriptions actually
												// added, which can be fewer than l3 when some
												// entries were not objects.
												options.subscriptions.trimToSize();
											}
										}
										application.purchaseOptions.put(key, options);
										
									}
								}
							}
						}
					}
					
					tempArray = rootObject
							.optJSONArray("Purchases");
					if (tempArray != null) {
						// Purchases are present but not processed here
					}
					
					// If we get this far, the file parsed correctly so notify
					// any listeners
					if (purchasesConfigDownloader != null) {
						// Confirms the file to the retriever, then drops it so a later
						// giveCachedPurchasesConfig call does nothing.
						purchasesConfigDownloader.fileParsedCorrectly(
								application, purchasesConfigUrl,
								"feeds", wasFromCache);
						purchasesConfigDownloader = null;
					}

					// Notify that it was a success
					if (successListener != null) {
						// success fires only after all application fields have been written.
						successListener.success();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, including malformed JSON, lands here; the retriever is not told
				// the file failed to parse.
				if (successListener != null) {
					successListener.failure();
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	protected void giveCachedPurchasesConfig(boolean wasFromCache) {
		try {

			// If we get this far, the file has been tried to be downloaded
			// from the network but the parsing of the content failed. So
			// we are now safe to ask the downloader for a cached config.
			if (purchasesConfigDownloader != null) {
				// Passes the caller's wasFromCache with the flags true and false; the only caller
				// in this class passes false.
				purchasesConfigDownloader.fileDidNotParse(
						application, purchasesConfigUrl,
						"feeds", wasFromCache, true,
						false);
				purchasesConfigDownloader = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a dialog that offers only quitting or opening wireless settings, and watches
	 * connectivity so the dialog can be dismissed when a connection appears.
	 */
	protected void showNoContentError() {
		try {

			// The receiver is registered at most once, however often this runs.
			if (!receiverRegistered) {
				listenForConnection = new IntentFilter();
				listenForConnection
						.addAction("android.net.conn.CONNECTIVITY_CHANGE");

				conRec = new ConnectionChangedReceiver();
				conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener() {

					@Override
					public void disconnected() {
						// Do nothing
					}

					@Override
					public void connected() {

						if (_notConnectedDialog != null) {
							_notConnectedDialog.dismiss();
						}
						// Unregistered on the first connection so later connectivity changes do
						// not report success again; clearing receiverRegistered lets a later
						// failure register a fresh receiver.
						hostActivity.unregisterReceiver(conRec);
						receiverRegistered = false;

						if (successListener != null) {
							// Only success is reported here; no new download is started from this
							// class, so the listener decides what follows.
							successListener.success();
						}
					}
				});

				hostActivity.registerReceiver(conRec, listenForConnection);
				receiverRegistered = true;
			}

			AlertDialog.Builder noConnectDialog = new AlertDialog.Builder(
					hostActivity);
			noConnectDialog.setTitle(application.getString(R.string.dialogs_noConnection_title));

			noConnectDialog
					.setMessage(application.getString(R.string.startup_without_intenet_nor_cache));

			noConnectDialog.setPositiveButton(
					application.getString(R.string.dialogs_buttons_noConnection_later),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Choosing later closes the host activity.
							hostActivity.finish();
						}
					});
			// Opens wireless settings with request code 999; the dialog stays up, and the
			// receiver's connected callback dismisses it.
			noConnectDialog.setNegativeButton(
					application.getString(R.string.dialogs_buttons_noConnection_settings),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Send user to settings
							hostActivity
									.startActivityForResult(
											new Intent(
													android.provider.Settings.ACTION_WIRELESS_SETTINGS),
											999);
						}
					});

			// Both branches build and show the dialog on the UI thread via runOnUiThread; an
			// existing but hidden dialog is replaced by a new one, and a visible one is left
			// alone.
			if (_notConnectedDialog == null) {
				hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_notConnectedDialog = noConnectDialog.create();
						_notConnectedDialog.setCanceledOnTouchOutside(false);
						// With both cancel paths off, back press and outside taps cannot hide it,
						// so only a button or the connected callback closes it.
						_notConnectedDialog.setCancelable(false);
						_notConnectedDialog.show();
					}
				});

			} else if (!_notConnectedDialog.isShowing()) {
				hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_notConnectedDialog = noConnectDialog.create();
						_notConnectedDialog.setCanceledOnTouchOutside(false);
						_notConnectedDialog.setCancelable(false);
						_notConnectedDialog.show();
					}
				});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
