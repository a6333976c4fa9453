/*
 * Stand-in for the ad server, which can't be had here; it is not the real server. For each GET it
 * answers 200 with a small HTML ad made from that request's own parameters (the ad space n, rt when
 * sent, the keywords) with a link in it, sends the ad server's status in the header X-Ad-Status and
 * prints each request's query.
 *
 * Run: java stubs/AdServer.java [port]   (8080 by default, as SERVER_URL in psm.properties)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, port));
		server.start();
		System.out.println("Ad server stand-in on http://localhost:" + port + "/");
	}

	private static void answer(HttpExchange exchange, int port) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + query);
		if (!exchange.getRequestMethod().equals("GET")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> params = parse(query);
		String space = params.getOrDefault("n", "");
		String text = "Ad for space " + space;
		if (params.containsKey("rt")) {
			text += " (" + params.get("rt") + ")";
		}
		if (params.containsKey("keywords")) {
			text += " about " + String.join(", ", params.get("keywords").split("\\|"));
		}
		String link = "http://localhost:" + port + "/click?n=" + URLEncoder.encode(space, StandardCharsets.UTF_8);
		String html = "<html><body><a href=\"" + escape(link) + "\">" + escape(text) + "</a></body></html>";
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.getResponseHeaders().set("X-Ad-Status", "OK");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
