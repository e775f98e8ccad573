/*
 * Wraps each card, order and score operation of the club's service as a static method that
 * flattens its arguments into alternating name and value strings and hands them to call. call
 * pairs them into form parameters, builds the URL from the server address held by the
 * LoginControler singleton, and passes it with "POST" and the listener to ElggControler.request.
 * No state is kept between calls, and int arguments travel as their decimal text.
 */
package com.galrazo.carclub.soap;

import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The club's card and score service. Each call is a POST of its parameters to
 * /soap/<operation> at the stored server address, the operation named as the method; the reply
 * is the JSON that SoapResultHandler reads. The calls run off the main thread and answer their
 * RequestListener on it.
 */
public class SoapController {

	private static final String SOAP_PATH = "/soap/";

	public static void getUserScore(String uid, RequestListener listener) {
		call("getUserScore", listener, "uid", uid);
	}

	public static void getScoreRule(RequestListener listener) {
		call("getScoreRule", listener);
	}

	public static void getCardStyles(RequestListener listener) {
		call("getCardStyles", listener);
	}

	public static void getCardProtocol(RequestListener listener) {
		call("getCardProtocol", listener);
	}

	public static void getIsLiveSignup(String uid, RequestListener listener) {
		call("getIsLiveSignup", listener, "uid", uid);
	}

	public static void getOrderAdd(int cardId, int orderType, String recipient, String phone,
			String province, String city, String district, String address, String postcode,
			String uid, RequestListener listener) {
		// Parameter names are not shared across operations (card_id here but cid in
		// modifyCardStyle, district here but zone in modifyAddress), so each must match what its
		// own operation reads.
		call("getOrderAdd", listener, "card_id", String.valueOf(cardId), "order_type",
				String.valueOf(orderType), "recipient", recipient, "phone", phone, "province",
				province, "city", city, "district", district, "address", address, "postcode",
				postcode, "uid", uid);
	}

	public static void getUserOrder(String uid, String scope, int limit, int offset, int page,
			RequestListener listener) {
		call("getUserOrder", listener, "uid", uid, "scope", scope, "limit", String.valueOf(limit),
				"offset", String.valueOf(offset), "page", String.valueOf(page));
	}

	public static void getOrderDetail(int oid, RequestListener listener) {
		call("getOrderDetail", listener, "oid", String.valueOf(oid));
	}

	public static void cancelOrder(int oid, RequestListener listener) {
		call("cancelOrder", listener, "oid", String.valueOf(oid));
	}

	public static void modifyAddress(int oid, String receiver, String phone, String province,
			String city, String zone, String address, String zipcode, int type,
			RequestListener listener) {
		call("modifyAddress", listener, "oid", String.valueOf(oid), "receiver", receiver, "phone",
				phone, "province", province, "city", city, "zone", zone, "address", address,
				"zipcode", zipcode, "type", String.valueOf(type));
	}

	public static void modifyCardStyle(int oid, int cid, int type, RequestListener listener) {
		call("modifyCardStyle", listener, "oid", String.valueOf(oid), "cid", String.valueOf(cid),
				"type", String.valueOf(type));
	}

	/** Posts the name/value pairs to the operation. */
	private static void call(String operation, RequestListener listener, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// pairs must have an even length, since an odd count throws ArrayIndexOutOfBoundsException
		// at pairs[i + 1]. With ("uid", "7") the loop runs once at i=0 and adds uid=7, and with no
		// pairs params stays empty.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// The server address is read on every call, so a change to it takes effect from the next
		// request.
		ElggControler.request("http://" + LoginControler.getInstance().getServerIp().getIp()
				+ SOAP_PATH + operation, "POST", params, listener);
	}
}
