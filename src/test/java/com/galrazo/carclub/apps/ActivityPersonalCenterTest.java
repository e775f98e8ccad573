/*
 * Robolectric tests of the personal centre, which setUp opens by logging in and clicking the
 * nickname in the main screen's menu. The tests compare the centre's fields with AppTestSupport's
 * member data. They open the score rules and walk the profile editor with its nickname screen and
 * car pickers. Results between screens are handed back by AppTestSupport.returnResult, since
 * nothing runs an activity result on its own here. Two tests stop the backend at different steps
 * of an edit to check the save error and the reload error apart.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.nextStartedActivity;
import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.text;
import static com.galrazo.carclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The personal centre from the main screen's menu: profile, score, score rules, editing. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPersonalCenterTest {

	private Backend backend;
	private ActivityMain main;
	/**
	 * The centre opened from the menu, which every test starts from.
	 */
	private ActivityPersonalCenter centre;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		main = AppTestSupport.logIn();
		main.findViewById(R.id.tv_menu_nickname).performClick();
		centre = Robolectric.buildActivity(ActivityPersonalCenter.class,
				nextStartedActivity(main)).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void menuOpensCentreWithProfileAndScore() throws Exception {
		JSONObject member = AppTestSupport.member();
		JSONObject profile = member.getJSONObject("profile");
		// The score arrives asynchronously; once it shows, the profile fields are read without
		// further waiting.
		waitFor("the score", () -> text(centre, R.id.tv_point).equals(member.getString("score")));

		assertEquals(profile.getString("nickname"), text(centre, R.id.tv_nickname));
		assertEquals(profile.getString("signature"), text(centre, R.id.tv_signature));
		// The gender is shown as a word, not as the stored value.
		assertEquals("男", text(centre, R.id.tv_sex));
		assertEquals(profile.getString("car_type"), text(centre, R.id.tv_carbrand));
		assertEquals(profile.getString("car_number"), text(centre, R.id.tv_carnumber));
	}

	@Test
	public void scoreRulesFromCentre() throws Exception {
		centre.findViewById(R.id.tv_point_rule).performClick();
		ActivityScoreRule rule = Robolectric.buildActivity(ActivityScoreRule.class,
				nextStartedActivity(centre)).setup().get();
		// The rule text comes from the backend's data under scores.rule and must appear unchanged.
		String expected = AppTestSupport.data().getJSONObject("scores").getString("rule");

		waitFor("the rules", () -> text(rule, R.id.txt_rule).equals(expected));
	}

	@Test
	public void editProfileThenCentreAndMenuShowIt() throws Exception {
		centre.findViewById(R.id.btn_edit).performClick();
		Intent toEditor = nextStartedActivity(centre);
		ActivityChangePersonalCenter editor = Robolectric.buildActivity(
				ActivityChangePersonalCenter.class, toEditor).setup().get();
		editor.findViewById(R.id.tv_nickname).performClick();
		Intent toNickname = nextStartedActivity(editor);
		ActivityChangeNickname nickname = Robolectric.buildActivity(ActivityChangeNickname.class,
				toNickname).setup().get();
		// The nickname screen opens with the member's current nickname filled in.
		assertEquals("王车友", text(nickname, R.id.ed_nickname));
		setText(nickname, R.id.ed_nickname, "张车友");
		nickname.findViewById(R.id.bt_confirm).performClick();
		// Hands the nickname screen's result back to the editor, as the system would when it
		// closes.
		AppTestSupport.returnResult(editor, toNickname, nickname);
		editor.findViewById(R.id.tv_carbrand).performClick();
		// This picker choice gives the brand and model text asserted below.
		AppTestSupport.pickCar(editor, 0, 1);
		setText(editor, R.id.et_signature, "山路爱好者");
		editor.findViewById(R.id.rb_female).performClick();

		editor.findViewById(R.id.bt_save).performClick();
		// The editor finishes only after the save succeeds, so finishing marks the save as done.
		waitFor("the profile saved", editor::isFinishing);
		// Returning the editor's result makes the centre reload the profile from the backend.
		AppTestSupport.returnResult(centre, toEditor, editor);
		waitFor("the profile reloaded", () -> text(centre, R.id.tv_nickname).equals("张车友"));

		assertEquals("山路爱好者", text(centre, R.id.tv_signature));
		assertEquals("女", text(centre, R.id.tv_sex));
		assertEquals("奥迪-Q5", text(centre, R.id.tv_carbrand));
		// The plate is not edited here, so the stored one must survive the save.
		assertEquals("辽A12345", text(centre, R.id.tv_carnumber));
		// The menu of the main screen behind the centre also picks up the new nickname.
		waitFor("the menu's nickname", () -> text(main, R.id.tv_menu_nickname).equals("张车友"));
	}

	@Test
	public void reloadAfterEditWithServerGoneSaysItFailed() throws Exception {
		centre.findViewById(R.id.btn_edit).performClick();
		Intent toEditor = nextStartedActivity(centre);
		ActivityChangePersonalCenter editor = Robolectric.buildActivity(
				ActivityChangePersonalCenter.class, toEditor).setup().get();
		editor.findViewById(R.id.bt_save).performClick();
		waitFor("the profile saved", editor::isFinishing);
		// Stopped after the save succeeded but before the centre reloads, so only the reload
		// fails.
		backend.stop();
		AppTestSupport.returnResult(centre, toEditor, editor);

		AppTestSupport.waitForToast("信息更新失败");
		// The loading dialog is dismissed on failure rather than left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveWithServerUnreachableKeepsEditorOpen() throws Exception {
		centre.findViewById(R.id.btn_edit).performClick();
		ActivityChangePersonalCenter editor = Robolectric.buildActivity(
				ActivityChangePersonalCenter.class, nextStartedActivity(centre)).setup().get();
		// Stopped before save, so the save itself fails and the editor stays open with a toast.
		backend.stop();
		editor.findViewById(R.id.bt_save).performClick();

		AppTestSupport.waitForToast("网络异常，请检查网络后重试");
		assertFalse(editor.isFinishing());
	}
}
