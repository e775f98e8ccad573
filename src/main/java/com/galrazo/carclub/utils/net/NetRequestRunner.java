/*
 * Forwards requests to HttpManager.openUrl. The overload taking an HttpClient array passes it
 * through with a null fifth argument; HttpTransfer fetches its upload token this way.
 */
package com.galrazo.carclub.utils.net;

import com.galrazo.carclub.core.BaseException;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

public class NetRequestRunner {
	public static String request(String url,
			List<? extends NameValuePair> params, String method)
			throws BaseException {
		return HttpManager.openUrl(url, method, params);
	}
    public static String request(HttpClient[] httpClients,String url,
			List<? extends NameValuePair> params, String method)
			throws BaseException{
    	return HttpManager.openUrl(httpClients, url,method, params,null);
    }
}
