// The host's part of the start, standing in for what Android's activity manager does and Robolectric leaves to
// its caller: starts the activities the app starts, hands their results back when they finish, runs the main
// looper and the background work until the screen settles, and shows what is on the screen.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PublisherServer;

public class Host {
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity parent;
		int requestCode;
	}

	public final Deque<Entry> stack = new ArrayDeque<Entry>();
	/** Intents the app sent to other apps (browser, mail, share ...). */
	public final List<Intent> outside = new ArrayList<Intent>();

	/** Sends the hard-coded hosts of the reader SDK to the server replacement, as an HTTP proxy. */
	public static void useServer() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(PublisherServer.PORT));
	}

	public Activity start(Intent intent) {
		return start(intent, null, -1);
	}

	private Activity start(Intent intent, Activity parent, int requestCode) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Entry e = new Entry();
			e.parent = parent;
			e.requestCode = requestCode;
			stack.push(e);
			e.controller = Robolectric.buildActivity(cls, intent);
			e.controller.setup();
			return e.controller.get();
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/** One move of the host: a finished activity is closed and its result handed back, a started one is started. */
	boolean step() {
		for (Entry e : stack) {
			Activity a = e.controller.get();
			ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null) {
				if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(a.getPackageName())) {
					start(next.intent, a, next.requestCode);
				} else {
					outside.add(next.intent);
				}
				return true;
			}
			if (a.isFinishing()) {
				stack.remove(e);
				e.controller.pause().stop().destroy();
				if (e.parent != null && e.requestCode >= 0 && !e.parent.isFinishing()) {
					ShadowActivity s = shadowOf(a);
					shadowOf(e.parent).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
				}
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper (its clock kept with the real one while the screen changes) and the background work until
	 *  the screen settles: unchanged and idle for 3 s of the looper's clock, so that a timed screen (a splash) ends. */
	public void settle(long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		String last = null;
		int same = 0;
		while (System.currentTimeMillis() < end && same < 30) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean moved = step();
			try {
				Thread.sleep(same == 0 ? 100 : 20);
			} catch (InterruptedException e) {
				return;
			}
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			String now = screenText() + stack.size();
			boolean busy = moved || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			same = (!busy && now.equals(last)) ? same + 1 : 0;
			last = now;
		}
	}

	/** The texts of the visible views of the top activity, and of the dialogs shown over it. */
	public String screenText() {
		return screenText(top());
	}

	public String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		if (a != null) {
			texts(a.getWindow().getDecorView(), sb);
			for (Dialog d : dialogs(a)) {
				sb.append("[dialog]\n");
				texts(d.getWindow().getDecorView(), sb);
			}
		}
		return sb.toString();
	}

	/** The dialogs shown over an activity (made with it as their context), oldest first. */
	private static List<Dialog> dialogs(Activity a) {
		List<Dialog> list = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (c == a && d.isShowing()) {
				list.add(d);
			}
		}
		return list;
	}

	/** The user's touch on the view showing the text on the top screen (its dialogs first), or on the nearest
	 *  clickable view holding it; false when the screen shows no such text. */
	public boolean click(String text) {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : dialogs(top())) {
			roots.add(0, d.getWindow().getDecorView());
		}
		roots.add(top().getWindow().getDecorView());
		for (View root : roots) {
			View v = find(root, text);
			while (v != null && !v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			if (v != null) {
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	private static View find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	public void screenshot(File out) throws Exception {
		screenshot(top(), out);
	}

	public void screenshot(Activity a, File out) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		decor.draw(c);
		for (Dialog d : dialogs(a)) {
			View dv = d.getWindow().getDecorView();
			dv.measure(View.MeasureSpec.makeMeasureSpec(b.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(b.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			c.drawColor(Color.argb(128, 0, 0, 0));
			c.save();
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
