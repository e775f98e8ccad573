/*
 * Receives decoded push messages and turns them into stored chat messages, stored notifications,
 * forced logouts, broadcasts and system notifications. Callers hand each MessageDecode to
 * handleMessage, which queues it and starts a MessageHandleThread worker if none is active. The
 * worker drains the queue in order and routes each item by type to handleIM or
 * handleEnterpriseActiveNotifiction. Those methods save to DataBaseBuilder and pack unread counts
 * into a Bundle for IMReceiverHandler or NotifyReceiveHandler. The handlers choose between a
 * vibrate, a notification or nothing. The queue is the only state shared between threads, guarded
 * by locking on the list itself.
 */
package com.galrazo.carclub.mqtt;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galrazo.carclub.apps.ActivityIM;
import com.galrazo.carclub.apps.ActivityNotifiction;
import com.galrazo.carclub.core.GlobalNotificationControler;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DataBaseBuilder;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.utils.CommonFunction;
import com.galrazo.carclub.utils.LogUtils;

import java.util.LinkedList;
import java.util.Timer;

@SuppressLint("HandlerLeak")
public class MessageManager {

	/**
	 * Canonical class names are compared by CommonFunction.isInLauncher to tell whether the chat
	 * or notification screen is currently shown.
	 */
	private final static String NotifyChat = ActivityNotifiction.class.getCanonicalName();
	private final static String IMChat = ActivityIM.class.getCanonicalName();

	private Context context;
	/**
	 * Lazily created singleton; the context given on the first getInstance call is kept for every
	 * later use, and later contexts are ignored.
	 */
	private static MessageManager messageManager = null;
	private IMReceiverHandler imHandler = new IMReceiverHandler();
	private NotifyReceiveHandler nhandler = new NotifyReceiveHandler();
	private GlobalNotificationControler notiControler;

	/**
	 * Filled by handleMessage callers and drained by the worker thread; every access synchronizes
	 * on this list object.
	 */
	private LinkedList<MessageDecode> messageHandleList;
	private MessageHandleThread messageThread;
	private Timer timer;

	private MessageManager(Context context) {
		this.context = context;
		notiControler = GlobalNotificationControler.getInstance();
		messageHandleList = new LinkedList<MessageDecode>();
	}

	public static MessageManager getInstance(Context context) {
		if (messageManager == null) {
			messageManager = new MessageManager(context);
		}
		return messageManager;
	}

	/**
	 * Enqueues under the lock, then starts a fresh worker only when there is none or the previous
	 * one has set isRunning to false after finding the queue empty.
	 */
	public void handleMessage(MessageDecode mdecode) {
		synchronized (messageHandleList) {
			messageHandleList.add(mdecode);
		}
		if(messageThread==null || !messageThread.isRunning){
			messageThread = new MessageHandleThread();
			messageThread.start();
		}
	}

	public void handleIM(IM im) {
		LogUtils.w("mqtt_msg_manager_handle_im","handle im started");
		// Both a login and a non-null im are required; otherwise the message is only logged and
		// dropped.
		if (LoginControler.checkIsElggLogin() && im != null) {

			boolean isIMChatInLauncher = false;// 是否在聊天窗口
			int senderNum = 0;
			int messageNum = 0;
			DataBaseBuilder database = DataBaseBuilder
					.getInstance(MyApp.getContext());
			String loginUid = MyApp.userInfo.getUid();

			int imType = im.getMessagetype();
			Contacts contacts = null;

			// Only types 100 and 103 are saved and counted; any other type, such as 101, still
			// reaches the handler but with both counts zero.
			if ((imType == 100) || (imType == 103)) {

				if (CommonFunction.isInLauncher(IMChat, context) && im.getSender() != null) {
					isIMChatInLauncher = true;// 处于聊天界面时，将该消息的已读状态设置为true
				}else{
					isIMChatInLauncher = false;
				}
				// The read flag must be set before saving so the stored row is not counted as
				// unread.
				if (isIMChatInLauncher) {
					im.setIsread(true);
				}
				
				contacts = MyApp.radioHost;
				LogUtils.w("mqtt_msg_manager_handle_im","saving im");
				// A duplicate or a missing radioHost skips the save, so both counts stay zero and
				// the handler shows no count-based notification.
				if(contacts != null && !database.selectIsIMExist(im)){
					database.saveIMToDatabase(im, loginUid);
					
					// Element 0 is taken as the number of distinct unread senders and element 1 as
					// the number of unread messages.
					int[] numb = database.getAllNotRead2(im.getSender(), loginUid);
					senderNum = numb[0];
					messageNum = numb[1];
					LogUtils.w("mqtt_msg_manager_handle_im","saved...sender_num:"+senderNum+",msg_num:"+messageNum);
				}else{
					if(contacts == null){
						LogUtils.w("mqtt_msg_manager_handle_im","save im error:contacts null");
					}
					if(database.selectIsIMExist(im)){
						LogUtils.w("mqtt_msg_manager_handle_im","save im error:im already exists");
					}
				}
			}
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if((imType == 100) || (imType == 103)){
				bundle.putSerializable("contacts", contacts);
			}
			bundle.putInt("imType", imType);
			bundle.putInt("senderNum", senderNum);
			bundle.putInt("messageNum", messageNum);
			bundle.putBoolean("isIMChatInLauncher", isIMChatInLauncher);
			msg.setData(bundle);
			// Called directly rather than sent, so the handler runs synchronously on the worker
			// thread that called handleIM.
			imHandler.handleMessage(msg);
		}else{
			LogUtils.w("mqtt_msg_manager_handle_im","not login,ignored");
		}
	}

	private void sendBroadcast() {
		context.sendBroadcast(new Intent(MyApp.ACTION_RECEIVEWEIXIN));
	}

	/**
	 * 判断消息的发送者是否为当前登录用户
	 * @param loginUid
	 * @param sender
	 * @return
	 */
	private boolean checkIsSenderIsLoginUser(String loginUid, String sender) {
		return loginUid != null && loginUid.equals(sender);
	}

	public void destroy() {
		notiControler.releaseMediaPlayer();
	}

	/**
	 * Type 6 goes straight to forceLogOut without saving; every other type is saved once and the
	 * unread notification count is refreshed.
	 */
	public void handleEnterpriseActiveNotifiction(NotifyMessage message) {
		if (message != null && LoginControler.checkIsElggLogin()) {
			if (message.getType() == 6) {
				forceLogOut(message);
			} else {
				boolean isIMChatInLauncher = false;
				int messageNum = 0;
				DataBaseBuilder database = DataBaseBuilder.getInstance(MyApp.getContext());
				String loginUid = MyApp.userInfo.getUid();
				isIMChatInLauncher = CommonFunction.isInLauncher(NotifyChat, context);
				if (isIMChatInLauncher) {
					message.setIsread(true);
				}

				if (!database.selectIsNotifyExist(message)) {
					database.saveNotifyToDatabase(message, loginUid);
					// The count is read only after a new save, so a duplicate leaves messageNum at
					// 0 and NotifyReceiveHandler then posts nothing unless the notification screen
					// is open.
					messageNum = database.getNotReadNotify(null, loginUid);
				}

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("notifyType", message.getType());
				bundle.putInt("messageNum", messageNum);
				bundle.putBoolean("isIMChatInLauncher", isIMChatInLauncher);
				msg.setData(bundle);
				nhandler.handleMessage(msg);
			}
		}
	}

	private void forceLogOut(NotifyMessage notify) {
		// Only a describe value of "MT" logs out; other type-6 messages are ignored. The order is
		// logout, then the toast through logOutHandler, then the logout broadcast.
		if (notify.getDescribe().equals("MT")) {// 设备被踢
			LoginControler.getInstance().logOut();
			if (logOutHandler != null) {
				logOutHandler.sendEmptyMessage(0);
			}
			Intent intent = new Intent(MyApp.ACTION_USERLOGOUTSUCCESS);
			intent.putExtra("isLogout", true);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Created with the thread that builds this object, so the toast is posted to that thread's
	 * looper rather than shown on the worker.
	 */
	private Handler logOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(context, "账号在其它手机登录，您已被迫登出。", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * 接受IM消息处理
	 */
	@SuppressLint("HandlerLeak")
	private class IMReceiverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			int imType = data.getInt("imType");
			int senderNum = data.getInt("senderNum");
			int messageNum = data.getInt("messageNum");
			boolean isIMChatInLauncher = data.getBoolean("isIMChatInLauncher");

			String notifyContent;

			// With one or no senders, only type 100 notifies, naming radioHost. For example,
			// senderNum 3 with messageNum 5 gives "3个联系人发来5条消息".
			if (senderNum <= 1) {
				if (imType == 100) {
					Contacts contacts = (Contacts)data.getSerializable("contacts");
					if(contacts != null){
						String senderName = contacts.getName();
						
						KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
						// If the chat screen is open and the keyguard is not restricting input,
						// the user already sees the message, so only a broadcast and a vibrate
						// follow.
						if (isIMChatInLauncher && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
							sendBroadcast();
							if (MyApp.needInform) {
								notiControler.showVibrateNotification();
							}
						} else {
							notifyContent = senderName + "发来" + messageNum + "条消息";
							if (messageNum > 0) {
								sendBroadcast();
								if (MyApp.needInform) {
									notiControler.showIMNotification2(notifyContent, 0, contacts);
								}
							}
						}
					}
				}
			} else if (senderNum > 1) {
				notifyContent = senderNum + "个联系人发来" + messageNum + "条消息";
				if (messageNum > 0) {
					sendBroadcast();
					if (MyApp.needInform) {
						notiControler.showIMNotification(notifyContent);
					}
				}
			}
		}
	}

	/**
	 * 处理服务器推送的通知消息
	 */
	@SuppressLint("HandlerLeak")
	public class NotifyReceiveHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int messageNum = data.getInt("messageNum");
			boolean isIMChatInLauncher = data.getBoolean("isIMChatInLauncher");

			KeyguardManager mKeyguardManager = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			// Same rule as for chat: an open notification screen on an unlocked device gets only a
			// broadcast and a vibrate, and a zero count posts nothing.
			if (isIMChatInLauncher && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
				sendBroadcast();
				if (MyApp.needInform) {
					notiControler.showVibrateNotification();
				}
			} else {
				String notifyContent = "您有" + messageNum + "条未读通知消息";
				if (messageNum > 0) {
					sendBroadcast();
					if (MyApp.needInform) {
						notiControler.showIMNotification(notifyContent);
					}
				}
			}
		}
	}

	private class MessageHandleThread extends Thread implements Runnable {
		// Running from the moment it is made, so that handleMessage starts no second worker
		// before this one's run() has begun.
		private volatile boolean isRunning = true;
		@Override
		public void run() {
			while(isRunning){
				MessageDecode mdecode = null;
				// Only the head is taken under the lock; processing happens outside it so that
				// handleMessage callers are not blocked during database work.
				synchronized (messageHandleList) {
					if (messageHandleList != null &&
							messageHandleList.size() > 0) {
						mdecode = messageHandleList.get(0);
						messageHandleList.removeFirst();
					}
				}
				
				if (mdecode != null) {
					// decodeStart runs before getMessageType and the getters, which rely on the
					// decoded content.
					mdecode.decodeStart();
					// Types 100, 101 and 103 go to handleIM, and 301 through 304 go to the
					// notification path; any other type is dropped silently.
					switch (mdecode.getMessageType()) {
					case 100:
						handleIM(mdecode.getIm());
						break;
					case 101:
						handleIM(mdecode.getIm());
						break;
					case 103:
						handleIM(mdecode.getIm());
						break;
					case 301:
					case 302:
					case 303:
					case 304:
						handleEnterpriseActiveNotifiction(mdecode.getNotifyMessage());
						break;
					default:
						break;
					}
				}
				
				// The exit check is made under the same lock as the enqueue, so the loop stops
				// only when the queue was seen empty.
				synchronized (messageHandleList) {
					if(messageHandleList == null ||
							messageHandleList.size() == 0){
						isRunning = false;
					}
				}
			}
		}
	}
}
