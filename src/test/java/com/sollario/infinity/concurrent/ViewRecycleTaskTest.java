/*
 * Runs ViewRecycleTask on a title view for row 1 of the "feeds" screen, using the ViewMaker's
 * state minion, configurations and feed data. It checks that the text colour is set exactly once
 * and on the main thread, and that the row's title text is filled. The TextView subclass records
 * the thread of each setTextColor call.
 */
package com.sollario.infinity.concurrent;

import static com.sollario.infinity.components.viewmaker.ViewMakerTest.maker;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;

import android.os.Looper;
import android.widget.TextView;

import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.start.Host;

@RunWith(RobolectricTestRunner.class)
public class ViewRecycleTaskTest {

	@Test
	public void aRecycledCellGetsItsStateOnTheMainThread() throws Exception {
		Host host = open("feeds");
		ViewMaker maker = maker(host);
		final List<Boolean> onMain = new ArrayList<Boolean>();
		TextView title = new TextView(host.top()) {
			@Override
			public void setTextColor(int color) {
				// Records true when the call runs on the main looper.
				onMain.add(Looper.myLooper() == Looper.getMainLooper());
				super.setTextColor(color);
			}
		};
		title.setTag("ntitle_1");

		ViewRecycleTask task = new ViewRecycleTask();
		task.stateMinion = maker.stateMinion;
		task.uniqueConfigurations = maker.uniqueConfigurations;
		task.chosenStates = new HashMap<String, State>();
		task.feedContent = maker.feedContent;
		task.viewConfiguration = maker.uniqueConfigurations.get("ntitle_1");
		task.itemData = maker.feedContent.get("ntitle_1");
		// Position 1 matches the row in the ntitle_1 tag and its item data.
		task.position = 1;
		// get waits for the background work, and idle then runs whatever it posted to the main
		// thread; exactly one call on the main thread is expected.
		task.execute(title).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true]", onMain.toString());
		assertEquals("City council votes on parks", title.getText().toString());
	}
}
