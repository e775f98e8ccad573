package com.galrazo.carclub.utils.net;

import android.os.Bundle;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.utils.FileUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP over Apache HttpClient 4. A reply other than HTTP 200 becomes a BaseException carrying
 * the HTTP status; a failed connection one carrying BaseException.UNKNOWN_CODE.
 */
public class HttpManager {

	private static final int TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";

	/** GET or POST with a fresh client; returns the body. */
	public static String openUrl(String url, String method,
			List<? extends NameValuePair> params) throws BaseException {
		HttpClient client = createHttpClient(url);
		try {
			return execute(client, url, method, params);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** Same, reusing the client in clients[0] and creating it there on first use. */
	public static String openUrl(HttpClient[] clients, String url, String method,
			List<? extends NameValuePair> params, String extra) throws BaseException {
		if (clients[0] == null) {
			clients[0] = createHttpClient(url);
		}
		return execute(clients[0], url, method, params);
	}

	/** Sends the rest of the file from progress as one block. */
	public static Bundle openUrlUploadFile(String url, String filePath, String sessionId,
			String checkSum, int progress) throws BaseException {
		long length = FileUtils.getFileSize(filePath);
		byte[] block = new byte[(int) Math.max(0, length - progress)];
		FileUtils.getBytesFromFile(block, filePath, progress);
		HttpClient[] clients = new HttpClient[1];
		try {
			return openUrlUploadFile2(clients, url, block, sessionId, checkSum, progress, length);
		} finally {
			clients[0].getConnectionManager().shutdown();
		}
	}

	/**
	 * Posts one block of a resumable upload: the raw bytes, with their place in the file in
	 * X-Content-Range. The Bundle holds the HTTP "statusCode", the body as "result" and the
	 * server's "checkSum" (header X-Checksum).
	 */
	public static Bundle openUrlUploadFile2(HttpClient[] clients, String url, byte[] block,
			String sessionId, String checkSum, int progress, long contentLength)
			throws BaseException {
		if (clients[0] == null) {
			clients[0] = createHttpClient(url);
		}
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/octet-stream");
		post.setHeader("Session-ID", sessionId);
		post.setHeader("X-Content-Range", "bytes " + progress + "-"
				+ (progress + block.length - 1) + "/" + contentLength);
		if (checkSum != null) {
			post.setHeader("X-Checksum", checkSum);
		}
		post.setEntity(new ByteArrayEntity(block));
		try {
			HttpResponse response = clients[0].execute(post);
			Bundle bundle = new Bundle();
			bundle.putInt("statusCode", response.getStatusLine().getStatusCode());
			bundle.putString("result", EntityUtils.toString(response.getEntity(), CHARSET));
			Header sum = response.getFirstHeader("X-Checksum");
			bundle.putString("checkSum", sum == null ? null : sum.getValue());
			return bundle;
		} catch (IOException e) {
			throw new BaseException(BaseException.UNKNOWN_CODE, e.getMessage());
		}
	}

	public static HttpClient createHttpClient(String url) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/** 0 for a network address (http or https), 1 for a local file path, -1 for anything else. */
	public static int analysisUrl(String url) {
		if (url == null) {
			return -1;
		}
		if (url.regionMatches(true, 0, "http://", 0, 7)
				|| url.regionMatches(true, 0, "https://", 0, 8)) {
			return 0;
		}
		return url.startsWith("/") ? 1 : -1;
	}

	private static String execute(HttpClient client, String url, String method,
			List<? extends NameValuePair> params) throws BaseException {
		try {
			HttpUriRequest request;
			if ("POST".equalsIgnoreCase(method)) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
				request = post;
			} else {
				String query = params == null || params.isEmpty() ? ""
						: (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, CHARSET);
				request = new HttpGet(url + query);
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), CHARSET);
			if (status != 200) {
				throw new BaseException(status, body);
			}
			return body;
		} catch (IOException e) {
			throw new BaseException(BaseException.UNKNOWN_CODE, e.getMessage());
		}
	}
}
