/*
 * Shows one club activity fetched by id from the server and lets the user enroll, by tapping or by
 * shaking the phone, mark it as a favorite, and share it. Server calls go through ElggControler
 * with a RequestListener. Their callbacks change no views: they update the ClubActive model and
 * the local database, then post a message whose what code the myHandler switch turns into UI
 * changes and toasts. init must run before any of this, since it binds the views and creates the
 * handler and database controller. The caller receives position, type and the new enrolled count
 * through the result intent.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.SwipeBackActivity;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.ShakeListener;
import com.galrazo.carclub.utils.UmengSocialShareUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class ActivityActiveDetail extends SwipeBackActivity {

	/**
	 * Message codes handled by myHandler. getDataFromServer also posts a BaseException status code
	 * as the what, so server error codes such as ElggException.FAILED_GET_AVTIVE arrive at the
	 * same switch.
	 */
	public final static int ACTIVE_JOIN_SUCCESS = 1;
	public final static int ACTIVE_JOIN_FAIL = 2;
	public final static int ACTIVE_UNJOIN_SUCCESS = 3;
	public final static int ACTIVE_UNJOIN_FAIL = 4;
	public final static int ACTIVE_FAV_SUCCESS = 5;
	public final static int ACTIVE_FAV_FAIL = 6;
	public final static int ACTIVE_UNFAV_SUCCESS = 7;
	public final static int ACTIVE_UNFAV_FAIL = 8;
	public final static int GETACTIVEDETAIL_SUCCESS = 9;
	public final static int GETACTIVEDETAIL_FAIL = 10;
	public final static int ACTIVE_SHAKE_JOIN_SUCCESS = 11;
	public final static int ACTIVE_SHAKE_JOIN_FAIL = 12;
	public final static int SET_SHAKE_ENABLE = 13;

	/**
	 * Set to this in onCreate and used for toasts and for opening the SharedPreferences file.
	 */
	public Context context;

	private ClubActive active;
	/**
	 * id is the activity guid sent with every server call, and -1 means none was passed. position
	 * is only echoed back in the result intent.
	 */
	private int id, position;
	private LinearLayout button_activity_enroll, button_activity_collect;

	private RelativeLayout layout_shake_tips;
	private ImageView img_enroll, img_collect, img_toast;
	private ImageView img_share;
	private ImageView btn_back;
	private TextView tv_active_title;
	private TextView tv_pubtime, tv_city, tv_place, tv_cost_tag, tv_cost, tv_number;
	private TextView tv_enrollnumber, tv_active_starttime, tv_active_endtime, tv_signup_starttime, tv_signup_endtime;
	private TextView txt_enroll, txt_collect, txt_toast;
	// 自定义Toast组件
	private View view_s, view_a;
	private TextView txt_toast_a, txt_change_a;
	private int joincount = 0;
	/**
	 * Read from the "show_shake_tip" preference in setAsJoinJoin; 1 shows the shake tip and 0
	 * means the user dismissed it.
	 */
	private int show_shake = 1;// 是否显示摇一摇提示

	private WebView wv_description;
	private ShakeListener mShakeListener = null;
	private SensorManager mSensorManager;
	private Vibrator vibrator;
	private Button btn_hide_tips;
	/**
	 * Gate for the shake callback. setAsJoinJoin and SET_SHAKE_ENABLE set it true, setAsJoinCancel
	 * clears it, and the first shake clears it again, so one shake sends at most one join.
	 */
	private Boolean shakeable = false;
	/**
	 * Vibrator.vibrate treats the array as alternating wait and buzz times in ms: wait 100, buzz
	 * 400, wait 100, buzz 400, about one second in all.
	 */
	long[] pattern = { 100, 400, 100, 400 }; // OFF/ON/OFF/ON...
	/**
	 * True while a join request is pending, so JoinedActive drops further calls. Every join
	 * success and fail message resets it.
	 */
	Boolean isJoinning = false;

	/**
	 * Set by initActiveData and passed to the share helper, which the share button allows only
	 * once finishGetdata is true.
	 */
	private String title, text, image_url;
	private String share_url;
	private UMSocialService controller;

	private String type;

	private myHandler handler;
	private DatabaseControler databaseController;
	private SharedPreferences sp_option;
	/**
	 * Name of the SharedPreferences file. It stays "default_user" until a user with a non-empty
	 * auth token is known, then becomes that user's uid, so the tip dismissal is kept per user.
	 */
	private String optionStr = "default_user";
	/**
	 * Result sent back to the caller: position and type are put in init, and joinnum after each
	 * successful join or unjoin.
	 */
	private Intent resIntent = new Intent();
	private MyBroadCastReceiver myBroadCastReceiver;
	private Boolean finishGetdata = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_detail_v2);

		// The receiver is registered before the intent is checked, so it exists in every case that
		// onDestroy unregisters.
		regist();

		context = this;

		// 获取传过来数据，并初始化对应参数
		Intent intent = getIntent();
		if (intent != null) {
			// The social service is kept for onActivityResult, which hands share login results to
			// its SSO handler.
			controller = UMServiceFactory.getUMSocialService("com.umeng.share",
					RequestType.SOCIAL);
			active = (ClubActive) intent.getParcelableExtra("ACTIVE");

			position = intent.getIntExtra("position", 0);
			type = intent.getStringExtra("type");
			id = intent.getIntExtra("id", -1);

			// An explicit id wins over the parceled activity. If there is no id and no activity,
			// init never runs and the screen keeps its layout defaults.
			if (id != -1) {
				init();
			} else {
				if (active != null) {
					// 用于根据活动对象初始化信息
					id = active.getGuid();
					init();
				}

			}
		}
	}

	/**
	 * 注册
	 */
	public void regist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_USERLOGINSUCCESS);// 注册用户登录成功
		registerReceiver(myBroadCastReceiver, filter);
	}

	private void init() {
		// Put first so any later setResult carries position and type even when no join happens.
		resIntent.putExtra("position", position);
		resIntent.putExtra("type", type);

		img_share = (ImageView) findViewById(R.id.btn_share);
		tv_active_title = (TextView) findViewById(R.id.tv_active_title);
		tv_pubtime = (TextView) findViewById(R.id.tv_pubtime);
		tv_enrollnumber = (TextView) findViewById(R.id.tv_enrollnumber);

		tv_active_starttime = (TextView) findViewById(R.id.tv_active_starttime);
		tv_active_endtime = (TextView) findViewById(R.id.tv_active_endtime);
		tv_signup_starttime = (TextView) findViewById(R.id.tv_signup_starttime);
		tv_signup_endtime = (TextView) findViewById(R.id.tv_signup_endtime);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_place = (TextView) findViewById(R.id.tv_place);
		tv_cost_tag = (TextView) findViewById(R.id.tv_cost_tag);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
		tv_number = (TextView) findViewById(R.id.tv_number);

		button_activity_enroll = (LinearLayout) findViewById(R.id.button_activity_enroll);
		img_enroll = (ImageView) findViewById(R.id.img_enroll);
		txt_enroll = (TextView) findViewById(R.id.txt_enroll);

		button_activity_collect = (LinearLayout) findViewById(R.id.button_activity_collect);
		img_collect = (ImageView) findViewById(R.id.img_collect);
		txt_collect = (TextView) findViewById(R.id.txt_collect);

		layout_shake_tips = (RelativeLayout) findViewById(R.id.layout_shake_tips);
		btn_hide_tips = (Button) findViewById(R.id.btn_hide_tips);

		btn_back = (ImageView) findViewById(R.id.btn_back);

		// 初始显示读取中
		wv_description = (WebView) findViewById(R.id.wv_descr);
		// A placeholder is shown until initActiveData loads the real description.
		wv_description.getSettings().setJavaScriptEnabled(true);
		wv_description.loadDataWithBaseURL(null, "读取中...", "text/html",
				"utf-8", null);

		// Preferences are per user only when logged in with a non-empty token; otherwise the
		// shared default file is used.
		if (MyApp.userInfo != null && MyApp.userInfo.getAuthToken() != null
				&& !MyApp.userInfo.getAuthToken().equals("")) {
			optionStr = MyApp.userInfo.getUid().toString();
		}

		sp_option = context
				.getSharedPreferences(optionStr, Context.MODE_PRIVATE);

		btn_hide_tips.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_shake_tips.setVisibility(View.GONE);
				// Writing 0 makes setAsJoinJoin keep the tip hidden on later visits for this
				// preferences file.
				SharedPreferences.Editor editor = ActivityActiveDetail.this.sp_option
						.edit();
				editor.putInt("show_shake_tip", 0);
				editor.commit();
			}

		});

		img_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// title, text, image_url and share_url are null until the detail reply is
				// processed, so sharing waits for finishGetdata.
				if (finishGetdata) {
					UmengSocialShareUtils umShare = new UmengSocialShareUtils(
							ActivityActiveDetail.this, title, text, image_url,
							share_url);

					LogUtils.e("share", title + "|" + text + "|" + image_url
							+ "|" + share_url);
					umShare.startShare();
				} else {
					Toast.makeText(ActivityActiveDetail.this, "信息获取中，请稍候...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Made whether the screen got the activity or only its id, so a shake joins in both.
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				if (shakeable) {
					shakeable = false;

					if (LoginControler.checkIsElggLogin()) {
						// 执行报名操作
						JoinedActive(1);
					} else {
						Toast.makeText(ActivityActiveDetail.this,
								"您还未登录，请登录后进行操作", Toast.LENGTH_SHORT)
								.show();

						Intent intent = new Intent();
						intent.setClass(ActivityActiveDetail.this,
								ActivityLogin.class);
						startActivity(intent);
					}

				}
			}
		});

		// With a parceled activity, cached values are shown at once. Favoriting stays disabled
		// until the server reply decides its state.
		if (active != null) {

			tv_active_title.setText(active.getTitle());
			// create_time is in seconds. Multiplying by a long gives milliseconds without int
			// overflow; an int product would overflow for any value above 2147483 seconds.
			tv_pubtime.setText("发布于:"
					+ DateTimeUtils.getTime(
							active.getCreate_time() * (long) 1000, "yyyy-MM-dd"));
			tv_enrollnumber.setText(active.getJoined_number() + "");

			button_activity_collect.setEnabled(false);
			txt_collect.setText("读取中");

			// Joined, not started and ended can be shown from cached data. Status 2 waits for the
			// server reply, since choosing between join and full needs the enrolled count and the
			// limit.
			if (active.getIsjoined() == 1) {
				setAsJoinCancel();
				layout_shake_tips.setVisibility(View.GONE);
			}

			else if (active.getStatus() == 1) {
				setAsJoinNotStart();
				layout_shake_tips.setVisibility(View.GONE);
			}

			else if (active.getStatus() == 3) {
				setAsJoinEnd();
				layout_shake_tips.setVisibility(View.GONE);
			}

			else if (active.getStatus() == 2) {
				txt_enroll.setText("读取中");
				button_activity_enroll.setEnabled(false);
			}

		}

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		// Created here on the UI thread, so the Handler binds to its looper and handleMessage runs
		// there. This must happen before getDataFromServer, whose callbacks post to it.
		handler = new myHandler();

		// Shared database controller used by every callback that saves the activity state.
		databaseController = DatabaseControler.getInstance();

		getDataFromServer();

		// Both custom toast views are inflated once and reused: view_s shows shake results with an
		// icon, and view_a shows a score change.
		LayoutInflater inflater_s = LayoutInflater.from(context);
		view_s = inflater_s.inflate(R.layout.my_toast,
				(ViewGroup) findViewById(R.id.layout_toast));

		txt_toast = (TextView) view_s.findViewById(R.id.txt_toast);
		img_toast = (ImageView) view_s.findViewById(R.id.img_toast);

		LayoutInflater inflater_a = LayoutInflater.from(context);
		view_a = inflater_a.inflate(R.layout.my_toast_point_up,
				(ViewGroup) findViewById(R.id.layout_toast));

		txt_toast_a = (TextView) view_a.findViewById(R.id.txt_toast);
		txt_change_a = (TextView) view_a.findViewById(R.id.txt_change);

		// The browse count is bumped on each init, separately from the detail request.
		updateBrowseNumber();

	}

	public void getDataFromServer() {
		ElggControler.asyncGetActiveDetail(id, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				// The exception's status code becomes the message code, which is how
				// FAILED_GET_AVTIVE reaches the handler.
				handler.sendEmptyMessage(e.getStatusCode());
			}

			@Override
			public void onComplete(String response) {
				try {
					Bundle bundle = ElggResultHandle
							.analysisElggActiveDetailResult(response);

					if (bundle != null) {
						Message message = new Message();
						message.setData(bundle);
						message.what = GETACTIVEDETAIL_SUCCESS;
						// 修改活动信息
						if (ActivityActiveDetail.this.active == null) {
							ActivityActiveDetail.this.active = new ClubActive();
							ActivityActiveDetail.this.active.setGuid(id);
						}
						ActivityActiveDetail.this.active.setIsjoined(bundle
								.getInt("join_status"));
						ActivityActiveDetail.this.active.setIsfavs(bundle
								.getInt("collect_status"));
						ActivityActiveDetail.this.active.setIsread(1);
						// The join and collect flags and the read mark are saved locally before
						// the UI message is posted.
						databaseController
								.updateClubActiveState(ActivityActiveDetail.this.active);

						handler.sendMessage(message);

					} else {
						handler.sendEmptyMessage(GETACTIVEDETAIL_FAIL);
					}
				} catch (BaseException e) {
					handler.sendEmptyMessage(e.getStatusCode());
				}

			}
		});
	}

	private void initActiveData(Bundle mbundle) {
		title = mbundle.getString("title");
		String descriptiontmp = mbundle.getString("description");
		// Every backslash is stripped from the server description before it is shown or turned
		// into share text.
		String description = descriptiontmp.replace("\\", "");

		// Plain text version of the HTML description, used as the share text.
		text = Html.fromHtml(description).toString();

		int create_time = mbundle.getInt("create_time");
		int signup_start_time = mbundle.getInt("signup_start_time");
		int signup_end_time = mbundle.getInt("signup_end_time");
		int activity_start_time = mbundle.getInt("activity_start_time");
		int activity_end_time = mbundle.getInt("activity_end_time");
		int joined_number = mbundle.getInt("joined_number");
		mbundle.getInt("browsed_number");
		mbundle.getString("car_type");
		int status = mbundle.getInt("status");
		int max_number = mbundle.getInt("max_number");
		String city = mbundle.getString("city");
		String place = mbundle.getString("place");
		int money = mbundle.getInt("money");
		mbundle.getInt("top");
		String pic = mbundle.getString("pic");

		// The picture path is appended to the MyApp.imageUrl prefix to form the share image
		// address.
		image_url = MyApp.imageUrl + pic;

		share_url = mbundle.getString("share_url");
		int join_status = mbundle.getInt("join_status");
		int collect_status = mbundle.getInt("collect_status");

		// Any join_status other than 1 counts as not joined.
		if (join_status == 1) {
			active.setIsjoined(1);
		} else {
			active.setIsjoined(0);
		}

		if (title != null)
			tv_active_title.setText(title);

		tv_pubtime.setText("发布于:"
				+ DateTimeUtils.getTime(create_time * (long) 1000, "yyyy-MM-dd"));

		if (joined_number > 0) {
			tv_enrollnumber.setText(joined_number + "");
		} else {
			tv_enrollnumber.setText("0");
		}

		// The literal string "null" is treated like an empty description, which hides the web
		// view.
		if (description != null && !description.equalsIgnoreCase("")
				&& !description.equalsIgnoreCase("null")) {

			// The description is wrapped in nested divs and a pre block and styled by the linked
			// stylesheet. The base URL is null.
			String data = "<div class=\"wrap\">"
					+ "<div class=\"moGrid\">"
					+ "<div class=\"content\">"
					+ "<div class=\"content_box\">"
					+ "<pre>"
					+ description
					+ "</pre></div>"
					+ "</div>"
					+ "</div>"
					+ "</div>"
					+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://static.example/template/css/tempshare.css\" />";

			wv_description.loadDataWithBaseURL(null, data, "text/html",
					"utf-8", null);
		} else {
			wv_description.setVisibility(View.GONE);
		}

		tv_active_starttime.setText(DateTimeUtils.getTime(activity_start_time
				* (long) 1000, "yyyy-MM-dd"));
		tv_active_endtime.setText(DateTimeUtils.getTime(activity_end_time
				* (long) 1000, "yyyy-MM-dd"));
		tv_signup_starttime.setText(DateTimeUtils.getTime(signup_start_time
				* (long) 1000, "yyyy-MM-dd"));
		tv_signup_endtime.setText(DateTimeUtils.getTime(signup_end_time
				* (long) 1000, "yyyy-MM-dd"));

		if (city != null && !city.equals("") && !city.equalsIgnoreCase("null")) {
			tv_city.setText(city);
		} else {
			tv_city.setText("无信息");
		}
		if (place != null && !place.equals("")
				&& !place.equalsIgnoreCase("null")) {
			tv_place.setText(place);
		} else {
			tv_place.setText("无信息");
		}

		// A fee of 0 or less hides both the cost label and the value.
		if (money > 0) {
			tv_cost_tag.setVisibility(View.VISIBLE);
			tv_cost.setVisibility(View.VISIBLE);
			tv_cost.setText(money + "元");
		} else {
			tv_cost_tag.setVisibility(View.GONE);
			tv_cost.setVisibility(View.GONE);
		}

		// A max_number of 0 means no limit and shows the unlimited label.
		if (max_number > 0) {
			tv_number.setText(max_number + "人");
		} else {
			tv_number.setText("不限");
		}

		// Any status other than 1, 2 or 3 leaves the enroll button as init left it.
		switch (status) {

		case 1:// 报名未开始

			setAsJoinNotStart();

			break;

		case 2:// 报名中

			if (join_status == 1) {// 1=报名了
				setAsJoinCancel();
			} else if (joined_number >= max_number && max_number != 0) {
				// 报名人数已满，且有人数限制
				setAsJoinEnd();
			} else {
				setAsJoinJoin();
			}

			break;

		case 3:// 3报名结束

			setAsJoinEnd();

			break;

		}

		if (collect_status == 1) {
			setAddfavsAsCancel();
		} else {
			setAddfavsAsAdd();
		}

		// Enables the share button from now on.
		finishGetdata = true;

	}

	private void cancelJoinedActive() {
		// Only a positive server result changes the model and the database; any error or false
		// result posts ACTIVE_UNJOIN_FAIL.
		ElggControler.asyncActiveUnJoin(id, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);
			}

			@Override
			public void onComplete(String response) {
				try {
					boolean res = ElggResultHandle
							.analysisNormalResult(response);
					if (res) {
						active.setIsjoined(0);
						databaseController.updateClubActiveState(active);
						handler.sendEmptyMessage(ACTIVE_UNJOIN_SUCCESS);
					} else {
						handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);
					}
				} catch (BaseException e) {
					handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);
				}
			}
		});
	}

	// shake标识shake过来
	private void JoinedActive(final int shake) {
		// shake 1 picks the shake message codes, which add vibration and re-arm shaking on
		// failure. Any other value picks the plain join codes.
		if (!isJoinning) {

			isJoinning = true;
			ElggControler.asyncActiveJoin(id, new RequestListener() {

				@Override
				public void onError(BaseException e) {
					if (shake == 1)
						handler.sendEmptyMessage(ACTIVE_SHAKE_JOIN_FAIL);
					else
						handler.sendEmptyMessage(ACTIVE_JOIN_FAIL);
				}

				@Override
				public void onComplete(String response) {

					try {
						Bundle bundle = ElggResultHandle
								.analysisScoreResult(response);
						// The score result carries success, plus ap and score, which the handler
						// reads for the points toast. Only success 1 counts as joined.
						int success = bundle.getInt("success");
						if (success == 1) {
							active.setIsjoined(1);
							databaseController.updateClubActiveState(active);

							Message message = new Message();
							message.setData(bundle);
							if (shake == 1) {
								message.what = ACTIVE_SHAKE_JOIN_SUCCESS;
							} else {
								message.what = ACTIVE_JOIN_SUCCESS;
							}

							handler.sendMessage(message);

						} else {
							if (shake == 1)
								handler.sendEmptyMessage(ACTIVE_SHAKE_JOIN_FAIL);
							else
								handler.sendEmptyMessage(ACTIVE_JOIN_FAIL);
						}
					} catch (BaseException e) {
						if (shake == 1)
							handler.sendEmptyMessage(ACTIVE_SHAKE_JOIN_FAIL);
						else
							handler.sendEmptyMessage(ACTIVE_JOIN_FAIL);
					}

				}
			});
		}
	}

	private void cancelFavsActive() {
		// Removes the favorite on the server; only a true result clears isfavs in the model and
		// the database.
		ElggControler.asyncActiveRemoveFav(id, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(ACTIVE_UNFAV_FAIL);
			}

			@Override
			public void onComplete(String response) {
				try {
					boolean res = ElggResultHandle
							.analysisNormalResult(response);
					if (res) {
						active.setIsfavs(0);
						databaseController.updateClubActiveState(active);
						handler.sendEmptyMessage(ACTIVE_UNFAV_SUCCESS);
					} else {
						handler.sendEmptyMessage(ACTIVE_UNFAV_FAIL);
					}
				} catch (BaseException e) {
					handler.sendEmptyMessage(ACTIVE_UNFAV_FAIL);
				}
			}
		});
	}

	private void addFavsActive() {
		// Adds the favorite on the server; only a true result sets isfavs and saves it before the
		// success message.
		ElggControler.asyncActiveAddFav(id, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(ACTIVE_FAV_FAIL);
			}

			@Override
			public void onComplete(String response) {

				try {
					boolean res = ElggResultHandle
							.analysisNormalResult(response);
					if (res) {
						active.setIsfavs(1);
						databaseController.updateClubActiveState(active);
						handler.sendEmptyMessage(ACTIVE_FAV_SUCCESS);
					} else {
						handler.sendEmptyMessage(ACTIVE_FAV_FAIL);
					}
				} catch (BaseException e) {
					handler.sendEmptyMessage(ACTIVE_FAV_FAIL);
				}

			}
		});
	}

	@SuppressLint("NewApi")
	private void setAsJoinCancel() {

		// Stops shaking and leaves the button disabled, so a joined user has no unjoin path from
		// this state.
		shakeable = false;

		button_activity_enroll.setClickable(true);
		button_activity_enroll.setBackgroundResource(R.drawable.btn_bg_green);
		img_enroll.setVisibility(View.VISIBLE);
		img_enroll.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_flag_selected));
		txt_enroll.setText("已报名");
		button_activity_enroll.setEnabled(false);

		if (mShakeListener != null)
			mShakeListener.stop();

		layout_shake_tips.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	private void setAsJoinJoin() {
		// This is the only UI state that enables shake joining and attaches the join click
		// listener (type 0).
		shakeable = true;

		button_activity_enroll.setEnabled(true);
		button_activity_enroll.setClickable(true);
		button_activity_enroll.setBackgroundResource(R.drawable.btn_bg_blue);
		img_enroll.setVisibility(View.VISIBLE);
		img_enroll.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_flag_unselected));
		txt_enroll.setText("我要报名");
		button_activity_enroll.setOnClickListener(new myOnClickListener(0));

		if (mShakeListener != null)
			mShakeListener.start();
		else
			mShakeListener = new ShakeListener(this);

		// The tip is shown unless this preferences file holds 0 from a dismissal.
		show_shake = sp_option.getInt("show_shake_tip", 1);

		if (show_shake == 1)
			layout_shake_tips.setVisibility(View.VISIBLE);
		else {
			layout_shake_tips.setVisibility(View.GONE);
		}

	}

	@SuppressLint("NewApi")
	private void setAsJoinEnd() {

		// Does not change shakeable, so shaking stays as it was, which is false on a fresh screen.
		button_activity_enroll.setClickable(false);
		button_activity_enroll.setBackgroundResource(R.color.grey_color);
		img_enroll.setVisibility(View.GONE);
		txt_enroll.setText("报名已截止");
	}

	@SuppressLint("NewApi")
	private void setAsJoinNotStart() {
		// Like setAsJoinEnd, this only restyles the button and leaves shakeable unchanged.
		button_activity_enroll.setClickable(false);
		button_activity_enroll.setBackgroundResource(R.color.sky_color);
		img_enroll.setVisibility(View.GONE);
		txt_enroll.setText("报名未开始");

	}

	private void setAddfavsAsCancel() {
		img_collect.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_star_selected));
		// Disabled once favorited, so no remove-favorite action is reachable from this state.
		button_activity_collect.setEnabled(false);
		txt_collect.setText("已收藏");
	}

	private void setAddfavsAsAdd() {
		button_activity_collect.setEnabled(true);
		// Type 2 makes the click call addFavsActive.
		button_activity_collect.setOnClickListener(new myOnClickListener(2));
		txt_collect.setText("收藏");
		img_collect.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_star_unselected));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The sensor runs while the screen is visible, but a shake only acts when shakeable is
		// true.
		if (mShakeListener != null) {
			mShakeListener.start();
		} else
			mShakeListener = new ShakeListener(this);
	}

	@Override
	protected void onPause() {

		// Stopped before super.onPause so no shake is handled while the screen is in the
		// background.
		if (mShakeListener != null)
			mShakeListener.stop();

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mShakeListener != null)
			mShakeListener.stop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	private class myOnClickListener implements View.OnClickListener {
		/**
		 * 0 is join, 1 unjoin, 2 add favorite, 3 remove favorite; any other value does nothing.
		 */
		private int type = 0;

		public myOnClickListener(int type) {
			this.type = type;
		}

		public void onClick(View v) {
			// Without an Elgg login the login screen opens and the requested action is dropped,
			// not queued.
			if (LoginControler.checkIsElggLogin()) {
				switch (type) {
				case 0:
					// 报名
					JoinedActive(0);
					break;
				case 1:
					// 取消报名
					cancelJoinedActive();
					break;
				case 2:
					// 添加收藏
					addFavsActive();
					break;
				case 3:
					// 取消收藏
					cancelFavsActive();
					break;
				default:
					break;
				}
			} else {
				Toast.makeText(ActivityActiveDetail.this, "您还未登录，请登录后进行操作",
						Toast.LENGTH_SHORT).show();

				Intent intent = new Intent();
				intent.setClass(ActivityActiveDetail.this, ActivityLogin.class);
				startActivity(intent);
			}
		}
	}

	public class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a login, the detail is fetched again to get this user's join and favorite
			// flags, and the preferences switch to the user's file.
			if (intent.getAction().equals(MyApp.ACTION_USERLOGINSUCCESS)) {
				// 更新信息
				getDataFromServer();
				if (MyApp.userInfo != null
						&& MyApp.userInfo.getAuthToken() != null
						&& !MyApp.userInfo.getAuthToken().equals("")) {
					optionStr = MyApp.userInfo.getUid().toString();
				}
				sp_option = context.getSharedPreferences(optionStr,
						Context.MODE_PRIVATE);

				// The click reads sp_option when it fires, so the dismissal is written to
				// whichever file is current.
				btn_hide_tips.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						layout_shake_tips.setVisibility(View.GONE);
						SharedPreferences.Editor editor = ActivityActiveDetail.this.sp_option
								.edit();
						editor.putInt("show_shake_tip", 0);
						editor.commit();
					}

				});

			}

		}
	}

	private class myHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 原报名
			case ACTIVE_JOIN_SUCCESS: {
				// The enrolled count is read back from the text view, which init or initActiveData
				// filled with a plain integer, then incremented.
				isJoinning = false;
				setAsJoinCancel();
				int joinnum1 = Integer.parseInt(tv_enrollnumber.getText()
						.toString());
				joinnum1++;
				tv_enrollnumber.setText(joinnum1 + "");
				Bundle bundle01 = msg.getData();
				// ap 1 shows the score as a gain and anything else as a loss. A score of 0 shows a
				// plain toast and skips the score broadcast.
				int apap = bundle01.getInt("ap");
				int score = bundle01.getInt("score");
				if (score != 0) {
					if (apap == 1) {
						txt_change_a.setText("+" + score);
					} else {
						txt_change_a.setText("-" + score);
					}
					txt_toast_a.setText("报名成功");
					Toast toast_point_up = new Toast(context);
					toast_point_up.setDuration(Toast.LENGTH_LONG);
					toast_point_up.setView(view_a);
					toast_point_up.setGravity(Gravity.CENTER, 0, 0);
					toast_point_up.show();
					ActivityActiveDetail.this
							.sendBroadcast(new Intent(
									MyApp.ACTION_UPDATE_USER_SCORE));
				} else {
					Toast.makeText(context, "报名成功", Toast.LENGTH_SHORT).show();
				}

				// The updated count goes back to the caller with RESULT_OK.
				resIntent.putExtra("joinnum",
						Integer.parseInt(tv_enrollnumber.getText().toString()));
				setResult(RESULT_OK, resIntent);

				break;
			}
			case ACTIVE_JOIN_FAIL:
				isJoinning = false;
				Toast.makeText(context, "报名失败，请确认报名条件和网络连接",
						Toast.LENGTH_SHORT).show();

				break;

			// Unjoining returns to the joinable state, re-enabling shake, and decrements the shown
			// count.
			case ACTIVE_UNJOIN_SUCCESS:
				setAsJoinJoin();
				int joinnum2 = Integer.parseInt(tv_enrollnumber.getText()
						.toString());
				joinnum2--;
				tv_enrollnumber.setText(joinnum2 + "");
				Toast.makeText(context, "取消报名成功", Toast.LENGTH_SHORT).show();

				resIntent.putExtra("joinnum",
						Integer.parseInt(tv_enrollnumber.getText().toString()));
				setResult(RESULT_OK, resIntent);

				break;
			case ACTIVE_UNJOIN_FAIL:
				Toast.makeText(context, "取消报名失败，请确认报名条件和网络连接",
						Toast.LENGTH_SHORT).show();
				break;
			case ACTIVE_FAV_SUCCESS:
				setAddfavsAsCancel();
				Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
				break;
			case ACTIVE_FAV_FAIL:
				Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
				break;
			case ACTIVE_UNFAV_SUCCESS:
				setAddfavsAsAdd();
				Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
				break;
			case ACTIVE_UNFAV_FAIL:
				Toast.makeText(context, "取消收藏失败", Toast.LENGTH_SHORT).show();
				break;

			case GETACTIVEDETAIL_SUCCESS:
				Bundle bundle = msg.getData();
				initActiveData(bundle);
				break;

			// Posted when the detail request fails with this server code; the screen shows the
			// not-found text and hides the shake tip.
			case ElggException.FAILED_GET_AVTIVE:
				// 无数据
				tv_active_title.setText("该活动不存在");
				tv_pubtime.setText("发布于:");
				tv_enrollnumber.setText("0");
				layout_shake_tips.setVisibility(View.GONE);
				Toast.makeText(context, "该活动不存在", Toast.LENGTH_SHORT).show();
				break;
			case GETACTIVEDETAIL_FAIL:
				Toast.makeText(context, "信息获取失败，数据错误", Toast.LENGTH_SHORT)
						.show();
				break;
			// Same bookkeeping as a tapped join, plus vibration and the view_s toast with an icon
			// when no score changed.
			case ACTIVE_SHAKE_JOIN_SUCCESS: {
				setAsJoinCancel();
				int joinnum_shake = Integer.parseInt(tv_enrollnumber.getText()
						.toString());
				joinnum_shake++;
				tv_enrollnumber.setText(joinnum_shake + "");

				Bundle bundle02 = msg.getData();
				int apap2 = bundle02.getInt("ap");
				int score2 = bundle02.getInt("score");
				if (score2 != 0) {
					if (apap2 == 1) {
						txt_change_a.setText("+" + score2);
					} else {
						txt_change_a.setText("-" + score2);
					}
					txt_toast_a.setText("报名成功");
					Toast toast_point_up = new Toast(context);
					toast_point_up.setDuration(Toast.LENGTH_LONG);
					toast_point_up.setView(view_a);
					toast_point_up.setGravity(Gravity.CENTER, 0, 0);
					toast_point_up.show();
					ActivityActiveDetail.this
							.sendBroadcast(new Intent(
									MyApp.ACTION_UPDATE_USER_SCORE));
				} else {
					txt_toast.setText("报名成功");
					img_toast.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_successful));
					Toast toast = new Toast(ActivityActiveDetail.this);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(view_s);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				isJoinning = false;
				vibrator.vibrate(pattern, -1);
				resIntent.putExtra("joinnum",
						Integer.parseInt(tv_enrollnumber.getText().toString()));
				setResult(RESULT_OK, resIntent);
				break;
			}
			case ACTIVE_SHAKE_JOIN_FAIL:
				txt_toast.setText("报名失败");
				// shakeable was cleared when the shake fired. It is set true again 3000 ms later,
				// so a failed shake can be retried only after that delay.
				handler.sendEmptyMessageDelayed(SET_SHAKE_ENABLE, 3000);
				img_toast.setImageDrawable(getResources().getDrawable(
						R.drawable.pic_failure));
				Toast toast_fail = new Toast(ActivityActiveDetail.this);
				toast_fail.setDuration(Toast.LENGTH_LONG);
				toast_fail.setView(view_s);
				toast_fail.setGravity(Gravity.CENTER, 0, 0);
				toast_fail.show();
				isJoinning = false;
				vibrator.vibrate(pattern, -1);
				break;
			case SET_SHAKE_ENABLE:
				shakeable = true;
				break;
			default:
				break;
			}
		}
	}

	/*
	 * 更新浏览次数
	 */
	public void updateBrowseNumber() {
		// Fire-and-forget request: both failure and a false result are only logged, and nothing is
		// posted to the handler.
		ElggControler.updateActiveBrowseNumber(id, new RequestListener() {
			@Override
			public void onError(BaseException e) {
				// api错误
				LogUtils.e("asyncGetActiveDetail", "onError");
			}

			@Override
			public void onComplete(String response) {
				// 请求成功
				try {
					Boolean res = ElggResultHandle
							.analysisNormalResult(response);
					if (res == false) {
						LogUtils.e("asyncGetActiveDetail", "bundle_null");
					}
				} catch (Exception e) {
					LogUtils.e("asyncGetActiveDetail", "Exception");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 注销广播接收器
		if (myBroadCastReceiver != null)
			unregisterReceiver(myBroadCastReceiver);

		// The sensor is stopped and released here; onResume recreates the listener if it is null.
		if (mShakeListener != null) {
			mShakeListener.stop();
			mShakeListener = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands share login results for this request code to the Umeng SSO handler, if one is
		// registered for it.
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
