/*
 * Shows the signed-in user's profile and points, and reloads the profile from the server when the
 * edit screen returns RESULT_OK. onCreate binds nothing beyond the layout unless an Elgg login is
 * present; otherwise initControl binds views and buttons, and initInfo fills the screen from the
 * cached user in MyApp.userInfo and requests the score. Network results reach the views only
 * through message codes posted to PersonalHandler. That handler updates the views, replaces the
 * cached user, broadcasts the change and dismisses the progress dialog.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.net.RequestListener;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityPersonalCenter extends Activity {
	private ImageView iv_mypicture;
	private DisplayImageOptions options;

	private TextView tv_point;
	private TextView tv_nickname;
	private TextView tv_signature;
	private TextView tv_sex;
	private TextView tv_age;
	private TextView tv_job;
	private TextView tv_carbrand;
	private TextView tv_carnumber;
	private TextView tv_buycardate;
	private TextView tv_interest;
	private TextView tv_point_rule;
	
	private ImageButton btn_back;
	
	private ImageButton btn_edit;
	private Contacts userContacts;
	/**
	 * Set when a profile request starts and cleared on error, empty result or exception, so a
	 * second edit return while a request is running starts no new request.
	 */
	private boolean isGetting = false;
	
	private LoginControler loginControler;
	private ProgressDialog progressDialog;
	/**
	 * Purchase date picked in the dialog, in seconds since the epoch; only the date picker
	 * listener writes it.
	 */
	private long timestamp = 0;
	private Calendar c = null;

	/**
	 * Message codes for PersonalHandler. EDIT is the request code for the edit screen, checked in
	 * onActivityResult.
	 */
	private static final int GETPERSONALINFO_SUCCESS = 11;
	private static final int GETPERSONALINFO_FAILED = 12;
	private static final int GETPERSONALINFO_ERROR = 13;
	private static final int GETSCORE_SUCCESS=14;
	private static final int GETSCORE_ERROR=15;
	private static final int EDIT = 1;
	/**
	 * Created with the activity on the main thread, so messages posted from request callbacks are
	 * handled on that thread, where views may be changed.
	 */
	private Handler handler = new PersonalHandler();
	public class PersonalHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GETPERSONALINFO_SUCCESS:
				Bundle bundle = msg.getData();
				String name = bundle.getString("name");
				String signature = bundle.getString("signature");
				String avator_url = bundle.getString("avator_url");								
				String birthday = bundle.getString("birthday");
				String gender = bundle.getString("gender");
				String job = bundle.getString("job");
				String interest = bundle.getString("interest");
				String carbranch = bundle.getString("carbranch");
				String carnumber = bundle.getString("carnumber");
				// Bundle.getLong gives 0 when the key is missing. Zero still goes through
				// parseTime for display (a blank date) but is not copied onto the stored contact
				// below.
				long carbuytime = bundle.getLong("carbuytime");
				// Swapped to the large avatar address before display, and this converted address
				// is the one stored on the cached contact.
				avator_url = StringUtils.getBigAvator(avator_url);
				LogUtils.e("avator_url", avator_url+"");
				ImageLoader.getInstance().displayImage(avator_url,
						iv_mypicture, options);

				if (TextUtils.isEmpty(name)) {
					tv_nickname.setText("（未设置）");
				} else {
					tv_nickname.setText(name);
				}
				// Any gender other than "male" shows as female. A null gender leaves the shown
				// text as it was and is not set on the new contact.
				if (gender != null) {
					String tempGender=gender.equals("male") ? "男":"女";
					tv_sex.setText(tempGender);
				}
				tv_signature.setText(signature);
				tv_age.setText(birthday);
				tv_job.setText(job);
				tv_carbrand.setText(carbranch);
				
				tv_buycardate.setText(parseTime(carbuytime));
				tv_carnumber.setText(carnumber);
				tv_interest.setText(interest);
				// A new contact replaces the cached user. Uid and mobile number are copied from
				// the old one, since they are not read from the bundle; the rest comes from the
				// server response.
				userContacts = new Contacts();
				userContacts.setUid(MyApp.userInfo.getUser().getUid());
				userContacts.setMobileNum(MyApp.userInfo.getUser()
						.getMobileNum());
				userContacts.setName(name);
				
				LogUtils.e("nickname", name+"");
				userContacts.setSignature(signature);
				userContacts.setavator_url(avator_url);
				userContacts.setBirthday(birthday);
				if (gender != null) {
					userContacts.setGender(gender);
				}
				userContacts.setJob(job);
				userContacts.setInterest(interest);
				userContacts.setCarbranch(carbranch);
				userContacts.setCarnumber(carnumber);
				if (carbuytime != 0) {
					userContacts.setCarbuytime(carbuytime);
				}
				MyApp.userInfo.setUser(userContacts);
				// Tells receivers of ACTION_UPDATE_USERINFO that the cached user in MyApp.userInfo
				// has changed.
				sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USERINFO));
				
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				break;
			case GETPERSONALINFO_FAILED:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				Toast.makeText(getApplicationContext(),
						"信息更新失败", Toast.LENGTH_SHORT).show();
				break;
			case GETPERSONALINFO_ERROR:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				Toast.makeText(getApplicationContext(),
						"信息更新失败", Toast.LENGTH_SHORT).show();
				break;
			case GETSCORE_ERROR:
				Toast.makeText(getApplicationContext(),
						"积分信息获取失败，请检查网络后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case GETSCORE_SUCCESS:
				// Reads the score that the request callback already stored in MyApp.userScore; the
				// message itself carries no data.
				tv_point.setText(MyApp.userScore + "");
				sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USER_SCORE_LOCAL));
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		LogUtils.d("personal","start");

		// Without an Elgg login no views or listeners are bound and no data is requested, so only
		// the static layout shows.
		if (LoginControler.checkIsElggLogin()) {
			initControl();
			initInfo();
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT:
			// Only a confirmed edit triggers a reload; cancelling the edit screen leaves the shown
			// profile as it was.
			if(resultCode == Activity.RESULT_OK){
				getContactFromServer();
			}
			break;
		default:
			break;
		}
		
	}
	private void initControl() {
		loginControler = LoginControler.getInstance();
		
		tv_point = (TextView) findViewById(R.id.tv_point);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_job = (TextView) findViewById(R.id.tv_job);
		tv_carbrand = (TextView) findViewById(R.id.tv_carbrand);
		tv_carnumber = (TextView) findViewById(R.id.tv_carnumber);
		tv_buycardate = (TextView) findViewById(R.id.tv_buycardate);
		tv_interest = (TextView) findViewById(R.id.tv_interest);
		
		iv_mypicture = (ImageView) findViewById(R.id.iv_mypicture);
		
		btn_back=(ImageButton)findViewById(R.id.back_cnt);
		
		tv_point_rule=(TextView)findViewById(R.id.tv_point_rule);
		
		tv_point_rule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_point_rule.getPaint().setAntiAlias(true);
		
		tv_point_rule.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ActivityPersonalCenter.this, ActivityScoreRule.class);
				startActivity(intent);
			}
		});
		
		
		btn_edit = (ImageButton) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edit screen opens only when a cached user exists.
				Contacts con = MyApp.userInfo.getUser();
				if (con != null) {
					Intent intent = new Intent();
					intent.setClass(ActivityPersonalCenter.this,
							ActivityChangePersonalCenter.class);
			
					startActivityForResult(intent, EDIT);
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
	}

	private void initInfo() {
		// Must be built before getContact and before any handler message, since both pass these
		// options to ImageLoader. RGB_565 and exact scaling keep the avatar bitmap small, and a
		// failed load shows pic_default.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.pic_default)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		Contacts con = MyApp.userInfo.getUser();
		// With no cached user, neither the profile nor the score is loaded.
		if (con != null) {
			getContact();
			getScoreFromServer();
		}

	}

	// date is in seconds
	private static String parseTime(long date) {
		if (date == 0) {
			return ""; // no purchase date
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Multiplies by 1000 for the millisecond Date constructor, so 86400 becomes 86,400,000 ms,
		// one day past the epoch. The result is formatted in the device's default time zone.
		return sdf.format(new java.sql.Date(date * 1000));

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens on today's date.
		c = Calendar.getInstance();

		return new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// The month from the picker counts from zero, so month index 0 with day 5
						// shows as "year-1-5", with no zero padding.
						tv_buycardate.setText(year + "-" + (monthOfYear + 1)
								+ "-" + dayOfMonth);

						GregorianCalendar buycarCalendar = new GregorianCalendar(
								year, monthOfYear, dayOfMonth);
						java.util.Date date = buycarCalendar.getTime();
						// Milliseconds at local midnight of the picked day, divided by 1000 to
						// match the seconds unit that parseTime expects.
						timestamp = date.getTime();
						timestamp = timestamp / 1000;

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	private void getContactFromServer() {
		if (!isGetting) {
			isGetting = true;
			// A cancelable dialog; each handler outcome for this request dismisses it and clears
			// the field.
			progressDialog = ProgressDialog.show(this, "",
					"正在更新信息...", true, true);
			String uid = MyApp.userInfo.getUser().getUid();

			ElggControler.asynGetPersonalInfo(uid, new RequestListener() {

				public void onError(BaseException e) {
					handler.sendEmptyMessage(GETPERSONALINFO_ERROR);
					e.printStackTrace();
					isGetting = false;
				}

				public void onComplete(String response) {
					// A null bundle from the parser is reported as FAILED and a thrown exception
					// as ERROR; the handler shows the same toast for both.
					try {
						Bundle bundle = ElggResultHandle
								.analysisElggPersonalInfoResult(response);
						if (bundle != null) {
							Message message = new Message();
							message.setData(bundle);
							message.what = GETPERSONALINFO_SUCCESS;
							LogUtils.d("personalInfo", "success");

							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(GETPERSONALINFO_FAILED);
						}
						isGetting = false;
					} catch (Exception e) {
						handler.sendEmptyMessage(GETPERSONALINFO_ERROR);
						e.printStackTrace();
						isGetting = false;
					}

				}
			});
		}
	}
	private void getScoreFromServer() {
		String uid = MyApp.userInfo.getUser().getUid();

		SoapController.getUserScore(uid, new RequestListener() {
			public void onError(BaseException e) {
				handler.sendEmptyMessage(GETSCORE_ERROR);
				e.printStackTrace();

			}

			public void onComplete(String response) {
				try {
					// The parsed score is stored globally before the message is sent, so the
					// handler reads the value that was just stored.
					int score = SoapResultHandler.analyGetUserScoreResult(response);
					MyApp.userScore = score;
					LogUtils.d("getScore", score+"|||");

					handler.sendEmptyMessage(GETSCORE_SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(GETSCORE_ERROR);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the views from the cached user without a network call. Unlike the handler, it skips an
	 * empty gender as well as a null one, and it neither changes the cache nor broadcasts.
	 */
	private void getContact() {
		Contacts personalContacts;
		personalContacts = MyApp.userInfo.getUser();

		String avator_url = personalContacts.getavator_url();
		String name = personalContacts.getName();
		String signature = personalContacts.getSignature();
		String birthday = personalContacts.getBirthday();
		String gender = personalContacts.getGender();
		String job = personalContacts.getJob();
		String interest = personalContacts.getInterest();
		String carbranch = personalContacts.getCarbranch();
		String carnumber = personalContacts.getCarnumber();

		long carbuytime = personalContacts.getCarbuytime();

		avator_url = StringUtils.getBigAvator(avator_url);
		ImageLoader.getInstance().displayImage(avator_url,
				iv_mypicture, options);
		if (TextUtils.isEmpty(name)) {
			tv_nickname.setText("（未设置）");
		} else {
			tv_nickname.setText(name);

		}
		tv_signature.setText(signature);

		if (!TextUtils.isEmpty(gender)) {
			tv_sex.setText(gender.equals("male") ? "男" : "女");
		}

		tv_age.setText(birthday);
		tv_job.setText(job);
		tv_carbrand.setText(carbranch);

		tv_buycardate.setText(parseTime(carbuytime));
		tv_carnumber.setText(carnumber);
		tv_interest.setText(interest);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
