// Stand-in for IBM's MQTT v3 client MqttPersistenceException, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttPersistenceException extends MqttException {

	private static final long serialVersionUID = 1L;

	MqttPersistenceException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause);
	}
}
