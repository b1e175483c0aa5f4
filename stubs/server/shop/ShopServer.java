/*
 * Stand-in for the shop site's server, which can't be had here. It serves only the endpoints the
 * app's own code POSTs to through HttpUtils.sentPostMethod: register, login and comment. Each body
 * is one URL-encoded text of fields ended by "|"; what it is told is kept in memory while it runs.
 *
 * Start: java stubs/server/shop/ShopServer.java [port] [--closed]   (port 18080 by default, the
 * one R.string.indexurl names; --closed answers every registration with "-1").
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShopServer {
	public static final int PORT = 18080;
	/** Phone to password. */
	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** Article id to its comments, each "Name|text". */
	public final Map<String, List<String>> comments = new ConcurrentHashMap<>();
	public volatile boolean closed;
	private final HttpServer server;

	public ShopServer(int port, boolean closed) throws IOException {
		this.closed = closed;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/reguser.jsp", ex -> reply(ex, register(fields(ex))));
		server.createContext("/logincheck.jsp", ex -> reply(ex, login(fields(ex))));
		server.createContext("/pl.jsp", ex -> reply(ex, comment(fields(ex))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** phone|password|password again|note| */
	private String register(String[] f) {
		if (closed) {
			return "-1";
		}
		return users.putIfAbsent(f[0], f[1]) == null ? "1" : "0";
	}

	/** phone|password| */
	private String login(String[] f) {
		return f.length > 1 && f[1].equals(users.get(f[0])) ? "1" : "0";
	}

	/** Name|article id|text| */
	private String comment(String[] f) {
		comments.computeIfAbsent(f[1], id -> new ArrayList<>()).add(f[0] + "|" + f[2]);
		return "1";
	}

	private static String[] fields(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return URLDecoder.decode(body, StandardCharsets.UTF_8).split("\\|", -1);
	}

	private static void reply(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : PORT;
		new ShopServer(port, List.of(args).contains("--closed"));
		System.out.println("shop server on http://127.0.0.1:" + port + "/");
	}
}
