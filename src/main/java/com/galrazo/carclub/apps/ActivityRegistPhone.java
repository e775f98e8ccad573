/*
 * Collects a phone number and SMS verification code as the first registration step, then hands
 * both to ActivityRegister. Tapping the send button checks the number with isMobile, starts the
 * TimeCount bound to that button and fires an asynchronous request through ElggControler. The
 * request listener turns the outcome into a message code, and MyHandler shows it as a toast on the
 * UI thread. The next button checks only the number format and that some code was typed, then
 * starts ActivityRegister with request code 8. When that screen returns RESULT_OK, this screen
 * finishes too.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.TimeCount;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 注册第一步*/
public class ActivityRegistPhone extends Activity {

	// handler所用的消息
	private static final int SUCCESS = 1, FAIL = 2, ERROR = 3, FINISH = 4;

	private Button registerButton;
	private EditText telnumEditText, activationCodeEditText;
	/**
	 * Created in init before any listener is attached, so the network callbacks always have a
	 * handler to post to.
	 */
	private MyHandler myHandler;
	private Button sendActivationCodeButton;
	private TimeCount time;
	private TextView tv_gotologin;
	private ImageButton btn_back;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist_phone);
		// 初始化控件
		init();
	}

	private void init() {

		myHandler = new MyHandler();

		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		tv_gotologin = (TextView) findViewById(R.id.tv_goto_login);
		tv_gotologin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tv_gotologin.getPaint().setAntiAlias(true);// 抗锯齿

		// 获取文本框
		telnumEditText = (EditText) findViewById(R.id.et_telnumber);
		// 获取文本框
		activationCodeEditText = (EditText) findViewById(R.id.et_activation_code);
		// 获取发送密码的Button
		sendActivationCodeButton = (Button) findViewById(R.id.bt_get_activation_code);
		// 获取注册按钮
		registerButton = (Button) findViewById(R.id.bt_regist_next);

		// 为发送密码的button添加事件监听
		sendActivationCodeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				sendActivationCode();
			}
		});

		// TimeCount is built around the send button with 60000 and 1000, and it is only started
		// from sendActivationCode.
		time = new TimeCount(sendActivationCodeButton, 60000, 1000);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		// 为注册按钮添加事件监听
		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String telnum = telnumEditText.getText().toString();
				String avcode = activationCodeEditText.getText().toString();
				// The code itself is not verified here. It is only passed on as the avcode extra
				// and is sent with the registration request in ActivityRegister.
				if (isMobile(telnum)) {
					if (!TextUtils.isEmpty(avcode)) {
						Intent intent = new Intent();
						intent.setClass(ActivityRegistPhone.this, ActivityRegister.class);
						intent.putExtra("telno", telnum);
						intent.putExtra("avcode", avcode);
						// Request code 8 is matched in onActivityResult, so this screen closes
						// once registration succeeds.
						startActivityForResult(intent, 8);
					} else {
						Toast.makeText(ActivityRegistPhone.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityRegistPhone.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}

			}
		});

		tv_gotologin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(ActivityRegistPhone.this, ActivityLogin.class);
				startActivity(intent);
			}
		});

	}

	public void sendActivationCode() {

		String telnum = telnumEditText.getText().toString();
		if (isMobile(telnum)) {
			// The timer starts before the request is sent, so it runs even if the request later
			// fails.
			time.start();
			sendActivationCodeElgg(telnum);
		} else {
			Toast.makeText(ActivityRegistPhone.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}

	}

	// 发送验证码网络请求
	public void sendActivationCodeElgg(String telnum) {
		ElggControler.asynSendActivationCode(null, telnum, new RequestListener() {

			@Override
			public void onError(BaseException e) {

				// The exception's status code becomes the message what. MyHandler shows a toast
				// only for the two ElggException codes it lists; any other code hits the default
				// branch and nothing is shown.
				myHandler.sendEmptyMessage(e.getStatusCode());
				LogUtils.e("sendActivationCode", e.getStatusCode() + "");
			}

			@Override
			public void onComplete(String response) {

				try {
					// The boolean from analysisNormalResult picks SUCCESS or FAIL. If parsing
					// throws instead, its status code is forwarded the same way as in onError.
					boolean result = ElggResultHandle.analysisNormalResult(response);
					if (result) {
						myHandler.sendEmptyMessage(SUCCESS);
					} else {
						myHandler.sendEmptyMessage(FAIL);
					}
				} catch (BaseException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(e.getStatusCode());
					LogUtils.e("sendActivationCode", e.getStatusCode() + "");
				}

			}
		});
	}

	// 判断手机格式是否正确
	public boolean isMobile(String str) {

		// Matches exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
		// matches() needs the whole string, so 13812345678 passes while a number with spaces or a
		// leading plus sign fails.
		Pattern pattern = Pattern.compile("1[3-578][0-9]{9}");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	// 返回
	public void onBackPressed() {

		super.onBackPressed();
	}

	private class MyHandler extends Handler {

		public MyHandler() {

		}

		/**
		 * Runs on the thread that created the handler in init, which is the UI thread, so toasts
		 * can be shown from results that arrive in network callbacks.
		 */
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SUCCESS:
				// 发送成功
				Toast.makeText(ActivityRegistPhone.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
				break;
			case FAIL:
				// 发送失败
				Toast.makeText(ActivityRegistPhone.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
				break;
			case ElggException.SEND_CODE_HAS_REGISTER:
				Toast.makeText(ActivityRegistPhone.this, "该手机号码已注册", Toast.LENGTH_SHORT).show();
				break;
			case ElggException.ILLEGAL_NUMBER:
				Toast.makeText(ActivityRegistPhone.this, "无效的电话号码", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK comes from the success branch of ActivityRegister. A cancelled or failed
		// registration leaves this screen open so the user can try again.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	};
}
