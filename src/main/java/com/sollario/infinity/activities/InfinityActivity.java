/*
 * Base screen that initialises the Volley queue, locks phones to portrait and works out a portrait
 * width and height in dp. It then builds a TemplateFragment and points it at its template. setup
 * runs createTemplate before updateJSONUrl because the latter writes into the fragment the former
 * created. Subclasses can override the layout, the rotation rule, setup and the handling of the
 * fragment's root view.
 */
package com.sollario.infinity.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;

/**
 * Hosts a TemplateFragment that draws the template named by the intent extras
 */
public class InfinityActivity extends FragmentActivity {

	protected InfinityApplication application;
	protected TemplateFragment templateFragment;
	protected String screenWidth;
	protected String screenHeight;
	protected String jsonUrl;
	protected View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (InfinityApplication) getApplication();
		//Every screen loads its images through the Volley queue, the fake splash check included
		RequestQueueSingleton.getInstance().initalizeQueue(getCacheDir().getAbsolutePath());
		setContentView(getLayout());
		setRotationLock();

		//Portrait size of the screen in dp
		int[] size = StaticUtils.getScreenSize(this);
		float density = StaticUtils.getScreenDensityScale(this);
		// Min and max make the result independent of the current rotation: a 1080×1920 pixel
		// screen at density 3 gives "360" and "640" either way.
		screenWidth = Integer.toString((int) (Math.min(size[0], size[1]) / density));
		screenHeight = Integer.toString((int) (Math.max(size[0], size[1]) / density));

		//A light box brings its own size
		Bundle extras = getIntent().getExtras();
		// Both extras must be present, otherwise the computed size is kept.
		if (extras != null && extras.getString("width") != null && extras.getString("height") != null) {
			screenWidth = extras.getString("width");
			screenHeight = extras.getString("height");
		}

		setup();
	}

	protected int getLayout() {
		return R.layout.activity_infinity;
	}

	protected void setRotationLock() {
		if (!application.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	protected void setup() {
		createTemplate();
		updateJSONUrl();
	}

	public void createTemplate() {
		templateFragment = TemplateFragment.newInstance(getIntent().getExtras());
		// Parsed as a double and truncated, so an extra such as "320.5" becomes 320, while a
		// non-numeric one throws NumberFormatException.
		templateFragment.screenWidth = (int) Double.parseDouble(screenWidth);
		templateFragment.screenHeight = (int) Double.parseDouble(screenHeight);
		templateFragment.viewChangeListener = new Listeners.ViewChangeListener() {
			@Override
			public void onViewChanged() {
			}

			@Override
			public void onViewLoaded(View v) {
				viewLoaded(v);
			}

			@Override
			public void viewIsEmpty() {
				//The root view was removed, so this screen is done
				finish();
			}
		};

		// commit is asynchronous, so updateJSONUrl can still set fields on this fragment object
		// before it is attached.
		getSupportFragmentManager().beginTransaction().replace(R.id.activity_fragmentContainer, templateFragment).commit();
	}

	protected void updateJSONUrl() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String viewId = extras.getString("viewId");
			if (viewId != null) {
				// With a viewId, the template comes from the application's cachedTemplates.
				// Otherwise the viewIdDownload extra becomes both jsonUrl and templateUrl, and it
				// may be null.
				templateFragment.activeTemplate = application.cachedTemplates.get(viewId);
				templateFragment.templateUrl = viewId;
			} else {
				jsonUrl = extras.getString("viewIdDownload");
				templateFragment.templateUrl = jsonUrl;
			}
		}
	}

	protected void viewLoaded(View view) {
		rootView = view;
	}
}
