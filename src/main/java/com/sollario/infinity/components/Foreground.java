/*
 * Treats the app as foreground while any activity is resumed, and reports this through a singleton
 * registered for lifecycle callbacks. A pause starts a 500 ms check and any resume cancels it.
 * Moving between activities, where the next resume follows the pause quickly, therefore sends no
 * background event. Only a pause that no resume follows within the delay does.
 */
package com.sollario.infinity.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole goes to the background or comes back
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public static final long CHECK_DELAY = 500;

	public interface Listener {
		public void onBecameForeground();

		public void onBecameBackground();
	}

	private static Foreground instance;

	private boolean foreground = false;
	private boolean paused = true;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lets a listener add listeners during iteration without a
	 * ConcurrentModificationException.
	 */
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private Runnable check;

	public static Foreground init(Application application) {
		// Registers with the application only on the first call; get returns null until init has
		// run.
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public static Foreground get() {
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		boolean wasBackground = !foreground;
		foreground = true;

		if (check != null)
			handler.removeCallbacks(check);

		if (wasBackground) {
			for (Listener l : listeners) {
				try {
					l.onBecameForeground();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;

		if (check != null)
			handler.removeCallbacks(check);

		handler.postDelayed(check = new Runnable() {
			@Override
			public void run() {
				if (foreground && paused) {
					foreground = false;
					for (Listener l : listeners) {
						try {
							l.onBecameBackground();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
