/*
 * Drives the events tab, an event's detail and the "my events" and "my favourites" lists under
 * Robolectric against a backend started fresh before each test and stopped after it. Each test
 * checks two things: what the screens show, and the backend's own counters (joined count, browse
 * count, member score). Tests reach a detail the way a user does: they switch the main screen's
 * tab, click a list item, then build the detail from the Intent that the tab started. Network
 * answers arrive asynchronously, so the tests poll for them with the AppTestSupport wait helpers.
 * One test deliberately times two cancels against each other.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.text;
import static com.galrazo.carclub.AppTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.model.ActiveFilterDialog;
import com.galrazo.carclub.model.BannerView;
import com.galrazo.carclub.model.ClubActive;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The events tab of the main screen: list with banner, filter, paging, menu and back; an event's
 * detail: joining (by button or shake) and keeping it, then cancelling and removing it in "my
 * events" and "my favourites"; a guest sent to login; missing and full events.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityActiveListTest {

	/**
	 * Recreated for every test, so counters such as joined(13) start from the same seeded values
	 * each time; the assertions depend on that, for example 14 joined on event 13.
	 */
	private Backend backend;
	/**
	 * Set by each test before any helper runs, because openLoaded, join and openMenuList all
	 * navigate from it.
	 */
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		// The app is pointed at this run's backend before any activity is built, so every request
		// made during the test goes to it.
		AppTestSupport.useServer(backend.address());
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so no backend is left running into the next test.
		backend.stop();
	}

	@Test
	public void eventsTabListsEventsWithBannerFiltersThemAndPages() throws Exception {
		// No login here, so the tab is seen as a guest sees it.
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityActiveList tab = openEventsTab(main);
		ListView list = (ListView) tab.findViewById(R.id.lv_activelist);
		waitForRows(list, 10);
		assertEquals("城市定向寻宝", eventAt(list, 1).getTitle());
		// A null convertView makes the adapter build a fresh row, so its texts come from the item
		// at that position and not from a recycled view.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("14", text(row, R.id.tv_joined_num));
		// Positions 5 and 3 cover the two closed states: an event that is full and one whose
		// signup is over.
		assertEquals("报名人数已满", expiry(list, 5)); // 山路摄影之旅: 2 of 2
		assertEquals("报名截止", expiry(list, 3)); // 越野穿越体验: signup over
		BannerView banner = (BannerView) tab.findViewById(R.id.viewBanner);
		assertEquals(4, banner.getmViewPager().getAdapter().getCount());
		assertEquals("车友亲子露营", ((TextView) banner.findViewById(R.id.tv_title)).getText());

		// Choosing "not started" shrinks the list to two rows, updates the filter label, and hides
		// the banner; choosing "all" again brings back both the banner and the full first page.
		filter(tab, R.id.txt_notstart);
		waitForRows(list, 2);
		assertEquals("春节返乡车队", eventAt(list, 1).getTitle());
		assertEquals("报名未开始", ((TextView) tab.findViewById(R.id.txt_filter)).getText());
		assertEquals(View.GONE, banner.getVisibility());
		filter(tab, R.id.txt_start);
		waitForRows(list, 8); // the banner's events too
		filter(tab, R.id.txt_all);
		waitForRows(list, 10);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Tapping the "more" footer loads the next page, which adds one event here; the new event
		// is then read at position 11.
		tab.findViewById(R.id.more_layout).performClick();
		waitForRows(list, 11);
		assertEquals("老城区夜游车队", eventAt(list, 11).getTitle());

		tab.findViewById(R.id.iv_slidemenu).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_menu).getVisibility());
		// The first back press is expected to close the open menu, so hideMenu then has nothing to
		// hide.
		main.onBackPressed();
		assertFalse(main.hideMenu());
		// With the menu already closed, back only warns with a toast; the tab must not start
		// finishing.
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
	}

	@Test
	public void memberJoinsAnEventThenCancelsItInMyEventsAndTheScoreFollows() throws Exception {
		main = AppTestSupport.logIn();
		ActivityActiveDetail detail = openLoaded(1); // 城市定向寻宝, 14 of 60 joined
		assertEquals("北陵公园", text(detail, R.id.tv_place));
		assertEquals("60人", text(detail, R.id.tv_number));
		// The expected start date is today plus eight days in milliseconds (8 × 86400000),
		// formatted the way the detail shows it.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(
				System.currentTimeMillis() + 8 * 86400000L)), text(detail, R.id.tv_active_starttime));
		assertEquals("14", text(detail, R.id.tv_enrollnumber));
		// Opening the detail counts as a view of event 13, the event at list position 1. The count
		// is polled because that request is asynchronous.
		AppTestSupport.waitFor("the view counted", () -> backend.events.browsed(13) == 131);

		// Joining raises the shown and stored count from 14 to 15, and the score toast shows +5;
		// the member's score ends at 125.
		detail.findViewById(R.id.button_activity_enroll).performClick();
		waitForText(detail, R.id.txt_enroll, "已报名");
		assertEquals("15", text(detail, R.id.tv_enrollnumber));
		assertEquals("+5", text(ShadowToast.getLatestToast().getView(), R.id.txt_change));
		assertEquals(15, backend.events.joined(13));
		assertEquals(125, backend.events.score("10001"));

		ListView mine = openMenuList(R.id.tv_menu_my_active, ActivityMyActive.class);
		assertEquals("城市定向寻宝", text(row(mine), R.id.tv_active_title));
		// Cancelling returns the count to 14 and takes the 5 points back (125 − 5 = 120); the list
		// then falls to its empty footer.
		confirm(row(mine).findViewById(R.id.btn_cancel));
		AppTestSupport.waitFor("the cancel", () -> backend.events.joined(13) == 14);
		assertEquals(120, backend.events.score("10001"));
		waitForEmpty(mine, "您还没有报名活动");
		assertEquals("-5", text(ShadowToast.getLatestToast().getView(), R.id.txt_change));
	}

	@Test
	public void memberKeepsAnEventThenRemovesItInMyFavourites() throws Exception {
		main = AppTestSupport.logIn();
		ActivityActiveDetail detail = openLoaded(2); // 星空露营夜
		// Keeping the event switches the collect label once the backend has answered.
		detail.findViewById(R.id.button_activity_collect).performClick();
		waitForText(detail, R.id.txt_collect, "已收藏");

		ListView kept = openMenuList(R.id.tv_menu_my_collection, ActivityMyCollection.class);
		assertEquals("星空露营夜", text(row(kept), R.id.tv_active_title));
		confirm(row(kept).findViewById(R.id.btn_cancel));
		waitForEmpty(kept, "您还没有收藏活动");
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		// A newly opened detail shows the event as not kept, so the state was not carried over
		// from the first detail.
		assertEquals("收藏", text(openLoaded(2), R.id.txt_collect));
	}

	@Test
	public void shakingThePhoneOnTheDetailJoins() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Robolectric's sensor manager starts with no accelerometer; registering one gives the
		// detail a sensor whose listener can receive the readings below.
		shadowOf(sensors).addSensor(accelerometer);
		main = AppTestSupport.logIn();
		ActivityActiveDetail detail = openLoaded(4); // 汽车音响改装交流
		// Two readings 100 ms apart, with x jumping from 0 to 30, make up the shake that joins
		// event 10 (list position 4).
		shake(sensors, accelerometer, 1000, 0f);
		shake(sensors, accelerometer, 1100, 30f);
		waitForText(detail, R.id.txt_enroll, "已报名");
		assertEquals(7, backend.events.joined(10));
		assertEquals("报名成功", text(ShadowToast.getLatestToast().getView(), R.id.txt_toast));

		// Opened by its id alone, as a notice opens it.
		ActivityActiveDetail byId = Robolectric.buildActivity(ActivityActiveDetail.class,
				new Intent().putExtra("id", 12)).setup().get(); // 星空露营夜
		// Waiting for the "not joined" label makes sure this detail has loaded before it is
		// shaken.
		waitForText(byId, R.id.txt_enroll, "我要报名");
		// These timestamps come after the first pair's, so the readings move forward in time.
		shake(sensors, accelerometer, 2000, 0f);
		shake(sensors, accelerometer, 2100, 30f);
		waitForText(byId, R.id.txt_enroll, "已报名");
		assertEquals(10, backend.events.joined(12));
	}

	@Test
	public void twoEventsCancelledAtOnceInMyEventsAreBothRemoved() throws Exception {
		main = AppTestSupport.logIn();
		// Joins events 13 and 12, raising them to 15 and 10.
		join(1); // 城市定向寻宝
		join(2); // 星空露营夜
		ListView mine = openMenuList(R.id.tv_menu_my_active, ActivityMyActive.class);
		AppTestSupport.waitForRows(mine, 2);
		// Both rows are built before either cancel, so the second button still belongs to a row
		// built while the list held two events.
		View first = mine.getAdapter().getView(0, null, mine);
		View second = mine.getAdapter().getView(1, null, mine);
		confirm(first.findViewById(R.id.btn_cancel));
		// The first is answered, its answer not yet handled, when the second is confirmed.
		for (int i = 0; i < 1500 && (backend.events.joined(13) != 14
				|| shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			// Polls for up to 1500 × 10 ms, about 15 s, until the backend has stored the first
			// cancel and the main looper has work queued; that queued work is its answer, still
			// unhandled.
			Thread.sleep(10);
		}
		confirm(second.findViewById(R.id.btn_cancel));
		waitForEmpty(mine, "您还没有报名活动");
		// Both cancels reached the backend: event 13 is back to 14 and event 12 back to 9.
		assertEquals(14, backend.events.joined(13));
		assertEquals(9, backend.events.joined(12));
	}

	@Test
	public void eventCancelledWhileMyEventsIsPausedIsGoneOnReturn() throws Exception {
		main = AppTestSupport.logIn();
		join(1);
		main.findViewById(R.id.tv_menu_my_active).performClick();
		// Built through a controller so the test can pause and resume the same screen.
		ActivityController<ActivityMyActive> screen = Robolectric.buildActivity(
				ActivityMyActive.class, AppTestSupport.nextStartedActivity(main)).setup();
		ListView mine = (ListView) screen.get().findViewById(R.id.lv_activelist);
		AppTestSupport.waitForRows(mine, 1);
		View row = row(mine);
		// Paused first, so the cancel's answer arrives while the screen is not in the foreground.
		screen.pause();
		// The current toast count lets the wait tell when the cancel's answer has been shown.
		int toasts = ShadowToast.shownToastCount();
		confirm(row.findViewById(R.id.btn_cancel));
		AppTestSupport.waitFor("the cancel", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(14, backend.events.joined(13));
		screen.resume();
		// A count of 0 here differs from the single footer row that waitForEmpty expects.
		assertEquals(0, mine.getCount());
	}

	@Test
	public void myEventsAndFavouritesClosedWhileLoadingCloseTheirDialog() throws Exception {
		main = AppTestSupport.logIn();
		for (Class<? extends Activity> screen : Arrays.asList(ActivityMyActive.class,
				ActivityMyCollection.class)) {
			synchronized (backend) { // the backend answers nothing meanwhile
				// Holding the backend keeps the list request pending, so the latest dialog is the
				// loading one when the screen is torn down.
				ActivityController<? extends Activity> open = Robolectric.buildActivity(screen)
						.setup();
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(loading.isShowing());
				open.pause().stop().destroy();
				assertFalse(loading.isShowing());
			}
		}
	}

	@Test
	public void guestAskedToJoinIsSentToLogin() throws Exception {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// A guest's menu hides the "my events" entry.
		assertEquals(View.GONE, main.findViewById(R.id.tv_menu_my_active).getVisibility());
		ActivityActiveDetail detail = openLoaded(1);
		detail.findViewById(R.id.button_activity_enroll).performClick();
		assertEquals("您还未登录，请登录后进行操作", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The redirect to login happens without any join reaching the backend.
		assertEquals(14, backend.events.joined(13));
	}

	@Test
	public void fullAndMissingEventsSaySo() throws Exception {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityActiveDetail full = openLoaded(5); // 山路摄影之旅, 2 of 2
		// The full event's join button shows the closed label instead of offering to join.
		assertEquals("报名已截止", text(full, R.id.txt_enroll));

		// Id 99 is not among the backend's events; the toast is awaited because the lookup is
		// asynchronous.
		Robolectric.buildActivity(ActivityActiveDetail.class, new Intent().putExtra("id", 99))
				.setup();
		AppTestSupport.waitForToast("该活动不存在");
	}

	/** Opens the event at the list position of the events tab and waits for its detail. */
	private ActivityActiveDetail openLoaded(int position) throws Exception {
		final ActivityActiveDetail detail = openEvent(openEventsTab(main), position);
		// The collect label leaves its loading text only after the detail's data has arrived.
		AppTestSupport.waitFor("the detail", () -> !text(detail, R.id.txt_collect).equals("读取中"));
		return detail;
	}

	/** Joins the event at the list position of the events tab from its detail. */
	private void join(int position) throws Exception {
		ActivityActiveDetail detail = openLoaded(position);
		detail.findViewById(R.id.button_activity_enroll).performClick();
		waitForText(detail, R.id.txt_enroll, "已报名");
	}

	/** Opens the menu entry's list screen and waits for its rows. */
	private ListView openMenuList(int entry, Class<? extends Activity> screen) throws Exception {
		main.findViewById(entry).performClick();
		Intent open = AppTestSupport.nextStartedActivity(main);
		// The target class is checked before the screen is built, so a menu entry that opens the
		// wrong screen fails at this point.
		assertEquals(screen.getName(), open.getComponent().getClassName());
		final ListView list = (ListView) Robolectric.buildActivity(screen, open).setup().get()
				.findViewById(R.id.lv_activelist);
		// Passes as soon as the adapter has any row, including the empty footer alone.
		AppTestSupport.waitFor("a row", () -> list.getAdapter().getCount() > 0);
		return list;
	}

	private static View row(ListView list) {
		// Position 0 is the first event, or the empty footer when the list has none.
		return list.getAdapter().getView(0, null, list);
	}

	/** Presses the button, then confirms its dialog. */
	private static void confirm(View button) {
		button.performClick();
		// The latest alert dialog is the confirmation the button has just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
	}

	/** Waits for the list to hold only its empty footer, and checks the footer's text. */
	private static void waitForEmpty(final ListView list, String text) throws Exception {
		// The footer counts toward the adapter's getCount, so an empty list has a count of 1 with
		// one footer view.
		AppTestSupport.waitFor("no rows", () -> list.getAdapter().getCount() == 1
				&& list.getFooterViewsCount() == 1);
		assertEquals(text, text(row(list), R.id.txt_empty));
	}

	private static void shake(SensorManager sensors, Sensor accelerometer, long millis, float x) {
		// Timestamps are in nanoseconds, hence millis × 1000000; z stays at 9.8 and y at 0, so
		// only x changes between readings.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, 0f, 9.8f })
				.setTimestamp(millis * 1000000).build());
	}

	private static void waitForText(final Activity activity, final int id,
			final String text) throws Exception {
		AppTestSupport.waitFor(text, () -> text.equals(text(activity, id)));
	}

	/** Switches the main screen to its events tab. */
	private static ActivityActiveList openEventsTab(ActivityMain main) {
		((ViewGroup) main.findViewById(R.id.layout_tabs)).getChildAt(1).performClick();
		// The tab's screen runs inside the main screen's LocalActivityManager, and clicking the
		// tab makes it the current activity.
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof ActivityActiveList);
		shadowOf(tab).setParent(main); // Robolectric's getParent() answers only what it is told
		return (ActivityActiveList) tab;
	}

	/** Opens the detail of the event at the list position (0 is the banner), once listed. */
	private static ActivityActiveDetail openEvent(ActivityActiveList tab, int position)
			throws Exception {
		ListView list = (ListView) tab.findViewById(R.id.lv_activelist);
		waitForRows(list, 10);
		// The same number is passed as both position and id; the view is null because the click
		// needs no row view.
		list.performItemClick(null, position, position);
		Intent open = AppTestSupport.nextStartedActivity(tab);
		return Robolectric.buildActivity(ActivityActiveDetail.class, open).setup().get();
	}

	private static void filter(ActivityActiveList tab, int choice) {
		// The filter dialog is assumed to be the latest dialog, and the choice is clicked inside
		// it.
		tab.findViewById(R.id.layout_filter).performClick();
		((ActiveFilterDialog) ShadowDialog.getLatestDialog()).findViewById(choice).performClick();
	}

	private static String expiry(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_expire_time)).getText().toString();
	}

	private static ClubActive eventAt(ListView list, int position) {
		return (ClubActive) list.getAdapter().getItem(position);
	}
}
