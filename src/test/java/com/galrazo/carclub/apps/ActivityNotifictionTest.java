/*
 * Robolectric tests of club notices that the backend publishes while the member is logged in over
 * MQTT. setUp logs in and waits for the chat connection before any notice is published. The tests
 * then check three things: the count in the main screen's menu entries, the status-bar
 * notifications, and the rows of ActivityNotifiction. They also follow links from a row to the
 * notice page or the event. The main field holds the current main screen, and waitForEntry reads
 * its menu, so a test that logs in again reassigns it. MyApp.needInform is static and outlives a
 * test, so tearDown sets it back.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Club notices over MQTT: the staff's system and event notices reach a logged-in member as a
 * status-bar notification and a count on the main screen's menu, and the notices screens (opened
 * from the menu or the notification) list, read, delete and open them; a forced logout logs the
 * member out.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotifictionTest {

	private Backend backend;
	/**
	 * The main screen whose menu the helpers read; replaced when a test logs in again.
	 */
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		main = AppTestSupport.logIn();
		// Waits for the MQTT client to connect, so the notices each test publishes reach the app.
		AppTestSupport.waitForChatConnection(1);
	}

	@After
	public void tearDown() {
		// The switch-off test sets this static flag to false. Resetting it keeps notifications on
		// for the next test.
		MyApp.needInform = true;
		backend.stop();
	}

	@Test
	public void systemNoticeIsCountedListedReadAndOpensItsPage() throws Exception {
		// The returned id is the one that later appears in the notice page's URL.
		String id = backend.notices.systemNotice("春季保养通知", "四月起会员保养八折。");

		// An entry with unread notices shows the count in parentheses; an entry with none shows
		// the bare name, as the event entry does here.
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (1)");
		assertEquals("活动通知", AppTestSupport.text(main, R.id.tv_menu_notice_act));
		assertEquals("您有1条未读通知消息", notification().extras.getString("android.text"));
		main.findViewById(R.id.tv_menu_notice_ent).performClick();
		// open waits until the adapter holds exactly one row.
		ActivityNotifiction notices = open(AppTestSupport.nextStartedActivity(main), 1);
		View card = row(notices, 0);
		assertTrue(AppTestSupport.texts(card).containsAll(
				List.of("春季保养通知", "四月起会员保养八折。", "查看详情")));
		assertEquals("系统通知", AppTestSupport.text(notices, R.id.tv_title));
		// Opening the list marks its notices read: the menu count disappears and the status-bar
		// notification is removed.
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知");
		assertTrue(notifications().isEmpty());

		card.findViewById(R.id.layout_card).performClick();
		// Tapping the card with its detail link opens ActivityNotifyDetail, which loads the
		// notice's page in a WebView.
		ActivityNotifyDetail detail = Robolectric.buildActivity(ActivityNotifyDetail.class,
				AppTestSupport.nextStartedActivity(notices)).setup().get();
		String page = shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadedUrl();
		// The page is the backend's /notice path with the notice id and hide=1.
		assertEquals("http://" + backend.address() + "/notice?id=" + id + "&hide=1", page);
		// The page is fetched for real to show the backend serves the notice's body at that URL.
		InputStream served = new URL(page).openStream();
		assertTrue(new String(served.readAllBytes(), StandardCharsets.UTF_8)
				.contains("四月起会员保养八折。"));
		served.close();
		detail.findViewById(R.id.btn_share).performClick();
		// Share starts a chooser, and the intent it wraps is in EXTRA_INTENT.
		Intent shared = shadowOf(detail).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the notice's body directly followed by the page URL.
		assertEquals("四月起会员保养八折。" + page, shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eventNoticeFromTheStatusBarOpensTheEvent() throws Exception {
		// 5 is the event's id. The event's title on the card comes from the backend's event data,
		// not from the notice.
		backend.notices.eventNotice(5, "集合时间变更", "改为早上七点集合。");

		waitForEntry(R.id.tv_menu_notice_act, "活动通知 (1)");
		// The intent saved in the notification's pending intent is exactly what a tap on it would
		// start.
		Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
		ActivityNotifiction notices = open(tapped, 1);
		assertEquals("活动通知", AppTestSupport.text(notices, R.id.tv_title));
		View card = row(notices, 0);
		assertTrue(AppTestSupport.texts(card).containsAll(
				List.of("集合时间变更", "改为早上七点集合。", "环湖自驾一日游")));
		// Event cards show the event's cover and hide the detail-link part that system notices
		// use.
		assertEquals(View.VISIBLE, card.findViewById(R.id.img_cover).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.layout_detail).getVisibility());

		card.findViewById(R.id.layout_activity).performClick();
		Intent event = AppTestSupport.nextStartedActivity(notices);
		// The event id from the notice is passed on as the "id" extra.
		assertEquals(5, event.getIntExtra("id", -1));
		ActivityActiveDetail detail = Robolectric.buildActivity(ActivityActiveDetail.class, event)
				.setup().get();
		AppTestSupport.waitFor("the event", () -> "环湖自驾一日游"
				.equals(AppTestSupport.text(detail, R.id.tv_active_title)));
	}

	@Test
	public void deletedNoticeLeavesTheList() throws Exception {
		backend.notices.systemNotice("停车场施工", "本周停车场关闭。");
		backend.notices.systemNotice("年会报名", "年会下月举行。");
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (2)");
		main.findViewById(R.id.tv_menu_notice_ent).performClick();
		ActivityNotifiction notices = open(AppTestSupport.nextStartedActivity(main), 2);

		View first = row(notices, 0);
		// The second row's title is kept to check that the surviving row is the other notice.
		String kept = title(row(notices, 1));
		first.findViewById(R.id.layout_card).performLongClick();
		// The long press opens a dialog whose neutral button deletes.
		AppTestSupport.alertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		AppTestSupport.waitFor("one notice", () -> rows(notices).getCount() == 1);
		assertEquals(kept, title(row(notices, 0)));
		// A new screen reads the notices again and still finds one, so the deletion reached
		// storage too.
		open(new Intent().putExtra("type", "ent"), 1); // gone from the database too
	}

	/** A long press on a card with a detail link asks to delete it and opens nothing. */
	@Test
	public void longPressOnANoticeOnlyAsksToDelete() throws Exception {
		backend.notices.systemNotice("春季保养通知", "四月起会员保养八折。");
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (1)");
		ActivityNotifiction notices = open(new Intent().putExtra("type", "ent"), 1);
		ListView list = (ListView) notices.findViewById(R.id.listview);
		// A long press needs a laid-out child view, not only an adapter row, so the test waits for
		// the list to show it.
		AppTestSupport.waitFor("the card shown", () -> list.getChildCount() == 1);

		AppTestSupport.longPress(list.getChildAt(0).findViewById(R.id.layout_card));

		AppTestSupport.alertDialog();
		// Only the dialog appears; the long press started no activity.
		assertNull(shadowOf(notices).getNextStartedActivity());
	}

	/** Leaving the screen while older notices load (a pull at the top) ends nothing else. */
	@Test
	public void leavingWhileOlderNoticesLoad() throws Exception {
		// Eleven notices, of which the first screen lists ten, so one older notice is left for the
		// pull to load.
		for (int i = 1; i <= 11; i++) {
			backend.notices.systemNotice("通知" + i, "第" + i + "条");
		}
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (11)");
		ActivityController<ActivityNotifiction> screen = Robolectric
				.buildActivity(ActivityNotifiction.class, new Intent().putExtra("type", "ent"))
				.setup();
		ActivityNotifiction notices = screen.get();
		AppTestSupport.waitFor("10 notices", () -> rows(notices) != null && rows(notices).getCount() == 10);

		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
				notices.findViewById(R.id.swipe_container), "mListener")).onRefresh();
		// The screen is destroyed while the older notices are still loading.
		screen.pause().stop().destroy();

		// isRefreshing is cleared when the load ends, even though the screen is gone by then.
		AppTestSupport.waitFor("the older notices", () -> !notices.isRefreshing);
	}

	/**
	 * The notices screen opened from its notification after a forced logout lists nothing; the
	 * notices that reach the member after a new login leave it as it is.
	 */
	@Test
	public void noticesOpenedAfterALogout() throws Exception {
		backend.notices.systemNotice("春季保养通知", "四月起会员保养八折。");
		// The tap intent is captured before the forced logout, while the notification still
		// exists.
		Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
		backend.notices.forceLogout(AppTestSupport.member().getString("uid"));
		AppTestSupport.waitForToast("账号在其它手机登录，您已被迫登出。");
		ActivityNotifiction notices = Robolectric.buildActivity(ActivityNotifiction.class, tapped)
				.setup().get();

		// main is reassigned, so waitForEntry reads the menu of the new login.
		main = AppTestSupport.logIn();
		backend.notices.systemNotice("年会报名", "年会下月举行。");
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (2)");
		// Runs anything still posted to the main looper before reading the old screen's list.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen built after the logout never got an adapter, and the new notices give it none
		// either.
		assertNull(rows(notices));
	}

	@Test
	public void notificationsSwitchedOffShowNoneButStillCount() throws Exception {
		main.findViewById(R.id.tv_menu_setting).performClick();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
				AppTestSupport.nextStartedActivity(main)).setup().get();
		// The settings switch turns the static needInform flag off.
		setting.findViewById(R.id.switch_set).performClick();
		assertFalse(MyApp.needInform);

		backend.notices.systemNotice("春季保养通知", "四月起会员保养八折。");
		waitForEntry(R.id.tv_menu_notice_ent, "系统通知 (1)");
		backend.notices.eventNotice(5, "集合时间变更", "改为早上七点集合。");
		waitForEntry(R.id.tv_menu_notice_act, "活动通知 (1)");

		// the first notice's notification would have come right after its count
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void forcedLogoutReturnsTheMenuToLoggedOut() throws Exception {
		// A forced logout for this member's uid is sent over MQTT.
		backend.notices.forceLogout(AppTestSupport.member().getString("uid"));

		AppTestSupport.waitForToast("账号在其它手机登录，您已被迫登出。");
		AppTestSupport.waitFor("the login entry",
				() -> main.findViewById(R.id.tv_menu_login).getVisibility() == View.VISIBLE);
		assertFalse(LoginControler.checkIsElggLogin());
		assertEquals(View.GONE, main.findViewById(R.id.tv_menu_notice_ent).getVisibility());
		// Besides the menu and login state, the MQTT client is disconnected.
		assertFalse(MyApp.mClient.checkIsConnect());
	}

	private void waitForEntry(int entry, String text) throws Exception {
		// Compares the whole entry text, so a wait for "(1)" does not pass while the entry reads
		// "(11)".
		AppTestSupport.waitFor(text, () -> text.equals(AppTestSupport.text(main, entry)));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private Notification notification() throws Exception {
		// Waits until there is exactly one notification, then returns it.
		AppTestSupport.waitFor("the notification", () -> notifications().size() == 1);
		return notifications().get(0);
	}

	/** Opens the notices screen and waits for its rows. */
	private static ActivityNotifiction open(Intent intent, int rows) throws Exception {
		// Built directly from the intent, whether the intent comes from the menu, the notification
		// or a test.
		ActivityNotifiction notices = Robolectric.buildActivity(ActivityNotifiction.class, intent)
				.setup().get();
		AppTestSupport.waitFor(rows + " notices",
				() -> rows(notices) != null && rows(notices).getCount() == rows);
		return notices;
	}

	private static ListAdapter rows(ActivityNotifiction notices) {
		return ((ListView) notices.findViewById(R.id.listview)).getAdapter();
	}

	private static View row(ActivityNotifiction notices, int position) {
		// getView with no convert view and no parent builds a fresh row, so a row can be read or
		// clicked without the list laying it out.
		return rows(notices).getView(position, null, null);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
	}
}
