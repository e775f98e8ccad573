package com.galrazo.carclub.mqtt;

import com.galrazo.carclub.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MQTTReconnect {
	
	private static final String TAG = MQTTReconnect.class.getCanonicalName();
	private static final int base = 10;

	private static MQTTReconnect mqttReconnect;

	private MQTTClient mqttClient;
	private Timer timer;
	private TimerTask timerTask;

	private volatile boolean isRunning = false;
	private volatile int interval = 0;
	private volatile int timeNumber = 0;

	private MQTTReconnect(MQTTClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	/**
	 * Only the first caller's client is kept; later arguments are ignored.
	 */
	public static MQTTReconnect getInstance(MQTTClient mqttClient) {
		if (mqttReconnect == null) {
			mqttReconnect = new MQTTReconnect(mqttClient);
		}

		return mqttReconnect;
	}

	public synchronized void startReConnect() {
		LogUtils.w(TAG, "startReConnect");

		// isRunning keeps a single retry chain; it clears when a run finds or makes a connection,
		// and at reSet.
		if (!isRunning) {
			reconnect();
		}
	}

	public synchronized void reSet() {
		LogUtils.w(TAG, "reSet");

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		interval = 0;
		timeNumber = 0;
		// The cancelled task can no longer end the chain, so a later startReConnect starts one.
		isRunning = false;
	}

	private synchronized void reconnect() {
		isRunning = true;

		LogUtils.w(TAG, "reconnect");

		if (timer == null) {
			timer = new Timer();
		}

		// Drops cancelled tasks left in the timer's queue.
		timer.purge();

		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mqttClient != null) {
					if (!mqttClient.checkIsConnect()) {
						mqttClient.reConnect(new MQTTClient.ConnectCallBack() {

							@Override
							public void onCallback(boolean connectResult) {
								if (!connectResult) {
									avoidReconnect();
								} else {
									isRunning = false;
								}
							}

						});
					} else {
						isRunning = false;
					}
				} else {
					avoidReconnect();
				}
			}
		};

		timer.schedule(timerTask, interval * 1000);
	}

	private synchronized void avoidReconnect() {
		timeNumber++;
		interval = caculateInterval(timeNumber);

		LogUtils.w(TAG, "avoidReconnect " + interval);

		reconnect();
	}

	private int caculateInterval(int timeNumber) {
		// The delay in seconds is 10^n: the first run waits 0 s, then successive failures wait 10,
		// 100 and then 1000 s each.
		return (int) Math.pow(base, Math.min(timeNumber, 3));
	}
}
