/*
 * Chat message model holding text or media references, sender and receiver, send state and flags
 * for read, play and download. Two static methods convert between it and the IM message type,
 * whose IMContent list carries the payload. IMToChatEnitity reads only the first content item, and
 * ChatEnitityToIM always writes exactly one. The content type code picks which field holds the
 * payload: 0 and 8 text, 1 image URL, 2 audio, 3 to 5 file URL.
 */
package com.galrazo.carclub.model;

import android.os.Handler;

import com.galrazo.carclub.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatEntity {

	private long id;
	
	private String text;
	
	private long chatTime;
		
	private String imageUrl;
	
	private String senderUrl;
	
	private String audio;
	
	/**
	 * 语音时长
	 */
	private long audioLen;
	
	/**
	 * 图片或者语音的本地路径
	 */
	private String localPath;
	
	
	/**
	 * 文件名
	 */
	private String contentName;
	
	/**
	 * 文件大小
	 */
	private long  contentSize;
	
	/**
	 * 文件发送地址
	 */
	private String contentUrl;
	
	/**
	 * 消息类型   文字  语音  图片 文件 视频 通知消息
	 */
	private int contentType;
	
	/**
	 * True for messages shown as received; IMToChatEnitity sets it false only for the logged-in
	 * user's own messages whose messagetype is not 103.
	 */
	private boolean isComeMsg;
	
	/**
	 * Copied from and to the IM read flag by the two converters.
	 */
	private boolean isRead;
	
	/**
	 * 语音或者视频是否正在播放
	 */
	private boolean isPlay;
	
	/**
	 * 是否处于下载状态
	 * */
	
	private boolean isDownload;
	/**
	 * 发送/接收消息 进度
	 */
	private int progress;
	
	/**
	 * 发送/接收状态
	 */
	private int sendtype = 0;

	//发送方
	private String sender;
	//接收方
	private String receiver;
	//发送方名字
	private String senderName;
	
	//发送接收进度条
	private Handler progressHandler;
	
	private String checkSum;
	/**
	 * 不明消息
	 */
	public static final int UnknownContent = -1;

	
	private String thumUrl;//图片缩略图地址
	
	private String oriUrl;//图片原图地址

	/**
	 * Starting as UnknownContent keeps an unfilled entity from being read as text, which is type
	 * 0.
	 */
	public ChatEntity() {
		super();
		contentType = UnknownContent;
	}

	/**
	 * Leaves the file fields, progress and checksum at their defaults; the longer constructor
	 * below fills them too.
	 */
	public ChatEntity(long id, String text, long chatTime, String imageUrl,
			String audio, long audioLen, String localPath, int contentType,int sendtype, String sender, String senderUrl, String receiver, String senderName) {
		super();
		this.setId(id);
		this.text = text;
		this.chatTime = chatTime;
		this.imageUrl = imageUrl;
		this.audio = audio;
		this.audioLen = audioLen;
		this.localPath = localPath;
		this.contentType = contentType;
		this.sendtype = sendtype;
		this.sender = sender;
		this.setSenderUrl(senderUrl);
		this.receiver = receiver;
		this.senderName = senderName;
	}
	public ChatEntity(long id, String text, long chatTime, String imageUrl,
			String audio, long audioLen, String localPath, int contentType,int sendtype, String sender, String senderUrl, String receiver, String senderName,
			String contentName,long contentSize,String contentUrl,int progress,String checkSum) {
		super();
		this.setId(id);
		this.text = text;
		this.chatTime = chatTime;
		this.imageUrl = imageUrl;
		this.audio = audio;
		this.audioLen = audioLen;
		this.localPath = localPath;
		this.contentType = contentType;
		this.sendtype = sendtype;
		this.sender = sender;
		this.setSenderUrl(senderUrl);
		this.receiver = receiver;
		this.senderName = senderName;
		this.contentName = contentName;
		this.contentSize = contentSize;
		this.contentUrl = contentUrl;
		this.progress = progress;
		this.checkSum = checkSum;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getChatTime() {
		return chatTime;
	}

	public void setChatTime(long chatTime) {
		this.chatTime = chatTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public long getAudioLen() {
		return audioLen;
	}

	public void setAudioLen(long audioLen) {
		this.audioLen = audioLen;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public boolean isComeMsg() {
		return isComeMsg;
	}

	public void setComeMsg(boolean isComeMsg) {
		this.isComeMsg = isComeMsg;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLocalPath() {
		return localPath;
	}


	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}

	public int getSendtype() {
		return sendtype;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	public boolean isPlay() {
		return isPlay;
	}
	//IM消息转换成ChatEntity消息
	public static ChatEntity IMToChatEnitity(IM im,String loginUserID){
		// Every payload field starts empty so that only the one matching the content type gets
		// filled; with no content the type stays UnknownContent.
		String text = null;
		String audio = null;
		String imageUrl = null;
		String thumUrl = null;
		String oriUrl = null;
		String localPath = null;
		long audioLen = 0;
		int contentType = ChatEntity.UnknownContent;
		String contentName = null;
		long  contentSize = 0 ;
		String contentUrl=null;
		int progress=0;
		String checkSum=null;
		List<IMContent> content = im.getContent();
		// Only the first content item is read; any others are ignored.
		if(content != null && content.size() >0){
			IMContent cont=content.get(0);
			// The one IMContent text value carries different payloads: for type 1 it becomes
			// imageUrl, for 2 audio, for 3 to 5 contentUrl, for 0 and 8 text.
			switch(cont.getContentType()){
				case 0:
				case 8:
					text = cont.getText();
					break;
				case 1:
					imageUrl = cont.getText();
					LogUtils.e("ChatEntityChatEntityChatEntity", imageUrl+"qweqweqwe");
					break;
				case 2:
					audio = cont.getText();
					break;
				case 3:
				case 4:
				case 5:
					contentUrl = cont.getText();
					break;
			}
			// The type is copied even for codes no case handles, such as 7, and those messages
			// then carry only localPath.
			contentType = cont.getContentType();
			localPath = cont.getPath();
		}
		// Example: with loginUserID "u1" and sender "u1", messagetype 103 keeps this true, so the
		// message counts as incoming; any other messagetype from "u1" makes it false.
		boolean isComeMsg = true;
		if(im.getSender() != null && im.getSender().equals(loginUserID)){
			if(im.getMessagetype() != 103
					){
				isComeMsg = false;
			}
		}
		// audioLen, contentName, contentSize, progress and checkSum go in at their defaults of 0
		// or null, so this conversion never takes them from IM.
		ChatEntity chat = new ChatEntity(im.getId(), text, im.getCreattime(), 
				imageUrl, audio, audioLen, localPath, contentType, 
				im.getSendtype(), im.getSender(), im.getSurl(), 
				im.getReceiver(),im.getSenderName(),contentName,contentSize,contentUrl,progress,checkSum);
		chat.setComeMsg(isComeMsg);
		chat.setRead(im.isIsread());
		chat.setPlay(im.isPlay());
		// Both values are still null here, since nothing in the content sets them.
		chat.setThumUrl(thumUrl);
		chat.setOriUrl(oriUrl);
		return chat;
	}
	//ChatEntity消息转换成IM消息
	public static IM ChatEnitityToIM(ChatEntity chat){
		// A null argument returns null.
		IM im = null;
		if(chat != null){
			im = new IM(chat.getSender(),chat.getReceiver(),chat.getChatTime(),chat.isRead(),chat.getSendtype(),chat.isPlay());
			im.setId(chat.getId());
			IMContent cont  = null;
			// Each type builds the content with its matching payload: image URL for 1, audio and
			// its length for 2, file URL, size and name for 3 to 5, and only text for 8. Any other
			// code, including UnknownContent, leaves cont null.
			switch(chat.getContentType()){
				case 0:
					cont =new IMContent(chat.getContentType(), chat.getText(), "", chat.getLocalPath(), "", 0,chat.getProgress(),chat.getCheckSum());
					break;
				case 1:
					cont = new IMContent(chat.getContentType(), chat.getText(), chat.getImageUrl(), chat.getLocalPath(), "", 0,chat.getProgress(),chat.getCheckSum());
					cont.setThumUrl(chat.getThumUrl());
					cont.setOriUrl(chat.getOriUrl());
					break;
				case 2:
					cont = new IMContent(chat.getContentType(), chat.getText(), chat.getAudio(), chat.getLocalPath(), "", chat.getAudioLen(),chat.getProgress(),chat.getCheckSum());
					break;
				case 3:
				case 4:
				case 5:
					cont = new IMContent(chat.getContentType(), chat.getText(), chat.getContentUrl(), chat.getLocalPath(), chat.getContentSize(), chat.getContentName(),chat.getProgress(),chat.getCheckSum());
					break;
				case 7:
					cont = new IMContent(chat.getContentType(), chat.getText(), "", chat.getLocalPath(), "", 0,chat.getProgress(),chat.getCheckSum());
					break;
				case 8:
					cont = new IMContent(chat.getContentType(), chat.getText());
					break;
			}
			// The list always holds exactly one item, and that item is null when no case matched.
			List<IMContent> imContent = new ArrayList<IMContent>();
			imContent.add(cont);
			im.setContent(imContent);
		}
		return im;
	}

	public void setSenderUrl(String senderUrl) {
		this.senderUrl = senderUrl;
	}

	public String getSenderUrl() {
		return senderUrl;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public Handler getProgressHandler() {
		return progressHandler;
	}

	/**
	 * The handler is only stored here; neither converter copies it to or from IM.
	 */
	public void setProgressHandler(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setThumUrl(String thumUrl) {
		this.thumUrl = thumUrl;
	}

	public String getThumUrl() {
		return thumUrl;
	}

	public void setOriUrl(String oriUrl) {
		this.oriUrl = oriUrl;
	}

	public String getOriUrl() {
		return oriUrl;
	}
	
}
