/*
 * Stand-in for the USGS summary feed and the connectivity-check pages, servers that can't be had here.
 * From a GeoJSON file it serves /earthquakes/feed/v1.0/summary/<min>_day.geojson (the features whose
 * magnitude is at least <min>, newest first; a <min> that is no number, such as "all", serves every
 * feature) and /net.html, over http on port 80 and https on port 443 (the certificate in the keystore
 * that -Dfeedserver.keystore names). The app's hostnames reach it through -Djdk.net.hosts.file=hosts.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedServer implements HttpHandler {
	private static final Pattern FEED = Pattern.compile("/earthquakes/feed/v1\\.0/summary/(.+)_day\\.geojson");
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static HttpServer http, https;
	private static File data;

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("feed stand-in serving " + args[0] + " on ports 80 and 443");
	}

	/** Serves the given file, starting the servers if they are not running. */
	public static synchronized void start(File file) throws Exception {
		data = file;
		if (http != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("feedserver.keystore")), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress(80), 0);
		https = secure;
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new FeedServer());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = https = null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher feed = FEED.matcher(path);
		byte[] body;
		int status = 200;
		try {
			if (path.equals("/net.html")) {
				body = "<html><body>online</body></html>".getBytes("UTF-8");
			} else if (feed.matches()) {
				body = select(feed.group(1)).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			} else {
				status = 404;
				body = "not found".getBytes("UTF-8");
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String select(String min) throws Exception {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		JSONArray all = root.getJSONArray("features");
		// Any number works here, so 3_day gives magnitude 3 and above, while USGS publishes only
		// the 1.0, 2.5 and 4.5 levels plus all and significant. A non-number such as significant
		// gives every feature here, where USGS's significant list is shorter.
		double least = min.matches("[0-9.]+") ? Double.parseDouble(min) : Double.NEGATIVE_INFINITY;
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject feature = all.getJSONObject(i);
			double mag = feature.getJSONObject("properties").optDouble("mag", Double.NaN);
			if (mag >= least || least == Double.NEGATIVE_INFINITY) {
				chosen.add(feature);
			}
		}
		Collections.sort(chosen, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				long ta = a.optJSONObject("properties").optLong("time"), tb = b.optJSONObject("properties").optLong("time");
				return ta > tb ? -1 : ta < tb ? 1 : 0;
			}
		});
		root.put("features", new JSONArray(chosen));
		return root.toString();
	}
}
