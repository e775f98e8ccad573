package com.galrazo.carclub.model;

/**
 * A plain MQTT message: the whole payload as one UTF-8 string.
 */
public class NormalMessage {
	private String content;

	public NormalMessage(String content) {
		super();
		this.content = content;
	}

}
