/*
 * Turns the event lists declared in a view configuration into live behaviour. parseEvents rewrites
 * each event's target and rules for the view's row, then attaches click, gesture, app-state,
 * rotation, page-change and timer hooks; every hook later calls doEvents with the view it finds
 * again by tag. doEvents keeps the configured events whose rules evaluate to 1, stacks them as
 * EventBubbles so the first configured event is on top, and pops one into doEvent. Most actions
 * end by calling popEventBubble, either directly or from an asynchronous callback, so one
 * trigger's events run one after another. The listener maps hold each anonymous listener's view
 * identifier, so a callback can find the current view.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TimeEvent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

@SuppressWarnings({ "unused", "deprecation" })
public class EventMinion
{
	protected final static String TAG = "EventMinion";

	// Owner of the screen state this class reads and drives: the root view, the configuration
	// maps, chosen states, feed content and the sibling minions.
	public ViewMaker viewMaker;

	// One gesture detector per view identifier; the touch listener set in setupMotionEvents finds
	// the detector by the touched view's tag.
	protected HashMap<String, GestureDetector> detectors;
	// Maps each gesture listener back to the identifier of the view it serves, so its callbacks
	// find the view by tag instead of holding a reference to it.
	protected HashMap<GestureDetector.OnGestureListener, String> gesturelisteners;
	// Foreground listeners and the tag of the view whose app-state events each one fires; also
	// used to register at most one listener per tag.
	protected HashMap<Foreground.Listener, String> appListeners;
	// Rotation listeners and their view identifiers; doRotation walks this map to deliver
	// orientation changes.
	protected HashMap<Listeners.ActivityRotationListener, String> rotationListeners;
	// Page-change listener installed on a reader view, mapped to that view's identifier so the
	// callback can find it again.
	protected HashMap<Listeners.ValueChangeListener, String> valueChangeListeners;
	// Template-download listener mapped to a two-element array of the template id and the target
	// tag, read back in its callbacks.
	protected HashMap<Listeners.TemplatesListener, String[]> viewDownloadListeners;
	// Purchase listener mapped to the identifier of the view that started the purchase, whose
	// success events it later fires.
	protected HashMap<PS_Misc.PurchaseListener, String> purchaseListeners;
	// Login listener mapped to the view that started the login; the callbacks store credentials on
	// it and fire its login events.
	protected HashMap<PS_LoginManager.LoginListener, View> loginListeners;
	// Timer events grouped by interval, so all onTimerFired events with the same interval share
	// one posted runnable.
	protected HashMap<Float, ArrayList<TimeEvent>> timerEvents;
	// Each posted runnable and the same list object that timerEvents holds; because the object is
	// shared, events added to an interval later run on that runnable's next pass.
	protected HashMap<Runnable, ArrayList<TimeEvent>> timerLookup;

	// Identifiers of views that declare viewWillAppear events, each listed once.
	public ArrayList<String> viewsThatWillAppear;

	// Events of the current trigger that are still waiting to run; the top entry is the next one
	// doEvent performs.
	public Stack<EventBubble> eventBubbles;

	// All registries start empty; every handler reaches the root view and the configuration maps
	// through the maker passed here.
	public EventMinion(ViewMaker _viewMaker)
	{
		viewMaker = _viewMaker;

		detectors = new HashMap<String, GestureDetector>();
		gesturelisteners = new HashMap<GestureDetector.OnGestureListener, String>();
		appListeners = new HashMap<Foreground.Listener, String>();
		rotationListeners = new HashMap<Listeners.ActivityRotationListener, String>();
		valueChangeListeners = new HashMap<Listeners.ValueChangeListener, String>();
		viewDownloadListeners = new HashMap<Listeners.TemplatesListener, String[]>();
		purchaseListeners = new HashMap<PS_Misc.PurchaseListener, String>();
		loginListeners = new HashMap<PS_LoginManager.LoginListener, View>();
		timerEvents = new HashMap<Float, ArrayList<TimeEvent>>();
		timerLookup = new HashMap<Runnable, ArrayList<TimeEvent>>();
		viewsThatWillAppear = new ArrayList<String>();
		eventBubbles = new Stack<EventBubble>();
	}

	// Forgets every registration and every queued event. Timer runnables already posted are not
	// cancelled, but their run finds no list in timerLookup and returns without rescheduling;
	// listeners still attached to views or to Foreground look up an identifier that is gone and do
	// nothing.
	public void clear()
	{
		try
		{
			detectors.clear();
			gesturelisteners.clear();
			appListeners.clear();
			rotationListeners.clear();
			valueChangeListeners.clear();
			viewDownloadListeners.clear();
			purchaseListeners.clear();
			loginListeners.clear();
			timerEvents.clear();
			timerLookup.clear();
			viewsThatWillAppear.clear();
			eventBubbles.clear();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Wires one view to the events in its configuration. For each trigger with a non-null list,
	// parseEvent first rewrites that list for the view's row, then the trigger decides which hook
	// to install. handledEvents allows one hook per call, so the seven gesture keys share a single
	// detector and the two app-state keys share one Foreground listener. An exception abandons the
	// remaining triggers and the timer setup after printing the trace.
	public void parseEvents(ViewConfiguration selectedViewConfiguration, final View basicView, final String viewIdentifier, FeedContent itemData)
	{
		try
		{
			if(selectedViewConfiguration != null && selectedViewConfiguration.events != null)
			{
				Set<Map.Entry<String, ArrayList<Event>>> entries = selectedViewConfiguration.events.entrySet();

				ArrayList<String> handledEvents = new ArrayList<String>();
				for (Map.Entry<String, ArrayList<Event>> entry : entries)
				{
					String key = entry.getKey();

					ArrayList<Event> events = entry.getValue();

					if (events != null)
					{
						// parseEvent puts a rewritten list back under the same key; replacing the
						// value of an existing HashMap key is not a structural change, so this
						// entry iteration carries on.
						parseEvent(basicView, key, selectedViewConfiguration, itemData);

						switch (key)
						{
						case "onTouch":
						{
							if (!handledEvents.contains("onTouch"))
							{
								handledEvents.add("onTouch");

								// Recycler views get no click listener here, so their onTouch
								// events are not fired from this branch.
								if (!(basicView instanceof InfinityRecyclerView))
								{
									basicView.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// The clicked view is passed along, and doEvents reads
											// its configuration by the view's tag.
											doEvents(v, "onTouch");
										}
									});
								}
							}
						}
							break;
						case "onLongPress":
						case "onDoubleTap":
						case "onSwipe":
						case "onSwipeDown":
						case "onSwipeLeft":
						case "onSwipeRight":
						case "onSwipeUp":
						{
							if (!handledEvents.contains("onMotion"))
							{
								handledEvents.add("onMotion");

								// The detector is stored under viewIdentifier but looked up by the
								// touched view's tag, so the two must be equal for gestures to
								// fire.
								setupMotionEvents(viewIdentifier, basicView);
							}
						}
							break;
						case "didEnterForeground":
						case "didEnterBackground":
						{
							if (!handledEvents.contains("onAppEvent"))
							{
								handledEvents.add("onAppEvent");

								// This listener is keyed by the view's own tag, not by
								// viewIdentifier.
								setupBackgroundListener(basicView);
							}
						}
							break;
						case "onRotate":
						{
							if (!handledEvents.contains("onRotate"))
							{
								handledEvents.add("onRotate");

								setupRotationListener(viewIdentifier, basicView);
							}
						}
							break;
						case "onTimerFired":
						{
							// Not limited by handledEvents; parseFutureEvent itself ignores events
							// already gathered for their interval.
							parseFutureEvent(selectedViewConfiguration, viewIdentifier, basicView);
						}
							break;
						case "onValueChange":
						{
							if (!handledEvents.contains("onValueChange"))
							{
								handledEvents.add("onValueChange");

								setupValueChangeHandler(basicView, viewIdentifier);
							}
						}
							break;
						case "viewWillAppear":
						{
							if (!handledEvents.contains("viewWillAppear"))
							{
								handledEvents.add("viewWillAppear");

								// viewsThatWillAppear outlives this call, so the identifier is
								// added only once across calls.
								if (!viewsThatWillAppear.contains(viewIdentifier))
								{
									viewsThatWillAppear.add(viewIdentifier);
									viewsThatWillAppear.trimToSize();
								}
							}
						}
							break;
						}
					}
				}
			}

			// Runs after every call, even when there were no events, to post runnables for the
			// intervals gathered so far; intervals that already have a runnable are skipped there.
			setupTimerEvents();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Handles reader views only: the fragment's single pageChangeListener field is replaced, so
	// the latest call wins for that reader. On each page change the listener fires the view's
	// onValueChange events, then reports the page to every tracking config that has an
	// onValueChange tracking event.
	protected void setupValueChangeHandler(View basicView, String viewIdentifier)
	{
		try
		{
			if(basicView instanceof ReaderView)
			{
				final ReaderView readerView = (ReaderView)basicView;
				readerView.readerFragment.pageChangeListener = new Listeners.ValueChangeListener()
				{
					@Override
					public void valueChanged(String key, String value)
					{
						String identifier = valueChangeListeners.get(this);

						if(identifier != null)
						{
							View v = viewMaker.rootView.findViewWithTag(identifier);
							if(v != null)
							{
								doEvents(v, "onValueChange");

								if(v instanceof ReaderView)
								{
									ReaderView readerView = (ReaderView)v;

									// Tracking needs the application's config list; without the
									// fragment or the application, only the configured events run.
									if(viewMaker.fragment != null && viewMaker.fragment.application != null)
									{
										ArrayList<TrackingConfig> configs = viewMaker.fragment.application.trackingConfigs;

										if(configs != null)
										{
											Bundle b = new Bundle();

											b.putString("EDITIONGUID", readerView.readerFragment.edition.editionguid);

											// Edition details come from the application's record
											// for the guid when it has one, and otherwise from the
											// edition the reader fragment holds; both branches
											// fill the same keys.
											PS_Edition edition = viewMaker.fragment.application.getEdition(readerView.readerFragment.edition.editionguid);
											if(edition != null)
											{
												b.putString("EDITIONNAME", edition.name);
												b.putString("PUBLICATIONGUID", edition.pubguid);
												b.putString("PUBLICATIONNAME", edition.pubName);
												b.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
												b.putString("editiondate", edition.date);
												b.putString("imageurl", edition.url);
											}
											else
											{
												b.putString("EDITIONNAME", readerView.readerFragment.edition.name);
												b.putString("PUBLICATIONGUID", readerView.readerFragment.edition.pubguid);
												b.putString("PUBLICATIONNAME", readerView.readerFragment.edition.pubName);
												b.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
												b.putString("editiondate", readerView.readerFragment.edition.date);
												b.putString("imageurl", readerView.readerFragment.edition.url);
											}

											// Every config with an onValueChange entry is sent its
											// own report with the same bundle.
											for(TrackingConfig config : configs)
											{
												if(config.events != null)
												{
													TrackingEvent event = config.events.get("onValueChange");
													if(event != null)
													{
														TrackingMinion.trackSpecialOnGA(event, b);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				};

				// Keyed by the new listener, so its callback finds the identifier through this
				// map.
				valueChangeListeners.put(readerView.readerFragment.pageChangeListener, viewIdentifier);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Posts one runnable per interval in timerEvents. Intervals whose list is already in
	// timerLookup are skipped, so repeated calls do not start a second timer for the same
	// interval.
	protected void setupTimerEvents()
	{
		try
		{
			Set<Map.Entry<Float, ArrayList<TimeEvent>>> entrySet = timerEvents.entrySet();
			for (Map.Entry<Float, ArrayList<TimeEvent>> entry : entrySet)
			{
				// The float key is cast to long and passed to postDelayed as milliseconds, so an
				// interval of 1500 waits 1.5 s and an interval of 2.7 waits 2 ms.
				float intervalTime = entry.getKey();
				ArrayList<TimeEvent> events = entry.getValue();
				if(timerLookup.containsValue(events))
				{
					continue;
				}

				Runnable r = new Runnable()
				{
					// False until the first pass; on later passes only repeating events run.
					boolean fired;

					@Override
					public void run()
					{
						ArrayList<TimeEvent> allEvents = timerLookup.get(this);
						// An empty lookup (after clear) or a missing root view ends the timer
						// without rescheduling it.
						if(allEvents == null || viewMaker.rootView == null)
						{
							return;
						}
						boolean repeats = false;

						for(TimeEvent timeEvent : allEvents)
						{
							// Example: with event A repeating and event B one-shot at interval
							// 1000, the first pass fires both and reposts; later passes skip B,
							// fire A and keep reposting because A repeats.
							if(fired && !timeEvent.isRepeating)
							{
								continue;
							}
							repeats |= timeEvent.isRepeating;

							View v = viewMaker.rootView.findViewWithTag(timeEvent.identifier);

							// Passing the event makes doEvents run only this timer event from the
							// view's onTimerFired list, and its rules are still checked; if the
							// view is gone, v is null and doEvents does nothing.
							doEvents(v, "onTimerFired", timeEvent.event);
						}

						fired = true;
						// When no event run in this pass repeats, the runnable stops posting
						// itself, but its timerLookup entry stays, so later setupTimerEvents calls
						// still treat the interval as scheduled.
						if(repeats)
						{
							viewMaker.rootView.postDelayed(this, (long)intervalTime);
						}
					}
				};
				timerLookup.put(r, events);

				viewMaker.rootView.postDelayed(r, (long)intervalTime);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Gathers the view's onTimerFired events into timerEvents by interval. A missing or zero
	// interval drops the event, and Boolean.parseBoolean means only "true" in any case makes it
	// repeat. A non-numeric interval throws, and the remaining events of this view are skipped.
	protected void parseFutureEvent(ViewConfiguration viewConfiguration, String viewIdentifier, View basicView)
	{
		if(viewConfiguration != null)
		{
			try
			{
				ArrayList<Event> events = viewConfiguration.events.get("onTimerFired");
				if(events != null)
				{
					if(events.size() > 0)
					{
						for(Event event : events)
						{
							if(event.params != null)
							{
								String interval = event.params.get("interval");
								String timerRepeats = event.params.get("timerRepeats");

								float intervalTime = 0;
								if(interval != null)
								{
									intervalTime = Float.parseFloat(interval);
								}

								boolean isRepeating = false;
								if(timerRepeats != null)
								{
									isRepeating = Boolean.parseBoolean(timerRepeats);
								}

								if(intervalTime != 0)
								{
									// Keys are floats, so "1000" and "1000.0" parse to the same
									// key and share one list.
									ArrayList<TimeEvent> allEvents = timerEvents.get(intervalTime);
									if(allEvents == null)
									{
										allEvents = new ArrayList<TimeEvent>();
										timerEvents.put(intervalTime, allEvents);
									}

									TimeEvent timeEvent = new TimeEvent();
									timeEvent.event = event;
									timeEvent.identifier = viewIdentifier;
									timeEvent.isRepeating = isRepeating;
									boolean gathered = false;
									// Duplicates are found by Event identity, so parsing the same
									// configuration again does not add its events twice.
									for(TimeEvent gatheredEvent : allEvents)
									{
										gathered |= gatheredEvent.event == event;
									}
									if(!gathered)
									{
										allEvents.add(timeEvent);
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// Adds one rotation listener per identifier; a second call for the same identifier builds a
	// listener and discards it. The listener runs when doRotation walks the map, and it fires
	// onRotate events whatever the new orientation is.
	protected void setupRotationListener(String viewIdentifier, View basicView)
	{
		try
		{
			Listeners.ActivityRotationListener rotListener = new Listeners.ActivityRotationListener()
			{
				@Override
				public void rotated(boolean isPortrait)
				{
					String identifier = rotationListeners.get(this);

					// If no view carries that tag any more, doEvents receives null and does
					// nothing.
					View view = viewMaker.rootView.findViewWithTag(identifier);

					doEvents(view, "onRotate");
				}
			};

			if(!rotationListeners.containsValue(viewIdentifier))
			{
				rotationListeners.put(rotListener, viewIdentifier);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// The listener fires the view's didEnterForeground or didEnterBackground events, finding the
	// view by tag at each callback, so a view recreated with the same tag still receives them.
	protected void setupBackgroundListener(View basicView)
	{
		try
		{
			Foreground.Listener appListener = new Foreground.Listener()
			{
				@Override
				public void onBecameForeground()
				{
					String identifier = appListeners.get(this);

					if(identifier != null)
					{
						if(viewMaker != null && viewMaker.rootView != null)
						{
							View view = viewMaker.rootView.findViewWithTag(identifier);

							if(view != null)
							{
								doEvents(view, "didEnterForeground");
							}
						}
					}
				}

				@Override
				public void onBecameBackground()
				{
					String identifier = appListeners.get(this);

					if(identifier != null)
					{
						if(viewMaker != null && viewMaker.rootView != null)
						{
							View view = viewMaker.rootView.findViewWithTag(identifier);

							if(view != null)
							{
								doEvents(view, "didEnterBackground");
							}
						}
					}
				}
			};

			// Registers only when the Foreground singleton exists and no listener is stored yet
			// for this tag; the tag, cast to String, becomes the map value.
			if (Foreground.get() != null && !appListeners.containsValue(basicView.getTag()))
			{
				appListeners.put(appListener, (String)basicView.getTag());
				Foreground.get().addListener(appListener);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Builds a gesture detector for the view, stores it under viewIdentifier and routes the view's
	// raw touches into it. Double taps, long presses and qualifying flings fire the matching
	// events on the view found again by tag.
	protected void setupMotionEvents(String viewIdentifier, View basicView)
	{
		try
		{
			GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener()
			{
				// Returning true from onDown makes the touch listener consume the down event, so
				// the view keeps receiving the rest of the gesture; without it, later callbacks
				// such as flings would not arrive.
				@Override
				public boolean onDown(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					String identifier = gesturelisteners.get(this);
					if(identifier != null)
					{
						View v = viewMaker.rootView.findViewWithTag(identifier);
						if(v != null)
						{
							doEvents(v, "onDoubleTap");
						}
					}

					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					String identifier = gesturelisteners.get(this);
					if(identifier != null)
					{
						View v = viewMaker.rootView.findViewWithTag(identifier);
						if(v != null)
						{
							doEvents(v, "onLongPress");
						}
					}
				}

				// Distances here are in pixels and velocities in pixels per second, as the
				// framework reports them, compared with the constants below.
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					boolean result = false;

					// Rejects a fling that is mostly horizontal but drifts more than 250 px
					// vertically; the next check rejects the mirror case.
					if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()) && Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					{
						return false;
					}
					if (Math.abs(e1.getY() - e2.getY()) >= Math.abs(e1.getX() - e2.getX()) && Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
					{
						return false;
					}
					else
					{
						try
						{
							String identifier = gesturelisteners.get(this);
							if(identifier != null)
							{
								View v = viewMaker.rootView.findViewWithTag(identifier);
								if(v != null)
								{
									// The horizontal and vertical checks are independent, so a
									// diagonal fling can fire both. From (500,600) to (260,400) at
									// velocities (-900,-800), dx 240 exceeds dy 200 within the
									// drift limit and both exceed 180, giving onSwipeLeft,
									// onSwipeUp and onSwipe twice.
									if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
									{
										doEvents(v, "onSwipeLeft");
										doEvents(v, "onSwipe");
									}
									else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
									{
										doEvents(v, "onSwipeRight");
										doEvents(v, "onSwipe");
									}

									if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
									{
										doEvents(v, "onSwipeUp");
										doEvents(v, "onSwipe");
									}
									else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
									{
										doEvents(v, "onSwipeDown");
										doEvents(v, "onSwipe");
									}
								}
							}
						}
						catch (Exception e)
						{

						}
						// The fling counts as consumed even when no direction qualified or the
						// view was gone.
						result = true;
					}

					return result;
				}
			};

			gesturelisteners.put(listener, viewIdentifier);

			GestureDetector detector = new GestureDetector(viewMaker.rootView.getContext(), listener);
			detectors.put(viewIdentifier, detector);

			basicView.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// The detector is found by the touched view's tag; when none is stored, the
					// touch is not consumed.
					GestureDetector detector = detectors.get((String)v.getTag());
					return detector != null ? detector.onTouchEvent(event) : false;
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Minimum travel, in pixels, along the swipe axis.
	private static final int SWIPE_MIN_DISTANCE = 180;
	// Largest drift, in pixels, allowed across the dominant axis of a fling.
	private static final int SWIPE_MAX_OFF_PATH = 250;
	// Minimum speed, in pixels per second, along the swipe axis.
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// Rewrites one trigger's events for the row of a repeated view. The row is the text after the
	// last underscore of the view's String tag, or "0" when there is none. Each event gets a fresh
	// params map with its target pointed at that row, and its rules get $ME and $ROW replaced and
	// quotes removed. The Event objects are changed in place and the list is stored back, so the
	// configuration itself is updated. Download triggers also register the view with the download
	// minion.
	protected void parseEvent(View basicView, String key, ViewConfiguration viewConfiguration, FeedContent itemData)
	{
		String identifier = (String)basicView.getTag();
		String row = "0";

		if(identifier.contains("_"))
		{
			row = identifier.substring(identifier.lastIndexOf("_") + 1);
		}

		if(viewConfiguration != null)
		{
			ArrayList<Event> events = viewConfiguration.events.get(key);
			if(events != null)
			{
				if(events.size() > 0)
				{
					ArrayList<Event> newEvents = new ArrayList<Event>();

					for(Event event : events)
					{
						if(event.params != null)
						{
							HashMap<String, String> newParams = new HashMap<String, String>();

							Set<Map.Entry<String, String>> paramEntrySet = event.params.entrySet();
							for (Map.Entry<String, String> params : paramEntrySet)
							{
								String paramKey = params.getKey();
								String paramValue = params.getValue();

								if(itemData != null)
								{
									// With item data present, a value written as %key% passes
									// through untouched, target included, so that it can be filled
									// from the item later.
									if(paramValue.startsWith("%") && paramValue.endsWith("%"))
									{
										newParams.put(paramKey, paramValue);
									}
									else
									{
										if(paramKey.equalsIgnoreCase("target"))
										{
											// With tag "cell_3", target "label" becomes "label_3"
											// and "label_1" becomes "label_3"; with tag "cell"
											// (row "0"), "label_1" becomes "label_0" and "label"
											// stays as it is.
											if(identifier.contains("_"))
											{
												if(!paramValue.contains("_"))
												{
													paramValue = paramValue + "_" + row;
													newParams.put(paramKey, paramValue);
												}
												else
												{
													paramValue = paramValue.substring(0, paramValue.indexOf("_")) + "_" + row;
													newParams.put(paramKey, paramValue);
												}
											}
											else
											{
												if(paramValue.contains("_"))
												{
													paramValue = paramValue.substring(0, paramValue.indexOf("_")) + "_" + row;

													newParams.put(paramKey, paramValue);
												}
												else
												{
													newParams.put(paramKey, paramValue);
												}
											}
										}
										else
										{
											newParams.put(paramKey, paramValue);
										}
									}
								}
								else
								{
									// Without item data the same target rewrite applies, so even a
									// %key% target gets the row suffix.
									if(paramKey.equalsIgnoreCase("target"))
									{
										if(identifier.contains("_"))
										{
											if(!paramValue.contains("_"))
											{
												paramValue = paramValue + "_" + row;
												newParams.put(paramKey, paramValue);
											}
											else
											{
												paramValue = paramValue.substring(0, paramValue.indexOf("_")) + "_" + row;
												newParams.put(paramKey, paramValue);
											}
										}
										else
										{
											if(paramValue.contains("_"))
											{
												paramValue = paramValue.substring(0, paramValue.indexOf("_")) + "_" + row;

												newParams.put(paramKey, paramValue);
											}
											else
											{
												newParams.put(paramKey, paramValue);
											}
										}
									}
									else
									{
										newParams.put(paramKey, paramValue);
									}
								}
							}

							// A %key% download identifier is looked up in the item's strings; it
							// becomes null when that key is absent, which skips registration, and
							// keeps its %…% form when there is no item data.
							String downloadIdentifier = newParams.get("downloadIdentifier");
							if(downloadIdentifier != null && downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%"))
							{
								if(itemData != null)
								{
									downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%", ""));
								}
							}

							String target = newParams.get("target");

							if(downloadIdentifier != null && target != null)
							{
								// DownloadComplete registers the view for completion updates, but
								// only for an identifier with no % left; progressUpdate registers
								// it for progress without that check.
								if(key.equalsIgnoreCase("DownloadComplete"))
								{
									if(!viewMaker.downloadMinion.downloadViewMap.containsKey(downloadIdentifier))
									{
										viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, new ArrayList<String>());
									}

									ArrayList<String> viewsToUpdate = viewMaker.downloadMinion.downloadViewMap.get(downloadIdentifier);

									if(!downloadIdentifier.contains("%"))
									{
										if(!viewsToUpdate.contains(identifier))
										{
											viewsToUpdate.add(identifier);
											viewsToUpdate.trimToSize();
											viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, viewsToUpdate);
										}
									}
								}
								else if(key.equalsIgnoreCase("progressUpdate"))
								{
									if(!viewMaker.downloadMinion.progressViewMap.containsKey(downloadIdentifier))
									{
										viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, new ArrayList<String>());
									}

									ArrayList<String> progressViews = viewMaker.downloadMinion.progressViewMap.get(downloadIdentifier);

									if(!progressViews.contains(identifier))
									{
										progressViews.add(identifier);
										progressViews.trimToSize();
										viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, progressViews);
									}
								}
							}

							event.params = newParams;
						}

						// Example: for tag "cell_4", the rule "$STATE != 'selected' && $ROW > 0"
						// becomes "$STATE != selected && 4 > 0"; $STATE is filled later, in
						// doEvents.
						if(event.rules != null)
						{
							ArrayList<String> newRules = new ArrayList<String>();

							for(String rule : event.rules)
							{
								String newRule = rule.replace("$ME", row);
								newRule = newRule.replace("$ROW", row);
								newRule = newRule.replace("'", "");
								newRules.add(newRule);
							}

							event.rules = newRules;
						}

						newEvents.add(event);
					}

					viewConfiguration.events.put(key, newEvents);
				}
			}
		}
	}

	// Runs every configured event of the trigger, with no single-event filter.
	public void doEvents(View v, String eventType)
	{
		doEvents(v, eventType, null);
	}

	// onlyEvent: the one event of the trigger to run (a timer's), or null for all of them
	protected void doEvents(View v, String eventType, Event onlyEvent)
	{
		try
		{
			// Events still queued from an earlier trigger are dropped here, so each new trigger
			// starts its own chain, even when v is null.
			eventBubbles.clear();
			if(v != null)
			{
				String identifier = (String)v.getTag();

				// The configuration is looked up by the view's tag, first among shared and then
				// among unique configurations; item data, if any, comes from the feed content
				// under the same tag.
				ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(identifier);
				if(viewConfiguration == null)
				{
					viewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
				}

				FeedContent itemData = viewMaker.feedContent.get(identifier);

				// Login outcomes show a toast before any configured events run; success also saves
				// loggedIn and the username stored on the view's tag, and removes any saved
				// password.
				if(eventType.equals("onLoginUnSucessful"))
				{
					Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginUnsuccessful), Toast.LENGTH_SHORT).show();
				}
				else if(eventType.equals("onLoginSucessful"))
				{
					Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginSuccessful), Toast.LENGTH_SHORT).show();

					SharedPreferences settings = viewMaker.fragment.application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					editor.putBoolean("loggedIn", true);
					editor.putString("loginUsername", (String)v.getTag(R.string.login_username));
					editor.remove("loginPassword");
					editor.commit();
				}

				if(viewConfiguration != null)
				{
					// A view with no chosen state counts as "default"; this value later replaces
					// $STATE in the rules.
					String objectState = viewMaker.chosenStates.get(identifier);
					if(objectState == null)
					{
						objectState = "default";
					}

					ArrayList<Event> events = viewConfiguration.events.get(eventType);
					if(events != null)
					{
						if(events.size() > 0)
						{
							for(Event event : events)
							{
								if(onlyEvent != null && event != onlyEvent)
								{
									continue;
								}
								// Every event that reaches this point needs non-null params,
								// because its target is read from them; an event without params
								// throws into the outer catch and abandons this trigger.
								String targetIdentifier = event.params.get("target");

								String targetObjectState = viewMaker.chosenStates.get(targetIdentifier);
								if(targetObjectState == null)
								{
									targetObjectState = "default";
								}

								if(event.rules != null  && event.rules.size() > 0)
								{
									// The rules of one event are joined with " && ", so all of
									// them must hold: ["$STATE == selected", "$ONLINE == 1"]
									// becomes "$STATE == selected && $ONLINE == 1".
									String rule = "";

									for(String r : event.rules)
									{
										if(rule.equals(""))
										{
											rule = r;
										}
										else
										{
											rule += " && " + r;
										}
									}

									// When the rule tests $STATE and the target's identifier does
									// not start with the root identifier, the target's state must
									// match too. The token two places after $STATE is taken as the
									// wanted state, so "$STATE == selected" gains " && (default ==
									// selected)" for a target in the default state. Tokens are
									// split on single spaces.
									if(rule.contains("$STATE"))
									{
										if(!targetIdentifier.startsWith(viewMaker.template.rootIdentifier))
										{
											String[] tokens = rule.split(" ");

											String customState = "default";
											for(int i = 0; i < tokens.length; i++)
											{
												String token = tokens[i];
												if(token.equals("$STATE"))
												{
													customState = tokens[i + 2];
													break;
												}
											}

											rule += " && (" + targetObjectState + " == " + customState + ")";
										}
									}

									// $STATE becomes this view's state name, $ONLINE becomes 1 or
									// 0, $ROW and $ME become the tag's row (0 without an
									// underscore), and quotes are dropped, leaving state names
									// that the variables below define.
									rule = rule.replace("$STATE", objectState);
									rule = rule.replace("$ONLINE", viewMaker.fragment.application.isNetworkAvailable() ? "1" : "0");

									if(identifier.contains("_"))
									{
										String row = identifier.substring(identifier.lastIndexOf("_") + 1);
										rule = rule.replace("$ROW", row);
										rule = rule.replace("$ME", row);
									}
									else
									{
										rule = rule.replace("$ROW", "0");
										rule = rule.replace("$ME", "0");
									}

									rule = rule.replace("'", "");

									try
									{
										// State names become numeric variables, and the expression
										// yields 1 for true. Example: with the view in state
										// "purchased" and online, "$STATE == purchased && $ONLINE
										// == 1" becomes "purchased == purchased && 1 == 1", which
										// compares 7 with 7 and evaluates to 1.
										Expression e = new Expression(rule);
										e.setVariable("default", new BigDecimal(2));
										e.setVariable("downloaded", new BigDecimal(3));
										e.setVariable("downloading", new BigDecimal(4));
										e.setVariable("free", new BigDecimal(5));
										e.setVariable("purchase", new BigDecimal(6));
										e.setVariable("purchased", new BigDecimal(7));
										e.setVariable("purchasing", new BigDecimal(8));
										e.setVariable("selected", new BigDecimal(9));
										e.setVariable("loggedin", new BigDecimal(10));

										BigDecimal result = e.eval();

										// Only a result of exactly 1 queues the event; any other
										// value skips it.
										if(result.intValue() == 1)
										{
											EventBubble bubble = new EventBubble();
											bubble.event = event;
											bubble.itemData = itemData;
											bubble.view = v;
											bubble.identifier = identifier;
											bubble.viewConfiguration = viewConfiguration;
											eventBubbles.add(bubble);
										}
									}
									catch(StringIndexOutOfBoundsException ex)
									{
										// A StringIndexOutOfBoundsException from parsing or
										// evaluating still queues the event; any other error skips
										// it and logs the rule.
										EventBubble bubble = new EventBubble();
										bubble.event = event;
										bubble.itemData = itemData;
										bubble.view = v;
										bubble.identifier = identifier;
										bubble.viewConfiguration = viewConfiguration;
										eventBubbles.add(bubble);
									}
									catch(Exception ex)
									{
										ex.printStackTrace();
										Log.e("EventMinion", "Error with rule: [" + rule + "]");
									}
								}
								else
								{
									// Events without rules are always queued.
									EventBubble bubble = new EventBubble();
									bubble.event = event;
									bubble.itemData = itemData;
									bubble.view = v;
									bubble.identifier = identifier;
									bubble.viewConfiguration = viewConfiguration;
									eventBubbles.add(bubble);
								}
							}

							eventBubbles.trimToSize();

							// Events were pushed in configured order, which leaves the last one on
							// top; reversing the stack makes it pop them first to last, so [A, B,
							// C] pops A, then B, then C.
							if(eventBubbles.size() > 1)
							{
								Collections.reverse(eventBubbles);
							}

							// Only the first event runs now; each action calls popEventBubble when
							// it is done, and that runs the next event.
							popEventBubble();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Runs the next queued event, if any. doEvent calls this again at the end of most actions, so
	// the queue drains one event at a time, and asynchronous actions resume it from their
	// callbacks.
	public void popEventBubble()
	{
		if(eventBubbles.size() > 0)
		{
			EventBubble eventBubble = eventBubbles.pop();
			doEvent(eventBubble.event, eventBubble.itemData, eventBubble.view, eventBubble.identifier, eventBubble.viewConfiguration);
		}
	}

	// Performs one event's action, chosen by actionType. target is the tag of the view to act on,
	// resolved once up front, and several actions refine it. Most actions call popEventBubble when
	// they finish, or from their dialog, download, purchase or login callbacks, so the next queued
	// event runs; branches that return without it, such as refresh, reload and submit, end the
	// chain there. An event without params skips the switch but is still tracked.
	@SuppressWarnings("unchecked")
	public void doEvent(Event event, FeedContent itemData, View v, String identifier, ViewConfiguration viewConfiguration)
	{
		try
		{
			if(event.params != null)
			{
				View targetView = null;
				String target = "";

				if(event.params.containsKey("target"))
				{
					target = event.params.get("target");

					// findViewWithTag searches the whole root view, so for repeated rows the
					// target must carry the row suffix that parseEvent added.
					targetView = viewMaker.rootView.findViewWithTag(target);
				}

				switch (event.actionType)
				{
				case "loadURL":
				{
					if(event.params.containsKey("url"))
					{
						String url = event.params.get("url");

						// %name% placeholders are filled from the item: "feed?id=%guid%" with guid
						// "42" gives "feed?id=42".
						if(url.contains("%"))
						{
							if(itemData != null)
							{
								ArrayList<String> placeHolders = TextParser.findPlaceholders(url, "%");
								for(String placeHolder : placeHolders)
								{
									url = url.replace("%" + placeHolder + "%", itemData.get(placeHolder));
								}
							}
						}

						// A target inside this screen (not empty and not the root) has a feed
						// loaded into it; otherwise the URL opens in an external viewer.
						if(!target.equals("") && !target.equals(viewMaker.template.rootIdentifier))
						{
							// The target's configuration is found by exact tag in shared and then
							// unique configurations, and then by the part before the first
							// underscore, so "list_2" falls back to "list".
							ViewConfiguration targetConfiguration = null;

							if(viewMaker.viewConfigurations.containsKey(target))
							{
								targetConfiguration = viewMaker.viewConfigurations.get(target);
							}
							else if(viewMaker.uniqueConfigurations.containsKey(target))
							{
								targetConfiguration = viewMaker.uniqueConfigurations.get(target);
							}
							else if(target.contains("_"))
							{
								String baseTarget = target.substring(0, target.indexOf("_"));

								if(viewMaker.viewConfigurations.containsKey(baseTarget))
								{
									targetConfiguration = viewMaker.viewConfigurations.get(baseTarget);
								}
								else if(viewMaker.uniqueConfigurations.containsKey(baseTarget))
								{
									targetConfiguration = viewMaker.uniqueConfigurations.get(baseTarget);
								}
							}

							if(targetConfiguration != null)
							{
								// The feed download uses the target's default state for the
								// current orientation.
								State state = StateMinion.getChosenState(targetConfiguration, "default", viewMaker.isPortrait);

								if(!url.equals(""))
								{
									// The progress dialog is shown only for collection views and
									// must be created on the UI thread, so a call from another
									// thread posts it there.
									if(Looper.getMainLooper().equals(Looper.myLooper()))
									{
										if(targetConfiguration.type.equals("PSLCollectionView"))
										{
											viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
										}
									}
									else
									{
										final ViewConfiguration feedConfiguration = targetConfiguration;
										viewMaker.fragment.getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if(feedConfiguration.type.equals("PSLCollectionView"))
												{
													viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
												}
											}
										});
									}

									// Offline, when the application reports no file for the URL,
									// recycler and puzzle targets show their not-available message
									// and other targets get nothing.
									if(!viewMaker.fragment.application.isNetworkAvailable() && !viewMaker.fragment.application.fileExists(url))
									{
										if(targetView instanceof InfinityRecyclerView)
										{
											InfinityRecyclerView recyclerView = (InfinityRecyclerView)targetView;
											recyclerView.showNotAvailableOffline();
										}
										else if(targetView instanceof PuzzleView)
										{
											PuzzleView puzzleView = (PuzzleView)targetView;
											puzzleView.showNotAvailableOffline();
										}
									}
									else
									{
										viewMaker.feedMinion.downloadFeed(url, target, targetConfiguration, state);
									}
								}
								else
								{
									Log.e("EventMinion", "Error - invalid dataUrl [" + url + "]");
								}
							}
							else
							{
								// No matching view here, so hand the event back to the calling activity
								FragmentActivity activity = viewMaker.fragment.getActivity();
								// Events accumulate: each loadURL with no matching target adds to
								// the "eventsBundle" list already in the result intent instead of
								// replacing it.
								TemplateFragment templateFragment = (TemplateFragment)viewMaker.fragment;

								if(templateFragment.dataPacket == null)
								{
									templateFragment.dataPacket = new Intent();
								}

								Bundle extras = templateFragment.dataPacket.getExtras();

								ArrayList<Event> pendingEvents;
								if(extras == null)
								{
									pendingEvents = new ArrayList<Event>();
								}
								else
								{
									pendingEvents = (ArrayList<Event>)extras.get("eventsBundle");
								}

								pendingEvents.add(event);
								templateFragment.dataPacket.putExtra("eventsBundle", pendingEvents);

								activity.setResult(Consts.Requests.REQUEST_RETURNING_PACKET, templateFragment.dataPacket);
							}
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							viewMaker.fragment.startActivity(intent);
						}
					}

					// Runs even when there is no url parameter, so the chain continues.
					popEventBubble();
				}
					break;
				case "toggleState":
					// Switches a group of row views between two states, and only when it is
					// triggered from a row view (a tag with an underscore). The target's row
					// suffix is removed, and only when no view carries the bare tag does it walk
					// unique configurations named "base_row". Without rules, the matching row gets
					// firstState and the others get secondState: tapping "tab_2" with target "tab"
					// sets tab_2 to firstState and tab_1 and tab_3 to secondState. With rules,
					// each rule's result decides between the two states.
					String firstState = event.params.get("firstState");
					String secondState = event.params.get("secondState");

					if(firstState != null && secondState != null)
					{
						if(identifier.contains("_"))
						{
							target = target.split("_")[0];
							targetView = viewMaker.rootView.findViewWithTag(target);
							if(targetView == null)
							{
								Set<String> keys = viewMaker.uniqueConfigurations.keySet();
								for(String key : keys)
								{
									if(key.contains("_"))
									{
										String[] tokens = key.split("_");
										String childIdentifier = tokens[0];
										String row = tokens[1];

										if(childIdentifier.equals(target))
										{
											if(event.rules != null && event.rules.size() > 0)
											{
												for(String rule : event.rules)
												{
													rule = rule.replace("$ROW", row);
													rule = rule.replace("'", "");
													// Here $ONLINE becomes "true" or "false" rather than
													// 1 or 0 as in doEvents, and $STATE and $ME are not
													// replaced.
													rule = rule.replace("$ONLINE", viewMaker.fragment.application.isNetworkAvailable() ? "true" : "false");

													Expression e = new Expression(rule);
													e.setVariable("default", new BigDecimal(2));
													e.setVariable("downloaded", new BigDecimal(3));
													e.setVariable("downloading", new BigDecimal(4));
													e.setVariable("free", new BigDecimal(5));
													e.setVariable("purchase", new BigDecimal(6));
													e.setVariable("purchased", new BigDecimal(7));
													e.setVariable("purchasing", new BigDecimal(8));
													e.setVariable("selected", new BigDecimal(9));

													BigDecimal result = e.eval();

													viewMaker.stateMinion.applyStateToTarget(targetView, result.intValue() == 1 ? firstState : secondState, key);
												}
											}
											else
											{
												// The row is compared with the text after the last
												// underscore of the triggering view's tag.
												viewMaker.stateMinion.applyStateToTarget(targetView, row.equals(identifier.substring(identifier.lastIndexOf("_") + 1)) ? firstState : secondState, key);
											}
										}
									}
								}
							}
						}
					}

					popEventBubble();

					break;
				case "changeState":
					// Get parameter
					String requestedState = event.params.get("state");
					// The target's configuration comes from shared and then unique configurations;
					// with no target, or none found, the triggering view's configuration is used,
					// and with no target the triggering view itself is changed.
					if(requestedState != null && viewMaker != null)
					{
						ViewConfiguration requestedViewConfiguration = null;

						if(!target.equals(""))
						{
							requestedViewConfiguration = viewMaker.viewConfigurations.get(target);

							if(requestedViewConfiguration == null)
							{
								requestedViewConfiguration = viewMaker.uniqueConfigurations.get(target);
							}
						}

						if(requestedViewConfiguration == null)
						{
							requestedViewConfiguration = viewConfiguration;
						}

						State state = StateMinion.getChosenState(requestedViewConfiguration, requestedState, viewMaker.isPortrait);

						String targetIdentifier;
						if(target.equals(""))
						{
							targetIdentifier = identifier;
							targetView = v;
						}
						else
						{
							targetIdentifier = target;
						}

						if(state != null)
						{
							// Choosing "default" removes the entry, so lookups fall back to
							// "default"; other names are stored, so doEvents' $STATE sees them.
							if(requestedState.equals("default"))
							{
								viewMaker.chosenStates.remove(targetIdentifier);
							}
							else
							{
								viewMaker.chosenStates.put(targetIdentifier, state.name);
							}

							// The new state is recorded even when the view is missing or fails the
							// sanity check; only its drawing is skipped.
							if(targetView != null && viewMaker.objectMinion.sanityCheck(requestedViewConfiguration.identifier, targetView))
							{
								viewMaker.stateMinion.applyState(targetView, state, itemData, requestedViewConfiguration);
							}
						}
					}

					popEventBubble();

					break;
				// Shows another template, either in place of a view on this screen or in a new
				// activity. The template id comes from viewid or else url, and a %key% form is
				// replaced from the item when the item has that key.
				case "loadView":
					String viewId = event.params.get("viewid");
					if(viewId == null)
					{
						viewId = event.params.get("url");
					}

					if(itemData != null)
					{
						if(itemData.strings.containsKey(viewId.replace("%", "")))
						{
							viewId = itemData.strings.get(viewId.replace("%", ""));
						}
					}

					ViewConfiguration rootViewConfiguration = null;
					String alphaValue = "";
					// A cached template's root default-state opacity is read here; a value of "0"
					// later selects the transparent activity.
					Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(viewId);

					if(cachedTemplate != null)
					{
						rootViewConfiguration = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);

						if(rootViewConfiguration != null)
						{
							State defaultState = StateMinion.getChosenState(rootViewConfiguration, "default", viewMaker.isPortrait);
							if(defaultState != null)
							{
								alphaValue = StateMinion.getNamedBinding("opacity", defaultState);
							}
						}
					}

					// An inner target is resolved like loadURL's, and when only the base name
					// matches, target itself is shortened, for example "panel_1" to "panel",
					// before the view is looked up.
					if(!target.equals("") && !target.equals(viewMaker.template.rootIdentifier))
					{
						ViewConfiguration targetConfiguration = viewMaker.viewConfigurations.get(target);

						if(targetConfiguration == null)
						{
							targetConfiguration = viewMaker.uniqueConfigurations.get(target);
						}

						if(targetConfiguration == null)
						{
							if(target.contains("_"))
							{
								String[] tokens = target.split("_");

								target = tokens[0];

								targetConfiguration = viewMaker.viewConfigurations.get(target);

								if(targetConfiguration == null)
								{
									targetConfiguration = viewMaker.uniqueConfigurations.get(target);
								}
							}
						}

						if(targetView == null)
						{
							targetView = viewMaker.rootView.findViewWithTag(target);
						}
					}

					if(targetView != null && !target.equals(viewMaker.template.rootIdentifier))
					{
						// A cached template replaces the target at once. Otherwise it is
						// downloaded for the screen size, and the listener, keyed to {viewId,
						// target}, replaces the view once the templates arrive and resumes the
						// chain on success or on error.
						if(rootViewConfiguration != null)
						{
							viewMaker.replaceView(target, rootViewConfiguration, targetView, itemData);

							popEventBubble();
						}
						else
						{
							String width = Integer.toString(viewMaker.screenWidth);
							String height = Integer.toString(viewMaker.screenHeight);

							ArrayList<Object> views = new ArrayList<Object>();
							views.add(viewId);
							views.trimToSize();

							String[] objects = new String[] { viewId, target };

							Listeners.TemplatesListener listener = new Listeners.TemplatesListener()
							{
								@Override
								public void templatesLoaded(HashMap<String, Template> templates)
								{
									String[] trueParams = viewDownloadListeners.get(this);

									if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.application != null)
									{
										ViewConfiguration rootViewConfiguration = null;
										Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(trueParams[0]);
										if(cachedTemplate != null)
										{
											rootViewConfiguration = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);
											if(rootViewConfiguration != null)
											{
												View targetView = viewMaker.rootView.findViewWithTag(trueParams[1]);

												// The target is found again by tag when the download
												// completes rather than reusing the earlier view
												// reference.
												viewMaker.replaceView(trueParams[1], rootViewConfiguration, targetView, itemData);
											}
										}
									}

									viewDownloadListeners.remove(this);

									popEventBubble();
								}

								@Override
								public void errored()
								{
									String[] trueParams = viewDownloadListeners.get(this);
									Log.e(TAG, "Errored downloading: " + trueParams[0]);

									viewDownloadListeners.remove(this);

									popEventBubble();
								}
							};

							viewDownloadListeners.put(listener, objects);

							viewMaker.fragment.application.downloadTemplates(listener, width, height, views);
						}
					}
					else
					{
						// Without an inner target a new activity starts: presentationStyle
						// "lightBox" picks the light-box activity, while any other value, or none,
						// picks the normal activity or, for opacity "0", the transparent one.
						Intent intent = null;
						String presentationStyle = event.params.get("presentationStyle");
						if(presentationStyle != null)
						{
							if(presentationStyle.equals("lightBox"))
							{
								intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
								intent.putExtra("lightBox", true);
							}
							else
							{
								if(!alphaValue.equals("0"))
								{
									intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
								}
								else
								{
									intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
								}
							}
						}
						else
						{
							if(!alphaValue.equals("0"))
							{
								intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
							}
							else
							{
								intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
							}
						}

						String width = event.params.get("width");
						String height = event.params.get("height");
						if(width != null && height != null)
						{
							// Width and height are passed only for light boxes.
							if("lightBox".equals(presentationStyle))
							{
								intent.putExtra("width", width);
								intent.putExtra("height", height);
							}
						}

						// A cached template is opened by id; otherwise the activity is told to
						// download it.
						if(cachedTemplate != null)
						{
							intent.putExtra("viewId", viewId);
						}
						else
						{
							intent.putExtra("viewIdDownload", viewId);
						}

						if(itemData != null)
						{
							intent.putExtra("itemDataBundle", itemData);
						}

						// showOnce "1" shows the view only the first time: the view id, or the
						// viewid query value when the id is an http URL, is recorded in the
						// "shownViews" preferences, and later triggers skip starting the activity.
						// Any other showOnce value starts it every time.
						String onceValue = event.params.get("showOnce");
						if(onceValue != null)
						{
							String identifierValue = viewId;
							onceValue = onceValue.equalsIgnoreCase("1") ? "true" : "false";

							boolean onceBoolean = Boolean.parseBoolean(onceValue);

							if(onceBoolean)
							{
								if(identifierValue.startsWith("http://"))
								{
									Map<String, String> map = StaticUtils.splitQuery(identifierValue);
									identifierValue = map.get("viewid");
								}

								SharedPreferences preferences = viewMaker.fragment.getActivity().getSharedPreferences("shownViews", Context.MODE_PRIVATE);

								boolean exists = preferences.contains(identifierValue);

								if(!exists)
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean(identifierValue, true);
									editor.commit();

									viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
								}
							}
							else
							{
								viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
							}
						}
						else
						{
							viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
						}

						// The chain continues right after the activity is started, not when it
						// returns.
						popEventBubble();
					}

					break;
				case "removeView":
					// Detaches the target from its parent; a missing target, or a parent that is
					// not a ViewGroup, changes nothing.
					if(targetView != null)
					{
						ViewParent parent = targetView.getParent();
						if(parent instanceof ViewGroup)
						{
							ViewGroup group = (ViewGroup)parent;
							group.removeView(targetView);
						}
					}

					popEventBubble();

					break;
				case "openURL":
					if(event.params.containsKey("url"))
					{
						String url = event.params.get("url");

						if(url.contains("%"))
						{
							if(itemData != null)
							{
								ArrayList<String> identifiers = TextParser.findPlaceholders(url, "%");
								for(String placeHolder : identifiers)
								{
									url = url.replace("%" + placeHolder + "%", itemData.get(placeHolder));
								}
							}
						}

						if(URLUtil.isValidUrl(url))
						{
							loadUrl(url, targetView, target);
						}
						else
						{
							if(url.startsWith("tel:"))
							{
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								viewMaker.fragment.startActivity(intent);
							}
							else if(url.contains("@"))
							{
								if(viewMaker.fragment.application.isNetworkAvailable())
								{
									Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
									viewMaker.fragment.startActivity(Intent.createChooser(intent, viewMaker.fragment.getString(R.string.feedback_sendEmail)));
								}
								else
								{
									Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								try
								{
									// A number such as "12" goes to the application's reader view,
									// or to the target when the target is that reader view, and is
									// passed as jumpToPage's second argument, the slot that "jump
									// to page" fills from pageGroup.
									int pageNumber = Integer.parseInt(url);

									ReaderView readerView = null;

									if(!target.equals(viewMaker.fragment.application.readerViewId))
									{
										View view = viewMaker.rootView.findViewWithTag(viewMaker.fragment.application.readerViewId);

										if(view != null)
										{
											readerView = (ReaderView) view;
										}
									}
									else
									{
										if(targetView != null)
										{
											readerView = (ReaderView) targetView;
										}
									}

									if(readerView != null)
									{
										readerView.readerFragment.jumpToPage(0, pageNumber);
									}
								}
								catch(NumberFormatException ex)
								{
									if(!url.startsWith("http://"))
									{
										url = "http://" + url;

										loadUrl(url, targetView, target);
									}
								}
							}
						}
					}

					popEventBubble();

					break;
				case "refresh":
					// The requesting parent view may name the child as "id" or "id_row";
					// when no view has the tag, fall back to the clean identifier.

					if(targetView == null && target.contains("_"))
					{
						// Only the part before the first underscore is kept, so "feed_3" is
						// retried as "feed".
						int index = target.indexOf("_");
						target = target.substring(0, index);

						targetView = viewMaker.rootView.findViewWithTag(target);
					}

					if(targetView != null)
					{
						// A recycler view reloads its feed content with its own configuration and
						// data; any other target, or a missing one, makes the whole screen refresh
						// through the remake listener.
						if(targetView instanceof InfinityRecyclerView)
						{
							FeedContent targetItemData = viewMaker.feedContent.get(target);

							ViewConfiguration configuration = viewMaker.viewConfigurations.get(target);
							if(configuration == null)
							{
								configuration = viewMaker.uniqueConfigurations.get(target);
							}

							viewMaker.updateFeedContent(target, configuration, targetView, targetItemData);
						}
						else
						{
							viewMaker.remakeListener.refresh();
						}
					}
					else
					{
						viewMaker.remakeListener.refresh();
					}

					// refresh and reload do not call popEventBubble, so events queued after them
					// wait until the next doEvents clears the stack.
					break;
				case "reload":
					viewMaker.remakeListener.reload();

					break;
				case "moveView":
					if(targetView != null)
					{
						// x and y set the left and top margins, and width and height set the size,
						// all in pixels as given; a missing value leaves that field unchanged. The
						// target must use RelativeLayout parameters; otherwise the cast throws
						// into the outer catch and the chain stops.
						String x = event.params.get("x");
						String y = event.params.get("y");
						String width = event.params.get("width");
						String height = event.params.get("height");

						int desiredX = -1;
						int desiredY = -1;
						int desiredWidth = -1;
						int desiredHeight = -1;

						if(x != null)
						{
							desiredX = Integer.parseInt(x);
						}

						if(y != null)
						{
							desiredY = Integer.parseInt(y);
						}

						if(width != null)
						{
							desiredWidth = Integer.parseInt(width);
						}

						if(height != null)
						{
							desiredHeight = Integer.parseInt(height);
						}

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)targetView.getLayoutParams();

						if(desiredX != -1)
						{
							params.leftMargin = desiredX;
						}

						if(desiredY != -1)
						{
							params.topMargin = desiredY;
						}

						if(desiredWidth != -1)
						{
							params.width = desiredWidth;
						}

						if(desiredHeight != -1)
						{
							params.height = desiredHeight; 
						}

						targetView.setLayoutParams(params);
					}

					popEventBubble();

					break;
				case "slide":
					if(targetView != null)
					{
						String heading = event.params.get("direction");
						String distance = event.params.get("distance");
						String duration = event.params.get("duration");

						if(StaticUtils.isNotEmptyOrNull(heading) && StaticUtils.isNotEmptyOrNull(distance))
						{
							if(StaticUtils.isNotEmptyOrNull(duration))
							{
								int xMovement = 0;
								int yMovement = 0;

								// Distance is in density-independent units, so 50 at density 2.0
								// moves 100 px; duration is in seconds, so "1" animates for 1000
								// ms. Any direction other than up, down or left slides right.
								int delta = (int)(Integer.parseInt(distance) * viewMaker.screenDensity);

								if(heading.equals("up")) yMovement -= delta;
								else if(heading.equals("down")) yMovement += delta;
								else if(heading.equals("left")) xMovement -= delta;
								else xMovement += delta;

								TranslateAnimation anim = new TranslateAnimation(0F, xMovement, 0F, yMovement);
								anim.setDuration(Integer.parseInt(duration) * 1000);

								final View finalTargetView = targetView;
								final String direction = heading;
								final int dist = delta;
								anim.setAnimationListener(new Animation.AnimationListener()
								{
									@Override
									public void onAnimationEnd(Animation animation)
									{
										// When the animation ends, the margins move by the same
										// amount, so the laid-out position matches where the
										// animation finished.
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)finalTargetView.getLayoutParams();

										if(direction.equals("up"))
										{
											params.topMargin -= dist;
										}
										else if(direction.equals("down"))
										{
											params.topMargin += dist;
										}
										else if(direction.equals("left"))
										{
											params.leftMargin -= dist;
										}
										else
										{
											params.leftMargin += dist;
										}

										finalTargetView.setLayoutParams(params);
									}

									@Override
									public void onAnimationRepeat(Animation animation)
									{
										// Do nothing
									}

									@Override
									public void onAnimationStart(Animation animation)
									{
										// Do nothing
									}
								});

								targetView.startAnimation(anim);
							}
							else
							{
								// Without a duration the layout parameters are set back unchanged,
								// so nothing moves.
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)targetView.getLayoutParams();
								targetView.setLayoutParams(params);
							}
						}
					}

					popEventBubble();

					break;
				case "set text":
					// The text can hold reader page placeholders, used when the triggering view is
					// a reader view, and item placeholders; the result goes to the target view.
					String newText = event.params.get("text");

					if(v instanceof ReaderView)
					{
						ReaderView readerView = (ReaderView) v;

						boolean isDoublePaged = readerView.readerFragment.isDoublePaged;
						int horizontalPageNumber = readerView.readerFragment.horizontalPageNumber;
						int verticalPageNumber = readerView.readerFragment.verticalPageNumber;

						if(readerView.readerFragment.pageGroups != null)
						{
							// The page total is the sum of the page-list counts of every group.
							int totalPages = 0;
							for(ArrayList<ArrayList<ReaderPage>> list : readerView.readerFragment.pageGroups)
							{
								totalPages += list.size();
							}

							if(totalPages > 0)
							{
								String hPageNumber = "";
								String vPageNumber = "";
								String vPageCount = "";

								if(horizontalPageNumber > -1 && horizontalPageNumber < readerView.readerFragment.pageGroups.size())
								{
									ArrayList<ArrayList<ReaderPage>> lists = readerView.readerFragment.pageGroups.get(horizontalPageNumber);
									// In double-page mode group 0 reads "1" or "1 - 2", and group
									// n reads "2n" or "2n - 2n+1", so group 3 with two lists reads
									// "6 - 7". Single-page mode shows 1-based horizontal and
									// vertical numbers and uses the size of the group's first list
									// as the vertical count.
									if(isDoublePaged)
									{
										hPageNumber = horizontalPageNumber != 0 ? Integer.toString(horizontalPageNumber * 2) : "1";

										int size = lists.size();
										if(size > 1)
										{
											hPageNumber += horizontalPageNumber != 0 ? " - " + Integer.toString((horizontalPageNumber * 2) + 1) : " - 2"; 
										}
									}
									else
									{
										hPageNumber = Integer.toString(horizontalPageNumber + 1);
										vPageNumber = Integer.toString(verticalPageNumber + 1);
										vPageCount = Integer.toString(lists.get(0).size());
									}

									String hCount = Integer.toString(totalPages);

									// %HPAGE% and %PAGE% give the same value, as do %HPCOUNT% and
									// %PCOUNT%; in double-page mode the vertical values are empty.
									newText = newText.replace("%HPAGE%", hPageNumber);
									newText = newText.replace("%PAGE%", hPageNumber);

									newText = newText.replace("%VPAGE%", vPageNumber);

									newText = newText.replace("%HPCOUNT%", hCount);
									newText = newText.replace("%PCOUNT%", hCount);

									newText = newText.replace("%VPCOUNT%", vPageCount);
								}
							}
						}
					}

					// Item placeholders are filled afterwards; without item data, any remaining
					// %name% stays in the text.
					if(newText.contains("%"))
					{
						if(itemData != null)
						{
							ArrayList<String> placeHolders = TextParser.findPlaceholders(newText, "%");
							for(String placeHolder : placeHolders)
							{
								newText = newText.replace("%" + placeHolder + "%", itemData.get(placeHolder));
							}
						}
					}

					// Only text views and scrolling text views are updated; other targets ignore
					// the new text.
					if(targetView instanceof TextView)
					{
						TextView textView = (TextView)targetView;
						textView.setText(newText);
					}
					else if(targetView instanceof ScrollingTextView)
					{
						ScrollingTextView textView = (ScrollingTextView)targetView;
						textView.textView.setText(newText);
					}

					popEventBubble();

					break;
				case "dps mode off":
				case "dps mode on":
				case "toggle dps mode":
				case "jump to page":
				case "left":
				case "right":
				case "up":
				case "down":
				case "tweet":
				case "openReaderMenu":
				case "search":
				case "showTutorial":
					// Reader actions need the target to be a reader view; otherwise nothing runs
					// and the chain stops here.
					if(targetView instanceof ReaderView)
					{
						ReaderView readerView = (ReaderView)targetView;
						doReaderEvents(readerView, itemData, event, v);
					}

					break;
				case "push inbox":
					Intent notifications = new Intent(viewMaker.fragment.getActivity(), InboxActivity.class);
					viewMaker.fragment.startActivity(notifications);

					popEventBubble();

					break;
				case "loadDigitalEdition":
				{
					// Opens an edition in the reader. The bundle is filled from the item's fields
					// or, without an item, from the event params, where edition and publication
					// are accepted in any case as aliases for editionguid and publicationguid.
					// Missing guids are then completed from the catalogue, and the edition is
					// launched, or fetched first when only the publication is known.
					Bundle digitalEditionBundle = new Bundle();

					if(itemData != null)
					{
						digitalEditionBundle.putString("EDITIONGUID", itemData.get("editionguid"));
						digitalEditionBundle.putString("pageCount", itemData.get("pagecount"));
						digitalEditionBundle.putString("PUBLICATIONGUID", itemData.get("publicationguid"));
						digitalEditionBundle.putString("EDITIONNAME", itemData.get("editionname"));
						digitalEditionBundle.putString("PUBLICATIONNAME", itemData.get("publicationname"));
						digitalEditionBundle.putString("editionDate", itemData.get("editiondate"));
					}
					else
					{
						Set<Map.Entry<String, String>> entrySet = event.params.entrySet();
						for(Map.Entry<String, String> entry : entrySet)
						{
							String key = entry.getKey();
							String value = entry.getValue();

							if(key.equalsIgnoreCase("editionguid") || key.equalsIgnoreCase("edition"))
							{
								digitalEditionBundle.putString("EDITIONGUID", value);
							}
							else if(key.equalsIgnoreCase("pagecount"))
							{
								digitalEditionBundle.putString("pageCount", value);
							}
							else if(key.equalsIgnoreCase("publicationguid") || key.equalsIgnoreCase("publication"))
							{
								digitalEditionBundle.putString("PUBLICATIONGUID", value);
							}
							else if(key.equalsIgnoreCase("editionname"))
							{
								digitalEditionBundle.putString("EDITIONNAME", value);
							}
							else if(key.equalsIgnoreCase("publicationname"))
							{
								digitalEditionBundle.putString("PUBLICATIONNAME", value);
							}
							else if(key.equalsIgnoreCase("editiondate"))
							{
								digitalEditionBundle.putString("editionDate", value);
							}
						}
					}

					digitalEditionBundle.putInt("pageNumber", 0);

					String publicationGuid = digitalEditionBundle.getString("PUBLICATIONGUID");

					// An empty publication guid falls back to the application's default; a %key%
					// guid is read from the item or, without an item, taken from the latest
					// edition.
					if(!StaticUtils.isNotEmptyOrNull(publicationGuid))
					{
						digitalEditionBundle.putString("PUBLICATIONGUID", viewMaker.fragment.application.defaultPublication);
					}
					else
					{
						if(publicationGuid.startsWith("%") && publicationGuid.endsWith("%"))
						{
							PS_Edition edition = null;

							if(itemData != null)
							{
								publicationGuid = itemData.strings.get(publicationGuid.replace("%", ""));
							}
							else
							{
								edition = viewMaker.fragment.application.getLatestEdition();
								if(edition != null)
								{
									publicationGuid = edition.pubguid;
								}
							}

							digitalEditionBundle.putString("PUBLICATIONGUID", publicationGuid);
						}
					}

					String editionGuid = digitalEditionBundle.getString("EDITIONGUID");
					// With no edition guid, a known publication supplies its first listed edition
					// and that edition's details; with no publication either, the latest edition's
					// guid is used. A %key% edition guid is resolved the same way the publication
					// guid was.
					if(!StaticUtils.isNotEmptyOrNull(editionGuid))
					{
						if(StaticUtils.isNotEmptyOrNull(publicationGuid))
						{
							PS_Edition edition = null;

							// The first matching publication decides; if it lists no editions,
							// editionGuid stays empty and the edition list is downloaded below.
							Iterator<PS_Publication> publicationIt = viewMaker.fragment.application.publications.iterator();
							while(publicationIt.hasNext())
							{
								PS_Publication publication = publicationIt.next();
								if(publication.guid.equals(publicationGuid))
								{
									if(publication.editions != null && publication.editions.size() > 0)
									{
										edition = publication.editions.get(0);

										digitalEditionBundle.putString("EDITIONGUID", edition.editionguid);

										digitalEditionBundle.putString("pageCount", edition.pages);
										digitalEditionBundle.putString("PUBLICATIONGUID", edition.pubguid);
										digitalEditionBundle.putString("EDITIONNAME", edition.name);
										digitalEditionBundle.putString("PUBLICATIONNAME", edition.pubName);
										digitalEditionBundle.putString("editionDate", edition.date);

										editionGuid = edition.editionguid;
									}

									break;
								}
							}
						}
						else
						{
							PS_Edition edition = viewMaker.fragment.application.getLatestEdition();

							if(edition != null)
							{
								editionGuid = edition.editionguid;
								digitalEditionBundle.putString("EDITIONGUID", editionGuid);
							}
						}
					}
					else
					{
						if(editionGuid.startsWith("%") && editionGuid.endsWith("%"))
						{
							PS_Edition edition = null;

							if(itemData != null)
							{
								editionGuid = itemData.strings.get(editionGuid.replace("%", ""));
							}
							else
							{
								edition = viewMaker.fragment.application.getLatestEdition();
								if(edition != null)
								{
									editionGuid = edition.editionguid;
								}
							}

							digitalEditionBundle.putString("EDITIONGUID", editionGuid);
						}
					}

					// A missing name, date or publication name is filled from the matching
					// catalogue edition, when one exists, before the reader is launched.
					if(StaticUtils.isNotEmptyOrNull(editionGuid))
					{
						publicationGuid = digitalEditionBundle.getString("PUBLICATIONGUID");
						String editionName = digitalEditionBundle.getString("EDITIONNAME");
						String editionDate = digitalEditionBundle.getString("editionDate");
						String publicationName = digitalEditionBundle.getString("PUBLICATIONNAME");

						PS_Edition edition = null;

						Iterator<PS_Publication> publicationIt = viewMaker.fragment.application.publications.iterator();
						while(publicationIt.hasNext())
						{
							PS_Publication publication = publicationIt.next();
							if(publication.guid.equals(publicationGuid))
							{
								Iterator<PS_Edition> editionIterator = publication.editions.iterator();
								while(editionIterator.hasNext())
								{
									PS_Edition mEdition = editionIterator.next();
									if(mEdition.editionguid.equals(editionGuid))
									{
										edition = mEdition;
										break;
									}
								}
							}
						}

						if(!StaticUtils.isNotEmptyOrNull(editionName))
						{
							if(edition != null)
							{
								digitalEditionBundle.putString("EDITIONNAME", edition.name);
							}
						}

						if(!StaticUtils.isNotEmptyOrNull(editionDate))
						{
							if(edition != null)
							{
								digitalEditionBundle.putString("editionDate", edition.date);
							}
						}

						if(!StaticUtils.isNotEmptyOrNull(publicationName))
						{
							if(edition != null)
							{
								digitalEditionBundle.putString("PUBLICATIONNAME", edition.pubName);
							}
						}

						launchReader(publicationGuid, editionGuid, digitalEditionBundle);
					}
					else
					{
						// Otherwise the publication's editions are downloaded and the first one
						// returned is launched; an empty result or a failure shows an error toast,
						// posted to the UI thread when called from another thread, and resumes the
						// chain.
						if(StaticUtils.isNotEmptyOrNull(publicationGuid))
						{
							viewMaker.showProgressDialog(true, null, viewMaker.fragment.getString(R.string.dialogs_progressDownloadingEdition));

							Listeners.EditionsListener editionsListener = new Listeners.EditionsListener()
							{
								@Override
								public void complete(ArrayList<PS_Edition> editions)
								{
									viewMaker.showProgressDialog(false, null, null);

									if(editions != null && editions.size() > 0)
									{
										PS_Edition edition = editions.get(0);

										Bundle digitalEditionBundle = new Bundle();

										digitalEditionBundle.putString("EDITIONGUID", edition.editionguid);
										digitalEditionBundle.putString("pageCount", edition.pages);
										digitalEditionBundle.putString("PUBLICATIONGUID", edition.pubguid);
										digitalEditionBundle.putString("EDITIONNAME", edition.name);
										digitalEditionBundle.putString("PUBLICATIONNAME", edition.pubName);
										digitalEditionBundle.putString("editionDate", edition.date);

										// launchReader resumes the chain on its own paths.
										launchReader(edition.pubguid, edition.editionguid, digitalEditionBundle);
									}
									else
									{
										if(Looper.getMainLooper().equals(Looper.myLooper()))
										{
											Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
										}
										else
										{
											viewMaker.rootView.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
												}
											});
										}

										popEventBubble();
									}
								}

								@Override
								public void failed()
								{
									viewMaker.showProgressDialog(false, null, null);

									if(Looper.getMainLooper().equals(Looper.myLooper()))
									{
										Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
									}
									else
									{
										viewMaker.rootView.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
											}
										});
									}

									popEventBubble();
								}
							};

							viewMaker.fragment.application.downloadEditions(editionsListener, publicationGuid);
						}
						else
						{
							if(Looper.getMainLooper().equals(Looper.myLooper()))
							{
								Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
							}
							else
							{
								viewMaker.rootView.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
									}
								});
							}

							popEventBubble();
						}
					}
				}
					break;
				case "clearCache":
					// The chain resumes from the dialog, on yes, no or cancel.
					confirmClearCache();

					break;
				case "launchApp":
				case "verifyLogin":
				case "trackEvent":
					// These actions do nothing here except let the chain continue; they are still
					// tracked after the switch.
					popEventBubble();

					break;
				// Starts a store purchase and resumes the chain from the listener.
				// productId_android is preferred over productID, and a %key% form is replaced from
				// the item's strings when the item has that key.
				case "purchase":
					PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener()
					{
						@Override
						public void onPurchaseSuccess()
						{
							try
							{
								String id = purchaseListeners.get(this);
								if(viewMaker != null && viewMaker.rootView != null)
								{
									View v = viewMaker.rootView.findViewWithTag(id);
									// Success fires the source view's "On Purchase Success"
									// events. doEvents clears the stack first, so events queued
									// after this purchase do not resume, and the pop in finally
									// continues whatever that new chain left.
									doEvents(v, "On Purchase Success");
								}

								purchaseListeners.remove(this);

							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							finally
							{
								popEventBubble();
							}
						}

						@Override
						public void onPurchaseFail()
						{
							try
							{
								purchaseListeners.remove(this);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							finally
							{
								popEventBubble();
							}
						}
					};

					purchaseListeners.put(purchaseListener, identifier);

					String productID = event.params.get("productId_android");
					if(productID == null)
					{
						productID = event.params.get("productID");
					}

					if(productID.startsWith("%") && productID.endsWith("%"))
					{
						String productIDKey = productID.replace("%", "");
						String temp = itemData.strings.get(productIDKey);
						if(temp != null)
						{
							productID = temp;
						}
					}

					String purchaseTypeID = null;
					if(itemData != null)
					{
						purchaseTypeID = itemData.strings.get("typeID");
					}

					// Item typeID "2" buys a single edition, the item's editionguid; any other
					// type, or none, buys a subscription to the item's publication, or to the
					// default publication when the item gives an empty one.
					if(purchaseTypeID != null)
					{
						if(purchaseTypeID.equals("2"))
						{
							String editionGuid = null;

							if(itemData != null)
							{
								editionGuid = itemData.strings.get("editionguid");
							}
							else
							{
								PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
								editionGuid = edition.editionguid;
							}

							viewMaker.fragment.application.mSubscriptionManager.requestSinglePurchase(viewMaker.fragment.getActivity(), productID, editionGuid, purchaseListener);
						}
						else
						{
							String publicationGuid = viewMaker.fragment.application.defaultPublication;

							if(itemData != null)
							{
								String tempPublicationGuid = itemData.get("publicationguid");
								if(!tempPublicationGuid.equals(""))
								{
									publicationGuid = tempPublicationGuid;
								}
							}

							viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productID, publicationGuid, purchaseListener);
						}
					}
					else
					{
						String publicationGuid = viewMaker.fragment.application.defaultPublication;

						if(itemData != null)
						{
							String tempPublicationGuid = itemData.get("publicationguid");
							if(!tempPublicationGuid.equals(""))
							{
								publicationGuid = tempPublicationGuid;
							}
						}

						viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productID, publicationGuid, purchaseListener);
					}

					break;
				case "restorePurchases":
					// The chain resumes once the restore completes.
					PS_Misc.TransactionRestoreListener transactionRestoreListener = new PS_Misc.TransactionRestoreListener()
					{
						@Override
						public void onTransactionsRestored()
						{
							popEventBubble();
						}
					};

					viewMaker.fragment.application.mSubscriptionManager.restoreTransactions(transactionRestoreListener);

					break;
				case "login":
					// Needs both field tags configured; without them nothing happens and the chain
					// stops. The username and password are read from the text fields with those
					// tags and trimmed; blank values or no network show a toast and continue the
					// chain.
					if(StaticUtils.isNotEmptyOrNull(viewMaker.usernameField) && StaticUtils.isNotEmptyOrNull(viewMaker.passwordField))
					{
						if(viewMaker.fragment.application.isNetworkAvailable())
						{
							EditText textView = (EditText)viewMaker.rootView.findViewWithTag(viewMaker.usernameField);
							final String userName = textView.getText().toString().trim();

							textView = (EditText)viewMaker.rootView.findViewWithTag(viewMaker.passwordField);
							final String password = textView.getText().toString().trim();

							if(!userName.equals("") && !password.equals(""))
							{
								viewMaker.showProgressDialog(true, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));

								PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener()
								{
									@Override
									public void success()
									{
										Log.d(TAG, "Login success");
										viewMaker.showProgressDialog(false, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));

										// The credentials go onto the source view before doEvents
										// runs, because onLoginSucessful reads the username from
										// that tag to save it.
										View v = loginListeners.get(this);

										v.setTag(R.string.login_username, userName);
										v.setTag(R.string.login_password, password);

										// The login chain continues before doEvents clears the
										// stack for the success events.
										popEventBubble();
										doEvents(v, "onLoginSucessful");

										loginListeners.remove(this);
									}

									@Override
									public void failure(String message)
									{
										Log.e(TAG, "Login failed - [" + message + "]");

										// Failure is handled only while the fragment is still
										// attached.
										if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded())
										{
											viewMaker.showProgressDialog(false, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));

											View v = loginListeners.get(this);

											popEventBubble();
											doEvents(v, "onLoginUnSucessful");
										}
									}
								};

								loginListeners.put(loginListener, v);

								Infinity_LoginManager loginManager = (Infinity_LoginManager)viewMaker.fragment.application.mSubscriptionManager.getLoginManager();
								loginManager.login(viewMaker.fragment.application.purchasesURL, userName, password, loginListener);
							}
							else
							{
								Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
								popEventBubble();
							}
						}
						else
						{
							Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
							popEventBubble();
						}
					}

					break;
				case "logout":
					// With isMppEnabled, an mppGuid and a network connection are required, and the
					// server logout must succeed before the local logout runs; otherwise a toast
					// explains why nothing happened. Without it, the local logout runs at once.
					if(viewMaker.fragment != null && viewMaker.fragment.application != null)
					{
						if(viewMaker.fragment.application.isMppEnabled)
						{
							if(StaticUtils.isNotEmptyOrNull(viewMaker.fragment.application.mppGuid))
							{
								if(viewMaker.fragment.application.isNetworkAvailable())
								{
									Infinity_LoginManager loginManager = (Infinity_LoginManager)viewMaker.fragment.application.mSubscriptionManager.getLoginManager();

									Listeners.PassFailListener passFailListener = new Listeners.PassFailListener()
									{
										@Override
										public void success()
										{
											logout();
										}

										@Override
										public void failure()
										{
											Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_logoutFailed), Toast.LENGTH_SHORT).show();
											popEventBubble();
										}
									};

									Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.toasts_loggingOut), Toast.LENGTH_SHORT).show();
									loginManager.mppLogout(passFailListener);
								}
								else
								{
									Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_logoutNotAvailableOffline), Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_alreadyLoggedOut), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							logout();
						}
					}

					break;
				case "setProgress":
					// The download identifier, resolved from the item when it names an item key,
					// gives the current progress, which is pushed to the view with the target
					// identifier.
					if(event.params.containsKey("downloadIdentifier"))
					{
						String downloadIdentifier = event.params.get("downloadIdentifier");

						if(itemData != null)
						{
							if(itemData.strings.containsKey(downloadIdentifier.replace("%", "")))
							{
								downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%", ""));
							}
						}

						int progress = viewMaker.downloadMinion.getDownloadProgress(downloadIdentifier);

						viewMaker.stateMinion.updateProgressForView(target, progress);
					}

					popEventBubble();

					break;
				case "download":
					// Works only online. It builds an edition from the item, resolving a %key%
					// download identifier, or from the publication param; if verifyEdition finds
					// it incomplete, the latest edition is used instead. With access the download
					// starts and the chain continues; without access the publication's popup view
					// opens with the edition guid appended, and popEventBubble is not called.
					if(viewMaker.fragment.application.isNetworkAvailable())
					{
						String downloadIdentifier = event.params.get("downloadIdentifier");

						PS_Edition edition = new PS_Edition();
						edition.editionguid = downloadIdentifier;

						if(itemData != null)
						{
							if(itemData.strings.containsKey(downloadIdentifier.replace("%", "")))
							{
								edition.editionguid = itemData.strings.get(downloadIdentifier.replace("%", ""));
							}

							edition.date = itemData.get("editiondate");
							edition.name = itemData.get("editionname");
							edition.pages = itemData.get("pagecount");
							edition.pubguid = itemData.get("publicationguid");
							edition.pubName = itemData.get("publicationname");
							edition.url = itemData.get("imageurl");
						}
						else
						{
							edition.pubguid = event.params.get("publication");
						}

						if (!verifyEdition(edition)){
							PS_Edition latestEdition = viewMaker.fragment.application.getLatestEdition();
							if (latestEdition != null){
								edition = latestEdition;
							}
						}

						if (verifyEdition(edition)){
							try
							{
								if(viewMaker.fragment.application.isAccessAllowed(edition.pubguid, edition.editionguid))
								{
									viewMaker.downloadMinion.downloadManager.downloadEdition(edition, viewMaker.rootView.getContext());

									popEventBubble();
								}
								else
								{
									String popupView = viewMaker.fragment.application.getPopupView(edition.pubguid);

									if(StaticUtils.isNotEmptyOrNull(popupView))
									{
										popupView += "&editionguid=" + edition.editionguid;
										openPopupView(popupView);
									}
								}
							}
							catch(NullPointerException ex)
							{
								// A NullPointerException from the access check or the download is
								// reported as no download being available.
								Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
							}
						}
						else{
							Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
					}

					break;
				case "removeDownload":
					// Needs item data for the edition guid; the chain resumes from the
					// confirmation dialog.
					String editionGuid = itemData.get("editionguid");
					confirmDeleteEdition(editionGuid);

					break;
				case "submit":
					viewMaker.submitFormEvent();

					break;
				case "unloadURL":
					if(targetView != null)
					{
						if(targetView instanceof InfinityWebView)
						{
							InfinityWebView webView = (InfinityWebView)targetView;
							webView.loadUrl(null);
						}
					}

					popEventBubble();

					break;
				case "sendFeedback":
					String emailAddress = event.params.get("email");
					// Only a valid address opens the chooser; the chain continues either way.
					if(StaticUtils.isValidEmail(emailAddress))
					{
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("plain/text");

						String[] addressArray = new String[] {emailAddress};
						i.putExtra(Intent.EXTRA_EMAIL, addressArray);

						viewMaker.fragment.startActivity(Intent.createChooser(i, "Send Email"));
					}

					popEventBubble();

					break;
				default:
					Log.e(TAG, "Unhandled event: [" + event.actionType + "]");
				}
			}

			// Runs for every event that got this far, with or without params, except the two
			// edition actions, which are not sent here.
			if(!event.actionType.equalsIgnoreCase("loadDigitalEdition") && !event.actionType.equalsIgnoreCase("download"))
			{
				TrackingMinion.trackEvent(event, itemData);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Logs out locally: the login manager logs out and every appSettings preference is cleared. If
	// the application names a popup view, it opens with the login request code, transparent on
	// phones and as a light box on tablets, by id when cached or for download otherwise. Ends with
	// a toast and resumes the chain.
	protected void logout()
	{
		try
		{
			viewMaker.fragment.application.mSubscriptionManager.getLoginManager().logout();

			SharedPreferences settings = viewMaker.fragment.application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();

			String popupView = viewMaker.fragment.application.getPopupView(null);
			if(StaticUtils.isNotEmptyOrNull(popupView))
			{
				Intent intent = null;
				if(!viewMaker.fragment.application.isTablet())
				{
					intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
				}
				else
				{
					intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
					intent.putExtra("lightBox", true);
				}

				if(viewMaker.fragment.application.cachedTemplates.containsKey(popupView))
				{
					intent.putExtra("viewId", popupView);
				}
				else
				{
					intent.putExtra("viewIdDownload", popupView);
				}

				viewMaker.fragment.getActivity().startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_APPLOGIN);
			}

			Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();

			popEventBubble();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Opens the edition unless access is denied. Without access and without a local download, an
	// online user is sent to the publication's popup view; offline, a toast is shown. With access,
	// or a download on disk, the edition opens if the device is online or the edition is
	// downloaded, and otherwise a toast says it is not downloaded; both of these paths resume the
	// chain.
	protected void launchReader(String publicationGuid, String editionGuid, Bundle digitalEditionBundle)
	{
		try
		{
			if(!viewMaker.fragment.application.isAccessAllowed(publicationGuid, editionGuid) && !viewMaker.downloadMinion.isDownloadedTarget(editionGuid))
			{
				if(viewMaker.fragment.application.isNetworkAvailable())
				{
					String popupView = viewMaker.fragment.application.getPopupView(publicationGuid);

					if(StaticUtils.isNotEmptyOrNull(popupView))
					{
						popupView += "&editionguid=" + editionGuid;

						openPopupView(popupView);
					}
				}
				else
				{
					Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();

					popEventBubble();
				}
			}
			else
			{
				if(!viewMaker.fragment.application.isNetworkAvailable() && !viewMaker.downloadMinion.isDownloadedTarget(editionGuid))
				{
					Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// A saved page position stored under "publication.edition" is reset to 0 so
					// the edition opens at its start.
					String key = publicationGuid + "." + editionGuid;
					if(viewMaker.fragment.application.pageIndex.containsKey(key))
					{
						viewMaker.fragment.application.pageIndex.put(key, 0);
					}

					Intent intent = null;

					// Applications with a reader view id open it in the template-based reader;
					// others use the SDK reader, which receives the ids and names under its own
					// keys.
					if(StaticUtils.isNotEmptyOrNull(viewMaker.fragment.application.readerViewId))
					{
						intent = new Intent(viewMaker.fragment.getActivity(), InfinityReaderActivity.class);

						Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(viewMaker.fragment.application.readerViewId);

						if(cachedTemplate != null)
						{
							intent.putExtra("viewId", viewMaker.fragment.application.readerViewId);
						}
						else
						{
							if(viewMaker.fragment.application.isNetworkAvailable())
							{
								String viewIdUrl = getViewUrl(viewMaker.fragment.application.readerViewId);

								// For an http path only the viewid value is kept, so
								// "...?viewid=abc&appid=..." gives "abc". The substring needs an
								// "&" after viewid; in a path built from a plain id, the appid
								// parameter supplies it.
								if(viewIdUrl.startsWith("http://"))
								{
									String viewIdString = "viewid=";
									int viewIndex = viewIdUrl.indexOf(viewIdString);
									int nextAmpIndex = viewIdUrl.indexOf("&", viewIndex + 1);
									viewIdUrl = viewIdUrl.substring(viewIndex + viewIdString.length(), nextAmpIndex);
								}

								intent.putExtra("viewIdDownload", viewIdUrl);
							}
							else
							{
								Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
							}
						}
					}
					else
					{
						intent = new Intent(viewMaker.fragment.getActivity(), V3_Reader_Activity.class);
						// the SDK's reader reads the edition under its own names
						digitalEditionBundle.putString("eGuid", editionGuid);
						digitalEditionBundle.putString("pubGuid", publicationGuid);
						digitalEditionBundle.putString("editionName", digitalEditionBundle.getString("EDITIONNAME"));
						digitalEditionBundle.putString("pubName", digitalEditionBundle.getString("PUBLICATIONNAME"));
					}

					intent.putExtra("readerBundle", digitalEditionBundle);
					viewMaker.fragment.startActivity(intent);
				}

				popEventBubble();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Opens a view for download in a light box, adding fonts=true to its query when absent; the
	// result comes back under REQUEST_STARTING_ACTIVITY.
	protected void openPopupView(String popupView)
	{
		try
		{
			if(!popupView.contains("fonts=true"))
			{
				popupView += "&fonts=true";
			}

			Log.i(TAG, "Loading: " + popupView);

			Intent intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
			intent.putExtra("lightBox", true);
			intent.putExtra("viewIdDownload", popupView);
			viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Works only online. A named target found on screen decides where the page goes: a web view
	// loads it, an image view loads it as a remote image, and any other view hands it to an
	// external viewer, as does a missing target.
	protected void loadUrl(String url, View targetView, String target)
	{
		try
		{
			if(viewMaker.fragment.application.isNetworkAvailable())
			{
				if(!target.equals("") && targetView != null)
				{
					if(targetView instanceof PuzzleView)
					{
					}

					if(targetView instanceof InfinityWebView)
					{
						InfinityWebView webView = (InfinityWebView)targetView;
						webView.loadUrl(url);
					}
					else if(targetView instanceof ImageView)
					{
						ImageView imageView = (ImageView)targetView;
						viewMaker.stateMinion.loadRemoteImage(imageView, url);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						viewMaker.fragment.startActivity(intent);
					}
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					viewMaker.fragment.startActivity(intent);
				}
			}
			else
			{
				Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// An edition counts as usable only when the guid, publication guid, name, publication name and
	// date are all non-empty and a page count is present, even an empty one.
	protected boolean verifyEdition(PS_Edition edition)
	{
		return (StaticUtils.isNotEmptyOrNull(edition.editionguid) && StaticUtils.isNotEmptyOrNull(edition.pubguid) && StaticUtils.isNotEmptyOrNull(edition.name) && StaticUtils.isNotEmptyOrNull(edition.pubName) && StaticUtils.isNotEmptyOrNull(edition.date) && edition.pages != null);
	}

	// Performs reader actions on the target reader view's fragment; each case resumes the chain
	// itself.
	protected void doReaderEvents(ReaderView readerView, FeedContent itemData, Event event, View v)
	{
		try
		{
			switch (event.actionType)
			{
			case "dps mode off":
				readerView.readerFragment.setDoublePaged(false);
				popEventBubble();
				break;
			case "dps mode on":
				readerView.readerFragment.setDoublePaged(true);
				popEventBubble();
				break;
			case "toggle dps mode":
				boolean isDPS = readerView.readerFragment.isDoublePaged;
				readerView.readerFragment.setDoublePaged(!isDPS);
				popEventBubble();
				break;
			case "jump to page":
				int pageGroupNumber = 0;
				int pageNumber = 0;

				String page = event.params.get("page");

				if(page != null)
				{
					pageNumber = Integer.parseInt(page);
				}

				String pageGroup = event.params.get("pageGroup");
				if(pageGroup != null)
				{
					pageGroupNumber = Integer.parseInt(pageGroup);
				}

				// page and pageGroup are 1-based in the params and 0-based here, with 0 kept as 0:
				// page "5" and pageGroup "2" call jumpToPage(4, 1), and missing values mean 0.
				if(pageNumber != 0)
				{
					pageNumber--;
				}

				if(pageGroupNumber != 0)
				{
					pageGroupNumber--;
				}

				readerView.readerFragment.jumpToPage(pageNumber, pageGroupNumber);
				popEventBubble();
				break;
			case "left":
				readerView.readerFragment.moveLeft();
				popEventBubble();
				break;
			case "right":
				readerView.readerFragment.moveRight();
				popEventBubble();
				break;
			case "up":
				readerView.readerFragment.moveUp();
				popEventBubble();
				break;
			case "down":
				readerView.readerFragment.moveDown();
				popEventBubble();
				break;
			case "tweet":
				try
				{
					PS_Edition edition = readerView.readerFragment.edition;
					// Shares "publication name edition name - share text", URL-encoded into the
					// tweet intent; a null encoding skips sharing, and the chain resumes in
					// finally.
					String originalMessage = edition.pubName + " " + edition.name + " - " + readerView.readerFragment.getShareText();
					String originalMessageEscaped = StaticUtils.urlEncode(originalMessage);

					if(originalMessageEscaped != null)
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + originalMessageEscaped));
						viewMaker.fragment.startActivity(i);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					popEventBubble();
				}

				break;
			case "search":
				readerView.readerFragment.doSearch();
				popEventBubble();
				break;
			case "openReaderMenu":
				readerView.readerFragment.openReaderMenu(v);
				popEventBubble();
				break;
			case "showTutorial":
				readerView.readerFragment.toggleTutorial(true);
				popEventBubble();
				break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Builds the address that serves a template: a plain id goes into the API path, while an id
	// starting with "http" is used as is. Missing width and height are added as 0. The account id
	// (only when non-empty), the package name and the app version are appended, or substituted for
	// their {ACCOUNT_ID}, {PACKAGE_NAME} and {VERSIONID} placeholders when the parameter is
	// already present. Any error returns an empty string.
	protected String getViewUrl(String viewId)
	{
		String viewIdPath = "";

		try
		{
			viewIdPath = viewMaker.fragment.getString(R.string.dns_root) + "/API/get_sub_project.aspx?viewid=" + viewId + "&appid=" + viewMaker.fragment.getString(R.string.config_appId);

			if(viewId != null && viewId.startsWith("http"))
			{
				viewIdPath = viewId;
			}

			if(!viewIdPath.contains("width="))
			{
				viewIdPath += "&width=0";
			}

			if(!viewIdPath.contains("height="))
			{
				viewIdPath += "&height=0";
			}

			if(!viewMaker.fragment.application.getAccountId().equals(""))
			{
				if(!viewIdPath.contains("&uuid="))
				{
					viewIdPath += "&uuid=" + viewMaker.fragment.application.getAccountId();
				}
				else
				{
					viewIdPath = viewIdPath.replace("{ACCOUNT_ID}", viewMaker.fragment.application.getAccountId());
				}
			}

			if(!viewIdPath.contains("android="))
			{
				viewIdPath += "&android=" + viewMaker.fragment.application.getPackageName();
			}
			else
			{
				viewIdPath = viewIdPath.replace("{PACKAGE_NAME}", viewMaker.fragment.application.getPackageName());
			}

			if(!viewIdPath.contains("&versionid="))
			{
				viewIdPath += "&versionid=" + StaticUtils.getAppVersion(viewMaker.fragment.getActivity());
			}
			else
			{
				viewIdPath = viewIdPath.replace("{VERSIONID}", StaticUtils.getAppVersion(viewMaker.fragment.getActivity()));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

			viewIdPath = "";
		}

		return viewIdPath;
	}

	// Returns the first value found for param across the trigger's events in list order, or ""
	// when the configuration, the trigger or the param is missing.
	public String getEventParam(ViewConfiguration viewConfiguration, String eventType, String param)
	{
		if(viewConfiguration != null)
		{
			try
			{
				ArrayList<Event> events = viewConfiguration.events.get(eventType);
				if(events != null)
				{
					if(events.size() > 0)
					{
						for(Event event : events)
						{
							if(event.params != null)
							{
								Set<Map.Entry<String, String>> entrySet = event.params.entrySet();
								for (Map.Entry<String, String> entry : entrySet)
								{
									if(entry.getKey().equals(param))
									{
										return entry.getValue();
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return "";
	}

	// Tells every registered rotation listener the current orientation; each one fires onRotate
	// events on its view.
	public void doRotation()
	{
		Set<Map.Entry<Listeners.ActivityRotationListener, String>> entries = rotationListeners.entrySet();

		for (Map.Entry<Listeners.ActivityRotationListener, String> entry : entries)
		{
			Listeners.ActivityRotationListener listener = entry.getKey();
			listener.rotated(viewMaker.isPortrait);
		}
	}

	// Asks before clearing; yes clears the cache and continues the chain, while no or cancel only
	// continue it.
	protected void confirmClearCache()
	{
		try
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						clearCache();
						popEventBubble();

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						popEventBubble();
						break;
					}
				}
			};

			String areYouSure = viewMaker.fragment.getString(R.string.dialogs_clearCache_title);
			String message = viewMaker.fragment.getString(R.string.dialogs_clearCache_message);
			String yes = viewMaker.fragment.getString(R.string.str_yes);
			String no = viewMaker.fragment.getString(R.string.str_no);

			AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
			builder.setTitle(areYouSure).setMessage(message).setPositiveButton(yes, dialogClickListener).setNegativeButton(no, dialogClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					popEventBubble();
				}
			});

			builder.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Deletes the downloaded feeds folder. Then each entry inside every publication folder under
	// pdfs is deleted through the download manager, using the entry's name as the edition guid,
	// before the pdfs folder itself is removed.
	protected void clearCache()
	{
		try
		{
			String pathToFeeds = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath() + "/feeds";
			File feedDirectory = new File(pathToFeeds);

			StaticUtils.deleteRecursive(feedDirectory);

			pathToFeeds = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath() + "/pdfs";
			File publicationFolder = new File(pathToFeeds);

			if(publicationFolder.isDirectory())
			{
				String[] publications = publicationFolder.list();
				if(publications != null && publications.length > 0)
				{
					for(String publication : publications)
					{
						File file = new File(pathToFeeds + "/" + publication);
						if(file.isDirectory())
						{
							String[] editions = file.list();
							if(editions != null && editions.length > 0)
							{
								for(String edition : editions)
								{
									deleteEdition(edition);
								}
							}
						}
					}
				}
			}

			StaticUtils.deleteRecursive(publicationFolder);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Asks before deleting; yes deletes the edition and continues the chain, while no or cancel
	// only continue it.
	protected void confirmDeleteEdition(final String editionGuid)
	{
		try
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						deleteEdition(editionGuid);
						popEventBubble();

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						popEventBubble();
						break;
					}
				}
			};

			String areYouSure = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_title);
			String message = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_message);
			String yes = viewMaker.fragment.getString(R.string.str_yes);
			String no = viewMaker.fragment.getString(R.string.str_no);

			AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
			builder.setTitle(areYouSure).setMessage(message).setPositiveButton(yes, dialogClickListener).setNegativeButton(no, dialogClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					popEventBubble();
				}
			});
			builder.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Delegates to the application's download manager; any failure is printed and ignored.
	protected void deleteEdition(String editionGuid)
	{
		try
		{
			viewMaker.fragment.application.getDownloadManager().deleteEdition(editionGuid);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
