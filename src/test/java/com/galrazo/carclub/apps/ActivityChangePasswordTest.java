/*
 * Checks changing the password against a backend started for each test. Every test logs in, opens
 * the settings from the main menu, presses "change password" there, and builds the change screen
 * from the intent that the settings screen started. The success test waits for the screen to
 * finish and hands its result back to the settings screen. It then checks that the member is
 * logged out and can log in with the new password. The other two tests check that a refused or
 * unsent change leaves the screen open.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Change the password while logged in, from the settings that the main screen's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangePasswordTest {

	private Backend backend;
	private JSONObject member;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		// The seeded member whose stored password and phone the tests type in.
		member = AppTestSupport.member();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void changePasswordFromSettingsThenLogInAgain() throws Exception {
		ActivitySetting setting = settings();
		// peekNextStartedActivity leaves the intent in the queue, so that getNextStartedActivity
		// below can take the same intent to pair it with the returned result.
		ActivityChangePassword change = Robolectric.buildActivity(ActivityChangePassword.class,
				shadowOf(setting).peekNextStartedActivity()).setup().get();
		setText(change, R.id.et_oldpass, member.getString("password"));
		setText(change, R.id.et_newpass, "changed77");
		setText(change, R.id.et_confirmpass, "changed77");
		change.findViewById(R.id.bt_confirm).performClick();
		waitForToast("修改成功");
		// The result code and intent are only settled once the screen finishes, so they are read
		// after this wait.
		AppTestSupport.waitFor("the screen to close", change::isFinishing);
		// Delivers the change screen's result to the settings screen as the answer to the request
		// that started it.
		shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivity(),
				shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		// Runs what handling the result posted to the main looper, before the toast and the login
		// state are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
		assertNull(MyApp.userInfo);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Logging in with the new password reaches the main screen, so the backend stored it.
		AppTestSupport.submitLogin(login, member.getString("phone"), "changed77");
		assertEquals(ActivityMain.class.getName(),
				AppTestSupport.nextStartedActivity(login).getComponent().getClassName());
	}

	@Test
	public void changePasswordWithWrongOldPasswordRefused() throws Exception {
		ActivitySetting setting = settings();
		// The intent is simply taken off the queue here, because no result is fed back in this
		// test.
		ActivityChangePassword change = Robolectric.buildActivity(ActivityChangePassword.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		setText(change, R.id.et_oldpass, "not-my-password");
		setText(change, R.id.et_newpass, "changed77");
		setText(change, R.id.et_confirmpass, "changed77");
		change.findViewById(R.id.bt_confirm).performClick();
		waitForToast("修改失败，原密码错误");

		assertFalse(change.isFinishing());
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// The refused change stored nothing, so a login with the would-be new password fails.
		AppTestSupport.submitLogin(login, member.getString("phone"), "changed77");
		waitForToast("登录失败，用户名或密码不正确");
	}

	@Test
	public void changePasswordWithoutNetworkSaysItFailedAndCanBeSentAgain() throws Exception {
		ActivitySetting setting = settings();
		ActivityChangePassword change = Robolectric.buildActivity(ActivityChangePassword.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		setText(change, R.id.et_oldpass, member.getString("password"));
		setText(change, R.id.et_newpass, "changed77");
		setText(change, R.id.et_confirmpass, "changed77");
		// Waits until the chat connection that the login opens is up, and only then stops the
		// backend that serves the change.
		AppTestSupport.waitForChatConnection(1);
		backend.stop();
		change.findViewById(R.id.bt_confirm).performClick();
		waitForToast("修改失败，请重试");
		// Clearing the toasts means the next wait can only be met by the toast of the second
		// press, not the first.
		ShadowToast.reset();
		change.findViewById(R.id.bt_confirm).performClick();
		waitForToast("修改失败，请重试");

		assertFalse(change.isFinishing());
	}

	/** Logs in, opens the settings from the menu and there "change password". */
	private static ActivitySetting settings() throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		// The menu entry starts the settings screen, which is built from that intent.
		main.findViewById(R.id.tv_menu_setting).performClick();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
				AppTestSupport.nextStartedActivity(main)).setup().get();
		// This starts the change-password screen; its intent stays queued on the settings screen
		// for the caller.
		setting.findViewById(R.id.tv_change_password).performClick();
		return setting;
	}
}
