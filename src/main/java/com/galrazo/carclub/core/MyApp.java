package com.galrazo.carclub.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.AppVersion;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.mqtt.MQTTClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The Application: process-wide state, broadcast actions and server addresses. The addresses
 * default to the stored server address (LoginControler.getServerIp, "host:port"); a login reply
 * replaces them through setServerip.
 */
public class MyApp extends Application {

	private static final String ACTION_PREFIX = "com.galrazo.carclub.";
	public static final String ACTION_FINISH_ORDER = ACTION_PREFIX + "ACTION_FINISH_ORDER";
	public static final String ACTION_GOT_RESULT = ACTION_PREFIX + "ACTION_GOT_RESULT";
	public static final String ACTION_HIDE_NEW_RED_POINT = ACTION_PREFIX + "ACTION_HIDE_NEW_RED_POINT";
	public static final String ACTION_HIDE_UNREAD_COMMENT_POINT = ACTION_PREFIX + "ACTION_HIDE_UNREAD_COMMENT_POINT";
	public static final String ACTION_MQTT_CONNECT_EVENT = ACTION_PREFIX + "ACTION_MQTT_CONNECT_EVENT";
	public static final String ACTION_MQTT_CONNECT_FAIL = ACTION_PREFIX + "ACTION_MQTT_CONNECT_FAIL";
	public static final String ACTION_NEW_POST = ACTION_PREFIX + "ACTION_NEW_POST";
	public static final String ACTION_RECEIVEWEIXIN = ACTION_PREFIX + "ACTION_RECEIVEWEIXIN";
	public static final String ACTION_UPDATE_IM_TAG = ACTION_PREFIX + "ACTION_UPDATE_IM_TAG";
	public static final String ACTION_UPDATE_USER_ORDER = ACTION_PREFIX + "ACTION_UPDATE_USER_ORDER";
	public static final String ACTION_UPDATE_USER_SCORE = ACTION_PREFIX + "ACTION_UPDATE_USER_SCORE";
	public static final String ACTION_UPDATE_USER_SCORE_LOCAL = ACTION_PREFIX + "ACTION_UPDATE_USER_SCORE_LOCAL";
	public static final String ACTION_UPDATE_USERINFO = ACTION_PREFIX + "ACTION_UPDATE_USERINFO";
	public static final String ACTION_USERLOGINSUCCESS = ACTION_PREFIX + "ACTION_USERLOGINSUCCESS";
	public static final String ACTION_USERLOGOUTSUCCESS = ACTION_PREFIX + "ACTION_USERLOGOUTSUCCESS";

	private static Context context;

	/** The logged-in user; null when logged out. */
	public static UserInfoModel userInfo;
	public static MQTTClient mClient;
	/** The club host, the one chat partner. */
	public static Contacts radioHost;
	public static AppVersion appVersion;

	/** MQTT server URI, tcp://host:port (ssl:// when isUseSSL). */
	public static String mqttUrl;
	/** File server base, http://host:port with no trailing slash. */
	public static String offlineurl;
	/** Host and port that serves the version file. */
	public static String updateService;
	/** Path on the file server that hands out upload tokens. */
	public static String authUrlSuffix = "/auth";
	/** Prefixes of relative picture paths. */
	public static String imageUrl;
	public static String CarLogoUrl;
	public static String CardStyleUrl;

	public static boolean isAlreadyStartUpdate = false;
	public static boolean isSplashScreenLoading = false;
	public static boolean needInform = true;
	public static boolean isUseSSL = false;
	public static boolean isAlreadyInitChatWeixin = false;
	public static int mqttConnectRetryTimes = 0;
	/** The member's score, as the personal centre last read it. */
	public static int userScore = 0;
	/** Comments on the member's posts since the last one seen (the square's badge). */
	public static int unreadCommentCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
		String server = LoginControler.getInstance().getServerIp().getIp();
		imageUrl = "http://" + server + "/images/";
		CarLogoUrl = "http://" + server + "/carlogo/";
		CardStyleUrl = "http://" + server + "/cards/";
		setServerip(server, server, server);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Takes the "host:port" addresses of a login reply. A null or empty one keeps the address
	 * already in use.
	 */
	public static void setServerip(String mqttIp, String offlineIp, String updateIp) {
		if (!TextUtils.isEmpty(mqttIp)) {
			mqttUrl = (isUseSSL ? "ssl://" : "tcp://") + mqttIp;
		}
		if (!TextUtils.isEmpty(offlineIp)) {
			offlineurl = "http://" + offlineIp;
		}
		if (!TextUtils.isEmpty(updateIp)) {
			updateService = updateIp;
		}
	}
}
