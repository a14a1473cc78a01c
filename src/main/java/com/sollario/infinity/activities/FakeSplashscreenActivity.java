/*
 * Shows a splash image that Volley loads from a URL built from string resources, then installs
 * itself on the application as its UpdateSplashListener. The caller of that listener first sets
 * intervalTime in seconds, then asks for dismissal. The activity finishes that many seconds later.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

/**
 * Shows the splash image while MainActivity loads; MainActivity tells it when to go
 */
public class FakeSplashscreenActivity extends Activity {

	protected InfinityApplication application;
	/**
	 * Created together with the activity on the main thread, so the delayed finish also runs
	 * there.
	 */
	protected Handler handler = new Handler();
	protected int intervalTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (InfinityApplication) getApplication();
		setContentView(R.layout.activity_fakesplash);

		String splashUrl = getString(R.string.urls_fakeSplashScreen);
		splashUrl = splashUrl.replace("{BRANCH}", "live");
		splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
		splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

		NetworkImageView image = (NetworkImageView) findViewById(R.id.fakeSplash_image);
		image.setImageUrl(splashUrl, RequestQueueSingleton.getInstance().getImageLoader());

		application.updateSplashListener = new Listeners.UpdateSplashListener() {
			@Override
			public void updateInterval(int interval) {
				intervalTime = interval;
			}

			@Override
			public void updateDismissFlag(boolean show) {
				if (show) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, intervalTime * 1000);
				}
			}
		};
	}
}
