/*
 * Implements the login screen. The phone and password fields are prefilled from LoginControler's
 * saved user. The login button or the keyboard's Done action calls login(), which hands the
 * credentials to LoginControler.login with a LoginHandler and shows a progress dialog.
 * LoginHandler turns each result code into a toast; on success it stores the session, broadcasts
 * MyApp.ACTION_USERLOGINSUCCESS, opens ActivityMain and finishes. isLoginRunning blocks
 * overlapping attempts; LoginHandler clears it after each result, and Back on the progress dialog
 * clears it and cancels the login.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.utils.TimeCount;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityLogin extends Activity {
	private TextView tv_gotoregist;
	private TextView tv_forgetpass;
	private EditText numberEditText;
	private EditText passwdEditText;
	private Button loginButton;
	private LoginControler loginControler;
	private String passwd;
	private String number;
	/**
	 * Static, and set in onCreate, because LoginHandler builds the ActivityMain intent from it.
	 */
	private static Context context;
	private static String TAG = "ActivityLogin";
	private UserInfoModel userInfo;
	/**
	 * Request code for the reset-password screen, matched in onActivityResult.
	 */
	private static final int LOGIN = 23;

	/**
	 * Set just before LoginControler.login is called, and cleared only by LoginHandler or by Back
	 * on the progress dialog.
	 */
	private volatile boolean isLoginRunning = false;
	private TimeCount time;
	private ProgressDialog progressDialog;
	private MyBroadCastReceiver myBroadCastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// 设置上下文
		context = this;
		// 初始化控件
		initControl();
		initUserInfo();
	}

	private void initControl() {
		loginControler = LoginControler.getInstance();
		numberEditText = (EditText) findViewById(R.id.et_telnumber);
		passwdEditText = (EditText) findViewById(R.id.et_password);
		loginButton = (Button) findViewById(R.id.bt_login);
		tv_gotoregist = (TextView) findViewById(R.id.tv_goto_regist);
		tv_forgetpass = (TextView) findViewById(R.id.tv_forget_password);

		tv_gotoregist.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_gotoregist.getPaint().setAntiAlias(true);
		tv_forgetpass.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_forgetpass.getPaint().setAntiAlias(true);

		loginButton.setOnClickListener(new loginBTOnClickListener());
		Button sendButton = (Button) findViewById(R.id.bt_send_passwd);
		// Built for the send button with 60000 and 1000, and started by sendPasswd only after the
		// number passes isMobile.
		time = new TimeCount(sendButton, 60000, 1000);
		sendButton.setOnClickListener(new sendBTOnClickListener());
		// Lets the keyboard's Done action submit the form like the login button does.
		passwdEditText.setOnEditorActionListener(new enterEditOnClickListener());
		tv_gotoregist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(ActivityLogin.this, ActivityRegistPhone.class);
				startActivity(intent);
			}
		});
		tv_forgetpass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// Passes the typed number on, and the reset screen may return a number through
				// onActivityResult.
				intent.putExtra("number", numberEditText.getText().toString());
				intent.setClass(ActivityLogin.this, ActivityResetPasswordPhone.class);
				startActivityForResult(intent, LOGIN);
			}
		});
	}
	
	private void initUserInfo() {
		// The isEmpty guard keeps a null name away from length(). setSelection puts the cursor at
		// the end of the prefilled text.
		userInfo = loginControler.getUserInfo();
		if (userInfo != null) {
			numberEditText.setText(userInfo.getName());
			if (!TextUtils.isEmpty(userInfo.getName())) {
				numberEditText.setSelection(userInfo.getName().length());
			}
			passwdEditText.setText(userInfo.getPassWord());
		}
	}

	public void register() {// 注册广播
		myBroadCastReceiver = new MyBroadCastReceiver();
		// 定义意图过滤器
		IntentFilter filter = new IntentFilter();
		// Listens for the same action that LoginHandler broadcasts after a successful login.
		filter.addAction(MyApp.ACTION_USERLOGINSUCCESS);
		registerReceiver(myBroadCastReceiver, filter);
	}

	public void sendPasswd() {
		number = numberEditText.getText().toString();
		// An invalid number only shows a toast: no countdown starts and no request is sent.
		if (isMobile(number)) {
			// 倒计时
			time.start();
			passwdEditText.setHint("动态密码");
			// Errors are only printed. A toast appears only when analysisSendPasswdResult returns
			// true.
			ElggControler.asynSendPasswd(number, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					e.printStackTrace();
				}

				@Override
				public void onComplete(String response) {
					boolean result = ElggResultHandle.analysisSendPasswdResult(response);
					if (result) {

						Toast.makeText(ActivityLogin.this, "发送成功", Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else {
			// 发提示框
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}
	}

	protected void login() {
		if (!isLoginRunning) {
			// The phone number is trimmed but the password is not, so spaces in a password are
			// kept.
			number = numberEditText.getText().toString().trim();
			passwd = passwdEditText.getText().toString();
			if ("".equals(number) || "".equals(passwd)) {
				Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			} else {
				userInfo = new UserInfoModel(number, passwd);
				isLoginRunning = true;
				loginControler.login(userInfo, new LoginHandler());
				// The dialog is created non-cancelable, so the key listener below is what reacts
				// to Back. It resets the flag, cancels the request and dismisses the dialog, then
				// returns false without consuming the event.
				progressDialog = ProgressDialog.show(this, "", "正在登录...", true, false);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								isLoginRunning = false;
								loginControler.cancelLogin();
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * 验证手机号
	 */
	public boolean isMobile(String mobile) {  
		// Matches eleven digits that start with 1, followed by 3, 4, 5, 7 or 8. matches() requires
		// the whole string: "13812345678" passes, while "12812345678" and "138123456789" fail.
		Pattern p = Pattern.compile("1[3-578][0-9]{9}");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	public void gotoBack(View view) {
		onBackPressed();
	}

	/**
	 * Publishes the model as MyApp.userInfo, clears its user reference when a uid is present, then
	 * persists it through LoginControler.
	 */
	private void saveUserInfo(UserInfoModel userInfo) {
		if (userInfo != null) {
			MyApp.userInfo = userInfo;
			String uid = userInfo.getUid();
			if (uid != null) {
				Contacts user = null;
				MyApp.userInfo.setUser(user);
			}
		}
		loginControler.saveUserInfo(userInfo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the reset-password screen refills the phone field.
		if (requestCode == LOGIN && resultCode == Activity.RESULT_OK) {
			String number = data.getStringExtra("number");
			numberEditText.setText(number);
		}
	}

	public class loginBTOnClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			login();
		}
	}

	public class sendBTOnClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			sendPasswd();
		}
	}

	public class enterEditOnClickListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Only IME_ACTION_DONE triggers login. Returning false leaves the event to the default
			// editor handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				login();
			}
			return false;
		}

	}

	/**
	 * Receives the login-success action but takes no action on it.
	 */
	public class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Created on the main thread, so results are handled where dialogs and activity calls are
	 * allowed.
	 */
	@SuppressLint("HandlerLeak")
	public class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LoginControler.LOGIN_SUCCESS:
				Bundle bundle = msg.getData();
				String authToken = bundle.getString("auth_token");
				String expires = bundle.getString("expires");
				String uid = bundle.getString("uid");
				String eid = bundle.getString("eid");
				String mqttIp = bundle.getString("mqtt_ip");
				String offlineIp = bundle.getString("offline_ip");
				String updateIp = bundle.getString("update_ip");
				// Adds the server session fields to the model built in login(), which already
				// holds the typed number and password.
				userInfo.setAuthToken(authToken);
				userInfo.setUid(uid);
				userInfo.setEid(eid);
				userInfo.setExpires(expires);
				userInfo.setMqttIp(mqttIp);
				userInfo.setOfflineIp(offlineIp);
				userInfo.setUpdateIp(updateIp);
				saveUserInfo(userInfo);
				MyApp.setServerip(mqttIp, offlineIp, updateIp);
				Toast.makeText(ActivityLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
				// Sent after saving, so receivers of this action can read the stored user.
				sendBroadcast(new Intent(MyApp.ACTION_USERLOGINSUCCESS));

				MyApp.userInfo = userInfo;

				Intent intent = new Intent();
				intent.setClass(ActivityLogin.context, ActivityMain.class);
				// CLEAR_TOP removes activities above an existing ActivityMain in the task instead
				// of stacking a new copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivityLogin.this.startActivity(intent);

				ActivityLogin.this.finish();
				break;
			case 10103:
				Toast.makeText(ActivityLogin.this, "登录失败，用户名或密码不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case ElggException.USERNAME_NOT_EXISTS:
				Toast.makeText(ActivityLogin.this, "登录失败，用户名不存在",
						Toast.LENGTH_SHORT).show();
				break;
			// These two codes show no message but still reach the reset of the flag and dialog
			// below.
			case ElggException.NAME_EXISTS:
			case ElggException.USERNAME_EXISTS:
				break;
			case ElggException.PASSWORD_INPUT_ERROR:
				Toast.makeText(ActivityLogin.this, "登录失败，密码不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case ElggException.PASSWORD_LEATST_SIX:
				Toast.makeText(ActivityLogin.this, "密码不能少于6个字符",
						Toast.LENGTH_SHORT).show();
				break;
			case ElggException.PASSWORD_ILLEGAL:
				Toast.makeText(ActivityLogin.this, "密码不合法", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(ActivityLogin.this, "登录失败，用户名或密码不正确",
						Toast.LENGTH_SHORT).show();
			}
			// Runs after every outcome, including success, so a later login attempt is allowed
			// again.
			isLoginRunning = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
