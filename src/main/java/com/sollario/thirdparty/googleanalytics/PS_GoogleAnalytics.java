/*
 * Sends Google Analytics hits for app sessions, edition reads, downloads, page turns and social
 * shares through two trackers. Call initialize before any track_ method, because those send
 * through tracker without a null check. Call initialisePageTracker before startPageSession or
 * endPageSession; those two catch and print any exception, including one from a null pageTracker.
 * When isDebug is true, nothing is created and no guarded method sends anything.
 */
package com.sollario.thirdparty.googleanalytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollario.infinity.R;

import java.util.Map;

public class PS_GoogleAnalytics {

	/**
	 * Receives the app-level event hits; it is set by initialize and cleared by stop.
	 */
	public Tracker tracker;
	/**
	 * A separate tracker, used only for the page session start and end hits.
	 */
	public Tracker pageTracker;
	/**
	 * Defaults to false. When true, every method that checks it returns without sending, but the
	 * two page-session methods do not check it.
	 */
	protected boolean isDebug = false;
	public static String FACEBOOK = "fb";
	public static String TWITTER = "twitter";
	public static String EMAIL = "email";
	
	public void initialize(String UACode, Context context){
		if(!isDebug){
			
			try {
				Log.d("PS_GA", "GA Code: " + UACode);
				// Opens the app session as soon as the tracker exists, as a screen view named "App
				// Session" that starts a new session.
				tracker = GoogleAnalytics.getInstance(context).newTracker(UACode);
				tracker.setScreenName("App Session");
				tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
				
				// The gaDevMode string resource must read exactly "true" to switch on verbose
				// logging and a 1-second local dispatch period; any other value dispatches every
				// 20 seconds.
				if(context.getString(R.string.gaDevMode).equals("true")){
					// Verbose logging
					GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);
					GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(1);
				}else{
					GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(20);
				}
				
			} catch(Exception ex) {
				// Failures are only printed, so tracker may be left null or already set when this
				// returns.
				ex.printStackTrace();
			}
		}
	}
	
	public void initialisePageTracker(String UACode, Context context) {

            if (!isDebug) {
                try {
                    pageTracker = GoogleAnalytics.getInstance(context).newTracker(UACode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
    }

    public void startPageSession(String pageName) {
        try {

            // The screen name stays on pageTracker, so it also applies to later hits, including
            // the end hit sent by endPageSession.
            pageTracker.setScreenName(pageName);
            Map<String, String> hitBuilder = new HitBuilders.AppViewBuilder().setNewSession().build();
            pageTracker.send(hitBuilder);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void endPageSession() {
        try {

            // Marks the end of the session via the session control parameter
            Map<String, String> hit = new HitBuilders.ScreenViewBuilder()
                    .set("&sc", "end")
                    .build();

            pageTracker.send(hit);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public void stop() {
		if(!isDebug){
			// After this, the track_ methods need a new initialize call before they can send.
			tracker = null;
		}
	}
	
	public void track_app_launch(){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Events").setAction("app").setLabel("launch").build());
		}
	}
	
	public void track_app_close(){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Events").setAction("app").setLabel("close").build());
		}
	}
	
	public void track_edition_launch(String pid, String eid){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Read").setAction(pid).setLabel(eid).build());
		}
	}
	
	public void track_edition_download(String pid, String eid){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction(pid).setLabel(eid).build());
		}
	}
	
	public void track_page_turn(String editionName, String pages, Boolean isDownloaded){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Page Turn").setAction(editionName).setLabel(pages).build());
		}
	}
	
	public void track_social_share(String pid, String eid, int pnum, String type){
		if(!isDebug){
			// Any type other than the three constants sends nothing, and a null type throws here.
			if(type.equals(PS_GoogleAnalytics.FACEBOOK)){
				track_fb(pid, eid, pnum);
			}else if(type.equals(PS_GoogleAnalytics.TWITTER)){
				track_twitter(pid, eid, pnum);
			}else if(type.equals(PS_GoogleAnalytics.EMAIL)){
				track_email(pid, eid, pnum);
			}
		}
	}
	
	private void track_fb(String pub, String edition, int pnum){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Facebook Share").setAction(pub).setLabel(edition).build());
		}
	}
	
	private void track_twitter(String pub, String edition, int pnum){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Twitter Share").setAction(pub).setLabel(edition).build());
		}
	}
	
	private void track_email(String pub, String edition, int pnum){
		if(!isDebug){
			tracker.send(new HitBuilders.EventBuilder().setCategory("Email Share").setAction(pub).setLabel(edition).build());
		}
	}
	
}
