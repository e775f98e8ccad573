/*
 * Lets a user request a verification code for a phone number, then opens the password reset screen
 * with that number and code. The number can arrive pre-filled from the launching intent, and both
 * buttons check it with isMobile first. The code request runs asynchronously through
 * ElggControler, and its outcome becomes a message that MyHandler turns into a toast. When the
 * reset screen reports success, the current number is returned to the caller and this screen
 * closes.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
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
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.utils.TimeCount;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityResetPasswordPhone extends Activity {

	private ImageButton btn_back;
	private TextView tv_gotologin;
	private EditText telnumEditText;
	private EditText activationCodeEditText;
	private Button sendActivationCodeButton;
	private Button registerButton;
	/**
	 * Countdown bound to the send-code button with a 60000 ms span and a 1000 ms step; it starts
	 * on each valid send attempt, before the server replies.
	 */
	private TimeCount time;

	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	private static final int FINISH = 4;
	/**
	 * Created in init on the thread running onCreate, so the request callbacks show their toasts
	 * through its messages instead of directly.
	 */
	private MyHandler myHandler;
	
	
	/**
	 * Pre-fill for the phone field from the "number" extra; both buttons read the field's current
	 * text, so the user's edits override it.
	 */
	String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password_phone);
		Intent intent = getIntent();
		if(intent != null){
			number = intent.getStringExtra("number");
		}
		init();

	}

	private void init() {
		myHandler = new MyHandler();
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		tv_gotologin = (TextView) findViewById(R.id.tv_goto_login);
		telnumEditText = (EditText) findViewById(R.id.et_telnumber);
		activationCodeEditText = (EditText) findViewById(R.id.et_activation_code);
		sendActivationCodeButton = (Button) findViewById(R.id.bt_get_activation_code);
		registerButton = (Button) findViewById(R.id.bt_regist_next);
		telnumEditText.setText(number);
		sendActivationCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendActivationCode();
			}
		});

		time = new TimeCount(sendActivationCodeButton, 60000L, 1000L);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = telnumEditText.getText().toString();
				String code = activationCodeEditText.getText().toString();

				// The number must match isMobile first, then the code must be non-empty; the code
				// is only passed on as "avcode", with the number as "telno".
				if (isMobile(number)) {
					if (!TextUtils.isEmpty(code)) {

						Intent intent = new Intent();
						intent.setClass(ActivityResetPasswordPhone.this, ActivityResetPassword.class);
						intent.putExtra("telno", number);
						intent.putExtra("avcode", code);
						startActivityForResult(intent, 8);
					} else {
						Toast.makeText(ActivityResetPasswordPhone.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityResetPasswordPhone.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void sendActivationCode() {
		String number = telnumEditText.getText().toString();
		if (isMobile(number)) {

			time.start();
			sendActivationCodeElgg(number);
		} else {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendActivationCodeElgg(String number) {
		// A failed request and an unparseable reply both map to ERROR; a parsed reply gives
		// SUCCESS or FAIL depending on analysisNormalResult.
		ElggControler.asynSendActivationCode("1", number, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				myHandler.sendEmptyMessage(ERROR);
			}

			@Override
			public void onComplete(String response) {

				try {
					
					boolean result = ElggResultHandle.analysisNormalResult(response);
					
					if (result) {
						myHandler.sendEmptyMessage(SUCCESS);
					} else {
						
						myHandler.sendEmptyMessage(FAIL);
					}
					
				} catch (BaseException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(ERROR);
				}
			}
		});
	}

	/**
	 * @param mobile
	 * @return 验证手机号码
	 */
	public boolean isMobile(String mobile) {

		// Requires exactly eleven digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits;
		// matches() needs the whole string to fit, so "13812345678" passes while "12812345678"
		// fails.
		Pattern pattern = Pattern.compile("1[3-578][0-9]{9}");
		Matcher matcher = pattern.matcher(mobile);

		return matcher.matches();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	/**
	 * Only SUCCESS, FAIL and ERROR show a toast; ERROR uses the long duration because its text
	 * also asks the user to check that the number is registered.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(ActivityResetPasswordPhone.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
				break;
			case FAIL:
				Toast.makeText(ActivityResetPasswordPhone.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
				break;
			case ERROR:
				Toast.makeText(ActivityResetPasswordPhone.this, "验证码发送失败，请确认手机号码已经注册", Toast.LENGTH_LONG).show();
				break;
			case FINISH:

				break;

			default:
				break;
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK for request 8, returning the field's current text as "number" and
		// passing RESULT_OK on to whoever opened this screen.
		if(requestCode == 8){
			if(resultCode == RESULT_OK){
				Intent resIntent = new Intent();
				resIntent.putExtra("number", telnumEditText.getText().toString());
				setResult(RESULT_OK, resIntent);
				finish();
			}
		}
	}
}
