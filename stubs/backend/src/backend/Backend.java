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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the club's servers, for tests and the start on this machine: one small HTTP
 * server on a free loopback port, holding its data in memory, seeded from data.json beside this
 * folder. Serves the version file and the APK it names (with Range), the Elgg-style REST calls
 * (one Call per "method", registered by the parts of the backend) and the card and score calls
 * (/soap/<operation>, JSON replies); it starts its own MQTT broker (Broker). The operator side,
 * what the club's staff did on the real server, is the public methods below and those of the
 * parts.
 */
public class Backend {

	/** The path of the Elgg-style REST calls. */
	static final String REST_PATH = "/services/api/rest/json/";

	/** One call: its parameters (query and form body) in, the JSON reply out. */
	interface Call {
		JSONObject answer(Map<String, String> params) throws Exception;
	}

	private final HttpServer server;
	private final JSONObject version;
	/** The seed data, read from data.json. */
	final JSONObject data;
	/** The folder of data.json; pictures and other files lie under it. */
	final File folder;
	/** The members: logins, SMS codes, personal info. */
	public final Members members;
	/** The square: posts, comments, likes. */
	public final Posts posts;
	/** The MQTT broker that logins hand out. */
	public final Broker broker;
	/** The club host: the chat partner of the members, on the MQTT broker. */
	public final Host host;
	private final Map<String, Call> restCalls = new HashMap<String, Call>();
	private final Map<String, Call> soapCalls = new HashMap<String, Call>();
	/** The REST methods whose next call fails, see failNext. */
	private final Set<String> failing = new HashSet<String>();
	/** The news part, with its operator side. */
	public final News news;
	/** The club events part, with its operator side. */
	public final Events events;
	/** The club card part, with its operator side. */
	public final Cards cards;
	/** The club's notices and forced logouts (over the broker), with their operator side. */
	public final Notices notices;

	private Backend(File dataFile) throws IOException, JSONException, InterruptedException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()),
				StandardCharsets.UTF_8));
		folder = dataFile.getAbsoluteFile().getParentFile();
		version = data.getJSONObject("version");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(REST_PATH, exchange -> {
			Map<String, String> params = params(exchange);
			answer(exchange, restCall(params.get("method")), params);
		});
		server.createContext("/soap/", exchange -> answer(exchange, soapCalls.get(
				exchange.getRequestURI().getPath().substring("/soap/".length())),
				params(exchange)));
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
		members = new Members(this);
		new Cars(this);
		news = new News(this);
		new Scores(this);
		posts = new Posts(this);
		events = new Events(this);
		cards = new Cards(this);
		broker = new Broker();
		members.setMqttAddress(broker.address());
		host = new Host(this);
		new Uploads(this);
		notices = new Notices(this);
		server.start();
		host.connect(broker.address());
	}

	/** Starts a backend seeded from the given data file. */
	public static Backend start(File dataFile)
			throws IOException, JSONException, InterruptedException {
		return new Backend(dataFile);
	}

	/** "host:port", the form the app stores as its server address. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		host.disconnect();
		broker.stop();
		server.stop(0);
	}

	/** Operator: publishes a new version of the app. */
	public synchronized void publishVersion(int number, String description, int force)
			throws JSONException {
		version.put("version", number).put("description", description).put("force", force);
	}

	/**
	 * Operator: the next call of the REST method fails as Elgg itself answers a failure,
	 * {"status":-1,"message":…}, with neither a result nor an error code.
	 */
	public synchronized void failNext(String method) {
		failing.add(method);
	}

	private synchronized Call restCall(String method) {
		return failing.remove(method)
				? params -> new JSONObject().put("status", -1).put("message", "failed")
				: restCalls.get(method);
	}

	/** Registers the REST call answering the given "method". */
	void rest(String method, Call call) {
		restCalls.put(method, call);
	}

	/** Registers the card or score call answering /soap/<operation>. */
	void soap(String operation, Call call) {
		soapCalls.put(operation, call);
	}

	/** Serves the files of dir under the given path ("/images/"), with Range. */
	void files(final String path, final File dir) {
		server.createContext(path, exchange -> sendFile(exchange,
				new File(dir, new File(exchange.getRequestURI().getPath()).getName())));
	}

	/** Serves the path (and all below it) with the handler. */
	void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	/** The parameter as a number; 0 when it is missing or empty. */
	static int number(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/** The Elgg success envelope. */
	static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("status", 0).put("result", result);
	}

	/** The Elgg error reply: error_code and error, with no status. */
	static JSONObject error(int code, String text) throws JSONException {
		return new JSONObject().put("error_code", code).put("error", text);
	}

	/** The card and score side's reply: QueryOut holding OK (0 = success) and the fields. */
	static JSONObject queryOut(int ok, JSONObject fields) throws JSONException {
		return new JSONObject().put("QueryOut", fields.put("OK", ok));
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

	synchronized void answer(HttpExchange exchange, Call call, Map<String, String> params)
			throws IOException {
		try {
			JSONObject reply = call == null ? error(404, "no such call") : call.answer(params);
			send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The parameters of the query string and of a form body. Reads the body, so once per
	 * exchange (an exchange's attributes are its context's, shared by all its exchanges).
	 */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					params);
		}
		return params;
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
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

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
