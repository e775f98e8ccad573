// Stand-in for IBM's MQTT v3 client MqttClientPersistence, written over Eclipse Paho 1.2.5
// (an implementation is handed to Paho as it is).
package com.ibm.micro.client.mqttv3;

public interface MqttClientPersistence extends org.eclipse.paho.client.mqttv3.MqttClientPersistence {
}
