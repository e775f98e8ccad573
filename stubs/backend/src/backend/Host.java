package backend;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club host, part of the backend replacement: a member (the "host" key of data.json holds
 * its uid) that the radio.get_hosts call hands out as the members' chat partner. The operator
 * side, what the host did at the club's desk: connect to the MQTT broker as the host (over
 * Paho), keep what members send to the host, send the host's answers. Chat payloads are the
 * app's (its MessageEncode and MessageDecode), with int32 values in network order (big-endian,
 * as the app's TypeCastUtils): time in seconds, one byte with the number of entries, each entry
 * a type byte, the length and the JSON ({"co": text or picture URL}), then the sender's uid.
 */
public class Host {

	private final Backend backend;
	private final JSONObject member;
	private final List<JSONObject> received = new ArrayList<JSONObject>();
	private MqttClient client;
	private int lastTime;

	Host(Backend backend) throws JSONException {
		this.backend = backend;
		member = backend.members.byUid(backend.data.getString("host"));
		backend.rest("radio.get_hosts", this::getHosts);
	}

	/**
	 * Connects the host to the broker ("host:port") and listens to the chat sent to the host,
	 * again after each reconnection.
	 */
	void connect(String brokerAddress) throws IOException, JSONException {
		final String uid = member.getString("uid");
		final String topic = "/e/" + member.getString("eid") + "/im/u/" + uid;
		try {
			client = new MqttClient("tcp://" + brokerAddress, "host_" + uid, new MemoryPersistence());
		} catch (MqttException e) {
			throw new IOException(e);
		}
		client.setCallback(new MqttCallbackExtended() {
			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				try {
					client.subscribe(topic, 1);
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws JSONException {
				keep(message.getPayload());
			}

			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(uid);
		options.setAutomaticReconnect(true);
		try {
			client.connect(options);
		} catch (MqttException e) {
			throw new IOException(e);
		}
	}

	/** Operator: whether the host is on the broker (it reconnects by itself after a drop). */
	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Operator: what members sent to the host, one entry each, oldest first: "type" (0 text, 1
	 * picture), "co" (the text, or the picture's URL relative to the file server), "from" (the
	 * member's uid) and "time" (seconds).
	 */
	public synchronized List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	/** Operator: the host answers the member with the uid with a text. */
	public void answer(String uid, String text) throws MqttException, JSONException {
		byte[] json = new JSONObject().put("co", text).toString().getBytes(StandardCharsets.UTF_8);
		byte[] sender = member.getString("uid").getBytes(StandardCharsets.UTF_8);
		ByteBuffer payload = ByteBuffer.allocate(10 + json.length + sender.length);
		payload.putInt(nextTime()).put((byte) 1).put((byte) 0).putInt(json.length).put(json)
				.put(sender);
		publish("/e/" + backend.members.byUid(uid).getString("eid") + "/im/u/" + uid,
				payload.array());
	}

	/** Publishes at QoS 1, so that the broker keeps it for a member who is away. */
	public void publish(String topic, byte[] payload) throws MqttException {
		MqttMessage message = new MqttMessage(payload);
		message.setQos(1);
		client.publish(topic, message);
	}

	void disconnect() {
		if (client != null) {
			try {
				client.disconnectForcibly(0, 0, false);
				client.close(true);
			} catch (MqttException e) {
				e.printStackTrace();
			}
			client = null;
		}
	}

	/** Now in seconds, after the last answer's: the app drops a message of the same time. */
	private synchronized int nextTime() {
		lastTime = Math.max(lastTime + 1, (int) (System.currentTimeMillis() / 1000));
		return lastTime;
	}

	private synchronized void keep(byte[] payload) throws JSONException {
		ByteBuffer in = ByteBuffer.wrap(payload);
		int time = in.getInt();
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int count = in.get() & 0x0F; count > 0; count--) {
			int type = in.get() & 0x0F;
			byte[] json = new byte[in.getInt()];
			in.get(json);
			entries.add(new JSONObject(new String(json, StandardCharsets.UTF_8)).put("type", type)
					.put("time", time));
		}
		byte[] sender = new byte[in.remaining()];
		in.get(sender);
		for (JSONObject entry : entries) {
			received.add(entry.put("from", new String(sender, StandardCharsets.UTF_8).trim()));
		}
	}

	/** The host as the app reads it (ElggResultHandle.analysisElggRadioHostInfoResult). */
	private JSONObject getHosts(Map<String, String> params) throws JSONException {
		if (backend.members.member(params) == null) {
			return Members.notLoggedIn();
		}
		return Backend.ok(new JSONObject().put("info", new JSONArray().put(
				backend.members.profile(member).put("uid", member.getString("uid")))));
	}
}
