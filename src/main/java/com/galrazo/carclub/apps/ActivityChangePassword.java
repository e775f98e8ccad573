/*
 * Changes the logged-in user's password. submit checks that the new entries match and are at least
 * six characters, then sends the old and new password through ElggControler. Replies and errors
 * become message codes for mhandler, which shows a toast and clears isSubmiting. ElggException
 * status codes share the what space with SUCCESS, FAIL and FINISH. After success the screen sets
 * RESULT_OK and closes one second later.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.utils.net.RequestListener;

/**
 *
 * 修改密码首页
 */
public class ActivityChangePassword extends Activity {
	/**
	 * These codes share handleMessage with ElggException status codes, so their values must not
	 * equal any status code that can be posted.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int FINISH = 4;
	private ImageButton btn_back,btn_confirm;
	private Handler mhandler;
	private EditText oldpass,newpass,confirmpass;
	/**
	 * Blocks a second request while one is pending; every reply path except FINISH resets it.
	 */
	private Boolean isSubmiting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_password);
		// Without a login, init is skipped, so the buttons get no listeners and mhandler stays
		// unset.
		if (LoginControler.checkIsElggLogin()) {
			init();
		}
	}

	private void init(){
		
		oldpass = (EditText)findViewById(R.id.et_oldpass);
		newpass = (EditText)findViewById(R.id.et_newpass);
		confirmpass = (EditText)findViewById(R.id.et_confirmpass);
		
		btn_back = (ImageButton)findViewById(R.id.back_cnt);
		btn_confirm = (ImageButton)findViewById(R.id.bt_confirm);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityChangePassword.this.finish();
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		mhandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					Toast.makeText(ActivityChangePassword.this, "修改成功", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					Intent resIntent = new Intent();
					setResult(RESULT_OK,resIntent);
					// The delayed FINISH lets the success toast show before the screen closes; the
					// result is already set to RESULT_OK.
					mhandler.sendEmptyMessageDelayed(FINISH, 1000);
					break;
				case FAIL:
					Toast.makeText(ActivityChangePassword.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;
				// 原密码错误
				case ElggException.PASSWORD_INPUT_ERROR:
					Toast.makeText(ActivityChangePassword.this, "修改失败，原密码错误", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;
				// 新密码太短
				case ElggException.PASSWORD_LEATST_SIX:
					Toast.makeText(ActivityChangePassword.this, "修改失败，新密码不能少于6个字符", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;
				// 新密码包含非法字符
				case ElggException.PASSWORD_ILLEGAL:
					Toast.makeText(ActivityChangePassword.this, "修改失败，新密码包含非法字符", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;
				case FINISH:finish();break;
				// 其他错误，如网络异常
				default:
					Toast.makeText(ActivityChangePassword.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
					isSubmiting = false;
					break;
				}
			}
			
		};
	}
	private void submit(){
		if (!isSubmiting) {
			String newp = newpass.getText().toString();
			String cp = confirmpass.getText().toString();
			// The match is checked first, then the length: "abc" typed twice passes the first
			// check and fails the second, 3 < 6. The old password is not checked locally; the
			// server reports a wrong one as PASSWORD_INPUT_ERROR.
			if(!newp.equals(cp)){
				Toast.makeText(this, "新密码输入不一致，请确认后重试", Toast.LENGTH_SHORT).show();
			}else if(newp.length()<6){
				Toast.makeText(this, "新密码不能少于6个字符", Toast.LENGTH_SHORT).show();
			}else{
				String op = oldpass.getText().toString();
				isSubmiting = true;
				ElggControler.changePassword(op, newp, new RequestListener() {
					
					@Override
					public void onError(BaseException e) {
						// The exception's status code is posted directly as the message code and
						// matched against the ElggException cases.
						mhandler.sendEmptyMessage(e.getStatusCode());
					}
					
					@Override
					public void onComplete(String response) {
						try {
							// A true result posts SUCCESS and a false one posts FAIL; a
							// BaseException thrown while parsing is routed by its status code, the
							// same way onError does it.
							Boolean res = ElggResultHandle.analysisNormalResult(response);
							if(res){
								mhandler.sendEmptyMessage(SUCCESS);
							}else{
								mhandler.sendEmptyMessage(FAIL);
							}
						} catch (BaseException e) {
							mhandler.sendEmptyMessage(e.getStatusCode());
						}
					}
				});
			}
		}
	}
}
