/*
 * Turns JSON replies from the club server into Bundles, model lists, booleans and counts. Most
 * parsers first pass the raw text to getResultObject, which unwraps the envelope. A non-null
 * "status" of "0" yields the nested "result" object, and a reply with no status but an
 * "error_code" is raised as BaseException. Any other shape yields null. Parsers then read their
 * fields, mostly behind isNull checks that default to 0 or null, and JSONException is printed and
 * swallowed, so bad data shows up as null, false, 0 or a short list. getResultArray handles the
 * one array-shaped reply, and analysisGetAppVersion parses without the envelope.
 */
package com.galrazo.carclub.elgg;

import android.os.Bundle;
import android.text.TextUtils;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.model.AppVersion;
import com.galrazo.carclub.model.CarBrand;
import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.model.CarModel;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElggResultHandle {

	/**
	 * getCanonicalName gives the fully qualified class name, so log lines that use TAG carry the
	 * package path. Several methods log under their own method name instead.
	 */
	private static final String TAG = ElggResultHandle.class.getCanonicalName();

	/** Like analysisNormalResult; an error_code reply gives false. */
	public static boolean analysisSendPasswdResult(String response) {
		try {
			return analysisNormalResult(response);
		} catch (BaseException e) {
			e.printStackTrace();
			// The stack trace is the only record of the server's error code and message. The
			// caller sees the same false as for a reply whose success is not 1.
			return false;
		}
	}

	public static int analysisSendActiovationCode(String respose) {
		return 0;

	}

	/**
	 * Copies the seven string fields of a login result into a Bundle under the same key names.
	 * Each field is optional: a missing or JSON-null field is stored as a null string, so callers
	 * must null-check every value. The method returns null when getResultObject returns null, for
	 * example on a non-"0" status or unparsable text.
	 */
	public static Bundle analysisElggLoginResult(String json) throws BaseException {
		LogUtils.w(TAG, "analysisElggLoginResult()" + json);
		Bundle bundle = null;
		String auth_token = null;
		String expires = null;
		String uid = null;
		String eid = null;
		String mqtt_ip = null;
		String offline_ip = null;
		String update_ip = null;
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				if (!result.isNull("auth_token")) {
					auth_token = result.getString("auth_token");
				}
				if (!result.isNull("expires")) {
					expires = result.getString("expires");
				}
				if (!result.isNull("uid")) {
					uid = result.getString("uid");
				}
				if (!result.isNull("eid")) {
					eid = result.getString("eid");
				}
				if (!result.isNull("mqtt_ip")) {
					mqtt_ip = result.getString("mqtt_ip");
				}
				if (!result.isNull("offline_ip")) {
					offline_ip = result.getString("offline_ip");
				}
				if (!result.isNull("update_ip")) {
					update_ip = result.getString("update_ip");
				}
				// The Bundle is created only once a result object exists, which is what lets a
				// null return mark an unusable reply. A result of {} still yields a Bundle whose
				// seven values are all null.
				bundle = new Bundle();
				bundle.putString("auth_token", auth_token);
				bundle.putString("expires", expires);
				bundle.putString("uid", uid);
				bundle.putString("eid", eid);
				bundle.putString("mqtt_ip", mqtt_ip);
				bundle.putString("offline_ip", offline_ip);
				bundle.putString("update_ip", update_ip);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * A result without success, or with success null, gives a Bundle holding success 0, the same
	 * as an explicit 0. A success that cannot be read as an integer throws JSONException before
	 * the Bundle exists, so the method returns null, as it does for a missing result.
	 */
	public static Bundle analysisRegister(String json) throws BaseException {
		LogUtils.w(TAG, "analysisRegister()" + json);
		Bundle bundle = null;
		int success = 0;
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				if (!result.isNull("success")) {
					success = result.getInt("success");
				}
				bundle = new Bundle();
				bundle.putInt("success", success);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Unlike the list parsers, every field of the activity detail is required, and each getInt or
	 * getString on a missing key throws JSONException, which is caught below. Because the Bundle
	 * is built only after the last read, one absent field, such as a reply lacking collect_status,
	 * makes the whole method return null rather than a partly filled Bundle.
	 */
	public static Bundle analysisElggActiveDetailResult(String json) throws BaseException {
		Bundle bundle = null;
		int guid = 0;
		String title = null;
		String description = null;
		int create_time = 0;
		int signup_start_time = 0;
		int signup_end_time = 0;
		int activity_start_time = 0;
		int activity_end_time = 0;
		int joined_number = 0;
		int collected_number = 0;
		int browsed_number = 0;
		String car_type = null;
		int status = 0;
		String tags = null;
		int max_number = 0;
		String city = null;
		String place = null;
		int money = 0;

		int top = 0;
		String pic = null;
		String share_url = null;
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				guid = result.getInt("guid");
				title = result.getString("title");
				description = result.getString("description");
				create_time = result.getInt("create_time");
				signup_start_time = result.getInt("signup_start_time");
				signup_end_time = result.getInt("signup_end_time");
				activity_start_time = result.getInt("activity_start_time");
				activity_end_time = result.getInt("activity_end_time");
				joined_number = result.getInt("joined_number");
				collected_number = result.getInt("collected_number");
				browsed_number = result.getInt("browsed_number");
				car_type = result.getString("car_type");

				status = result.getInt("status");
				tags = result.getString("tags");
				max_number = result.getInt("max_number");
				city = result.getString("city");
				place = result.getString("place");
				money = result.getInt("money");
				top = result.getInt("top");
				pic = result.getString("pic");
				share_url = result.getString("share_url");
				// join_status and collect_status go straight into locals declared here. They are
				// as required as every field above.
				int join_status = result.getInt("join_status");
				int collect_status = result.getInt("collect_status");

				bundle = new Bundle();
				bundle.putInt("guid", guid);
				bundle.putString("title", title);
				bundle.putString("description", description);
				bundle.putInt("create_time", create_time);
				bundle.putInt("signup_start_time", signup_start_time);
				bundle.putInt("signup_end_time", signup_end_time);
				bundle.putInt("activity_start_time", activity_start_time);
				bundle.putInt("activity_end_time", activity_end_time);
				bundle.putInt("joined_number", joined_number);
				bundle.putInt("collected_number", collected_number);
				bundle.putInt("browsed_number", browsed_number);
				bundle.putString("car_type", car_type);

				bundle.putInt("status", status);
				bundle.putString("tags", tags);
				bundle.putInt("max_number", max_number);
				bundle.putString("city", city);
				bundle.putString("place", place);
				bundle.putInt("money", money);
				bundle.putInt("top", top);
				bundle.putString("pic", pic);
				bundle.putString("share_url", share_url);
				bundle.putInt("join_status", join_status);
				bundle.putInt("collect_status", collect_status);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Parses a detail reply whose fields, like those of the activity detail, are all required, so
	 * a single missing key leaves the Bundle null. The Bundle keys repeat the JSON keys, so
	 * browsed_number and abstract reach the caller unchanged.
	 */
	public static Bundle analysisElggInfoDetailResult(String json) throws BaseException {
		Bundle bundle = null;

		int guid = 0;
		String title = null;
		String description = null;
		int create_time = 0;
		String abstracts = null;
		String tags = null;
		int browse = 0;
		int top = 0;
		String pic = null;
		String share_url = null;

		try {
			JSONObject result = getResultObject(json);

			if (result != null) {
				guid = result.getInt("guid");
				title = result.getString("title");
				description = result.getString("description");
				create_time = result.getInt("create_time");
				// The JSON key is "abstract", a reserved word in Java, so the local is named
				// abstracts while the Bundle keeps the original key.
				abstracts = result.getString("abstract");
				tags = result.getString("tags");
				browse = result.getInt("browsed_number");
				top = result.getInt("top");
				pic = result.getString("pic");
				share_url = result.getString("share_url");

				bundle = new Bundle();
				bundle.putInt("guid", guid);
				bundle.putString("title", title);
				bundle.putString("description", description);
				bundle.putInt("create_time", create_time);
				bundle.putString("abstract", abstracts);
				bundle.putString("tags", tags);
				bundle.putInt("browsed_number", browse);
				bundle.putInt("top", top);
				bundle.putString("pic", pic);
				bundle.putString("share_url", share_url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Builds one Contacts per element of the result's info array, with each field optional and
	 * defaulting to null. This method catches Exception, so a failure part-way, such as an element
	 * that is not an object, is printed and the contacts already added are returned. A missing
	 * info array makes getJSONArray throw at once, which gives an empty list.
	 */
	public static ArrayList<Contacts> analysisElggRadioHostInfoResult(String json) {
		ArrayList<Contacts> radioList = new ArrayList<Contacts>();
		LogUtils.w(TAG, "analysisElggRadioHostInfoResult()" + json);
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("info");
				if (info != null && info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject radioObj = info.getJSONObject(i);
						String uid = null;
						String nickname = null;
						String signature = null;
						String avator_url = null;
						String gender = null;
						String birthday = null;
						String phone_number = null;
						String interest = null;

						if (!radioObj.isNull("uid")) {
							uid = radioObj.getString("uid");
						}
						if (!radioObj.isNull("nickname")) {
							nickname = radioObj.getString("nickname");
						}
						if (!radioObj.isNull("signature")) {
							signature = radioObj.getString("signature");
						}
						if (!radioObj.isNull("avator_url")) {
							avator_url = radioObj.getString("avator_url");
						}
						if (!radioObj.isNull("gender")) {
							gender = radioObj.getString("gender");
						}
						// The reply's age field is carried in the local named birthday and passed
						// to Contacts in that position.
						if (!radioObj.isNull("age")) {
							birthday = radioObj.getString("age");
						}
						if (!radioObj.isNull("phone_number")) {
							phone_number = radioObj.getString("phone_number");
						}
						if (!radioObj.isNull("interest")) {
							interest = radioObj.getString("interest");
						}
						// The constructor takes phone_number before the age value and gender after
						// it, not in reading order. The positions given null and 0L are not filled
						// from this reply.
						Contacts radioHost = new Contacts(uid, nickname, signature, avator_url, phone_number, birthday,
								gender, null, interest, null, null, 0L);
						radioList.add(radioHost);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return radioList;
	}

	/**
	 * Reads an optional profile into a Bundle and renames several keys on the way: nickname
	 * becomes name, age becomes birthday, car_type becomes carbranch, car_number becomes
	 * carnumber, and car_time becomes the long carbuytime, which stays 0 when absent. Exceptions
	 * inside the try are printed and give null, because the Bundle is created only after every
	 * read.
	 */
	@SuppressWarnings("unused")
	public static Bundle analysisElggPersonalInfoResult(String json) {
		Bundle bundle = null;
		LogUtils.w(TAG, "analysisElggPersonalInfoResult()" + json);
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				String name = null;
				String phone = null;
				String signature = null;
				String avator_url = null;
				String birthday = null;
				String gender = null;
				String job = null;
				String interest = null;
				String carbranch = null;
				String carnumber = null;
				long carbuytime = 0;
				if (!result.isNull("nickname")) {
					name = result.getString("nickname");
				}
				// name + "" makes a missing nickname log as the text null instead of handing the
				// logger a null message.
				LogUtils.e("nicknameelgg", name + "");
				if (!result.isNull("signature")) {
					signature = result.getString("signature");
				}
				if (!result.isNull("avator_url")) {
					avator_url = result.getString("avator_url");
				}
				if (!result.isNull("age")) {
					birthday = result.getString("age");
				}
				if (!result.isNull("gender")) {
					gender = result.getString("gender");
				}
				if (!result.isNull("job")) {
					job = result.getString("job");
				}
				if (!result.isNull("interest")) {
					interest = result.getString("interest");
				}
				if (!result.isNull("car_type")) {
					carbranch = result.getString("car_type");
				}
				if (!result.isNull("car_number")) {
					carnumber = result.getString("car_number");
				}
				if (!result.isNull("car_time")) {
					// car_time is read with getLong, so a value beyond the int range survives.
					// Every other profile field is read as text.
					carbuytime = result.getLong("car_time");
				}
				if (!result.isNull("phone_number")) {
					phone = result.getString("phone_number");
				}
				bundle = new Bundle();
				bundle.putString("name", name);
				bundle.putString("signature", signature);
				bundle.putString("avator_url", avator_url);
				bundle.putString("gender", gender);
				bundle.putString("birthday", birthday);
				bundle.putString("job", job);
				bundle.putString("interest", interest);
				bundle.putString("carbranch", carbranch);
				bundle.putString("carnumber", carnumber);
				bundle.putLong("carbuytime", carbuytime);
				bundle.putString("phone_number", phone);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;

	}

	/**
	 * Returns true when success is 1 and false for any other integer, so success 2 gives false. A
	 * null result, or a result without success, is raised as a no-argument BaseException instead
	 * of returning false.
	 */
	public static boolean analysisUpdateUser(String json) throws BaseException {
		boolean res = false;
		try {
			JSONObject result = getResultObject(json);
			if (result != null && !result.isNull("success")) {
				res = result.getInt("success") == 1;
			} else {
				throw new BaseException();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Unwraps an array-shaped result with getResultArray and returns the first string of
	 * result[0].data.jpegphoto. For {"status":"0","result":[{"data":{"jpegphoto":["p"]}}]} the
	 * icon is "p". An empty result array, a missing data or jpegphoto, or an empty jpegphoto array
	 * each give null.
	 */
	public static String getUserIconResult(String json) throws BaseException {
		String userIcon = null;
		LogUtils.w(TAG, "getUserIconResult()" + json);

		try {
			JSONArray resultArr = getResultArray(json);
			if (resultArr != null && resultArr.length() > 0) {
				JSONObject result = resultArr.getJSONObject(0);
				if (!result.isNull("data")) {
					JSONObject data = result.getJSONObject("data");
					if (!data.isNull("jpegphoto")) {
						JSONArray photo = data.getJSONArray("jpegphoto");
						userIcon = getStringFromJsonArray(photo);

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userIcon;
	}

	/**
	 * Returns element 0 as text, or null for an empty array, and ignores any later elements.
	 * getJSONArray at the call site throws rather than returning null, so the array here is never
	 * null.
	 */
	private static String getStringFromJsonArray(JSONArray jsonArr) throws JSONException {
		String str = null;
		if (jsonArr.length() > 0)
			str = jsonArr.getString(0);
		return str;
	}

	/**
	 * Maps each element of the result's info array to a CarBrand, with typeid defaulting to 0 and
	 * the text fields to null. A missing info key makes getJSONArray throw, which is caught and
	 * leaves the list empty. A failure on element k keeps elements 0 to k-1, and the list is never
	 * null.
	 */
	public static ArrayList<CarBrand> getCarBrandsFromResult(String json) throws BaseException {
		ArrayList<CarBrand> brandList = new ArrayList<CarBrand>();
		LogUtils.w(TAG, "getCarBrandsFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("info");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int typeid = 0;
						String cartype = null;
						String carlogo = null;
						String shortname = null;

						if (!groupObj.isNull("typeid")) {
							typeid = groupObj.getInt("typeid");
						}
						if (!groupObj.isNull("cartype")) {
							cartype = groupObj.getString("cartype");
						}
						if (!groupObj.isNull("carlogo")) {
							carlogo = groupObj.getString("carlogo");
						}
						if (!groupObj.isNull("shortname")) {
							shortname = groupObj.getString("shortname");
						}

						CarBrand brand = new CarBrand(typeid, cartype, carlogo, shortname);
						brandList.add(brand);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return brandList;
	}

	/**
	 * Follows the brand parser's pattern to build a CarModel from childtypeid, parentname,
	 * typename and carfactory. The same empty-list and partial-list rules apply.
	 */
	public static ArrayList<CarModel> getCarModelsFromResult(String json) throws BaseException {
		ArrayList<CarModel> modelList = new ArrayList<CarModel>();
		LogUtils.w(TAG, "getCarBrandsFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("info");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int childtypeid = 0;
						String parentname = null;
						String typename = null;
						String carfactory = null;
						if (!groupObj.isNull("childtypeid")) {
							childtypeid = groupObj.getInt("childtypeid");
						}
						if (!groupObj.isNull("parentname")) {
							parentname = groupObj.getString("parentname");
						}
						if (!groupObj.isNull("typename")) {
							typename = groupObj.getString("typename");
						}
						if (!groupObj.isNull("carfactory")) {
							carfactory = groupObj.getString("carfactory");
						}

						CarModel model = new CarModel(childtypeid, parentname, typename, carfactory);
						modelList.add(model);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return modelList;
	}

	/**
	 * Builds one ClubPost per element of the result's infos array, which is plural here, unlike
	 * the info array the car and activity parsers read. All fields are optional, and the author
	 * details come from a nested owner object.
	 */
	public static ArrayList<ClubPost> getPostListFromResult(String json) throws BaseException {
		ArrayList<ClubPost> postList = new ArrayList<ClubPost>();
		LogUtils.w(TAG, "getPostListFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("infos");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int guid = 0;
						String nickname = null;
						String uid = null;
						String avatar = null;
						int time_created = 0;
						String description = null;
						int comment_count = 0;
						int recommend_count = 0;
						String audio = null;
						int audio_len = 0;
						String pic = null;
						String pic_small = null;
						String pic_medium = null;
						String sharelink = null;

						if (!groupObj.isNull("guid")) {
							guid = groupObj.getInt("guid");
						}
						// When owner is absent or null, nickname, uid and avatar all stay null. An
						// owner that is present but is not an object throws, which ends the loop
						// and keeps only the posts already added.
						if (!groupObj.isNull("owner")) {
							JSONObject owner = groupObj.getJSONObject("owner");
							if (!owner.isNull("nickname")) {
								nickname = owner.getString("nickname");
							}
							if (!owner.isNull("uid")) {
								uid = owner.getString("uid");
							}
							if (!owner.isNull("avatar_url")) {
								avatar = owner.getString("avatar_url");
							}
						}
						if (!groupObj.isNull("time_created")) {
							time_created = groupObj.getInt("time_created");
						}
						if (!groupObj.isNull("description")) {
							description = groupObj.getString("description");
						}
						if (!groupObj.isNull("commentcount")) {
							comment_count = groupObj.getInt("commentcount");
						}
						if (!groupObj.isNull("recommendcount")) {
							recommend_count = groupObj.getInt("recommendcount");
						}
						if (!groupObj.isNull("audio")) {
							audio = groupObj.getString("audio");
						}
						if (!groupObj.isNull("audiolen")) {
							audio_len = groupObj.getInt("audiolen");
						}
						if (!groupObj.isNull("picmaster")) {
							pic = groupObj.getString("picmaster");
						}
						if (!groupObj.isNull("picsmall")) {
							pic_small = groupObj.getString("picsmall");
						}
						// Keys are matched exactly, so picmediu must stay as written for
						// pic_medium to be filled. Any other key reads as absent and leaves the
						// field null.
						if (!groupObj.isNull("picmediu")) {
							pic_medium = groupObj.getString("picmediu");
						}
						if (!groupObj.isNull("sharelink")) {
							sharelink = groupObj.getString("sharelink");
						}

						ClubPost post = new ClubPost(guid, nickname, uid, avatar, time_created, description,
								comment_count, recommend_count, audio, audio_len, pic, pic_small, pic_medium, sharelink);
						postList.add(post);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postList;
	}

	/**
	 * Returns a Bundle with success and recommendcount, or null when there is no result or no
	 * success field. recommendcount is read only when success is 1, so
	 * {"success":0,"recommendcount":7} gives success 0 with count 0, and {"success":1} with no
	 * count gives 1 and 0.
	 */
	public static Bundle analysisPraiseResult(String json) throws BaseException {
		Bundle bundle = null;
		LogUtils.e("analysisPraiseResult", "||" + json);
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				int recommendcount = 0;
				if (!result.isNull("success")) {
					int success = result.getInt("success");
					if (success == 1 && !result.isNull("recommendcount")) {
						recommendcount = result.getInt("recommendcount");
					}
					bundle = new Bundle();
					bundle.putInt("success", success);
					bundle.putInt("recommendcount", recommendcount);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Returns success together with the ap and score values, or null when there is no result or no
	 * success field. For any success other than 1, ap and score stay 0.
	 */
	public static Bundle analysisScoreResult(String json) throws BaseException {
		LogUtils.e("analysisScoreResult", "||" + json);
		Bundle bundle = null;
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				int ap = 0;
				int score = 0;
				if (!result.isNull("success")) {
					int success = result.getInt("success");
					if (success == 1 && !result.isNull("info")) {
						// info is fetched as text and parsed a second time into its own
						// JSONObject, so it must hold JSON object text. If that parse fails, the
						// JSONException skips the Bundle and the method returns null. Inside info,
						// ap and score are each optional.
						JSONObject objScore = new JSONObject(result.getString("info"));
						if (!objScore.isNull("ap"))
							ap = objScore.getInt("ap");
						if (!objScore.isNull("score"))
							score = objScore.getInt("score");
					}
					bundle = new Bundle();
					bundle.putInt("success", success);
					bundle.putInt("ap", ap);
					bundle.putInt("score", score);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Serves as the shared yes/no check and returns true only when the result carries success
	 * equal to 1. A null result, a missing success or any other value gives false, and an
	 * unreadable success is printed and also gives false. An error_code reply raises BaseException
	 * inside getResultObject.
	 */
	public static boolean analysisNormalResult(String json) throws BaseException {
		boolean res = false;
		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				if (!result.isNull("success")) {
					res = result.getInt("success") == 1;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Packs one post and its comments into a Bundle under the keys post and comm. The Bundle is
	 * created before parsing, so the method never returns null. A missing result, or a
	 * JSONException anywhere, yields an empty Bundle with neither key, because both puts happen
	 * after all parsing.
	 */
	public static Bundle getPostDetailFromResult(String json) throws BaseException {
		Bundle bundle = new Bundle();
		LogUtils.w(TAG, "getPostDetailFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				int guid = 0;
				String nickname = null;
				String uid = null;
				String avatar = null;
				int time_created = 0;
				String description = null;
				int comment_count = 0;
				int recommend_count = 0;
				String audio = null;
				int audio_len = 0;
				String pic = null;
				String pic_small = null;
				String pic_medium = null;
				String sharelink = null;
				ArrayList<ClubPostComment> commList = new ArrayList<ClubPostComment>();

				if (!result.isNull("guid")) {
					guid = result.getInt("guid");
				}
				if (!result.isNull("owner")) {
					JSONObject owner = result.getJSONObject("owner");
					if (!owner.isNull("nickname")) {
						nickname = owner.getString("nickname");
					}
					if (!owner.isNull("uid")) {
						uid = owner.getString("uid");
					}
					if (!owner.isNull("avatar_url")) {
						avatar = owner.getString("avatar_url");
					}
				}
				if (!result.isNull("time_created")) {
					time_created = result.getInt("time_created");
				}
				if (!result.isNull("description")) {
					description = result.getString("description");
				}
				if (!result.isNull("commentcount")) {
					comment_count = result.getInt("commentcount");
				}
				if (!result.isNull("recommendcount")) {
					recommend_count = result.getInt("recommendcount");
				}
				if (!result.isNull("audio")) {
					audio = result.getString("audio");
				}
				if (!result.isNull("audiolen")) {
					audio_len = result.getInt("audiolen");
				}
				if (!result.isNull("picmaster")) {
					pic = result.getString("picmaster");
				}
				if (!result.isNull("picsmall")) {
					pic_small = result.getString("picsmall");
				}
				if (!result.isNull("picmediu")) {
					pic_medium = result.getString("picmediu");
				}
				if (!result.isNull("sharelink")) {
					sharelink = result.getString("sharelink");
				}

				// The post's commentcount is taken from the reply as is and does not depend on how
				// many comment elements follow.
				ClubPost post = new ClubPost(guid, nickname, uid, avatar, time_created, description, comment_count,
						recommend_count, audio, audio_len, pic, pic_small, pic_medium, sharelink);

				// Comments sit one level deeper than in the comment-list reply, at
				// result.comments.infos. Without comments, the post is still stored with an empty
				// comm list. A comments object that lacks infos throws, and the post is discarded
				// along with it.
				if (!result.isNull("comments")) {
					JSONObject comments = result.getJSONObject("comments");
					JSONArray info = comments.getJSONArray("infos");
					if (info != null && info.length() > 0) {
						for (int i = 0; i < info.length(); i++) {
							JSONObject groupObj = info.getJSONObject(i);
							int commid = 0;
							String comm_nickname = null;
							String comm_uid = null;
							String comm_avatar = null;
							int comm_time_created = 0;
							String comm = null;
							int comm_posterid = 0;
							String comm_description = null;

							if (!groupObj.isNull("commid")) {
								commid = groupObj.getInt("commid");
							}
							if (!groupObj.isNull("owner")) {
								JSONObject owner = groupObj.getJSONObject("owner");
								if (!owner.isNull("nickname")) {
									comm_nickname = owner.getString("nickname");
								}
								if (!owner.isNull("uid")) {
									comm_uid = owner.getString("uid");
								}
								if (!owner.isNull("avatar_url")) {
									comm_avatar = owner.getString("avatar_url");
								}
							}
							if (!groupObj.isNull("time_created")) {
								comm_time_created = groupObj.getInt("time_created");
							}
							if (!groupObj.isNull("comment")) {
								comm = groupObj.getString("comment");
							}
							if (!groupObj.isNull("posterid")) {
								comm_posterid = groupObj.getInt("posterid");
							}
							if (!groupObj.isNull("description")) {
								comm_description = groupObj.getString("description");
							}

							ClubPostComment comment = new ClubPostComment(commid, comm_time_created, comm,
									comm_posterid, comm_nickname, comm_uid, comm_avatar, comm_description);
							commList.add(comment);
						}
					}
				}
				bundle.putParcelable("post", post);
				bundle.putParcelableArrayList("comm", commList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Reads a page of comments from the result's infos array into ClubPostComment objects, taking
	 * each commenter from a nested owner object. Every field is optional. The list is never null,
	 * but it may be empty or stop at the first element that fails to parse.
	 */
	public static ArrayList<ClubPostComment> getPostCommentListFromResult(String json) throws BaseException {
		ArrayList<ClubPostComment> commList = new ArrayList<ClubPostComment>();
		LogUtils.w(TAG, "getPostCommentListFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("infos");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int commid = 0;
						String nickname = null;
						String uid = null;
						String avatar = null;
						int time_created = 0;
						String comment = null;
						int posterid = 0;
						String description = null;

						if (!groupObj.isNull("commid")) {
							commid = groupObj.getInt("commid");
						}
						if (!groupObj.isNull("owner")) {
							JSONObject owner = groupObj.getJSONObject("owner");
							if (!owner.isNull("nickname")) {
								nickname = owner.getString("nickname");
							}
							if (!owner.isNull("uid")) {
								uid = owner.getString("uid");
							}
							if (!owner.isNull("avatar_url")) {
								avatar = owner.getString("avatar_url");
							}
						}
						if (!groupObj.isNull("time_created")) {
							time_created = groupObj.getInt("time_created");
						}
						if (!groupObj.isNull("comment")) {
							comment = groupObj.getString("comment");
						}
						if (!groupObj.isNull("posterid")) {
							posterid = groupObj.getInt("posterid");
						}
						if (!groupObj.isNull("description")) {
							description = groupObj.getString("description");
						}

						// The constructor expects time_created and comment before posterid and the
						// owner fields, which is not the reading order.
						ClubPostComment comm = new ClubPostComment(commid, time_created, comment, posterid, nickname,
								uid, avatar, description);

						commList.add(comm);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commList;
	}

	/**
	 * Returns the result's count, or 0 when the result or count is missing or cannot be read.
	 */
	public static int analysisGetUnreadPostResult(String json) throws BaseException {
		LogUtils.e("analysisGetUnreadPostResult", "||" + json);
		int count = 0;
		try {
			JSONObject reslut = getResultObject(json);
			if (reslut != null) {
				if (!reslut.isNull("count")) {
					count = reslut.getInt("count");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Applies the unread-post counting rule to the unread-comment reply.
	 */
	public static int analysisGetUnreadCommentResult(String json) throws BaseException {
		LogUtils.e("analysisGetUnreadCommentResult", "||" + json);
		int count = 0;
		try {
			JSONObject reslut = getResultObject(json);
			if (reslut != null) {
				if (!reslut.isNull("count")) {
					count = reslut.getInt("count");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * This response does not use the status envelope. Only the text from the first '{' through the
	 * last '}' is parsed, so surrounding characters are tolerated. For x{"a":1}y, startIndex is 1,
	 * lastIndex is 7 + 1 = 8, and substring(1, 8) gives {"a":1}. version, description, apk_url and
	 * force are all required, and a missing one logs and returns null. Null or empty input, or
	 * text without a '{' (an error page), returns null.
	 */
	public static AppVersion analysisGetAppVersion(String json) throws BaseException {
		LogUtils.w("analysisGetAppVersion", json);
		AppVersion appVersion = null;
		try {
			if (!TextUtils.isEmpty(json) && json.contains("{")) {
				int startIndex = json.indexOf("{");
				int lastIndex = json.lastIndexOf("}") + 1;

				String str = json.substring(startIndex, lastIndex);
				JSONObject result = new JSONObject(str);
				if (result != null) {
					int version = result.getInt("version");
					String description = result.getString("description");
					String apkUrl = result.getString("apk_url");
					int forceupdate = result.getInt("force");
					// AppVersion takes the URL before the description, the reverse of the order in
					// which they are read.
					appVersion = new AppVersion(version, apkUrl, description, forceupdate);
				} else {
					throw new BaseException();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	/**
	 * Applies the same envelope rules as getResultObject and differs only in its log tag. A status
	 * of "0" with a result object returns that object, no status with error_code throws, and
	 * anything else, including unparsable text, returns null.
	 */
	public static JSONObject getInfoObject(String json) throws BaseException {
		LogUtils.w("getInfoObject", json + "");
		JSONObject result = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					if (!jsonObj.isNull("status")) {
						if (jsonObj.getString("status").equals("0")) {
							if (!jsonObj.isNull("result")) {
								result = jsonObj.getJSONObject("result");
							}
						}
					} else if (!jsonObj.isNull("error_code")) {
						if (!jsonObj.isNull("error")) {
							// The two-argument form keeps the server's error message, and when
							// error is absent only the code is passed. A non-integer error_code
							// makes getInt throw JSONException, which the catch turns into a null
							// result.
							throw new BaseException(jsonObj.getInt("error_code"), jsonObj.getString("error"));
						} else {
							throw new BaseException(jsonObj.getInt("error_code"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Unwraps the envelope for nearly every parser in this class. Null text is logged as the word
	 * null and returns null. status is compared as text with "0", so any other status gives null
	 * even when a result is present. For {"status":"0","result":{"count":3}} the returned object
	 * holds count 3.
	 */
	public static JSONObject getResultObject(String json) throws BaseException {
		LogUtils.w("getResultObject", json + "");
		JSONObject result = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					if (!jsonObj.isNull("status")) {
						if (jsonObj.getString("status").equals("0")) {
							if (!jsonObj.isNull("result")) {
								result = jsonObj.getJSONObject("result");
							}
						}
					} else if (!jsonObj.isNull("error_code")) {
						if (!jsonObj.isNull("error")) {
							throw new BaseException(jsonObj.getInt("error_code"), jsonObj.getString("error"));
						} else {
							throw new BaseException(jsonObj.getInt("error_code"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Applies the same envelope rules but returns result as a JSONArray. A result that is an
	 * object rather than an array throws JSONException, which is printed and gives null. Unlike
	 * the object form, this method does not log the reply.
	 */
	public static JSONArray getResultArray(String json) throws BaseException {
		JSONArray result = null;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					if (!jsonObj.isNull("status")) {
						if (jsonObj.getString("status").equals("0")) {
							if (!jsonObj.isNull("result")) {
								result = jsonObj.getJSONArray("result");
							}
						}
					} else if (!jsonObj.isNull("error_code")) {
						if (!jsonObj.isNull("error")) {
							throw new BaseException(jsonObj.getInt("error_code"), jsonObj.getString("error"));
						} else {
							throw new BaseException(jsonObj.getInt("error_code"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Maps each element of the result's info array to a ClubActive. It reads the same fields as
	 * the activity detail, but each one is optional here, so gaps become 0 or null instead of
	 * failing the element. The list is never null, and a failing element ends the loop while
	 * keeping the earlier entries.
	 */
	public static ArrayList<ClubActive> getActiveListFromResult(String json) throws BaseException {
		ArrayList<ClubActive> activeList = new ArrayList<ClubActive>();
		LogUtils.w(TAG, "getActiveListFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("info");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int guid = 0;
						String title = null;
						String description = null;
						int createtime = 0;
						int signstarttime = 0;
						int signendtime = 0;
						int starttime = 0;
						int endtime = 0;
						String cartype = null;
						int status = 0;
						String tags = null;
						int joinednum = 0;
						int maxnum = 0;
						int collectednum = 0;
						int browsenum = 0;
						int top = 0;
						String pic = null;
						String share_url = null;

						if (!groupObj.isNull("guid")) {
							guid = groupObj.getInt("guid");
						}
						if (!groupObj.isNull("title")) {
							title = groupObj.getString("title");
						}
						if (!groupObj.isNull("description")) {
							description = groupObj.getString("description");
						}
						if (!groupObj.isNull("create_time")) {
							createtime = groupObj.getInt("create_time");
						}
						if (!groupObj.isNull("signup_start_time")) {
							signstarttime = groupObj.getInt("signup_start_time");
						}
						if (!groupObj.isNull("signup_end_time")) {
							signendtime = groupObj.getInt("signup_end_time");
						}
						if (!groupObj.isNull("activity_start_time")) {
							starttime = groupObj.getInt("activity_start_time");
						}
						if (!groupObj.isNull("activity_end_time")) {
							endtime = groupObj.getInt("activity_end_time");
						}
						if (!groupObj.isNull("car_type")) {
							cartype = groupObj.getString("car_type");
						}

						if (!groupObj.isNull("status")) {
							status = groupObj.getInt("status");
						}
						if (!groupObj.isNull("tags")) {
							tags = groupObj.getString("tags");
						}

						if (!groupObj.isNull("joined_number")) {
							joinednum = groupObj.getInt("joined_number");
						}
						if (!groupObj.isNull("max_number")) {
							maxnum = groupObj.getInt("max_number");
						}

						if (!groupObj.isNull("collected_number")) {
							collectednum = groupObj.getInt("collected_number");
						}
						if (!groupObj.isNull("browsed_number")) {
							browsenum = groupObj.getInt("browsed_number");
						}

						if (!groupObj.isNull("top")) {
							top = groupObj.getInt("top");
						}
						if (!groupObj.isNull("pic")) {
							pic = groupObj.getString("pic");
						}
						if (!groupObj.isNull("share_url")) {
							share_url = groupObj.getString("share_url");
						}

						ClubActive active = new ClubActive(guid, title, description, createtime, signstarttime,
								signendtime, starttime, endtime, cartype, status, tags, joinednum, maxnum,
								collectednum, browsenum, top, pic, share_url);
						// id is not a constructor argument, so it is applied through setFavid
						// after construction and only when present. Without it, the object keeps
						// whatever default ClubActive gives it.
						if (!groupObj.isNull("id")) {
							active.setFavid(groupObj.getInt("id"));
						}
						activeList.add(active);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return activeList;
	}

	/**
	 * Maps each element of the result's info array to a CarInfo. Every field is optional, and
	 * share_url, which the detail parser requires, is not read here.
	 */
	public static ArrayList<CarInfo> getInfoListFromResult(String json) throws BaseException {
		ArrayList<CarInfo> infoList = new ArrayList<CarInfo>();
		LogUtils.d(TAG, "getActiveListFromResult()" + json);

		try {
			JSONObject result = getResultObject(json);
			if (result != null) {
				JSONArray info = result.getJSONArray("info");
				if (info != null && info.length() > 0) {
					for (int i = 0; i < info.length(); i++) {
						JSONObject groupObj = info.getJSONObject(i);
						int guid = 0;
						String title = null;
						String description = null;
						long createtime = 0;
						String abstracts = null;
						String tags = null;
						int browsenum = 0;
						int top = 0;
						String pic = null;

						if (!groupObj.isNull("guid")) {
							guid = groupObj.getInt("guid");
						}
						if (!groupObj.isNull("title")) {
							title = groupObj.getString("title");
						}
						if (!groupObj.isNull("description")) {
							description = groupObj.getString("description");
						}
						if (!groupObj.isNull("create_time")) {
							// create_time is read as a long here, whereas the detail and activity
							// parsers read it with getInt.
							createtime = groupObj.getLong("create_time");
						}

						if (!groupObj.isNull("abstract")) {
							abstracts = groupObj.getString("abstract");
						}
						if (!groupObj.isNull("tags")) {
							tags = groupObj.getString("tags");
						}

						if (!groupObj.isNull("browsed_number")) {
							browsenum = groupObj.getInt("browsed_number");
						}

						if (!groupObj.isNull("top")) {
							top = groupObj.getInt("top");
						}
						if (!groupObj.isNull("pic")) {
							pic = groupObj.getString("pic");
						}
						CarInfo carinfo = new CarInfo(guid, title, createtime, description, abstracts, tags, pic,
								browsenum, top, 0);
						infoList.add(carinfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infoList;
	}
}
