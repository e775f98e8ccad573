/*
 * Covers the club-card screens reached from the main menu: the four-step apply flow, styles sent
 * as text, the district round trip in step three, the checks in step one, an on-site sign-up and a
 * guest. Each screen is built by Robolectric from the Intent that the previous screen started, so
 * the chain follows the app's navigation without a real back stack. Results going back are handed
 * over with AppTestSupport.returnResult. After the flow, the order stored in the backend is
 * compared with what was typed. openCard and waitForVisible are package-level, so other card tests
 * can reuse them.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.nextStartedActivity;
import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.text;
import static com.galrazo.carclub.AppTestSupport.type;
import static com.galrazo.carclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The club card from the main screen's menu: the apply flow, live sign-up, logged out. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCardApplyTest {

	/**
	 * A new backend per test, so no order or live sign-up carries over between tests.
	 */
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

	/** Opens the club card from the main screen's menu. */
	static ActivityCardApplyMain openCard(ActivityMain main) throws Exception {
		main.findViewById(R.id.tv_menu_card).performClick();
		// Built from the Intent that the menu click started, so any extras the main screen adds
		// are delivered.
		return Robolectric.buildActivity(ActivityCardApplyMain.class, nextStartedActivity(main))
				.setup().get();
	}

	static void waitForVisible(Activity activity, int id) throws Exception {
		// Polls, because the card screen shows or hides its parts only after its request has been
		// answered.
		waitFor("a view shown", () -> activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	@Test
	public void applyInFourStepsThenCardScreenShowsTheOrder() throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		View badge = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bdg_new);
		// The new-card badge is visible before the card screen opens and clears once that screen
		// has loaded.
		assertEquals(View.VISIBLE, badge.getVisibility());
		ActivityCardApplyMain card = openCard(main);
		waitForVisible(card, R.id.ll_button_next);
		waitFor("the badge cleared", () -> badge.getVisibility() == View.GONE);
		card.findViewById(R.id.question).performClick();
		assertEquals(ActivityCardIntro.class.getName(),
				nextStartedActivity(card).getComponent().getClassName());

		card.findViewById(R.id.bt_cardapply_next).performClick();
		ActivityCardApply1 step1 = Robolectric.buildActivity(ActivityCardApply1.class,
				nextStartedActivity(card)).setup().get();
		// Step one prefills the logged-in member's phone number from the test data.
		assertEquals(AppTestSupport.member().getString("phone"), text(step1, R.id.tv_phonenumber));
		step1.findViewById(R.id.tv_agreement).performClick();
		ActivityCardApplyProtocol protocol = Robolectric.buildActivity(
				ActivityCardApplyProtocol.class, nextStartedActivity(step1)).setup().get();
		String agreement = AppTestSupport.data().getJSONObject("cards").getString("protocol");
		// The agreement screen shows the text the backend serves for the card agreement.
		waitFor("the agreement", () -> text(protocol, R.id.txt_protocol).equals(agreement));
		type(step1, R.id.et_carnumber, "辽B54321");
		((CheckBox) step1.findViewById(R.id.cb_agreement)).setChecked(true);
		step1.findViewById(R.id.bt_cardapply_next).performClick();

		ActivityCardApply2 step2 = Robolectric.buildActivity(ActivityCardApply2.class,
				nextStartedActivity(step1)).setup().get();
		ListView styles = (ListView) step2.findViewById(R.id.lv_radbtn);
		// The adapter stays null until the styles arrive, and then holds three of them.
		waitFor("the styles", () -> styles.getAdapter() != null && styles.getCount() == 3);
		// Picking row 2 is recorded as style id 3 on the order.
		styles.performItemClick(null, 2, 2);
		step2.findViewById(R.id.bt_cardapply_next).performClick();

		ActivityCardApply3 step3 = Robolectric.buildActivity(ActivityCardApply3.class,
				nextStartedActivity(step2)).setup().get();
		type(step3, R.id.et_recipient, "王车友");
		setText(step3, R.id.et_phonenumber, "13900139000");
		setText(step3, R.id.et_address, "青年大街1号");
		setText(step3, R.id.et_postcode, "110000");
		((Spinner) step3.findViewById(R.id.s_district)).setSelection(1);
		// Idling the looper lets the spinner's selection reach its listener before the next tap
		// reads the district.
		shadowOf(step3.getMainLooper()).idle();
		step3.findViewById(R.id.bt_cardapply_next).performClick();

		ActivityCardApply4 step4 = Robolectric.buildActivity(ActivityCardApply4.class,
				nextStartedActivity(step3)).setup().get();
		// Opening step four is expected to close the card screen and steps one to three.
		waitFor("the apply screens closed", () -> card.isFinishing() && step1.isFinishing()
				&& step2.isFinishing() && step3.isFinishing());
		// The stored order holds exactly what steps two and three entered; district position 1
		// comes out as the expected district name.
		JSONObject order = backend.cards.latestOrder(AppTestSupport.member().getString("uid"));
		assertEquals(3, order.getInt("cid"));
		assertEquals("王车友 13900139000", order.getString("receiverName") + " "
				+ order.getString("receiverPhone"));
		assertEquals("辽宁 沈阳 沈河区 青年大街1号 110000", order.getString("addr_prov") + " "
				+ order.getString("addr_city") + " " + order.getString("addr_zone") + " "
				+ order.getString("addr") + " " + order.getString("addr_code"));
		// The plate typed in step one ends up on the member's profile held by MyApp.
		waitFor("the new plate saved",
				() -> "辽B54321".equals(MyApp.userInfo.getUser().getCarnumber()));

		step4.findViewById(R.id.bt_cardapply_next).performClick();
		ActivityCardApplyMain shown = Robolectric.buildActivity(ActivityCardApplyMain.class,
				nextStartedActivity(step4)).setup().get();
		// The card screen opened from step four shows the order the backend stored, with its
		// status and no apply button.
		waitFor("the order", () -> text(shown, R.id.tv_ornumber).equals(order.getString("orderid")));
		assertEquals("已提交", text(shown, R.id.tv_orderstatus));
		assertEquals(View.GONE, shown.findViewById(R.id.ll_button_next).getVisibility());
	}

	@Test
	public void stylesSentAsTextAreListedAndAnEmptyListSaysSo() throws Exception {
		AppTestSupport.logIn();
		// The same three styles, served as a plain text body instead, still fill the list.
		backend.cards.sendStylesAsText(AppTestSupport.data().getJSONObject("cards")
				.getJSONArray("styles").toString());
		ListView styles = (ListView) stepTwo().findViewById(R.id.lv_radbtn);
		waitFor("the styles", () -> styles.getAdapter() != null && styles.getCount() == 3);

		// An empty text body makes step two report a failure toast instead of showing styles.
		backend.cards.sendStylesAsText("");
		stepTwo();
		AppTestSupport.waitForToast("信息获取失败");
	}

	@Test
	public void stepThreeGivesItsDistrictBackAndLeavesNoReceiver() throws Exception {
		AppTestSupport.logIn();
		ActivityCardApply2 step2 = stepTwo();
		Intent finish = new Intent(MyApp.ACTION_FINISH_ORDER);
		// Counting the receivers for the finish action before step three lets the test check that
		// step three leaves none of its own behind.
		int receivers = shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(finish).size();
		ListView styles = (ListView) step2.findViewById(R.id.lv_radbtn);
		waitFor("the styles", () -> styles.getAdapter() != null && styles.getCount() == 3);
		styles.performItemClick(null, 1, 1);
		step2.findViewById(R.id.bt_cardapply_next).performClick();
		Intent toStep3 = nextStartedActivity(step2);
		ActivityController<ActivityCardApply3> first = Robolectric.buildActivity(
				ActivityCardApply3.class, toStep3).setup();
		((Spinner) first.get().findViewById(R.id.s_district)).setSelection(2);
		shadowOf(first.get().getMainLooper()).idle();
		type(first.get(), R.id.et_recipient, "王车友");
		first.get().findViewById(R.id.back_cnt).performClick();
		// The back button sets step three's result, and returnResult hands it to step two.
		AppTestSupport.returnResult(step2, toStep3, first.get());
		first.pause().stop().destroy();
		// After step three is destroyed, the receiver count is back to its earlier value.
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(finish).size());

		step2.findViewById(R.id.bt_cardapply_next).performClick();
		ActivityCardApply3 again = Robolectric.buildActivity(ActivityCardApply3.class,
				nextStartedActivity(step2)).setup().get();
		shadowOf(again.getMainLooper()).idle();
		// The district given back to step two is restored when step three opens again.
		assertEquals(2, ((Spinner) again.findViewById(R.id.s_district))
				.getSelectedItemPosition());
		type(again, R.id.et_recipient, "王车友");
		again.findViewById(R.id.back_cnt).performClick();
		// Back sends the spinner's position as the "sp_position" extra, -1 being only the default
		// used when it is absent.
		assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("sp_position", -1));
	}

	/** Step two of the apply flow, as step one opens it. */
	private static ActivityCardApply2 stepTwo() {
		// Step one starts step two with "c_position" 0, and so does this helper.
		return Robolectric.buildActivity(ActivityCardApply2.class,
				new Intent().putExtra("c_position", 0)).setup().get();
	}

	@Test
	public void stepOneNeedsFullPlateAndAgreement() throws Exception {
		AppTestSupport.logIn();
		ActivityCardApply1 step1 = Robolectric.buildActivity(ActivityCardApply1.class).setup()
				.get();
		// Five characters are rejected as a plate; seven pass the plate check but then fail on the
		// unticked agreement.
		type(step1, R.id.et_carnumber, "辽A123");
		step1.findViewById(R.id.bt_cardapply_next).performClick();
		AppTestSupport.waitForToast("请填写正确的车牌号");
		type(step1, R.id.et_carnumber, "辽A12345");
		step1.findViewById(R.id.bt_cardapply_next).performClick();
		AppTestSupport.waitForToast("您尚未同意服务协议");

		// Neither failed check leaves step one.
		assertNull(shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void memberSignedUpOnSiteSeesTheNoticeAndNoOrder() throws Exception {
		// Set before the card screen loads, so its first answer already reports the on-site
		// sign-up.
		backend.cards.signUpLive(AppTestSupport.member().getString("uid"));
		ActivityCardApplyMain card = openCard(AppTestSupport.logIn());

		waitForVisible(card, R.id.txt_liveget);
		assertEquals(View.GONE, card.findViewById(R.id.ll_orderall).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.ll_button_next).getVisibility());
	}

	@Test
	public void loggedOutMemberIsAskedToLogIn() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityCardApplyMain card = openCard(main);
		// A guest gets the intro view and no order.
		assertEquals(View.VISIBLE, card.findViewById(R.id.scr_intro).getVisibility());

		card.findViewById(R.id.bt_cardapply_next).performClick();
		assertEquals("您还未登录，请登录后进行操作",
				ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityLogin.class.getName(),
				nextStartedActivity(card).getComponent().getClassName());
	}
}
