// Stand-in for IBM's MQTT v3 client MqttException, written over Eclipse Paho 1.2.5 (keeps Paho's reason codes).
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {

	private static final long serialVersionUID = 1L;

	private int reasonCode;

	MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause.getMessage(), cause);
		this.reasonCode = cause.getReasonCode();
	}

	/** Paho's reason code, e.g. 4 = bad user name or password, 5 = not authorized. */
	public int getReasonCode() {
		return reasonCode;
	}

	/** Wraps a Paho exception in the matching class of this package. */
	static MqttException from(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
			return new MqttSecurityException(e);
		}
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
			return new MqttPersistenceException(e);
		}
		return new MqttException(e);
	}
}
