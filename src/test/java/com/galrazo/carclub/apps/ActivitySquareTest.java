/*
 * Tests of the square tab against a fresh local backend seeded with two posts. openSquare logs in,
 * taps the tab labelled 广场, fetches the square hosted inside the main screen and waits for the
 * wall to reach a given number of posts. The publishing and detail tests reuse it together with
 * posts(). The helpers read rows straight from the wall's adapter, open the filter dialog, or
 * pause and resume the main screen. The tests cover the wall's content, likes, filters, paging,
 * the unread badge and the comment lists.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareListAdapter;
import com.galrazo.carclub.adapter.SquareMyCommentListAdapter;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.SquareFilterDialog;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The square tab: the wall, likes, the filter, the unread badge, the comment lists. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySquareTest {

	/**
	 * The second seeded member, whose post (guid 1, three pictures, one like, one comment) is
	 * below the first member's (guid 2, one picture) on the seeded wall.
	 */
	static final String OTHER_UID = "10002";

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Logs the first member in, opens the square's tab and returns its screen once it shows the
	 * wall's first page.
	 */
	static ActivitySquare openSquare(final int posts) throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		ViewGroup tabs = main.findViewById(R.id.layout_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// The tab is found by its label; each matching child is clicked.
			if ("广场".equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
				tabs.getChildAt(i).performClick();
			}
		}
		// The square is a child activity of the main screen's LocalActivityManager, looked up by
		// its class name.
		final ActivitySquare square = (ActivitySquare) main.getLocalActivityManager()
				.getActivity(ActivitySquare.class.getName());
		shadowOf(square).setParent(main); // Robolectric's getParent() answers only what it is told
		// If the wall settles on a different count, this condition is never met.
		AppTestSupport.waitFor("the wall", () -> posts(square).size() == posts);
		return square;
	}

	static List<ClubPost> posts(ActivitySquare square) {
		// Called anew on each check, so a waitFor condition re-reads the wall every time.
		return adapter(square).getPostlist();
	}

	private static SquareListAdapter adapter(ActivitySquare square) {
		ListView list = square.findViewById(R.id.lv_square);
		return (SquareListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(ActivitySquare square, int index) {
		// Adapter indexes have no header offset; a null view makes getView build a fresh row.
		return adapter(square).getView(index, null, square.findViewById(R.id.lv_square));
	}

	private SquareFilterDialog filter(ActivitySquare square) {
		square.findViewById(R.id.layout_filter).performClick();
		return (SquareFilterDialog) ShadowDialog.getLatestDialog();
	}

	/** The member leaves the main screen (for another screen) and comes back to it. */
	private void leaveAndReturn(ActivitySquare square) {
		// Pausing and resuming the main screen makes the square look again for new comments, which
		// the badge test waits on.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(square.getParent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(square.getParent());
	}

	@Test
	public void postMadeOnBackendShowsFirstWithPicturesAndCounts() throws Exception {
		// The new post is the newest, so it becomes row 0 with guid 3, and the seeded posts move
		// to rows 1 and 2.
		backend.posts.post(OTHER_UID, "今晚八点一起夜跑");
		ActivitySquare square = openSquare(3);

		List<String> first = AppTestSupport.texts(row(square, 0));
		assertEquals("李车友", first.get(0));
		assertTrue(first.contains("今晚八点一起夜跑"));
		assertEquals(3, posts(square).get(0).getGuid());
		// Row 2 is guid 1, with three pictures, one comment and one like; row 1 is guid 2, whose
		// single picture shows as an icon.
		View pictures = row(square, 2);
		assertEquals(View.VISIBLE, pictures.findViewById(R.id.gridview).getVisibility());
		assertEquals(3, ((GridView) pictures.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("1", ((TextView) pictures.findViewById(R.id.tv_commit)).getText().toString());
		assertEquals("1", ((TextView) pictures.findViewById(R.id.tv_like)).getText().toString());
		View picture = row(square, 1);
		assertEquals(View.VISIBLE, picture.findViewById(R.id.weibo_content_icon).getVisibility());
	}

	@Test
	public void menuButtonOpensMenuBackClosesItThenLeavesOnSecondPress() throws Exception {
		ActivitySquare square = openSquare(2);
		ActivityMain main = (ActivityMain) square.getParent();

		square.findViewById(R.id.iv_slidemenu).performClick();
		// The first back press closes the menu, after which hideMenu returns false.
		main.onBackPressed();
		assertFalse(main.hideMenu());
		main.onBackPressed();
		// The second back press only warns with a toast; the third finishes the screen.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(square.isFinishing());
		main.onBackPressed();
		assertTrue(square.isFinishing());
	}

	@Test
	public void likeCountsOnceThenIsRefused() throws Exception {
		ActivitySquare square = openSquare(2);

		row(square, 1).findViewById(R.id.ll_like).performClick();
		AppTestSupport.waitForToast("赞 + 1");
		// The first like raises guid 1's count from 1 to 2; the second is refused and leaves it at
		// 2.
		assertEquals(2, posts(square).get(1).getRecommend_count());
		row(square, 1).findViewById(R.id.ll_like).performClick();
		AppTestSupport.waitForToast("已经赞过一次啦");
		assertEquals(2, posts(square).get(1).getRecommend_count());
	}

	@Test
	public void mineFilterShowsOnlyOwnPosts() throws Exception {
		final ActivitySquare square = openSquare(2);

		filter(square).getLayout_mine().performClick();
		AppTestSupport.waitFor("my posts", () -> posts(square).size() == 1);
		assertEquals(MyApp.userInfo.getUid(), posts(square).get(0).getUid());
		// The filter label switches to the "mine" text while the filter is active.
		assertEquals("我的", ((TextView) square.findViewById(R.id.txt_filter)).getText());
		filter(square).getLayout_all().performClick();
		AppTestSupport.waitFor("all posts", () -> posts(square).size() == 2);
	}

	@Test
	public void loadMoreAppendsOlderPosts() throws Exception {
		// With ten more posts the wall holds 12, of which the first page shows 10.
		for (int i = 0; i < 10; i++) {
			backend.posts.post(OTHER_UID, "第" + i + "条");
		}
		final ActivitySquare square = openSquare(10);
		ListView list = square.findViewById(R.id.lv_square);

		// The last list row is the footer; tapping it loads the next page, which ends with the
		// oldest post, guid 1.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		AppTestSupport.waitFor("the next page", () -> posts(square).size() == 12);
		assertEquals(1, posts(square).get(11).getGuid());
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		AppTestSupport.waitForToast("没有更多招贴了");
	}

	@Test
	public void badgeShowsAfterAnotherMemberCommentsAndClearsOnceSeen() throws Exception {
		final ActivitySquare square = openSquare(2);
		final View badge = square.findViewById(R.id.bdg_unread);
		assertEquals(View.GONE, badge.getVisibility());

		// The other member comments on the logged-in member's post; the returned id is what the
		// screen must remember once the comment has been seen.
		int commid = backend.posts.comment(OTHER_UID, 2, "老街那家洗得不错");
		leaveAndReturn(square);
		AppTestSupport.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		SquareFilterDialog dialog = filter(square);
		assertEquals(View.VISIBLE, dialog.getBdg_comment().getVisibility());
		dialog.getLayout_comment().performClick();
		Intent next = AppTestSupport.nextStartedActivity(square);
		assertEquals(ActivitySquareCommentMe.class.getName(), next.getComponent().getClassName());
		// Opening the comments-on-me screen clears the badge and stores the newest comment id.
		Robolectric.buildActivity(ActivitySquareCommentMe.class, next).setup();

		AppTestSupport.waitFor("the badge gone", () -> badge.getVisibility() == View.GONE);
		// The marker lives in preferences named after the member's uid, so each member keeps a
		// separate one.
		assertEquals(commid, square.getSharedPreferences(MyApp.userInfo.getUid(), 0)
				.getInt("lastCommentId", 0));
	}

	@Test
	public void myCommentsListsOwnCommentsWithTheirPosts() throws Exception {
		ActivitySquare square = openSquare(2);

		filter(square).getLayout_mycomment().performClick();
		final ActivitySquareMyComment mine = Robolectric.buildActivity(
				ActivitySquareMyComment.class, AppTestSupport.nextStartedActivity(square))
				.setup().get();
		ListView list = mine.findViewById(R.id.lv_comment);
		final SquareMyCommentListAdapter comments = (SquareMyCommentListAdapter)
				((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		AppTestSupport.waitFor("my comment", () -> comments.getCount() == 1);
		List<String> texts = AppTestSupport.texts(comments.getView(0, null, list));
		assertTrue(texts.contains("天气真好"));
		// The seeded comment is listed together with the text of the post it was made on.
		assertTrue(texts.contains("周末去棋盘山拍了几张照片[微笑]"));
	}

	@Test
	public void likeAnsweredAfterTheWallChangedCountsOnlyForThePostLiked() throws Exception {
		final ActivitySquare square = openSquare(2);

		// The like goes to guid 1, then the filter switches to "mine" before either answer is
		// handled.
		row(square, 1).findViewById(R.id.ll_like).performClick();
		filter(square).getLayout_mine().performClick();
		Thread.sleep(1000); // both answers arrive before the screen goes on
		AppTestSupport.waitForToast("赞 + 1");
		AppTestSupport.waitFor("my posts", () -> posts(square).size() == 1);
		// The only post left, guid 2, must still have no likes: the like's answer must not land on
		// whatever post now sits on the wall.
		assertEquals(0, posts(square).get(0).getRecommend_count());
	}

	@Test
	public void pullToRefreshWhileMyNextCommentsLoadKeepsThem() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Twelve comments plus the seeded one give the member 13, so a first page of 10 leaves
			// 3 for the next page.
			backend.posts.comment(AppTestSupport.member().getString("uid"), 1, "第" + i + "条");
		}
		ActivitySquare square = openSquare(2);
		filter(square).getLayout_mycomment().performClick();
		ActivitySquareMyComment mine = Robolectric.buildActivity(ActivitySquareMyComment.class,
				AppTestSupport.nextStartedActivity(square)).setup().get();
		ListView list = mine.findViewById(R.id.lv_comment);
		final SquareMyCommentListAdapter comments = (SquareMyCommentListAdapter)
				((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		AppTestSupport.waitFor("my comments", () -> comments.getCount() == 10);

		// Tapping the footer requests the next page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		Thread.sleep(1000); // the next page arrives while the member pulls
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP }) {
			// A pull gesture at x 100: down at y 0, then move and up at y 1000, all sharing one
			// timestamp.
			MotionEvent event = MotionEvent.obtain(down, down, action, 100,
					action == MotionEvent.ACTION_DOWN ? 0 : 1000, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		Thread.sleep(1000);
		AppTestSupport.waitFor("the next page", () -> comments.getCount() == 13);
		// Idling the main looper one more second lets any pending refresh result land; the count
		// must stay at 13.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(13, comments.getCount());
	}
}
