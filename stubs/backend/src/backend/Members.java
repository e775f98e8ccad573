package backend;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club's members, part of the backend replacement: seeded from the "members" key of
 * data.json (login name = 11-digit phone, password, uid, eid, avatar file, profile), with login
 * tokens that never expire, the one-time password sent by SMS (no SMS is sent: the operator side
 * reads the code with smsCode) and the personal info. Avatars are served from files/avatars.
 */
public class Members {

	// Error codes of the app's elgg/ElggException.
	static final int USER_AUTH_FAILED = 10103;
	static final int USERNAME_NOT_EXISTS = 20102;
	static final int FAILED_GET_INFO = 21103;

	private final Backend backend;
	private final Map<String, JSONObject> byPhone = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> byToken = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private volatile String mqttAddress;

	Members(Backend backend) throws JSONException {
		this.backend = backend;
		JSONArray seed = backend.data.getJSONArray("members");
		for (int i = 0; i < seed.length(); i++) {
			byPhone.put(seed.getJSONObject(i).getString("phone"), seed.getJSONObject(i));
		}
		backend.files("/avatars/", new File(backend.folder, "files/avatars"));
		backend.rest("auth.login", this::login);
		backend.rest("user.send_password", this::sendPassword);
		backend.rest("user.get_profile", this::getProfile);
	}

	/** The logged-in member whose auth_token the call carries; null when there is none. */
	JSONObject member(Map<String, String> params) {
		String token = params.get("auth_token");
		return token == null ? null : byToken.get(token);
	}

	/** The member with the given uid, or null. */
	JSONObject byUid(String uid) throws JSONException {
		for (JSONObject member : byPhone.values()) {
			if (member.getString("uid").equals(uid)) {
				return member;
			}
		}
		return null;
	}

	/** The member's personal info as the app reads it (protocols.md E7). */
	JSONObject profile(JSONObject member) throws JSONException {
		return new JSONObject(member.getJSONObject("profile").toString())
				.put("phone_number", member.getString("phone"))
				.put("avator_url", "http://" + backend.address() + "/avatars/"
						+ member.getString("avatar"));
	}

	/** Operator: the one-time password last sent by SMS to the phone, or null. */
	public String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** Operator: the MQTT broker's "host:port" that logins hand out; the backend's by default. */
	public void setMqttAddress(String hostPort) {
		mqttAddress = hostPort;
	}

	/** The password, or a one-time password sent by SMS, which this login uses up. */
	private JSONObject login(Map<String, String> params) throws JSONException {
		String phone = params.get("username");
		String password = params.get("password");
		JSONObject member = byPhone.get(phone);
		if (member == null) {
			return Backend.error(USERNAME_NOT_EXISTS, "用户名不存在");
		}
		if (!member.getString("password").equals(password) && !smsCodes.remove(phone, password)) {
			return Backend.error(USER_AUTH_FAILED, "用户名或密码不正确");
		}
		String token = String.format("%032x", new BigInteger(128, random));
		byToken.put(token, member);
		String address = backend.address();
		return Backend.ok(new JSONObject()
				.put("auth_token", token)
				.put("expires", 0) // tokens never expire
				.put("uid", member.getString("uid"))
				.put("eid", member.getString("eid"))
				.put("mqtt_ip", mqttAddress == null ? address : mqttAddress)
				.put("offline_ip", address)
				.put("update_ip", address));
	}

	private JSONObject sendPassword(Map<String, String> params) throws JSONException {
		String phone = params.get("phone");
		if (!byPhone.containsKey(phone)) {
			return Backend.error(USERNAME_NOT_EXISTS, "用户名不存在");
		}
		smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	private JSONObject getProfile(Map<String, String> params) throws JSONException {
		if (member(params) == null) {
			return Backend.error(USER_AUTH_FAILED, "用户认证失败");
		}
		JSONObject member = byUid(params.get("uid"));
		return member == null ? Backend.error(FAILED_GET_INFO, "获取用户信息失败")
				: Backend.ok(profile(member));
	}
}
