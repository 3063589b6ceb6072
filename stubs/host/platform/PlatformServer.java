package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for the publisher's platform servers, run on this machine by the tests and the start.
 * One HTTP server on 127.0.0.1, at the port of the GMC2 address in res/xml/configuration.xml; every
 * other address comes from the constants it serves (stubs/data/gmc2.json, where {base} is this
 * server). It keeps every request it receives, so a run can read what arrived.
 */
public final class PlatformServer {
	/** What one request carried: query and form fields together in params. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, String> params, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.headers = headers;
			this.body = body;
		}
	}

	/** The answer to a request. */
	public static final class Response {
		final int status;
		final String contentType;
		final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response json(Object json) {
			return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** A plain placeholder picture in one colour, as "png" or "jpg". */
		public static Response picture(int width, int height, int rgb, String format) throws IOException {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			graphics.setColor(new Color(rgb & 0xFFFFFF));
			graphics.fillRect(0, 0, width, height);
			graphics.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format, out);
			return new Response(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
		}
	}

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	public static final File DATA = new File("stubs/data");
	private static PlatformServer instance;

	public final String base;
	private final HttpServer server;
	private final List<Request> requests = new ArrayList<>();

	/** Starts the server once per process; later calls return the running one. */
	public static synchronized PlatformServer start() throws IOException {
		if (instance == null) {
			instance = new PlatformServer();
		}
		return instance;
	}

	private PlatformServer() throws IOException {
		String configuration = new String(Files.readAllBytes(new File("src/main/res/xml/configuration.xml").toPath()), StandardCharsets.UTF_8);
		Matcher matcher = Pattern.compile("gmc2Url=\"http://127\\.0\\.0\\.1:(\\d+)(/[^\"]*)\"").matcher(configuration);
		if (!matcher.find()) {
			throw new IOException("configuration.xml names no GMC2 address on this machine");
		}
		int port = Integer.parseInt(matcher.group(1));
		base = "http://127.0.0.1:" + port;

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});

		Constants.register(this, matcher.group(2));
		GameInfo.register(this);
		TaskStatement.register(this);
		Push.register(this);
		Banners.register(this);
		SignTokens.register(this);
		Popups.register(this);
		handle("/log/game", ok());
		handle("/log/tracking", ok());

		server.start();
		System.out.println("platform server at " + base);
	}

	private final Map<String, Handler> handlers = new LinkedHashMap<>();

	/** Answers requests whose path starts with the given one; the longest match wins. */
	public void handle(String path, Handler handler) {
		synchronized (handlers) {
			handlers.put(path, handler);
		}
	}

	/** The requests received so far on that path, oldest first. */
	public List<Request> requests(String path) {
		List<Request> result = new ArrayList<>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.path.equals(path)) {
					result.add(request);
				}
			}
		}
		return result;
	}

	/** Waits up to ten seconds for a request on that path that the test has not seen yet. */
	public Request await(String path, int seen) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			List<Request> received = requests(path);
			if (received.size() > seen) {
				return received.get(seen);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no request reached " + path);
	}

	/** A data file of stubs/data with {base} replaced by this server's address. */
	public String data(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).replace("{base}", base);
	}

	private static Handler ok() {
		return new Handler() {
			@Override
			public Response handle(Request request) throws Exception {
				return Response.json(new JSONObject().put("resultCode", 0).put("resultMessage", "success"));
			}
		};
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = read(exchange);
			synchronized (requests) {
				requests.add(request);
			}
			Handler handler = null;
			String match = "";
			synchronized (handlers) {
				for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
					if (request.path.startsWith(entry.getKey()) && entry.getKey().length() > match.length()) {
						match = entry.getKey();
						handler = entry.getValue();
					}
				}
			}
			response = handler == null
					? new Response(404, "text/plain", ("no such address: " + request.path).getBytes(StandardCharsets.UTF_8))
					: handler.handle(request);
			System.out.println("platform <- " + request.method + " " + request.path + " " + request.params + " -> " + response.status);
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}

		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), params);
		}
		return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params,
				exchange.getRequestHeaders(), body.toByteArray());
	}

	private static void parse(String encoded, Map<String, String> params) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}
}
