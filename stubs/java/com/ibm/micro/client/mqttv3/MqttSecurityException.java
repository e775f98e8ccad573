// Stand-in for IBM's MQTT v3 client MqttSecurityException, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttSecurityException extends MqttException {

	private static final long serialVersionUID = 1L;

	MqttSecurityException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause);
	}
}
