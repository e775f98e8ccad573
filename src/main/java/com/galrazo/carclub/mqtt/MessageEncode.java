/*
 * Builds the binary IM payload in the layout described below: a 4-byte time in seconds, one byte
 * combining message type and item count, then for each content item a type byte, a 4-byte length
 * and a JSON body, and finally the sender bytes. encodeIM frames each item around the output of
 * createJsonContent, joins the items, and then assembles the full array. With null or empty
 * content it returns null.
 */
package com.galrazo.carclub.mqtt;

import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.IMContent;
import com.galrazo.carclub.utils.TypeCastUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mqtt 数据载荷编码类
 * 
 */
public class MessageEncode {

	private IM im;

	public MessageEncode(IM im) {
		this.im = im;
	}

	/**
	 * 编码IM消息 IM消息数据载荷：
	 * 
	 * 数据载荷 ：0 -- 31位表示时间（秒），四个字节。 --time
	 * 32 --35位表示消息类型，36 --39位表示本载荷内的内容个数。 --count
	 * 之后每个内容依次为：1字节内容类型，4字节内容长度，内容（json）。 --content
	 * 剩余字节表示发送者ID。 --sender
	 * 
	 * @return 数据载荷，无内容时为null
	 */
	public byte[] encodeIM() {
		byte[] payload = null;
		List<IMContent> content = this.im.getContent();
		if(content!=null&&!content.isEmpty()){
			// Converts the creation time from milliseconds to whole seconds, cast to int to fit
			// the 4-byte field.
			int time = (int) (this.im.getCreattime()/1000L);
			
			byte[] timeArr = TypeCastUtils.intToBytes(time);
			byte mess_type = 0;
			// Type 104 maps to 16 and 105 to 32, values that sit in the byte's high four bits; any
			// other type leaves 0.
			switch (this.im.getMessagetype()) {
			case 104:
				mess_type = 16;
				break;
			case 105:
				mess_type = 32;
				break;

			default:
				break;
			}
			// OR puts the item count in the low four bits; e.g. type 104 with 3 items gives 16|3 =
			// 19.
			byte msgTypecount = (byte) (mess_type | (byte) content.size());//消息类型加上包含的消息载荷个数
			byte[] msgTypecountArr = new byte[1];
			msgTypecountArr[0] = msgTypecount;

			int pubLen = 0;
			byte[][] msgContent = new byte[content.size()][];
			for (int i = 0; i < content.size(); i++) {
				IMContent imContent = content.get(i);
				byte[] jsonContent = createJsonContent(imContent);

				byte[] imContenttType = new byte[1];
				// Content types 0–5 are copied as-is; any other type leaves the byte at 0.
				switch (imContent.getContentType()) {
				case 0:
					imContenttType[0] = 0;
					break;
				case 1:
					imContenttType[0] = 1;
					break;
				case 2:
					imContenttType[0] = 2;
					break;
				case 3:
					imContenttType[0] = 3;
					break;
				case 4:
					imContenttType[0] = 4;
					break;
				case 5:
					imContenttType[0] = 5;
					break;
				
				default:
					break;
				}
				int length = jsonContent.length;
				byte[] lengthByte = TypeCastUtils.intToBytes(length);
				// Each item is laid out as type, length, JSON; e.g. {"co":"hi"} is 11 bytes, so
				// the item is 1+4+11 = 16 bytes.
				byte[] conentTemp = new byte[1 + lengthByte.length
						+ jsonContent.length];
				System.arraycopy(imContenttType, 0, conentTemp, 0, 1);
				System.arraycopy(lengthByte, 0, conentTemp, 1, lengthByte.length);
				System.arraycopy(jsonContent, 0, conentTemp,
						1 + lengthByte.length, jsonContent.length);
				msgContent[i] = conentTemp;
				pubLen += conentTemp.length;
			}

			byte[] msgContentPub = new byte[pubLen];
			int start = 0;
			for (int i = 0; i < msgContent.length; i++) {
				System.arraycopy(msgContent[i], 0, msgContentPub, start,
						msgContent[i].length);
				start += msgContent[i].length;
			}

			byte[] userIDByte = im.getSender().getBytes();

			// The total is 4 time bytes + 1 type/count byte + all items + the sender bytes.
			payload = new byte[timeArr.length + 1 + msgContentPub.length
					+ userIDByte.length];

			start = 0;
			System.arraycopy(timeArr, 0, payload, 0, timeArr.length);// 添加时间
			start += timeArr.length;
			System.arraycopy(msgTypecountArr, 0, payload, start, 1);// 添加消息类型和个数
			start += 1;
			System.arraycopy(msgContentPub, 0, payload, start,
					msgContentPub.length);// 实际消息内容
			start += msgContentPub.length;
			System.arraycopy(userIDByte, 0, payload, start, userIDByte.length);// 发送者ID
		}
		return payload;
	}

	/**
	 * 生成消息内容
	 * 
	 * @param imContent
	 * @return
	 */
	private byte[] createJsonContent(IMContent imContent) {
		byte[] jsonContent = null;
		// The JSON keys depend on the content type: text uses "co"; type 2 adds "si"; type 1 adds
		// "th" and "or"; types 3–5 add "fn" and "si". Any other type yields "{}".
		int type = imContent.getContentType();
		try {
			JSONObject jsonContentObj = new JSONObject();
			if (type == 0) {
				jsonContentObj.put("co", imContent.getText());
			} else if (type == 2) {
				jsonContentObj.put("co", imContent.getLink());
				jsonContentObj.put("si", imContent.getLength());
			} else if (type == 1) {
				jsonContentObj.put("co", imContent.getLink());
				jsonContentObj.put("th", imContent.getThumUrl());
				jsonContentObj.put("or", imContent.getOriUrl());
			} else if(type == 3||type == 4||type == 5){
				jsonContentObj.put("co", imContent.getLink());
				jsonContentObj.put("fn", imContent.getContentName());
				jsonContentObj.put("si", imContent.getContentSize() + "");
			}
			String jsonString = jsonContentObj.toString();
			if (jsonString != null) {
				jsonContent = jsonString.getBytes();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonContent;
	}

}
