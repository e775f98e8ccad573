/*
 * Robolectric tests of the settings screen against a local backend started fresh for each test.
 * setUp points the app at that backend and turns the static notification flag on. It then taps the
 * settings entry of the main screen and builds the settings screen from the intent that tap
 * started, so every test begins on that screen. The tests drive its notification switch, update
 * check and about entry, and check the static flags, stored preferences, dialogs and started
 * intents that result.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The settings from the main screen's menu: notifications, update check, about. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {

	private Backend backend;
	private ActivitySetting setting;

	@Before
	public void setUp() throws Exception {
		// The backend must be running and the app pointed at its address before any activity is
		// built, because the main screen may already send requests in setup().
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		// needInform is static and outlives each test in the same JVM, so it is reset to make the
		// switch start checked.
		MyApp.needInform = true;
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tv_menu_setting).performClick();
		// The settings screen is built from the intent the main screen actually started, so it
		// receives whatever extras that tap supplied.
		setting = Robolectric.buildActivity(ActivitySetting.class, nextStartedActivity(main))
				.setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void notificationsSwitchedOffStayOffAtNextStart() throws Exception {
		CompoundButton notify = (CompoundButton) setting.findViewById(R.id.switch_set);
		assertTrue(notify.isChecked());
		notify.performClick();
		assertFalse(MyApp.needInform);

		// Setting the static back to true mimics a fresh process; the splash screen must then
		// restore false from storage before it starts its next activity.
		MyApp.needInform = true; // as in a new process
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		nextStartedActivity(splash);
		assertFalse(MyApp.needInform);
		notify.performClick();
		assertTrue(MyApp.needInform);
		// The default of false means this passes only if the preference was written as true, not
		// merely left absent.
		assertTrue(setting.getSharedPreferences("CarClub", Context.MODE_PRIVATE)
				.getBoolean("isNotify", false));
	}

	@Test
	public void newerVersionOffersUpdateDownloadsApkWithProgressAndIsOfferedAgain() throws Exception {
		// The backend offers version 2 with this message, so the check must show an update dialog
		// carrying that text.
		backend.publishVersion(2, "新的俱乐部版本", 0);
		setting.findViewById(R.id.tv_version_update).performClick();
		AlertDialog dialog = AppTestSupport.alertDialog();
		assertEquals("新的俱乐部版本", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog downloads the package and then starts an install intent whose data
		// is the saved file.
		Intent install = nextStartedActivity(setting);
		byte[] apk = Files.readAllBytes(backend.apkFile().toPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The KB figure uses integer division, so a 5000-byte package reads "4 KB".
		assertEquals("正在下载新版本，已下载 " + apk.length / 1024 + " KB",
				shadowOf(progress).getMessage().toString());

		// Because the package was not installed, a second check must offer the same update again.
		// The dialog appears asynchronously, hence the wait.
		setting.findViewById(R.id.tv_version_update).performClick(); // back without installing, check again
		AppTestSupport.waitFor("the offer again",
				() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("新的俱乐部版本",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void latestVersionSaysSo() throws Exception {
		setting.findViewById(R.id.tv_version_update).performClick();

		AppTestSupport.waitForToast("已经是最新版本，无需更新");
		// With no newer version, the check must not leave the update-started flag raised.
		assertFalse(MyApp.isAlreadyStartUpdate);
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		setting.findViewById(R.id.tv_about).performClick();
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class,
				nextStartedActivity(setting)).setup().get();

		// The about screen shows the app's version name.
		assertEquals("1.0", AppTestSupport.text(about, R.id.tv_version));
	}
}
