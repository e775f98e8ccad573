/*
 * Robolectric tests of the two-step registration, against a fresh backend for each test.
 * registerScreen does the first step: it requests the SMS code for a phone, types either the
 * backend's code or a given wrong one, and opens the profile screen. The profile screen takes
 * nickname, password, plate, gender and car, then sends the member back to the login screen. The
 * first test proves the registration by logging in and reading MyApp.userInfo. The second shows
 * that a registered phone and a wrong code are both refused, and that nothing gets registered.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.setText;
import static com.galrazo.carclub.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.Contacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Register from the login screen with the SMS code and a profile, the car from the pickers. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest {

	/**
	 * A phone other than the member's; the second test shows a login with it fails when
	 * registration did not complete.
	 */
	private static final String PHONE = "13912345678";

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

	@Test
	public void registerThenLogIn() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.tv_goto_regist).performClick();
		// The first registration screen is built from the login screen's intent, so registration
		// starts where a user would start it.
		ActivityRegister register = registerScreen(AppTestSupport.nextStartedActivity(login),
				PHONE, null);
		setText(register, R.id.et_nickname, "李车友");
		setText(register, R.id.et_password, "secret66");
		setText(register, R.id.et_plate_no, "辽B54321");
		register.findViewById(R.id.rb_female).performClick();
		register.findViewById(R.id.rl_brand).performClick();
		// Opening the brand row and picking these positions gives the brand-model text checked
		// next.
		AppTestSupport.pickCar(register, 1, 0);
		assertEquals("宝马-3系", AppTestSupport.text(register, R.id.tv_brand));

		register.findViewById(R.id.bt_register).performClick();
		waitForToast("注册成功，请登录");
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		// After success the profile screen starts the login screen and sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		AppTestSupport.submitLogin(login, PHONE, "secret66");
		Robolectric.buildActivity(ActivityMain.class, AppTestSupport.nextStartedActivity(login))
				.setup();
		// The user object is filled in asynchronously after the main screen is built, so the test
		// waits for it.
		AppTestSupport.waitFor("the new member", () -> MyApp.userInfo.getUser() != null);
		Contacts user = MyApp.userInfo.getUser();
		assertEquals("李车友", user.getName());
		// The female radio button is stored as "female".
		assertEquals("female", user.getGender());
		assertEquals("宝马-3系", user.getCarbranch());
		assertEquals("辽B54321", user.getCarnumber());
		assertEquals(PHONE, user.getMobileNum());
	}

	@Test
	public void registeredPhoneAndWrongCodeRefused() throws Exception {
		ActivityRegistPhone phone = Robolectric.buildActivity(ActivityRegistPhone.class).setup()
				.get();
		setText(phone, R.id.et_telnumber, AppTestSupport.member().getString("phone"));
		phone.findViewById(R.id.bt_get_activation_code).performClick();
		// Requesting a code for an already registered phone is refused with its own toast.
		waitForToast("该手机号码已注册");

		// An empty intent, since the screen needs no extras. The wrong code makes the registration
		// itself fail.
		ActivityRegister register = registerScreen(new Intent(), PHONE, "000000");
		setText(register, R.id.et_nickname, "李车友");
		setText(register, R.id.et_password, "secret66");
		register.findViewById(R.id.bt_register).performClick();
		waitForToast("短信验证失败");
		// After the failed code check the profile screen stays open.
		assertFalse(register.isFinishing());

		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		AppTestSupport.submitLogin(login, PHONE, "secret66");
		waitForToast("登录失败，用户名不存在");
	}

	/**
	 * Has the SMS code sent to the phone on the first registration screen that the intent opens,
	 * types it (or the given wrong one) and returns the profile screen that "next" opens.
	 */
	private ActivityRegister registerScreen(Intent intent, String phone, String wrongCode)
			throws Exception {
		ActivityRegistPhone first = Robolectric.buildActivity(ActivityRegistPhone.class, intent)
				.setup().get();
		setText(first, R.id.et_telnumber, phone);
		first.findViewById(R.id.bt_get_activation_code).performClick();
		// The code must be requested and its toast seen before reading it, or the backend may not
		// have issued it.
		waitForToast("验证码发送成功");
		setText(first, R.id.et_activation_code,
				wrongCode != null ? wrongCode : backend.members.smsCode(phone));
		first.findViewById(R.id.bt_regist_next).performClick();
		return Robolectric.buildActivity(ActivityRegister.class,
				AppTestSupport.nextStartedActivity(first)).setup().get();
	}
}
