/*
 * Second registration step: gathers nickname, password, gender, car brand, plate and purchase
 * date, then submits them with the phone number and code received from ActivityRegistPhone.
 * register() checks the nickname and password, packs the fields into a Contacts inside a
 * UserInfoModel, and passes it to the RegisterControler singleton with a fresh RegisterHandler.
 * That handler turns the reply code into a toast. The purchase date is picked through a
 * DatePickerDialog and stored in seconds, and the brand comes back from ActivityCarBrandList
 * through onActivityResult. On success RESULT_OK is set so the calling screen also closes, and the
 * login screen is opened.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.register.RegisterControler;
import com.galrazo.carclub.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityRegister extends Activity {

	private RegisterControler registerControler;
	private EditText passwdEditText, nicknameEditText, platenoEditText;
	private TextView buytimeTextView, carbrandTextView;
	private RelativeLayout layoutBuytime, layoutBrand;
	private RadioGroup sexRadioGroup;
	private Button registerButton;
	private Contacts contact;
	private UserInfoModel userInfo;
	private ImageButton btn_back;

	/**
	 * Purchase time in seconds. onCreate overwrites it with the current time, so if no date is
	 * picked, the moment the screen opened is sent.
	 */
	private long buytime = 0L;
	/**
	 * sex defaults to male in initControl and is changed only by the radio group listener.
	 */
	private String sex, number, passwd, plateno, brand, nickname;
	private static final int DATE_DIALOG = 10;
	private Calendar c;
	private String activationCode;
	/**
	 * Empty intent returned with RESULT_OK; ActivityRegistPhone checks only the result code.
	 */
	private Intent resIntent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// 获取传递过来的手机号
		Intent intent = getIntent();
		// telno and avcode are the extras put by ActivityRegistPhone. Without them, number and
		// activationCode stay null and are passed on as they are.
		if (null != intent) {
			number = intent.getStringExtra("telno");
			activationCode = intent.getStringExtra("avcode");
		}

		Date date = new Date();
		// Dividing milliseconds by 1000 gives the same seconds unit that onDateSet stores; for
		// example, 1234567 ms becomes 1234.
		buytime = date.getTime() / 1000;

		// 初始化控件
		initControl();

	}

	private void initControl() {

		registerControler = RegisterControler.getInstance();

		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		layoutBuytime = (RelativeLayout) findViewById(R.id.rl_buy_time);
		layoutBrand = (RelativeLayout) findViewById(R.id.rl_brand);
		passwdEditText = (EditText) findViewById(R.id.et_password);
		nicknameEditText = (EditText) findViewById(R.id.et_nickname);
		buytimeTextView = (TextView) findViewById(R.id.tv_buy_time);
		sexRadioGroup = (RadioGroup) findViewById(R.id.rg_sex);
		platenoEditText = (EditText) findViewById(R.id.et_plate_no);
		registerButton = (Button) findViewById(R.id.bt_register);
		carbrandTextView = (TextView) findViewById(R.id.tv_brand);

		// 设置默认性别
		sex = "male";

		sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioid = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioid);
				// The choice is made from the checked button's visible label. Any label other than
				// the male one, including a changed layout text, maps to female.
				if (rb.getText().toString().equals("男")) {
					sex = "male";
				} else {
					sex = "female";
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		layoutBuytime.setOnClickListener(new buytimeOnClickListener());

		layoutBrand.setOnClickListener(new brandOnClickListener());

		registerButton.setOnClickListener(new registerBTOnClickListener());

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		// The dialog opens on today's date. It is built only for DATE_DIALOG; any other id gets
		// null.
		c = Calendar.getInstance();
		if (id == DATE_DIALOG) {

			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					// monthOfYear is zero-based, so a picked month of 0 is shown as 1.
					buytimeTextView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					// GregorianCalendar takes the same zero-based month and gives local midnight
					// of the picked day. Dividing by 1000 turns the milliseconds into seconds; for
					// example, 86400000 becomes 86400.
					GregorianCalendar buycarCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
					buytime = buycarCalendar.getTimeInMillis();
					buytime = buytime / 1000;
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		return dialog;

	}

	private class buytimeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			showDialog(DATE_DIALOG);
		}
	}

	private class brandOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(ActivityRegister.this, ActivityCarBrandList.class);
			// onActivityResult treats request code 8 as the brand pick and reads the chosen brand
			// from the select extra.
			intent.putExtra("from", "8");
			startActivityForResult(intent, 8);
		}
	}

	/**
	 * Closes the screen without setting a result, so ActivityRegistPhone stays open.
	 */
	public void gotoBack(View view) {

		finish();
	}

	@SuppressLint("HandlerLeak")
	public class RegisterHandler extends Handler {

		public RegisterHandler() {

		}

		@Override
		public void handleMessage(Message msg) {

			// Codes 1 and 3 are plain numbers; the rest are ElggException status codes. Any code
			// not listed falls to default and shows the network failure message.
			switch (msg.what) {
			case 1:
				// 注册成功
				Toast.makeText(ActivityRegister.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
				// Setting RESULT_OK before finish lets ActivityRegistPhone close itself through
				// its own request code 8 check.
				setResult(RESULT_OK, resIntent);
				Intent intent =new Intent(ActivityRegister.this, ActivityLogin.class);
				// FLAG_ACTIVITY_CLEAR_TOP closes the screens above an ActivityLogin already in the
				// task, rather than stacking a new one on top of them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;

			case 3:

				Toast.makeText(ActivityRegister.this, "激活码发送成功", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.HAS_REGISTER:

				Toast.makeText(ActivityRegister.this, "手机号码已注册过", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.SEND_CODE_HAS_REGISTER:

				Toast.makeText(ActivityRegister.this, "手机号码已注册过", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.ACTIVATION_CODE_ERROR:

				Toast.makeText(ActivityRegister.this, "短信验证失败", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.ILLEGAL_NUMBER:

				Toast.makeText(ActivityRegister.this, "无效的手机号码", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.PASSWORD_ILLEGAL:

				Toast.makeText(ActivityRegister.this, "密码不合法", Toast.LENGTH_SHORT).show();
				break;

			case ElggException.PASSWORD_LEATST_SIX:

				Toast.makeText(ActivityRegister.this, "密码不能少于6个字符", Toast.LENGTH_SHORT).show();
				break;

			// Both name-exists codes show the same generic message as the default branch.
			case ElggException.NAME_EXISTS:

				Toast.makeText(ActivityRegister.this, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case ElggException.USERNAME_EXISTS:

				Toast.makeText(ActivityRegister.this, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ActivityRegister.this, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	public class registerBTOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			register();
		}
	}

	public void register() {

		passwd = passwdEditText.getText().toString();
		// Only the nickname is trimmed. The password is used exactly as typed, so spaces count
		// toward its length.
		nickname = nicknameEditText.getText().toString().trim();
		plateno = platenoEditText.getText().toString();
		brand = carbrandTextView.getText().toString();

		if (!"".equals(nickname)) {
			if (!"".equals(passwd)) {
				// length() > 5 means at least six characters: "abcde" is rejected and "abcdef" is
				// sent.
				if (passwd.length() > 5) {
					userInfo = new UserInfoModel(number, passwd);
					contact = new Contacts();
					contact.setName(nickname);
					contact.setGender(sex);
					contact.setMobileNum(number);
					// The brand is whatever text the label shows, as set by onActivityResult. The
					// plate number is sent without any format check.
					contact.setCarbranch(brand);
					contact.setCarnumber(plateno);
					contact.setCarbuytime(buytime);
					userInfo.setUser(contact);
					// A new RegisterHandler is made on each tap. It is created on the UI thread,
					// so its toasts and its finish call run there.
					registerControler.register(userInfo, activationCode, new RegisterHandler());
				} else {
					Toast.makeText(ActivityRegister.this, "密码长度不能小于6", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityRegister.this, "请填写密码", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ActivityRegister.this, "请填写昵称", Toast.LENGTH_SHORT).show();
		}

	}

	// 判断手机格式是否正确
	public boolean isMobile(String str) {

		Pattern pattern = Pattern.compile("1[3-578][0-9]{9}");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	// 判断车牌号格式是否正确
	public boolean isPlateno(String str) {

		// Seven characters in all: one from the CJK range or the W/J set, then an uppercase
		// letter, then five uppercase letters or digits.
		String patternString = "^[\u4E00-\u9FA5|WJ]{1}[A-Z]{1}[A-Z0-9]{5}$";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	private void saveUserInfo(UserInfoModel userInfo) {

		if (userInfo != null) {
			// MyApp.userInfo is replaced only for a non-null model, but the controller's save runs
			// either way.
			MyApp.userInfo = userInfo;
		}

		registerControler.saveUserInfo(userInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 here is the brand list. The select value is applied only when it is
		// non-empty, so an empty pick keeps the previous label.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String select = data.getStringExtra("select");
			if (StringUtils.notNullEmpty(select)) {
				carbrandTextView.setText(select);
			}
		}
	};

}
