/*
 * Checks that ViewConfiguration.clone copes with a component whose landscapeStates is null, under
 * plain JUnit without Robolectric.
 */
package com.sollario.infinity.components.objectified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class ViewConfigurationTest {

	// A component with states for one orientation only, as the templates have them.
	@Test
	public void aConfigurationWithStatesForOneOrientationClones() {
		ViewConfiguration config = new ViewConfiguration();
		config.identifier = "box";
		State state = new State();
		state.name = "default";
		state.bindings = new HashMap<String, String>();
		state.bindings.put("text", "Hello");
		config.portraitStates = new HashMap<String, State>();
		config.portraitStates.put("default", state);

		ViewConfiguration copy = config.clone();
		// The copy keeps the portrait state with its binding, and landscapeStates stays null.
		assertEquals("Hello", copy.portraitStates.get("default").bindings.get("text"));
		assertNull(copy.landscapeStates);
	}
}
