package testsupport;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import org.robolectric.RuntimeEnvironment;

import stubs.start.Host;

/** Template screens of the sample project, opened as loadView opens them. */
public class Screens {

	/** The screen of a view id in a new InfinityActivity, after MainActivity's start-up of the image queue. */
	public static Host open(String viewId) throws Exception {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// The image queue must exist before the activity starts, or its screens have no queue to
		// load images through.
		RequestQueueSingleton.getInstance().initalizeQueue(app.getCacheDir().getAbsolutePath());
		Host host = new Host();
		// The viewIdDownload extra picks the template screen to open.
		host.start(new Intent(app, InfinityActivity.class).putExtra("viewIdDownload", viewId));
		host.settle(15000);
		return host;
	}

	/** The view of the top screen that a template component (or a feed row's copy, id_row) made. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Host host, String tag) {
		// Null when no view has the tag. The cast is unchecked, so a wrong T fails at the caller.
		return (T) host.top().getWindow().getDecorView().findViewWithTag(tag);
	}
}
