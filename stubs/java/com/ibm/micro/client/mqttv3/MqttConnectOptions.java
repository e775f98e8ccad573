// Stand-in for IBM's MQTT v3 client MqttConnectOptions, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

import javax.net.SocketFactory;

public class MqttConnectOptions {

	private org.eclipse.paho.client.mqttv3.MqttConnectOptions options = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();

	public void setCleanSession(boolean cleanSession) {
		options.setCleanSession(cleanSession);
	}

	public void setUserName(String userName) {
		options.setUserName(userName);
	}

	public void setPassword(char[] password) {
		options.setPassword(password);
	}

	/** Seconds. */
	public void setKeepAliveInterval(int keepAliveInterval) {
		options.setKeepAliveInterval(keepAliveInterval);
	}

	public void setSocketFactory(SocketFactory socketFactory) {
		options.setSocketFactory(socketFactory);
	}

	org.eclipse.paho.client.mqttv3.MqttConnectOptions getPahoOptions() {
		return options;
	}
}
