/*
 * Serializable holder for one selectable card: type, name, picture URL, id and a read flag. getPic
 * and setPic read and write the URL.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;

public class CardChoose implements Serializable {
	private int card_type;
	private String card_name;
	private String card_url;
	private int card_id;
	private int isread;
	
	/**
	 * Arguments come as type, picture, name, id, so the picture comes before the name, unlike the
	 * field order.
	 */
	public CardChoose(int type, String pic,String name,int id) {
		this.card_type = type;
		this.card_name = name;
		this.card_url = pic;
		this.card_id=id;
	}

	public int getCard_type() {
		return card_type;
	}

	public void setCard_type(int card_type) {
		this.card_type = card_type;
	}

	public String getCard_name() {
		return card_name;
	}

	public void setCard_name(String card_name) {
		this.card_name = card_name;
	}

	public String getPic() {
		return card_url;
	}

	public void setPic(String pic) {
		this.card_url = pic;
	}

	public int getId() {
		return card_id;
	}

	public void setId(int id) {
		this.card_id= id;
	}

	/**
	 * isread can be set, but nothing in this class reads it back.
	 */
	public void setIsread(int isread) {
		this.isread = isread;	
	}
}
