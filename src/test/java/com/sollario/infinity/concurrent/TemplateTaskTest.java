/*
 * Parses server-style template JSON with TemplateTask.doInBackground on the test thread and
 * inspects the root configuration. The tests check that a collection keeps both its subviews and
 * its cell templates, that a subview given as a bare string yields no template, and that a state
 * without bindings has empty bindings while other states keep theirs.
 */
package com.sollario.infinity.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Templates as the server sends them, parsed as TemplateDownloader has them parsed. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTaskTest {

	/**
	 * Builds one component with a portrait frame of 320 by 100 at 0,0. more is appended just
	 * before the closing brace, so it must begin with a comma.
	 */
	private static String component(String identifier, String type, String more) {
		return "{\"identifier\": \"" + identifier + "\", \"type\": \"" + type + "\", \"showOnPortrait\": true,"
				+ " \"position\": {\"portrait\": {\"x\": 0, \"y\": 0, \"width\": 320, \"height\": 100}}" + more + "}";
	}

	/**
	 * Returns the configuration registered under the template's root identifier.
	 */
	private static ViewConfiguration root(String json) {
		Template template = new TemplateTask().doInBackground(json);
		return template.viewConfigurations.get(template.rootIdentifier);
	}

	@Test
	public void aListWithSubviewsAndCellTemplatesKeepsBoth() {
		ViewConfiguration list = root(component("list", "PSLCollectionView",
				", \"subviews\": [" + component("head", "PSLLabel", "") + "],"
				+ " \"templates\": [{\"id\": \"cell\", \"template\": " + component("cell", "PSLCollectionCell", "") + "}]"));
		// The subview appears in childViews by identifier. Both the subview and the cell template
		// are stored in childTemplates, keyed by identifier and by id respectively.
		assertEquals("head", list.childViews.get(0));
		assertNotNull(list.childTemplates.get("head"));
		assertNotNull(list.childTemplates.get("cell"));
	}

	// TemplateTask hands null to templateFailed, and a template to templateLoaded.
	@Test
	public void aRootThatDoesNotParseGivesNoTemplate() {
		// Here the subview is the bare string "title" rather than a component object, and the
		// whole parse gives null.
		assertNull(new TemplateTask().doInBackground(component("home", "PSLViewController", ", \"subviews\": [\"title\"]")));
	}

	@Test
	public void aStateWithoutBindingsKeepsTheOtherStates() {
		ViewConfiguration box = root(component("box", "PSLShape", ", \"states\": ["
				+ "{\"name\": \"default\", \"orientation\": {\"portrait\": true}},"
				+ "{\"name\": \"selected\", \"orientation\": {\"portrait\": true}, \"bindings\": {\"backgroundColor\": \"#ff0000\"}}]"));
		// A state without bindings gets an empty map, not null, and the selected state still has
		// its colour.
		assertTrue(box.portraitStates.get("default").bindings.isEmpty());
		assertEquals("#ff0000", box.portraitStates.get("selected").bindings.get("backgroundColor"));
	}
}
