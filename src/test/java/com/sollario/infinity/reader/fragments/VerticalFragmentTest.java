/*
 * Tests VerticalFragment.loopLayout, which places a view inside a PDF view and sizes it from its
 * template ViewConfiguration at a zoom factor. element() stores a portrait position under an id
 * and tags the view with that same id, which ties each view to its configuration. The ViewMaker is
 * built with null arguments, and its configuration map is filled only with the elements that each
 * test declares.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout of a page's overlay template over its PDF view, at the page's zoom. */
@RunWith(RobolectricTestRunner.class)
public class VerticalFragmentTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ViewMaker generator = new ViewMaker(null, null);
	private final FrameLayout pdfView = new FrameLayout(context);

	{
		// The map must exist before element() puts configurations into it. This initializer runs
		// for each test, because JUnit creates a new instance per test method.
		generator.viewConfigurations = new HashMap<String, ViewConfiguration>();
	}

	@Test
	public void anOverlayWithElementsIsPlacedOverThePage() {
		FrameLayout overlay = element(new FrameLayout(context), "overlay", 0, 0, 420, 594);
		View label = element(new View(context), "label", 0, 0, 160, 60);
		overlay.addView(label);
		// The overlay is expected to end up inside pdfView, while its nested label stays a child
		// of the overlay and is laid out along with it.
		new VerticalFragment().loopLayout(overlay, pdfView, 1, generator, 1);
		assertSame(pdfView, overlay.getParent());
		assertSame(overlay, label.getParent());
		assertEquals(420, overlay.getWidth());
	}

	@Test
	public void anElementAtAnOffsetKeepsItsSize() {
		View label = element(new View(context), "label", 40, 100, 160, 60);
		// A zoom of 2 doubles each value: x 40 becomes left 80, y 100 becomes top 200, width 160
		// becomes 320, and height 60 becomes 120.
		new VerticalFragment().loopLayout(label, pdfView, 1, generator, 2);
		assertEquals(80, label.getLeft());
		assertEquals(200, label.getTop());
		assertEquals(320, label.getWidth());
		assertEquals(120, label.getHeight());
	}

	private <V extends View> V element(V view, String id, int x, int y, int width, int height) {
		ViewConfiguration config = new ViewConfiguration();
		config.portraitConfiguration = new LayoutConfiguration();
		config.portraitConfiguration.position = new Position();
		config.portraitConfiguration.position.x = x;
		config.portraitConfiguration.position.y = y;
		config.portraitConfiguration.position.width = width;
		config.portraitConfiguration.position.height = height;
		generator.viewConfigurations.put(id, config);
		view.setTag(id);
		return view;
	}
}
