/*
 * Asks the application to download templates for two views, one the server has and one it lacks.
 * The test checks that the missing view does not stop the other one from loading. Either listener
 * callback adds one map to result, which ends the wait whichever callback fires.
 */
package com.sollario.infinity.components;

import static org.junit.Assert.assertTrue;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class TemplateDownloaderTest {

	@Test
	public void aViewTheServerLacksIsPassedOverAndTheRestLoad() throws Exception {
		TestServer.start();
		InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
		final ArrayList<HashMap<String, Template>> result = new ArrayList<HashMap<String, Template>>();
		app.downloadMissingTemplates(new Listeners.TemplatesListener() {
			@Override
			public void templatesLoaded(HashMap<String, Template> templates) {
				result.add(templates);
			}

			@Override
			public void errored() {
				// An empty map still ends the wait, leaving the containsKey check to report the
				// error.
				result.add(new HashMap<String, Template>());
			}
		}, "320", "568", new ArrayList<Object>(Arrays.asList("types", "no-such-view")));
		HashMap<String, Template> loaded = Wait.until(() -> result.isEmpty() ? null : result.get(0));
		assertTrue(loaded.containsKey("types"));
	}
}
