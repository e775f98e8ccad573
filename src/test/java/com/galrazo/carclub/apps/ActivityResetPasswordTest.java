/*
 * Robolectric tests of resetting a forgotten password, against a fresh backend and the member from
 * AppTestSupport.member(). The path runs from the login screen's "forgot" link to the
 * phone-and-code screen and on to the new-password screen. resetScreen covers the middle step: it
 * requests and types the code and opens the last screen. Results are passed back by hand from the
 * new-password screen to the first reset screen and then to the login screen. A login with the old
 * password and one with the new password then prove the change.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Reset a forgotten password from the login screen with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ActivityResetPasswordTest {

	private Backend backend;
	private JSONObject member;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		member = AppTestSupport.member();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void resetThenLogIn() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		String phone = member.getString("phone");
		// The login screen's phone is typed first, and the reset screen reads it from there.
		setText(login, R.id.et_telnumber, phone);
		login.findViewById(R.id.tv_forget_password).performClick();
		Intent toPhone = AppTestSupport.nextStartedActivity(login);
		ActivityResetPasswordPhone first = Robolectric.buildActivity(
				ActivityResetPasswordPhone.class, toPhone).setup().get();
		ActivityResetPassword reset = resetScreen(first, null);
		setText(reset, R.id.et_newpass, "newpass88");
		setText(reset, R.id.et_confirmpass, "newpass88");
		reset.findViewById(R.id.bt_confirm).performClick();
		waitForToast("密码重设成功，现在可以登录了");
		// The reset screen's result goes to the screen that started it, using the intent that
		// screen started. This needs that intent to be still queued.
		shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(),
				shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		// The first reset screen's result goes back to the login screen under the intent that
		// opened it.
		shadowOf(login).receiveResult(toPhone, shadowOf(first).getResultCode(),
				shadowOf(first).getResultIntent());

		// After the reset, the login screen's phone field holds the member's phone.
		assertEquals(phone, ((TextView) login.findViewById(R.id.et_telnumber)).getText()
				.toString());
		AppTestSupport.submitLogin(login, phone, member.getString("password"));
		// The old password no longer works.
		waitForToast("登录失败，用户名或密码不正确");
		AppTestSupport.submitLogin(login, phone, "newpass88");
		assertEquals(ActivityMain.class.getName(),
				AppTestSupport.nextStartedActivity(login).getComponent().getClassName());
	}

	@Test
	public void unknownPhoneAndWrongCodeRefused() throws Exception {
		ActivityResetPasswordPhone first = Robolectric.buildActivity(
				ActivityResetPasswordPhone.class).setup().get();
		// A phone other than the member's; the code request fails with a toast.
		setText(first, R.id.et_telnumber, "13912345678");
		first.findViewById(R.id.bt_get_activation_code).performClick();
		waitForToast("验证码发送失败，请确认手机号码已经注册");

		// The same screen is reused with the member's phone, so only the wrong code causes the
		// failure.
		setText(first, R.id.et_telnumber, member.getString("phone"));
		ActivityResetPassword reset = resetScreen(first, "000000");
		setText(reset, R.id.et_newpass, "newpass88");
		setText(reset, R.id.et_confirmpass, "newpass88");
		reset.findViewById(R.id.bt_confirm).performClick();
		waitForToast("密码重设失败，请检查验证码是否输入正确");
		// The new-password screen stays open after the failed reset.
		assertFalse(reset.isFinishing());
	}

	/**
	 * Has the SMS code sent to the phone typed on the first reset screen, types it (or the given
	 * wrong one) and returns the new-password screen that "next" opens.
	 */
	private ActivityResetPassword resetScreen(ActivityResetPasswordPhone first, String wrongCode)
			throws Exception {
		// The code goes to the phone already typed on this screen, so the backend's code is looked
		// up for that same number.
		String phone = ((TextView) first.findViewById(R.id.et_telnumber)).getText().toString();
		first.findViewById(R.id.bt_get_activation_code).performClick();
		waitForToast("验证码发送成功");
		setText(first, R.id.et_activation_code,
				wrongCode != null ? wrongCode : backend.members.smsCode(phone));
		first.findViewById(R.id.bt_regist_next).performClick();
		return Robolectric.buildActivity(ActivityResetPassword.class,
				shadowOf(first).peekNextStartedActivity()).setup().get();
	}
}
