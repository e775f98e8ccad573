/*
 * Tests the news tab, which the main screen hosts as the current activity of its
 * LocalActivityManager. openNewsTab builds a main screen, takes that tab, and sets its parent. The
 * tests wait for the backend's rows and page with the "more" footer. They open a detail screen
 * from a row and hand its result back to the tab. One test starts the tab again against a server
 * that accepts connections but never answers, to check that the cached news is shown. The main
 * screen stays in a field for the back-press test.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.rows;
import static com.galrazo.carclub.AppTestSupport.waitForRows;
import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.model.BannerView;
import com.galrazo.carclub.model.CarInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The news tab of the main screen: list, banner, paging, detail with its view count, cache. */
@RunWith(RobolectricTestRunner.class)
public class ActivityInfoListTest {

	private Backend backend;
	/**
	 * Set by each openNewsTab. The back-press test calls onBackPressed on it.
	 */
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void newsTabListsNewsAndBannerThenPagesOlderOnes() throws Exception {
		final ActivityInfoList tab = openNewsTab();
		final ListView list = (ListView) tab.findViewById(R.id.lv_infolist);
		// The first page holds 10 news.
		waitForRows(list, 10);

		// Position 0 is the banner header, so the newest news, uid 12, is at position 1.
		assertEquals(12, newsAt(list, 1).getUid());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("公益植树活动召集", ((TextView) row.findViewById(R.id.tv_info_title)).getText());
		assertEquals("2025-12-06", ((TextView) row.findViewById(R.id.tv_publish_time)).getText());
		final ImageView picture = (ImageView) row.findViewById(R.id.iv_infoshow);
		// Waits for the backend's 160-pixel-wide picture itself, not just for any drawable.
		AppTestSupport.waitFor("the backend's picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return picture.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 160;
			}
		});
		BannerView banner = (BannerView) tab.findViewById(R.id.viewBanner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(5, banner.getmViewPager().getAdapter().getCount());
		assertEquals("赛道体验日报名", ((TextView) banner.findViewById(R.id.tv_title)).getText());

		tab.findViewById(R.id.more_layout).performClick();
		// The second page adds the remaining 2 news, so the last one, uid 1, lands at position 12.
		waitForRows(list, 12);
		assertEquals(1, newsAt(list, 12).getUid());

		tab.findViewById(R.id.more_layout).performClick();
		// A third press finds nothing more, and the count stays at 12.
		waitForToast("没有更多的资讯了");
		assertEquals(12, rows(list));
	}

	@Test
	public void openedNewsShowsDetailCountsTheViewAndShares() throws Exception {
		ActivityInfoList tab = openNewsTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_infolist);
		waitForRows(list, 10);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = AppTestSupport.nextStartedActivity(tab);
		final ActivityInfoDetail detail = Robolectric.buildActivity(ActivityInfoDetail.class, open)
				.setup().get();
		final TextView views = (TextView) detail.findViewById(R.id.tv_browsenum);
		AppTestSupport.waitFor("the detail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return views.getText().length() > 0;
			}
		});

		assertEquals("公益植树活动召集", ((TextView) detail.findViewById(R.id.tv_info_title)).getText());
		AppTestSupport.waitFor("the view counted", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The backend counts the detail's visit; 37 is its count for news 12 afterwards.
				return backend.news.browsed(12) == 37;
			}
		});
		assertEquals("发布于:2025-12-06", ((TextView) detail.findViewById(R.id.tv_pubtime)).getText());

		detail.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// Sharing goes through a chooser. The text being shared is in the intent that the chooser
		// wraps.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("公益植树http://carclub.example/info/12",
				shared.getStringExtra(Intent.EXTRA_TEXT));

		detail.findViewById(R.id.btn_back).performClick();
		// Hands the closed detail's result back to the tab, which updates its own copy of the
		// news.
		shadowOf(tab).receiveResult(open, shadowOf(detail).getResultCode(),
				shadowOf(detail).getResultIntent());
		// The list item's view count now equals the number the detail showed.
		assertEquals(newsAt(list, 1).getBrowsenum(), Integer.parseInt(views.getText().toString()));
	}

	@Test
	public void missingNewsSaysSo() throws Exception {
		Intent open = new Intent().putExtra("CarInfo",
				new CarInfo(99, "旧闻", 0, "", "", "", "", 0, 0, 0));
		Robolectric.buildActivity(ActivityInfoDetail.class, open).setup();
		waitForToast("该资讯不存在");
	}

	@Test
	public void secondStartShowsCachedNewsBeforeTheNetworkAnswers() throws Exception {
		waitForRows((ListView) openNewsTab().findViewById(R.id.lv_infolist), 10);
		// The operating system accepts connections to this socket, but nothing ever answers them,
		// so the request made on the second start gets no reply. Only the cache can fill the list.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AppTestSupport.useServer("127.0.0.1:" + silent.getLocalPort());

		ActivityInfoList tab = openNewsTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_infolist);
		// The cached first page is shown at once, with its banner.
		assertEquals(10, rows(list));
		assertEquals(12, newsAt(list, 1).getUid());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.viewBanner).getVisibility());

		// Closing the socket makes the waiting request fail. The list keeps the cached rows.
		silent.close();
		waitForToast("数据获取失败,请检查网络连接");
		assertEquals(10, rows(list));
	}

	@Test
	public void menuButtonOpensMenuBackClosesItThenExitsOnSecondPress() throws Exception {
		ActivityInfoList tab = openNewsTab();
		tab.findViewById(R.id.iv_slidemenu).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_menu).getVisibility());
		// The first back press closes the side menu, so hideMenu then answers false, and the tab
		// stays open.
		main.onBackPressed();
		assertFalse(main.hideMenu());
		assertFalse(tab.isFinishing());

		main.onBackPressed();
		// The second press only asks, through a toast, for one more press. The third press
		// finishes the tab.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
		main.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	private ActivityInfoList openNewsTab() {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof ActivityInfoList);
		shadowOf(tab).setParent(main); // Robolectric's getParent() answers only what it is told
		return (ActivityInfoList) tab;
	}

	/** The news of a list position (position 0 is the banner header). */
	private static CarInfo newsAt(ListView list, int position) {
		return (CarInfo) list.getAdapter().getItem(position);
	}
}
