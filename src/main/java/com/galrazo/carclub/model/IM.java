/*
 * Holds one chat message: sender and receiver strings, a long creation time, read and play flags,
 * a send state, a list of IMContent parts, the sender's display name, a voice path and a message
 * type. Each constructor sets a different subset of these. Whatever a constructor skips keeps its
 * default: false for the flags and 0 for id, sendtype and messagetype. booleanToInt and
 * intToBoolean convert between the boolean flags and 0/1 integers.
 */
package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class IM implements Parcelable {
	private long id;
	private String sender;
	private String receiver;
	private long creattime;
	private boolean isread = false;
	private int sendtype = 0;
	private boolean isplay = false;
	private List<IMContent> content;
	private String senderName;
	private String surl;//语音路径
	private int messagetype = 0;
	
	/**
	 * These are the values for sendtype. Because sendtype starts at 0, a message built without one
	 * reads as SendSuccess.
	 */
	public static final int SendSuccess = 0; 
	public static final int SendFailed = 1;
	public static final int Sending = 2;
	
	/**
	 * Takes id as an int, which is widened to the long field; messagetype stays 0.
	 */
	public IM(int id, String sender, String receiver, long creattime,
			boolean isread, int sendtype, boolean isplay) {
		super();
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		this.isread = isread;
		this.sendtype = sendtype;
		this.isplay = isplay;
	}
	
	/**
	 * Sets only the addressing, the time and the message type, leaving id at 0, both flags false
	 * and sendtype 0.
	 */
	public IM(String sender, String receiver, long creattime, int messagetype) {
		super();
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		setMessagetype(messagetype);
	}

	public IM(String sender, String receiver, long creattime, boolean isread) {
		super();
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		this.isread = isread;
	}

	public IM(String sender, String receiver, long creattime, boolean isread,
			int sendtype, boolean isplay) {
		super();
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		this.isread = isread;
		this.sendtype = sendtype;
		this.isplay = isplay;
	}
	
	public IM(String sender, String receiver, long creattime, boolean isread,
			int sendtype, boolean isplay, int messagetype) {
		super();
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		this.isread = isread;
		this.sendtype = sendtype;
		this.isplay = isplay;
		this.messagetype = messagetype;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public long getCreattime() {
		return creattime;
	}

	public void setCreattime(long creattime) {
		this.creattime = creattime;
	}

	public boolean isIsread() {
		return isread;
	}

	public void setIsread(boolean isread) {
		this.isread = isread;
	}
	
	/**
	 * Stores the list reference itself, so later changes to that list show through getContent.
	 */
	public void setContent(List<IMContent> content) {
		this.content = content;
	}

	public List<IMContent> getContent() {
		return content;
	}
	
	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}

	public int getSendtype() {
		return sendtype;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
	
	public void setIsplay(boolean isplay) {
		this.isplay = isplay;
	}

	public boolean isPlay() {
		return isplay;
	}

	public void setMessagetype(int messagetype) {
		this.messagetype = messagetype;
	}

	public int getMessagetype() {
		return messagetype;
	}

	/**
	 * Encodes true as 1 and false as 0. intToBoolean maps any non-zero value back to true, so 2
	 * becomes true and then 1 on the way back.
	 */
	public static int booleanToInt(boolean b){
		return b?1:0;
	}

	public static boolean intToBoolean(int i){
		return i!=0;
	}
	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getSurl() {
		return surl;
	}
	
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	public String getSenderName() {
		return senderName;
	}

}
