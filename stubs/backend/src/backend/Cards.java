package backend;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club card part of the backend replacement, on the card and score side (/soap/<operation>,
 * QueryOut replies): the card styles and the agreement, seeded from the "cards" key of data.json,
 * with the styles' pictures from files/cards served under /cards/; the members signed up on site
 * ("live"); and the members' card orders, held in memory, each with its status. A member has at
 * most one order that is not cancelled; the address and the style change, and the order is
 * cancelled, only while it is submitted or needs changes (a change submits it again). The staff
 * move the orders on with the public methods.
 */
public class Cards {

	public static final int SUBMITTED = 0;
	public static final int CANCELLED = 1;
	public static final int STOCKED = 2;
	public static final int NEEDS_CHANGES = 3;
	public static final int SHIPPED = 4;

	/** OK of a reply about an order, style or member that does not exist. */
	static final int NOT_FOUND = 1;
	/** OK of a change that the order's status does not allow. */
	static final int NOT_ALLOWED = 2;
	/** OK of a new order from a member whose order is not cancelled. */
	static final int ALREADY_ORDERED = 3;

	private final Backend backend;
	private final JSONArray styles;
	private final JSONArray live;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private int nextOrderId = 1001;
	/** The styles' Info as the service sends it in text, null while it sends them nested. */
	private String stylesText;

	Cards(Backend backend) throws JSONException {
		this.backend = backend;
		JSONObject cards = backend.data.getJSONObject("cards");
		styles = cards.getJSONArray("styles");
		live = new JSONArray(cards.getJSONArray("live").toString());
		String protocol = cards.getString("protocol");
		backend.files("/cards/", new File(backend.folder, "files/cards"));
		backend.soap("getCardStyles", params -> Backend.queryOut(0, new JSONObject().put("List",
				new JSONObject().put("Info", stylesText == null ? styles : stylesText))));
		backend.soap("getCardProtocol", params -> Backend.queryOut(0, new JSONObject()
				.put("Info", new JSONObject().put("protocol_content", protocol))));
		backend.soap("getIsLiveSignup", params -> member(params) == null ? notFound()
				: Backend.queryOut(0, new JSONObject().put("existInfo", isLive(params) ? 1 : 0)));
		backend.soap("getUserOrder", this::userOrder);
		backend.soap("getOrderAdd", this::add);
		backend.soap("getOrderDetail", this::detail);
		backend.soap("cancelOrder", params -> change(params, order -> order.put("orderStatus",
				CANCELLED)));
		backend.soap("modifyAddress", params -> change(params, order -> address(order, params,
				"receiver", "phone", "province", "city", "zone", "address", "zipcode")));
		backend.soap("modifyCardStyle", params -> style(params.get("cid")) == null ? notFound()
				: change(params, order -> order.put("cid", Integer.parseInt(params.get("cid")))
						.put("orderStatus", SUBMITTED)));
	}

	/** Operator: the service sends the styles' Info as this text (null: nested, as at start). */
	public void sendStylesAsText(String text) {
		synchronized (backend) {
			stylesText = text;
		}
	}

	/** Operator: a copy of the member's latest order, null when it has none. */
	public JSONObject latestOrder(String uid) throws JSONException {
		synchronized (backend) {
			JSONObject order = latest(uid);
			return order == null ? null : new JSONObject(order.toString());
		}
	}

	/** Operator: moves the order to the status (stocked, needs changes...). */
	public void setStatus(int orderid, int status) throws JSONException {
		synchronized (backend) {
			order(orderid).put("orderStatus", status);
		}
	}

	/** Operator: ships the order with the carrier (its name and code) and tracking number. */
	public void ship(int orderid, String carrier, String carrierCode, String number)
			throws JSONException {
		synchronized (backend) {
			order(orderid).put("orderStatus", SHIPPED).put("mail_com", carrier)
					.put("mailcomnum", carrierCode).put("mail_num", number);
		}
	}

	/** Operator: records that the member signed up for the card on site. */
	public void signUpLive(String uid) {
		synchronized (backend) {
			live.put(uid);
		}
	}

	private JSONObject userOrder(Map<String, String> params) throws JSONException {
		if (member(params) == null) {
			return notFound();
		}
		JSONObject order = latest(params.get("uid"));
		return Backend.queryOut(0, new JSONObject().put("List", order == null ? ""
				: new JSONObject().put("Info", summary(order))));
	}

	private JSONObject add(Map<String, String> params) throws JSONException {
		if (member(params) == null || style(params.get("card_id")) == null) {
			return notFound();
		}
		JSONObject latest = latest(params.get("uid"));
		if (latest != null && latest.getInt("orderStatus") != CANCELLED) {
			return Backend.queryOut(ALREADY_ORDERED, new JSONObject());
		}
		JSONObject order = new JSONObject().put("orderid", nextOrderId++)
				.put("uid", params.get("uid")).put("cid", Integer.parseInt(params.get("card_id")))
				.put("order_type", params.get("order_type"))
				.put("orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("orderStatus", SUBMITTED);
		orders.add(address(order, params, "recipient", "phone", "province", "city", "district",
				"address", "postcode"));
		return Backend.queryOut(0, new JSONObject().put("ErrorInfo", 0));
	}

	private JSONObject detail(Map<String, String> params) throws JSONException {
		JSONObject order = order(params.get("oid"));
		if (order == null) {
			return notFound();
		}
		JSONObject style = style(order.get("cid").toString());
		JSONObject info = summary(order).put("cid", order.getInt("cid"))
				.put("cardType", style.getInt("card_type"))
				.put("cardName", style.getString("card_name"))
				.put("mailcomnum", order.optString("mailcomnum"));
		for (String key : new String[] { "addr_prov", "addr_city", "addr_zone", "addr",
				"addr_code" }) {
			info.put(key, order.getString(key));
		}
		return Backend.queryOut(0, new JSONObject().put("Info", info));
	}

	/** A change of the order "oid", made only while it is submitted or needs changes. */
	private JSONObject change(Map<String, String> params, Change change) throws JSONException {
		JSONObject order = order(params.get("oid"));
		if (order == null) {
			return notFound();
		}
		int status = order.getInt("orderStatus");
		if (status != SUBMITTED && status != NEEDS_CHANGES) {
			return Backend.queryOut(NOT_ALLOWED, new JSONObject());
		}
		change.apply(order);
		return Backend.queryOut(0, new JSONObject());
	}

	private interface Change {
		JSONObject apply(JSONObject order) throws JSONException;
	}

	/**
	 * Sets the receiver and address from the parameters named (receiver, phone, province, city,
	 * district, address, postcode) and submits the order.
	 */
	private static JSONObject address(JSONObject order, Map<String, String> params,
			String... names) throws JSONException {
		String[] keys = { "receiverName", "receiverPhone", "addr_prov", "addr_city", "addr_zone",
				"addr", "addr_code" };
		for (int i = 0; i < keys.length; i++) {
			order.put(keys[i], String.valueOf(params.get(names[i])));
		}
		return order.put("orderStatus", SUBMITTED);
	}

	/** The order as the member's order list shows it. */
	private JSONObject summary(JSONObject order) throws JSONException {
		JSONObject info = new JSONObject();
		for (String key : new String[] { "orderid", "receiverName", "receiverPhone", "orderTime",
				"orderStatus" }) {
			info.put(key, order.get(key));
		}
		return info.put("carpicUrl", style(order.get("cid").toString()).getString("card_url"))
				.put("mail_com", order.optString("mail_com"))
				.put("mail_num", order.optString("mail_num"));
	}

	private JSONObject member(Map<String, String> params) throws JSONException {
		return backend.members.byUid(String.valueOf(params.get("uid")));
	}

	private boolean isLive(Map<String, String> params) {
		for (int i = 0; i < live.length(); i++) {
			if (live.optString(i).equals(params.get("uid"))) {
				return true;
			}
		}
		return false;
	}

	private JSONObject latest(String uid) {
		JSONObject latest = null;
		for (JSONObject order : orders) {
			if (order.optString("uid").equals(uid)) {
				latest = order;
			}
		}
		return latest;
	}

	private JSONObject order(Object orderid) {
		for (JSONObject order : orders) {
			if (order.opt("orderid").toString().equals(String.valueOf(orderid))) {
				return order;
			}
		}
		return null;
	}

	private JSONObject style(String cardId) throws JSONException {
		for (int i = 0; i < styles.length(); i++) {
			if (String.valueOf(styles.getJSONObject(i).getInt("card_id")).equals(cardId)) {
				return styles.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject notFound() throws JSONException {
		return Backend.queryOut(NOT_FOUND, new JSONObject());
	}
}
