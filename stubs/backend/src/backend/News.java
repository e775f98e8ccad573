package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news part of the backend replacement: the news list (banner items have top 1), paged by
 * offset and by maxid (newest first, guid below maxid), the detail and the view counter. Seeded
 * from the "news" key of data.json; the pictures are files/news/*.png, served under /images/news/.
 */
public class News {

	/** Web page of an article, the link that sharing hands on. */
	private static final String SHARE_PAGE = "http://carclub.example/info/";

	private final Backend backend;
	private final List<JSONObject> items = new ArrayList<JSONObject>();

	News(Backend backend) throws JSONException {
		this.backend = backend;
		JSONArray seed = backend.data.getJSONArray("news");
		for (int i = 0; i < seed.length(); i++) {
			items.add(new JSONObject(seed.getJSONObject(i).toString()));
		}
		backend.files("/images/news/", new File(backend.folder, "files/news"));
		backend.rest("info.get_list", this::list);
		backend.rest("info.get_detail", params -> {
			JSONObject item = find(params);
			return item == null ? notFound() : Backend.ok(detail(item));
		});
		backend.rest("info.browse", params -> {
			JSONObject item = find(params);
			if (item == null) {
				return notFound();
			}
			item.put("browsed_number", item.getInt("browsed_number") + 1);
			return Backend.ok(new JSONObject().put("success", 1));
		});
	}

	/** Operator: publishes a news item (top 1 puts it in the banner); returns its guid. */
	public int publish(String title, String description, String abstracts, String pic, int top)
			throws JSONException {
		synchronized (backend) {
			int guid = 1;
			for (JSONObject item : items) {
				guid = Math.max(guid, item.getInt("guid") + 1);
			}
			items.add(new JSONObject().put("guid", guid).put("title", title)
					.put("description", description).put("abstract", abstracts).put("tags", "")
					.put("create_time", System.currentTimeMillis() / 1000)
					.put("browsed_number", 0).put("top", top).put("pic", pic));
			return guid;
		}
	}

	/** Operator: the view counter of a news item. */
	public int browsed(int guid) throws JSONException {
		synchronized (backend) {
			return byGuid(guid).getInt("browsed_number");
		}
	}

	/** top 1: banner items, 0: the others, 2: all; newest first; limit 0 is no limit. */
	private JSONObject list(Map<String, String> params) throws JSONException {
		int top = Backend.number(params, "top");
		int maxid = Backend.number(params, "maxid");
		int offset = Backend.number(params, "offset");
		int limit = Backend.number(params, "limit");
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			if ((top == 2 || item.getInt("top") == top)
					&& (maxid <= 0 || item.getInt("guid") < maxid)) {
				chosen.add(item);
			}
		}
		chosen.sort((a, b) -> b.optInt("guid") - a.optInt("guid"));
		JSONArray info = new JSONArray();
		for (int i = offset; i < chosen.size() && (limit <= 0 || i < offset + limit); i++) {
			info.put(chosen.get(i));
		}
		return Backend.ok(new JSONObject().put("info", info));
	}

	private JSONObject detail(JSONObject item) throws JSONException {
		return new JSONObject(item.toString()).put("share_url",
				SHARE_PAGE + item.getInt("guid"));
	}

	private JSONObject find(Map<String, String> params) throws JSONException {
		return byGuid(Backend.number(params, "guid"));
	}

	private JSONObject byGuid(int guid) throws JSONException {
		for (JSONObject item : items) {
			if (item.getInt("guid") == guid) {
				return item;
			}
		}
		return null;
	}

	private static JSONObject notFound() throws JSONException {
		return Backend.error(21103, "news not found");
	}
}
