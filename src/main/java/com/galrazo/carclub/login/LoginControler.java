/*
 * Manages the signed-in user through one shared instance. It logs in to Elgg asynchronously and
 * reports the outcome to the login screen as Handler messages. It refreshes the auth token either
 * on a background thread or in the caller's thread, and it starts or stops the MQTT client using
 * the stored uid and token. User data lives both in the static MyApp.userInfo and in a private
 * preferences file, where each value is 3DES-encrypted and then Base64-encoded. autoLogin copies
 * that file into memory when a token is present. logOut destroys MQTT and then clears both the
 * memory copy and the file. A volatile flag set by cancelLogin silences the callbacks of a pending
 * login.
 */
package com.galrazo.carclub.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.galrazo.carclub.apps.ActivityLogin;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ServerIpInfoModel;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.mqtt.MQTTClient;
import com.galrazo.carclub.utils.Base64Utils;
import com.galrazo.carclub.utils.DesSecurity;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.net.CheckNetWork;
import com.galrazo.carclub.utils.net.RequestListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class LoginControler {
	// 当前已登陆
	public final static int LOGIN_SUCCESS = 1;
	/**
	 * Message what values sent by loginElgg: 1 with the parsed bundle on success, 0 on generic
	 * failure, 405 when the server returns that status, or a parser exception's own status code.
	 */
	public final static int LOGIN_FAILED = 0;

	// 当前没登陆
	public final static int NOT_LOGINED = -1000;

	// 数据文件名
	private static final String SHARE_USER_INFO = "share_user_info";
	/**
	 * This second preferences file holds only the "ip" key, written by saveServerIp.
	 */
	private static final String SHARE_SERVER_IP_INFO = "share_server_ip_info";
	// 日志标签
	private static final String TAG = LoginControler.class.getCanonicalName();

	// 持有Context对象
	private Context context;

	// 登陆处理handler
	private ActivityLogin.LoginHandler loginHandler;

	// 静态的对象的全局引用
	private static LoginControler loginManager;

	/**
	 * Takes the application Context from MyApp, so the preferences files can be opened without
	 * holding an Activity.
	 */
	LoginControler() {
		super();
		context = MyApp.getContext();
	}

	// 保证全局只有一个实例
	public static LoginControler getInstance() {
		// The instance is created on the first call, and later calls return that same object.
		if (loginManager == null) {
			loginManager = new LoginControler();
		}
		return loginManager;
	}

	/**
	 * 取消登录
	 */
	private volatile boolean isLoginInterrupt = false;
	/**
	 * Both the uid and the token only have to be non-null, so empty strings still count as logged
	 * in.
	 */
	public static boolean checkIsElggLogin(){
		UserInfoModel userInfo = MyApp.userInfo;
		return ((userInfo != null) && (userInfo.getUid() != null && userInfo
				.getAuthToken() != null)) ? true : false;
	}
	/**
	 * MQTT counts as logged in only if a client exists and it reports itself connected.
	 */
	public static boolean checkIsMqttLogin(){
		return (MyApp.mClient == null || !MyApp.mClient.checkIsConnect()) ? false
				: true;
	}
	/** 登录 */
	public synchronized void autoLogin() {

		// 先尝试从本地获取用户信息，存在本地文件中
		UserInfoModel userInfo = getUserInfo();

		// Missing tokens decrypt to "", so this check skips a file that has no session; in that
		// case MyApp is left untouched.
		if (userInfo != null && userInfo.getAuthToken() != null
				&& !userInfo.getAuthToken().equals("")) {
			MyApp.userInfo = userInfo;
			MyApp.setServerip(userInfo.getMqttIp(), userInfo.getOfflineIp(),
					userInfo.getUpdateIp());
		}

	}
	/**
	 * Stores the handler for later callbacks and clears the cancel flag, so a new attempt made
	 * after cancelLogin delivers its results again.
	 */
	public synchronized void login(UserInfoModel model, ActivityLogin.LoginHandler loginHandler) {
		// 用于Handler消息处理
		this.loginHandler = loginHandler;

		// 当用户点击的时候如果登陆被中断了
		if (isLoginInterrupt) {
			// 关闭标识位
			isLoginInterrupt = false;
		}

		String name = model.getName();
		String passWord = model.getPassWord();
		// Returns before the result arrives; the outcome comes later through loginHandler.
		loginElgg(name, passWord);
	}

	// Elgg登陆
	public void loginElgg(String name, String passWord) {

		// 进行Elgg异步登陆
		ElggControler.asyncElggLogin(name, passWord, new RequestListener() {

			@Override
			public void onError(BaseException e) {

				// Once cancelLogin has run, the error is swallowed and the handler receives
				// nothing.
				if (!isLoginInterrupt) {

					e.printStackTrace();

					// Sending 405 as its own message lets the handler tell it apart from the
					// generic failure code 0.
					if (e.getStatusCode() == 405) {
						loginHandler.sendEmptyMessage(405);
					} else {
						loginHandler.sendEmptyMessage(LOGIN_FAILED);
					}
				}
			}

			@Override
			public void onComplete(final String response) {

				// 响应中含有认证令牌，不写入日志
				LogUtils.w("Get AuthToken", "response received");

				if (!isLoginInterrupt) {

					try {

						// 解析Elgg登陆结果
						Bundle bundle = ElggResultHandle
								.analysisElggLoginResult(response);
						// A null bundle means the response held no login data, and that is
						// reported as failure 0.
						if (bundle != null) {

							Message message = new Message();
							message.setData(bundle);
							message.what = LOGIN_SUCCESS;

							loginHandler.sendMessage(message);

						} else {

							loginHandler.sendEmptyMessage(LOGIN_FAILED);
						}

					} catch (BaseException e) {

						e.printStackTrace();

						// The exception's status code becomes message.what, so the handler must
						// recognise codes such as ElggException.USER_AUTH_FAILED (10103).
						loginHandler.sendEmptyMessage(e.getStatusCode());
					}
				}
			}
		});
	};

	// 获取Elgg的身份认证
	public void getAuthToken(final String name, final String passWord) {

		// Runs off the caller's thread and notifies no handler; its only effects are updating the
		// stored token or logging out.
		new Thread() {
			public void run() {

				String response = "";

				try {

					// 进行Elgg的同步登陆
					response = ElggControler.syncElggLogin(name, passWord);

					Bundle bundle = ElggResultHandle
							.analysisElggLoginResult(response);
					if (bundle != null) {

						String authToken = bundle.getString("auth_token");
						String expires = bundle.getString("expires");
						// Requires MyApp.userInfo to be set already; only the token and expiry are
						// replaced before the whole model is saved.
						MyApp.userInfo.setAuthToken(authToken);
						MyApp.userInfo.setExpires(expires);

						saveUserInfo(MyApp.userInfo);

					}

				} catch (BaseException e) {

					e.printStackTrace();

					// A failed refresh ends the session: MQTT is destroyed and the stored
					// credentials are cleared.
					logOut();
				}
			};

		}.start();
	}

	/**
	 * Same steps as getAuthToken, but it blocks the caller until the login call returns, and on
	 * failure it only prints the error and does not log out.
	 */
	public void getAuthTokenSync(final String name, final String passWord) {

		String response = "";

		try {

			// 进行Elgg的同步登陆
			response = ElggControler.syncElggLogin(name, passWord);

			Bundle bundle = ElggResultHandle.analysisElggLoginResult(response);
			if (bundle != null) {

				String authToken = bundle.getString("auth_token");
				String expires = bundle.getString("expires");
				MyApp.userInfo.setAuthToken(authToken);
				MyApp.userInfo.setExpires(expires);

				saveUserInfo(MyApp.userInfo);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	};

	/** 注销 */
	public synchronized void logOut() {
		// Only acts when logged in; a second caller waits and then finds the user gone. MQTT is
		// stopped, online or not, connected or reconnecting, before the user info is dropped.
		if (checkIsElggLogin()) {// 已经登录的情况
			// MQTT is destroyed first, while userInfo still exists, and the session data is
			// dropped after it.
			logoutMqttAtInvalidNet();
			clearGlobleUserInfo();
		}
	}

	/**
	 * 登陆Mqtt
	 */
	public void loginMqtt() {

		// The Elgg uid serves as the MQTT username and the auth token as its password.
		if (checkIsElggLogin()) {// 已经登录的情况
			// 用户名和密码
			String username = MyApp.userInfo.getUid();
			LogUtils.e("loginMqtt_username", username + "");
			String password = MyApp.userInfo.getAuthToken();
			// The first login creates the client; later logins reset the existing client's
			// credentials instead of creating another.
			if (MyApp.mClient == null) {

				MyApp.mClient = MQTTClient.getInstance(username, password,
						context);

			} else {
				MyApp.mClient.resetMQTTClient(username, password, context);
			}

			connectMqtt();

		}
	}

	/***
	 * 连接mqtt
	 */
	public void connectMqtt() {
		// Does nothing if loginMqtt has not yet created a client.
		if (MyApp.mClient != null) {
			MyApp.mClient.connect(false);

		}
	}

	/***
	 * 注销mqtt
	 */
	public void logoutMqtt() {
		// Destroys the client only when the network is up and the client is connected; otherwise
		// it stays alive. logOut uses logoutMqttAtInvalidNet, which destroys it without these
		// checks.
		if (CheckNetWork.isNetWorkAvailable(MyApp.getContext())) {// 退出时依保证有网
			if (MyApp.mClient != null && MyApp.mClient.checkIsConnect()) {
				MyApp.mClient.destroy();
			}
		} 
	}
	/***
	 * 无网情况下注销mqtt
	 */
	public void logoutMqttAtInvalidNet() {
		if (MyApp.mClient != null) {
			MyApp.mClient.destroy();
		}
	}
	public void cancelLogin() {

		// The flag stays set until the next login() call clears it.
		if (!isLoginInterrupt) {
			// 登陆已被中断
			isLoginInterrupt = true;
		}
	}

	/**
	 * 保持用户信息到Preference文件
	 * 
	 * @param userInfoModel
	 */
	public void saveUserInfo(UserInfoModel userInfoModel) {

		// 进行加密操作
		SharedPreferences sp = context.getSharedPreferences(SHARE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Each value goes through encrypt, so a null or empty field is stored as "".
		editor.putString("name", encrypt(userInfoModel.getName()));
		editor.putString("passWord", encrypt(userInfoModel.getPassWord()));
		editor.putString("uid", encrypt(userInfoModel.getUid()));
		editor.putString("authToken", encrypt(userInfoModel.getAuthToken()));
		editor.putString("expires", encrypt(userInfoModel.getExpires()));
		editor.putString("eid", encrypt(userInfoModel.getEid()));
		editor.putString("mqttIp", encrypt(userInfoModel.getMqttIp()));
		editor.putString("offlineIp", encrypt(userInfoModel.getOfflineIp()));
		editor.putString("updateIp", encrypt(userInfoModel.getUpdateIp()));
		// commit writes to disk before returning, so getUserInfo sees the new values right away.
		editor.commit();

	}

	/**
	 * 在全局用户信息中清空用户的信息
	 */
	private void clearGlobleUserInfo() {

		// Reached only through logOut, which has checked that userInfo is non-null and lets one
		// caller in at a time.
		synchronized (MyApp.userInfo) {

			if (MyApp.userInfo != null) {
				MyApp.userInfo = null;
			}

			// 清空本地用户信息（无效化）
			clearUserInfo();
		}

	}

	/** 本地清空用户信息 */
	public void clearUserInfo() {

		SharedPreferences sp = context.getSharedPreferences(SHARE_USER_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// "name" and "eid" are kept, so after logout the file is not empty: getUserInfo still
		// returns a model with the name but token "", and autoLogin then skips it.
		editor.remove("passWord");
		editor.remove("uid");
		editor.remove("authToken");
		editor.remove("expires");
		editor.remove("mqttIp");
		editor.remove("offlineIp");
		editor.remove("updateIp");
		editor.commit();

	}

	/**
	 * 获得本地的当前用户信息
	 * 
	 * @return
	 */
	public UserInfoModel getUserInfo() {

		UserInfoModel userInfoModel = null;

		// 进行解密操作
		SharedPreferences sp = context.getSharedPreferences(SHARE_USER_INFO,
				Context.MODE_PRIVATE);
		// An empty file yields null; if any key is present, a model is built, with every missing
		// key read back as "".
		Map<String, ?> map = sp.getAll();

		if (map != null && !map.isEmpty()) {

			userInfoModel = new UserInfoModel();
			userInfoModel.setName(decrypt(sp.getString("name", null)));
			userInfoModel.setPassWord(decrypt(sp.getString("passWord", null)));
			userInfoModel.setUid(decrypt(sp.getString("uid", null)));
			userInfoModel
					.setAuthToken(decrypt(sp.getString("authToken", null)));
			userInfoModel.setExpires(decrypt(sp.getString("expires", null)));
			userInfoModel.setEid(decrypt(sp.getString("eid", null)));
			userInfoModel.setMqttIp(decrypt(sp.getString("mqttIp", null)));
			userInfoModel.setOfflineIp(decrypt(sp.getString("offlineIp", null)));
			userInfoModel.setUpdateIp(decrypt(sp.getString("updateIp", null)));

		}
		return userInfoModel;

	}



	/**
	 * 保存服务器IP到Preference文件
	 * 
	 * @param ServerIpInfo
	 */
	public void saveServerIp(ServerIpInfoModel ServerIpInfo) {

		// 声明
		SharedPreferences sp = context.getSharedPreferences(
				SHARE_SERVER_IP_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ip", ServerIpInfo.getIp());
		editor.commit();

	}

	/**
	 * 获得本地保存的服务器IP
	 * 
	 * @return
	 */
	public ServerIpInfoModel getServerIp() {
		ServerIpInfoModel serverIpInfoModel = new ServerIpInfoModel();
		SharedPreferences sp = context.getSharedPreferences(
				SHARE_SERVER_IP_INFO, Context.MODE_PRIVATE);
		Map<String, ?> map = sp.getAll();
		if (map != null && !map.isEmpty()) {
			// Both branches give the same default when no address has been saved.
			serverIpInfoModel.setIp(sp.getString("ip", "203.0.113.59:80"));
		} else {
			serverIpInfoModel.setIp("203.0.113.59:80");
		}
		return serverIpInfoModel;

	}

	/**
	 * 对用户信息进行des3加密
	 * 
	 * @param str
	 * @return
	 */
	private String encrypt(String str) {

		String desEncryStr = "";

		// Null and empty input both give "", and decrypt turns "" back into "", not null.
		if (str != null && !str.equals("")) {

			try {

				// The UTF-8 bytes are encrypted by DesSecurity and then Base64-encoded, so the
				// ciphertext can be kept as a preferences string.
				byte[] data = DesSecurity.des3EncodeECB(str.getBytes("UTF-8"));
				// Try to Base64 on it to save some space
				desEncryStr = Base64Utils.encode(data);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// On any failure the method returns "", so that field reads back as empty.
				e.printStackTrace();
			}

		}

		// 返回最终加密结果
		return desEncryStr;
	}

	/**
	 * 对用户信息进行des3解密
	 * 
	 * @param str
	 * @return
	 */
	private String decrypt(String str) {

		String result = "";

		if (str != null && !str.equals("")) {

			try {

				// Directly decode it
				byte[] tmpt = Base64Utils.decode(str);
				// Reverses encrypt step by step: Base64 decode, then 3DES decrypt, then UTF-8
				// text.
				tmpt = DesSecurity.ees3DecodeECB(tmpt);

				result = new String(tmpt, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// A value that cannot be decoded comes back as "", the same as a missing key.
				e.printStackTrace();
			}
		}

		return result;
	}
}
