/*
 * Turns JSON text from remote service replies into plain values, Android Bundles or lists of
 * CardChoose. All methods are static and share only the log tag. Each one parses the outer object
 * and then a wrapper ("QueryOut", or "DoOut" for the exchange reply). Most read the payload only
 * when the wrapper's "OK" field is 0. A JSONException is caught and printed, so bad input gives
 * the method's default (0, "", -1, 1, null, or a partly filled list) instead of an exception, and
 * absent or JSON-null fields keep preset defaults.
 */
package com.galrazo.carclub.soap;

import android.os.Bundle;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.model.CardChoose;
import com.galrazo.carclub.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoapResultHandler {
	/**
	 * Canonical class name, used as the tag for every log entry written by these methods.
	 */
	private static final String TAG = SoapResultHandler.class.getCanonicalName();

	/**
	 * 解析获取用户积分的方法
	 */
	public static int analyGetUserScoreResult(String string) throws BaseException {
		JSONObject jsonObj;
		// Returned as is when parsing fails, when QueryOut or OK is absent, when OK is nonzero, or
		// when "score" is missing, so a caller cannot tell any of these from a real score of 0.
		int returnNum = 0;
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut") && jsonObj.getString("QueryOut") != null) {
					// QueryOut is read as text and parsed again. This works whether the wrapper is
					// a nested object, since getString yields its JSON text, or a string holding
					// JSON.
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						// Only code 0 counts as success. Any other code is logged and the default
						// is kept.
						switch (ok) {
						case 0:
							if (!jsonObjOut.isNull("score")) {
								returnNum = jsonObjOut.getInt("score");
							}
							break;
						default:
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Logged on every path, success and failure alike.
		LogUtils.e(TAG, "UserScore|" + returnNum);
		return returnNum;
	}

	/**
	 * 解析获取积分策略的方法
	 */
	public static String analyGetScoreRuleResult(String string) throws BaseException {
		JSONObject jsonObj;
		// The empty string is the result on every failure path, including a parse error caught
		// below.
		String res = "";
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut") && jsonObj.getString("QueryOut") != null) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						// The code is logged here before the switch, so a nonzero code is logged
						// twice, once here and once in the default branch.
						LogUtils.w(TAG, "SoapResultCode|" + ok);
						switch (ok) {
						case 0:
							if (!jsonObjOut.isNull("memo")) {
								res = jsonObjOut.getString("memo");
								LogUtils.w(TAG, "memo|" + jsonObjOut.getString("memo"));
							}
							break;
						default:

							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.e(TAG, "ScoreRule|" + res);
		return res;
	}

	/**
	 * 解析积分兑换结果
	 */
	public static Bundle analyScoreChangeResult(String string) throws BaseException {
		JSONObject jsonObj;
		Bundle bundle = null;
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				// These defaults (code -1, message null, ap 0, score 0) are what the Bundle
				// carries when the reply has no usable Info.
				int code = -1;
				String message = null;
				int ap = 0;
				int score = 0;
				// The exchange reply is wrapped in "DoOut" rather than "QueryOut", and Info sits
				// directly under it.
				if (!jsonObj.isNull("DoOut")) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("DoOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						switch (ok) {
						case 0:
							if (!jsonObjOut.isNull("Info")) {
								JSONObject jsonObjInfo = new JSONObject(jsonObjOut.getString("Info"));
								if (!jsonObjInfo.isNull("code")) {
									code = jsonObjInfo.getInt("code");
								}
								if (!jsonObjInfo.isNull("message")) {
									message = jsonObjInfo.getString("message");
								}
								if (!jsonObjInfo.isNull("ap")) {
									ap = jsonObjInfo.getInt("ap");
								}
								if (!jsonObjInfo.isNull("score")) {
									score = jsonObjInfo.getInt("score");
								}
							}
							break;
						default:
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}
				}
				// The Bundle is built whenever the outer text parses, even if DoOut is absent or
				// OK is nonzero. Null is returned only when a JSONException is thrown before this
				// point, for example when "code" is not a number.
				bundle = new Bundle();
				bundle.putInt("code", code);
				bundle.putString("message", message);
				bundle.putInt("ap", ap);
				bundle.putInt("score", score);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 解析获取用户订单信息的结果
	 */
	public static Bundle analyGetUserOrderResult(String string) throws BaseException {
		JSONObject jsonObj;
		Bundle bundle = null;
		// The raw reply is logged before parsing, so it is visible even when parsing then fails.
		LogUtils.w(TAG, "analyGetUserOrderResult|" + string);
		try {
			jsonObj = new JSONObject(string);
			if (string == null) {
				bundle = null;
			} else {
				// Int fields default to -1 and string fields to null, marking values the reply did
				// not supply.
				int orderid = -1;
				String carpicUrl = null;
				String receiverName = null;
				String receiverPhone = null;
				String orderTime = null;
				int orderStatus = -1;
				String mail_com = null;
				String mail_num = null;

				// Here the Bundle is created only inside this branch, so a reply without QueryOut
				// returns null, unlike the other Bundle methods.
				if (!jsonObj.isNull("QueryOut")) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						switch (ok) {
						case 0:

							// The order sits two levels down, at QueryOut then List then Info. An
							// empty List string is skipped so that parsing "" does not throw and
							// lose the whole Bundle.
							if (!jsonObjOut.isNull("List") && !jsonObjOut.getString("List").equals("")) {
								JSONObject jsonObjList = new JSONObject(jsonObjOut.getString("List"));
								if (!jsonObjList.isNull("Info")) {
									JSONObject jsonObjInfo = new JSONObject(jsonObjList.getString("Info"));

									if (!jsonObjInfo.isNull("orderid")) {
										orderid = jsonObjInfo.getInt("orderid");
									}
									if (!jsonObjInfo.isNull("carpicUrl")) {
										carpicUrl = jsonObjInfo.getString("carpicUrl");
									}

									if (!jsonObjInfo.isNull("receiverName")) {
										receiverName = jsonObjInfo.getString("receiverName");
									}
									if (!jsonObjInfo.isNull("receiverPhone")) {
										receiverPhone = jsonObjInfo.getString("receiverPhone");
									}

									if (!jsonObjInfo.isNull("orderTime")) {
										orderTime = jsonObjInfo.getString("orderTime");
									}

									if (!jsonObjInfo.isNull("orderStatus")) {
										orderStatus = jsonObjInfo.getInt("orderStatus");
									}
									if (!jsonObjInfo.isNull("mail_com")) {
										mail_com = jsonObjInfo.getString("mail_com");
									}
									if (!jsonObjInfo.isNull("mail_num")) {
										mail_num = jsonObjInfo.getString("mail_num");
									}
								}
							}

							break;
						default:
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}
					// Bundle keys repeat the JSON field names. When OK is nonzero the Bundle still
					// comes back, holding only the defaults, for example orderid -1 and
					// orderStatus -1.
					bundle = new Bundle();
					bundle.putInt("orderid", orderid);
					bundle.putString("carpicUrl", carpicUrl);
					bundle.putString("receiverName", receiverName);
					bundle.putString("receiverPhone", receiverPhone);
					bundle.putString("orderTime", orderTime);
					bundle.putInt("orderStatus", orderStatus);
					bundle.putString("mail_com", mail_com);
					bundle.putString("mail_num", mail_num);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 获取订单详情的结果
	 */
	public static Bundle analyGetOrderDetailResult(String string) throws BaseException {
		JSONObject jsonObj;
		Bundle bundle = null;
		LogUtils.w(TAG, "analyGetOrderDetailResult|" + string);
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				// As in the user-order method, -1 for ints and null for strings mark fields absent
				// from the reply.
				int cid = -1;
				int cardType = -1;
				String cardName = null;
				String carpicUrl = null;
				String receiverName = null;
				String receiverPhone = null;
				String addr_prov = null;
				String addr_city = null;
				String addr_zone = null;
				String addr = null;
				String addr_code = null;
				String orderTime = null;
				int orderStatus = -1;
				String mailcomnum = null;
				String mail_com = null;
				String mail_num = null;
				if (!jsonObj.isNull("QueryOut")) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						switch (ok) {
						case 0:

							// Info sits directly under QueryOut here, not under List as in the
							// user-order reply.
							if (!jsonObjOut.isNull("Info")) {
								JSONObject jsonObjInfo = new JSONObject(jsonObjOut.getString("Info"));
								if (!jsonObjInfo.isNull("cid")) {
									cid = jsonObjInfo.getInt("cid");
								}
								if (!jsonObjInfo.isNull("cardType")) {
									cardType = jsonObjInfo.getInt("cardType");
								}
								if (!jsonObjInfo.isNull("cardName")) {
									cardName = jsonObjInfo.getString("cardName");
								}
								if (!jsonObjInfo.isNull("carpicUrl")) {
									carpicUrl = jsonObjInfo.getString("carpicUrl");
								}
								if (!jsonObjInfo.isNull("receiverName")) {
									receiverName = jsonObjInfo.getString("receiverName");
								}
								if (!jsonObjInfo.isNull("receiverPhone")) {
									receiverPhone = jsonObjInfo.getString("receiverPhone");
								}

								if (!jsonObjInfo.isNull("addr_prov")) {
									addr_prov = jsonObjInfo.getString("addr_prov");
								}
								if (!jsonObjInfo.isNull("addr_city")) {
									addr_city = jsonObjInfo.getString("addr_city");
								}
								if (!jsonObjInfo.isNull("addr_zone")) {
									addr_zone = jsonObjInfo.getString("addr_zone");
								}
								if (!jsonObjInfo.isNull("addr")) {
									addr = jsonObjInfo.getString("addr");
								}
								if (!jsonObjInfo.isNull("addr_code")) {
									addr_code = jsonObjInfo.getString("addr_code");
								}
								if (!jsonObjInfo.isNull("orderTime")) {
									orderTime = jsonObjInfo.getString("orderTime");
								}
								if (!jsonObjInfo.isNull("orderStatus")) {
									orderStatus = jsonObjInfo.getInt("orderStatus");
								}
								if (!jsonObjInfo.isNull("mail_com")) {
									mail_com = jsonObjInfo.getString("mail_com");
								}
								if (!jsonObjInfo.isNull("mail_num")) {
									mail_num = jsonObjInfo.getString("mail_num");
								}
								// mailcomnum is read on its own, apart from mail_com and mail_num,
								// and all three are put into the Bundle.
								if (!jsonObjInfo.isNull("mailcomnum")) {
									mailcomnum = jsonObjInfo.getString("mailcomnum");
								}
							}
							break;
						default:
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}

				}
				// Built whenever the outer text parses, even with no QueryOut, so callers get
				// either null (parse error) or a Bundle whose fields may all be defaults.
				bundle = new Bundle();
				bundle.putInt("cid", cid);
				bundle.putInt("cardType", cardType);
				bundle.putString("cardName", cardName);
				bundle.putString("carpicUrl", carpicUrl);
				bundle.putString("receiverName", receiverName);
				bundle.putString("receiverPhone", receiverPhone);
				bundle.putString("addr_prov", addr_prov);
				bundle.putString("addr_city", addr_city);
				bundle.putString("addr_zone", addr_zone);
				bundle.putString("addr", addr);
				bundle.putString("addr_code", addr_code);
				bundle.putString("orderTime", orderTime);
				bundle.putInt("orderStatus", orderStatus);
				bundle.putString("mail_com", mail_com);
				bundle.putString("mail_num", mail_num);
				bundle.putString("mailcomnum", mailcomnum);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 用户修改地址的结果
	 */
	public static int analyNormalResult(String string) throws BaseException {
		LogUtils.w(TAG, "analyModifyAddressResult|" + string);
		JSONObject jsonObj;
		// Returns the raw OK code unchanged. -1 is the result when parsing fails or QueryOut or OK
		// is absent, and it differs from the success code 0 used across this class.
		int ok = -1;
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut")) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						ok = jsonObjOut.getInt("OK");

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ok;

	}

	/**
	 * 解析用户卡种协议的结果
	 */
	public static String analyGetCardProtocolResult(String string) throws BaseException {
		JSONObject jsonObj;
		String res = "";
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut")) {
					if (jsonObj.getString("QueryOut") != null) {

						JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
						// Logged at verbose level only, as a trace that the wrapper parsed.
						LogUtils.v(TAG, "OK的测试");
						if (!jsonObjOut.isNull("OK")) {
							int ok = jsonObjOut.getInt("OK");
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							switch (ok) {
							case 0:
								if (!jsonObjOut.isNull("Info")) {
									JSONObject js = new JSONObject(jsonObjOut.getString("Info"));
									// Unlike the other fields in this class, "protocol_content" is
									// read without an isNull guard. If it is missing, getString
									// throws, the catch below handles it, and the result stays "".
									res = js.getString("protocol_content");
									LogUtils.w(TAG, "protocol_content|" + js.getString("protocol_content"));

								}
								break;
							default:

								LogUtils.w(TAG, "SoapResultCode|" + ok);
								break;
							}
						}

					}
				} else {
					// Reached only when QueryOut is absent or JSON null. The method then returns
					// the empty string.
					LogUtils.v(TAG, "返回失败");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.e(TAG, "CardProtocol|" + res);
		return res;
	}

	/**
	 * 获取卡种的结果
	 */
	public static ArrayList<CardChoose> getCardStyleResult(String string) throws BaseException {
		JSONObject jsonObj;
		// The list is created before parsing, so the method never returns null. Cards added before
		// an exception stay in the result.
		ArrayList<CardChoose> cardchoose = new ArrayList<CardChoose>();
		try {
			jsonObj = new JSONObject(string);

			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut") && jsonObj.getString("QueryOut") != null) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						switch (ok) {
						case 0:
							// getString throws if "List" is absent, and get("Info") below throws
							// if Info is absent. Either case lands in the catch and yields an
							// empty list.
							if (jsonObjOut.getString("List") != null) {
								JSONObject jsonObjList = new JSONObject(jsonObjOut.getString("List"));
								Object object = jsonObjList.get("Info");
								if (object != null && object.toString().length() > 0) {
									// "Info" is either a single object or an array of objects, nested
									// or as a string holding JSON, so it is read from its text.
									char firstChar = object.toString().charAt(0);
									if (firstChar == '{') {
										JSONObject objinfo = new JSONObject(object.toString());
										// Missing card fields default to 0 for ints and null for
										// strings. The arguments go to CardChoose in the order
										// type, url, name, id.
										int type = 0;
										String url = null;
										String name = null;
										int id = 0;
										if (!objinfo.isNull("card_type")) {
											type = objinfo.getInt("card_type");
										}
										if (!objinfo.isNull("card_id")) {
											id = objinfo.getInt("card_id");
										}
										if (!objinfo.isNull("card_name")) {
											name = objinfo.getString("card_name");
										}
										if (!objinfo.isNull("card_url")) {
											url = objinfo.getString("card_url");
										}
										CardChoose cchoose = new CardChoose(type, url, name, id);
										cardchoose.add(cchoose);
									} else if (firstChar == '[') {
										// Each element must be an object. For example, in an array
										// of three where the second element is a number,
										// getJSONObject throws at index 1 and the list keeps only
										// the first card.
										JSONArray arrayinfo = new JSONArray(object.toString());
										if (arrayinfo != null && arrayinfo.length() > 0) {
											// Cards are added in array order. Info text starting
											// with any character other than '{' or '[' adds
											// nothing and leaves the list empty.
											for (int i = 0; i < arrayinfo.length(); i++) {
												JSONObject groupObj = arrayinfo.getJSONObject(i);
												int type = 0;
												String url = null;
												String name = null;
												int id = 0;
												if (!groupObj.isNull("card_type")) {
													type = groupObj.getInt("card_type");
												}
												if (!groupObj.isNull("card_id")) {
													id = groupObj.getInt("card_id");
												}
												if (!groupObj.isNull("card_name")) {
													name = groupObj.getString("card_name");
												}
												if (!groupObj.isNull("card_url")) {
													url = groupObj.getString("card_url");
												}
												CardChoose cchoose = new CardChoose(type, url, name, id);
												cardchoose.add(cchoose);
											}

										}
									}

								}
							}

							break;
						default:

							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.e(TAG, "CardStyle|完成");
		return cardchoose;
	}

	/**
	 * 申领订单的结果
	 */
	public static int getApplyOrderResult(String string) throws BaseException {
		JSONObject jsonObj;
		// Both start at 1, so a parse failure or a missing QueryOut or OK returns 1, not the
		// success code 0.
		int res = 1;
		int ok = 1;
		try {
			jsonObj = new JSONObject(string);

			if (jsonObj != null) {

				if (!jsonObj.isNull("QueryOut") && jsonObj.getString("QueryOut") != null) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						ok = jsonObjOut.getInt("OK");
						LogUtils.w(TAG, "SoapResultCode|" + ok);
						switch (ok) {
						case 0:
							if (!jsonObjOut.isNull("ErrorInfo")) {
								// ErrorInfo is only stored in res and logged. The method returns
								// ok, so this value never reaches the caller.
								res = jsonObjOut.getInt("ErrorInfo");
								LogUtils.w(TAG, "ErrorInfo|" + jsonObjOut.getInt("ErrorInfo"));
							}
							break;
						default:

							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.e(TAG, "ApplyOrder|" + res);
		// The result is the OK code itself: 0 on success, the server's nonzero code otherwise, or
		// 1 when it could not be read.
		return ok;
	}

	/**
	 * 获取是否报课的结果
	 */
	public static int analyGetIsLiveSignupResult(String string) throws BaseException {
		JSONObject jsonObj;
		// Stays -1 when parsing fails, QueryOut or OK is absent, OK is nonzero, or "existInfo" is
		// missing. Otherwise the result is the integer in "existInfo".
		int res = -1;
		try {
			jsonObj = new JSONObject(string);
			if (jsonObj != null) {
				if (!jsonObj.isNull("QueryOut") && jsonObj.getString("QueryOut") != null) {
					JSONObject jsonObjOut = new JSONObject(jsonObj.getString("QueryOut"));
					if (!jsonObjOut.isNull("OK")) {
						int ok = jsonObjOut.getInt("OK");
						LogUtils.w(TAG, "SoapResultCode|" + ok);
						switch (ok) {
						case 0:
							if (!jsonObjOut.isNull("existInfo")) {
								res = jsonObjOut.getInt("existInfo");
								// The value is logged under the "ErrorInfo" label, although it
								// comes from "existInfo".
								LogUtils.w(TAG, "ErrorInfo|" + jsonObjOut.getInt("existInfo"));
							}
							break;
						default:
							LogUtils.w(TAG, "SoapResultCode|" + ok);
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Logged on every path, so the log always shows -1 or the existInfo value that was
		// returned.
		LogUtils.e(TAG, "GetIsLiveSignup|" + res);
		return res;
	}

}
