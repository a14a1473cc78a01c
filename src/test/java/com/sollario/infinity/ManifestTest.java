/*
 * Checks that, under Robolectric's merged manifest, the application class is InfinityApplication
 * and the package's launcher intent opens MainActivity.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.sollario.infinity.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void launcherIntentOpensMainActivityInTheApplication() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(InfinityApplication.class, app.getClass());
		// This is null when no activity is declared as the launcher, and then the next line fails.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}
}
