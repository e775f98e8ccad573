package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * News item handed between Android components as a Parcelable. uid is the server guid, id the
 * local row id of the info table (0 until read back from the database). createtime is in seconds.
 * The parcel layout is defined twice, by writeToParcel and by the Parcel constructor, and the two
 * must stay in step.
 */
public class CarInfo implements Parcelable {

	private int id;
	private int uid;			// 服务器guid
	private String title;		// 标题
	private long createtime;	// 发布时间(秒)
	private String description;	// 正文
	private String abstracts;	// 摘要
	private String tags;		// 标签
	private String pictureurl;	// 图片url
	private int browsenum;		// 浏览量
	private int top;			// 是否置顶
	private int isread;			// 是否已读

	/**
	 * Constructor without an id: id stays 0.
	 */
	public CarInfo(int uid, String title, long createtime, String description,
			String abstracts, String tags, String pictureurl, int browsenum,
			int top, int isread) {
		super();
		this.uid = uid;
		this.title = title;
		this.createtime = createtime;
		this.description = description;
		this.abstracts = abstracts;
		this.tags = tags;
		this.pictureurl = pictureurl;
		this.browsenum = browsenum;
		this.top = top;
		this.isread = isread;
	}

	/**
	 * Full constructor, including the local row id.
	 */
	public CarInfo(int id, int uid, String title, long createtime,
			String description, String abstracts, String tags,
			String pictureurl, int browsenum, int top, int isread) {
		this(uid, title, createtime, description, abstracts, tags, pictureurl,
				browsenum, top, isread);
		this.id = id;
	}

	/**
	 * Reads must follow exactly the order and types written in writeToParcel.
	 */
	public CarInfo(Parcel in) {
		id = in.readInt();
		uid = in.readInt();
		title = in.readString();
		createtime = in.readLong();
		description = in.readString();
		abstracts = in.readString();
		tags = in.readString();
		pictureurl = in.readString();
		browsenum = in.readInt();
		top = in.readInt();
		isread = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(uid);
		dest.writeString(title);
		dest.writeLong(createtime);
		dest.writeString(description);
		dest.writeString(abstracts);
		dest.writeString(tags);
		dest.writeString(pictureurl);
		dest.writeInt(browsenum);
		dest.writeInt(top);
		dest.writeInt(isread);
	}

	public static final Parcelable.Creator<CarInfo> CREATOR = new Parcelable.Creator<CarInfo>() {

		public CarInfo createFromParcel(Parcel source) {
			return new CarInfo(source);
		}

		public CarInfo[] newArray(int size) {
			return new CarInfo[size];
		}
	};

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public long getCreatetime() {
		return createtime;
	}

	public String getDescription() {
		return description;
	}

	public String getAbstracts() {
		return abstracts;
	}

	public String getTags() {
		return tags;
	}

	public String getPictureurl() {
		return pictureurl;
	}

	public int getBrowsenum() {
		return browsenum;
	}

	public void setBrowsenum(int browsenum) {
		this.browsenum = browsenum;
	}

	public int getTop() {
		return top;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}
}
