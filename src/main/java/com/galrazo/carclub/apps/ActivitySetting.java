/*
 * Settings screen with a notification switch, a version check, an about page, password change and
 * logout. The switch state is kept both in MyApp.needInform and in shared preferences. The three
 * text entries share one click listener class that chooses an action from an index. Logout and
 * password change are visible only while LoginControler reports an Elgg login, and a successful
 * password change returns through onActivityResult and forces a logout. The version check uses the
 * shared MyApp.isAlreadyStartUpdate flag to avoid overlapping runs, and DialogOnKeyListener also
 * clears that flag.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.download.UpdateManager;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.utils.net.RequestListener;

import de.ankri.views.Switch;

public class ActivitySetting extends Activity {

	/**
	 * The switch listener writes the notification choice under this file name and key.
	 */
	private static final String PREF_NAME = "CarClub";
	private static final String PREF_NOTIFY = "isNotify";
	private ImageButton btn_back;
	private Button bt_logout;

	private View password_view;
	private Switch switch_set;

	private TextView tv_change_password;
	private TextView tv_versionupdate;
	private TextView tv_about;

	/**
	 * Created with the activity on the main thread; logout posts its toast through it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the inflated views use the light theme.
		setTheme(R.style.AppThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		switch_set = (Switch) findViewById(R.id.switch_set);
		tv_change_password = (TextView) findViewById(R.id.tv_change_password);
		password_view = findViewById(R.id.password_view);
		tv_versionupdate = (TextView) findViewById(R.id.tv_version_update);
		tv_about = (TextView) findViewById(R.id.tv_about);
		bt_logout = (Button) findViewById(R.id.bt_logout);
		
		// The switch takes its state from MyApp.needInform before the listener is attached, so
		// this initial setChecked does not write a preference.
		if (MyApp.needInform) {
			switch_set.setChecked(true);
		} else {
			switch_set.setChecked(false);
		}
		switch_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				if (isChecked) {
					MyApp.needInform = true;
					editor.putBoolean(PREF_NOTIFY, true);
				} else {
					MyApp.needInform = false;
					editor.putBoolean(PREF_NOTIFY, false);
				}
				// commit writes the preference synchronously.
				editor.commit();
			}
		});

		tv_versionupdate.setOnClickListener(new myOnClickListener(0));
		tv_about.setOnClickListener(new myOnClickListener(1));
		// Indexes 0, 1 and 2 select the version check, the about page and the password change in
		// myOnClickListener.
		tv_change_password.setOnClickListener(new myOnClickListener(2));

		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		
		bt_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetting.this);
				builder.setTitle("您是否想要退出登录？");

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// false picks the plain logged-out toast rather than the re-login prompt
						// used after a password change.
						logout(false);
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();

			}
		});

		// Without an Elgg login, logout, password change and its divider view are hidden, so those
		// actions are reachable only while logged in.
		if (LoginControler.checkIsElggLogin()) {
			bt_logout.setClickable(true);
			bt_logout.setVisibility(View.VISIBLE);
			tv_change_password.setVisibility(View.VISIBLE);
			password_view.setVisibility(View.VISIBLE);
		} else {
			bt_logout.setClickable(false);
			bt_logout.setVisibility(View.GONE);
			tv_change_password.setVisibility(View.GONE);
			password_view.setVisibility(View.GONE);
		}

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Logs out, broadcasts MyApp.ACTION_USERLOGOUTSUCCESS, then posts a toast; in this class true
	 * is passed only after a successful password change, which asks the user to log in again.
	 */
	private void logout(final boolean isForeceLeave) {

		LoginControler.getInstance().logOut();
		sendBroadcast(new Intent(MyApp.ACTION_USERLOGOUTSUCCESS));

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isForeceLeave) {
					Toast.makeText(ActivitySetting.this, "请重新登录", Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(ActivitySetting.this, "已退出登录", Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Shows a wait toast instead of sending a request while a check is already running or no
	 * update service address is set; otherwise it queries getAppVersion and passes the result to
	 * UpdateManager.
	 */
	public void checkUpdate() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (MyApp.isAlreadyStartUpdate || TextUtils.isEmpty(MyApp.updateService)) {
					Toast.makeText(ActivitySetting.this, "正在获取版本信息，请稍候", Toast.LENGTH_SHORT).show();

				} else {
					// Set before the request. It is cleared on a network error, a parse error, a
					// reply without a version, "already latest", or a back press on the update
					// dialog.
					MyApp.isAlreadyStartUpdate = true;

					String serviceIp = MyApp.updateService;
					ElggControler.getAppVersion(serviceIp, new RequestListener() {

						@Override
						public void onError(BaseException e) {
							e.printStackTrace();
							MyApp.isAlreadyStartUpdate = false;
							Toast.makeText(ActivitySetting.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onComplete(final String response) {

							if (response != null) {
								try {
									MyApp.appVersion = ElggResultHandle.analysisGetAppVersion(response);
									if (MyApp.appVersion != null) {

										UpdateManager update = new UpdateManager(MyApp.appVersion.getApkUrl(),
												MyApp.appVersion.getVersion(), MyApp.appVersion.getForceUpdate(),
												MyApp.appVersion.getDescription(), ActivitySetting.this, new DialogOnKeyListener());
										// When an update is reported the flag stays set; it is
										// cleared here only when checkUpdate returns false.
										Boolean hasupdate = update.checkUpdate();
										if (!hasupdate) {
											Toast.makeText(ActivitySetting.this, "已经是最新版本，无需更新", Toast.LENGTH_SHORT).show();
											MyApp.isAlreadyStartUpdate = false;
										}

									} else {
										Toast.makeText(ActivitySetting.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
										MyApp.isAlreadyStartUpdate = false;
									}

								} catch (BaseException e) {
									Toast.makeText(ActivitySetting.this, "版本信息读取异常，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
									MyApp.isAlreadyStartUpdate = false;
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the password change screen (request 10) forces a logout; a
		// cancelled change leaves the user logged in.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10: {
				logout(true);

				break;
			}
			default:
				break;
			}
		}
	}

	public class DialogOnKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the first ACTION_DOWN of a back press clears the flag, and returning false lets
			// the dialog still handle the key itself.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				MyApp.isAlreadyStartUpdate = false;
				MyApp.appVersion.getForceUpdate();
			}
			return false;
		}
	}

	/**
	 * Maps an index fixed at construction to an action; values other than 0, 1 and 2 make clicks
	 * do nothing.
	 */
	private class myOnClickListener implements View.OnClickListener {

		private int bt;

		public myOnClickListener(int bt) {
			this.bt = bt;
		}

		@Override
		public void onClick(View v) {

			if (bt == 0) {
				checkUpdate();

			} else if (bt == 1) {
				Intent intentToAbout = new Intent(ActivitySetting.this, ActivityAbout.class);
				startActivity(intentToAbout);
			} else if (bt == 2) {
				Intent intentpass = new Intent(ActivitySetting.this, ActivityChangePassword.class);
				// Request code 10 ties this launch to the forced logout in onActivityResult.
				startActivityForResult(intentpass, 10);

			}

		}

	}


}
