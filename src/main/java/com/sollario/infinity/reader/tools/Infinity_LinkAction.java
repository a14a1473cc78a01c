/*
 * Handles a confirmed tap on a PDF link while holding the document lock, which is released in
 * finally. For a URI link it first sends an "openURL" event to each Google Analytics tracking
 * config. It then routes the link text: atexconnect links go to the application; tel: opens the
 * dialer; text with @ becomes a send intent; YouTube and Vimeo links open viewers; other dotted
 * text opens through getUrl; and a bare number jumps to that page. GoTo actions are run by the
 * viewer.
 */
package com.sollario.infinity.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkAction;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.SDF.Obj;

public class Infinity_LinkAction extends PS_LinkAction {
	public ReaderFragment readerFragment;
	
	public Infinity_LinkAction(PDFViewCtrl ctrl) {
		super(ctrl);
	}
	
	public Infinity_LinkAction(PDFViewCtrl ctrl, ReaderFragment readerFragment) {
		this(ctrl);
		this.readerFragment = readerFragment;
	}

	@Override
	public void onPostSingleTapConfirmed() {
		mNextToolMode = 1;
		if (getmLink() != null) {
			try {
				// The lock covers reading the link's action objects and all routing below; any
				// exception is swallowed by the empty catch.
				mPDFView.docLock(true);
				Action action = getmLink().getAction();
				if (action != null) {
					int action_type = action.getType();
					String link = "";
					
					if (action_type == Action.e_URI) {
						Obj uri_obj = action.getSDFObj();
						uri_obj = uri_obj.findObj("URI");
						
						if (uri_obj != null) {
							link = uri_obj.getAsPDFText();
							
							InfinityApplication app = readerFragment.application;
							
							// The URL is put into a bundle under the key URL. Each config with an
							// openURL event and a provider equal, ignoring case, to Google
							// Analytics receives it.
							if(app.trackingConfigs != null && app.trackingConfigs.size() > 0){
								TrackingEvent event = null;
								Bundle userInfo = new Bundle();
								userInfo.putString("URL", link);
								
								TrackingConfig config;
								for(int i=0; i<app.trackingConfigs.size(); i++){
									config = app.trackingConfigs.get(i);
									if(config.events != null){
										event = config.events.get("openURL");
										if(event != null){
											if(config.provider.equalsIgnoreCase("Google Analytics")){
												TrackingMinion.trackSpecialOnGA(event, userInfo);
											}
										}
									}
								}
							}
							
							Intent intent = null;
							
							//Check to see if the link was an atexconnect:// link
							PS_AtexHandler.AtexObject special = PS_AtexHandler.AtexObject.fromString(link);
							// fromString gives null for links that are not atexconnect ones, and
							// these fall through to the general routing.
							if(special != null){
								app.doAtexAction(mPDFView.getContext(), special);
							}
							else{
								Uri uri = null;
								
								// Only text containing a dot is turned into a Uri. For example,
								// "42" leaves uri null and is tried below as a page number.
								if(link.contains(".")){
									uri = getUrl(link);
								}
																
								// Checked first, so a tel: link dials even if it contains a dot or
								// an @.
								if(link.startsWith("tel:")){
									Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
							        mPDFView.getContext().startActivity(dialIntent);
								}
								else if(link.contains("@")){
									// The whole link text becomes the single recipient. A mailto
									// link lands here too, because it contains @.
									intent = new Intent(Intent.ACTION_SEND);
									String [] addresses = new String[] {link};
									intent.putExtra(Intent.EXTRA_EMAIL, addresses);
									intent.setType("text/html");
								}
								else if(uri != null){
									if(link.contains("youtube")){
										String videoID = getYoutubeId(link);
										boolean installed = isAppInstalled("com.google.android.youtube");
										
										Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
										
										// With the app installed, the id from getYoutubeId is
										// opened through the vnd.youtube scheme; otherwise the web
										// Uri is used.
										if(installed) youtubeIntent.setData(Uri.parse("vnd.youtube://" + videoID));
										else youtubeIntent.setData(uri);
										
										// The YouTube and Vimeo branches start their activity from
										// the view's context at once and leave intent null.
										mPDFView.getContext().startActivity(youtubeIntent);
									}
									else if(link.contains("vimeo")){
										getVimeoId(link);
										
										Intent vimeoIntent = new Intent(Intent.ACTION_VIEW, uri);
										mPDFView.getContext().startActivity(vimeoIntent);
									}
									else{
										intent = new Intent(Intent.ACTION_VIEW, uri);
									}
								}
								else {
									// Text with no dot and no @ that is not an integer throws here
									// and is ignored.
									try{
										int pnum = Integer.parseInt(link);
										Log.d("LinkAction", "Page number: " + pnum);
										
										if(readerFragment != null){
											// Link numbers count from 1 and jumpToPage receives
											// pnum-1, so "5" reaches the fifth page.
											readerFragment.jumpToPage(0, pnum-1);
										}
									}catch(Exception numberFormatException){
										
									}
								}
								
								//Perform the intent
								if(intent != null){
									// Only the e-mail and generic web branches set intent; the
									// other branches have already acted.
									readerFragment.startActivity(intent);
								}
							}
						}
					} else if (action_type == Action.e_GoTo) {
						// Internal GoTo links are carried out by the viewer itself.
						mPDFView.executeAction(action);
					}

					// Redraws after any action, including ones that did nothing.
					this.mPDFView.invalidate();
				}
			} catch (Exception e) {
			} finally {
				this.mPDFView.docUnlock();
			}
		}
	}
	
	public static Uri getUrl(String urlString){
		Uri uri = null;
		
		if (!urlString.contains("http://") && 
				!urlString.contains("https://") && 
				!urlString.contains("@") &&
					urlString.contains(".")) {
			urlString = "http://" + (urlString.contains("www") ? "" : "www.")+urlString;
		}
		
		// A parse exception is swallowed and null is returned.
		try{
			uri = Uri.parse(urlString);
		}
		catch(Exception e){
			
		}
		
		return uri;
	}
}
