/*
 * Keeps one MQTT session for the logged-in member: getInstance builds this object once,
 * baseConnect opens the shared client and subscribes it on a worker thread, sendMessage publishes
 * chat messages, and the MqttCallback methods hand arrived messages to MessageManager and start
 * retries when the link drops. The MqttClient sits in a static field. Connect creates it, while
 * destroy and resetMQTTClient clear it, so a connect must follow either of them. Failed connects
 * and lost links go to MQTTReconnect, whose timer calls reConnect until a connection holds.
 */
package com.galrazo.carclub.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttConnectOptions;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttPersistenceException;
import com.ibm.micro.client.mqttv3.MqttSecurityException;
import com.ibm.micro.client.mqttv3.MqttTopic;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.MD5Util;
import com.galrazo.carclub.utils.net.CheckNetWork;

import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * MQTT基本连接管理类
 *
 */
public class MQTTClient implements MqttCallback {
	
	private static final String TAG = MQTTClient.class.getCanonicalName();
	private static final String CLIENT_TAG = "MT_";
	private static MqttClient mqttClient;
	/**
	 * Each wait on a delivery token in sendMessage lasts up to this many milliseconds, that is 60
	 * s.
	 */
	private static int sendTimeOut = 60000;

	private static final int maxRetry = 18;// 断线重连最大次数

	private String clientId;
	private String username;
	private String password;
	private boolean isUseSSL = false;
	private MqttConnectOptions conOptions;
	private MessageManager messageManager;
	private Context context;

	private static MQTTClient mClient = null;

	/**
	 * 构造函数
	 * @param userName
	 * @param passWord
	 * @param context
	 */
	private MQTTClient(String userName, String passWord, Context context) {
		this.username = userName;
		this.password = passWord;
		this.clientId = getClientId(userName);
		this.context = context;

		init();
	}

	/**
	 * Not synchronized. The first call fixes user, password and context, and later calls return
	 * that object and ignore their arguments, so resetMQTTClient is the way to switch user.
	 */
	public static MQTTClient getInstance(String userName, String passWord, Context context) {

		if (mClient == null) {
			mClient = new MQTTClient(userName, passWord, context);
		}

		return mClient;
	}

	/**
	 * Drops the shared client without disconnecting it, so the next baseConnect builds a new one
	 * under the new clientId.
	 */
	public synchronized void resetMQTTClient(String userName, String passWord, Context context) {
		this.username = userName;
		this.password = passWord;
		this.clientId = getClientId(userName);
		this.context = context;

		mqttClient = null;
		init();
	}

	/**
	 * Takes effect at the next connect attempt, because the connect options are rebuilt on each
	 * attempt.
	 */
	public synchronized void resetPD(String passWord) {
		this.password = passWord;
	}

	/**
	 * Reads the SSL choice from MyApp at this moment, so a later change there applies only after
	 * init runs again.
	 */
	public synchronized void init() {
		messageManager = MessageManager.getInstance(context);
		isUseSSL = MyApp.isUseSSL;
	}

	public boolean checkIsConnect() {
		// False while no client exists. The client is read once: destroy may clear it meanwhile.
		MqttClient client = mqttClient;
		return client != null && client.isConnected();
	}

	/**
	 * 初始化MQTT连接，并进行用户授权
	 */
	public void connect() {
		connect(false);
	}

	/**
	 * A failed attempt resets the MQTTReconnect backoff and starts a new retry chain, whose first
	 * run has zero delay.
	 */
	public void connect(boolean isForeceReconnect) {
		baseConnect(isForeceReconnect, new ConnectCallBack() {

			@Override
			public void onCallback(boolean connectResult) {
				if (!connectResult) {
					MQTTReconnect reconnect = MQTTReconnect.getInstance(MyApp.mClient);
					reconnect.reSet();
					reconnect.startReConnect();
				}
			}

		});

	}

	/**
	 * Calls callback once for each call. It reports false on this thread when there is no network,
	 * and true when the client is already connected. In any other case the result arrives on a new
	 * thread after the attempt.
	 */
	private synchronized void baseConnect(final boolean isForeceReconnect, final ConnectCallBack callback) {
		LogUtils.w("mqtt_isForeceReconnect", isForeceReconnect + "");

		if (CheckNetWork.isNetWorkAvailable(context)) {
			if (isForeceReconnect || mqttClient == null || !mqttClient.isConnected()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (mqttClient != null && mqttClient.isConnected()) {
							LogUtils.w("mqtt_isConnected", "true");
						}

						// Checked again on the worker, since another thread may have connected in
						// the meantime.
						if (isForeceReconnect || !checkIsConnect()) {
							if (mqttClient == null) {
								try {
									mqttClient = new MqttClient(MyApp.mqttUrl, clientId, null);

									mqttClient.setCallback(MQTTClient.this);
								} catch (MqttException e) {
									e.printStackTrace();
									// No client to connect: reported as a failed attempt.
									if (callback != null) {
										callback.onCallback(false);
									}
									return;
								}
							}

							conOptions = new MqttConnectOptions();
							// A persistent session: under MQTT the broker keeps the subscriptions
							// and queued QoS 1 messages of this clientId across reconnects.
							conOptions.setCleanSession(false);
							conOptions.setUserName(username);
							conOptions.setPassword(password.toCharArray());
							// The keep-alive interval, in seconds.
							conOptions.setKeepAliveInterval(100);

							if (isUseSSL) {
								// This can be null when the trust store fails to load.
								conOptions.setSocketFactory(getSocketFactory());
							}

							// Read once, as destroy or resetMQTTClient may clear it meanwhile.
							MqttClient client = mqttClient;
							try {
								synchronized (client != null ? client : MQTTClient.this) {
									if(client != null) {
										client.connect(conOptions);
										// One QoS of 1 for each of the five topics from
										// getOwnTopics, so the two arrays must keep the same
										// length.
										client.subscribe(getOwnTopics(), new int[] { 1, 1, 1, 1, 1 });
										// A successful connect ends any backoff that is under way.
										MQTTReconnect.getInstance(MyApp.mClient).reSet();
										if (context != null) {
											context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));
										}
										LogUtils.w("mqtt_mqClient", "connect");
									} else {
										LogUtils.w("mqtt_mqClient connect", "null***");
									}
								}
							} catch (MqttException e) {
								e.printStackTrace();

								// 鉴权失败时重新获取token作为密码
								if (e.getReasonCode() == 4) {
									String name = null;
									String password = null;
									// Credentials are read under a lock on MyApp.userInfo, and
									// only while a member is logged in.
									synchronized (MyApp.userInfo) {
										if (LoginControler.checkIsElggLogin()) {
											name = MyApp.userInfo.getName();
											password = MyApp.userInfo.getPassWord();
										}
									}
									if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
										// Blocks this worker thread while the token is fetched.
										LoginControler.getInstance().getAuthTokenSync(name, password);
										synchronized (MyApp.userInfo) {
											if (MyApp.userInfo != null) {
												String newPassword = MyApp.userInfo.getAuthToken();
												resetPD(newPassword);
											}
										}
									}
								}

								if (callback != null) {
									callback.onCallback(false);
								}
								return;
							}
						}
						if (callback != null) {
							callback.onCallback(true);
						}
					}
				}).start();
			} else {
				if (callback != null) {
					callback.onCallback(true);
				}
			}
		} else {
			if (callback != null) {
				callback.onCallback(false);
			}
		}
	}

	public void reConnect(ConnectCallBack callback) {
		baseConnect(false, callback);
	}

	/**
	 * 根据设备广播地址，当前群组id和当前用户id，生成clientid
	 * @param mDeviceId
	 * @param username
	 * @return
	 */
	public String getClientId(String mDeviceId, String username) {
		String groupId = "";
		String id = mDeviceId + username + groupId;
		String new_id = "";
		if (id != null) {
			new_id = MD5Util.getDigest(id);
			if (new_id != null && new_id.length() > 23) {
				new_id = new_id.substring(0, 23);
			}
		}

		return new_id;
	}

	/**
	 * 根据设备ANDRIOD_ID，和当前用户id，生成clientid
	 * @param username
	 * @return
	 */
	public String getClientId(String username) {
		String new_id = "";
		if (username != null) {
			String deviceId = Settings.Secure.getString(MyApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			String newDeviceId = MD5Util.getDigest(deviceId).substring(0, 5);

			new_id = CLIENT_TAG + username + "_" + newDeviceId;

			LogUtils.w("mqtt_clientid", "clientid:" + new_id);
		}

		return new_id;
	}

	/**
	 * The topics that reach the logged-in member, subscribed at QoS 1 on each connect: chat to
	 * them, chat that names them, and the notices of the club, of the member and of every
	 * activity.
	 */
	private String[] getOwnTopics() {
		String head = MessageDecode.TOPIC_HEAD_ID + MyApp.userInfo.getEid();
		return new String[] { head + MessageDecode.U_IM_TOPIC + username,
				head + MessageDecode.ATIM_TOPIC + username, head + "/notice",
				head + "/u/notice/" + username, head + "/a/notice/+" };
	}

	/**
	 * 向MQTT发送消息
	 * @param imType
	 * @param im
	 * @param callback
	 */
	public void sendMessage(final int imType, final IM im, final SendCallback callback) {
		/*保证用户已经登陆，消息有效*/
		if(LoginControler.checkIsElggLogin() && im != null && mqttClient != null){
			// Reached only when a member is logged in, im is set and a client exists. Otherwise
			// the method returns without calling callback.
			final String eid = MyApp.userInfo.getEid();
			final String loginUid = MyApp.userInfo.getUid();
			final String TOPIC_HEAD = "/e/" + eid;
			// A message addressed to the logged-in uid itself gets type 106, and any other gets
			// 100. That type then picks the topic in the task.
			if (loginUid.equals(im.getReceiver())) {
				im.setMessagetype(106);
			} else {
				im.setMessagetype(100);
			}
			/* 设置im消息的消息体*/
			MessageEncode mencode = new MessageEncode(im);
			byte[] publish = mencode.encodeIM();
			final MqttMessage message = new MqttMessage(publish);
			message.setQos(1);
			// The task keeps this client, since destroy or resetMQTTClient may clear the shared one.
			final MqttClient client = mqttClient;

			// An empty encoding is only logged, and callback is never called.
			if (publish.length > 0) {
				AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

					@Override
					protected Boolean doInBackground(Object... objects) {
						boolean res = false;

						try {
							MqttTopic topic = null;
							if (imType == 0) {//发送IM
								if (im.getMessagetype() == 106) {
									// Type 106 goes to the receiver's pcim topic and other types
									// go to the receiver's user chat topic, both under /e/ plus
									// the eid.
									topic = client.getTopic(TOPIC_HEAD + "/pcim/" + im.getReceiver());
								} else {
									topic = client.getTopic(TOPIC_HEAD + "/im/u/" + im.getReceiver());
								}
							}
							MqttDeliveryToken token = topic.publish(message);

							// Waits in slices of sendTimeOut ms and yields true only once the
							// token completes. A dropped connection or an exception from the wait
							// ends the loop with false.
							while (true) {
								if (token.isComplete()) {
									res = true;
									break;
								}

								if (!client.isConnected()) {
									break;
								}

								LogUtils.w("mqtt_sendMessage", "loop");

								try {
									token.waitForCompletion(sendTimeOut);
								} catch (MqttSecurityException e) {
									e.printStackTrace();
									break;
								} catch (MqttException e) {
									e.printStackTrace();
									break;
								}

							}

						} catch (MqttPersistenceException e) {
							e.printStackTrace();
						} catch (MqttException e) {
							e.printStackTrace();
						}

						return res;
					}

					@Override
					protected void onPostExecute(Boolean res) {

						// Runs on the main thread.
						callback.load(res);
					}
				};

				task.execute();
			} else {
				LogUtils.w("mqtt_client", "publish is empty!");
			}
		}
	}

	@Override
	public void connectionLost(Throwable throwable) {
		LogUtils.w("mqtt_client", "disconnect");

		if (throwable != null) {
			LogUtils.w("mqtt_client", throwable.getMessage());
		}

		// Retries happen only while a member is logged in. The counter in MyApp is not reset here.
		if(LoginControler.checkIsElggLogin()){
			MyApp.mqttConnectRetryTimes++;
			// Losses 1 to 18 start a retry chain, which is ignored if one is already running. From
			// the 19th loss on, a failure broadcast is sent instead.
			if (MyApp.mqttConnectRetryTimes <= maxRetry) {
				LogUtils.e("mqtt_client_retry", MyApp.mqttConnectRetryTimes + "////");
				MQTTReconnect reConnect = MQTTReconnect.getInstance(MyApp.mClient);
				reConnect.startReConnect();
			} else {
				if (context != null) {
					context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_FAIL));
				}
			}
		}
	}

	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
		LogUtils.w("mqtt_client", "发布成功！" + token);
	}

	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
		LogUtils.w("mqtt_client_topic", topic.toString());
		LogUtils.w("mqtt_client_message", message + "");

		// Topic and raw payload are decoded together and passed to MessageManager on the MQTT
		// library's callback thread.
		MessageDecode mdecode = new MessageDecode(topic, message.getPayload());
		if (messageManager == null) {
			messageManager = MessageManager.getInstance(context);
		}
		messageManager.handleMessage(mdecode);
	}

	// mqtt使用 SSL鉴权
	private static final String CLIENT_TRUST_PASSWORD = "sipsys";
	private SocketFactory getSocketFactory() {
		SocketFactory factory = null;

		try {
			// A BKS trust store loaded from the raw ca resource. The trust managers built from it
			// decide which server certificates the TLS socket accepts.
			KeyStore ts = KeyStore.getInstance("BKS");
			ts.load(context.getResources().openRawResource(R.raw.ca), CLIENT_TRUST_PASSWORD.toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

			tmf.init(ts);
			TrustManager[] tm = tmf.getTrustManagers();

			SSLContext sContext = SSLContext.getInstance("SSL");
			sContext.init(null, tm, null);
			factory = sContext.getSocketFactory();
		} catch (Exception e) {
			// Any failure leaves factory null, and that null is returned.
			e.printStackTrace();
		}

		return factory;
	}

	/**
	 * Clears the shared client even when disconnect throws, so the next connect builds a new one.
	 * The connect event broadcast also signals this disconnect.
	 */
	public synchronized void destroy() {
		if (mqttClient != null) {
			synchronized (mqttClient) {
				if (mqttClient.isConnected()) {
					try {
						mqttClient.disconnect();
						if (context != null) {
							context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				mqttClient = null;
			}
		}
	}

	/**
	 * Receives the delivery result of sendMessage on the main thread.
	 */
	public interface SendCallback {

		public void load(boolean res);

	}

	/**
	 * Receives whether a baseConnect call ended connected.
	 */
	public interface ConnectCallBack {

		public void onCallback(boolean connectResult);

	}
}
