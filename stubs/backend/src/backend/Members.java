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
 * tokens that never expire, the codes sent by SMS (one-time password, registration and password
 * reset; no SMS is sent: the operator side reads the code with smsCode), registration, password
 * reset and change, the personal info and its update, and each member's score (the "score" of
 * its record). Avatars are served from files/avatars.
 */
public class Members {

	// Error codes of the app's elgg/ElggException.
	static final int USER_AUTH_FAILED = 10103;
	static final int USERNAME_NOT_EXISTS = 20102;
	static final int FAILED_GET_INFO = 21103;
	static final int PASSWORD_LEATST_SIX = 20201;
	static final int PASSWORD_INPUT_ERROR = 20206;
	static final int HAS_REGISTER = 20209;
	static final int ACTIVATION_CODE_ERROR = 20210;
	static final int ILLEGAL_NUMBER = 20211;
	static final int SEND_CODE_HAS_REGISTER = 20212;

	private final Backend backend;
	private final Map<String, JSONObject> byPhone = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> byToken = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	/** The last one-time password sent to each phone, good for login until another is sent. */
	private final Map<String, String> oneTimePasswords = new ConcurrentHashMap<String, String>();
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
		backend.rest("user.send_code", this::sendCode);
		backend.rest("user.register", this::register);
		backend.rest("user.reset_password", this::resetPassword);
		backend.rest("user.change_password", this::changePassword);
		backend.rest("user.update_profile", this::updateProfile);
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
				.put("avator_url", member.getString("avatar").isEmpty() ? ""
						: "http://" + backend.address() + "/avatars/" + member.getString("avatar"));
	}

	/**
	 * Operator: the code last sent by SMS to the phone (one-time password, registration or
	 * password reset), or null.
	 */
	public String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The member's score (0 for a new member). */
	synchronized int score(JSONObject member) {
		return member.optInt("score");
	}

	/** Adds the points to the member's score (takes them off when negative); the new score. */
	synchronized int addScore(JSONObject member, int points) throws JSONException {
		member.put("score", score(member) + points);
		return score(member);
	}

	/** Operator: the MQTT broker's "host:port" that logins hand out; the backend's by default. */
	public void setMqttAddress(String hostPort) {
		mqttAddress = hostPort;
	}

	/**
	 * The password, or the last one-time password sent by SMS, which the app logs in with again
	 * at each start.
	 */
	private JSONObject login(Map<String, String> params) throws JSONException {
		String phone = params.get("username");
		String password = params.get("password");
		JSONObject member = byPhone.get(phone);
		if (member == null) {
			return Backend.error(USERNAME_NOT_EXISTS, "用户名不存在");
		}
		boolean sentBySms = password != null && password.equals(oneTimePasswords.get(phone));
		if (!member.getString("password").equals(password) && !sentBySms) {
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
		JSONObject sent = sendSms(phone);
		oneTimePasswords.put(phone, smsCodes.get(phone));
		return sent;
	}

	private JSONObject sendSms(String phone) throws JSONException {
		smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	/** The code for a registration (type "") or for a password reset (type "1"). */
	private JSONObject sendCode(Map<String, String> params) throws JSONException {
		String phone = params.get("phone");
		if ("1".equals(params.get("type"))) {
			return byPhone.containsKey(phone) ? sendSms(phone)
					: Backend.error(USERNAME_NOT_EXISTS, "用户名不存在");
		}
		if (phone == null || !phone.matches("1[0-9]{10}")) {
			return Backend.error(ILLEGAL_NUMBER, "无效的手机号码");
		}
		return byPhone.containsKey(phone) ? Backend.error(SEND_CODE_HAS_REGISTER, "手机号码已注册")
				: sendSms(phone);
	}

	/** A new member from the phone, the code sent to it, the password and the profile. */
	private JSONObject register(Map<String, String> params) throws JSONException {
		String phone = params.get("phone");
		if (phone == null || !phone.matches("1[0-9]{10}")) {
			return Backend.error(ILLEGAL_NUMBER, "无效的手机号码");
		}
		if (byPhone.containsKey(phone)) {
			return Backend.error(HAS_REGISTER, "手机号码已注册");
		}
		JSONObject refusal = refuse(params.get("password"), phone, params.get("code"));
		if (refusal != null) {
			return refusal;
		}
		int uid = 0;
		for (JSONObject member : byPhone.values()) {
			uid = Math.max(uid, member.getInt("uid"));
		}
		JSONObject profile = new JSONObject().put("signature", "").put("age", "")
				.put("job", "").put("interest", "");
		for (String field : new String[] { "nickname", "gender", "car_type", "car_number" }) {
			profile.put(field, params.containsKey(field) ? params.get(field) : "");
		}
		profile.put("car_time", Long.parseLong(params.get("car_time")));
		byPhone.put(phone, new JSONObject().put("phone", phone)
				.put("password", params.get("password")).put("uid", String.valueOf(uid + 1))
				.put("eid", byPhone.values().iterator().next().getString("eid"))
				.put("avatar", "").put("profile", profile));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	/** A new password for the phone, with the code sent to it for a reset. */
	private JSONObject resetPassword(Map<String, String> params) throws JSONException {
		String phone = params.get("phone");
		JSONObject member = byPhone.get(phone);
		if (member == null) {
			return Backend.error(USERNAME_NOT_EXISTS, "用户名不存在");
		}
		JSONObject refusal = refuse(params.get("password"), phone, params.get("code"));
		if (refusal != null) {
			return refusal;
		}
		member.put("password", params.get("password"));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	/** The logged-in member's new password, given the old one. */
	private JSONObject changePassword(Map<String, String> params) throws JSONException {
		JSONObject member = member(params);
		if (member == null) {
			return notLoggedIn();
		}
		if (!member.getString("password").equals(params.get("old_password"))) {
			return Backend.error(PASSWORD_INPUT_ERROR, "原密码错误");
		}
		JSONObject refusal = refusePassword(params.get("new_password"));
		if (refusal != null) {
			return refusal;
		}
		member.put("password", params.get("new_password"));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	/**
	 * The error for a new password shorter than 6, else for a code other than the one last sent
	 * to the phone (the right one is used up); null when there is neither.
	 */
	private JSONObject refuse(String password, String phone, String code) throws JSONException {
		JSONObject refusal = refusePassword(password);
		if (refusal == null && !smsCodes.remove(phone, String.valueOf(code))) {
			return Backend.error(ACTIVATION_CODE_ERROR, "验证码错误");
		}
		return refusal;
	}

	/** The error for a password shorter than 6, or null. */
	private static JSONObject refusePassword(String password) throws JSONException {
		return password == null || password.length() < 6
				? Backend.error(PASSWORD_LEATST_SIX, "密码不能少于6个字符") : null;
	}

	/** The logged-in member's whole profile, as the profile editor sends it. */
	private JSONObject updateProfile(Map<String, String> params) throws JSONException {
		JSONObject member = member(params);
		if (member == null || !member.getString("uid").equals(params.get("uid"))) {
			return notLoggedIn();
		}
		JSONObject profile = member.getJSONObject("profile");
		for (String field : new String[] { "nickname", "signature", "gender", "age", "job",
				"car_type", "car_number", "interest" }) {
			profile.put(field, params.containsKey(field) ? params.get(field) : "");
		}
		profile.put("car_time", Long.parseLong(params.get("car_time")));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	private JSONObject getProfile(Map<String, String> params) throws JSONException {
		if (member(params) == null) {
			return notLoggedIn();
		}
		JSONObject member = byUid(params.get("uid"));
		return member == null ? Backend.error(FAILED_GET_INFO, "获取用户信息失败")
				: Backend.ok(profile(member));
	}

	/** The reply to a call that needs a logged-in member and has none (10103). */
	static JSONObject notLoggedIn() throws JSONException {
		return Backend.error(USER_AUTH_FAILED, "用户认证失败");
	}
}
