// Replacement of the app's OA server, for tests and local runs: the JDK's HTTP server on port 80 of
// the address rest.oa-app.example resolves to, answering every host name of the app (stubs/hosts).
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class OaServer {
	private static final String OWNER = "oaserver.owner";

	/** Starts the server once per JVM; a server already bound by this JVM is reused and serves this loader's data. */
	public static synchronized void start() throws IOException {
		String me = OaServer.class.getClassLoader().toString() + "@" + System.identityHashCode(OaServer.class);
		if (me.equals(System.getProperty(OWNER))) return;
		synchronized (Data.class) {
			if (Data.users.isEmpty()) Data.reset();
		}
		Object shared = System.getProperties().get("oaserver.http");
		HttpServer http;
		if (shared instanceof HttpServer) {
			http = (HttpServer) shared;
			http.removeContext("/");
		} else {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("rest.oa-app.example"), 80), 50);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "oaserver");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			System.getProperties().put("oaserver.http", http);
		}
		http.createContext("/", OaServer::handle);
		System.setProperty(OWNER, me);
	}

	/** Puts the data back to the seed (and makes sure the server runs). */
	public static void reset() throws IOException {
		synchronized (Data.class) {
			Data.reset();
		}
		start();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("OA server on " + InetAddress.getByName("rest.oa-app.example").getHostAddress() + ":80");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/pic/")) {
				byte[] img;
				synchronized (Data.class) {
					img = Data.file(path.substring(5));
				}
				if (img == null) send(ex, 404, "text/plain", new byte[0]);
				else send(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
			} else if (path.startsWith("/mobilesoft/") && path.endsWith(".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", Data.apk);
			} else if (path.equals("/check.php") || path.equals("/")) {
				Map<String, byte[]> parts = new HashMap<>();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data")) multipart(type, ex.getRequestBody().readAllBytes(), parts, q);
				Object answer;
				synchronized (Data.class) {
					answer = path.equals("/") ? Api.call(q, parts) : Api.check(q);
				}
				send(ex, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Splits a multipart/form-data body: files go to parts (with "name.filename" in q), text fields to q. */
	static void multipart(String type, byte[] body, Map<String, byte[]> parts, Map<String, String> q) {
		String b = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] sep = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int head = pos + sep.length + 2;
			int next = indexOf(body, sep, head);
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			if (next < 0 || split < 0 || split > next) break;
			String headers = new String(body, head, split - head, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, split + 4, next - 2);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				parts.put(name, data);
				q.put(name + ".filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
			} else {
				q.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] s, int from) {
		outer:
		for (int i = from; i <= a.length - s.length; i++) {
			for (int j = 0; j < s.length; j++) if (a[i + j] != s[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** Tiny JSON writer: Map, List, String, Number, Boolean and null. */
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			sb.append('[');
			for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(v));
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
