/*
 * Turns one received MQTT message, a topic plus its raw payload bytes, into a model object.
 * decodeStart first matches the topic against prefixes built from "/e/" and the logged-in user's
 * eid, and stores a numeric detail type and the text after the prefix in fields. It then switches
 * on that type to parse the payload as an IM, a notification or plain text, and keeps the result
 * in a field that callers read through the getters. decodeTopic must run before decodePayload,
 * because the payload parsers read messageDetailType and id.
 */
package com.galrazo.carclub.mqtt;

import com.ibm.micro.client.mqttv3.MqttTopic;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.IMContent;
import com.galrazo.carclub.model.NormalMessage;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.model.SignMessage;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.TypeCastUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDecode {

	public static final  String TOPIC_HEAD_ID = "/e/";
	/**
	 * Holds "/e/" plus the current user's eid; it is rebuilt on each decodeTopic call and is only
	 * set while logged in.
	 */
	private String TOPIC_HEAD;

	public static final String U_IM_TOPIC ="/im/u/"; 
	public static final String ATIM_TOPIC = "/atim/";
	public static final String PCIM_TOPIC = "/pcim/";
	private static final String SIGN_TOPIC = "/sig/";
	private static final String PRESENCE_TOPIC = "/pres/";
	
	private static final String E_NOTIFY_TOPIC = "/notice";
	private static final String S_NOTIFY_TOPIC = "/delay/notice";
	private static final String U_NOTIFY_TOPIC = "/u/notice/";
	private static final String A_NOTIFY_TOPIC = "/a/notice/";

	private byte[] payload;
	/**
	 * The detail type is -1 when no prefix matches, and stays 0 on a fresh instance if decodeTopic
	 * returns early.
	 */
	private int messageDetailType;

	private IM im;
	private NotifyMessage notifyMessage;
	private NormalMessage normalMessage;
	private SignMessage signMessage;
	private MqttTopic topic;
	/**
	 * The topic text after the matched prefix; decodeIMPayload uses it as the receiver and
	 * decodeSignPayload as the sign id.
	 */
	private String id;

	


	public MessageDecode(MqttTopic topic,byte[] payload) {
		this.payload = payload;
		this.topic = topic;
	}
	


	public void decodeStart(){
		//解析主题
		decodeTopic(topic);
		//解析数据载荷
		decodePayload(messageDetailType);
	}
	
	
	/**
	 * 对主题解析
	 * @param mqttTopic
	 */
	public void decodeTopic(MqttTopic mqttTopic){
		// When not logged in, this returns before messageDetailType is reset, so a fresh instance
		// keeps 0 and decodePayload falls to its default branch, treating the payload as plain
		// text.
		if (LoginControler.checkIsElggLogin()) {
			String eid = MyApp.userInfo.getEid();
			TOPIC_HEAD = TOPIC_HEAD_ID+eid;
		}
		else{
			return;
		}
		messageDetailType = -1;

		String topicMessage = mqttTopic.getName();
		if(topicMessage != null){
			if(topicMessage.startsWith(TOPIC_HEAD+U_IM_TOPIC)){
				messageDetailType = 100;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+U_IM_TOPIC);
			}else if(topicMessage.startsWith(TOPIC_HEAD+ATIM_TOPIC)){
				messageDetailType = 103;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+ATIM_TOPIC);
			}else if(topicMessage.startsWith(TOPIC_HEAD+SIGN_TOPIC)){
				messageDetailType = 201;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+SIGN_TOPIC);
			}else if(topicMessage.startsWith(S_NOTIFY_TOPIC)){
				messageDetailType = 301;
			}else if(topicMessage.startsWith(TOPIC_HEAD+E_NOTIFY_TOPIC)){
				messageDetailType = 302;
			}else if(topicMessage.startsWith(TOPIC_HEAD+U_NOTIFY_TOPIC)){
				messageDetailType = 303;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+U_NOTIFY_TOPIC);
			}else if(topicMessage.startsWith(TOPIC_HEAD+A_NOTIFY_TOPIC)){
				messageDetailType = 304;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+A_NOTIFY_TOPIC);
			}else if(topicMessage.startsWith(TOPIC_HEAD+PRESENCE_TOPIC)){
				messageDetailType = 200;
				id = getIDFromTopic(topicMessage, TOPIC_HEAD+PRESENCE_TOPIC);
			}else {
				messageDetailType = -1;
			}
		}
	}
	
	/**
	 * Example: the topic "/e/7/im/u/42" with the head "/e/7/im/u/" yields "42"; a topic equal to
	 * the head yields "".
	 */
	public String getIDFromTopic(String topicMessage,String topic_head){
		return topicMessage.substring(topic_head.length(),topicMessage.length());
	}
	
	/**
	 * 对载荷解析
	 */
	public void decodePayload(int messageDetailType) {
		// Presence (200) produces no object, and 201, 301 and -1 fall to the default branch, so
		// their payloads become a NormalMessage.
		switch (messageDetailType) {
		case 302:
		case 303:
		case 304:
			notifyMessage = decodeNotifyPayload(payload);
			break;
		case 200:
			break;
		case 103:
		case 100:
			im = decodeIMPayload(payload);
			break;
		default:
			normalMessage = decodeNormalPayload(payload);
			break;
		}
	}

	/**
	 * 解析IM消息
	 * 数据载荷 ：0 -- 31位表示时间（秒），四个字节。 --time
	 *             32 --35位表示消息类型，36 --39位表示本载荷内的内容个数。 --count
	 *             之后每个内容依次为：1字节内容类型（低4位），4字节内容长度，内容（json）。 --content
	 *             剩余字节表示发送者ID。 --sender
	 * @param mMessage
	 * @return IM
	 */
	public IM decodeIMPayload(byte[] mMessage){
		LogUtils.w("mqtt_msg_decode", mMessage.toString());
		IM im = null;
		String sender = null;
		List<IMContent> content = null;

		// Needs the 4 time bytes plus the type/count byte; a shorter payload returns null.
		if(mMessage.length >= 5){
			byte[] tt = new byte[4];
			System.arraycopy(mMessage, 0, tt, 0, 4);
			LogUtils.w("mqtt_decodeIMPayload time", TypeCastUtils.bytesToInt(tt)+"");
			// The 1000L makes the multiplication long, so 3,000,000 seconds becomes 3,000,000,000
			// ms instead of overflowing int.
			long time = TypeCastUtils.bytesToInt(tt) * 1000L;
			LogUtils.w("mqtt_decodeIMPayload time 毫秒", time+"");

			byte[] type = new byte[1];
			System.arraycopy(mMessage, 4, type, 0, 1);

			String tempStr = TypeCastUtils.getBinaryStrFromByteArr(type);
			// The last four characters of the byte's binary string hold the item count (bits 36–39
			// in the layout above), and the chain below reads them as 0–15.
			String countStr = tempStr.substring(4,8);
			int count = 0;
			if(countStr.equals("0000")){
				count = 0;
			}else if(countStr.equals("0001")){
				count = 1;
			}else if(countStr.equals("0010")){
				count = 2;
			}else if(countStr.equals("0011")){
				count = 3;
			}else if(countStr.equals("0100")){
				count = 4;
			}else if(countStr.equals("0101")){
				count = 5;
			}else if(countStr.equals("0110")){
				count = 6;
			}else if(countStr.equals("0111")){
				count = 7;
			}else if(countStr.equals("1000")){
				count = 8;
			}else if(countStr.equals("1001")){
				count = 9;
			}else if(countStr.equals("1010")){
				count = 10;
			}else if(countStr.equals("1011")){
				count = 11;
			}else if(countStr.equals("1100")){
				count = 12;
			}else if(countStr.equals("1101")){
				count = 13;
			}else if(countStr.equals("1110")){
				count = 14;
			}else if(countStr.equals("1111")){
				count = 15;
			}
			int start = 5;
			// The list is only created for a nonzero count, so a count of 0 gives an IM whose
			// content is null.
			if(count > 0){
				content = new ArrayList<IMContent>();
			}
			for (int i=0;i<count;i++) {
				int type_ = -1;
				String content_ =null;
				// Each item needs 5 header bytes (type plus length); a truncated item discards the
				// whole message by returning null.
				if(mMessage.length - start < 5){
					return null;
				}
				byte[] temp_1 = new byte[1];
				System.arraycopy(mMessage, start, temp_1, 0, 1);

				String temp_2 = TypeCastUtils.getBinaryStrFromByteArr(temp_1);
				// Only the low four characters set the content type; patterns not listed leave
				// type_ at -1.
				String ty = temp_2.substring(4,8);
				if(ty.equals("0000")){
					type_ = 0;
				}else if(ty.equals("0001")){
					type_ = 1;
				}else if(ty.equals("0010")){
					type_ = 2;
				}else if(ty.equals("0011")){
					type_ = 3;
				}else if(ty.equals("0100")){
					type_ = 4;
				}else if(ty.equals("0101")){
					type_ = 5;
				}else if(ty.equals("1110")){
					type_ = 7;
				}
				start += temp_1.length;

				byte[] temp_2_0_1 = new byte[4];
				System.arraycopy(mMessage, start, temp_2_0_1, 0, temp_2_0_1.length);
				int contentLen = TypeCastUtils.bytesToInt(temp_2_0_1);
				start += temp_2_0_1.length;
				// Rejects negative or overlong lengths before copying; e.g. with 20 bytes left, a
				// length of 30 returns null rather than reading past the array.
				if(contentLen < 0 || contentLen > mMessage.length - start){
					return null;
				}

				byte[] temp_2_0 = new byte[contentLen];
				System.arraycopy(mMessage, start, temp_2_0, 0, temp_2_0.length);
				start += temp_2_0.length;

				try {
					String content_0 = new String(temp_2_0, "utf-8");
					// Only the JSON "co" field is kept as the item's content.
					content_  = paserContent(content_0);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				content.add(new IMContent(type_,content_));
			}
			// All bytes after the last item form the sender id, trimmed of surrounding whitespace.
			int senderArrLength = mMessage.length-start;
			byte[] temp_3 = new byte[senderArrLength];
			System.arraycopy(mMessage, start, temp_3, 0, senderArrLength);
			try {
				sender = new String(temp_3,"utf-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String receiver = null;
			// The receiver is the topic id for every type except 102, where it is the logged-in
			// user's uid.
			if(messageDetailType!=102){
				receiver = id;
			}else if(LoginControler.checkIsElggLogin()){
				receiver = MyApp.userInfo.getUid();
			}
			im = new IM(sender,receiver, time,messageDetailType);
			im.setContent(content);
		}
		return im;
	}
	
	/**
	 * Returns the "co" string, or "" when the key is missing or null or the JSON cannot be parsed.
	 */
	private String paserContent(String content){
		String result = "";
		try {
			LogUtils.w("mqtt_msg_decode_json", "content:"+content);
			JSONObject jsonObj = new JSONObject(content);
			if(jsonObj!=null){
				if(!jsonObj.isNull("co")){
					result = jsonObj.getString("co");
					if(result==null){
						result = "";
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * @param mMessage
	 * @return NotifyMessage
	 */
	public NotifyMessage decodeNotifyPayload(byte[] mMessage){
		NotifyMessage notifyMessage = null;
		String nid = null;
		String aid = null;
		int type = 0;
		String aname = null;
		String title = null;
		String describe = null; 
		String picurl = null;
		String url = null;
		// At least 5 bytes are required; byte 4 is the payload type, and only the five values
		// listed below produce a NotifyMessage, otherwise null is returned.
		if(mMessage.length-5 >= 0){
			byte[] temp_1 = new byte[4];
			System.arraycopy(mMessage, 0, temp_1, 0, 4);
			long time = TypeCastUtils.bytesToInt(temp_1) * 1000L;
			
			byte[] payloadType_ = new byte[1];
			System.arraycopy(mMessage, 4, payloadType_, 0, 1);
			int payloadType = TypeCastUtils.byteToInt(payloadType_[0]);
			LogUtils.e("mqtt_payloadType",payloadType+"");
			
			if(payloadType == 16||payloadType == 23||payloadType == 47||payloadType == 32||payloadType == 40){
				byte[] contentArr = new byte[mMessage.length-5];
				System.arraycopy(mMessage, 5, contentArr, 0, contentArr.length);
				try {
					String content = new String(contentArr,"utf-8");
					LogUtils.w("mqtt_msg_decode_json", "notify_content:"+content);
					// A body starting with "{" is parsed as JSON, the literal "MT" maps to type 6,
					// and any other body leaves every field at its default.
					if(content.startsWith("{")){
						JSONObject jsonObj = new JSONObject(content);
						if(jsonObj != null){
							if(!jsonObj.isNull("ty")){
								type = jsonObj.getInt("ty");
							}
							if(!jsonObj.isNull("id")){
								nid = jsonObj.getString("id");
							}
							if(!jsonObj.isNull("aid")){
								aid = jsonObj.getString("aid");
							}
							if(!jsonObj.isNull("at")){
								aname = jsonObj.getString("at");
							}
							if(!jsonObj.isNull("ma")){
								JSONObject jsonObjMa = jsonObj.getJSONObject("ma");
								if(!jsonObjMa.isNull("ti")){
									title = jsonObjMa.getString("ti");
								}
								if(!jsonObjMa.isNull("ab")){
									describe = jsonObjMa.getString("ab");
								}
								if(!jsonObjMa.isNull("pl")){
									picurl = jsonObjMa.getString("pl");
								}
								if(!jsonObjMa.isNull("wl")){
									url = jsonObjMa.getString("wl");
								}
							}
						}
					}else if(content.equals("MT")){
						type = 6;
						describe = "MT";
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} 

				notifyMessage = new NotifyMessage(nid, time, type, 
						aid,aname, title, describe ,picurl,url,messageDetailType);
			}
		}
		return notifyMessage;
	}


	/**
	 * Wraps the whole payload as UTF-8 text together with the topic id; an empty payload returns
	 * null.
	 */
	public SignMessage decodeSignPayload(byte[] mMessage){
		SignMessage signMessage = null;
		if(mMessage.length > 0){
			String content;
			try {
				content = new String(mMessage,"utf-8");
				signMessage = new SignMessage(id, content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return signMessage;
	}


	/**
	 * Decodes the whole payload as UTF-8 text; an empty payload returns null.
	 */
	public NormalMessage decodeNormalPayload(byte[] mMessage){
		NormalMessage normalMessage = null;
		if(mMessage.length > 0){
			String content;
			try {
				content = new String(mMessage,"utf-8");
				normalMessage = new NormalMessage(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return normalMessage;
	}


	public void setIm(IM im) {
		this.im = im;
	}


	public IM getIm() {
		return im;
	}



	public NotifyMessage getNotifyMessage() {
		return notifyMessage;
	}



	public void setNotifyMessage(NotifyMessage notifyMessage) {
		this.notifyMessage = notifyMessage;
	}



	public NormalMessage getNormalMessage() {
		return normalMessage;
	}



	public void setNormalMessage(NormalMessage normalMessage) {
		this.normalMessage = normalMessage;
	}



	/**
	 * Returns the detail type chosen by decodeTopic, or the value left there if it returned early.
	 */
	public int getMessageType() {
		return messageDetailType;
	}


	public void setSignMessage(SignMessage signMessage) {
		this.signMessage = signMessage;
	}



	public SignMessage getSignMessage() {
		return signMessage;
	}




}
