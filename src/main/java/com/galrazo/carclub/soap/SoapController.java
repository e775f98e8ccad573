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

	/** Posts the name/value pairs to the operation. */
	private static void call(String operation, RequestListener listener, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		ElggControler.request("http://" + LoginControler.getInstance().getServerIp().getIp()
				+ SOAP_PATH + operation, "POST", params, listener);
	}
}
