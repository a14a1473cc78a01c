/*
 * Shows a splash screen that closes on the second of several signals: the delay timer, the
 * application's splash dismiss callback, and the edition download completing or failing. Each
 * signal finishes the activity if canDismiss is already true and otherwise sets it, so the first
 * one only arms the gate.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

public class InfinitySplashscreenActivity extends InfinityActivity {

	protected Handler handler;
	protected Runnable closeMeRunnable;
	protected boolean canDismiss = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		closeMeRunnable = new Runnable(){

			@Override
			public void run() {
				if(canDismiss)
					InfinitySplashscreenActivity.this.finish();

				canDismiss = true;
			}
		};

		//Load edition data
		if(StaticUtils.isNotEmptyOrNull(application.defaultPublication)){
			application.splashListener = new Listeners.SplashListener(){

				@Override
				public void dismiss() {
					if(canDismiss)
						InfinitySplashscreenActivity.this.finish();

					canDismiss = true;					
				}
			};

			application.downloadEditions(new Listeners.EditionsListener() {

				@Override
				public void failed() {
					if(canDismiss)
						InfinitySplashscreenActivity.this.finish();

					canDismiss = true;
				}

				@Override
				public void complete(ArrayList<PS_Edition> editions) {
					if(canDismiss)
						InfinitySplashscreenActivity.this.finish();

					canDismiss = true;
				}
			}, application.defaultPublication);
		}else{
			// With no default publication nothing is downloaded, so the gate starts armed and the
			// first signal closes the screen.
			canDismiss = true;
		}
	}

	@Override
	protected void updateJSONUrl() {
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			jsonUrl = extras.getString("viewIdDownload");
		
		if(jsonUrl != null && jsonUrl.startsWith("http://") && jsonUrl.contains("get_sub_project.aspx")){
			templateFragment.templateUrl = jsonUrl;
		}
	}

	@Override
	protected void viewLoaded(View view){
		super.viewLoaded(view);
		if(application.splashDelay != 0)
			handler.postDelayed(closeMeRunnable, application.splashDelay * 1000);
	}

	@Override
	public void finish(){
		// Clearing splashListener keeps the application from calling dismiss on a finished splash.
		application.splashListener = null;
		super.finish();
	}
}
