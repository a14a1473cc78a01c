/*
 * Builds the app's root configuration URL from string resources and device data, fetches it with
 * PS_HttpRetrieverV25, and copies the JSON reply into fields on the InfinityApplication.
 * downloadConfig fills the URL placeholders and starts the retriever. Its listener sends a result
 * to parseConfig, a no-cache failure to showNoContentError, and any other failure to
 * giveCachedConfig. parseConfig records view ids, splash, data capture and image settings, then
 * asks for templates itself or leaves that to downloadImmediateViews once editions finish.
 * hostActivity, application, screenWidth and screenHeight must be set before downloadConfig is
 * called.
 */
package com.sollario.infinity.components.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectConfigurationDownloader {
	/**
	 * Lets the failure path skip a new dialog while one is showing, and lets the connectivity
	 * receiver dismiss it.
	 */
	protected AlertDialog _notConnectedDialog = null;
	protected IntentFilter				listenForConnection;
	public ConnectionChangedReceiver	conRec;
	/**
	 * True while conRec is registered with hostActivity, so showNoContentError registers it at
	 * most once; reset when a connection returns.
	 */
	public boolean receiverRegistered = false;
	/**
	 * When true and the config names a main publication, template download waits for the editions
	 * download.
	 */
	public boolean usingFakeSplash = false;
	public InfinityActivity hostActivity;
	public InfinityApplication application;
	
	public Listeners.RootViewListener rootViewIdListener;
	public Listeners.PassFailListener successListener;
	public Listeners.TemplatesListener templatesListener;
	
	/**
	 * Holds only the viewid of the first view controller; it is passed to downloadTemplates, and
	 * its first element goes to rootViewIdListener.
	 */
	protected ArrayList<Object> immediateViewIds;
	protected String rootUrl;
	/**
	 * Once true, parseConfig skips its own downloadTemplates call, so the editions listener issues
	 * it through downloadImmediateViews.
	 */
	protected boolean downloadingEditions = false;
	/**
	 * Portrait dimensions; in landscape they are swapped both in the URL and in template requests.
	 */
	public String screenWidth, screenHeight;
	/**
	 * Non-null from the start of a download until the parse outcome is reported, then cleared so
	 * fileParsedCorrectly or fileDidNotParse runs at most once.
	 */
	protected PS_HttpRetrieverV25 configDownloader;
	
	public void downloadConfig(){
		try{
			hostActivity.createTemplate();
			
			// Placeholders are replaced one by one; a null replacement value makes String.replace
			// throw, and the catch below only prints it, so no listener is ever started.
			rootUrl = application.getString(R.string.dns_root)+application.getString(R.string.urls_rootConfig);
			rootUrl = rootUrl.replace("{APPID}", application.getString(R.string.config_appId));
			rootUrl = rootUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
			rootUrl = rootUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
			
			// In landscape the two values swap places: with screenWidth 720 and screenHeight 1280,
			// {WIDTH} becomes 1280 and {HEIGHT} becomes 720.
			int orientation = application.getResources().getConfiguration().orientation;
	        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
				rootUrl = rootUrl.replace("{WIDTH}", screenWidth);
				rootUrl = rootUrl.replace("{HEIGHT}", screenHeight);
	        } else{
				rootUrl = rootUrl.replace("{WIDTH}", screenHeight);
				rootUrl = rootUrl.replace("{HEIGHT}", screenWidth);
	        }
	        
			rootUrl = rootUrl.replace("{ACCOUNT_ID}", application.getAccountId());
			rootUrl = rootUrl.replace("{PACKAGE_NAME}", application.getPackageName());
	        
	        Log.i("ConfigDebug", "rootUrl: "+rootUrl);
	        
	        PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25(){
				@Override
				public void finished(String result, boolean fromCache){
					parseConfig(result, fromCache);
				}
				@Override
				public void cancelled(){
					
				}
				@Override
				public void failed(DownloaderException de){
					Log.e("MainActivity", "Error - "+de.getHttpCode() + " : " + de.error().name());
					// With no cache there is nothing to fall back on, so the blocking dialog is
					// shown unless it is already visible; every other error reports a failed parse
					// with fromCache false.
					if(de.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
						if(_notConnectedDialog == null || !_notConnectedDialog.isShowing()){
							showNoContentError();
						}
					} else{
						giveCachedConfig(false);
					}
					
					
				}
	        };
	        
	        // The six-argument constructor is used when no network is available, or on a non-Wi-Fi
	        // network when application.fileExists(rootUrl) is true; every other case uses the
	        // four-argument form.
	        if(application.isNetworkAvailable()){
		        if(PS_HttpUtils.isConnectedWifi(application)){
		        	configDownloader = new PS_HttpRetrieverV25(application, rootUrl, "feeds", true, listener);
				}else if(application.fileExists(rootUrl)){
		        	configDownloader = new PS_HttpRetrieverV25(application, rootUrl, "feeds", true, true, true, listener);
				}else{
					configDownloader = new PS_HttpRetrieverV25(application, rootUrl, "feeds", true, listener);
				}
	        } else{
	        	configDownloader = new PS_HttpRetrieverV25(application, rootUrl, "feeds", true, true, true, listener);
	        }
			configDownloader.execute();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Registers a connectivity receiver, then shows a dialog that cannot be cancelled and offers
	 * only to quit or to open wireless settings.
	 */
	protected void showNoContentError(){
		try{
			if(!receiverRegistered){
				listenForConnection = new IntentFilter();
				listenForConnection.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				conRec = new ConnectionChangedReceiver();
				conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener(){
					@Override
					public void disconnected(){
						
					}
					@Override
					public void connected(){
						// The receiver is unregistered only when a dialog exists, but
						// successListener is told of success either way.
						if(_notConnectedDialog != null){
							_notConnectedDialog.dismiss();
							hostActivity.unregisterReceiver(conRec);
							receiverRegistered = false;
						}
						if(successListener != null){
							successListener.success();
						}
					}});
				hostActivity.registerReceiver(conRec, listenForConnection);
				receiverRegistered = true;
			}


			final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			builder.setTitle(application.getString(R.string.dialogs_noConnection_title));
			builder.setMessage(application.getString(R.string.startup_without_intenet_nor_cache));
			builder.setPositiveButton(application.getString(R.string.dialogs_buttons_noConnection_later), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					hostActivity.finish();
				}
			});
					
			builder.setNegativeButton(application.getString(R.string.dialogs_buttons_noConnection_settings), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// The dialog stays open; the result of request 999 is left to hostActivity.
					hostActivity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 999); 
				}
			});
			// The dialog is built inside runOnUiThread so this method also works when called off
			// the UI thread; both branches rebuild it, and nothing happens while one is showing.
			if(_notConnectedDialog == null){
				hostActivity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						_notConnectedDialog = builder.create();
						_notConnectedDialog.setCanceledOnTouchOutside(false);
						_notConnectedDialog.setCancelable(false);
						_notConnectedDialog.show();
					}
				});
			} else if(!_notConnectedDialog.isShowing()){
				hostActivity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						_notConnectedDialog = builder.create();
						_notConnectedDialog.setCanceledOnTouchOutside(false);
						_notConnectedDialog.setCancelable(false);
						_notConnectedDialog.show();
					}
				});
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reports the failed parse to the retriever and drops the reference, so later calls do
	 * nothing.
	 */
	protected void giveCachedConfig(boolean fromCache){
		try{
			if(configDownloader != null){
				configDownloader.fileDidNotParse(application, rootUrl, "feeds", fromCache, true, false);
				configDownloader = null;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void parseConfig(String result, boolean fromCache){
		try{
			JSONObject configObject = new JSONObject(result);
			// optString returns an empty string for a missing key, so these fields never become
			// null from here.
			application.readerViewId = configObject.optString("readerviewid");
			application.readerComponentId = configObject.optString("readerviewcomponentguid");
			
			// optInt gives 0 for a missing key, so only a positive value replaces the existing
			// splashDelay.
			int splashDelay = configObject.optInt("splashseconds");
			if(splashDelay > 0){
				application.splashDelay = splashDelay;
			}
			application.splashUrl = configObject.optString("splashurl");
			application.defaultPublication = configObject.optString("mainpublicationguid");
			
			if((!application.defaultPublication.equals("")) && usingFakeSplash){
				downloadingEditions = true;
				application.downloadEditions(new Listeners.EditionsListener(){
					@Override
					public void complete(ArrayList<PS_Edition> editions){
						downloadImmediateViews();
						
					}
					@Override
					public void failed(){
						downloadImmediateViews();
						
					}}, application.defaultPublication);
			}

			JSONObject dataCaptureObject = configObject.optJSONObject("datacapture");
			if(dataCaptureObject != null){
				application.dataCaptureUrl = dataCaptureObject.optString("url");
				application.alwaysShowDataCapture = dataCaptureObject.optBoolean("alwaysshow");
			}
	         
			// templateIds gets readerViewId if non-empty, then the viewid of entries 1 onward,
			// then splashUrl, then popups; entry 0 goes to immediateViewIds instead. With reader
			// "r" and viewids "a", "b", "c", templateIds is [r, b, c] and immediateViewIds is [a].
			JSONArray viewControllers = configObject.optJSONArray("viewControllers");
	        if(viewControllers != null){
	            int length = viewControllers.length();
	            JSONObject viewController;
	            String viewId;
	            if (length > 0){
	            	application.templateIds = new ArrayList<Object>();
	            	
	            	if(StaticUtils.isNotEmptyOrNull(application.readerViewId)){
	            		application.templateIds.add(application.readerViewId);
	            	}
	                if(length > 1)
	                {
	                    for(int i = 1; i < length; i++)
	                    {
	                    	// getJSONObject throws if an entry is not an object, which the catch
	                    	// at the end turns into a failed parse.
	                    	viewController = viewControllers.getJSONObject(i);
	                    	if (viewController != null){
		                        viewId = viewController.optString("viewid");
		                        if (!viewId.equals("")){
		                        	application.templateIds.add(viewId);
		                        }
	                    	}
	                    }
	                }
	                
	                immediateViewIds = new ArrayList<Object>();
	                // If entry 0 is not an object the list stays empty and get(0) below throws,
	                // ending in the same failed-parse path.
	                viewController = viewControllers.optJSONObject(0);
	                if(viewController != null){
	                	immediateViewIds.add(viewController.optString("viewid"));
	                }
	                
	                if(rootViewIdListener != null){
	                	rootViewIdListener.setRootViewId((String)immediateViewIds.get(0));
	                }
	                
	                if(StaticUtils.isNotEmptyOrNull(application.splashUrl)){
	                	application.templateIds.add(application.splashUrl);
	                }
	                
	                ArrayList<String> popupViews = application.getPopups();
	        		if(popupViews != null && popupViews.size() > 0){
	        			application.templateIds.addAll(popupViews);
		        	}
	                
	                immediateViewIds.trimToSize();
	                
					// Success is reported only when viewControllers has entries, and before the
					// image URLs are read.
					if(configDownloader != null){
						configDownloader.fileParsedCorrectly(application, rootUrl, "feeds", fromCache);
						configDownloader = null;
					}
	                
	                	// While editions download, the editions listener calls
	                	// downloadImmediateViews on both complete and failed, so templates are
	                	// still requested.
	                	if(!downloadingEditions){
	    	                if(application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	                	application.downloadTemplates(templatesListener, screenWidth, screenHeight, immediateViewIds);
	    	                } else{
	    	                	application.downloadTemplates(templatesListener, screenHeight, screenWidth, immediateViewIds);
	    	                }
	                	}
	            }
	            
	            
	        }
	        
	        JSONArray imageUrlsArray = configObject.optJSONArray("imageURLs");
	        if(imageUrlsArray != null){
	        	int length = imageUrlsArray.length();
	        	JSONObject imageObject;
	        	if (length > 0){
	        		// URLs are pushed in array order, so the last one ends up on top of the Stack;
	        		// an empty result leaves the existing imagesList alone.
	        		Stack<String> imageUrls = new Stack<String>();
	        		String imageUrl;
	        		for(int i = 0; i < length; i++){
	        			imageObject = imageUrlsArray.optJSONObject(i);
	        			if(imageObject != null){
	        				imageUrl = imageObject.optString("imageURL");
	        				if(!imageUrl.equals("")){
	        					imageUrls.push(imageUrl);
	        				}
	        			}	        			
	        		}
	        		
	        		if(imageUrls.size() > 0){
	        			application.imagesList = imageUrls;
	        		}
	        	}
	        }
		} catch(Exception ex){
			// Any parse error is reported as a failed parse with the fromCache value the retriever
			// supplied.
			ex.printStackTrace();
			giveCachedConfig(fromCache);
		}
	}
	
	/**
	 * Uses the same orientation swap as downloadConfig; it is called only from the editions
	 * listener.
	 */
	protected void downloadImmediateViews(){
		try{
	        if(application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        	application.downloadTemplates(templatesListener, screenWidth, screenHeight, immediateViewIds);
	        } else{
	        	application.downloadTemplates(templatesListener, screenHeight, screenWidth, immediateViewIds);
	        }
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
