// Stand-in for IBM's MQTT v3 client MqttMessage, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttMessage {

	private byte[] payload;
	private int qos = 1;

	public MqttMessage(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Accepts any value, unlike the library, which throws IllegalArgumentException for a QoS
	 * outside 0 to 2.
	 */
	public void setQos(int qos) {
		this.qos = qos;
	}

	public byte[] getPayload() {
		return payload;
	}

	/** The payload as text. */
	@Override
	public String toString() {
		return new String(payload);
	}

	org.eclipse.paho.client.mqttv3.MqttMessage toPaho() {
		org.eclipse.paho.client.mqttv3.MqttMessage m = new org.eclipse.paho.client.mqttv3.MqttMessage(payload);
		m.setQos(qos);
		return m;
	}

	static MqttMessage fromPaho(org.eclipse.paho.client.mqttv3.MqttMessage m) {
		MqttMessage message = new MqttMessage(m.getPayload());
		message.qos = m.getQos();
		return message;
	}
}
