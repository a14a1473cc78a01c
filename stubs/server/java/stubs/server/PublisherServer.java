// Stand-in for the publisher's server (not reachable here): a small HTTP server on localhost that serves the
// sample publisher project under stubs/server/data and does the real work of its POST and query endpoints.
// Requests for the hosts hard-coded in the reader SDK reach it as an HTTP proxy (see Host.useServer).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherServer {
	public static final int PORT = 8765;
	public static final String ROOT = "http://localhost:" + PORT;

	public final File data;
	/** Form posts received, each as its decoded fields, in order. */
	public final List<Map<String, String>> formPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Push registrations: issued id -> token. */
	public final Map<String, String> pushDevices = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Paths (with query) of every request, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger nextPushId = new AtomicInteger(1);
	private HttpServer http;

	public PublisherServer(File data) {
		this.data = data;
	}

	public static File defaultData() {
		File here = new File("stubs/server/data");
		return here.isDirectory() ? here : new File(System.getProperty("basedir", "."), "stubs/server/data");
	}

	public PublisherServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			requests.add(path + (rawQuery == null ? "" : "?" + rawQuery));
			Map<String, String> q = parse(rawQuery);
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			route(ex, path, q);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		switch (path) {
			case "/API/get_project.aspx": json(ex, "project.json"); return;
			case "/API/get_tracking.aspx": json(ex, "tracking.json"); return;
			case "/API/get_reader_menu.aspx": json(ex, "readermenu.json"); return;
			case "/API/get_sub_project.aspx": json(ex, "views/" + safe(q.get("viewid")) + ".json"); return;
			case "/API/get_edition_pages.aspx": json(ex, "editions/" + safe(q.get("eid")) + "/pages.json"); return;
			case "/API/get_purchases.aspx": purchases(ex, q); return;
			case "/API/get_products.aspx": json(ex, "products.json"); return;
			case "/API/get_editions.aspx": editions(ex, q.get("publicationguid")); return;
			case "/API/get_edition_zip.aspx": editionZip(ex, safe(q.get("eid"))); return;
			case "/API/get_splash.aspx": file(ex, new File(data, "images/splash.png")); return;
			case "/API/get_image.aspx":
			case "/get_image.aspx": file(ex, image(q.get("eid"), q.get("pnum"))); return;
			case "/API/mpp_logout.aspx": send(ex, 200, "application/json", bytes("{\"error\":\"0\"}")); return;
			case "/API/form_post.aspx": formPosts.add(q); send(ex, 200, "text/plain", bytes("OK")); return;
			case "/API/push_register.aspx": send(ex, 200, "application/json", bytes("{\"result\":\"ok\"}")); return;
			case "/API/push_api.aspx": pushApi(ex, q); return;
			case "/location_test.txt": json(ex, "geofences.json"); return;
			// the reader SDK's XML (formats: PS_XmlParser, PS_AtexHandler); its full edition PDFs are static/zip/<eid>/edition.pdf
			case "/list_editions_android.aspx": editionsXml(ex, q.get("publicationguid")); return;
			case "/android.aspx": search(ex, q.get("q"), q.get("eid"), "p".equals(q.get("t"))); return;
			case "/links.aspx": xml(ex, "editions/" + safe(q.get("eid")) + "/" + safe(q.get("type")) + "s.xml", "<links/>"); return;
			case "/reader6/get_pxml.aspx": xml(ex, "editions/" + safe(q.get("edid")) + "/atex" + safe(q.get("pnum")) + ".xml", "<page/>"); return;
			default:
		}
		File f = new File(data, "static" + path);
		if (!path.contains("..") && f.isFile()) {
			file(ex, f);
		} else {
			send(ex, 404, "text/plain", bytes("Not found: " + path));
		}
	}

	/** Anonymous: the purchases configuration. With credentials: the login answer from users.json. */
	private void purchases(HttpExchange ex, Map<String, String> q) throws Exception {
		String user = q.get("username");
		if (user == null || user.startsWith("{")) {
			json(ex, "purchases.json");
			return;
		}
		JSONObject answer = new JSONObject(read("purchases.json"));
		JSONObject app = answer.getJSONObject("application");
		JSONArray pubs = new JSONArray();
		app.put("access", false);
		app.put("enddate", "");
		JSONArray users = new JSONArray(read("users.json"));
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("username").equals(user) && u.getString("password").equals(q.get("password"))) {
				app.put("access", true);
				app.put("enddate", u.optString("enddate"));
				JSONArray granted = u.getJSONArray("publications");
				for (int p = 0; p < granted.length(); p++) {
					pubs.put(new JSONObject().put("publicationguid", granted.getString(p)).put("loggedin", true));
				}
			}
		}
		answer.put("publications", pubs);
		send(ex, 200, "application/json", bytes(answer.toString()));
	}

	/** The maker's push API: registering a token issues an id; unregistering an issued id forgets it. */
	private void pushApi(HttpExchange ex, Map<String, String> q) throws IOException {
		if ("register".equals(q.get("action"))) {
			String id = String.valueOf(nextPushId.getAndIncrement());
			pushDevices.put(id, q.get("token"));
			send(ex, 200, "application/json", bytes("{\"id\":\"" + id + "\"}"));
		} else if (pushDevices.remove(q.get("token")) != null) {
			send(ex, 200, "application/json", bytes("{\"result\":\"ok\"}"));
		} else {
			send(ex, 404, "text/plain", bytes("Unknown device"));
		}
	}

	/** The editions of a publication, as the app's JSON list. */
	private void editions(HttpExchange ex, String pub) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray all = new JSONArray(read("editions.json"));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("publicationguid").equals(pub)) {
				list.put(all.getJSONObject(i));
			}
		}
		send(ex, 200, "application/json", bytes(new JSONObject().put("Data", list).toString()));
	}

	/** The editions of a publication as the reader SDK's XML: one element per edition, its JSON fields as attributes. */
	private void editionsXml(HttpExchange ex, String pub) throws Exception {
		StringBuilder x = new StringBuilder("<editions>");
		for (JSONObject e : editionsOf(pub)) {
			x.append("<edition");
			for (Iterator<String> k = e.keys(); k.hasNext(); ) {
				String key = k.next();
				x.append(' ').append(key).append("=\"").append(escape(e.getString(key))).append('"');
			}
			x.append("/>");
		}
		send(ex, 200, "text/xml", bytes(x.append("</editions>").toString()));
	}

	/** Search of the page texts (editions/<eid>/text.txt, a line a page) of the edition, or of its publication's editions. */
	private void search(HttpExchange ex, String term, String eid, boolean publication) throws Exception {
		StringBuilder x = new StringBuilder();
		int count = 0;
		for (JSONObject e : editionsOf(pubOf(eid))) {
			String id = e.getString("editionguid");
			File text = new File(data, "editions/" + id + "/text.txt");
			if (!(publication || id.equals(eid)) || !text.isFile() || term.isEmpty()) continue;
			List<String> pages = Files.readAllLines(text.toPath(), StandardCharsets.UTF_8);
			for (int p = 0; p < pages.size(); p++) {
				String page = pages.get(p);
				int at = page.toLowerCase().indexOf(term.toLowerCase()), end = at + term.length();
				if (at < 0) continue;
				String summary = page.substring(Math.max(0, at - 60), at) + "<b>" + page.substring(at, end) + "</b>" + page.substring(end, Math.min(page.length(), end + 60));
				x.append("<result eid=\"" + id + "\" pnum=\"" + (p + 1) + "\" name=\"" + escape(e.getString("editionname")) + "\" summary=\"" + escape(summary) + "\"/>");
				count++;
			}
		}
		send(ex, 200, "text/xml", bytes("<results count=\"" + count + "\">" + x + "</results>"));
	}

	/** The editions in editions.json of a publication (all when null), in its order (newest first). */
	private List<JSONObject> editionsOf(String pub) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = new JSONArray(read("editions.json"));
		for (int i = 0; i < all.length(); i++) {
			if (pub == null || all.getJSONObject(i).getString("publicationguid").equals(pub)) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	private String pubOf(String eid) throws Exception {
		for (JSONObject e : editionsOf(null)) {
			if (e.getString("editionguid").equals(eid)) return e.getString("publicationguid");
		}
		return null;
	}

	private void xml(HttpExchange ex, String name, String empty) throws IOException {
		send(ex, 200, "text/xml", bytes(new File(data, name).isFile() ? read(name) : empty));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The edition's page PDFs in one zip, each named md5 of its URL as in pages.json. */
	private void editionZip(HttpExchange ex, String eid) throws Exception {
		Matcher m = Pattern.compile("\"pdf\"\\s*:\\s*\"([^\"]+)\"").matcher(read("editions/" + eid + "/pages.json"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			while (m.find()) {
				String url = m.group(1).replace("{HOST}", ROOT);
				zip.putNextEntry(new ZipEntry(md5(url)));
				zip.write(Files.readAllBytes(new File(data, "static" + url.substring(ROOT.length())).toPath()));
				zip.closeEntry();
			}
		}
		send(ex, 200, "application/zip", out.toByteArray());
	}

	private File image(String eid, String pnum) {
		File page = new File(data, "static/pages/" + safe(eid) + "/" + safe(pnum) + ".png");
		return page.isFile() ? page : new File(data, "images/cover-" + safe(eid) + ".png");
	}

	private void json(HttpExchange ex, String name) throws IOException {
		File f = new File(data, name);
		if (f.isFile()) {
			send(ex, 200, "application/json", bytes(read(name)));
		} else {
			send(ex, 404, "text/plain", bytes("Not found: " + name));
		}
	}

	/** A file, honouring Range and If-Range so that interrupted downloads resume. */
	private void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", bytes("Not found"));
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		if (f.getName().matches(".*\\.(json|xml|html)")) {
			body = bytes(new String(body, StandardCharsets.UTF_8).replace("{HOST}", ROOT));
		}
		String modified = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
				.format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified() / 1000 * 1000), java.time.ZoneOffset.UTC));
		ex.getResponseHeaders().set("Last-Modified", modified);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		// Unlike HTTP range requests in general, If-Range counts here only as an exact string
		// match with the Last-Modified value set above, so an entity tag never matches and the
		// whole file goes out with 200. A Range in any unit other than bytes is likewise ignored.
		if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(modified))) {
			// Only the first position is read, so "bytes=100-199" sends from byte 100 to the end,
			// not to 199, and a list of several ranges is not split. The suffix form "bytes=-500",
			// which HTTP defines as the last 500 bytes, leaves an empty number here. A value with
			// no dash at all fails the substring call. Either way the exception reaches handle,
			// which answers 500.
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			// Where HTTP answers a start at or past the end with 416, this falls through to the
			// full body with 200. For example, "bytes=5000-" on a 4000-byte file sends all 4000
			// bytes.
			if (from < body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				byte[] part = new byte[body.length - from];
				System.arraycopy(body, from, part, 0, part.length);
				send(ex, 206, type(f.getName()), part);
				return;
			}
		}
		send(ex, 200, type(f.getName()), body);
	}

	private static String type(String name) {
		if (name.endsWith(".pdf")) return "application/pdf";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".xml")) return "text/xml";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A data file, with {HOST} standing for this server's root URL. */
	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).replace("{HOST}", ROOT);
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static String safe(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_.-]", "");
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes(s))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
