/*
 * Sends analytics hits to Google Analytics based on tracking configurations held by the
 * application. setupTrackingMinion must run first: it stores the application and creates the one
 * shared PS_GoogleAnalytics instance, and every other method reads these static fields. Event hits
 * are built from a config's event params (Category, Action, Label, Value), whose %key%
 * placeholders are filled from feed item strings, event params or a Bundle before the hit goes out
 * through the shared tracker. Page sessions are tracked separately through a page tracker that is
 * created on first use.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;

import java.util.ArrayList;

/**
 * Minion that handles tracking with GA
 */
public class TrackingMinion {
	public final static String TAG = "TrackingMinion";
	protected static InfinityApplication application;
	/**
	 * Kept so that trackPageSession can later create the page tracker with the same code used for
	 * the main tracker.
	 */
	protected static String gaCode;
	protected static PS_GoogleAnalytics googleAnalytics;

	public void destroy(){}

	public static void setupTrackingMinion(InfinityApplication _application){
		try{
			application = _application;
	    	if(application.trackingConfigs != null){
	    		ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
				if(trackingConfigs != null && trackingConfigs.size()>0){
					for(TrackingConfig trackingConfig : trackingConfigs){
						// The null check on googleAnalytics means only the first Google Analytics
						// config, with the provider compared case-insensitively, initialises
						// tracking; later configs and repeated setup calls are skipped.
						if(trackingConfig.provider.equalsIgnoreCase("Google Analytics") && googleAnalytics == null){
							initialiseGA(trackingConfig.providerId_1);
						}
					}
				}
	    	}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	protected static void initialiseGA(String _gaCode){
		try{
			gaCode = _gaCode;					
			googleAnalytics = new PS_GoogleAnalytics();
			googleAnalytics.initialize(gaCode, application);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static void setScreenName(String screenName){
		// Both checks cover setup not having run or no Google Analytics config existing, in which
		// case the call does nothing.
		if(googleAnalytics != null && googleAnalytics.tracker != null){
			googleAnalytics.tracker.setScreenName(screenName);
		}
	}
	public static void trackEvent(Event event, FeedContent itemData){
		try{
			if(application != null && application.trackingConfigs != null){
				ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
				if(trackingConfigs != null && trackingConfigs.size()>0){
					for(TrackingConfig trackingConfig : trackingConfigs){
						if(trackingConfig.events != null){
							// Configs are searched in list order for an event keyed by the event's
							// actionType.
							TrackingEvent trackingEvent = trackingConfig.events.get(event.actionType);
							if(trackingEvent != null){
								if(trackingConfig.provider.equals("Google Analytics")){
									trackOnGA(trackingEvent, event, itemData);
								}
								// The loop stops at the first config that defines this action
								// type, even when its provider is not Google Analytics, so each
								// call sends at most one hit.
								break;
							}
						}
					}
				}
			}
		}  catch(Exception ex){
			ex.printStackTrace();
		}
	}
	@SuppressLint("DefaultLocale")
	protected static void trackOnGA(TrackingEvent trackingEvent, Event event, FeedContent itemData){
		try{
			// Each of the four params is resolved the same way: a value wrapped in %, like
			// "%title%", becomes key "title", which is looked up first in the item's strings and
			// then in the event params; any other value is used literally. All four entries must
			// be present in params, or the outer catch drops the hit.
			String category = trackingEvent.params.get("Category");
			// replace strips every %, not just the outer pair; the key is computed for literal
			// values too but only used when the value is wrapped.
			String key = category.replace("%", "");
			if(category.startsWith("%") && category.endsWith("%")){
				if(itemData != null){
					String temp = itemData.strings.get(key);
					if(temp != null){
						category = temp;
					} else if(event.params != null){
						category = event.params.get(key);
					}
				} else if(event.params != null){
					category = event.params.get(key);
				}
			}
			String action = trackingEvent.params.get("Action");
			key = action.replace("%", "");
			if(action.startsWith("%") && action.endsWith("%")){
				if(itemData != null){
					String temp = itemData.strings.get(key);
					if(temp != null){
						action = temp;
					} else if(event.params != null){
						action = event.params.get(key);
					}
				} else if(event.params != null){
					action = event.params.get(key);
				}
			}
			String label = trackingEvent.params.get("Label");
			key = label.replace("%", "");
			if(label.startsWith("%") && label.endsWith("%")){
				if(itemData != null){
					String temp = itemData.strings.get(key);
					if(temp != null){
						label = temp;
					} else if(event.params != null){
						label = event.params.get(key);
					}
				} else if(event.params != null){
					label = event.params.get(key);
				}
			}
			String value = trackingEvent.params.get("Value");
			key = value.replace("%", "");
			if(value.startsWith("%") && value.endsWith("%")){
				if(itemData != null){
					String temp = itemData.strings.get(key);
					if(temp != null){
						value = temp;
					} else if(event.params != null){
						value = event.params.get(key);
					}
				} else if(event.params != null){
					value = event.params.get(key);
				}
			}
			// An unresolved or empty value defaults to "0", so only category, action and label can
			// stop the hit.
			if(!StaticUtils.isNotEmptyOrNull(value)){
				value = "0";
			}
			Log.d(TAG, "c: "+category+" a: "+action+ " l: "+label+" v: "+value);
			if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) 
					&& StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)){
				// A non-numeric value such as "abc" fails to parse, temp stays 0, and the finally
				// block still sends the hit with value 0.
				long temp = 0;
				try{
					temp = Long.parseLong(value);
				} catch (Exception ex){
					ex.printStackTrace();
				} finally{
					if(googleAnalytics != null && googleAnalytics.tracker != null){
						googleAnalytics.tracker.send(new HitBuilders.EventBuilder()
						.setCategory(category).setAction(action).setLabel(label).setValue(temp).build());
					}
				}				
			} else {
				Log.e(TAG, "something was null");
			}
			
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@SuppressLint("DefaultLocale")
	public static void trackSpecialOnGA(TrackingEvent trackingEvent, Bundle packet){
		try{
			String category = trackingEvent.params.get("Category");
			String action = trackingEvent.params.get("Action");
			String label = trackingEvent.params.get("Label");			
			// Unlike trackOnGA, placeholders may sit anywhere in the text and several may appear;
			// with a null packet the strings are sent as written, placeholders included.
			if(packet != null){
				if(category.contains("%")){
					ArrayList<String> tokens = TextParser.findPlaceholders(category, "%");
					for(String token : tokens){
						// A token missing from the bundle becomes "", so "Share %section%" with no
						// section gives "Share "; a field that ends up empty blocks the hit below.
						String value = packet.getString(token, "");
						category = category.replace("%"+token+"%", value);
					}
				}
				if(action.contains("%")){
					ArrayList<String> tokens = TextParser.findPlaceholders(action, "%");
					for(String token : tokens){
						String value = packet.getString(token, "");
						action = action.replace("%"+token+"%", value);
					}
				}
				if(label.contains("%")){
					ArrayList<String> tokens = TextParser.findPlaceholders(label, "%");
					for(String token : tokens){
						String value = packet.getString(token, "");
						label = label.replace("%"+token+"%", value);
					}
				}
			}						
			Log.d(TAG, "c: "+category+" a: "+action+ " l: "+label+"");
			if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) 
					&& StaticUtils.isNotEmptyOrNull(label)){
				// This hit carries no value, only category, action and label.
				if(googleAnalytics != null && googleAnalytics.tracker != null){
					googleAnalytics.tracker.send(new HitBuilders.EventBuilder().
							setCategory(category).setAction(action).setLabel(label).build());
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static void trackPageSession(String pageName){
		try{
			// The first call creates the page tracker with the stored GA code; each later call
			// closes the previous page session before opening one for the new page.
			if(googleAnalytics.pageTracker != null){
				googleAnalytics.endPageSession();
			} else {
				googleAnalytics.initialisePageTracker(gaCode, application);
			}
			googleAnalytics.startPageSession(pageName);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static void trackEvent(String eventType){
		try{
			ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
			if(trackingConfigs != null && trackingConfigs.size()>0){
				// Unlike the Event overload, this loop does not stop at the first match, so every
				// Google Analytics config that defines eventType sends its own hit.
				for(TrackingConfig trackingConfig : trackingConfigs){
					if(trackingConfig.events != null){
						TrackingEvent trackingEvent = trackingConfig.events.get(eventType);
						if(trackingEvent != null){
							if(trackingConfig.provider.equals("Google Analytics")){
								String category = trackingEvent.params.get("Category");
								String action = trackingEvent.params.get("Action");
								String label = trackingEvent.params.get("Label");
								// Stripping % turns "%PUBLICATIONNAME%" into "PUBLICATIONNAME",
								// which the next check swaps for the config's name.
								if(label != null){
									label = label.replace("%", "");
								}
								String value = trackingEvent.params.get("Value");
								// Any label that contains this word is replaced whole by the
								// config name, not just the word.
								if(label != null && label.contains("PUBLICATIONNAME")){
									label = trackingConfig.name;
								}

								Log.i(TAG, "c: "+category+" a: "+action+ " l: "+label+" v: "+value);
								if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) 
										&& StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)){
									long temp = 0;
									try{
										// A parse failure is ignored and leaves the hit value at
										// 0.
										temp = Long.parseLong(value);
									} catch (Exception ex){}
									if(googleAnalytics != null && googleAnalytics.tracker != null){
										googleAnalytics.tracker.send(new HitBuilders.EventBuilder()
										.setCategory(category).setAction(action).setLabel(label).setValue(temp).build());
									}
								}	
							}
						}
					}
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
