/*
 * Sets a new password for the phone number and verification code passed in as the telno and avcode
 * extras. submit() checks that both fields match and have at least six characters, then calls
 * ElggControler.resetPassword. The request listener posts a message code to mhandler, which shows
 * a toast on the UI thread and, on success, returns RESULT_OK and closes. The isSubmiting flag
 * blocks a second submit while a request is pending, and every handler branch that reports an
 * outcome clears it.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.utils.net.RequestListener;

//重置密码
public class ActivityResetPassword extends Activity {

	private EditText newpass, confirmpass;
	private ImageButton btn_back;
	private Button btn_confirm;
	private Handler mhandler;
	private static final int SUCCESS = 1, FAIL = 2, ERROR = 3, FINISH = 4;
	private String number;// 用户手机号
	private String activationCode;// 重置密码时输入的验证码
	/**
	 * Set in submit. It is cleared on each validation failure and in every handler branch except
	 * FINISH.
	 */
	private Boolean isSubmiting = false;
	private Intent resIntent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		// 获取传递过来的手机号
		Intent intent = getIntent();
		if (null != intent) {
			number = intent.getStringExtra("telno");
			activationCode = intent.getStringExtra("avcode");
		}
		// 初始化
		init();
	}

	private void init() {
		isSubmiting = false;
		newpass = (EditText) findViewById(R.id.et_newpass);
		confirmpass = (EditText) findViewById(R.id.et_confirmpass);
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		btn_confirm = (Button) findViewById(R.id.bt_confirm);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// init runs from onCreate, so this handler is bound to the UI thread's looper and the
		// messages posted by the network callbacks are handled there.
		mhandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					Toast.makeText(ActivityResetPassword.this, "密码重设成功，现在可以登录了", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					setResult(RESULT_OK, resIntent);
					finish();
					break;
				case FAIL:
					Toast.makeText(ActivityResetPassword.this, "密码重设失败", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;

				case ElggException.USERNAME_NOT_EXISTS:

					Toast.makeText(ActivityResetPassword.this, "密码重设失败，请检查手机号是否输入正确", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;

				case ElggException.ACTIVATION_CODE_ERROR:

					Toast.makeText(ActivityResetPassword.this, "密码重设失败，请检查验证码是否输入正确", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;

				// FINISH only goes back and leaves isSubmiting unchanged.
				case FINISH:

					onBackPressed();
					break;

				default:
					Toast.makeText(ActivityResetPassword.this, "密码重设失败", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;

				}
			}
		};

	}

	// 返回
	public void onBackPressed() {
		super.onBackPressed();
	}

	// 提交密码
	private void submit() {
		if (!isSubmiting) {
			isSubmiting = true;
			String newp = newpass.getText().toString();
			String cp = confirmpass.getText().toString();
			// The mismatch is checked before the length. "abc" against "abd" reports the mismatch,
			// while "abc" against "abc" reports the length.
			if (!newp.equals(cp)) {
				Toast.makeText(ActivityResetPassword.this, "密码输入不一致，请确认后重试", Toast.LENGTH_SHORT).show();
				isSubmiting = false;
			} else if (newp.length() < 6) {
				Toast.makeText(ActivityResetPassword.this, "密码长度不可以小于6", Toast.LENGTH_SHORT).show();
				isSubmiting = false;
			} else {
				ElggControler.resetPassword(number, newp, activationCode, new RequestListener() {

					@Override
					public void onError(BaseException e) {

						// Request errors always send ERROR. ERROR has no case of its own, so it
						// reaches default, which clears the flag and shows the generic failure
						// toast.
						mhandler.sendEmptyMessage(ERROR);
					}

					@Override
					public void onComplete(String response) {

						try {
							Boolean res = ElggResultHandle.analysisNormalResult(response);
							if (res) {
								mhandler.sendEmptyMessage(SUCCESS);
							} else {
								mhandler.sendEmptyMessage(FAIL);
							}

						} catch (BaseException e) {
							// Status codes thrown while parsing are forwarded, so
							// USERNAME_NOT_EXISTS and ACTIVATION_CODE_ERROR get their own
							// messages.
							mhandler.sendEmptyMessage(e.getStatusCode());
						}
					}
				});
			}
		}
	}
}
