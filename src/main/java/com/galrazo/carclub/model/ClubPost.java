/*
 * Holds one post in a club group: id, group id (guid), the author's nickname, uid and avatar, an
 * int creation time, text, comment and recommend counts, an audio reference with its length, a
 * picture at three sizes, a share link, attrid and a 0/1 read flag. It moves between components as
 * a Parcelable: the Parcel constructor reads the fields in the same order writeToParcel writes
 * them, and CREATOR calls that constructor. getNickname is the only accessor that computes
 * anything, falling back to a name built from uid.
 */
package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.util.TextUtils;

public class ClubPost implements Parcelable {
	private int id;
	private int guid;
	private String nickname;
	private String uid;
	private String avatar;
	private int time_created;
	private String description;
	private int comment_count;
	private int recommend_count;
	private String audio;
	private int audio_len;
	private String pic;
	private String pic_small;
	private String pic_medium;
	private String sharelink;
	private int attrid;
	private int isread;
	
	/**
	 * These are the values for isread. The constructor without an id leaves isread at 0, which is
	 * NOTREADED.
	 */
	public static final int READED = 1;
	public static final int NOTREADED = 0;
	
	public String getPic_small() {
		return pic_small;
	}

	public void setPic_small(String pic_small) {
		this.pic_small = pic_small;
	}

	public String getPic_medium() {
		return pic_medium;
	}

	public void setPic_medium(String pic_medium) {
		this.pic_medium = pic_medium;
	}

	public ClubPost() {
	}
	
	/**
	 * Sets every field from its arguments, as for a post already stored with its id.
	 */
	public ClubPost(int id, int guid, String nickname, String uid,
			String avatar, int time_created, String description,
			int comment_count, int recommend_count, String audio,
			int audio_len, String pic, String pic_small, String pic_medium,
			String sharelink, int attrid, int isread) {
		super();
		this.id = id;
		this.guid = guid;
		this.nickname = nickname;
		this.uid = uid;
		this.avatar = avatar;
		this.time_created = time_created;
		this.description = description;
		this.comment_count = comment_count;
		this.recommend_count = recommend_count;
		this.audio = audio;
		this.audio_len = audio_len;
		this.pic = pic;
		this.pic_small = pic_small;
		this.pic_medium = pic_medium;
		this.sharelink = sharelink;
		this.attrid = attrid;
		this.isread = isread;
	}

	/**
	 * Builds a post without id, attrid or isread; all three stay 0 until their setters are called.
	 */
	public ClubPost(int guid, String nickname,String uid,String avatar,int time_created,String description,
			int comment_count,int recommend_count,String audio,int audio_len,String pic,String pic_small, String pic_medium, String sharelink)
	{
		this.guid = guid;
		this.nickname = nickname;
		this.uid = uid;
		this.avatar = avatar;
		this.time_created = time_created;
		this.description = description;
		this.comment_count = comment_count;
		this.recommend_count = recommend_count;
		this.audio = audio;
		this.audio_len = audio_len;
		this.pic = pic;
		this.pic_small = pic_small;
		this.pic_medium = pic_medium;
		this.sharelink = sharelink;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getGuid() {
		return guid;
	}
	public void setGuid(int guid) {
		this.guid = guid;
	}
	/**
	 * When nickname is null or empty, returns "用户" followed by the uid text before its first "@".
	 * For example, a uid "lee@host" gives "用户lee". A non-empty nickname is returned as stored.
	 */
	public String getNickname() {
		int at;
		String substr;
		if(TextUtils.isEmpty(nickname)) {
			at=uid.indexOf("@");
			substr=uid.substring(0, at);
			substr="用户"+substr;
			return substr;
		}
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public int getTime_created() {
		return time_created;
	}
	public void setTime_created(int time_created) {
		this.time_created = time_created;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getComment_count() {
		return comment_count;
	}
	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}
	public int getRecommend_count() {
		return recommend_count;
	}
	public void setRecommend_count(int recommend_count) {
		this.recommend_count = recommend_count;
	}
	public String getAudio() {
		return audio;
	}
	public void setAudio(String audio) {
		this.audio = audio;
	}
	public int getAudio_len() {
		return audio_len;
	}
	public void setAudio_len(int audio_len) {
		this.audio_len = audio_len;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getSharelink() {
		return sharelink;
	}
	public void setSharelink(String sharelink) {
		this.sharelink = sharelink;
	}

	public int getAttrid() {
		return attrid;
	}

	public void setAttrid(int attrid) {
		this.attrid = attrid;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	/**
	 * Returns 0 because the parcel holds only ints and strings, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads each field back in the exact order and kind that writeToParcel used. Parcel values
	 * have no names, so reordering either side makes every later field read the wrong slot.
	 */
	public ClubPost(Parcel in) {
		id = in.readInt();
		guid = in.readInt();
		nickname = in.readString();
		uid = in.readString();
		avatar = in.readString();
		time_created = in.readInt();
		description = in.readString();
		comment_count = in.readInt();
		recommend_count = in.readInt();
		audio = in.readString();
		audio_len = in.readInt();
		pic = in.readString();
		pic_small = in.readString();
		pic_medium = in.readString();
		sharelink = in.readString();
		
		attrid = in.readInt();
		isread = in.readInt();
	}

	/**
	 * Writes the stored nickname field rather than getNickname's result. An empty nickname
	 * therefore stays empty across a parcel, and the uid fallback is worked out again on the other
	 * side. Keep this list aligned with the Parcel constructor when fields change.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(guid);
		dest.writeString(nickname);
		dest.writeString(uid);
		dest.writeString(avatar);
		dest.writeInt(time_created);
		dest.writeString(description);
		
		dest.writeInt(comment_count);
		dest.writeInt(recommend_count);
		dest.writeString(audio);
		dest.writeInt(audio_len);
		dest.writeString(pic);
		dest.writeString(pic_small);
		dest.writeString(pic_medium);
		dest.writeString(sharelink);
		
		dest.writeInt(attrid);
		dest.writeInt(isread);
	}

	/**
	 * Android finds this field by the name CREATOR when unparcelling. createFromParcel uses the
	 * Parcel constructor, and newArray gives an array of nulls.
	 */
	public static final Parcelable.Creator<ClubPost> CREATOR = new Parcelable.Creator<ClubPost>() {

		@Override
		public ClubPost[] newArray(int size) {
			return new ClubPost[size];
		}

		@Override
		public ClubPost createFromParcel(Parcel source) {
			return new ClubPost(source);
		}
		
	};
	
	
}
