/*
 * Holds one comment on a post: the comment id, an int creation time, the text, the poster id, the
 * author's nickname, uid and avatar URL, and a description. It is passed between components as a
 * Parcelable whose Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.util.TextUtils;

public class ClubPostComment implements Parcelable {
	private int commid;
	private int time_created;
	private String comment;
	private int posterid;
	private String nickname;
	private String uid;
	private String avatar_url;
	private String description;
	
	/**
	 * Sets every field as given. This and the Parcel constructor are the only ways to create one.
	 */
	public ClubPostComment(int commid, int time_created, String comment,
			int posterid, String nickname, String uid, String avatar_url,
			String description) {
		super();
		this.commid = commid;
		this.time_created = time_created;
		this.comment = comment;
		this.posterid = posterid;
		this.nickname = nickname;
		this.uid = uid;
		this.avatar_url = avatar_url;
		this.description = description;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getCommid() {
		return commid;
	}

	public void setCommid(int commid) {
		this.commid = commid;
	}

	public int getTime_created() {
		return time_created;
	}

	public void setTime_created(int time_created) {
		this.time_created = time_created;
	}

	public int getPosterid() {
		return posterid;
	}

	public void setPosterid(int posterid) {
		this.posterid = posterid;
	}

	/**
	 * Checks uid before nickname because the fallback slices uid. A null or empty uid returns the
	 * fixed "该用户已删除" text whatever the nickname. An empty nickname returns "用户" plus the uid text
	 * before the first "@", so uid "kim@host" gives "用户kim". Otherwise the stored nickname is
	 * returned.
	 */
	public String getNickname() {
		int at;
		String substr;
		if(TextUtils.isEmpty(uid)) {
			return "该用户已删除";
		}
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

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The field order here must match writeToParcel one for one, because parcel values are read by
	 * position.
	 */
	public ClubPostComment(Parcel in) {
		commid = in.readInt();
		time_created = in.readInt();
		comment = in.readString();
		posterid = in.readInt();
		nickname = in.readString();
		uid = in.readString();
		avatar_url = in.readString();
		description = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(commid);
		dest.writeInt(time_created);
		dest.writeString(comment);
		dest.writeInt(posterid);
		dest.writeString(nickname);
		dest.writeString(uid);
		dest.writeString(avatar_url);
		dest.writeString(description);
	}

	/**
	 * Android finds this field under the name CREATOR; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ClubPostComment> CREATOR = new Parcelable.Creator<ClubPostComment>() {

		@Override
		public ClubPostComment[] newArray(int size) {
			return new ClubPostComment[size];
		}

		@Override
		public ClubPostComment createFromParcel(Parcel source) {
			return new ClubPostComment(source);
		}
		
	};
	
}
