package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club events part of the backend replacement: the events list (banner items have top 1;
 * filtered by signup status; paged by maxid, newest first), the events a member joined and those
 * kept as favourites (paged by favourite id), the detail, joining and cancelling (the enrolment
 * count and the member's score follow), favourites and the view counter. Seeded from the "events"
 * key of data.json, whose times are days from the backend's start (create_day, signup_start_day,
 * ...) so that the seeded events stay current; an event's signup status comes from its times.
 * The pictures are files/active/*.png, served under /images/active/.
 */
public class Events {

	// Error codes of the app's elgg/ElggException.
	static final int FAILED_GET_AVTIVE = 21012;
	static final int ALREADY_JOINED = 20405;
	static final int CANNOT_JOINED = 20406;
	static final int NO_SUCH_ID = 21301;

	/** Web page of an event, the link that sharing hands on. */
	private static final String SHARE_PAGE = "http://carclub.example/active/";
	private static final String[] TIMES = { "create", "signup_start", "signup_end",
			"activity_start", "activity_end" };

	private final Backend backend;
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	/** The joins and the favourites: uid, guid, and for a favourite its id. */
	private final Set<String> joins = new HashSet<String>();
	private final List<JSONObject> favourites = new ArrayList<JSONObject>();
	private int lastFavouriteId = 0;

	Events(Backend backend) throws JSONException {
		this.backend = backend;
		long now = System.currentTimeMillis() / 1000;
		JSONArray seed = backend.data.getJSONArray("events");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject event = new JSONObject(seed.getJSONObject(i).toString());
			for (String time : TIMES) {
				event.put(time + "_time", now + 86400L * (Integer) event.remove(time + "_day"));
			}
			events.add(event);
		}
		backend.files("/images/active/", new File(backend.folder, "files/active"));
		backend.rest("active.get_list", this::list);
		backend.rest("active.get_collected", this::collected);
		backend.rest("active.get_detail", this::detail);
		backend.rest("active.browse", params -> {
			JSONObject event = find(params);
			if (event == null) {
				return notFound();
			}
			event.put("browsed_number", event.getInt("browsed_number") + 1);
			return success();
		});
		backend.rest("active.join", params -> enrol(params, true));
		backend.rest("active.unjoin", params -> enrol(params, false));
		backend.rest("active.add_fav", params -> keep(params, true));
		backend.rest("active.remove_fav", params -> keep(params, false));
	}

	/** Operator: how many have joined the event. */
	public int joined(int guid) throws JSONException {
		synchronized (backend) {
			return byGuid(guid).getInt("joined_number");
		}
	}

	/** Operator: the view counter of the event. */
	public int browsed(int guid) throws JSONException {
		synchronized (backend) {
			return byGuid(guid).getInt("browsed_number");
		}
	}

	/** Operator: the score of the member with the uid. */
	public int score(String uid) throws JSONException {
		synchronized (backend) {
			return backend.members.score(backend.members.byUid(uid));
		}
	}

	/**
	 * Type "all", or "mine" (the events the member joined); top 1: banner items, 0: the others,
	 * 2: all; filter 1, 2, 3: that signup status, else all; newest first.
	 */
	private JSONObject list(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		boolean mine = "mine".equals(params.get("type"));
		if (mine && member == null) {
			return Members.notLoggedIn();
		}
		int top = Backend.number(params, "top");
		int filter = Backend.number(params, "filter");
		int maxid = Backend.number(params, "maxid");
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (JSONObject event : events) {
			int guid = event.getInt("guid");
			if ((top == 2 || event.getInt("top") == top)
					&& (filter <= 0 || status(event) == filter)
					&& (maxid <= 0 || guid < maxid) && (!mine || joined(member, guid))) {
				chosen.add(event);
			}
		}
		chosen.sort((a, b) -> b.optInt("guid") - a.optInt("guid"));
		JSONArray info = new JSONArray();
		for (JSONObject event : page(chosen, params)) {
			info.put(summary(event));
		}
		return Backend.ok(new JSONObject().put("info", info));
	}

	/** The member's favourites, newest first, each with its id; maxid: those below it. */
	private JSONObject collected(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		if (member == null) {
			return Members.notLoggedIn();
		}
		int maxid = Backend.number(params, "maxid");
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (JSONObject favourite : favourites) {
			if (favourite.getString("uid").equals(member.getString("uid"))
					&& (maxid <= 0 || favourite.getInt("id") < maxid)) {
				chosen.add(0, favourite);
			}
		}
		JSONArray info = new JSONArray();
		for (JSONObject favourite : page(chosen, params)) {
			info.put(summary(byGuid(favourite.getInt("guid"))).put("id", favourite.getInt("id")));
		}
		return Backend.ok(new JSONObject().put("info", info));
	}

	/** The event with whether the caller, if logged in, joined it and keeps it. */
	private JSONObject detail(Map<String, String> params) throws JSONException {
		JSONObject event = find(params);
		if (event == null) {
			return notFound();
		}
		JSONObject member = backend.members.member(params);
		int guid = event.getInt("guid");
		return Backend.ok(summary(event)
				.put("join_status", member != null && joined(member, guid) ? 1 : 0)
				.put("collect_status", member != null && favourite(member, guid) != null ? 1 : 0));
	}

	/**
	 * Joins (while signup is open and the event is not full) or cancels (while signup is open);
	 * the member's score gains or loses the event's score.
	 */
	private JSONObject enrol(Map<String, String> params, boolean join) throws JSONException {
		JSONObject member = backend.members.member(params);
		JSONObject event = find(params);
		if (member == null || event == null) {
			return member == null ? Members.notLoggedIn() : notFound();
		}
		String key = member.getString("uid") + "/" + event.getInt("guid");
		int max = event.getInt("max_number");
		if (join && joins.contains(key)) {
			return Backend.error(ALREADY_JOINED, "已报名");
		}
		if (status(event) != 2) {
			return Backend.error(CANNOT_JOINED, "不在报名时间内");
		}
		if (join && max > 0 && event.getInt("joined_number") >= max) {
			return Backend.error(CANNOT_JOINED, "报名人数已满");
		}
		if (!join && !joins.remove(key)) {
			return Backend.error(NO_SUCH_ID, "未报名该活动");
		}
		if (join) {
			joins.add(key);
		}
		int score = event.getInt("score");
		event.put("joined_number", event.getInt("joined_number") + (join ? 1 : -1));
		backend.members.addScore(member, join ? score : -score);
		return Backend.ok(new JSONObject().put("success", 1).put("info",
				new JSONObject().put("ap", join ? 1 : 0).put("score", score)));
	}

	/** Adds the event to the member's favourites, or removes it. */
	private JSONObject keep(Map<String, String> params, boolean add) throws JSONException {
		JSONObject member = backend.members.member(params);
		JSONObject event = find(params);
		if (member == null || event == null) {
			return member == null ? Members.notLoggedIn() : notFound();
		}
		JSONObject favourite = favourite(member, event.getInt("guid"));
		if (add && favourite != null) {
			return Backend.error(ALREADY_JOINED, "已收藏");
		}
		if (!add && favourite == null) {
			return Backend.error(NO_SUCH_ID, "未收藏该活动");
		}
		if (add) {
			favourites.add(new JSONObject().put("id", ++lastFavouriteId)
					.put("uid", member.getString("uid")).put("guid", event.getInt("guid")));
		} else {
			favourites.remove(favourite);
		}
		event.put("collected_number", event.getInt("collected_number") + (add ? 1 : -1));
		return success();
	}

	/** 1: signup not started, 2: signing up, 3: signup closed. */
	private static int status(JSONObject event) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		return now < event.getLong("signup_start_time") ? 1
				: now < event.getLong("signup_end_time") ? 2 : 3;
	}

	private JSONObject summary(JSONObject event) throws JSONException {
		return new JSONObject(event.toString()).put("status", status(event)).put("share_url",
				SHARE_PAGE + event.getInt("guid"));
	}

	/** The items from "offset" on, at most "limit" of them (0: no limit). */
	private static List<JSONObject> page(List<JSONObject> items, Map<String, String> params) {
		int offset = Math.min(Backend.number(params, "offset"), items.size());
		int limit = Backend.number(params, "limit");
		return items.subList(offset, limit <= 0 ? items.size()
				: Math.min(items.size(), offset + limit));
	}

	private boolean joined(JSONObject member, int guid) throws JSONException {
		return joins.contains(member.getString("uid") + "/" + guid);
	}

	private JSONObject favourite(JSONObject member, int guid) throws JSONException {
		for (JSONObject favourite : favourites) {
			if (favourite.getString("uid").equals(member.getString("uid"))
					&& favourite.getInt("guid") == guid) {
				return favourite;
			}
		}
		return null;
	}

	private JSONObject find(Map<String, String> params) throws JSONException {
		return byGuid(Backend.number(params, "guid"));
	}

	JSONObject byGuid(int guid) throws JSONException {
		for (JSONObject event : events) {
			if (event.getInt("guid") == guid) {
				return event;
			}
		}
		return null;
	}

	private static JSONObject success() throws JSONException {
		return Backend.ok(new JSONObject().put("success", 1));
	}

	private static JSONObject notFound() throws JSONException {
		return Backend.error(FAILED_GET_AVTIVE, "活动不存在");
	}
}
