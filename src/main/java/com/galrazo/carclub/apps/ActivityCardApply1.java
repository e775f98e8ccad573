/*
 * Runs the first step of a card application. It shows the user's phone number and car number,
 * checks them and the agreement box, and then starts the second step for a result, passing both
 * values in a bundle. When the second step returns with result code 2, its address fields are
 * copied into the same bundle, so the next launch of step two gets them back. A receiver
 * registered in onCreate and removed in onDestroy closes this screen when the finish-order
 * broadcast arrives.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;

public class ActivityCardApply1 extends Activity {

	private static final String TAG = ActivityCardApply2.class
			.getCanonicalName();
	private Button bt_apply_next;
	private TextView tv_phonenumber;
	private TextView tv_agreement;
	private EditText et_carnumber;
	private CheckBox cb_agreement = null;
	private boolean isGetting = false;
	private MyBroadCastReceiver myBroadCastReceiver;

	private static final int GETPERSONALINFO_SUCCESS = 11; // 返回用户个人信息成功
	private static final int GETPERSONALINFO_FAILED = 12; // 返回用户信息失败
	private static final int GETPERSONALINFO_ERROR = 13; // 网络连接错误

	private ProgressDialog progressDialog;
	private ImageButton btn_back;

	/**
	 * Reused for every launch of step two and never cleared, so it gathers the phone, the car
	 * number and any step-two fields returned earlier.
	 */
	public Bundle bundle = new Bundle();
	public Intent intent = new Intent();
	public Bundle info = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_card_apply_1);

		// Registering here pairs with the unregister in onDestroy, so the receiver lives exactly
		// as long as this activity.
		onRegist();

		tv_phonenumber = (TextView) this.findViewById(R.id.tv_phonenumber);
		et_carnumber = (EditText) this.findViewById(R.id.et_carnumber);

		bt_apply_next = (Button) this.findViewById(R.id.bt_cardapply_next);

		btn_back = (ImageButton) this.findViewById(R.id.back_cnt);
		cb_agreement = (CheckBox) this.findViewById(R.id.cb_agreement);
		tv_agreement = (TextView) this.findViewById(R.id.tv_agreement);

		// 显示用户的车牌号和手机号
		if (MyApp.userInfo != null) {
			// Prefilled only when a logged-in user is present; the phone field is filled from the
			// user's name value.
			et_carnumber.setText(MyApp.userInfo.getUser().getCarnumber());
			tv_phonenumber.setText(MyApp.userInfo.getName());
		}

		// 卡片申请下一步
		bt_apply_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Hides the soft keyboard before validating, so the toasts are not hidden
						// behind it.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						// Checks run in order and only the first failure is reported; for example,
						// a 10-character phone number stops here even if the car number is also
						// too short.
						if (tv_phonenumber.getText().length() != 11) // 手机号码长度错误
						{
							Toast.makeText(getApplicationContext(), "手机号长度错误",
									Toast.LENGTH_SHORT).show();
						} else if (et_carnumber.getText().length() < 7) // 车牌号码不完整
						{
							Toast.makeText(getApplicationContext(),
									"请填写正确的车牌号", Toast.LENGTH_SHORT).show();
						} else if (cb_agreement.isChecked() != true) // 未同意服务条款
						{
							Toast.makeText(getApplicationContext(),
									"您尚未同意服务协议", Toast.LENGTH_SHORT).show();
						} else // 输入正确
						{

							Intent intent = new Intent();
							intent.setClass(ActivityCardApply1.this,
									ActivityCardApply2.class);
							// putExtras copies the bundle's entries at call time, so the second
							// call adds the car number on top of the phone and any saved step-two
							// fields.
							bundle.putString("et_phonenumber", tv_phonenumber.getText().toString());
							intent.putExtras(bundle);
							bundle.putString("et_carnumber", et_carnumber.getText().toString());
							intent.putExtras(bundle);
							// Request code 1 is the one onActivityResult looks for.
							startActivityForResult(intent, 1);

						}

					}
				});

		// 返回键监听
		btn_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						ActivityCardApply1.this.onBackPressed();
					}
				});

		// 阅读服务协议
		tv_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActivityCardApply1.this,
						ActivityCardApplyProtocol.class);
				startActivity(intent);
			}
		});

	}

	// 动态广播注册
	private void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_FINISH_ORDER);
		registerReceiver(myBroadCastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myBroadCastReceiver);
		super.onDestroy();
	}

	// 返回页面时可以输入原有信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode) {
			// Only the custom result code 2 from step two, which differs from RESULT_OK (-1),
			// carries entries to keep.
			if (2 == resultCode) {
				Bundle extras = data.getExtras();
				String recipient = extras.getString("recipient");
				bundle.putString("recipient", recipient);
				String phone = extras.getString("phone");
				bundle.putString("phone", phone);
				String postcode = extras.getString("postcode");
				bundle.putString("postcode", postcode);
				// getInt returns 0 when the key is absent, so a missing spinner position comes
				// back as the first entry.
				int sp_position = extras.getInt("sp_position");
				bundle.putInt("sp_position", sp_position);
				String address = extras.getString("address");
				bundle.putString("address", address);
				int c_position = extras.getInt("c_position");
				bundle.putInt("c_position", c_position);
				this.intent.putExtras(bundle);
			}
		}

		// Every request and result code still reaches the base class after the bundle handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the finish-order action closes this step; other actions are ignored.
			if (intent.getAction().equals(MyApp.ACTION_FINISH_ORDER)) {
				ActivityCardApply1.this.finish(); // 退出该页面
			}
		}
	}

}
