package com.galrazo.carclub.model;

/**
 * A sign message: the topic id and the payload text.
 */
public class SignMessage {
	private String id;
	private String content;

	public SignMessage(String id, String content) {
		super();
		this.id = id;
		this.content = content;
	}

}
