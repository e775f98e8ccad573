package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the club's servers, for tests and the start on this machine: one small HTTP
 * server on a free loopback port, holding its data in memory, seeded from data.json beside this
 * folder. Serves the version file and the APK it names (with Range). The operator side, what the
 * club's staff did on the real server, is the public methods below.
 */
public class Backend {

	private final HttpServer server;
	private final JSONObject version;

	private Backend(File dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()),
				StandardCharsets.UTF_8));
		version = data.getJSONObject("version");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/version.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				sendVersion(exchange);
			}
		});
		server.createContext("/carclub.apk", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				sendFile(exchange, apkFile());
			}
		});
		server.start();
	}

	/** Starts a backend seeded from the given data file. */
	public static Backend start(File dataFile) throws IOException, JSONException {
		return new Backend(dataFile);
	}

	/** "host:port", the form the app stores as its server address. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Operator: publishes a new version of the app. */
	public synchronized void publishVersion(int number, String description, int force)
			throws JSONException {
		version.put("version", number).put("description", description).put("force", force);
	}

	public File apkFile() {
		return new File(version.optString("apk"));
	}

	private synchronized void sendVersion(HttpExchange exchange) throws IOException {
		try {
			JSONObject reply = new JSONObject()
					.put("version", version.getInt("version"))
					.put("description", version.getString("description"))
					.put("apk_url", "http://" + address() + "/carclub.apk")
					.put("force", version.getInt("force"));
			send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sends a file, or the part of it that a "Range: bytes=N-" header asks for. */
	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
		}
		byte[] body = new byte[(int) Math.max(0, file.length() - from)];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(from);
			in.readFully(body);
		} finally {
			in.close();
		}
		if (from > 0) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
		}
		send(exchange, from > 0 ? 206 : 200, body);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
