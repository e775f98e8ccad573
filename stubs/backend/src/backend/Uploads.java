package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file server's uploads, part of the backend replacement (the app's HttpTransfer and
 * HttpManager). A logged-in member first gets an upload token: GET /auth?uid=&auth_token=. The
 * file then comes in blocks, each one a POST /upload?token=&suffix= of its raw bytes with
 * "X-Content-Range: bytes FROM-TO/TOTAL" and "Session-ID" (the file's MD5). Each block but the
 * last gets 201 with the part received so far ("0-TO/TOTAL"); the last gets 200 with the file's
 * URLs relative to the file server, small_url, medium_url and url (the same file, not scaled),
 * each with a query. The files lie in a temporary folder, served under /files/ with Range.
 */
public class Uploads {

	private final Backend backend;
	private final File folder;
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
	/** The bytes received so far of each file being uploaded, by session. */
	private final Map<String, ByteArrayOutputStream> sessions =
			new HashMap<String, ByteArrayOutputStream>();

	Uploads(Backend backend) throws IOException {
		this.backend = backend;
		folder = Files.createTempDirectory("carclub-files").toFile();
		folder.deleteOnExit();
		backend.files("/files/", folder);
		backend.handle("/auth", exchange -> backend.answer(exchange, this::token,
				Backend.params(exchange)));
		backend.handle("/upload", this::upload);
	}

	private JSONObject token(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		if (member == null || !member.getString("uid").equals(params.get("uid"))) {
			return Members.notLoggedIn();
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, member);
		return Backend.ok(new JSONObject().put("success", 1).put("token", token));
	}

	private synchronized void upload(HttpExchange exchange) throws IOException {
		Map<String, String> params = Backend.params(exchange);
		byte[] block = exchange.getRequestBody().readAllBytes();
		try {
			if (!tokens.containsKey(params.get("token"))) {
				reply(exchange, 200, Members.notLoggedIn().toString());
				return;
			}
			String[] range = exchange.getRequestHeaders().getFirst("X-Content-Range")
					.replaceAll("[^0-9]+", " ").trim().split(" ");
			long from = Long.parseLong(range[0]);
			long total = Long.parseLong(range[2]);
			String session = exchange.getRequestHeaders().getFirst("Session-ID");
			ByteArrayOutputStream file = sessions.computeIfAbsent(session,
					s -> new ByteArrayOutputStream());
			if (from == file.size()) {
				file.write(block);
			}
			if (file.size() < total) {
				reply(exchange, 201, "0-" + (file.size() - 1) + "/" + total);
				return;
			}
			sessions.remove(session);
			String name = session + "." + params.get("suffix");
			File saved = new File(folder, name);
			saved.deleteOnExit();
			Files.write(saved.toPath(), file.toByteArray());
			String url = "/files/" + name;
			reply(exchange, 200, Backend.ok(new JSONObject().put("success", 1)
					.put("url", url + "?size=full").put("medium_url", url + "?size=medium")
					.put("small_url", url + "?size=small")).toString());
		} catch (JSONException e) {
			reply(exchange, 500, e.getMessage());
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		Backend.send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}
}
