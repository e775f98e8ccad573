/*
 * Tests of a post's detail screen against a fresh local backend. openPost reaches the screen by
 * tapping a post on the wall, while showPost builds it straight from a "guid" extra after logging
 * in. Both wait until the post's content text is filled. comments() reads the comment list from
 * the adapter behind the header wrapper, send() types into the comment box and taps send, and
 * more() opens the screen's menu dialog. The tests cover comment ordering, replies, refused words,
 * sharing, deleting and screens whose post load failed.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareCommentListAdapter;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.model.SquareMoreDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** A post's detail: its comments, commenting and replying, sharing, deleting one's own post. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySquareDetailTest {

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

	/** Taps the wall's post at the index and returns its detail once the post shows. */
	private static ActivitySquareDetail openPost(ActivitySquare square, int index)
			throws Exception {
		ListView wall = square.findViewById(R.id.lv_square);
		// The wall's row at position 0 is a header, so the post at index n is at position n + 1.
		wall.performItemClick(null, index + 1, 0);
		return showPost(AppTestSupport.nextStartedActivity(square));
	}

	private static ActivitySquareDetail showPost(Intent intent) throws Exception {
		final ActivitySquareDetail detail = Robolectric.buildActivity(ActivitySquareDetail.class,
				intent).setup().get();
		final TextView content = detail.findViewById(R.id.tv_content);
		// The post loads asynchronously; a non-empty content text means it arrived.
		AppTestSupport.waitFor("the post", () -> content.getText().length() > 0);
		return detail;
	}

	private static List<ClubPostComment> comments(ActivitySquareDetail detail) {
		ListView list = detail.findViewById(R.id.lv_squaredetail);
		// The list's adapter is a HeaderViewListAdapter, so the comment adapter is unwrapped
		// before its list is read.
		return ((SquareCommentListAdapter) ((HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).getCommlist();
	}

	private static void send(ActivitySquareDetail detail, String text) {
		((TextView) detail.findViewById(R.id.et_content)).append(text);
		detail.findViewById(R.id.btn_send_or_change).performClick();
	}

	private static SquareMoreDialog more(ActivitySquareDetail detail) {
		detail.findViewById(R.id.bt_function).performClick();
		// The menu is the latest dialog shown; the cast fails if the tap opened some other kind.
		return (SquareMoreDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void commentAndReplyShowNewestFirst() throws Exception {
		// Together with the seeded comment, post 1 then has two comments.
		backend.posts.comment(ActivitySquareTest.OTHER_UID, 1, "欢迎欢迎");
		// Wall index 1 is the other member's post, guid 1.
		final ActivitySquareDetail detail = openPost(ActivitySquareTest.openSquare(2), 1);
		assertEquals("周末去棋盘山拍了几张照片[微笑]",
				((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(2, comments(detail).size());

		send(detail, "一起去");
		AppTestSupport.waitForToast("评论成功！");
		AppTestSupport.waitFor("the comment", () -> comments(detail).size() == 3);
		assertEquals("一起去", comments(detail).get(0).getComment());
		// The comment count label rises to 3 along with the list.
		assertEquals("3", ((TextView) detail.findViewById(R.id.tv_comm_num)).getText());

		// Row 0 is the pull header and row 1 the post, so row 3 is the second comment.
		((ListView) detail.findViewById(R.id.lv_squaredetail)).performItemClick(null, 3, 0);
		send(detail, "谢谢");
		AppTestSupport.waitFor("the reply", () -> comments(detail).size() == 4);
		// A reply is stored prefixed with the name of the member whose comment was tapped.
		assertEquals("回复 李车友：谢谢", comments(detail).get(0).getComment());
	}

	@Test
	public void commentWithForbiddenWordIsRefused() throws Exception {
		AppTestSupport.logIn();
		ActivitySquareDetail detail = showPost(new Intent().putExtra("guid", 1));

		send(detail, "可以代开发票");
		AppTestSupport.waitForToast("评论中包含非法字符，请修改后重试");
		// Only the seeded comment remains; the refused one is not added.
		assertEquals(1, comments(detail).size());
	}

	@Test
	public void sharedPostEndsInItsLink() throws Exception {
		AppTestSupport.logIn();
		ActivitySquareDetail detail = showPost(new Intent().putExtra("guid", 1));

		more(detail).getTxt_share().performClick();
		// Sharing starts a chooser whose target intent sits in EXTRA_INTENT; the shared text comes
		// from that target.
		Intent shared = shadowOf(detail).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("http://carclub.example/post/1"));
	}

	@Test
	public void deleteOwnPostLeavesTheWallButNotAnothersPost() throws Exception {
		final ActivitySquare square = ActivitySquareTest.openSquare(2);
		// Wall index 0 is the logged-in member's own post, guid 2.
		ActivitySquareDetail own = openPost(square, 0);

		SquareMoreDialog dialog = more(own);
		assertEquals(View.VISIBLE, dialog.getTxt_delete().getVisibility());
		dialog.getTxt_delete().performClick();
		// The delete asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AppTestSupport.waitForToast("删除成功");
		assertTrue(own.isFinishing());
		// After the delete the wall must drop to the other member's post alone.
		AppTestSupport.waitFor("the wall without it",
				() -> ActivitySquareTest.posts(square).size() == 1);

		ActivitySquareDetail another = openPost(square, 0);
		// On a post the member does not own, the delete entry is hidden.
		assertEquals(View.GONE, more(another).getTxt_delete().getVisibility());
	}

	@Test
	public void detailThatComesBackEmptyLeavesTheScreenFreeToCommentAndLoadAgain()
			throws Exception {
		AppTestSupport.logIn();
		// The backend fails the next detail request, so the screen opens without its post.
		backend.failNext("post.get_detail");
		ActivitySquareDetail detail = Robolectric.buildActivity(ActivitySquareDetail.class,
				new Intent().putExtra("guid", 1)).setup().get();
		AppTestSupport.waitForToast("招贴不存在");

		send(detail, "一起去");
		AppTestSupport.waitForToast("评论成功！");
		final TextView content = detail.findViewById(R.id.tv_content);
		// A successful comment makes the screen load the post again, which fills its content.
		AppTestSupport.waitFor("the post", () -> content.getText().length() > 0);
		assertEquals("一起去", comments(detail).get(0).getComment());
	}

	@Test
	public void postDeletedMeanwhileFailsTheCommentAndReopensWithoutItsMenu() throws Exception {
		AppTestSupport.logIn();
		ActivitySquareDetail open = showPost(new Intent().putExtra("guid", 2));
		// Two screens on the same post; the second one deletes it while the first stays open.
		ActivitySquareDetail own = showPost(new Intent().putExtra("guid", 2));
		more(own).getTxt_delete().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AppTestSupport.waitForToast("删除成功");

		send(open, "还在吗");
		// The first screen's comment on the now-deleted post fails.
		AppTestSupport.waitForToast("发送失败，请重试");
		ActivitySquareDetail gone = Robolectric.buildActivity(ActivitySquareDetail.class,
				new Intent().putExtra("guid", 2)).setup().get();
		AppTestSupport.waitForToast("数据获取失败,请检查网络连接");
		Dialog before = ShadowDialog.getLatestDialog();
		gone.findViewById(R.id.bt_function).performClick();
		// With the post unavailable, tapping the menu button shows no new dialog, so the latest
		// dialog is unchanged.
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
