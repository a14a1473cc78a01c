/*
 * Builds an Android view tree from a template of ViewConfiguration objects and keeps it in step
 * with states, feed data, downloads, purchases and form input. loadTemplate takes the
 * configuration under template.rootIdentifier and calls generateView, which recursively creates or
 * reuses views found by tag, sizes them from the portrait or landscape layout, attaches children,
 * parses events, applies the chosen or default state, and then lets updateFeedContent fill lists,
 * scroll views and puzzles. displayFeedContent binds a list of FeedContent to a recycler view or
 * spinner, and updateView rebinds an existing tree to a new item. The helper objects each get this
 * instance as a back reference and share its public maps, such as chosenStates, feedContent,
 * uniqueConfigurations and formFieldViews. template and viewConfigurations must be assigned before
 * loadTemplate, and destroy nulls the helpers.
 */
package com.sollario.infinity.components.viewmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.FeedMinion;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.components.viewmaker.minions.ObjectMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.concurrent.FormPostTask;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.TabViewWidget;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ViewMaker
{
	public static final String TAG = "ViewMaker";

	/**
	 * Supplies rootIdentifier, the key used to find the root configuration in viewConfigurations
	 * and its item data in feedContent.
	 */
	public Template template;
	/**
	 * Multiplier from layout units to pixels, applied together with zoom to positions, sizes,
	 * padding and spinner text size; the default 1 leaves units unchanged.
	 */
	public float screenDensity = 1;
	/**
	 * -1 means unset. loadTemplate resizes rootView only when both screenWidth and screenHeight
	 * are set and isLightBox is true.
	 */
	public int screenWidth = -1;
	public int screenHeight = -1;

	public int orientation;
	/**
	 * Chooses between the portrait and landscape layouts and state maps; each lookup falls back to
	 * the other orientation when the chosen one is null.
	 */
	public boolean isPortrait;

	public String usernameField;
	public String passwordField;

	/**
	 * Root of the tree built by the last loadTemplate; updatePurchasesAndDownloaded searches it by
	 * tag.
	 */
	public View generatedView;
	public com.sollario.infinity.components.Listeners.ReadyListener readyListener;
	public com.sollario.infinity.components.Listeners.RemakeListener remakeListener;
	private Listeners.GetPageLinksListener getPageLinksListener;

	public boolean isLightBox = false;
	/**
	 * Set false at the start of loadTemplate and true only when the load finishes without an
	 * exception; processOnResume fires viewWillAppear events only while it is true.
	 */
	protected boolean isReady = false;
	/**
	 * Extra scale on top of screenDensity. Example: width 100 with zoom 1.5 and density 2 gives
	 * 300 px.
	 */
	public double zoom = 1;
	public long timeStamp = System.currentTimeMillis();

	/**
	 * Bound to the main looper so updateView can post state changes to the UI thread when it is
	 * called from another thread.
	 */
	protected Handler handler;
	
	public BasicFragment fragment;
	public ViewGroup rootView;
	/**
	 * View identifier to the name of the state chosen for it; updateFeedContent falls back to
	 * "default" when an identifier is absent. Cleared at each loadTemplate.
	 */
	public HashMap<String, String> chosenStates;
	/**
	 * Configurations for identifiers missing from viewConfigurations, such as suffixed cell ids
	 * like "title_3"; generateView stores a clone of the configuration here, and updateView caches
	 * the child templates it resolves.
	 */
	public HashMap<String, ViewConfiguration> uniqueConfigurations;
	/**
	 * Item data per view identifier, written by generateView and updateView and read when events,
	 * purchases or downloads need an item's strings.
	 */
	public HashMap<String, FeedContent> feedContent;
	/**
	 * List behind each spinner, keyed by identifier; submitFormEvent reads a spinner's selection
	 * only when an entry exists here.
	 */
	protected HashMap<String, ArrayList<FeedContent>> adapterFeedContent;
	/**
	 * Form field identifier to an array that submitFormEvent reads as parameter name, optional
	 * flag, valid background colour and capture type, in that order. Cleared at each loadTemplate.
	 */
	public HashMap<String, String[]> formFieldViews;
	/**
	 * Template configurations by identifier; loadTemplate reads the root from here, so it must be
	 * filled before loading.
	 */
	public HashMap<String, ViewConfiguration> viewConfigurations;
	/**
	 * One auto-scroll runnable per recycler view, reused so a repeated displayFeedContent removes
	 * the pending loop before posting it again.
	 */
	public HashMap<InfinityRecyclerView, Runnable> autoScrollRunners;
	/**
	 * Pending layout listener per list identifier, kept so a new feed can remove the earlier
	 * listener before adding its own.
	 */
	protected HashMap<String, ViewTreeObserver.OnGlobalLayoutListener> globalLayoutListeners;
	protected ProgressDialog progressDialog;

	protected ImageView backgroundImage;
	/**
	 * Views whose configuration has a viewDidLoad event, added by generateView after their
	 * children and drained by loadTemplate.
	 */
	public Stack<View> viewsDidLoad;

	//Minions
	public DownloadMinion downloadMinion;
	public StateMinion stateMinion;
	public EventMinion eventMinion;
	public FeedMinion feedMinion;
	public ObjectMinion objectMinion;
	
	/**
	 * True only while loadTemplateVerticalFrag's call to loadTemplate runs; it switches on turning
	 * link shapes into PS_Link objects.
	 */
	private boolean launchFromVertical;
	
	/**
	 * Creates the empty shared maps and the helpers, each given this instance as a back reference.
	 * template and viewConfigurations are not set here and must be assigned before loadTemplate.
	 */
	public ViewMaker(BasicFragment templateFragment, ViewGroup rootView)
	{
		handler = new Handler(Looper.getMainLooper());

		fragment = templateFragment;
		this.rootView = rootView;
		chosenStates = new HashMap<String, String>();
		uniqueConfigurations = new HashMap<String, ViewConfiguration>();
		feedContent = new HashMap<String, FeedContent>();
		adapterFeedContent = new HashMap<String, ArrayList<FeedContent>>();
		formFieldViews = new HashMap<String, String[]>();
		autoScrollRunners = new HashMap<InfinityRecyclerView, Runnable>();
		globalLayoutListeners = new HashMap<String, ViewTreeObserver.OnGlobalLayoutListener>();
		viewsDidLoad = new Stack<View>();
		
		downloadMinion = new DownloadMinion(this);
		
		stateMinion = new StateMinion();
		stateMinion.viewMaker = this;

		eventMinion = new EventMinion(this);
		
		feedMinion = new FeedMinion();
		feedMinion.viewMaker = this;

		objectMinion = new ObjectMinion();
		objectMinion.viewMaker = this;
	}

	/**
	 * Loads the template once with launchFromVertical set, so each shape whose first onTouch event
	 * opens a URL is handed to the listener as a PS_Link and removed from the root's children
	 * instead of being drawn. loadTemplate catches its own exceptions, so the flag is reset
	 * afterwards even when the load fails.
	 */
	public void loadTemplateVerticalFrag(Listeners.GetPageLinksListener getPageLinksListener)  
	{
		Log.d("PageLink","load template from vertical fragment.");
		this.getPageLinksListener = getPageLinksListener;
		launchFromVertical = true;
		loadTemplate(false);
		launchFromVertical = false;
	}

	/**
	 * Begins loading the template
	 * 
	 * @param makeNewEachTime
	 *            Ensures new instances of views are created for all unique
	 *            components
	 */
	public void loadTemplate(boolean makeNewEachTime)
	{
		// Order matters: events are cleared, the tree is generated, handed to readyListener,
		// attached to rootView, given a background, viewDidLoad events fire, the light box is
		// sized and purchase and download states are applied. Any exception stops the sequence,
		// leaving isReady false.
		try
		{
			isReady = false;

			eventMinion.clear();

			// With makeNewEachTime the old root is emptied so rebuilt children are not added
			// beside stale ones; without it, generateView finds existing views by tag and reuses
			// them.
			if((generatedView != null) && makeNewEachTime)
			{
				if(generatedView instanceof ViewGroup)
				{
					((ViewGroup) generatedView).removeAllViews();
				}
			}

			//Clear any previously stored states
			chosenStates.clear();
			formFieldViews.clear();

			// If viewConfigurations is unset or lacks the root id, the next statements throw into
			// the catch below and the load stops with isReady false.
			ViewConfiguration rootConfig = viewConfigurations.get(template.rootIdentifier);

			// Only for vertical-reader loads with child templates: each PSLShape child whose first
			// onTouch event is openURL with a non-empty url becomes a link that carries the
			// shape's position, size, colour and opacity.
			if(launchFromVertical && rootConfig.childTemplates != null && rootConfig.childTemplates.size() > 0){
				// Turn shapes that open a URL into link objects for the vertical reader
				ArrayList<PS_Link> psLinksForPage = new ArrayList<PS_Link>();
				Set<Map.Entry<String, ViewConfiguration>> entrySet = rootConfig.childTemplates.entrySet();
				// Keys are collected and removed after the loop, since removing from
				// childTemplates while iterating its entry set would throw
				// ConcurrentModificationException.
				ArrayList<String> keys = new ArrayList<String>();
				for (Map.Entry<String, ViewConfiguration> subViewConf : entrySet) {
					ViewConfiguration svc = subViewConf.getValue();
					// if this is a button (shape)
					if(svc.type.equals("PSLShape")){

						if(svc.events != null && svc.events.size() > 0){
							ArrayList<Event> touchEvents = svc.events.get("onTouch");
							// only the first touch event is checked
							if(touchEvents != null && touchEvents.size() > 0){
								Event touchEvent = touchEvents.get(0);
								if(touchEvent != null){
									if(touchEvent.actionType != null){
										// if the button has open URL event
										if(touchEvent.actionType.equals("openURL")){
											HashMap<String, String> params = touchEvent.params;
											if(params != null){
												String url = params.get("url");
												if(url != null && !url.equals("")){
													PS_Link link = new PS_Link();
													keys.add(subViewConf.getKey());

													// Always uses the portrait layout and the portrait
													// "default" state, whatever the current orientation.
													LayoutConfiguration layoutConfiguration = svc.portraitConfiguration;
													State state = svc.portraitStates.get("default");
													// params is reassigned from the event parameters to
													// the state's compiled bindings, so opacity and
													// colour come from the state rather than the event.
													params = stateMinion.compileBindings(svc, state);
													// Alpha of background.
													String opacityString = params.get("opacity");
													// Alpha of object
													String objOpacityString = params.get("objectOpacity");
													// tran starts fully opaque. Example: opacity "0.8"
													// and objectOpacity "0.5" give min(0.8, 0.5) = 0.5;
													// only objectOpacity "0.5" gives 0.5; neither gives
													// 1.0. A non-numeric value throws and ends the whole
													// load in the outer catch.
													double tran = 1.0;
													// if both, use the smaller/darker value
													if(opacityString != null){
														tran = Double.parseDouble(opacityString);
														if(objOpacityString != null){
															tran = Math.min(tran, Double.parseDouble(objOpacityString) );
														}
													}
													// else if only object opacity, use that
													else if(objOpacityString != null){
														tran = Double.parseDouble(objOpacityString);
													}
													link.tran = tran;
													link.color = params.get("backgroundColor");
													link.url = url;
													{
														link.x = layoutConfiguration.position.x;
														link.y = layoutConfiguration.position.y;
														link.h = layoutConfiguration.position.height;
														link.w = layoutConfiguration.position.width;
														link.desc = "Interactive";
														link.form = false;
													}

													psLinksForPage.add(link);
												} // got a url
											} // has parameters
										} // if action type is open url
									} // if event has action type
								} // if touch event (on touch) exists
							} // if touch events (exists)
						} // if (any of) events exist
					} // if shape
				}

				psLinksForPage.trimToSize();
				// Hand the collected links to the listener
				getPageLinksListener.gotLinkObjects(psLinksForPage);

				// remove the children that were turned into links
				keys.trimToSize();
				// Removing these children changes rootConfig itself, so generateView below and any
				// later load of the same configuration no longer see the converted shapes.
				for (String key : keys) {
					rootConfig.childTemplates.remove(key);
				}
			}

			// load the main views and its sub-views
			generatedView = generateView(rootConfig.identifier, rootConfig, feedContent.get(template.rootIdentifier),
					makeNewEachTime);
			
			// The listener receives the tree before it is attached to rootView and before
			// viewDidLoad events run.
			if(readyListener != null)
			{
				readyListener.viewsGenerated(generatedView);
			}
			
			// generateView may have reused a view already attached under rootView, so the root is
			// added only when it has no parent.
			if(generatedView.getParent() == null && rootView != null)
			{
				rootView.addView(generatedView);
			}

			// A background image is set only when the orientation's URL passes URLUtil.isValidUrl;
			// otherwise an image set by an earlier load stays.
			if(isPortrait)
			{
				if(URLUtil.isValidUrl(rootConfig.portraitBackgroundImage))
				{
					setBackgroundImage(rootConfig.portraitBackgroundImage);
				}
			}
			else
			{
				if(URLUtil.isValidUrl(rootConfig.landscapeBackgroundImage))
				{
					setBackgroundImage(rootConfig.landscapeBackgroundImage);
				}
			}

			// Views were pushed after their own children, so children precede parents. Reversing
			// and then popping fires viewDidLoad in that insertion order, children first, and
			// leaves the stack empty for the next load.
			if(viewsDidLoad.size() > 0)
			{
				Collections.reverse(viewsDidLoad);
				
				while(viewsDidLoad.size() > 0)
				{
					View basicView = viewsDidLoad.pop();
					eventMinion.doEvents(basicView, "viewDidLoad");
				}
			}

			// Example: screenWidth 300 and screenHeight 400 at density 2 size rootView to 600 by
			// 800 px, centred in its parent. This needs rootView's layout params to be
			// RelativeLayout ones; other kinds fail the cast and only log a warning.
			if((screenWidth != -1) && (screenHeight != -1) && isLightBox)
			{
				try
				{
					RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
					rl.width = (int) (screenWidth * screenDensity);
					rl.height = (int) (screenHeight * screenDensity);
					rl.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
					rootView.setLayoutParams(rl);
				}
				catch(ClassCastException cce)
				{
					Log.w(TAG, "ClassCastException during attempted LightBox");
				}
			}
			
			// Runs once the whole tree exists, so every configured view inside generatedView can
			// be found by its tag.
			updatePurchasesAndDownloaded();
			
			isReady = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Walks both configuration maps, finds each identifier's view inside generatedView by tag, and
	 * for each view found re-parses its events and then applies purchased and download states.
	 * Identifiers without a view in the tree are skipped, and nothing happens before a tree
	 * exists. Called after loading, after a scroll view is filled and after a recycler list first
	 * lays out.
	 */
	protected void updatePurchasesAndDownloaded()
	{
		try
		{
			if(generatedView != null)
			{
				Set<java.util.Map.Entry<String, ViewConfiguration>> entrySet = viewConfigurations.entrySet();
				for(java.util.Map.Entry<String, ViewConfiguration> entry : entrySet)
				{
					String identifier = entry.getKey();
					View basicView = generatedView.findViewWithTag(identifier);
					ViewConfiguration viewConfiguration = entry.getValue();
					FeedContent itemData = feedContent.get(identifier);

					if((basicView != null) && (viewConfiguration != null))
					{
						if((viewConfiguration.events != null) && (viewConfiguration.events.size() > 0))
						{
							eventMinion.parseEvents(viewConfiguration, basicView, identifier, itemData);
						}
						
						checkPurchased(basicView, viewConfiguration, itemData);
						checkDownloaded(basicView, viewConfiguration, itemData);
					}
				}
				
				// Second pass covers the per-instance configurations, such as suffixed cell ids,
				// that are not in viewConfigurations.
				entrySet = uniqueConfigurations.entrySet();
				for(java.util.Map.Entry<String, ViewConfiguration> entry : entrySet)
				{
					String identifier = entry.getKey();
					View basicView = generatedView.findViewWithTag(identifier);
					ViewConfiguration viewConfiguration = entry.getValue();
					FeedContent itemData = feedContent.get(identifier);

					if((basicView != null) && (viewConfiguration != null))
					{
						if((viewConfiguration.events != null) && (viewConfiguration.events.size() > 0))
						{
							eventMinion.parseEvents(viewConfiguration, basicView, identifier, itemData);
						}
						
						checkPurchased(basicView, viewConfiguration, itemData);
						checkDownloaded(basicView, viewConfiguration, itemData);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creates one full-size ImageView the first time and reuses it on later calls; it is stretched
	 * with FIT_XY and loaded through the state helper. The generated view's background is made
	 * transparent so the image shows through. Throws into the catch if called before generatedView
	 * exists.
	 */
	protected void setBackgroundImage(String imageUrl)
	{
		try
		{
			if(backgroundImage == null)
			{
				backgroundImage = new ImageView(fragment.getActivity());
				// Index 0 puts the image behind the generated tree in drawing order.
				rootView.addView(backgroundImage, 0);
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			backgroundImage.setLayoutParams(params);
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
			stateMinion.loadRemoteImage(backgroundImage, imageUrl);
			generatedView.setBackgroundColor(Color.TRANSPARENT);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Generates a view with assigned tag
	 * 
	 * @param viewIdentifier
	 *            The target to use for obtaining the layout configuration
	 * @param viewConfiguration
	 *            The passed ViewConfiguration which contains the view's layout configuration
	 * @param itemData
	 *            Optionally assign custom strings
	 * @param makeNewEachTime
	 *            Ensures a a new instance will be created for all unique components
	 * @return The generated basic view
	 */
	@SuppressWarnings("deprecation")
	public View generateView(String viewIdentifier, ViewConfiguration viewConfiguration, FeedContent itemData,
			boolean makeNewEachTime)
	{
		// Returns the view for viewIdentifier, reusing one already tagged with it under rootView
		// unless makeNewEachTime is set. Returns null when rootView is null or when any step
		// throws, for example when neither orientation has a layout configuration.
		try
		{
			// Item data is recorded first so event parsing and state application for this view can
			// look it up; a null item leaves any earlier entry for this identifier in place.
			if(itemData != null)
			{
				feedContent.put(viewIdentifier, itemData);
			}

			if(rootView != null)
			{
				// The reuse lookup searches the whole tree under rootView, so the first view
				// carrying this tag is the one reused.
				View basicView = rootView.findViewWithTag(viewIdentifier);

				LayoutConfiguration layoutConfiguration = null;
				if(isPortrait)
				{
					layoutConfiguration = viewConfiguration.portraitConfiguration;
				}
				else
				{
					layoutConfiguration = viewConfiguration.landscapeConfiguration;
				}

				// If the current orientation has no layout, the other orientation's layout is
				// used; if both are null, reading the position below throws and this method
				// returns null.
				if(layoutConfiguration == null)
				{
					if(isPortrait == false)
					{
						layoutConfiguration = viewConfiguration.portraitConfiguration;
					}
					else
					{
						layoutConfiguration = viewConfiguration.landscapeConfiguration;
					}
				}
				
				HashMap<String, State> states = null;
				if(isPortrait)
				{
					states = viewConfiguration.portraitStates;
				}
				else
				{
					states = viewConfiguration.landscapeStates;
				}

				// Same fallback for states: the other orientation's map is used when the current
				// one is null.
				if(states == null)
				{
					if(isPortrait)
					{
						states = viewConfiguration.landscapeStates;
					}
					else
					{
						states = viewConfiguration.portraitStates;
					}
				}
				
				boolean isHorizontalScroller = false;
				
				// Only the "default" state's scrollHorizontally binding decides whether a leaf
				// PSLScrollView is created as the horizontal variant.
				if(states != null)
				{
					State defaultState = states.get("default");
					
					if(defaultState != null)
					{
						String value = defaultState.bindings.get("scrollHorizontally");
						if(value != null)
						{
							isHorizontalScroller = Boolean.parseBoolean(value);
						}
					}
				}
				
				// Configurations with child views are created through the "PSLViewController" type
				// whatever their own type; leaves use their own type.
				if((basicView == null) || makeNewEachTime)
				{
					if((viewConfiguration.childViews != null) && (viewConfiguration.childViews.size() > 0))
					{
						basicView = objectMinion.getComponentForType("PSLViewController",
								layoutConfiguration);
					}
					else
					{
						if(isHorizontalScroller && viewConfiguration.type.equals("PSLScrollView"))
						{
							basicView = objectMinion.getComponentForType("PSLScrollViewHorizontal", layoutConfiguration);
						}
						else
						{
							basicView = objectMinion.getComponentForType(viewConfiguration.type,
									layoutConfiguration);
						}
					}
					
					// The tag is the key for reuse, event lookups and state updates, so every new
					// view gets it.
					basicView.setTag(viewIdentifier);
				}
				
				// Width and height are rounded while the margins are truncated by the int cast.
				// Example: width 120 at zoom 1 and density 1.5 gives 180 px; y 33 gives 49.5,
				// stored as 49.
				Position pos = layoutConfiguration.position;
				int width = (int) Math.round((pos.width * zoom * screenDensity));
				int height = (int) Math.round((pos.height * zoom * screenDensity));
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.topMargin = (int) (pos.y * zoom * screenDensity);
				lp.leftMargin = (int) (pos.x * zoom * screenDensity);
				basicView.setLayoutParams(lp);
				
				// Padding is applied only when the layout has one, and each side adds that side's
				// border width so content sits inside the border. Example: left padding 4 and left
				// border 2 at density 2 give 12 px.
				if(layoutConfiguration.padding != null)
				{
					Padding padding = layoutConfiguration.padding;

					int l = 0;
					if(layoutConfiguration.leftBorder != null)
					{
						l = layoutConfiguration.leftBorder.width;
					}
					
					int r = 0;
					if(layoutConfiguration.rightBorder != null)
					{
						r = layoutConfiguration.rightBorder.width;
					}
					
					int t = 0;
					if(layoutConfiguration.topBorder != null)
					{
						t = layoutConfiguration.topBorder.width;
					}
					
					int b = 0;
					if(layoutConfiguration.bottomBorder != null)
					{
						b = layoutConfiguration.bottomBorder.width;
					}
					
					int left = (int) ((padding.left + l) * zoom * screenDensity);
					int top = (int) ((padding.top + t) * zoom * screenDensity);
					int right = (int) ((padding.right + r) * zoom * screenDensity);
					int bottom = (int) ((padding.bottom + b) * zoom * screenDensity);

					basicView.setPadding(left, top, right, bottom);
				}

				// Scroll view containers hold one LinearLayout that receives the children; an
				// existing single child is reused and emptied, otherwise a new layout is added.
				// The cast to ViewGroup relies on container types producing a ViewGroup.
				if((viewConfiguration.childViews != null) && (viewConfiguration.childViews.size() > 0))
				{
					ViewGroup parent = ((ViewGroup) basicView);
					
					if(viewConfiguration.type.equals("PSLScrollView") || viewConfiguration.type.equals("PSLScrollViewHorizontal"))
					{
						LinearLayout linearLayout = null;
						
						if(parent.getChildCount() != 1)
						{
							linearLayout = new LinearLayout(basicView.getContext());
							
							if(viewConfiguration.type.equals("PSLScrollView"))
							{
								linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.WRAP_CONTENT));
							}
							else
							{
								linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
							}
							
							parent.addView(linearLayout);
						}
						else
						{
							linearLayout = (LinearLayout) parent.getChildAt(0);
							if(linearLayout.getChildCount() > 0)
							{
								linearLayout.removeAllViews();
							}
						}
						
						parent = linearLayout;
					}
					
					// Children are generated in childViews order, and ids missing from
					// childTemplates are skipped.
					for(String identifier : viewConfiguration.childViews)
					{
						ViewConfiguration childViewConfiguration = viewConfiguration.childTemplates.get(identifier);
						
						if(childViewConfiguration != null)
						{
							String childIdentifier = childViewConfiguration.identifier;
							
							// The suffix from the first underscore on is carried to children so
							// copies for different rows stay distinct. Example: parent "cell_3"
							// and child "title" give "title_3".
							if(viewIdentifier.contains("_"))
							{
								childIdentifier += viewIdentifier
										.substring(viewIdentifier.indexOf("_"));
							}
							
							View childView = generateView(childIdentifier, childViewConfiguration, itemData,
									makeNewEachTime);
							
							// Reused children already have a parent and are not added a second
							// time.
							if((childView != null) && (childView.getParent() == null))
							{
								parent.addView(childView);
							}
						}
					}
				}

				// The state helper decides from the configuration whether this view shows in the
				// current orientation; hidden views use GONE, so they take no space.
				if(stateMinion.checkOrientationVisibility(basicView, viewConfiguration))
				{
					basicView.setVisibility(View.VISIBLE);
				}
				else
				{
					basicView.setVisibility(View.GONE);
				}

				// Identifiers outside the template map are tracked in uniqueConfigurations as
				// clones, and the first clone is kept unless makeNewEachTime replaces it. Template
				// identifiers are re-stored only when forcing new views.
				if(viewConfigurations.containsKey(viewIdentifier) == false)
				{
					if(uniqueConfigurations.containsKey(viewIdentifier) == false)
					{
						uniqueConfigurations.put(viewIdentifier, viewConfiguration.clone());
					}
					else
					{
						if(makeNewEachTime)
						{
							uniqueConfigurations.put(viewIdentifier, viewConfiguration.clone());
						}
					}
				}
				else
				{
					if(makeNewEachTime)
					{
						viewConfigurations.put(viewIdentifier, viewConfiguration);
					}
				}

				if(viewConfiguration.events != null)
				{
					// Events are parsed against the clone when one exists, so per-instance
					// configurations are the ones event handling sees.
					eventMinion.parseEvents(uniqueConfigurations.containsKey(viewIdentifier) ? uniqueConfigurations.get(viewIdentifier) : viewConfiguration, basicView, viewIdentifier, itemData);
				}

				// Tabs are added only when the created view is a TabViewWidget.
				if((viewConfiguration.tabs != null) && (basicView instanceof TabViewWidget))
				{
					TabViewWidget tabViewWidget = (TabViewWidget) basicView;

					for(Tab tab : viewConfiguration.tabs)
					{
						tabViewWidget.addTab(tab);
					}
				}

				HashMap<String, State> currentStateMap = null;

				if(isPortrait)
				{
					currentStateMap = viewConfiguration.portraitStates;
				}
				else
				{
					currentStateMap = viewConfiguration.landscapeStates;
				}

				if(currentStateMap == null)
				{
					if(isPortrait == false)
					{
						currentStateMap = viewConfiguration.portraitStates;
					}
					else
					{
						currentStateMap = viewConfiguration.landscapeStates;
					}
				}

				// The application's default state is applied only when the view has states, and
				// then only when no state was chosen for this identifier or when forcing new
				// views, so a chosen state survives a rebuild without forcing.
				if(currentStateMap != null)
				{
					if(StaticUtils.isNotEmptyOrNull(fragment.application.defaultState))
					{
						if((chosenStates.containsKey(viewIdentifier) == false) || makeNewEachTime)
						{
							stateMinion.updateView(viewIdentifier, fragment.application.defaultState);
						}
					}
				}

				// Runs after events and states are set up, so a feed download or list fill starts
				// from the view's final state.
				updateFeedContent(viewIdentifier, viewConfiguration, basicView, itemData);

				// Added only after the children were generated, which places children before their
				// parent in viewsDidLoad; the contains check keeps a reused view from being queued
				// twice.
				if((viewConfiguration.events != null)
						&& viewConfiguration.events.containsKey("viewDidLoad"))
				{
					if(viewsDidLoad.contains(basicView) == false)
					{
						viewsDidLoad.add(basicView);
					}
				}

				return basicView;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Marks a view purchased in one of two ways. With item strings, only a "state" value of
	 * "purchased" in any case counts. Without them, a downloadIdentifier parameter taken from the
	 * view's events is checked with the application's access test; when several events carry one,
	 * a later match overwrites an earlier one.
	 */
	protected void checkPurchased(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData)
	{
		try
		{
			// The tag must be a String; another tag type throws a ClassCastException that is
			// caught below.
			String identifier = (String) basicView.getTag();

			if((itemData != null) && (itemData.strings != null))
			{
				String state = itemData.strings.get("state");
				if((state != null) && state.equalsIgnoreCase("purchased"))
				{
					stateMinion.updateView(identifier, "purchased");
				}
			}
			else
			{
				String downloadIdentifier = "";

				if(currentViewConfiguration.events != null)
				{
					Set<java.util.Map.Entry<String, ArrayList<Event>>> entrySet = currentViewConfiguration.events
							.entrySet();
					for(java.util.Map.Entry<String, ArrayList<Event>> events : entrySet)
					{
						ArrayList<Event> eventsList = events.getValue();
						for(Event event : eventsList)
						{
							if(event.params != null)
							{
								Set<java.util.Map.Entry<String, String>> paramsEntrySet = event.params.entrySet();
								for(java.util.Map.Entry<String, String> entry : paramsEntrySet)
								{
									if(entry.getKey().equals("downloadIdentifier"))
									{
										downloadIdentifier = entry.getValue();
										break;
									}
								}
							}
						}
					}
				}

				if(downloadIdentifier.equals("") == false)
				{
					boolean isPurchased = fragment.application.isAccessAllowed(null, downloadIdentifier);
					
					if(isPurchased)
					{
						stateMinion.updateView(identifier, "purchased");
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the downloadIdentifier parameter of the DownloadComplete event; an empty value means
	 * there is nothing to check. Downloaded takes precedence over downloading, and in either case
	 * every view registered for that identifier in the download helper's maps gets the state and
	 * its event, followed by this view itself.
	 */
	protected void checkDownloaded(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData)
	{
		try 
		{
			String downloadIdentifier = eventMinion.getEventParam(currentViewConfiguration, "DownloadComplete", "downloadIdentifier");
			
			if(downloadIdentifier.equals("") == false)
			{
				// A value wrapped in percent signs is a placeholder resolved from the item
				// strings. Example: "%editionguid%" reads the key "editionguid".
				if(downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%") && (itemData != null))
				{
					downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%", ""));
				}
				
				boolean isDownloaded = downloadMinion.isDownloadedTarget(downloadIdentifier);
				boolean isDownloading = downloadMinion.isDownloadingTarget(downloadIdentifier);
				
				if(isDownloaded)
				{
					ArrayList<String> targets = downloadMinion.downloadViewMap.get(downloadIdentifier);
					if(targets != null)
					{
						for(String target : targets)
						{
							stateMinion.updateView(target, "downloaded");
							View targetView = rootView.findViewWithTag(target);
							eventMinion.doEvents(targetView, "DownloadComplete");
						}
					}
					
					stateMinion.updateView((String) basicView.getTag(), "downloaded");
					eventMinion.doEvents(basicView, "DownloadComplete");
				}
				else if(isDownloading)
				{
					ArrayList<String> targets = downloadMinion.progressViewMap.get(downloadIdentifier);
					if(targets != null)
					{
						for(String target : targets)
						{
							stateMinion.updateView(target, "downloading");
							View targetView = rootView.findViewWithTag(target);
							eventMinion.doEvents(targetView, "progressUpdate");
						}
					}
					
					stateMinion.updateView((String) basicView.getTag(), "downloading");
					eventMinion.doEvents(basicView, "progressUpdate");
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the view's chosen state, or "default", and then decides how data reaches it: a
	 * PuzzleView loads its url binding, a scroll view with child templates is filled directly, and
	 * any other view with dataUrl and dataRootPath either shows downloads or fetches a feed.
	 */
	public void updateFeedContent(String viewIdentifier, ViewConfiguration viewConfiguration, View basicView,
			FeedContent itemData)
	{
		try
		{
			String chosenStateName = chosenStates.get(viewIdentifier);
			if(chosenStateName == null)
			{
				chosenStateName = "default";
			}
			
			State chosenState = StateMinion.getChosenState(viewConfiguration, chosenStateName, isPortrait);

			if(chosenState != null)
			{
				// State is applied only when the helper's sanity check accepts the view for this
				// configuration; the data steps below run either way.
				if(objectMinion.sanityCheck(viewConfiguration.identifier, basicView))
				{
					stateMinion.applyState(basicView, chosenState, itemData, viewConfiguration);
				}

				if(basicView instanceof PuzzleView)
				{
					// The url binding may be a %key% placeholder, resolved from the item strings
					// only when item data is present.
					String puzzleUrl = StateMinion.getNamedBinding("url", chosenState);
					if(itemData != null)
					{
						if(puzzleUrl.startsWith("%") && puzzleUrl.endsWith("%"))
						{
							puzzleUrl = itemData.strings.get(puzzleUrl.replace("%", ""));
						}
					}

					PuzzleView puzzleView = (PuzzleView) basicView;
					puzzleView.loadPuzzle(puzzleUrl);
				}
				else
				{
					if(viewConfiguration.childTemplates != null)
					{
						if((basicView instanceof ScrollView) || (basicView instanceof HorizontalScrollView))
						{
							loadScrollView(basicView, viewIdentifier, viewConfiguration);
						}
						else
						{
							if(StaticUtils.isNotEmptyOrNull(viewConfiguration.dataUrl))
							{
								if(StaticUtils.isNotEmptyOrNull(viewConfiguration.dataRootPath))
								{
									// "%DOWNLOADS%" is a reserved data URL that lists local
									// downloads instead of fetching a feed.
									if(viewConfiguration.dataUrl.equals("%DOWNLOADS%"))
									{
										displayDownloads(viewConfiguration, viewIdentifier, chosenState,
												basicView);
									}
									else
									{
										if(itemData == null)
										{
											// Without item data, the root's item is used so
											// placeholders in the URL can still be resolved.
											itemData = feedContent.get(template.rootIdentifier);
										}

										String dataUrl = "";
										
										if(viewConfiguration.dataUrl.equals("") || viewConfiguration.dataUrl.equals("http://"))
										{
											Log.e(TAG, "Error - invalid dataUrl [" + viewConfiguration.dataUrl + "]");
										}
										else
										{
											dataUrl = viewConfiguration.dataUrl;

											if(itemData != null)
											{
												// Percent signs are escaped before splitting and
												// restored afterwards so %key% placeholders survive
												// parsing, and each such value is replaced by that
												// item string. Example: "list?id=%guid%&n=5" with
												// guid "ab" gives "list?id=ab&n=5", with parameters
												// in the order of the map from splitQuery.
												Map<String, String> queryArgs = StaticUtils.splitQuery(viewConfiguration.dataUrl.replace("%", "%25"));

												Set<java.util.Map.Entry<String, String>> entrySet = queryArgs.entrySet();
												dataUrl = viewConfiguration.dataUrl.contains("?") ? viewConfiguration.dataUrl.substring(0, viewConfiguration.dataUrl.indexOf("?") + 1) : viewConfiguration.dataUrl;
												for(java.util.Map.Entry<String, String> entry : entrySet)
												{
													String value = entry.getValue().replace("%25", "%");

													if(dataUrl.endsWith("?") == false)
													{
														dataUrl += "&";
													}

													if(value.startsWith("%") && value.endsWith("%"))
													{
														dataUrl += entry.getKey() + "=" + itemData.strings
																.get(value.replace("%", ""));
													}
													else
													{
														dataUrl += entry.getKey() + "=" + value;
													}
												}
											}

											// Product feed URLs under the configured root get a
											// sortBy parameter appended when none is present.
											if(dataUrl.toLowerCase().startsWith(fragment.getString(R.string.dns_root)))
											{
												if(dataUrl.toLowerCase().contains(fragment.getString(R.string.urls_products)))
												{
													if(dataUrl.contains("&sortBy=") == false)
													{
														dataUrl += "&sortBy="
																+ fragment.getString(R.string.suffixes_payments);
													}
												}
											}

											// When offline and the URL has no local file, the list
											// or puzzle shows its not-available message instead of
											// starting a download.
											if((fragment.application.isNetworkAvailable() == false)
													&& (fragment.application.fileExists(dataUrl) == false))
											{
												if(basicView instanceof InfinityRecyclerView)
												{
													InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
													recyclerView.showNotAvailableOffline();
												}
												else if(basicView instanceof PuzzleView)
												{
													PuzzleView puzzleView = (PuzzleView) basicView;
													puzzleView.showNotAvailableOffline();
												}
											}
											else
											{
												feedMinion.downloadFeed(dataUrl, viewIdentifier, viewConfiguration,
														chosenState);
											}
										}
									}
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

	/**
	 * Builds every child template into one LinearLayout inside the scroll view, vertical for a
	 * ScrollView and horizontal otherwise, reusing and emptying an existing single child. Children
	 * are made new each time, without item data, in childTemplates' iteration order. The scroll
	 * then returns to the start and purchase and download states are refreshed.
	 */
	protected void loadScrollView(View basicView, String viewIdentifier, ViewConfiguration viewConfiguration)
	{
		try
		{
			int templatesLength = viewConfiguration.childTemplates.size();
			if(templatesLength > 0)
			{
				ViewGroup scrollView = (ViewGroup) basicView;

				LinearLayout linearLayout = null;

				if(scrollView.getChildCount() != 1)
				{
					linearLayout = new LinearLayout(basicView.getContext());
					linearLayout.setOrientation(basicView instanceof ScrollView ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
					if(viewConfiguration.type.equals("PSLScrollView"))
					{
						linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					else
					{
						linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					
					scrollView.addView(linearLayout);
				}
				else
				{
					linearLayout = (LinearLayout) scrollView.getChildAt(0);
					if(linearLayout.getChildCount() > 0)
					{
						linearLayout.removeAllViews();
					}
				}

				Set<java.util.Map.Entry<String, ViewConfiguration>> entrySet = viewConfiguration.childTemplates
						.entrySet();
				for(java.util.Map.Entry<String, ViewConfiguration> entry : entrySet)
				{
					// This local shadows the generatedView field, which stays unchanged here.
					View generatedView = generateView(entry.getKey(), entry.getValue(), null, true);
					if(generatedView != null)
					{
						linearLayout.addView(generatedView);
					}
				}

				scrollView.scrollTo(0, 0);

				updatePurchasesAndDownloaded();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Turns each downloaded edition into a FeedContent with lowercase keys and a cover image URL,
	 * then hands the list to displayFeedContent. An empty list still goes through and only
	 * produces a warning there; a null result from the data source is logged and nothing is
	 * displayed.
	 */
	public void displayDownloads(ViewConfiguration viewConfiguration, String viewIdentifier, State chosenState,
			View basicView)
	{
		try
		{
			IndexedHashMap<String, PS_EditionModel> downloadedEditions = downloadMinion.editionDataSource
					.getEditions(true);
			if(downloadedEditions != null)
			{
				int length = downloadedEditions.size();
				ArrayList<FeedContent> feedContent = new ArrayList<FeedContent>();

				if(length > 0)
				{
					Set<java.util.Map.Entry<String, PS_EditionModel>> entrySet = downloadedEditions.entrySet();
					for(java.util.Map.Entry<String, PS_EditionModel> entry : entrySet)
					{
						PS_EditionModel edition = entry.getValue();

						FeedContent editionItem = new FeedContent();
						editionItem.strings = new HashMap<String, String>();
						editionItem.strings.put("editionname", edition.name);
						editionItem.strings.put("editionguid", edition.guid);
						editionItem.strings.put("publicationguid", edition.pubGuid);
						editionItem.strings.put("publicationname", edition.pubName);
						editionItem.strings.put("editiondate", edition.date);
						editionItem.strings.put("pagecount", Integer.toString(edition.pageCount));

						// The cover URL template has {EGUID} and {HEIGHT} placeholders; the height
						// is the list's layout height in layout units, not pixels.
						String imageUrl = fragment.getString(R.string.urls_editionCover);
						imageUrl = imageUrl.replace("{EGUID}", edition.guid);

						LayoutConfiguration layoutConfiguration = null;
						if(isPortrait)
						{
							layoutConfiguration = viewConfiguration.portraitConfiguration;
						}
						else
						{
							layoutConfiguration = viewConfiguration.landscapeConfiguration;
						}

						if(layoutConfiguration == null)
						{
							if(isPortrait == false)
							{
								layoutConfiguration = viewConfiguration.portraitConfiguration;
							}
							else
							{
								layoutConfiguration = viewConfiguration.landscapeConfiguration;
							}
						}

						int targetHeight = layoutConfiguration.position.height;
						imageUrl = imageUrl.replace("{HEIGHT}", Integer.toString(targetHeight));

						editionItem.strings.put("imageurl", imageUrl);

						feedContent.add(editionItem);
					}
				}

				displayFeedContent(feedContent, viewConfiguration, viewIdentifier, chosenState, basicView);
			}
			else
			{
				Log.e(TAG, "Downloads are null");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the dialog lazily and only while the fragment is added; later calls reuse it. An
	 * empty title or message is replaced by the downloading text, while null keeps the existing
	 * one. Hiding before any dialog was created ends in the catch below.
	 */
	public void showProgressDialog(boolean show, String title, String message)
	{
		try
		{
			if((progressDialog == null) && (fragment != null) && fragment.isAdded())
			{
				progressDialog = new ProgressDialog(fragment.getActivity());
				
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
			}
			
			if(show)
			{
				if((fragment != null) && fragment.isAdded())
				{
					if(title != null)
					{
						progressDialog.setTitle(title.equals("") ? fragment.getString(R.string.str_downloading) : title);
					}
					
					if(message != null)
					{
						progressDialog.setMessage(message.equals("") ? "Downloading..." : message);
					}
					
					progressDialog.show();
				}
			}
			else
			{
				progressDialog.dismiss();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the progress dialog on the UI thread, running directly when already on the main looper
	 * and posting through the activity otherwise.
	 */
	public void removeProgressView()
	{
		try
		{
			if(Looper.getMainLooper().equals(Looper.myLooper()))
			{
				showProgressDialog(false, "", "");
			}
			else
			{
				fragment.getActivity().runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						showProgressDialog(false, "", "");
					}
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Binds a list of FeedContent to the target view. A recycler view gets a ContentAdapter with
	 * per-row templates, pre-generated cells, a one-shot layout listener and optional auto-scroll;
	 * a spinner gets the items' "Name" strings behind a placeholder row. Ends by popping the event
	 * helper's next bubble and hiding the progress dialog.
	 */
	@SuppressLint("NewApi")
	public void displayFeedContent(ArrayList<FeedContent> downloadedFeedContent, final ViewConfiguration viewConfiguration,
			String viewIdentifier, final State suppliedState, View view)
	{
		try
		{
			if(downloadedFeedContent.size() == 0)
			{
				Log.w(TAG, "Warn - feedContent has 0 items");
			}
			
			View basicView = view;
			
			// With no view passed, the view is found by tag, falling back to the part before the
			// first underscore. Example: "list_2" falls back to "list".
			if((basicView == null) && (rootView != null))
			{
				basicView = rootView.findViewWithTag(viewIdentifier);

				if((basicView == null) && viewIdentifier.contains("_"))
				{
					String tempTarget = viewIdentifier.substring(0, viewIdentifier.indexOf("_"));
					basicView = rootView.findViewWithTag(tempTarget);
				}
			}
			
			if(basicView instanceof InfinityRecyclerView)
			{
				final ContentAdapter adapter = new ContentAdapter();
				adapter.screenDensity = screenDensity;

				// The state's bindings set auto-scroll and item and line spacing; non-numeric
				// spacing values throw into the catch.
				HashMap<String, String> bindings = stateMinion.compileBindings(viewConfiguration, suppliedState);
				if(bindings != null)
				{
					String value = bindings.get("autoscroll");
					if(value != null)
					{
						adapter.autoScroll = Boolean.parseBoolean(value);
					}

					value = bindings.get("minimumInteritemSpacing");
					if(value != null)
					{
						adapter.interItemSpacing = Integer.parseInt(value);
					}

					value = bindings.get("minimumLineSpacing");
					if(value != null)
					{
						adapter.lineSpacing = Integer.parseInt(value);
					}
				}
				
				adapter.items = downloadedFeedContent;
				adapter.templates = viewConfiguration.childTemplates;
				adapter.viewMaker = ViewMaker.this;
				
				final InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
				
				SparseArray<ChildTemplate> nonDefaultTemplates = new SparseArray<ChildTemplate>();
				adapter.nonDefaultTemplates = nonDefaultTemplates;

				// Templates come from the supplied state, else the same-named state in the other
				// orientation, else the current orientation's default state, else the other
				// orientation's default state.
				HashMap<String, ChildTemplate> templates = suppliedState.templates;
				
				if(templates == null)
				{
					State alternateState = null;
					HashMap<String, State> states = null;
					
					if(isPortrait)
					{
						states = viewConfiguration.landscapeStates;
					}
					else
					{
						states = viewConfiguration.portraitStates;
					}

					if(states != null)
					{
						alternateState = states.get(suppliedState.name);
						if(alternateState != null)
						{
							templates = alternateState.templates;
						}
					}
					
					if(templates == null)
					{
						if(isPortrait)
						{
							states = viewConfiguration.portraitStates;
						}
						else
						{
							states = viewConfiguration.landscapeStates;
						}
						
						alternateState = states.get("default");
						
						if(alternateState != null)
						{
							templates = alternateState.templates;
						}

						if(templates == null)
						{
							if(isPortrait)
							{
								states = viewConfiguration.landscapeStates;
							}
							else
							{
								states = viewConfiguration.portraitStates;
							}

							alternateState = states.get("default");
							templates = alternateState.templates;
						}
					}
				}
				
				if(templates != null)
				{
					Set<java.util.Map.Entry<String, ChildTemplate>> entrySet = templates.entrySet();

					for(java.util.Map.Entry<String, ChildTemplate> entry : entrySet)
					{
						ChildTemplate childTemplate = entry.getValue();

						if(childTemplate.isDefault)
						{
							adapter.defaultTemplate = childTemplate;
						}

						// Each rule is evaluated once per row with $ROW replaced by the row index,
						// and rows where it yields 1 are recorded against this template in
						// nonDefaultTemplates; rows with no entry use the default template.
						if(childTemplate.rules != null && childTemplate.rules.size() > 0)
						{
							for(String rule : childTemplate.rules)
							{
								int length = downloadedFeedContent.size();
								for(int i = 0; i < length; i++)
								{
									String testRule = rule;
									testRule = testRule.replace("$ROW", Integer.toString(i));

									Expression expression = new Expression(testRule);
									int result = expression.eval().intValue();

									if(result == 1)
									{
										if(nonDefaultTemplates.get(i) == null)
										{
											nonDefaultTemplates.append(i, childTemplate);
										}
										else
										{
											nonDefaultTemplates.remove(i);
										}
									}
								}
							}
						}
					}

					// Without an isDefault template, the first entry of the templates map is used.
					if(adapter.defaultTemplate == null)
					{
						adapter.defaultTemplate = templates.entrySet().iterator().next().getValue();
					}

					// View types index into existingIds, where 0 is the default template. Example:
					// rows 2 and 5 using template B and row 7 using C give types 1, 1 and 2. A
					// template that does not consume feed data gets an empty FeedContent inserted
					// at its row, shifting later items down by one.
					if(adapter.templates.size() > 1)
					{
						SparseIntArray typeMap = new SparseIntArray();
						int length = adapter.items.size();
						ArrayList<String> existingIds = new ArrayList<String>();
						existingIds.add(adapter.defaultTemplate.id);

						for(int i = 0; i < length; i++)
						{
							ChildTemplate selectedTemplate = nonDefaultTemplates.get(i);
							if(selectedTemplate != null)
							{
								if(existingIds.contains(selectedTemplate.id) == false)
								{
									existingIds.add(selectedTemplate.id);
								}

								int type = existingIds.indexOf(selectedTemplate.id);

								if(selectedTemplate.consumesFeed == false)
								{
									adapter.items.add(i, new FeedContent());
								}

								typeMap.put(i, type);
							}
						}

						adapter.typeMap = typeMap;
					}

					recyclerView.hideNotAvailableOffline();
					
					// Each row's cell is generated with id "<cell id>_<row>" and forced new views,
					// which also records the row's item in feedContent.
					int length = adapter.items.size();
					for(int i = 0; i < length; i++)
					{
						ChildTemplate selectedTemplate = nonDefaultTemplates.get(i);

						if(selectedTemplate == null)
						{
							selectedTemplate = adapter.defaultTemplate;
						}

						ViewConfiguration cellViewConfiguration = adapter.templates.get(selectedTemplate.id);

						String identifier = cellViewConfiguration.identifier + "_"
								+ Integer.toString(i);

						FeedContent feedContent = downloadedFeedContent.get(i);
						generateView(identifier, cellViewConfiguration, feedContent, true);
					}

					// A listener from an earlier fill of this list is removed first, so only the
					// newest state's relayout runs.
					ViewTreeObserver.OnGlobalLayoutListener layoutListener = globalLayoutListeners.get(viewIdentifier);

					if(layoutListener != null)
					{
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
						}
						else
						{
							recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
						}
					}

					// a new listener each time, for this list view and state
					layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout()
						{
							// Waits for a non-zero measured size, since relayoutRecyclerView
							// computes columns from it, then removes itself so the relayout and
							// state refresh run once per fill.
							if((recyclerView.getMeasuredWidth() != 0) && (recyclerView.getMeasuredHeight() != 0))
							{
								relayoutRecyclerView(recyclerView, viewConfiguration, suppliedState);

								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								{
									recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
								else
								{
									recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								
								updatePurchasesAndDownloaded();
							}
						}
					};
					
					globalLayoutListeners.put(viewIdentifier, layoutListener);
					
					recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

					// The adapter is set directly on the main looper and posted to the view
					// otherwise, since views may only be changed on the UI thread.
					if(Looper.getMainLooper().equals(Looper.myLooper()))
					{
						recyclerView.recyclerView.setAdapter(adapter);
					}
					else
					{
						recyclerView.post(new Runnable()
						{
							@Override
							public void run()
							{
								recyclerView.recyclerView.setAdapter(adapter);
							}
						});
					}
					
					// Every 100 ms the list scrolls 20 px along its orientation, 200 px per
					// second; the loop continues only while the layout manager is a
					// LinearLayoutManager, which includes GridLayoutManager.
					if(adapter.autoScroll)
					{
						Runnable runner;
						
						// A known runner has its pending callbacks removed before it is posted
						// again, so one list never runs two loops.
						if(autoScrollRunners.containsKey(recyclerView))
						{
							runner = autoScrollRunners.get(recyclerView);
							recyclerView.removeCallbacks(runner);
						}
						else
						{
							runner = new Runnable()
							{
								@Override
								public void run()
								{
									if(recyclerView != null)
									{
										if(recyclerView.recyclerView.getLayoutManager() instanceof LinearLayoutManager)
										{
											LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.recyclerView.getLayoutManager();
											
											if(layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL)
											{
												recyclerView.recyclerView.scrollBy(20, 0);
											}
											else
											{
												recyclerView.recyclerView.scrollBy(0, 20);
											}
											
											recyclerView.postDelayed(this, 100);
										}
									}
								}
							};
							
							autoScrollRunners.put(recyclerView, runner);
						}

						recyclerView.post(runner);
					}
				}
				else
				{
					Log.e(TAG, "Error - no templates available");
				}
			}
			else if(basicView instanceof Spinner)
			{
				ArrayList<String> adapterContent = new ArrayList<String>();
				
				for(FeedContent feedContent : downloadedFeedContent)
				{
					HashMap<String, String> strings = feedContent.strings;
					adapterContent.add(strings.get("Name"));
				}
				
				// The list is stored so submitFormEvent can tell that this spinner is backed by
				// feed data.
				adapterFeedContent.put(viewIdentifier, downloadedFeedContent);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(basicView.getContext(), android.R.layout.simple_list_item_1, adapterContent);

				Spinner spinner = (Spinner) basicView;
				NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, fragment.application);
				spinner.setAdapter(nothingSelectedSpinnerAdapter);

				// The placeholder comes from the placeHolder binding, else dataCaptureField, else
				// the spinner placeholder resource below; an invalid text colour is only logged.
				if(suppliedState != null)
				{
					nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("placeHolder", suppliedState);
					
					if(nothingSelectedSpinnerAdapter.nothingSelectedText.equals(""))
					{
						nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("dataCaptureField", suppliedState);
					}
					
					String textColour = StateMinion.getNamedBinding("textColor", suppliedState);

					if(textColour.equals("") == false)
					{
						try
						{
							nothingSelectedSpinnerAdapter.nothingSelectedTextColour = Color.parseColor(textColour);
						}
						catch (IllegalArgumentException ex)
						{
							Log.e(TAG, "Invalid text colour: [" + textColour + "]");
						}
					}

					String textSize = StateMinion.getNamedBinding("textSize",
							suppliedState);
					if(StaticUtils.isNotEmptyOrNull(textSize))
					{
						float size = Float.parseFloat(textSize) * screenDensity;

						if(basicView instanceof TextView)
						{
							((TextView) basicView).setTextSize(size);
						}
						else if(basicView instanceof ScrollingTextView)
						{
							((ScrollingTextView) basicView).textView.setTextSize(size);
						}
					}

					String fontName = StateMinion.getNamedBinding("font",
							suppliedState);
					String fontUrl = StateMinion.getNamedBinding("fontURL", suppliedState);
					// A font is loaded when its name contains Arial, or when both a name and a
					// font URL are set.
					if(fontName.contains("Arial") || ((fontName.equals("") == false)
							&& (fontUrl.equals("") == false)))
					{
						FontsMinion.loadFont(spinner, fontName, fontUrl);
					}
					
				}
				
				if(nothingSelectedSpinnerAdapter.nothingSelectedText.equals(""))
				{
					nothingSelectedSpinnerAdapter.nothingSelectedText = fragment.getString(R.string.placeholder_spinner_choose);
				}
			}
			else
			{
				Log.w(TAG, "Warn - feedContent cannot be applied to type: [" + viewConfiguration.type + "][" + basicView + "]");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even when binding failed, so queued events continue after this feed is handled.
			if(eventMinion != null)
			{
				eventMinion.popEventBubble();
			}
		}

		showProgressDialog(false, "", "");
	}

	/**
	 * Chooses the layout manager once the list is measured: PSLTableView gets a
	 * LinearLayoutManager, any other type a GridLayoutManager whose span is how many cells fit
	 * across the width, or down the height when scrolling horizontally. It then refreshes the data
	 * and scrolls back to the first item. Nothing happens for an empty adapter.
	 */
	protected void relayoutRecyclerView(final InfinityRecyclerView recyclerView, ViewConfiguration viewConfiguration, State suppliedState)
	{
		try 
		{
			ContentAdapter adapter = (ContentAdapter) recyclerView.recyclerView.getAdapter();
			int listLength = adapter.getItemCount();
			
			if(listLength > 0)
			{
				boolean isHorizontalScroller = false;
				
				int interItemSpacing = 0;
				int lineSpacing = 0;
				
				HashMap<String, String> bindings = stateMinion.compileBindings(viewConfiguration, suppliedState);
				if(bindings != null)
				{
					String value = bindings.get("scrollHorizontally");
					if(value != null)
					{
						isHorizontalScroller = Boolean.parseBoolean(value);
					}
				}
				
				if(viewConfiguration.type.equalsIgnoreCase("PSLTableView"))
				{
					LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
					
					if(isHorizontalScroller)
					{
						layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
					}
					else
					{
						layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
					}
					
					recyclerView.recyclerView.setLayoutManager(layoutManager);
				}
				else
				{
					adapter.isLandscape = isHorizontalScroller;
					
					int colRowCount = listLength;
					int currentSize = 0;

					int sizeOfSizes = 0;

					int paddingTop = recyclerView.getPaddingTop();
					int paddingBottom = recyclerView.getPaddingBottom();
					int paddingLeft = recyclerView.getPaddingLeft();
					int paddingRight = recyclerView.getPaddingRight();

					int currentWidth = recyclerView.getMeasuredWidth();
					int currentHeight = recyclerView.getMeasuredHeight();
					
					// Count how many cells fit across (or down) the visible area
					for(int i = 0; i <= 1000; i++)
					{
						// Rows past the end of the list have no entry in nonDefaultTemplates and
						// use the default template.
						ChildTemplate selectedTemplate = adapter.nonDefaultTemplates.get(i);

						if(selectedTemplate == null)
						{
							selectedTemplate = adapter.defaultTemplate;
						}
						
						ViewConfiguration cellViewConfiguration = adapter.templates.get(selectedTemplate.id);

						LayoutConfiguration layoutConfiguration = null;
						if(isPortrait)
						{
							layoutConfiguration = cellViewConfiguration.portraitConfiguration;
						}
						else
						{
							layoutConfiguration = cellViewConfiguration.landscapeConfiguration;
						}

						if(layoutConfiguration == null)
						{
							layoutConfiguration = isPortrait ? cellViewConfiguration.landscapeConfiguration : cellViewConfiguration.portraitConfiguration;
						}

						Position pos = layoutConfiguration.position;
						int height = (int) (pos.height * zoom * screenDensity);
						int width = (int) (pos.width * zoom * screenDensity);

						if(isHorizontalScroller == false)
						{
							// Each cell adds its width plus interItemSpacing, capped at the view
							// width; the first index whose running total plus horizontal padding
							// exceeds the width becomes the span. Example: width 1000 px, no
							// padding, 300 px cells give totals 300, 600, 900 and 1200, so i = 3
							// and three columns. If no probe up to index 1000 overflows, the span
							// stays at the item count.
							int termSize = width + interItemSpacing;
							if(width > currentWidth)
							{
								termSize = currentWidth;
							}

							currentSize += termSize;
							
							if(((currentSize + paddingLeft + paddingRight) > currentWidth))
							{
								colRowCount = i;
								sizeOfSizes = currentSize - (termSize + interItemSpacing);
								break;
							}
						}
						else
						{
							// The same count runs on heights, line spacing and vertical padding
							// for horizontal scrollers, giving the number of rows.
							int termSize = height + lineSpacing;
							if(height > currentHeight)
							{
								termSize = currentHeight;
							}
							
							currentSize += termSize;
							
							if(((currentSize + paddingTop + paddingBottom) > currentHeight))
							{
								colRowCount = i;
								sizeOfSizes = currentSize - (termSize + lineSpacing);
								break;
							}
						}
					}

					// A first cell that already overflows gives 0, which is raised to 1 because a
					// grid needs at least one span.
					if(colRowCount < 1)
					{
						Log.w(TAG, "Warn - colRowCount less than 1");
						colRowCount = 1;
					}

					GridLayoutManager gridLayoutManager = new GridLayoutManager(rootView.getContext(), colRowCount);
					
					if(isHorizontalScroller)
					{
						gridLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
					}
					else
					{
						gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
					}
					
					recyclerView.recyclerView.setLayoutManager(gridLayoutManager);
				}
				
				if(recyclerView.recyclerView.getAdapter() != null && recyclerView.recyclerView.getAdapter().getItemCount() > 0)
				{
					recyclerView.recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.recyclerView.smoothScrollToPosition(0);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Rebinds an existing view tree to a new item: applies the chosen or application default
	 * state, directly on the main thread and through handler otherwise, then recurses into
	 * children. Suffixed child tags are renamed to the given position, so "title_2" at position 5
	 * becomes "title_5", while position -1 keeps the tag. Untagged children recurse with a null
	 * configuration.
	 */
	public synchronized void updateView(final View generatedView, final ViewConfiguration viewConfiguration, int position,
			final FeedContent itemData)
	{
		try
		{
			if(viewConfiguration != null)
			{
				String identifier = (String) generatedView.getTag();
				if(objectMinion.sanityCheck(viewConfiguration.identifier, generatedView))
				{
					State defaultState = StateMinion.getChosenState(viewConfiguration,
							fragment.application.defaultState, isPortrait);
					State viewState = defaultState;

					// A state chosen for this identifier overrides the application default.
					if(chosenStates.containsKey(identifier))
					{
						viewState = StateMinion.getChosenState(viewConfiguration, chosenStates.get(identifier), isPortrait);
					}

					if(Looper.getMainLooper().equals(Looper.myLooper()))
					{
						stateMinion.applyState(generatedView, viewState, itemData, viewConfiguration);
					}
					else
					{
						final State state = viewState;
						
						Runnable updateRunner = new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if(stateMinion != null)
									{
										stateMinion.applyState(generatedView, state, itemData, viewConfiguration);
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						};

						handler.post(updateRunner);
					}

					if(generatedView instanceof ViewGroup)
					{
						// ProgressBarTextView is a ViewGroup but is treated as a leaf, so its
						// inner views are not walked.
						if((generatedView instanceof ProgressBarTextView) == false)
						{
							ViewGroup viewGroup = (ViewGroup) generatedView;
							int childCount = viewGroup.getChildCount();

							if(childCount > 0)
							{
								for(int i = 0; i < childCount; i++)
								{
									View childView = viewGroup.getChildAt(i);

									if(childView.getTag() != null)
									{
										String childIdentifier = (String) childView.getTag();

										if(childIdentifier.contains("_"))
										{
											if(position != -1)
											{
												childIdentifier = childIdentifier.split("_")[0]
														+ "_"
														+ Integer.toString(position);
											}
										}

										childView.setTag(childIdentifier);

										// The child configuration comes from uniqueConfigurations,
										// else from the parent's child templates by the id before
										// the underscore, and is then cached under the suffixed
										// id.
										ViewConfiguration childViewConfiguration = uniqueConfigurations.get(childIdentifier);
										if(childViewConfiguration == null)
										{
											childViewConfiguration = viewConfiguration.childTemplates.get(childIdentifier.split("_")[0]);
											uniqueConfigurations.put(childIdentifier, childViewConfiguration);
										}

										updateView(childView, childViewConfiguration, position, itemData);
									}
									else
									{
										updateView(childView, null, position, itemData);
									}
								}
							}
						}
					}

					// Only a non-empty identifier is stored, so untagged views never add entries
					// to feedContent.
					if(StaticUtils.isNotEmptyOrNull(identifier))
					{
						feedContent.put(identifier, itemData);
					}

					if((viewConfiguration.events != null) && (viewConfiguration.events.size() > 0))
					{
						eventMinion.parseEvents(viewConfiguration, generatedView, identifier, itemData);
					}

					// Only download state is refreshed here; purchase state is not rechecked when
					// a view is rebound.
					checkDownloaded(generatedView, viewConfiguration, itemData);
				}
			}
			else
			{
				// Without a configuration the view itself is untouched, and tagged children look
				// up theirs in viewConfigurations and then uniqueConfigurations.
				if(generatedView instanceof ViewGroup)
				{
					if((generatedView instanceof ProgressBarTextView) == false)
					{
						ViewGroup viewGroup = (ViewGroup) generatedView;
						int childCount = viewGroup.getChildCount();

						if(childCount > 0)
						{
							for(int i = 0; i < childCount; i++)
							{
								View childView = viewGroup.getChildAt(i);

								if(childView.getTag() != null)
								{
									String childIdentifier = (String) childView.getTag();
									ViewConfiguration childViewConfiguration = viewConfigurations.get(childIdentifier);
									
									if(childViewConfiguration == null)
									{
										childViewConfiguration = uniqueConfigurations.get(childIdentifier);
									}
									
									updateView(childView, childViewConfiguration, position, itemData);
								}
								else
								{
									updateView(childView, null, position, itemData);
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

	/**
	 * Fires viewWillAppear for each registered identifier still present under rootView, but only
	 * after a completed load, and re-registers the download helper's listener on every call.
	 */
	public synchronized void processOnResume()
	{
		try
		{
			if(isReady)
			{
				int length = eventMinion.viewsThatWillAppear.size();
				
				if(length > 0)
				{
					for(String viewIdentifier : eventMinion.viewsThatWillAppear)
					{
						View basicView = rootView.findViewWithTag(viewIdentifier);

						if(basicView != null)
						{
							eventMinion.doEvents(basicView, "viewWillAppear");
						}
					}
				}
			}

			downloadMinion.setListener();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recursively flips leaf views tagged with a string other than componentId between VISIBLE and
	 * INVISIBLE, and any state other than VISIBLE, including GONE, becomes VISIBLE. ReaderView
	 * subtrees and the reader progress bar are left alone, ViewGroups themselves never change, and
	 * untagged leaves stay as they are.
	 */
	public void toggleVisibility(String componentId, View view)
	{
		try 
		{
			if(view instanceof ReaderView)
			{
				return;
			}
			
			if(view instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup) view;
				
				int length = viewGroup.getChildCount();
				
				for(int i = 0; i < length; i++)
				{
					toggleVisibility(componentId, viewGroup.getChildAt(i));
				}
			}
			else
			{
				if(view.getId() != R.id.readerFragment_progressBar)
				{
					Object tag = view.getTag();
					if((tag != null) && (tag instanceof String))
					{
						String identifier = (String) tag;
						
						if((identifier.equals(componentId) == false))
						{
							if(view.getVisibility() == View.VISIBLE)
							{
								view.setVisibility(View.INVISIBLE);
							}
							else
							{
								view.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads an event list from the "eventsBundle" extra and queues one bubble per event that has a
	 * "target" parameter, resolving the target view by tag and its configuration from either map.
	 * Events without params or target are dropped, and popEventBubble then starts processing the
	 * queue. A null intent ends in the catch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			Bundle extras = data.getExtras();
			
			if(extras != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Event> eventsFromPacket = (ArrayList<Event>) extras.get("eventsBundle");

				for(Event event : eventsFromPacket)
				{
					if(event.params != null)
					{
						String targetId = null;
						Set<java.util.Map.Entry<String, String>> entrySet = event.params.entrySet();
						for(final java.util.Map.Entry<String, String> entry : entrySet)
						{
							if(entry.getKey().equals("target"))
							{
								targetId = entry.getValue();
								break;
							}
						}
						
						if(targetId != null)
						{
							View targetView = rootView.findViewWithTag(targetId);
							ViewConfiguration viewConfiguration = viewConfigurations.get(targetId);

							if(viewConfiguration == null)
							{
								viewConfiguration = uniqueConfigurations.get(targetId);
							}
							
							EventBubble eventBubble = new EventBubble();
							eventBubble.event = event;
							eventBubble.view = targetView;
							eventBubble.identifier = targetId;
							eventBubble.viewConfiguration = viewConfiguration;
							eventMinion.eventBubbles.add(eventBubble);
						}
					}
				}
				
				eventMinion.popEventBubble();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Validates every registered form field, marks each one as passed or failed, and posts all
	 * values URL-encoded only when none failed; otherwise a toast reports incomplete data.
	 * Optional fields always pass, email fields must pass isValidEmail and all others must be
	 * non-empty.
	 */
	public void submitFormEvent()
	{
		try
		{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			Set<java.util.Map.Entry<String, String[]>> entrySet = formFieldViews.entrySet();

			int errorCount = 0;

			for(java.util.Map.Entry<String, String[]> entry : entrySet)
			{
				String identifier = entry.getKey();
				// The array layout is fixed: index 0 is the parameter name, 1 the optional flag, 2
				// the background colour for a valid field and 3 the capture type.
				String paramName = entry.getValue()[0];
				boolean paramOptional = Boolean.parseBoolean(entry.getValue()[1]);
				String backgroundColour = entry.getValue()[2];
				String captureType = entry.getValue()[3];
				String paramValue = "";
				View formView = rootView.findViewWithTag(identifier);

				if(formView instanceof TextView)
				{
					TextView textView = (TextView) formView;
					paramValue = textView.getText().toString();
				}
				else if(formView instanceof Spinner)
				{
					Spinner spinner = (Spinner) formView;

					ArrayList<FeedContent> spinnerContent = adapterFeedContent.get(identifier);

					if(spinnerContent != null)
					{
						Object selectedValue = spinner.getSelectedItem();

						if(selectedValue != null)
						{
							paramValue = (String) selectedValue;
						}
					}
				}

				boolean isValid = false;
				
				if(paramOptional)
				{
					isValid = true;
				}
				else
				{
					if(captureType.equalsIgnoreCase("email"))
					{
						if(StaticUtils.isValidEmail(paramValue))
						{
							isValid = true;
						}
					}
					else
					{
						if(paramValue.equals("") == false)
						{
							isValid = true;
						}
					}
				}
				
				if(isValid)
				{
					params.add(new BasicNameValuePair(paramName, paramValue));

					// Valid plain views get a flat colour; spinners keep their background drawable
					// and are tinted instead. An invalid colour string throws and abandons the
					// whole submission.
					int colour = Color.parseColor(backgroundColour);

					if((formView instanceof Spinner) == false)
					{
						formView.setBackgroundResource(0);
						formView.setBackgroundColor(colour);
					}
					else
					{
						formView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
					}
				}
				else
				{
					// Failed fields are tinted red; a plain view first gets a colourable
					// background resource so the filter has a drawable to act on.
					errorCount++;

					if((formView instanceof Spinner) == false)
					{
						formView.setBackgroundResource(R.drawable.button_colourable);

						formView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
					}
					else
					{
						formView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
					}
				}
			}

			if(errorCount == 0)
			{
				String encodedString = URLEncodedUtils.format(params, "utf-8");

				Log.d(TAG, "UrlEncoded: " + encodedString);

				FormPostTask formPostTask = new FormPostTask();
				formPostTask.encodedString = encodedString;

				String url = fragment.getString(R.string.dns_root) + fragment.getString(R.string.urls_formPost);
				url = url.replace("{APPID}", fragment.getString(R.string.config_appId));
				url = url.replace("{PLATFORMID}", fragment.application.getApplicationPlatform());
				// {RND} becomes a random number from 0 up to 100 written as a double.
				url = url.replace("{RND}", Double.toString(Math.random() * 100));
				formPostTask.urlServer = url;
				formPostTask.completionListener = new com.sollario.infinity.components.Listeners.UploadCompletionListener()
				{
					@Override
					public void uploadResponse(String response)
					{
						Log.d(TAG, "Status response: " + response);
					}
					
					@Override
					public void finished(Boolean success)
					{
						Log.d(TAG, "completed upload");

						try 
						{
							// The callback checks that the fragment is still attached, since the
							// upload finishes later and the screen may be gone by then.
							if((fragment != null) && fragment.isAdded() && (fragment.application != null))
							{
								if(success)
								{
									// A successful post stores showDataCapture as true in the
									// "appSettings" preferences.
									SharedPreferences sharedPreferences = fragment.application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putBoolean("showDataCapture", true);
									editor.commit();
								}
								
								Toast.makeText(fragment.application, fragment.getString(R.string.toasts_thankYouForSubmitting), Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						finally
						{
							// Runs whether or not the upload succeeded, so the event chain waiting
							// on the submission continues.
							eventMinion.popEventBubble();
						}
					}
				};

				formPostTask.execute();
			}
			else
			{
				if((fragment != null) && fragment.isAdded() && (fragment.application != null))
				{
					Toast.makeText(fragment.application,
							fragment.getString(R.string.errors_dataCapture_incomplete),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a fresh view for target and swaps it into targetView's parent at the same index,
	 * giving it targetView's layout params so it keeps the old position and size instead of the
	 * newly computed ones.
	 */
	public void replaceView(String target, ViewConfiguration rootViewConfiguration, View targetView, FeedContent itemData)
	{
		try
		{
			View view = generateView(target, rootViewConfiguration, itemData, true);
			
			ViewGroup.LayoutParams params = targetView.getLayoutParams();
			
			ViewGroup viewGroup = (ViewGroup) targetView.getParent();
			int index = viewGroup.indexOfChild(targetView);
			viewGroup.removeView(targetView);
			viewGroup.addView(view, index);
			view.setLayoutParams(params);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops references to views, helpers, listeners and the fragment; the download helper is
	 * destroyed before it is dropped. Calls made after this reach null fields, and most methods
	 * catch the resulting exception.
	 */
	public void destroy()
	{
		rootView = null;
		generatedView = null;
		downloadMinion.destroy();
		downloadMinion = null;
		stateMinion = null;
		eventMinion = null;
		feedMinion = null;
		objectMinion = null;
		readyListener = null;
		remakeListener = null;
		fragment =  null;
	}
}
