/*
 * Logs a user in against a configurable Infinity URL, turns the JSON reply into stored
 * subscriptions, and logs the user out of MPP through a GUID-based request. initialise must run
 * before login or mppLogout, because it sets the application reference both depend on. A login
 * posts the credentials asynchronously; the poster's callback hands the reply to loginResult,
 * which clears existing subscriptions, stores MPP state on the application and tells the listener
 * of success or failure. A small countdown Semaphore class is also provided for waiting on several
 * callbacks.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Infinity_LoginManager extends PS_LoginManager {
	
	private static final long serialVersionUID = 5251099801791593363L;
	public String infinityURL;
	protected InfinityApplication application;

	@Override
	public void initialise(Context context)
	{
		super.initialise(context);
		// The application context is cast to InfinityApplication, which holds the MPP flag and
		// GUID that loginResult and mppLogout read and write.
		application = (InfinityApplication)mContext.getApplicationContext();
		
	}


	/**
	 * Stores the URL that the three-argument login posts to; calling that overload directly reuses
	 * whichever URL was last stored here.
	 */
	public void login(String Infinity_URL, final String username, final String password, final LoginListener listener) {
		this.infinityURL=Infinity_URL;
		this.login(username,password,listener);
	}


	@Override
	public void login(final String username, final String password, final LoginListener listener) {
		// The request runs asynchronously; a finished reply goes to loginResult, while a cancelled
		// one reports failure with an empty message.
		Infinity_LoginPoster httpAccess = new Infinity_LoginPoster(
				infinityURL,
				username, 
				password, 
				this.mApplicationPackage,
				"",
				new PS_LoginPoster.HttpRetrieverListener() {

					@Override
					public void finished(String result) {
						loginResult(username, password, result, listener);
					}

					@Override
					public void cancelled() {
						if (listener != null)
							listener.failure("");
					}
				});
		httpAccess.execute();
	}


	@Override
	protected void loginResult(final String username, final String password, String result, final LoginListener listener) {
		// Once the manager is destroyed, nothing is parsed, but the listener still receives
		// failure with an empty message from the end of this method.
		if(!isDestroyed){
			clear(); // Clear current subscriptions -- to be updated from the response
			
			
			try {
				JSONObject obj = new JSONObject(result);
				JSONObject applicationJSONObject;
				JSONArray publicationsArray;
				if (obj!=null)
				{
					applicationJSONObject = obj.optJSONObject("application");
					if (applicationJSONObject!=null)
					{
						// The MPP flag comes from the application object but the MPP GUID from the
						// top level of the reply; a missing GUID is stored and saved as null.
						application.isMppEnabled = applicationJSONObject.optBoolean("MPPEnabled");
						application.mppGuid = obj.optString("mppGUID", null);
						application.saveMppGuid();
						
						// A missing access flag counts as denied, so logout is called, saveLogin
						// is skipped and the listener gets a failure message.
						Boolean success = applicationJSONObject.optBoolean("access", false);
						if (!success) {
							logout();
							if (listener != null)
								listener.failure("Login was unsuccessful.");
							
							return;
						}
						// A non-empty end date grants a single universal subscription carrying
						// that date, and the publications array is not read at all.
						String endDate = applicationJSONObject.optString("enddate");
						if (!endDate.isEmpty()) {
							
							PS_SubscriptionPurchase subscription = new PS_SubscriptionPurchase(UNIVERSAL_SUB, endDate);
							put(UNIVERSAL_SUB, subscription);
							saveLogin(username, password);
							if (listener != null)
								listener.success();
							
							return;
						} 
						else {
							// Without an end date, only the first publication flagged loggedin
							// yields a subscription, carrying the empty end date read above; if
							// none is flagged, control falls through to the failure call at the
							// end.
							publicationsArray = obj.optJSONArray("publications");
							if (publicationsArray!=null) {
								int numberPublications = publicationsArray.length();
								for (int i = 0; i < numberPublications; ++i) { // Find the first 'active' publication and use that
									JSONObject pub = publicationsArray.optJSONObject(i);
									if ((pub!=null) && pub.optBoolean("loggedin", false)) { // This is the active publication
										String publicationID = pub.optString("publicationguid"); // Missing Publication ID indicates universal
										if (publicationID.isEmpty())
											publicationID = UNIVERSAL_SUB;
										
										PS_SubscriptionPurchase subscription = new PS_SubscriptionPurchase(publicationID, endDate);
										put(publicationID, subscription);
										saveLogin(username, password);
										if (listener != null)
											listener.success();
										
										return;
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON is only logged here, then reported as failure
				// below.
				e.printStackTrace();
			}
		}
		// Every path that did not return early ends here, including a reply with no application
		// object.
		if (listener != null)
			listener.failure("");
	}

	

	/**
	 * Once the count reaches zero, each further count() fires the listener again: with an initial
	 * count of 2, the second call fires at 0 and a third fires again at -1; an initial count of 0
	 * or less fires in the constructor itself.
	 */
	protected class Semaphore // Small callback class -- call 'count()' to subtract 1 from the count and call the listener if count reaches 0
	{
		private int count;
		private SemaphoreListener listener;

		public Semaphore(int initialCount, SemaphoreListener semaphoreListener) {
			count = initialCount;
			listener = semaphoreListener;
			if (count <= 0)
				listener.onFinished();
		}

		public void count() {
			--count;
			if ((count <= 0) && (listener != null))
				listener.onFinished();
		}
	}

	protected interface SemaphoreListener {
		void onFinished();
	}




	// Call this function to clear the saved MPP GUID. Optional: 'logoutListener' - Told whether the logout succeeded or failed
	    public void mppLogout(final Listeners.PassFailListener logoutListener)
	    {
	    	try
	    	{
		    	// With MPP off, no request is made: the plain logout runs and logoutListener is
		    	// never called.
		    	if (application.isMppEnabled)
		    	{
		    		// Without a network, or without a GUID even after restoring it from storage,
		    		// the method ends without calling logoutListener.
		    		if (application.isNetworkAvailable())
		    		{
		    			if (application.mppGuid== null)
			    			application.restoreMppGuid();
		    			
			    		if (application.mppGuid!= null)
			    		{
							String url = mContext.getString(R.string.dns_root) + mContext.getString(R.string.urls_mppLogout);
							// The {GUID} placeholder in the configured logout path is replaced
							// with the stored MPP GUID.
							url = url.replace("{GUID}", application.mppGuid);

							Log.i("MppLogout", "Logout url: " + url);
							
							final PS_HttpRetrieverV25.HttpRetrieverListenerV25 httpListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
							{
								@Override
								public void finished(String result, boolean fromCache)
								{
									Log.i("MppLogout", "Logout Result: " + result);
									
									try
									{
										JSONObject jsonObject = new JSONObject(result);
							            if (jsonObject != null)
							            {
											// Only an error value of exactly "0" counts as
											// success; a missing error field reads as the empty
											// string and so reports failure.
											if (!jsonObject.optString("error").equals("0"))
											{
												if (logoutListener!=null)
													logoutListener.failure();
											}
											else // User has been logged out successfully
											{
												// The GUID is cleared and saved only after the
												// server confirms, so a failed logout keeps it for a
												// later attempt.
												application.mppGuid = null;
												application.saveMppGuid();
												if (logoutListener!=null)
													logoutListener.success();
											}
							            }
									}
									catch(Exception e) { e.printStackTrace(); }
								}

								@Override
								public void failed(DownloaderException e)
								{
									// A transport failure also reports failure, while a cancelled
									// request calls no listener at all.
									Log.e("MainActivity", "Error - " + e.getHttpCode() + " : " + e.error().name());
									if (logoutListener!=null)
										logoutListener.failure();
								}
								
								@Override
								public void cancelled() {}
							};
							
							PS_HttpRetrieverV25 httpAccess = new PS_HttpRetrieverV25(mContext, url, "feeds", true, httpListener);
							httpAccess.execute();
			    		}
		    		}
		    	}
		    	else
		    	{
		    		logout();
		    	}
	    	}
	    	catch(Exception e){ e.printStackTrace();  }
	    }
}
