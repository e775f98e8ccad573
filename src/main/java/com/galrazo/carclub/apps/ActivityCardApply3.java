/*
 * Third step of the card application, which collects the delivery details and submits the order.
 * Fields are prefilled from the extras sent by ActivityCardApply2, and the district spinner is
 * restored from sp_position. The next button validates the input, starts a background upload of
 * the user profile when the car number differs from the stored one, and at the same time submits
 * the order through SoapController.getOrderAdd. Both requests report to ResidHandler on the UI
 * thread: code 0 opens ActivityCardApply4, code 1 shows a failure message, and codes 11 to 13
 * report the profile upload. The back button returns the edited fields to step two with result
 * code 3.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityCardApply3 extends Activity {
	private ImageButton btn_back;
	private Button bt_apply_next;
	private EditText et_phonenumber;
	private String phonenumber;
	private String carnumber;
	private EditText et_postcode;
	private EditText et_recipient;
	private EditText et_address;
	private Spinner s_district;
	public int sp_position;// 下拉列表的位置
	private String recipient;// 收件人
	private String phone; // 手机
	private String postcode;// 邮编
	private String address; // 详细地址
	private String district;// 下拉列表的值
	/**
	 * Order type passed unchanged with every order request.
	 */
	private int order_type = 1;
	private String code;
	/**
	 * Built when the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread.
	 */
	private Handler handler = new ResidHandler();
	private boolean isGetting = false;
	private ProgressDialog progressDialog;
	/**
	 * Guards against duplicate orders: it is set just before the request and cleared only when
	 * ResidHandler gets code 0 or 1.
	 */
	private Boolean isSubmitting = false;

	private long resid; // 订单号
	private MyBroadCastReceiver myBroadCastReceiver;
	private LinearLayout layout_filter;

	private int card_id;
	private int c_position;
	private int success;
	private static final String TAG = ActivityCardApply3.class.getCanonicalName();

	private static final int GETPERSONALINFO_SUCCESS = 11;
	private static final int GETPERSONALINFO_FAILED = 12;
	private static final int GETPERSONALINFO_ERROR = 13;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_3);
		onRegist();

		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_recipient = (EditText) findViewById(R.id.et_recipient);
		et_postcode = (EditText) findViewById(R.id.et_postcode);
		et_address = (EditText) findViewById(R.id.et_address);
		bt_apply_next = (Button) findViewById(R.id.bt_cardapply_next);
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		s_district = (Spinner) findViewById(R.id.s_district);
		Intent apply1 = new Intent();

		Bundle extras = this.getIntent().getExtras();
		phonenumber = extras.getString("et_phonenumber"); // 手机号码
		carnumber = extras.getString("et_carnumber"); //车牌号
		card_id = extras.getInt("card_id");
		phone = extras.getString("phone");
		// The phone box shows the recipient phone carried between steps, not et_phonenumber.
		et_phonenumber.setText(phone);
		recipient = extras.getString("recipient");
		et_recipient.setText(recipient);
		postcode = extras.getString("postcode");
		et_postcode.setText(postcode);
		sp_position = extras.getInt("sp_position");
		address = extras.getString("address");
		et_address.setText(address);
		c_position = extras.getInt("c_position");
		// Pans the window instead of resizing it, and keeps the keyboard hidden when the screen
		// opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		s_district = (Spinner) super.findViewById(R.id.s_district);
		// Position 0 is the spinner's default, so only a nonzero restored position needs an
		// explicit selection.
		if (sp_position != 0) {
			s_district.setSelection(sp_position, true);
		}
		s_district.setOnItemSelectedListener(new OnItemSelectedListenerImpl());// 侦听事件

		bt_apply_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				if (!isSubmitting) {
					if (et_recipient.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "请输入收件人姓名", Toast.LENGTH_SHORT).show();
					} else if (et_phonenumber.getText().length() != 11) {
						Toast.makeText(getApplicationContext(), "手机号长度错误", Toast.LENGTH_SHORT).show();
					} else if (et_address.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "请输入详细地址", Toast.LENGTH_SHORT).show();
					} else {
						isSubmitting = true;
						recipient = et_recipient.getText().toString();
						phone = et_phonenumber.getText().toString();
						postcode = et_postcode.getText().toString();
						address = et_address.getText().toString();
						// The car number from the extras is compared with the stored profile, and
						// only a difference triggers the profile upload.
						String original_carnum = MyApp.userInfo.getUser().getCarnumber();
						if(!carnumber.equals(original_carnum)){         //车牌号有改动则更新个人信息
							changeCarnum();
						}
						// Runs right after changeCarnum started the background task, without
						// waiting for it, so the order and the profile update are in flight
						// together.
						getResidFromServer();
					}
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				Bundle apply3 = new Bundle();
				Intent int_3to2 = new Intent();
				int_3to2.setClass(ActivityCardApply3.this, ActivityCardApply2.class);
				apply3.putString("phone", et_phonenumber.getText().toString());
				apply3.putString("recipient", et_recipient.getText().toString());
				apply3.putString("postcode", et_postcode.getText().toString());
				// The spinner's own position: sp_position is 0 again once a restored district
				// has been read.
				apply3.putInt("sp_position", s_district.getSelectedItemPosition());
				apply3.putString("address", et_address.getText().toString());
				apply3.putInt("c_position", c_position);
				int_3to2.putExtras(apply3);
				// Result code 3 is what ActivityCardApply2 checks before merging these values.
				ActivityCardApply3.this.setResult(3, int_3to2);
				ActivityCardApply3.this.onBackPressed();

			}
		});
	}

	
	private void changeCarnum(){
		initInfo();		
	}
	
	/**
	 * Does nothing when there is no current user; otherwise the upload runs in doInBackground and
	 * its result is handled in onPostExecute on the UI thread.
	 */
	private void initInfo() {
		final Contacts con = MyApp.userInfo.getUser();
		if (con != null) {
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... arg0) {
					String nickname = con.getName();
					String signature = con.getSignature();
					String avator_url = con.getavator_url();
					String birthday = con.getBirthday();
					String gender = con.getGender();
					String job = con.getJob();
					String interest = con.getInterest();
					String carbranch = con.getCarbranch();
					long carbuytime = con.getCarbuytime();
					StringUtils.getBigAvator(avator_url);
					// The refresh broadcast is sent before the upload, so listeners reload the
					// profile before the new car number has been saved.
					ActivityCardApply3.this.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USERINFO));   //通知刷新用户信息
					// Nine values in a fixed order, with the edited car number eighth; all other
					// fields are copied unchanged from the cached user.
					List<String> arr = new ArrayList<String>();
					arr.add(nickname);
					arr.add(signature);
					arr.add(gender);
					arr.add(birthday);
					arr.add(job);
					arr.add(carbranch);
					arr.add("" + carbuytime);
					arr.add(carnumber);
					arr.add(interest);
					return ElggControler.uploadUserInfo(MyApp.userInfo.getUid(), arr);
				}

				protected void onPostExecute(Object response) {
					String res = (String) response;
					LogUtils.e("uploadUserInfo", res);
					// A null response is reported as ERROR. A parse exception leaves result false,
					// so it is reported as FAILED.
					if (res != null) {
						boolean result = false;
						try {
							result = ElggResultHandle.analysisUpdateUser(res);
						} catch (BaseException e) {
							e.printStackTrace();
						}
						if (result) {
							// Only this path leads ResidHandler to write the new car number into
							// MyApp.userInfo.
							handler.sendEmptyMessage(GETPERSONALINFO_SUCCESS);
							LogUtils.e("uploadUserInfo", "11");
						} else {
							handler.sendEmptyMessage(GETPERSONALINFO_FAILED);
							LogUtils.e("uploadUserInfo", "12");
						}
					} else {
						handler.sendEmptyMessage(GETPERSONALINFO_ERROR);
						LogUtils.e("uploadUserInfo", "13");
					}
				}
			}.execute();
		}
	}

	private void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_FINISH_ORDER);
		registerReceiver(myBroadCastReceiver, filter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myBroadCastReceiver);
		super.onDestroy();
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MyApp.ACTION_FINISH_ORDER)) {
				ActivityCardApply3.this.finish();
			}

		}

	}

	private void getResidFromServer() {
		// Not cancelable; only the code 0 and code 1 branches dismiss it.
		progressDialog = ProgressDialog.show(this, "", "正在提交...", true, false);
		String uid = MyApp.userInfo.getUser().getUid();
		// Province and city are fixed strings, district is whatever the spinner listener last
		// stored, and card_id comes from step two.
		SoapController.getOrderAdd(card_id, order_type, recipient, phone, "辽宁", "沈阳", district, address, postcode, uid, new RequestListener() {

			@Override
			public void onComplete(String response) {

				try {
					int res = SoapResultHandler.getApplyOrderResult(response);
					// Only a parsed result of 0 counts as success; any other value, a parse
					// exception or onError all send code 1.
					if (res == 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}

			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(1);
				e.printStackTrace();
			}
		});
	}

	private class OnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// A nonzero sp_position takes priority over the reported position and is then cleared.
			// Example: with sp_position 3 restored, the first callback stores item 3 as district
			// and sets sp_position to 0. When sp_position is 0, the reported position is used and
			// stored.
			if (sp_position != 0) {
				district = parent.getItemAtPosition(sp_position).toString();// 选择的值
			
				sp_position = 0;
			} else {
				district = parent.getItemAtPosition(position).toString();// 选择的值
				sp_position = position; // 选项位置

			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	public class ResidHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This activity stays open under step four; it closes when ACTION_FINISH_ORDER is
			// received.
			case 0:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(), "申请成功", Toast.LENGTH_SHORT).show();
				// Clearing the flag lets the next button submit again.
				isSubmitting = false;
				Intent intent = new Intent();
				intent.setClass(ActivityCardApply3.this, ActivityCardApply4.class);

				startActivity(intent);

				break;

			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Bundle data = msg.getData();
				String code = data.getString("code");
				isSubmitting = false;
				Toast.makeText(getApplicationContext(), "订单申请失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				break;
			case GETPERSONALINFO_SUCCESS:
				// The cached profile is changed only after the server confirmed the upload, so a
				// failed upload leaves the old number and the next submission tries again.
				MyApp.userInfo.getUser().setCarnumber(carnumber);    //更新车牌号
				break;
			case GETPERSONALINFO_FAILED:
				break;
			case GETPERSONALINFO_ERROR:
				break;
			default:
				break;
			}

		}
	}
}
