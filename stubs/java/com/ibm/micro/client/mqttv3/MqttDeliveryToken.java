// Stand-in for IBM's MQTT v3 client MqttDeliveryToken, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class MqttDeliveryToken {

	private IMqttDeliveryToken token;

	MqttDeliveryToken(IMqttDeliveryToken token) {
		this.token = token;
	}

	public boolean isComplete() {
		return token.isComplete();
	}

	/**
	 * Waits up to timeout ms. Running out of time is not an error: the caller checks isComplete()
	 * and waits again (MQTTClient.sendMessage does so while connected).
	 */
	public void waitForCompletion(long timeout) throws MqttSecurityException, MqttException {
		try {
			token.waitForCompletion(timeout);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			if (e.getReasonCode() == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_TIMEOUT) {
				return;
			}
			throw MqttException.from(e);
		}
	}
}
