/*
 * Robolectric tests of logging in, staying logged in and logging out, each against a fresh backend
 * and the member from AppTestSupport.member(). Logins go through the password or SMS code form on
 * ActivityLogin, either directly or via the main screen's menu entry. restartApp imitates a new
 * start by running the splash and building the main screen it opens. Results are read from
 * MyApp.userInfo, LoginControler's login checks and the texts of the main screen's menu, where a
 * logged-in member's nickname replaces the login entry.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Log in from the main screen's menu (password or SMS one-time password), auto-login, log out. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	private Backend backend;
	/**
	 * The member's record as AppTestSupport supplies it; the tests read its phone, password, uid
	 * and profile.
	 */
	private JSONObject member;
	/**
	 * Used to tell whether the menu shows the logged-in member.
	 */
	private String nickname;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		member = AppTestSupport.member();
		nickname = member.getJSONObject("profile").getString("nickname");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void loginByPasswordFromMenuShowsMember() throws Exception {
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(menu(main).contains("登录"));
		main.findViewById(R.id.tv_menu_login).performClick();
		assertEquals(ActivityLogin.class.getName(),
				AppTestSupport.nextStartedActivity(main).getComponent().getClassName());

		// logIn completes the login and returns the main screen that the login screen opens.
		ActivityMain next = AppTestSupport.logIn();

		assertEquals(member.getString("uid"), MyApp.userInfo.getUser().getUid());
		assertEquals(member.getString("phone"), MyApp.userInfo.getUser().getMobileNum());
		assertTrue(menu(next).contains(nickname));
		assertFalse(menu(next).contains("登录"));
		// The main screen that opened the login is still alive and must also switch to the member.
		// It updates asynchronously, so it is polled.
		AppTestSupport.waitFor("the menu that opened the login", () -> menu(main).contains(nickname));
	}

	@Test
	public void wrongPasswordOrUnknownPhoneSaysSo() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// The member's phone with a bad password, then a phone other than the member's with the
		// right password. Each gives its own toast.
		AppTestSupport.submitLogin(login, member.getString("phone"), "wrong-password");
		waitForToast("登录失败，用户名或密码不正确");
		AppTestSupport.submitLogin(login, "13900000000", member.getString("password"));
		waitForToast("登录失败，用户名不存在");

		// After both failures, no login is recorded and the login screen has started nothing.
		assertFalse(LoginControler.checkIsElggLogin());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void oneTimePasswordBySmsLogsInAndAgainAtNextStart() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		String phone = member.getString("phone");
		((TextView) login.findViewById(R.id.et_telnumber)).setText(phone);
		login.findViewById(R.id.bt_send_passwd).performClick();
		waitForToast("发送成功");

		// The backend's code for this phone stands in the password field, so it is the one-time
		// password.
		AppTestSupport.submitLogin(login, phone, backend.members.smsCode(phone));

		assertEquals(ActivityMain.class.getName(),
				AppTestSupport.nextStartedActivity(login).getComponent().getClassName());
		// Right after an SMS login, the uid is read from userInfo itself; getUser is not asserted
		// until later.
		assertEquals(member.getString("uid"), MyApp.userInfo.getUid());

		ActivityMain main = restartApp();
		AppTestSupport.waitFor("the member in the menu", () -> menu(main).contains(nickname));
	}

	@Test
	public void nextStartLogsInAgain() throws Exception {
		AppTestSupport.logIn();

		ActivityMain main = restartApp();

		// After a restart the user object is filled in asynchronously, so the test waits for it
		// before reading the menu.
		AppTestSupport.waitFor("the member's user", () -> MyApp.userInfo.getUser() != null);
		assertTrue(menu(main).contains(nickname));
	}

	@Test
	public void logoutFromSettingsClearsStoredUser() throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		main.findViewById(R.id.tv_menu_setting).performClick();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
				AppTestSupport.nextStartedActivity(main)).setup().get();
		setting.findViewById(R.id.bt_logout).performClick();
		// The positive button confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Runs the work the confirmation posted to the main looper, so the toast and the cleared
		// state exist before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		// Logging out clears the static user info, the main screen's menu falls back to the login
		// entry, and a restart does not log the member in again.
		assertNull(MyApp.userInfo);
		assertTrue(menu(main).contains("登录"));
		assertFalse(menu(main).contains(nickname));
		assertFalse(menu(restartApp()).contains(nickname));
		assertFalse(LoginControler.checkIsElggLogin());
		assertFalse(LoginControler.checkIsMqttLogin());
	}

	/** A new process: the splash screen, then the main screen it opens. */
	private ActivityMain restartApp() throws Exception {
		// The backend address is set again, as setUp does, before the splash that a new start
		// runs.
		AppTestSupport.useServer(backend.address());
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		return Robolectric.buildActivity(ActivityMain.class,
				AppTestSupport.nextStartedActivity(splash)).setup().get();
	}

	private static List<String> menu(ActivityMain main) {
		// Every text under the menu's items layout, as AppTestSupport.texts collects them.
		return AppTestSupport.texts(main.findViewById(R.id.layout_menu_items));
	}
}
