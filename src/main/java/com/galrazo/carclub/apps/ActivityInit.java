/*
 * Runs the splash screen. On create it sets up crash reporting and the window, then asks the
 * update server for the app version. Each handled outcome of that request ends in initUserData.
 * initUserData either logs in with saved credentials, whose result comes back through MyHandler,
 * or moves on directly. Moving on opens ActivityMain after one second and finishes, unless
 * UpdateManager.checkUpdate() returns true. The static MyApp flags isAlreadyStartUpdate and
 * isSplashScreenLoading are the state shared with the rest of the app.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.NativeService;
import com.galrazo.carclub.download.UpdateManager;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.utils.Base64Utils;
import com.galrazo.carclub.utils.DesSecurity;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ActivityInit extends Activity{
	
	/**
	 * Stays null when no version info was parsed, so the later `update == null` checks skip
	 * straight to navigation.
	 */
	private UpdateManager update;
	private UserInfoModel userInfo;
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_FAILED = 0;
	private static final String PREF_NAME = "CarClub";
	private static final String PREF_NOTIFY = "isNotify";
	private static final String SHARE_USER_INFO = "share_user_info";
	/**
	 * Receives the login outcome from loginElgg's callbacks as LOGIN_SUCCESS, LOGIN_FAILED or a
	 * BaseException status code, and handles it on the thread that created it.
	 */
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
		strategy.setAppChannel(getResources().getString(R.string.bugly_channel));  //设置渠道
		strategy.setAppVersion(getResources().getString(R.string.bugly_app_version));      //App的版本
		// The delay is in milliseconds, so 3000 means reports wait three seconds.
		strategy.setAppReportDelay(3000);                                          //改为3秒
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy); //注意第三个参数改为true时是开启debug模式
		CrashReport.setUserId(getResources().getString(R.string.bugly_user_name));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_init);
		// 4.4,5.0 版本适配
		if (android.os.Build.VERSION.SDK_INT > 18) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		handler = new MyHandler(); // 处理登录的Handler
		userInfo = new UserInfoModel(); // 登录成功包含的信息 authToken等
		// Cleared only at the moment ActivityMain is started and this screen finishes.
		MyApp.isSplashScreenLoading = true;
		checkUpdate();
	}	
	public void checkUpdate() {
		// Posting to a Handler made on the main thread defers the version check until after
		// onCreate returns.
		new Handler().post(new Runnable() { // 检查更新
					@Override
					public void run() {
						// Only one version request runs at a time. If a request is already
						// running, or no update service address is known, a toast is all that
						// happens and this path never reaches initUserData.
						if (!MyApp.isAlreadyStartUpdate && 
								!TextUtils.isEmpty(MyApp.updateService)) {
							MyApp.isAlreadyStartUpdate = true;
							String serviceIp = MyApp.updateService;
							ElggControler.getAppVersion(serviceIp, new RequestListener() {
								@Override
								public void onError(BaseException e) {
									e.printStackTrace();
									// The flag is reset on every handled outcome so a later
									// checkUpdate call can try again.
									MyApp.isAlreadyStartUpdate = false;
									Toast.makeText(ActivityInit.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
									initUserData(); // 无版本信息时不提示更新，继续启动
								}
								
								@Override
								public void onComplete(String response) {
									// A null response runs none of the branches below, so the flag
									// stays set and startup does not continue from this callback.
									if (response != null) {
										try {
											MyApp.appVersion = ElggResultHandle.analysisGetAppVersion(response);
											if (MyApp.appVersion != null) {
												// UpdateManager receives the APK URL, version, force
												// flag and description, plus DialogOnKeyListener, so
												// Back in its dialog is handled by this activity.
												update = new UpdateManager(MyApp.appVersion.getApkUrl(), 
														MyApp.appVersion.getVersion(), MyApp.appVersion.getForceUpdate(),
														MyApp.appVersion.getDescription(), 
														ActivityInit.this, new DialogOnKeyListener());
												MyApp.isAlreadyStartUpdate = false;
												// NativeService is started only when version info
												// parsed successfully.
												Intent service = new Intent(ActivityInit.this,NativeService.class) ;
												startService(service) ;	
												initUserData();
											} else {
												Toast.makeText(ActivityInit.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
												MyApp.isAlreadyStartUpdate = false;
												initUserData();
											}
										} catch (BaseException e) {
    										Toast.makeText(ActivityInit.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
											MyApp.isAlreadyStartUpdate = false;
											e.printStackTrace();
											initUserData();
										}
									}
								}
							});
						} else {
							Toast.makeText(ActivityInit.this, "正在获取版本信息，请稍候", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	private void initUserData() {
		// 取得相应的值，如果没有,返回 true
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// Defaults to true when the preference has never been written.
		boolean isNotify = settings.getBoolean(PREF_NOTIFY, true);
		if (isNotify) {
			MyApp.needInform = true;
		} else {
			MyApp.needInform = false;
		}
		// Replaces the empty model from onCreate. The result is null when the stored credentials
		// file has no entries.
		userInfo = getUserInfo(); // 从本地加载登录信息
		if (userInfo != null) {
			loginElgg(userInfo.getName(), userInfo.getPassWord());
		} else {
			if (update == null || !update.checkUpdate()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 如果没有更新，显示下一个界面
						Intent mainIntent = new Intent(ActivityInit.this,ActivityMain.class);
						ActivityInit.this.startActivity(mainIntent);
						MyApp.isSplashScreenLoading = false;
						ActivityInit.this.finish();
					}
				}, 1000);
			}
		}
	}
	
	private UserInfoModel getUserInfo() {
		SharedPreferences sp = getSharedPreferences(SHARE_USER_INFO,
				MODE_PRIVATE);
		// Any stored key at all triggers a full load. Missing keys come back as null, which
		// decrypt turns into an empty string.
		Map<String, ?> m = sp.getAll();
		if (m == null || m.isEmpty()) {
			return null;
		}
		UserInfoModel user = new UserInfoModel();
		user.setName(decrypt(sp.getString("name", null)));
		user.setPassWord(decrypt(sp.getString("passWord", null)));
		user.setUid(decrypt(sp.getString("uid", null)));
		user.setAuthToken(decrypt(sp.getString("authToken", null)));
		user.setExpires(decrypt(sp.getString("expires", null)));
		user.setEid(decrypt(sp.getString("eid", null)));
		user.setMqttIp(decrypt(sp.getString("mqttIp", null)));
		user.setOfflineIp(decrypt(sp.getString("offlineIp", null)));
		user.setUpdateIp(decrypt(sp.getString("updateIp", null)));
		return user;
	}

	/**
	 * Reverses the stored encoding: Base64 decode, then DesSecurity.ees3DecodeECB, then UTF-8
	 * text. Null or empty input, and any exception along the way, yield "".
	 */
	private String decrypt(String encryptedString) {
		String decryptedText = "";
		if (encryptedString == null || encryptedString.equals("")) {
			return decryptedText;
		}
		try {
			byte[] buff = Base64Utils.decode(encryptedString);
			buff = DesSecurity.ees3DecodeECB(buff);
			decryptedText = new String(buff, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedText;
	}
	
	/**
	 * Time of the last Back press. Starting at 0 means the first press always shows the toast.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at t=10000 ms records exitTime. A press at 11500 is 1500 ms later,
			// within 2000, so the app finishes and exits. A press at 12500 instead shows the toast
			// again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Consuming Back here stops the default handling from finishing the activity on a
			// single press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loginElgg(final String uEmail, final String uPasswd) {
		ElggControler.asyncElggLogin(uEmail, uPasswd, new RequestListener() {
			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(LOGIN_FAILED);
			}

			@Override
			public void onComplete(String response) {
				// 响应中含有 authToken，不写入日志
				LogUtils.w("Get AuthToken", response != null ? "response received" : "null");
				try {
					Bundle bundle = ElggResultHandle.analysisElggLoginResult(response);
					if (bundle != null) {
						Message msg = new Message();
						msg.setData(bundle);
						msg.what = LOGIN_SUCCESS;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(LOGIN_FAILED);
					}
				} catch (BaseException e) {
					e.printStackTrace();
					// The exception's status code becomes the message code, which MyHandler
					// handles in its default branch.
					handler.sendEmptyMessage(e.getStatusCode());
				}
			}
		});
	}
	
	public class DialogOnKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns true, consuming Back, only when the update is not forced. A forced update
			// makes Back exit the process. Checking repeatCount 0 ignores auto-repeat from a held
			// key.
			boolean bool = false;
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				MyApp.isAlreadyStartUpdate = false;
				
				// MyApp.appVersion is set before UpdateManager is built, so it is available
				// whenever this dialog listener runs.
				int forceUpdate = MyApp.appVersion.getForceUpdate();
				if (forceUpdate == 0) {
					bool = true;
				} else {
					finish();
					System.exit(0);
				}
			}
			return bool;
		}

	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage can start activities and finish
	 * this one.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				Bundle bundle = msg.getData();
				String authToken = bundle.getString("auth_token");
				String expires = bundle.getString("expires");
				String uid = bundle.getString("uid");
				String eid = bundle.getString("eid");
				String mqttIp = bundle.getString("mqtt_ip");
				String offlineIp = bundle.getString("offline_ip");
				String updateIp = bundle.getString("update_ip");
				// Adds the server session fields to the model loaded by initUserData, which
				// already holds name and password, before it is saved.
				userInfo.setAuthToken(authToken);
				userInfo.setUid(uid);
				userInfo.setEid(eid);
				userInfo.setExpires(expires);
				userInfo.setMqttIp(mqttIp);
				userInfo.setOfflineIp(offlineIp);
				userInfo.setUpdateIp(updateIp);
				if (userInfo != null) {
                	MyApp.userInfo = userInfo;
				}
				LoginControler.getInstance().saveUserInfo(userInfo);
				// Hands the server addresses from the login response to MyApp.
				MyApp.setServerip(mqttIp, offlineIp, updateIp);
				if (update == null || !update.checkUpdate()) {
                    new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent mainIntent = new Intent(ActivityInit.this,ActivityMain.class);
							ActivityInit.this.startActivity(mainIntent);
							MyApp.isSplashScreenLoading = false;
							ActivityInit.this.finish();
						}
					}, 1000);
				}
				break;
			default:
				// A failed or rejected auto-login still proceeds to ActivityMain under the same
				// update rule, without saving anything.
				if (update == null || !update.checkUpdate()) {
                    new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent mainIntent = new Intent(ActivityInit.this,ActivityMain.class);
							ActivityInit.this.startActivity(mainIntent);
							MyApp.isSplashScreenLoading = false;
							ActivityInit.this.finish();
						}
					}, 1000);
				}
				break;
			}
		}
	}
}
