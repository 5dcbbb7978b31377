// Stand-in for the image hosting server that BriviniaPic.GREET_URL names: a small HTTP server on this
// machine. GET /imagehosting/upload answers the address to post to (on itself); a multipart/form-data
// POST there keeps the file part and answers the address that then serves its bytes.
package org.brivinia.android.imageuploader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageHostingServer {

	private static final Charset BYTES = Charset.forName("ISO-8859-1");

	private final HttpServer server;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	public ImageHostingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/imagehosting/upload", exchange -> answer(exchange, 200, address(exchange, "/imagehosting/post").getBytes(BYTES)));
		server.createContext("/imagehosting/post", this::post);
		server.createContext("/imagehosting/images/", exchange -> {
			byte[] image = images.get(exchange.getRequestURI().getPath());
			answer(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void post(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
			answer(exchange, 400, new byte[0]);
			return;
		}
		String body = new String(read(exchange.getRequestBody()), BYTES);
		String delimiter = Pattern.quote("--" + boundary.group(1));
		Matcher file = Pattern.compile(delimiter + "\r\nContent-Disposition: form-data; name=\"[^\"]*\"; filename=\"([^\"]*)\"\r\n"
				+ "(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n(?=" + delimiter + ")", Pattern.DOTALL).matcher(body);
		if (!file.find()) {
			answer(exchange, 400, new byte[0]);
			return;
		}
		String path = "/imagehosting/images/" + (images.size() + 1) + "/" + file.group(1);
		images.put(path, file.group(2).getBytes(BYTES));
		answer(exchange, 200, address(exchange, path).getBytes(BYTES));
	}

	private static String address(HttpExchange exchange, String path) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
