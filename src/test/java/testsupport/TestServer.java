package testsupport;

import stubs.server.PublisherServer;
import stubs.start.Host;

/** The server replacement, started once per test JVM. */
public class TestServer {
	private static PublisherServer server;

	public static synchronized PublisherServer start() throws Exception {
		if (server == null) {
			server = new PublisherServer(PublisherServer.defaultData()).start();
			Host.useServer();
		}
		return server;
	}
}
