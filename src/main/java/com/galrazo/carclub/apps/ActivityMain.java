package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.UserInfoModel;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.List;

/**
 * The main screen: hosts the tab screens as child activities (they reach it through
 * getParent()) above a tab bar, with a slide menu over them: a vertical list of entries
 * (layout_menu_items), each opening its screen (menuEntry), the member's nickname while logged in
 * and the login entry while logged out.
 */
public class ActivityMain extends ActivityGroup {

	/** The tab screens, in tab-bar order, with their titles. */
	private static final Class<?>[] TAB_SCREENS = { ActivityInfoList.class, ActivityActiveList.class,
			ActivitySquare.class };
	private static final String[] TAB_TITLES = { "资讯", "活动", "广场" };
	/** The menu entries shown only while a member is logged in. */
	private static final int[] MEMBER_ENTRIES = { R.id.tv_menu_my_active,
			R.id.tv_menu_my_collection, R.id.tv_menu_im, R.id.tv_menu_notice_ent,
			R.id.tv_menu_notice_act };

	private FrameLayout layout_content;
	private LinearLayout layout_tabs;
	private View layout_menu;
	private TextView tv_menu_nickname;
	private TextView tv_menu_login;
	private TextView tv_menu_im;
	private TextView tv_menu_notice_ent;
	private TextView tv_menu_notice_act;
	/** The login whose chat (club host and MQTT) has been started. */
	private static UserInfoModel chatLogin;

	/** Switches the menu between logged in and logged out, and shows a changed nickname. */
	private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUser();
		}
	};

	/** Shows the unread counts of the chat and the notices when one comes in or is read. */
	private final BroadcastReceiver imReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUnread();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		layout_content = (FrameLayout) findViewById(R.id.layout_content);
		layout_tabs = (LinearLayout) findViewById(R.id.layout_tabs);
		layout_menu = findViewById(R.id.layout_menu);
		layout_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		tv_menu_nickname = (TextView) findViewById(R.id.tv_menu_nickname);
		tv_menu_login = (TextView) findViewById(R.id.tv_menu_login);
		menuEntry(R.id.tv_menu_login, ActivityLogin.class);
		menuEntry(R.id.tv_menu_setting, ActivitySetting.class);
		menuEntry(R.id.tv_menu_card, ActivityCardApplyMain.class);
		menuEntry(R.id.tv_menu_nickname, ActivityPersonalCenter.class);
		menuEntry(R.id.tv_menu_my_active, ActivityMyActive.class);
		menuEntry(R.id.tv_menu_my_collection, ActivityMyCollection.class);
		tv_menu_im = (TextView) findViewById(R.id.tv_menu_im);
		menuEntry(R.id.tv_menu_im, ActivityIM.class);
		tv_menu_notice_ent = (TextView) findViewById(R.id.tv_menu_notice_ent);
		tv_menu_notice_act = (TextView) findViewById(R.id.tv_menu_notice_act);
		noticesEntry(R.id.tv_menu_notice_ent, "ent");
		noticesEntry(R.id.tv_menu_notice_act, "act");
		IntentFilter filter = new IntentFilter(MyApp.ACTION_USERLOGINSUCCESS);
		filter.addAction(MyApp.ACTION_USERLOGOUTSUCCESS);
		filter.addAction(MyApp.ACTION_UPDATE_USERINFO);
		registerReceiver(loginReceiver, filter);
		IntentFilter imFilter = new IntentFilter(MyApp.ACTION_UPDATE_IM_TAG);
		imFilter.addAction(MyApp.ACTION_RECEIVEWEIXIN);
		registerReceiver(imReceiver, imFilter);
		showUser();
		for (int i = 0; i < TAB_SCREENS.length; i++) {
			addTab(i);
		}
		if (TAB_SCREENS.length > 0) {
			showTab(0);
		}
	}

	private void addTab(final int index) {
		TextView tab = new TextView(this);
		tab.setText(TAB_TITLES[index]);
		tab.setGravity(Gravity.CENTER);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(index);
			}
		});
		layout_tabs.addView(tab, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/** Runs the tab's screen as a child activity and shows its window. */
	private void showTab(int index) {
		Class<?> screen = TAB_SCREENS[index];
		Window window = getLocalActivityManager().startActivity(screen.getName(),
				new Intent(this, screen));
		layout_content.removeAllViews();
		layout_content.addView(window.getDecorView());
		for (int i = 0; i < layout_tabs.getChildCount(); i++) {
			((TextView) layout_tabs.getChildAt(i)).setTextColor(
					i == index ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
		}
	}

	/** Makes the menu entry open the screen. */
	private void menuEntry(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				startActivity(new Intent(ActivityMain.this, screen));
			}
		});
	}

	/** Makes the menu entry open the notices of the type ("ent" system, "act" events). */
	private void noticesEntry(int id, final String type) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				startActivity(new Intent(ActivityMain.this, ActivityNotifiction.class)
						.putExtra("type", type));
			}
		});
	}

	/**
	 * Shows the member's nickname, or the login entry while logged out. A login fills no user,
	 * so a member without one gets it from the personal info first.
	 */
	private void showUser() {
		boolean logined = LoginControler.checkIsElggLogin();
		Contacts user = logined ? MyApp.userInfo.getUser() : null;
		tv_menu_login.setVisibility(logined ? View.GONE : View.VISIBLE);
		tv_menu_nickname.setVisibility(user == null ? View.GONE : View.VISIBLE);
		for (int id : MEMBER_ENTRIES) {
			findViewById(id).setVisibility(logined ? View.VISIBLE : View.GONE);
		}
		showUnread();
		if (user != null) {
			tv_menu_nickname.setText(user.getName());
		} else if (logined) {
			loadUser(MyApp.userInfo);
			startChat();
		}
	}

	/** The chat and notices entries, with the number of unread ones when there are any. */
	private void showUnread() {
		int unread = LoginControler.checkIsElggLogin() ? DatabaseControler.getInstance()
				.getIMAllNotRead(MyApp.userInfo.getUid()) : 0;
		tv_menu_im.setText(unread > 0 ? getString(R.string.menu_im_unread, unread)
				: getString(R.string.menu_im));
		showNotices(tv_menu_notice_ent, "0", R.string.menu_notice_ent,
				R.string.menu_notice_ent_unread);
		showNotices(tv_menu_notice_act, "1", R.string.menu_notice_act,
				R.string.menu_notice_act_unread);
	}

	/** A notices entry, with the number of unread notices of the type (0 system, 1 events). */
	private void showNotices(TextView entry, String type, int label, int labelUnread) {
		int unread = LoginControler.checkIsElggLogin() ? DatabaseControler.getInstance()
				.getNotReadNotify(type, MyApp.userInfo.getUid()) : 0;
		entry.setText(unread > 0 ? getString(labelUnread, unread) : getString(label));
	}

	/**
	 * Once per login: loads the club host, the one chat partner, then connects MQTT, so that the
	 * messages the broker kept for the member find their partner.
	 */
	private void startChat() {
		if (chatLogin == MyApp.userInfo) {
			return;
		}
		chatLogin = MyApp.userInfo;
		ElggControler.asyncGetRadioHostInfo(new RequestListener() {
			@Override
			public void onComplete(String response) {
				List<Contacts> hosts = ElggResultHandle.analysisElggRadioHostInfoResult(response);
				if (!hosts.isEmpty()) {
					MyApp.radioHost = hosts.get(0);
				}
				connectMqtt();
			}

			@Override
			public void onError(BaseException e) {
				e.printStackTrace();
				connectMqtt();
			}
		});
	}

	/** Connects MQTT for the login, counting its lost connections afresh. */
	private static void connectMqtt() {
		MyApp.mqttConnectRetryTimes = 0;
		LoginControler.getInstance().loginMqtt();
	}

	/** Sets the user of the login from the personal info, with the uid and phone filled in. */
	private void loadUser(final UserInfoModel userInfo) {
		ElggControler.asynGetPersonalInfo(userInfo.getUid(), new RequestListener() {
			@Override
			public void onComplete(String response) {
				Bundle b = ElggResultHandle.analysisElggPersonalInfoResult(response);
				if (b != null) {
					userInfo.setUser(new Contacts(userInfo.getUid(), b.getString("name"),
							b.getString("signature"), b.getString("avator_url"),
							userInfo.getName(), b.getString("birthday"), b.getString("gender"),
							b.getString("job"), b.getString("interest"), b.getString("carbranch"),
							b.getString("carnumber"), b.getLong("carbuytime")));
					showUser();
				}
			}

			@Override
			public void onError(BaseException e) {
				e.printStackTrace();
			}
		});
	}

	public void showMenu() {
		layout_menu.setVisibility(View.VISIBLE);
	}

	/** Closes the menu; true when it was open. */
	public boolean hideMenu() {
		if (layout_menu.getVisibility() == View.VISIBLE) {
			layout_menu.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginReceiver);
		unregisterReceiver(imReceiver);
		super.onDestroy();
	}

	/** The tab's screen takes back first (it closes the menu, or asks for a second press). */
	@Override
	public void onBackPressed() {
		Activity tab = getLocalActivityManager().getCurrentActivity();
		if (tab != null) {
			tab.onBackPressed();
		} else if (!hideMenu()) {
			super.onBackPressed();
		}
	}
}
