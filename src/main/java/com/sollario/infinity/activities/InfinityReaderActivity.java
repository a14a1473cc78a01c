/*
 * Hosts the reader screen: onCreate wires the tutorial overlay, reads the edition bundle from the
 * intent and fires a load tracking event, then viewLoaded finds the ReaderView in the built layout
 * and hands it that bundle and its listeners. viewLoaded both compares and passes on the
 * readerBundle that onCreate stored. onDestroy empties the static ClickListeners collections.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.widgets.ReaderView;

public class InfinityReaderActivity extends InfinityActivity{

	protected Bundle readerBundle;
	protected ReaderView readerView;
	protected ImageButton closeButton;
	protected ViewGroup readerTutorial;
	protected Listeners.TutorialClickListener tutorialClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// The reader fragment receives this listener in viewLoaded and calls it to make the
			// tutorial overlay visible.
			tutorialClickListener = new Listeners.TutorialClickListener(){

				@Override
				public void toggleVisibility(boolean state) {
					readerTutorial.setVisibility(View.VISIBLE);
				}
			};

			readerTutorial = (ViewGroup)findViewById(R.id.readerTutorial);
			// Tapping anywhere on the overlay, or on its close button below, hides it with GONE so
			// it takes no layout space.
			readerTutorial.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					readerTutorial.setVisibility(View.GONE);
				}
			});
			closeButton = (ImageButton)readerTutorial.findViewById(R.id.readerTutorial_closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {	

				@Override	
				public void onClick(View v) {		
					readerTutorial.setVisibility(View.GONE);
				}
			});

			Bundle bundle = getIntent().getExtras();
			if(bundle != null){
				// Without a readerBundle extra, readerBundle stays null and no tracking event
				// fires.
				if(bundle.containsKey("readerBundle")){
					readerBundle = bundle.getBundle("readerBundle");

					//Tracking on load of the edition
					if (application.trackingConfigs != null && application.trackingConfigs.size() > 0) {
						// Each config contributes at most one event: its loadDigitalEdition entry,
						// sent only when the provider name matches Google Analytics ignoring case.
						for(TrackingConfig tc : application.trackingConfigs){
							if(tc.events != null && tc.events.size() > 0){
								TrackingEvent event = tc.events.get("loadDigitalEdition");
								if(event != null && tc.provider.equalsIgnoreCase("Google Analytics")){
									TrackingMinion.trackSpecialOnGA(event, readerBundle);
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_reader;
	}

	/**
	 * Empty body, so the inherited rotation-lock step does nothing on the reader screen.
	 */
	@Override
	protected void setRotationLock() {
	}

	@Override
	protected void viewLoaded(View view) {
		super.viewLoaded(view);
		try{
			// The reader is found by the tag equal to application.readerComponentId; any other
			// view type under that tag is ignored.
			View testView = rootView.findViewWithTag(application.readerComponentId);
			if(testView != null){
				if(testView instanceof ReaderView){
					readerView = (ReaderView)testView;

					//Hand the tutorial click listener to the reader fragment
					readerView.readerFragment.tutorialClickListener = tutorialClickListener;
					//If view has already been initialised with the same edition
					if(readerView.readerBundle != null && readerView.readerFragment.edition.editionguid.equalsIgnoreCase(readerBundle.getString("EDITIONGUID",""))){
						//Give the original reader a chance to display the correct information
						readerView.readerFragment.triggerOnValueChangedEvents();
					}else{
						//Initialise the reader from scratch
						readerView.readerBundle = readerBundle;
						// The bundle is stored on the view before updateReader, so a later
						// viewLoaded with an EDITIONGUID that matches ignoring case takes the
						// refresh path instead of reloading.
						readerView.readerFragment.updateReader(readerBundle);
					}

					// Each page tap flips the reader composite's visibility through the template's
					// view maker, the same call made once below after setup.
					readerView.readerFragment.publicPageClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
						}
					};
					
					//Toggle the reader composite's visibility
					templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy(){
		try {
			// The ClickListeners collections are static and outlive this activity, so they are
			// emptied here, each after a null check, before super.onDestroy runs.
			if(ClickListeners.clickListeners != null)
				ClickListeners.clickListeners.clear();
			if(ClickListeners.downClickListeners != null)
				ClickListeners.downClickListeners.clear();
			if(ClickListeners.rightClickListeners != null)
				ClickListeners.rightClickListeners.clear();
			if(ClickListeners.upClickListeners != null)
				ClickListeners.upClickListeners.clear();
			if(ClickListeners.leftClickListeners != null)
				ClickListeners.leftClickListeners.clear();
			
			readerView = null;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	public ReaderView getReaderView(){
		return readerView;
	}
}
