package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A server on a free port that sends its file at /file, chunked (without its length) or with it, or breaks off halfway through. */
public class FileServer {
	private final HttpServer server;
	public volatile boolean breaks;
	public volatile boolean sendsLength;

	public FileServer(byte[] file) throws IOException {
		// Port 0 takes a free port (see url()), and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			// For HttpServer a length of 0 means a chunked body. An empty file with sendsLength
			// set is therefore still sent chunked.
			exchange.sendResponseHeaders(200, sendsLength ? file.length : 0);
			OutputStream out = exchange.getResponseBody();
			// When breaks is set, only half is sent: 3000 of 6000 bytes.
			out.write(file, 0, breaks ? file.length / 2 : file.length);
			out.flush();
			if (breaks) {
				throw new IOException("connection lost"); // the connection closes before the end of the file
			}
			out.close();
		});
		server.start();
	}

	public static byte[] file(int length) {
		byte[] file = new byte[length];
		for (int i = 0; i < length; i++) {
			// The cast wraps, so byte 256 is 0 again and the pattern repeats every 256 bytes.
			file[i] = (byte) i;
		}
		return file;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
