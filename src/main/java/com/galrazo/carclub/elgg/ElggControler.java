package com.galrazo.carclub.elgg;

import android.os.Handler;
import android.os.Looper;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.utils.net.NetRequestRunner;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The club server's Elgg-style REST calls. Each call is a POST of "method" and its parameters
 * (plus auth_token when logged in) to the stored server address; the asynchronous ones run off
 * the main thread and answer their RequestListener on it.
 */
public class ElggControler {

	private static final String REST_PATH = "/services/api/rest/json/";
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The version file, read from the update server rather than the REST API. */
	public static void getAppVersion(String serviceIp, RequestListener listener) {
		request("http://" + serviceIp + "/version.json", "GET",
				new ArrayList<NameValuePair>(), listener);
	}

	public static void asyncElggLogin(String name, String passWord, RequestListener listener) {
		call("auth.login", listener, "username", name, "password", passWord);
	}

	public static String syncElggLogin(String name, String passWord) throws BaseException {
		return NetRequestRunner.request(restUrl(),
				params("auth.login", "username", name, "password", passWord), "POST");
	}

	public static void asynRegister(String number, String passwd, String nickname,
			String gender, String brand, String plateno, long buytime, String activationCode,
			RequestListener listener) {
		call("user.register", listener, "phone", number, "password", passwd, "nickname",
				nickname, "gender", gender, "car_type", brand, "car_number", plateno,
				"car_time", String.valueOf(buytime), "code", activationCode);
	}

	public static void asynSendActivationCode(String type, String number,
			RequestListener listener) {
		call("user.send_code", listener, "phone", number, "type", type == null ? "" : type);
	}

	public static void asynSendPasswd(String number, RequestListener listener) {
		call("user.send_password", listener, "phone", number);
	}

	public static void resetPassword(String number, String newp, String activationCode,
			RequestListener listener) {
		call("user.reset_password", listener, "phone", number, "password", newp, "code",
				activationCode);
	}

	public static void changePassword(String op, String newp, RequestListener listener) {
		call("user.change_password", listener, "old_password", op, "new_password", newp);
	}

	public static void asynGetPersonalInfo(String uid, RequestListener listener) {
		call("user.get_profile", listener, "uid", uid);
	}

	/**
	 * Synchronous, for worker threads: sends the member's whole profile, the fields in the order
	 * nickname, signature, gender, birthday, job, car brand, buy time (seconds), car number,
	 * interest. Returns the reply, or null when the server cannot be reached.
	 */
	public static String uploadUserInfo(String uid, List<String> arr) {
		String[] names = { "nickname", "signature", "gender", "age", "job", "car_type",
				"car_time", "car_number", "interest" };
		List<NameValuePair> params = params("user.update_profile", "uid", uid);
		for (int i = 0; i < names.length; i++) {
			params.add(new BasicNameValuePair(names[i], arr.get(i)));
		}
		try {
			return NetRequestRunner.request(restUrl(), params, "POST");
		} catch (BaseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Events of type "all" or "mine" (the member's); top 1 the banner items, 0 the others, 2 both;
	 * filter 1, 2, 3 the signup status, -1 or 0 none; maxid 0 the newest, else those below it.
	 */
	public static void asyncGetActives(String type, int limit, int offset, int maxid, String tag,
			int top, int filter, RequestListener listener) {
		call("active.get_list", listener, "type", type, "limit", String.valueOf(limit), "offset",
				String.valueOf(offset), "maxid", String.valueOf(maxid), "tag",
				tag == null ? "" : tag, "top", String.valueOf(top), "filter",
				String.valueOf(filter));
	}

	/** The member's favourite events; maxid 0 the newest favourites, else those below it. */
	public static void asyncGetCollectedActives(int limit, int maxid, RequestListener listener) {
		call("active.get_collected", listener, "limit", String.valueOf(limit), "maxid",
				String.valueOf(maxid));
	}

	/** The club's hosts, the chat partners of the members. */
	public static void asyncGetRadioHostInfo(RequestListener listener) {
		call("radio.get_hosts", listener);
	}

	public static void asyncGetActiveDetail(int id, RequestListener listener) {
		call("active.get_detail", listener, "guid", String.valueOf(id));
	}

	public static void asyncActiveJoin(int id, RequestListener listener) {
		call("active.join", listener, "guid", String.valueOf(id));
	}

	public static void asyncActiveUnJoin(int id, RequestListener listener) {
		call("active.unjoin", listener, "guid", String.valueOf(id));
	}

	public static void asyncActiveAddFav(int id, RequestListener listener) {
		call("active.add_fav", listener, "guid", String.valueOf(id));
	}

	public static void asyncActiveRemoveFav(int id, RequestListener listener) {
		call("active.remove_fav", listener, "guid", String.valueOf(id));
	}

	public static void updateActiveBrowseNumber(int id, RequestListener listener) {
		call("active.browse", listener, "guid", String.valueOf(id));
	}

	/** News: top 1 the banner items, 0 the list; maxid 0 the newest, else those below it. */
	public static void asyncGetCarInfo(String type, int limit, int offset, int maxid, String tag,
			int top, RequestListener listener) {
		call("info.get_list", listener, "type", type, "limit", String.valueOf(limit), "offset",
				String.valueOf(offset), "maxid", String.valueOf(maxid), "tag",
				tag == null ? "" : tag, "top", String.valueOf(top));
	}

	public static void asyncGetInfoDetail(int id, RequestListener listener) {
		call("info.get_detail", listener, "guid", String.valueOf(id));
	}

	public static void updateInfoBrowseNumber(int id, RequestListener listener) {
		call("info.browse", listener, "guid", String.valueOf(id));
	}

	public static void asyncGetCarBrands(RequestListener listener) {
		call("car.get_brands", listener);
	}

	public static void asyncGetCarModels(int brandId, RequestListener listener) {
		call("car.get_models", listener, "typeid", String.valueOf(brandId));
	}

	/** The square's posts, newest first: type "all" or "mine" (uid's), after maxid (0 = newest). */
	public static void asyncGetPostList(String type, int pagesize, int maxid, String uid,
			RequestListener listener) {
		call("post.get_list", listener, "type", type, "limit", String.valueOf(pagesize),
				"maxid", String.valueOf(maxid), "uid", uid == null ? "" : uid);
	}

	/** How many posts came after the post lastid. */
	public static void asyncGetUnreadPostCount(int lastid, RequestListener listener) {
		call("post.get_unread_count", listener, "lastid", String.valueOf(lastid));
	}

	/** How many comments on uid's posts came after the comment lastid. */
	public static void asyncGetUnreadCommentCount(String uid, int lastid,
			RequestListener listener) {
		call("post.get_unread_comment_count", listener, "uid", uid, "lastid",
				String.valueOf(lastid));
	}

	public static void asyncGetPostDetail(int guid, RequestListener listener) {
		call("post.get_detail", listener, "guid", String.valueOf(guid));
	}

	/**
	 * Comments, newest first, after lastId (0 = newest): type 1 those of the post guid, 2 those on
	 * uid's posts, 3 those uid wrote. The last two numbers carry nothing.
	 */
	public static void asyncGetPostComments(int type, int guid, int pagesize, String uid,
			int lastId, int unused1, int unused2, RequestListener listener) {
		call("post.get_comments", listener, "type", String.valueOf(type), "guid",
				String.valueOf(guid), "limit", String.valueOf(pagesize), "uid", uid, "lastid",
				String.valueOf(lastId));
	}

	public static void asyncPostComment(int guid, String text, RequestListener listener) {
		call("post.comment", listener, "guid", String.valueOf(guid), "comment", text);
	}

	public static void asyncPostPraise(int guid, RequestListener listener) {
		call("post.praise", listener, "guid", String.valueOf(guid));
	}

	public static void asyncPostDelete(int guid, RequestListener listener) {
		call("post.delete", listener, "guid", String.valueOf(guid));
	}

	/**
	 * A new post: the text, and each size of the pictures as ";"-terminated lists of full URLs
	 * ("" without pictures); the audio file and its length ride along.
	 */
	public static void sendUserPost(String text, String picurl, String picurl_small,
			String picurl_medium, String audio, int audioLen, RequestListener listener) {
		call("post.add", listener, "description", text, "picmaster", picurl, "picsmall",
				picurl_small, "picmediu", picurl_medium, "audio", audio, "audiolen",
				String.valueOf(audioLen));
	}

	private static String restUrl() {
		return "http://" + LoginControler.getInstance().getServerIp().getIp() + REST_PATH;
	}

	/** "method" and the given name/value pairs, with the user's token when logged in. */
	private static List<NameValuePair> params(String method, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", method));
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		if (LoginControler.checkIsElggLogin()) {
			params.add(new BasicNameValuePair("auth_token", MyApp.userInfo.getAuthToken()));
		}
		return params;
	}

	private static void call(String method, RequestListener listener, String... pairs) {
		request(restUrl(), "POST", params(method, pairs), listener);
	}

	/**
	 * Sends the request off the main thread and answers the listener on it; SoapController's
	 * calls go through it too.
	 */
	public static void request(final String url, final String httpMethod,
			final List<NameValuePair> params, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					final String response = NetRequestRunner.request(url, params, httpMethod);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(response);
						}
					});
				} catch (final BaseException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e);
						}
					});
				}
			}
		}.start();
	}
}
