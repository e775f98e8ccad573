/*
 * Holds one club activity as the app passes it around: its id and group id (guid), text, five int
 * timestamps for creation, the signup window and the activity window, a comma-separated car type
 * list, counters, image and share URLs, and three per-user 0/1 flags for read, joined and
 * favourite. The Parcel constructor and writeToParcel have to stay in step, reading and writing
 * the same fields in the same order. CREATOR, which getCreator also returns, rebuilds instances
 * through that constructor. Two constructors take nearly every field, one with the id and the
 * flags and one without them; favid is only ever set through its setter.
 */
package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ClubActive implements Parcelable{

	private int id;
	private int guid;			// 组织id
	private String title;		// 活动标题
	private String description;	// 活动介绍
	
	private int create_time;//创建时间
	private int signup_start_time;//报名开始时间
	private int signup_end_time;//报名结束时间
	private int activity_start_time;//活动开始时间
	private int activity_end_time;//活动结束时间
	
	private String car_type;	// 活动要求的车型，比如宝马，奥迪，之间用逗号分割
	private int status;			// 活动当前的状态
	private String tags;		// 标签
	private int joined_number;	// 当前参与的人数
	private int max_number;
	private int collected_number;// 加入到个人收集的人数
	private int browse_number;	//浏览量
	private int top;			// 是否置顶
	
	private String pic;			// 图片url
	private String shareurl;	// 分享url
	
	private int isread;			// 是否已读
	private int isjoined;		// 是否加入
	private int isfavs;			// 是否加入个人收藏
	
	// 本地的favs id
	private int favid;
	
	/**
	 * The constant pairs below give the 1 and 0 values for isfavs, isjoined and isread. The
	 * constructor without an id sets all three flags to 0, which matches NOTFAVS, NOTJOINED and
	 * NOTREADED.
	 */
	public static final int FAVS = 1;
	public static final int NOTFAVS = 0;
	
	public static final int JOINED = 1;
	public static final int NOTJOINED = 0;
	
	public static final int READED = 1;
	public static final int NOTREADED = 0;
	
	public static final String TAG = "ACTIVE";
	
	public void setIsfavs(int isfavs) {
		this.isfavs = isfavs;
	}

	/**
	 * Copies every argument into its field as given, with no checks, for a record whose id and
	 * per-user flags are already known; favid is left at 0.
	 */
	public ClubActive(int id, int guid, String title, String description,
			int create_time, int signup_start_time, int signup_end_time,
			int activity_start_time, int activity_end_time, String car_type,
			int status, String tags, int joined_number, int max_number,
			int collected_number, int browse_number, int top, String pic,
			String shareurl, int isread, int isjoined, int isfavs) {
		super();
		this.id = id;
		this.guid = guid;
		this.title = title;
		this.description = description;
		this.create_time = create_time;
		this.signup_start_time = signup_start_time;
		this.signup_end_time = signup_end_time;
		this.activity_start_time = activity_start_time;
		this.activity_end_time = activity_end_time;
		this.car_type = car_type;
		this.status = status;
		this.tags = tags;
		this.joined_number = joined_number;
		this.max_number = max_number;
		this.collected_number = collected_number;
		this.browse_number = browse_number;
		this.top = top;
		this.pic = pic;
		this.shareurl = shareurl;
		this.isread = isread;
		this.isjoined = isjoined;
		this.isfavs = isfavs;
	}
	
	/**
	 * Rebuilds an instance by reading values back in exactly the order writeToParcel wrote them,
	 * ints with readInt and strings with readString. Parcel values carry no names, so their order
	 * is the only link between the two sides. For example, if one side moved tags ahead of status,
	 * status would be read from the tags slot and every later field would shift.
	 */
	public ClubActive(Parcel in) {
		id = in.readInt();
		guid = in.readInt();
		title = in.readString();
		description = in.readString();
		
		create_time=in.readInt();
		signup_start_time=in.readInt();
		signup_end_time=in.readInt();
		activity_start_time=in.readInt();
		activity_end_time=in.readInt();
		
		car_type = in.readString();
		status = in.readInt();
		tags = in.readString();
		joined_number = in.readInt();
		max_number = in.readInt();
		collected_number = in.readInt();
		browse_number = in.readInt();
		top = in.readInt();
		pic = in.readString();
		shareurl = in.readString();
		isread = in.readInt();
		isjoined = in.readInt();
		isfavs = in.readInt();
	}
	
	/**
	 * Leaves every int at 0 and every string null, for callers that fill the fields through the
	 * setters.
	 */
	public ClubActive() {
	}

	/**
	 * Returns 0 because none of the written values is a file descriptor or other special object.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields the Parcel constructor reads, in the same order; flags is ignored and
	 * favid is not written. Any field added to the class has to be added both here and in the
	 * Parcel constructor, at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(guid);
		dest.writeString(title);
		dest.writeString(description);
		
		dest.writeInt(create_time);
		dest.writeInt(signup_start_time);
		dest.writeInt(signup_end_time);
		dest.writeInt(activity_start_time);
		dest.writeInt(activity_end_time);
		
		dest.writeString(car_type);
		dest.writeInt(status);
		dest.writeString(tags);
		dest.writeInt(joined_number);
		dest.writeInt(max_number);
		dest.writeInt(collected_number);
		dest.writeInt(browse_number);
		
		dest.writeInt(top);
		dest.writeString(pic);
		dest.writeString(shareurl);
		dest.writeInt(isread);
		dest.writeInt(isjoined);
		dest.writeInt(isfavs);
	}
	
    /**
     * Returns the same CREATOR instance as the public field below.
     */
    public static Parcelable.Creator<ClubActive> getCreator() { 
        return CREATOR; 
    } 
  
    /**
     * Android looks this field up by the exact name CREATOR when unparcelling, so it has to stay
     * public, static and final under that name. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<ClubActive> CREATOR = new Parcelable.Creator<ClubActive>() { 
  
        public ClubActive createFromParcel(Parcel source) { 
            return new ClubActive(source); 
        } 
  
        public ClubActive[] newArray(int size) { 
            return new ClubActive[size]; 
        } 
    }; 


	/**
	 * Builds a record without an id, which stays 0 until setId is called. The read, joined and
	 * favourite flags are all set to 0.
	 */
	public ClubActive(int guid, String title, String description,
			int create_time, int signup_start_time, int signup_end_time,
			int activity_start_time, int activity_end_time, String car_type,
			int status, String tags, int joined_number, int max_number,
			int collected_number, int browse_number, int top, String pic,
			String shareurl) {
		super();
		this.guid = guid;
		this.title = title;
		this.description = description;
		this.create_time = create_time;
		this.signup_start_time = signup_start_time;
		this.signup_end_time = signup_end_time;
		this.activity_start_time = activity_start_time;
		this.activity_end_time = activity_end_time;
		this.car_type = car_type;
		this.status = status;
		this.tags = tags;
		this.joined_number = joined_number;
		this.max_number = max_number;
		this.collected_number = collected_number;
		this.browse_number = browse_number;
		this.top = top;
		this.pic = pic;
		this.shareurl = shareurl;
		// 默认值
		this.isread = 0;			// 默认未读
		this.isjoined = 0;		// 默认未加入
		this.isfavs = 0;		// 默认未加入收藏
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}

	public int getSignup_start_time() {
		return signup_start_time;
	}

	public void setSignup_start_time(int signup_start_time) {
		this.signup_start_time = signup_start_time;
	}

	public int getSignup_end_time() {
		return signup_end_time;
	}

	public void setSignup_end_time(int signup_end_time) {
		this.signup_end_time = signup_end_time;
	}

	public int getActivity_start_time() {
		return activity_start_time;
	}

	public void setActivity_start_time(int activity_start_time) {
		this.activity_start_time = activity_start_time;
	}

	public int getActivity_end_time() {
		return activity_end_time;
	}

	public void setActivity_end_time(int activity_end_time) {
		this.activity_end_time = activity_end_time;
	}

	public String getCar_type() {
		return car_type;
	}

	public void setCar_type(String car_type) {
		this.car_type = car_type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getJoined_number() {
		return joined_number;
	}

	public void setJoined_number(int joined_number) {
		this.joined_number = joined_number;
	}

	public int getCollected_number() {
		return collected_number;
	}

	public void setCollected_number(int collected_number) {
		this.collected_number = collected_number;
	}

	public int getBrowse_number() {
		return browse_number;
	}

	public void setBrowse_number(int browse_number) {
		this.browse_number = browse_number;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getShareurl() {
		return shareurl;
	}

	public void setShareurl(String shareurl) {
		this.shareurl = shareurl;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getIsjoined() {
		return isjoined;
	}

	public void setIsjoined(int isjoined) {
		this.isjoined = isjoined;
	}

	public int getIsfavs() {
		return isfavs;
	}

	public int getFavid() {
		return favid;
	}

	public void setFavid(int favid) {
		this.favid = favid;
	}

	public int getMax_number() {
		return max_number;
	}

	public void setMax_number(int max_number) {
		this.max_number = max_number;
	}
}
