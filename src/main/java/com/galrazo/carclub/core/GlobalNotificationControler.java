package com.galrazo.carclub.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.galrazo.carclub.R;
import com.galrazo.carclub.apps.ActivityIM;
import com.galrazo.carclub.apps.ActivityNotifiction;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.model.Contacts;

/**
 * Status-bar notification for new chat messages and server notices, with the default
 * notification sound and a vibration. Called from the MQTT worker thread, so every method is
 * synchronized and no View is touched. One notification id is shared by chat and notices, so the
 * newest text replaces the previous one and cancelIMNotification clears it.
 */
public class GlobalNotificationControler {

	private static final int IM_NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "carclub_message";

	private static GlobalNotificationControler notificationControler;

	private Context context;
	private NotificationManager notificationManager;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;
	private long[] pattern = { 0, 200, 100, 200 }; // OFF/ON/OFF/ON

	private GlobalNotificationControler() {
		context = MyApp.getContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Android 8+ shows nothing without a channel. Its own sound is off because playSound
		// already plays one.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static synchronized GlobalNotificationControler getInstance() {
		if (notificationControler == null) {
			notificationControler = new GlobalNotificationControler();
		}
		return notificationControler;
	}

	/**
	 * Unread notices (or messages from several senders): tapping opens the system notice list,
	 * or the event notice list when only event notices are unread.
	 */
	public synchronized void showIMNotification(String content) {
		Intent intent = new Intent(context, ActivityNotifiction.class);
		DatabaseControler notices = DatabaseControler.getInstance();
		String uid = MyApp.userInfo.getUid();
		intent.putExtra("type", notices.getNotReadNotify("0", uid) == 0
				&& notices.getNotReadNotify("1", uid) > 0 ? "act" : "ent");
		showNotification(content, intent);
	}

	/**
	 * Messages from one sender, the club host: tapping opens the chat, which reads
	 * MyApp.radioHost itself.
	 */
	public synchronized void showIMNotification2(String content, int imType,
			Contacts sender) {
		Intent intent = new Intent(context, ActivityIM.class);
		showNotification(content, intent);
	}

	/**
	 * The matching screen is already in front: sound and vibration only, no status-bar entry.
	 */
	public synchronized void showVibrateNotification() {
		playSound();
		vibrator.vibrate(pattern, -1);
	}

	public synchronized void cancelIMNotification() {
		notificationManager.cancel(IM_NOTIFICATION_ID);
	}

	public synchronized void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void showNotification(String content, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(content)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(CHANNEL_ID);
		}
		notificationManager.notify(IM_NOTIFICATION_ID, builder.getNotification());
		playSound();
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * Plays the system default notification sound. MediaPlayer.create returns null when that
	 * sound cannot be opened; then nothing is played.
	 */
	private void playSound() {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
