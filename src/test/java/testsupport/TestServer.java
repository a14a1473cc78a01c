package testsupport;

import stubs.server.PublisherServer;
import stubs.start.Host;

/** The server replacement, started once per test JVM. */
public class TestServer {
	private static PublisherServer server;

	public static synchronized PublisherServer start() throws Exception {
		// One server for the JVM. Host.useServer() runs only when a new server starts, including
		// after stop().
		if (server == null) {
			server = new PublisherServer(PublisherServer.defaultData()).start();
			Host.useServer();
		}
		return server;
	}

	/** Stops the server, for a test of the app without it; the next start() starts it again. */
	public static synchronized void stop() {
		// Stopping when nothing has started does nothing.
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
