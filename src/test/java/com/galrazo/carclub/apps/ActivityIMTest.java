/*
 * Tests the member's chat with the club host against a backend that has an MQTT broker, a host
 * client and a file server. Most tests log in, wait for the app's chat connection, and open the
 * chat from the main menu. They then send through the chat screen and read what the host received,
 * or have the host answer and read the chat rows, the menu entry and the notifications. Some tests
 * reach into the app. They collect broker messages through the static MQTT client's callback, hold
 * async sends in a list, stop or restart the broker, or run an upload directly.
 * waitForChatConnection is given 1, then 2 or 3 as connections are made again.
 */
package com.galrazo.carclub.apps;

import static com.galrazo.carclub.AppTestSupport.waitForChatConnection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.IMContent;
import com.galrazo.carclub.mqtt.MQTTClient;
import com.galrazo.carclub.mqtt.MQTTReconnect;
import com.galrazo.carclub.mqtt.MessageEncode;
import com.galrazo.carclub.utils.net.HttpTransfer;
import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttTopic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Chat with the club host over MQTT, opened from the main screen's menu: what the member sends
 * reaches the host on the backend, the host's answers reach the member.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityIMTest {

	private Backend backend;
	private String uid;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		// Host answers are addressed to this id, and the host finds it as "from" in the member's
		// messages.
		uid = AppTestSupport.member().getString("uid");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void textEmotionAndPictureReachHost() throws Exception {
		ActivityIM chat = openChat(AppTestSupport.logIn());
		((TextView) chat.findViewById(R.id.et_content)).setText("你好");
		chat.findViewById(R.id.btn_emotion).performClick();
		GridView emotions = (GridView) chat.findViewById(R.id.emotion_view);
		// Item 0 of the emotion grid adds its code to the typed text, and the host later finds
		// that code as "[微笑]" in the same message.
		emotions.performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_send_or_change).performClick();

		chat.findViewById(R.id.btn_add).performClick();
		// Item 0 of the add dialog picks from the gallery, which starts an ACTION_GET_CONTENT
		// request for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answering that request with an 800 x 600 JPEG file sends it as a picture message.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo(chat, 800, 600))));

		// The host's messages are kept in arrival order: the text with type 0 comes first, then
		// the picture with type 1.
		AppTestSupport.waitFor("both messages at the host", () -> received().size() == 2);
		JSONObject text = received().get(0);
		assertEquals(0, text.getInt("type"));
		assertTrue(text.getString("co"), text.getString("co").contains("你好"));
		assertTrue(text.getString("co"), text.getString("co").contains("[微笑]"));
		assertEquals(uid, text.getString("from"));
		JSONObject picture = received().get(1);
		assertEquals(1, picture.getInt("type"));
		// The picture message's "co" is a path under MyApp.offlineurl. Decoding what the server
		// serves there gives 800 x 600 again, so the picture was uploaded at its full size.
		InputStream served = new URL(MyApp.offlineurl + picture.getString("co")).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(served);
		served.close();
		assertEquals(800, bitmap.getWidth());
		assertEquals(600, bitmap.getHeight());
	}

	/**
	 * A picture of several blocks and read windows (4 x 128 KiB) comes through whole: each block
	 * but the last gets the part received so far, from which the next one goes on.
	 */
	@Test
	public void largePictureUploadsInBlocks() throws Exception {
		AppTestSupport.logIn();
		// Seed 1 gives the same 700 KiB every run. That is more than 4 x 128 KiB = 512 KiB, so the
		// file needs more than one block.
		byte[] content = new byte[700 * 1024];
		new Random(1).nextBytes(content);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.jpg");
		Files.write(file.toPath(), content);
		final Message[] result = new Message[1];
		// The handler runs on the main looper. Message.obtain(msg) keeps a copy, because the
		// looper recycles the original after handleMessage returns.
		new HttpTransfer(1, 0, file.getPath(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = Message.obtain(msg);
			}
		}).start();

		AppTestSupport.waitFor("the upload", () -> result[0] != null);
		// A "what" of 200 marks a finished upload. The third of the returned paths must serve
		// exactly the bytes that were written.
		assertEquals(200, result[0].what);
		String[] urls = result[0].getData().getStringArray("ImgUrls");
		InputStream served = new URL(MyApp.offlineurl + urls[2]).openStream();
		assertArrayEquals(content, served.readAllBytes());
		served.close();
	}

	@Test
	public void hostAnswerShowsInOpenChat() throws Exception {
		final ActivityIM chat = openChat(AppTestSupport.logIn());

		backend.host.answer(uid, "欢迎来到车友会");

		AppTestSupport.waitFor("the answer in the chat",
				() -> chatTexts(chat).contains("欢迎来到车友会"));
	}

	/**
	 * Two answers that arrive together (as held ones after a reconnect) show in the order sent:
	 * the broker's messages are held back, then handed to the app's MQTT callback back to back.
	 */
	@Test
	public void answersArrivingTogetherShowInTheOrderSent() throws Exception {
		final ActivityIM chat = openChat(AppTestSupport.logIn());
		// A copy-on-write list, because the MQTT client's thread adds to it while the test thread
		// polls its size.
		final List<Object[]> held = new CopyOnWriteArrayList<Object[]>();
		// The app's static client gets a callback that only collects what the broker delivers, so
		// the two answers are held instead of shown.
		MqttClient client = ReflectionHelpers.getStaticField(MQTTClient.class, "mqttClient");
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void deliveryComplete(MqttDeliveryToken token) {
			}

			@Override
			public void messageArrived(MqttTopic topic, MqttMessage message) {
				held.add(new Object[] { topic, message });
			}
		});
		backend.host.answer(uid, "欢迎来到车友会");
		backend.host.answer(uid, "请先看看活动");
		AppTestSupport.waitFor("the answers held", () -> held.size() == 2);

		// Both held messages are handed to the app's own callback back to back on the test thread,
		// as if they arrived together.
		for (Object[] message : held) {
			MyApp.mClient.messageArrived((MqttTopic) message[0], (MqttMessage) message[1]);
		}
		AppTestSupport.waitFor("the answers in the chat",
				() -> chatTexts(chat).containsAll(List.of("欢迎来到车友会", "请先看看活动")));
		List<String> texts = chatTexts(chat);
		// The first answer sent must be shown above the second.
		assertTrue(texts.toString(), texts.indexOf("欢迎来到车友会") < texts.indexOf("请先看看活动"));
	}

	@Test
	public void answerWhileChatClosedCountsUnreadAndNotifies() throws Exception {
		final ActivityMain main = AppTestSupport.logIn();
		waitForChatConnection(1);
		TextView entry = (TextView) main.findViewById(R.id.tv_menu_im);
		// The menu entry's label carries no count while nothing is unread.
		assertEquals("联系主持人", entry.getText().toString());

		backend.host.answer(uid, "在吗？");
		backend.host.answer(uid, "活动下周六出发");

		// Two answers while the chat is closed add " (2)" to the entry and post a notification
		// that counts 2 messages.
		AppTestSupport.waitFor("the unread count",
				() -> "联系主持人 (2)".equals(entry.getText().toString()));
		AppTestSupport.waitFor("the notification", () -> notifications(main).stream()
				.anyMatch(notification -> "俱乐部主持人发来2条消息"
						.equals(notification.extras.getString("android.text"))));

		// Opening the chat clears the count and removes the notification, and the chat shows the
		// answers that came while it was closed.
		ActivityIM chat = openChat(main);
		AppTestSupport.waitFor("the count cleared",
				() -> "联系主持人".equals(entry.getText().toString()));
		assertTrue(notifications(main).isEmpty());
		assertTrue(chatTexts(chat).contains("活动下周六出发"));
	}

	@Test
	public void conversationSurvivesRestartAndGetsAnswersSentMeanwhile() throws Exception {
		final ActivityIM chat = openChat(AppTestSupport.logIn());
		((TextView) chat.findViewById(R.id.et_content)).setText("几点集合？");
		chat.findViewById(R.id.btn_send_or_change).performClick();
		AppTestSupport.waitFor("the message at the host", () -> received().size() == 1);
		backend.host.answer(uid, "早上八点");
		AppTestSupport.waitFor("the answer", () -> chatTexts(chat).contains("早上八点"));

		AppTestSupport.useServer(backend.address());
		// This answer is sent before the app is started again from its splash screen without a new
		// login, so it has to come in after the restart.
		backend.host.answer(uid, "别迟到");
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				AppTestSupport.nextStartedActivity(splash)).setup().get();
		// The main screen restores the member's user on its own; the chat is opened only after
		// that.
		AppTestSupport.waitFor("the member's user", () -> MyApp.userInfo.getUser() != null);

		final ActivityIM again = openChat(main);
		AppTestSupport.waitFor("the answer sent meanwhile",
				() -> chatTexts(again).contains("别迟到"));
		// What was said before the restart is still shown next to the answer that came meanwhile.
		assertTrue(chatTexts(again).containsAll(List.of("几点集合？", "早上八点")));
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		final ActivityMain main = AppTestSupport.logIn();
		waitForChatConnection(1);

		// Restarting the broker drops the app's connection.
		backend.broker.restart();

		// The retry count reaches 1 once the app has noticed the lost connection.
		AppTestSupport.waitFor("the lost connection", () -> MyApp.mqttConnectRetryTimes == 1);
		waitForChatConnection(2);
		// The host's client must be connected again before its answer can be published.
		AppTestSupport.waitFor("the host's connection", backend.host::isConnected);
		backend.host.answer(uid, "又连上了");
		// An unread count of 1 on the menu entry shows that the reconnected app receives again.
		AppTestSupport.waitFor("the answer", () -> ((TextView) main.findViewById(R.id.tv_menu_im))
				.getText().toString().equals("联系主持人 (1)"));
	}

	/**
	 * A text whose send is lost with the connection shows as failed, and so does its resend
	 * when that is lost too: the sends are held until the broker has stopped.
	 */
	@Test
	public void resendLostWithTheConnectionShowsFailedAgain() throws Exception {
		ActivityIM chat = openChat(AppTestSupport.logIn());
		List<Runnable> held = new ArrayList<Runnable>();
		// Each AsyncTask is added to this list instead of running, so a send can be held until the
		// broker is down.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((TextView) chat.findViewById(R.id.et_content)).setText("几点集合？");
		chat.findViewById(R.id.btn_send_or_change).performClick();
		sendWithoutBroker(held);
		waitForSendState(chat, R.id.warning_img, "the send failed");

		backend.broker.start();
		waitForChatConnection(2);
		// The failed row's warning icon offers a resend as dialog item 0.
		firstRow(chat).findViewById(R.id.warning_img).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The sending bar shows that the resend has started, while its task is still held.
		waitForSendState(chat, R.id.sending_bar, "the resend under way");
		sendWithoutBroker(held);

		waitForSendState(chat, R.id.warning_img, "the resend failed");
	}

	/** A long press on a sent picture asks to delete it and opens no viewer. */
	@Test
	public void longPressOnAPictureOnlyAsksToDelete() throws Exception {
		ActivityIM chat = openChat(AppTestSupport.logIn());
		pick(chat, Uri.fromFile(photo(chat, 80, 60)));
		AppTestSupport.waitFor("the picture at the host", () -> received().size() == 1);
		ListView list = (ListView) chat.findViewById(R.id.listview);
		AppTestSupport.waitFor("the picture sent", () -> list.getChildCount() == 1
				&& list.getChildAt(0).findViewById(R.id.tv_imagecontent).hasOnClickListeners());

		AppTestSupport.longPress(list.getChildAt(0).findViewById(R.id.tv_imagecontent));

		AppTestSupport.alertDialog();
		// The long press started no activity, so no viewer opened.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void fileThatIsNoPictureIsNotSent() throws Exception {
		// as on a phone, a file that holds no picture decodes to none
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ActivityIM chat = openChat(AppTestSupport.logIn());
		File file = new File(chat.getCacheDir(), "notes.jpg");
		Files.write(file.toPath(), "不是图片".getBytes(StandardCharsets.UTF_8));

		pick(chat, Uri.fromFile(file));

		AppTestSupport.waitForToast("图片读取失败");
	}

	/**
	 * The chat opened from its notification after a forced logout shows nothing; the answers
	 * that reach the member after a new login leave it as it is.
	 */
	@Test
	public void chatOpenedAfterALogout() throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		waitForChatConnection(1);
		backend.host.answer(uid, "在吗？");
		AppTestSupport.waitFor("the notification", () -> notifications(main).size() == 1);
		// The intent inside the notification's PendingIntent, which a tap would start.
		Intent tapped = shadowOf(notifications(main).get(0).contentIntent).getSavedIntent();
		backend.notices.forceLogout(uid);
		AppTestSupport.waitForToast("账号在其它手机登录，您已被迫登出。");
		// The chat is built from the notification after the forced logout.
		ActivityIM chat = Robolectric.buildActivity(ActivityIM.class, tapped).setup().get();

		ActivityMain again = AppTestSupport.logIn();
		backend.host.answer(uid, "活动下周六出发");
		// The count of 2 covers the answer sent before the logout and the one after the new login.
		AppTestSupport.waitFor("the unread count", () -> "联系主持人 (2)"
				.equals(((TextView) again.findViewById(R.id.tv_menu_im)).getText().toString()));
		// Runs whatever was posted on the main looper, so an update of the old chat could not be
		// missed before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chatTexts(chat).isEmpty());
	}

	/** Unread messages of two senders that arrive in turns count as two conversations. */
	@Test
	public void messagesOfTwoSendersInTurnsCountTwoConversations() throws Exception {
		ActivityMain main = AppTestSupport.logIn();
		waitForChatConnection(1);
		// A second seeded member who sends to the first on the member's own topic.
		String other = AppTestSupport.data().getJSONArray("members").getJSONObject(1)
				.getString("uid");
		long time = System.currentTimeMillis() + 60000;
		for (int i = 0; i < 2; i++) {
			backend.host.answer(uid, "主持人第" + i + "条");
			IM im = new IM(other, uid, time + i * 1000, false);
			im.setContent(List.of(new IMContent(0, "车友第" + i + "条")));
			// Encoded the way the app encodes its messages, so the member takes it as a chat
			// message from the other member.
			backend.host.publish("/e/1/im/u/" + uid, new MessageEncode(im).encodeIM());
		}

		// Alternating host and member messages gives 4 messages from 2 contacts.
		AppTestSupport.waitFor("the notification", () -> notifications(main).stream()
				.anyMatch(notification -> "2个联系人发来4条消息"
						.equals(notification.extras.getString("android.text"))));
	}

	/**
	 * A login that connects while a retry waits ends that retry; the connection dropped
	 * afterwards is still got back.
	 */
	@Test
	public void connectionDroppedAfterALoginDuringARetryReconnects() throws Exception {
		AppTestSupport.logIn();
		waitForChatConnection(1);
		backend.broker.stop();
		// the first retry fails at once; the next waits 10 s
		AppTestSupport.waitFor("a retry waiting", () -> ReflectionHelpers.<Integer>getField(
				MQTTReconnect.getInstance(MyApp.mClient), "timeNumber") == 1);
		backend.broker.start();
		// This login comes while the retry is waiting, and it connects again.
		AppTestSupport.logIn();
		waitForChatConnection(2);

		// Dropping this connection too must still lead to a third connection.
		backend.broker.restart();

		waitForChatConnection(3);
	}

	/**
	 * The messages the host has received, in arrival order, as JSON with "type", "co" and "from".
	 */
	private List<JSONObject> received() {
		return backend.host.received();
	}

	private static ActivityIM openChat(ActivityMain main) throws Exception {
		// The chat is opened only once the login's connection is up.
		waitForChatConnection(1);
		main.findViewById(R.id.tv_menu_im).performClick();
		return Robolectric.buildActivity(ActivityIM.class,
				AppTestSupport.nextStartedActivity(main)).setup().get();
	}

	/** Stops the broker, then lets the held sends go, which find no connection. */
	private void sendWithoutBroker(List<Runnable> held) throws Exception {
		backend.broker.stop();
		// The held sends run only after the client itself reports no connection. The list is then
		// cleared so that the next call runs only new sends.
		AppTestSupport.waitFor("the lost connection", () -> !MyApp.mClient.checkIsConnect());
		for (Runnable send : held) {
			send.run();
		}
		held.clear();
	}

	/** Until the chat's one row shows the view of a send state (sending bar, warning). */
	private static void waitForSendState(ActivityIM chat, int state, String what) throws Exception {
		// The first row is null until the list has laid one out.
		AppTestSupport.waitFor(what, () -> firstRow(chat) != null
				&& firstRow(chat).findViewById(state).getVisibility() == View.VISIBLE);
	}

	private static View firstRow(ActivityIM chat) {
		return ((ListView) chat.findViewById(R.id.listview)).getChildAt(0);
	}

	/** Picks the file in the gallery through the chat's add button. */
	private static void pick(ActivityIM chat, Uri file) {
		chat.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		// The pick request is dropped from the queue, so later checks of started activities only
		// see what comes after the pick.
		shadowOf(chat).clearNextStartedActivities();
	}

	private static List<Notification> notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private static List<String> chatTexts(ActivityIM chat) {
		return AppTestSupport.texts(chat.findViewById(R.id.listview));
	}

	private static File photo(Context context, int width, int height) throws Exception {
		// Each call writes the same file again: a blank bitmap of the given size, stored as a JPEG
		// at quality 95.
		File file = new File(context.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}
}
