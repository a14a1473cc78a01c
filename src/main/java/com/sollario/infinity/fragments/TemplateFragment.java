/*
 * Renders a screen from a template through a ViewMaker that draws into the fragment's root view.
 * Callers set either activeTemplate or templateUrl, plus the screen sizes, before
 * onActivityCreated. That step then renders the given template or downloads it through
 * TemplateDownloader, which calls loadTemplate once templates arrive. isLoaded and isRefreshing
 * are shared by both paths to stop overlapping loads. A global layout listener reports an empty
 * root view once loading has finished.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateFragment extends BasicFragment {
	
	public String viewId;
	public Template activeTemplate;
	public String templateUrl;
	public ViewMaker viewMaker;
	protected FeedContent itemData;
	public int orientation;

	public Intent dataPacket;
	/**
	 * Supplied by the caller. They are copied into the ViewMaker and swapped for the downloader in
	 * landscape.
	 */
	public int screenHeight;
	public int screenWidth;
	private boolean isLightBox;
	/**
	 * isLoaded becomes true only after ViewMaker.loadTemplate returns. isRefreshing is true while
	 * a download or render is running.
	 */
	protected boolean isLoaded;
	protected boolean isRefreshing;
	protected boolean isPortrait;
	public Listeners.ViewChangeListener viewChangeListener;

	protected ViewGroup rootView;
	protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	
	public static TemplateFragment newInstance(Bundle extras) {
		TemplateFragment f = new TemplateFragment();
        f.setArguments(extras);
        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on every layout pass, but reports viewIsEmpty only after a finished load left
		// rootView without children.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
					if (isLoaded) {
				        if (viewChangeListener != null) {
				    		if (rootView.getChildCount() == 0) {
								viewChangeListener.viewIsEmpty();
				    		}
				    	}
					}
		    	}
	     };
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// viewMaker is null until onCreateView has run.
		if (this.viewMaker != null) {
			this.viewMaker.processOnResume();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
		this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
       
		Bundle dataPacket = getArguments();
        if (dataPacket != null) {
        	// Arguments are parsed before the ViewMaker exists. itemData is handed over later in
        	// loadTemplate.
        	parseArguements(dataPacket, container.getContext());
        }
        
		this.application = (InfinityApplication)container.getContext().getApplicationContext();
        this.viewMaker = new ViewMaker(this, rootView);
        
        // reload clears isLoaded so that downloadTemplateJson passes its guard and fetches again.
        // refresh redraws the current template without any download.
        this.viewMaker.remakeListener = new Listeners.RemakeListener() {
			@Override
			public void reload() {
				isLoaded = false;
			    downloadTemplateJson();
			}
			
			@Override
			public void refresh() {
				viewMaker.loadTemplate(false);
			}
		};
		
		this.viewMaker.readyListener = new Listeners.ReadyListener() {
			@Override
			public void viewsGenerated(View rootView) {
		    	if (viewChangeListener != null) {
		    		viewChangeListener.onViewLoaded(rootView);
		    	}
			}
		};
		
		return rootView;
	}
	
	protected void parseArguements(Bundle extras, Context context) {
		if (extras != null) {
        	if (extras.containsKey("itemDataBundle")) {
        		this.itemData = (FeedContent) extras.getParcelable("itemDataBundle");
        	}
			// The key's presence alone turns lightbox mode on, and its value is ignored.
			if (extras.containsKey("lightBox")) {
				isLightBox = true;
			}
        }
	}
	
	protected int getLayout() {
		return R.layout.fragment_container;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An already supplied template is preferred over a download. Nothing happens if a load has
		// finished or is still under way.
		if (!isLoaded && !isRefreshing) {
			if (this.activeTemplate != null) {
				loadTemplate();
			} else if (this.templateUrl != null) {
				downloadTemplateJson();
			}
		}
	}

	/**
	 * Needs viewMaker and activeTemplate set. It copies screen and orientation state into the
	 * ViewMaker before rendering, and any exception is only printed, which leaves isRefreshing
	 * true.
	 */
	public void loadTemplate() {
		try {
			if (isAdded()) {
			    isLoaded = false;
			    isRefreshing = true;
			    orientation = getActivity().getResources().getConfiguration().orientation;
			    viewMaker.screenWidth = screenWidth;
			    viewMaker.screenHeight = screenHeight;
			    viewMaker.isLightBox = isLightBox;
			    viewMaker.orientation = orientation;
			    // Only ORIENTATION_PORTRAIT counts as portrait, so square or undefined
			    // orientations are treated as landscape.
			    viewMaker.isPortrait = (orientation != Configuration.ORIENTATION_PORTRAIT)?false:true;
			    viewMaker.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
			   	viewMaker.template = activeTemplate;
			   	viewMaker.viewConfigurations = activeTemplate.viewConfigurations;
			    	// The item data is keyed by the template's root identifier so that the
			    	// ViewMaker can bind it.
			    	if(itemData != null)
			    		viewMaker.feedContent.put(activeTemplate.rootIdentifier, this.itemData);            
				viewMaker.loadTemplate(false);
	
	    		isLoaded = true;
				isRefreshing = false;
				// A fragment that is already resumed gets no further onResume, so the resume step
				// is run here.
				if (isResumed()) {
					viewMaker.processOnResume();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void downloadTemplateJson() {
		try {
			// When a download is already running, a second call only shows a toast.
			if (isAdded() && !isLoaded) {
				if (!isRefreshing) {
					isRefreshing = true;
			    	TemplateDownloader templateDownloader = new TemplateDownloader();
			    	templateDownloader.context = this.getActivity();
			    	templateDownloader.appId = templateDownloader.context.getString(R.string.config_appId);
			    	templateDownloader.platformId = application.getTemplateApplicationPlatform();
			    	templateDownloader.accountId = application.getAccountId();
			    	templateDownloader.packageName = application.getPackageName();
			    	// width and height are always sent in portrait order. For example, landscape
			    	// with screenWidth 1920 and screenHeight 1080 gives width "1080" and height
			    	// "1920", while screenWidth and screenHeight stay "1920" and "1080".
			    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			    		templateDownloader.width = Integer.toString(this.screenWidth);
						templateDownloader.height = Integer.toString(this.screenHeight);
						templateDownloader.screenWidth = templateDownloader.width;
						templateDownloader.screenHeight = templateDownloader.height;
					} else {
						templateDownloader.width = Integer.toString(this.screenHeight);
						templateDownloader.height = Integer.toString(this.screenWidth);
						templateDownloader.screenWidth = templateDownloader.height;
						templateDownloader.screenHeight = templateDownloader.width;
					}
					
					templateDownloader.templatesListener = new Listeners.TemplatesListener() {
						@Override
						public void templatesLoaded(HashMap<String, Template> templates) {
							// Only the first returned template is used. It is also cached in the
							// application under its key.
							Map.Entry<String, Template> entry = templates.entrySet().iterator().next();
							activeTemplate = entry.getValue();
							application.cachedTemplates.put(entry.getKey(), activeTemplate);
							loadTemplate();
						}
						
						@Override
						public void errored() {
							// Clearing the flag lets a later reload try again, while isLoaded
							// stays false.
							isRefreshing = false;
						}
					};
					
					// The template URL is sent as the single id requested.
					ArrayList<Object> viewIds = new ArrayList<Object>();
					viewIds.add(this.templateUrl);
					viewIds.trimToSize();
					templateDownloader.downloadTemplates(viewIds);
				} else {
					Toast.makeText(this.getActivity(), "Already refreshing...", Toast.LENGTH_SHORT).show();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    try {
	    	// Re-renders for the new orientation and then lets the event handler react to the
	    	// rotation. If viewMaker is not yet set, the failure is caught and printed.
	    	viewMaker.isPortrait = (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)?false:true;
	    	orientation = newConfig.orientation;
		    viewMaker.orientation = orientation;
	    	viewMaker.loadTemplate(false);
	    	viewMaker.eventMinion.doRotation();
	    } catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results whose result code, not request code, equals REQUEST_RETURNING_PACKET reach
		// the ViewMaker.
		if (resultCode == Consts.Requests.REQUEST_RETURNING_PACKET) {
			viewMaker.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		// The ViewMaker is destroyed before super.onDestroy, and only if onCreateView created it.
		if (this.viewMaker != null) {
			this.viewMaker.destroy();
		}
		super.onDestroy();
	}
}
