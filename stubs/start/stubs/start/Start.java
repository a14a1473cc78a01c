// The start (README): starts the server replacement, then the app's launcher activity (or the activity that the
// first argument names, with extras given as key=value) under Robolectric with native graphics, as the device
// would; waits until the screen settles, prints its texts and saves target/screenshot.png.
package stubs.start;

import android.content.Context;
import android.content.Intent;

import java.io.File;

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
			System.out.println("== " + host.top().getClass().getName());
			System.out.print(host.screenText());
			for (Intent i : host.outside) {
				System.out.println("[sent to another app] " + i);
			}
			File out = new File("target/screenshot.png");
			host.screenshot(out);
			System.out.println("screenshot: " + out.getAbsolutePath());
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
