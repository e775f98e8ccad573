package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.utils.DateTimeUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Edits the member's profile, filled from MyApp.userInfo's user: the nickname on its own screen
 * (ActivityChangeNickname), the car from the brand and model pickers, the buy date from a date
 * picker, the other fields in place. Saving sends the whole profile (ElggControler.uploadUserInfo,
 * off the main thread) and returns RESULT_OK, upon which the personal centre reloads it.
 */
public class ActivityChangePersonalCenter extends Activity {

	private static final int NICKNAME = 1;
	private static final int CAR = 2;

	private TextView tv_nickname;
	private TextView tv_carbrand;
	private TextView tv_buycardate;
	private EditText et_signature;
	private EditText et_age;
	private EditText et_job;
	private EditText et_carnumber;
	private EditText et_interest;
	private RadioButton rb_male;
	private RadioButton rb_female;
	private View bt_save;
	/** The buy date, in seconds. */
	private long carbuytime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_personal_center);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_carbrand = (TextView) findViewById(R.id.tv_carbrand);
		tv_buycardate = (TextView) findViewById(R.id.tv_buycardate);
		et_signature = (EditText) findViewById(R.id.et_signature);
		et_age = (EditText) findViewById(R.id.et_age);
		et_job = (EditText) findViewById(R.id.et_job);
		et_carnumber = (EditText) findViewById(R.id.et_carnumber);
		et_interest = (EditText) findViewById(R.id.et_interest);
		rb_male = (RadioButton) findViewById(R.id.rb_male);
		rb_female = (RadioButton) findViewById(R.id.rb_female);
		bt_save = findViewById(R.id.bt_save);

		Contacts user = MyApp.userInfo.getUser();
		tv_nickname.setText(user.getName());
		et_signature.setText(user.getSignature());
		rb_male.setChecked("male".equals(user.getGender()));
		rb_female.setChecked(!rb_male.isChecked());
		et_age.setText(user.getBirthday());
		et_job.setText(user.getJob());
		tv_carbrand.setText(user.getCarbranch());
		et_carnumber.setText(user.getCarnumber());
		et_interest.setText(user.getInterest());
		setBuyTime(user.getCarbuytime());

		tv_nickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityChangePersonalCenter.this,
						ActivityChangeNickname.class);
				intent.putExtra("old_nickname", tv_nickname.getText().toString());
				startActivityForResult(intent, NICKNAME);
			}
		});
		tv_carbrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityChangePersonalCenter.this,
						ActivityCarBrandList.class);
				intent.putExtra("from", String.valueOf(CAR));
				startActivityForResult(intent, CAR);
			}
		});
		tv_buycardate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(carbuytime * 1000);
				new DatePickerDialog(ActivityChangePersonalCenter.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month, int day) {
								setBuyTime(new GregorianCalendar(year, month, day)
										.getTimeInMillis() / 1000);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		findViewById(R.id.back_cnt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		bt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void setBuyTime(long seconds) {
		carbuytime = seconds;
		tv_buycardate.setText(DateTimeUtils.getTime(seconds * 1000, "yyyy-MM-dd"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == NICKNAME) {
			tv_nickname.setText(data.getStringExtra("nickname"));
		} else if (requestCode == CAR) {
			tv_carbrand.setText(data.getStringExtra("select"));
		}
	}

	/** Sends the profile, in uploadUserInfo's order, and closes with RESULT_OK once it is kept. */
	private void save() {
		final String uid = MyApp.userInfo.getUid();
		final List<String> arr = Arrays.asList(tv_nickname.getText().toString(),
				et_signature.getText().toString(), rb_male.isChecked() ? "male" : "female",
				et_age.getText().toString(), et_job.getText().toString(),
				tv_carbrand.getText().toString(), String.valueOf(carbuytime),
				et_carnumber.getText().toString(), et_interest.getText().toString());
		bt_save.setEnabled(false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... none) {
				return ElggControler.uploadUserInfo(uid, arr);
			}

			@Override
			protected void onPostExecute(String response) {
				boolean saved = false;
				try {
					saved = response != null && ElggResultHandle.analysisUpdateUser(response);
				} catch (BaseException e) {
					e.printStackTrace();
				}
				if (saved) {
					Toast.makeText(getApplicationContext(), "信息修改成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					bt_save.setEnabled(true);
					Toast.makeText(getApplicationContext(), response == null
							? "网络异常，请检查网络后重试" : "信息修改失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
