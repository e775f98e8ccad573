/*
 * Registers a new account through ElggControler and stores or restores the logged-in user's
 * credentials in private SharedPreferences. register remembers the activity's handler, and the
 * asynchronous callbacks of registerElgg report to it through Message.what codes. saveUserInfo
 * encrypts each field through encrypt before writing it. getUserInfo reads the fields back through
 * decrypt. clearUserInfo removes most keys but keeps some.
 */
package com.galrazo.carclub.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.galrazo.carclub.apps.ActivityRegister;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.utils.Base64Utils;
import com.galrazo.carclub.utils.DesSecurity;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.net.RequestListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RegisterControler {
	private static final String TAG = RegisterControler.class
			.getCanonicalName();
	private Context context;
	private static final String SHARE_USER_INFO = "share_user_info";
	/**
	 * These codes go out as Message.what. The handler can also receive 405 and any status code
	 * carried by a BaseException thrown while parsing.
	 */
	public static final int REGISTER_SUCCESS = 1;
	public static final int REGISTER_FAILED = 0;
	public static final int SENDCODE_FAILED = 2;
	public static final int SENDCODE_SUCCESS = 3;
	public static final int NOT_REGISTER = -1000;
	private static RegisterControler RegisterManager = null;

	/**
	 * Set only by register; the callbacks in registerElgg send to this field, so calling
	 * registerElgg directly needs an earlier register call.
	 */
	private ActivityRegister.RegisterHandler registerHandler;

	/**
	 * Package-private constructor; getInstance is the shared entry, and the context is always the
	 * application context.
	 */
	RegisterControler() {
		context = MyApp.getContext();
	}
	
	public static RegisterControler getInstance() {
		if (RegisterManager == null) {
			RegisterManager = new RegisterControler();
		}
		return RegisterManager;
	}

	/**
	 * 异步注册，依次传入：账号 userInfo.getName()、密码 userInfo.getPassWord()、
	 * 昵称 user.getName()、性别 user.getGender()、品牌 user.getCarbranch()、
	 * 车牌号 user.getCarnumber()、购车时间 user.getCarbuytime()、激活码
	 * 
	 * @param userInfo
	 */
	public synchronized void register(UserInfoModel userInfo,String activationCode, 
			ActivityRegister.RegisterHandler handler) {
		this.registerHandler = handler;
		registerElgg(userInfo.getName(), userInfo.getPassWord(), 
				userInfo.getUser().getName(), userInfo
						.getUser().getGender(), userInfo.getUser()
						.getCarbranch(), userInfo.getUser().getCarnumber() , 
						userInfo.getUser().getCarbuytime(),
						activationCode);
	}

	public void registerElgg(String number, String passwd, String nickname,
			String gender, String brand, String plateno,
			long buytime, String activationCode
			) {
		ElggControler.asynRegister(number, passwd, nickname, gender, brand,
				plateno, buytime, activationCode, new RequestListener() {

					// A 405 status is passed through as its own code; every other error becomes
					// REGISTER_FAILED.
					@Override
					public void onError(BaseException e) {
						e.printStackTrace();
						if(e.getStatusCode()==405){
							registerHandler.sendEmptyMessage(405);
						}else{
							registerHandler.sendEmptyMessage(REGISTER_FAILED);
						}
					}

					@Override
					public void onComplete(String response) {
						LogUtils.w("Get AuthToken", "register response received");
						try{
							// A null bundle from analysisRegister counts as failure, while a
							// non-null one is forwarded with REGISTER_SUCCESS so the activity can
							// read its data.
							Bundle bundle = ElggResultHandle
									.analysisRegister(response);
							if (bundle != null) {
								Message message = new Message();
								message.setData(bundle);
								message.what = REGISTER_SUCCESS;
								registerHandler.sendMessage(message);
							} else {
								registerHandler.sendEmptyMessage(REGISTER_FAILED);
							}
						}catch(BaseException e){
							e.printStackTrace();
							registerHandler.sendEmptyMessage(e.getStatusCode());
						}
					}
				});
	}

	/**
	 * 保存用户账户、密码、认证Token到本地
	 * 
	 * @param userInfo
	 */
	public void saveUserInfo(UserInfoModel userInfo) {
		// Every value, including the password and token, is encrypted before being stored, and
		// commit writes synchronously before returning.
		android.content.SharedPreferences sp = context.getSharedPreferences(
				SHARE_USER_INFO, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.putString("name", encrypt(userInfo.getName()));
		editor.putString("passWord", encrypt(userInfo.getPassWord()));
		editor.putString("uid", encrypt(userInfo.getUid()));
		editor.putString("authToken", encrypt(userInfo.getAuthToken()));
		editor.putString("expires", encrypt(userInfo.getExpires()));
		editor.putString("eid", encrypt(userInfo.getEid()));
		editor.putString("mqttIp", encrypt(userInfo.getMqttIp()));
		editor.putString("offlineIp", encrypt(userInfo.getOfflineIp()));
		editor.putString("updateIp", encrypt(userInfo.getUpdateIp()));
		editor.commit();
	}

	/**
	 * 删除本地用户信息
	 */
	public void clearUserInfo() {
		android.content.SharedPreferences sp = context.getSharedPreferences(
				SHARE_USER_INFO, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		// "name" and "eid" are left in place, so getUserInfo still returns a model afterwards,
		// with the removed fields decrypted to empty strings.
		editor.remove("passWord");
		editor.remove("uid");
		editor.remove("authToken");
		editor.remove("expires");
		editor.remove("mqttIp");
		editor.remove("offlineIp");
		editor.remove("updateIp");
		editor.commit();
	}

	public UserInfoModel getUserInfo() {
		UserInfoModel userInfo = null;
		android.content.SharedPreferences sp = context.getSharedPreferences(
				SHARE_USER_INFO, Context.MODE_PRIVATE);
		Map<String, ?> info = sp.getAll();
		// Null is returned only when the preferences file has no entries at all; missing keys
		// otherwise decrypt to empty strings.
		if (info != null && !info.isEmpty()) {
			userInfo = new UserInfoModel();
			userInfo.setName(decrypt(sp.getString("name", null)));
			userInfo.setPassWord(decrypt(sp.getString("passWord", null)));
			userInfo.setUid(decrypt(sp.getString("uid", null)));
			userInfo.setAuthToken(decrypt(sp.getString("authToken", null)));
			userInfo.setExpires(decrypt(sp.getString("expires", null)));
			userInfo.setEid(decrypt(sp.getString("eid", null)));
			userInfo.setMqttIp(decrypt(sp.getString("mqttIp", null)));
			userInfo.setOfflineIp(decrypt(sp.getString("offlineIp", null)));
			userInfo.setUpdateIp(decrypt(sp.getString("updateIp", null)));
		}
		return userInfo;
	}

	private String encrypt(String sSrc) {
		// Null or empty input gives an empty string, and so does any failure in encoding or
		// encryption, because exceptions are only printed.
		String sResult = "";
		if (sSrc != null && !sSrc.equals("")) {
			try {
				byte[] src3;
				src3 = sSrc.getBytes("UTF-8");
				byte[] ret = DesSecurity.des3EncodeECB(src3);
				sResult = Base64Utils.encode(ret);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sResult;
	}

	private String decrypt(String sSrc) {
		String sResult = "";
		// This reverses encrypt: Base64Utils decode, then the DesSecurity decode, then UTF-8.
		// Null, empty or undecodable input returns an empty string.
		if (sSrc != null && !sSrc.equals("")) {
			try {
				byte[] buff = Base64Utils.decode(sSrc);
				buff = DesSecurity.ees3DecodeECB(buff);
				sResult = new String(buff, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sResult;
	}
}
