package backend;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club's notices, part of the backend replacement. The operator side, what the club's staff
 * did on the real server: publish a system notice to the whole club, an event notice about one
 * event, and force a member's logout, each over the MQTT broker through the host's connection.
 * Payloads are the app's (its MessageDecode): time in seconds (int32, big-endian), a type byte,
 * then either the notice as JSON ({"ty", "id", "aid", "at", "ma": {"ti", "ab", "pl", "wl"}}) or
 * "MT" for a forced logout. A system notice links to its page here, /notice?id=N.
 */
public class Notices {

	/** A type byte the app accepts for a notice (16, 23, 32, 40 or 47). */
	private static final byte PAYLOAD_TYPE = 16;

	private final Backend backend;
	/** The system notices' contents (title and text), by id, for their pages. */
	private final Map<String, JSONObject> pages = new HashMap<String, JSONObject>();
	private int count;

	Notices(Backend backend) {
		this.backend = backend;
		backend.handle("/notice", exchange -> {
			JSONObject notice = page(Backend.params(exchange).get("id"));
			Backend.send(exchange, notice == null ? 404 : 200, notice == null ? new byte[0]
					: ("<html><head><meta charset=\"utf-8\"><title>" + notice.optString("ti")
							+ "</title></head><body><h1>" + notice.optString("ti") + "</h1><p>"
							+ notice.optString("ab") + "</p></body></html>")
									.getBytes(StandardCharsets.UTF_8));
		});
	}

	/** Operator: sends a system notice to the whole club; returns its id. */
	public String systemNotice(String title, String text) throws JSONException, MqttException {
		String id = nextId();
		JSONObject content = new JSONObject().put("ti", title).put("ab", text)
				.put("wl", "http://" + backend.address() + "/notice?id=" + id);
		synchronized (pages) {
			pages.put(id, content);
		}
		send("/e/" + clubEid() + "/notice", notice(0, id, content));
		return id;
	}

	/**
	 * Operator: sends a notice about the event with the guid, with the event's name and picture.
	 */
	public void eventNotice(int guid, String title, String text)
			throws JSONException, MqttException {
		JSONObject event = backend.events.byGuid(guid);
		send("/e/" + clubEid() + "/a/notice/" + guid, notice(1, nextId(),
				new JSONObject().put("ti", title).put("ab", text).put("pl", event.getString("pic")))
						.put("aid", String.valueOf(guid)).put("at", event.getString("title")));
	}

	/** Operator: logs the member out of the app (as when the account logs in on another phone). */
	public void forceLogout(String uid) throws JSONException, MqttException {
		send("/e/" + backend.members.byUid(uid).getString("eid") + "/u/notice/" + uid,
				"MT".getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject notice(int type, String id, JSONObject content)
			throws JSONException {
		return new JSONObject().put("ty", type).put("id", id).put("ma", content);
	}

	private void send(String topic, JSONObject notice) throws MqttException {
		send(topic, notice.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(String topic, byte[] content) throws MqttException {
		ByteBuffer payload = ByteBuffer.allocate(5 + content.length);
		payload.putInt((int) (System.currentTimeMillis() / 1000)).put(PAYLOAD_TYPE).put(content);
		backend.host.publish(topic, payload.array());
	}

	/** The enterprise of the club's staff (the host's). */
	private String clubEid() throws JSONException {
		return backend.members.byUid(backend.data.getString("host")).getString("eid");
	}

	private synchronized String nextId() {
		return String.valueOf(++count);
	}

	private JSONObject page(String id) {
		synchronized (pages) {
			return pages.get(id);
		}
	}
}
