/*
 * Every test starts with one order in the "submitted" state and the card screen already open. The
 * order is placed through SoapController with a listener that ignores the answer, and the backend
 * is polled until it has stored the order. openDetail waits for the card screen to show that
 * order, taps it, builds the detail and waits for the given status text. Changes on the backend
 * side, such as shipping or a new status, go straight through backend.cards. Editors return to the
 * detail through AppTestSupport.returnResult.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.nextStartedActivity;
import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.text;
import static com.galrazo.carclub.AppTestSupport.waitFor;
import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static com.galrazo.carclub.apps.ActivityCardApplyTest.waitForVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.utils.net.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Cards;

/** A member's card order, opened from the card screen: its status, changes and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCardDetailTest {

	private Backend backend;
	private ActivityCardApplyMain card;
	/**
	 * The id the backend gave the order; openDetail matches it against the order number the card
	 * screen shows.
	 */
	private int orderid;

	/** Logs in and orders the card (style 1, 和平区) the way the apply flow's last step does. */
	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		ActivityMain main = AppTestSupport.logIn();
		String uid = AppTestSupport.member().getString("uid");
		// Style 1, then the receiver, the address parts, the postcode and the member's uid. The
		// callbacks are empty because the test waits on the backend instead.
		SoapController.getOrderAdd(1, 1, "王车友", "13900139000", "辽宁", "沈阳", "和平区",
				"中山路5号", "110001", uid, new RequestListener() {
					@Override
					public void onComplete(String response) {
					}

					@Override
					public void onError(BaseException e) {
					}
				});
		// Polled because the request is asynchronous; the id is read only after the order exists.
		waitFor("the order", () -> backend.cards.latestOrder(uid) != null);
		orderid = backend.cards.latestOrder(uid).getInt("orderid");
		card = ActivityCardApplyTest.openCard(main);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Opens the order's detail from the card screen and waits for its status. */
	private ActivityCardDetail openDetail(String status) throws Exception {
		// The tap is made only once the card screen shows this order, so it opens this order's
		// detail.
		waitFor("the order", () -> text(card, R.id.tv_ornumber).equals(String.valueOf(orderid)));
		card.findViewById(R.id.ll_orderall).performClick();
		ActivityCardDetail detail = Robolectric.buildActivity(ActivityCardDetail.class,
				nextStartedActivity(card)).setup().get();
		waitFor(status, () -> text(detail, R.id.tv_orderstatus).equals(status));
		return detail;
	}

	@Test
	public void changeAddressThenDetailShowsIt() throws Exception {
		ActivityCardDetail detail = openDetail("已提交");
		// Province, city and district are joined with dashes, followed by the street and the
		// postcode.
		assertEquals("辽宁-沈阳-和平区 中山路5号 110001", text(detail, R.id.receiptaddr));
		detail.findViewById(R.id.tv_reinfo_modify).performClick();
		Intent toEditor = nextStartedActivity(detail);
		ActivityCardApplyChangeAddress editor = Robolectric.buildActivity(
				ActivityCardApplyChangeAddress.class, toEditor).setup().get();
		// The editor preselects the order's current district.
		assertEquals("和平区", ((Spinner) editor.findViewById(R.id.s_district)).getSelectedItem());
		AppTestSupport.type(editor, R.id.et_address, "北陵大街9号");
		setText(editor, R.id.et_recipient, "李车友");
		((Spinner) editor.findViewById(R.id.s_district)).setSelection(3);
		editor.findViewById(R.id.bt_confirm).performClick();
		waitForToast("信息修改成功");
		// The editor is finished before its result is returned, so the detail gets it the way a
		// closing screen would deliver it.
		editor.finish();
		AppTestSupport.returnResult(detail, toEditor, editor);

		// Spinner position 3 comes out as the new district; the phone number is unchanged from the
		// order.
		waitFor("the new address", () -> text(detail, R.id.receiptaddr)
				.equals("辽宁-沈阳-皇姑区 北陵大街9号 110001"));
		assertEquals("李车友 13900139000", text(detail, R.id.receiptname));
	}

	@Test
	public void changeStyleThenDetailShowsIt() throws Exception {
		ActivityCardDetail detail = openDetail("已提交");
		assertEquals("经典蓝", text(detail, R.id.cardtype));
		detail.findViewById(R.id.tv_cstyle_modify).performClick();
		Intent toEditor = nextStartedActivity(detail);
		ActivityCardApplyChangeType editor = Robolectric.buildActivity(
				ActivityCardApplyChangeType.class, toEditor).setup().get();
		ListView styles = (ListView) editor.findViewById(R.id.lv_style);
		waitFor("the styles", () -> styles.getAdapter() != null && styles.getCount() == 3);
		// Row 1 replaces the order's first style with another.
		styles.performItemClick(null, 1, 1);
		editor.findViewById(R.id.bt_confirm).performClick();
		waitForToast("修改成功");
		editor.finish();
		AppTestSupport.returnResult(detail, toEditor, editor);

		waitFor("the new style", () -> text(detail, R.id.cardtype).equals("运动红"));
	}

	@Test
	public void styleConfirmedBeforeTheStylesArriveIsAskedFor() throws Exception {
		ActivityCardDetail detail = openDetail("已提交");
		detail.findViewById(R.id.tv_cstyle_modify).performClick();
		Intent toEditor = nextStartedActivity(detail);
		synchronized (backend) { // the backend answers nothing meanwhile
			ActivityCardApplyChangeType editor = Robolectric.buildActivity(
					ActivityCardApplyChangeType.class, toEditor).setup().get();
			// Confirming before the styles have arrived asks for a choice instead of sending one.
			editor.findViewById(R.id.bt_confirm).performClick();
			assertEquals("请选择样式", ShadowToast.getTextOfLatestToast());
		}
		// The order still has style 1, so nothing was sent.
		assertEquals(1, backend.cards.latestOrder(AppTestSupport.member().getString("uid"))
				.getInt("cid"));
	}

	@Test
	public void cancelThenCardScreenOffersApplyingAgain() throws Exception {
		ActivityCardDetail detail = openDetail("已提交");
		detail.findViewById(R.id.bt_cancelorder).performClick();
		AppTestSupport.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitForToast("订单取消成功");
		// A successful cancel closes the detail, and the card screen offers applying again.
		waitFor("the detail closed", detail::isFinishing);
		waitForVisible(card, R.id.ll_button_next);
		assertEquals(Cards.CANCELLED, backend.cards.latestOrder(AppTestSupport.member()
				.getString("uid")).getInt("orderStatus"));
	}

	@Test
	public void shippedOrderShowsTrackingAndNoChanges() throws Exception {
		// The carrier code and tracking number set here feed the tracking link that is checked
		// below.
		backend.cards.ship(orderid, "顺丰", "shunfeng", "SF123");
		ActivityCardDetail detail = openDetail("已发货");

		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_shipinfo).getVisibility());
		assertEquals("顺丰 SF123", text(detail, R.id.txt_mailname) + " "
				+ text(detail, R.id.txt_mailnum));
		for (int id : new int[] { R.id.bt_cancelorder, R.id.tv_cstyle_modify,
				R.id.tv_reinfo_modify }) {
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
		}
		detail.findViewById(R.id.btn_mailtrace).performClick();
		// The tracking page carries the carrier code and tracking number as its type and postid
		// parameters.
		assertEquals("http://m.kuaidi100.com/index_all.html?type=shunfeng&postid=SF123",
				shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void orderNeedingChangesMayChangeButNotOnceStocked() throws Exception {
		backend.cards.setStatus(orderid, Cards.NEEDS_CHANGES);
		ActivityCardDetail detail = openDetail("信息需修改");
		// An order that needs changes lets the member edit its receiver.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_reinfo_modify).getVisibility());

		// The status is raised on the backend while the detail still shows the old one, so the
		// cancel is refused there.
		backend.cards.setStatus(orderid, Cards.STOCKED);
		detail.findViewById(R.id.bt_cancelorder).performClick();
		AppTestSupport.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitForToast("订单取消失败");
		// A refused cancel keeps the detail open and leaves the stored status unchanged.
		assertFalse(detail.isFinishing());
		assertEquals(Cards.STOCKED, backend.cards.latestOrder(AppTestSupport.member()
				.getString("uid")).getInt("orderStatus"));
	}
}
