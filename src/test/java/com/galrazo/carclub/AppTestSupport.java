package com.galrazo.carclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.apps.ActivityCarBrandList;
import com.galrazo.carclub.apps.ActivityCarModelList;
import com.galrazo.carclub.apps.ActivityLogin;
import com.galrazo.carclub.apps.ActivityMain;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.galrazo.carclub.core.GlobalNotificationControler;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DataBaseBuilder;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.ServerIpInfoModel;
import com.galrazo.carclub.mqtt.MQTTClient;
import com.galrazo.carclub.mqtt.MQTTReconnect;
import com.galrazo.carclub.mqtt.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Shared set-up of the tests and the start: the backend, the server setting, waiting, screens. */
public final class AppTestSupport {

	private static final long TIMEOUT_MS = 15000;
	private static final File DATA = new File("stubs/backend/data.json");

	private AppTestSupport() {
	}

	public static Backend startBackend() throws Exception {
		// The app's MQTT client of an earlier test ends first, so that it cannot reconnect to a
		// port that the new backend takes.
		endMqtt();
		return Backend.start(DATA);
	}

	/** Ends the app's MQTT client, as the end of the app's process does. */
	private static void endMqtt() {
		if (MyApp.mClient != null) {
			MQTTReconnect.getInstance(MyApp.mClient).reSet();
			MyApp.mClient.destroy();
		}
	}

	/** The backend's seed data, data.json. */
	public static JSONObject data() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
	}

	/** The first member seeded in data.json: phone, password, uid, profile. */
	public static JSONObject member() throws Exception {
		return data().getJSONArray("members").getJSONObject(0);
	}

	/** Types the phone number and password into the login screen and presses login. */
	public static void submitLogin(ActivityLogin login, String phone, String password) {
		((TextView) login.findViewById(R.id.et_telnumber)).setText(phone);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
	}

	/**
	 * Logs the seeded member in through the login screen (after useServer) and returns the main
	 * screen that the login opens, once it has filled MyApp.userInfo's user and the login's MQTT
	 * client has connected (so that a restart afterwards ends that connection).
	 */
	public static ActivityMain logIn() throws Exception {
		JSONObject member = member();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		submitLogin(login, member.getString("phone"), member.getString("password"));
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				nextStartedActivity(login)).setup().get();
		waitFor("the member's user", () -> MyApp.userInfo.getUser() != null);
		waitFor("the MQTT connection", () -> MyApp.mClient != null && MyApp.mClient.checkIsConnect());
		return main;
	}

	/** Until the app has connected (and subscribed) that many times, and is connected. */
	public static void waitForChatConnection(int connections) throws Exception {
		waitFor("the chat's connection", () -> MyApp.radioHost != null
				&& connectEvents() >= connections && MyApp.mClient.checkIsConnect());
	}

	/** The connect broadcasts so far; the MQTT thread may add one while they are counted. */
	private static long connectEvents() {
		while (true) {
			try {
				return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.filter(i -> MyApp.ACTION_MQTT_CONNECT_EVENT.equals(i.getAction()))
						.count();
			} catch (ConcurrentModificationException e) {
				// counted again
			}
		}
	}

	/**
	 * Stores the server address ("host:port") as the app's one setting, then starts the app's
	 * process state afresh from it: the LoginControler singleton of an earlier test holds that
	 * test's context, MyApp takes its addresses from the setting and holds no login yet. The
	 * MQTT client of the process before is ended, and the singletons of the chat and the
	 * database, which hold that process's context, are dropped.
	 */
	public static void useServer(String address) throws Exception {
		Field singleton = LoginControler.class.getDeclaredField("loginManager");
		singleton.setAccessible(true);
		singleton.set(null, null);
		endMqtt();
		clearSingleton(MQTTClient.class, "mClient");
		clearSingleton(MQTTReconnect.class, "mqttReconnect");
		clearSingleton(MessageManager.class, "messageManager");
		clearSingleton(GlobalNotificationControler.class, "notificationControler");
		clearSingleton(DataBaseBuilder.class, "dataBaseBuilder");
		clearSingleton(DatabaseControler.class, "databaseControl");
		MyApp.mClient = null;
		MyApp.radioHost = null;
		MyApp.isAlreadyInitChatWeixin = false;
		LoginControler.getInstance().saveServerIp(new ServerIpInfoModel(address, null));
		MyApp.isAlreadyStartUpdate = false;
		MyApp.userInfo = null;
		MyApp.unreadCommentCount = 0;
		RuntimeEnvironment.getApplication().onCreate();
		// ActivityMain runs its tabs through LocalActivityManager; on SDK 35 that launch asks the
		// SDK sandbox about each activity when this flag is on, which Robolectric cannot answer.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Drops a singleton kept from an earlier test, which holds that test's context. */
	private static void clearSingleton(Class<?> type, String field) throws Exception {
		Field singleton = type.getDeclaredField(field);
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	/** Runs the main looper, its clock going forward, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until the latest toast shows the text. */
	public static void waitForToast(String text) throws Exception {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types the text into the activity's text view with the given id. */
	public static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Taps the activity's text field with the given id, which focuses it (Robolectric's
	 * getCurrentFocus answers only the view it is told), and types the text.
	 */
	public static void type(Activity activity, int id, String text) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(id));
		setText(activity, id, text);
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent nextStartedActivity(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("a started activity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Hands the result of the finished screen back to the caller that started it. */
	public static void returnResult(Activity caller, Intent started, Activity finished) {
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/**
	 * In the brand picker that the caller opened, picks the brand at the given row, then the
	 * model at the given row, and hands the pickers' results back to the caller.
	 */
	public static void pickCar(Activity caller, int brandRow, int modelRow) throws Exception {
		Intent toBrands = nextStartedActivity(caller);
		ActivityCarBrandList brands = Robolectric.buildActivity(ActivityCarBrandList.class,
				toBrands).setup().get();
		Intent toModels = clickRow(brands, R.id.lv_brandlist, brandRow);
		assertEquals(toBrands.getStringExtra("from"), toModels.getStringExtra("from"));
		ActivityCarModelList models = Robolectric.buildActivity(ActivityCarModelList.class,
				toModels).setup().get();
		clickRow(models, R.id.lv_modellist, modelRow);
		waitFor("the model picked", models::isFinishing);
		returnResult(brands, toModels, models);
		waitFor("the brand picked", brands::isFinishing);
		returnResult(caller, toBrands, brands);
	}

	/** Waits for the picker's list, clicks the row and returns the intent it started, if any. */
	private static Intent clickRow(Activity picker, int listId, int row) throws Exception {
		ListView list = (ListView) picker.findViewById(listId);
		waitFor("the list", () -> list.getAdapter().getCount() > row);
		list.performItemClick(null, row, row);
		return shadowOf(picker).getNextStartedActivity();
	}

	/** Waits for an alert dialog to show and returns it. */
	public static AlertDialog alertDialog() throws Exception {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of the activity's text view with the given id. */
	/** The rows of the list, its header and footer views left out. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Runs the main looper until the list has that many rows. */
	public static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(rows + " rows", () -> rows(list) == rows);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the text view with the given id under the view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window at 480x800 into a PNG file (needs NATIVE graphics). */
	public static void savePng(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Holds a finger on the view past the long-press timeout, then lifts it. */
	public static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper())
				.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
