// The start (README): starts the server replacement, then the app's launcher activity (or the activity that the
// first argument names, with extras given as key=value) under Robolectric with native graphics and the qualifiers
// of -Dstart.qualifiers, as the device (with one Google account) would; waits until the screen settles, prints its
// texts and saves target/screenshot.png (and the texts and target/screenshot-<n>.png of the screens beneath it).
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PublisherServer server = new PublisherServer(PublisherServer.defaultData()).start();
		Host.useServer();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", ""));
			// The device's Google account, as a phone has one
			shadowOf(AccountManager.get(ctx)).addAccount(new Account("reader@example.com", "com.google"));
			String[] args = System.getProperty("start.args", "").trim().split("\\s+");
			Intent intent;
			if (args[0].isEmpty()) {
				intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			} else {
				intent = new Intent().setClassName(ctx, args[0]);
				for (int i = 1; i < args.length; i++) {
					String[] kv = args[i].split("=", 2);
					intent.putExtra(kv[0], kv[1]);
				}
			}
			Host host = new Host();
			host.start(intent);
			host.settle(60000);
			// Each screen of the stack, the one shown last; the screens beneath it are saved as screenshot-<n>.png
			int n = 0;
			for (Iterator<Host.Entry> it = host.stack.descendingIterator(); it.hasNext(); n++) {
				Activity a = it.next().controller.get();
				File out = new File(it.hasNext() ? "target/screenshot-" + n + ".png" : "target/screenshot.png");
				System.out.println("== " + a.getClass().getName() + (it.hasNext() ? " (beneath)" : ""));
				System.out.print(host.screenText(a));
				host.screenshot(a, out);
				System.out.println("screenshot: " + out.getAbsolutePath());
			}
			for (Intent i : host.outside) {
				System.out.println("[sent to another app] " + i);
			}
		} finally {
			server.stop();
		}
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("start.args", String.join(" ", args));
		}
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
