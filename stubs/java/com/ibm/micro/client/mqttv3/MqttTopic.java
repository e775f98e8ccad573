// Stand-in for IBM's MQTT v3 client MqttTopic, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttTopic {

	private org.eclipse.paho.client.mqttv3.MqttTopic topic;

	MqttTopic(org.eclipse.paho.client.mqttv3.MqttTopic topic) {
		this.topic = topic;
	}

	public MqttDeliveryToken publish(MqttMessage message) throws MqttPersistenceException, MqttException {
		try {
			return new MqttDeliveryToken(topic.publish(message.toPaho()));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public String getName() {
		return topic.getName();
	}

	/** The topic name. */
	@Override
	public String toString() {
		return topic.getName();
	}
}
