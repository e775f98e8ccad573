// Stand-in for IBM's MQTT v3 client MqttClient, written over Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient {

	private org.eclipse.paho.client.mqttv3.MqttClient client;

	/** A null persistence keeps in-flight messages in memory. */
	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		org.eclipse.paho.client.mqttv3.MqttClientPersistence store = persistence;
		if (store == null) {
			store = new MemoryPersistence();
		}
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId, store);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/** Paho's callbacks are passed on in this package's types. */
	public void setCallback(final MqttCallback callback) {
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {

			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
				callback.messageArrived(getTopic(topic), MqttMessage.fromPaho(message));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(new MqttDeliveryToken(token));
			}
		});
	}

	/**
	 * Gives up after the options' connection timeout, also while waiting for the server's answer
	 * (Paho's blocking connect would wait for it forever).
	 */
	public void connect(MqttConnectOptions options) throws MqttSecurityException, MqttException {
		client.setTimeToWait(options.getPahoOptions().getConnectionTimeout() * 1000L);
		try {
			client.connect(options.getPahoOptions());
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		} finally {
			client.setTimeToWait(-1);
		}
	}

	/** Subscribes to each topic filter at the QoS of the same index. */
	public void subscribe(String[] topicFilters, int[] qos) throws MqttSecurityException, MqttException {
		try {
			client.subscribe(topicFilters, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public MqttTopic getTopic(String topic) {
		return new MqttTopic(client.getTopic(topic));
	}
}
