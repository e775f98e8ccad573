/*
 * A plain holder for one notification whose fields are fixed at construction except the read flag,
 * which setIsread can change later. booleanToInt and intToBoolean convert that flag to and from an
 * int.
 */
package com.galrazo.carclub.model;

/**
 * Server notification record, stored in the notify table. ts is in milliseconds. The decoder
 * constructor leaves id at 0 and isread false; the database constructor sets both.
 */
public class NotifyMessage {
	private int id;
	private String nid;
	private long ts;
	private int type;
	private String aid;
	private String aname;
	private String title;
	private String describe;
	private String picurl;
	private String url;
	private int messagetype;
	/**
	 * The false initializer never lasts, since both constructors end in the full one that assigns
	 * isread.
	 */
	private boolean isread = false;

	public NotifyMessage(String nid, long ts, int type, String aid,
			String aname, String title, String describe, String picurl,
			String url, int messagetype) {
		this(0, nid, ts, type, aid, aname, title, describe, picurl, url, messagetype, false);
	}

	public NotifyMessage(int id, String nid, long ts, int type, String aid,
			String aname, String title, String describe, String picurl,
			String url, int messagetype, boolean isread) {
		super();
		this.id = id;
		this.nid = nid;
		this.ts = ts;
		this.type = type;
		this.aid = aid;
		this.aname = aname;
		this.title = title;
		this.describe = describe;
		this.picurl = picurl;
		this.url = url;
		this.messagetype = messagetype;
		this.isread = isread;
	}

	public int getId() {
		return id;
	}

	public String getNid() {
		return nid;
	}

	public long getTs() {
		return ts;
	}

	public int getType() {
		return type;
	}

	public String getAid() {
		return aid;
	}

	public String getAname() {
		return aname;
	}

	public String getTitle() {
		return title;
	}

	public String getDescribe() {
		return describe;
	}

	public String getPicurl() {
		return picurl;
	}

	public String getUrl() {
		return url;
	}

	public int getMessagetype() {
		return messagetype;
	}

	public boolean isIsread() {
		return isread;
	}

	/**
	 * The only mutator: a message built by the decoder constructor keeps id 0 until it is rebuilt
	 * with the database constructor.
	 */
	public void setIsread(boolean isread) {
		this.isread = isread;
	}

	public static int booleanToInt(boolean b){
		// booleanToInt(intToBoolean(i)) gives back i only for 0 and 1; for example, 5 becomes true
		// and then 1.
		return b?1:0;
	}

	/**
	 * Any nonzero value counts as true.
	 */
	public static boolean intToBoolean(int i){
		return i!=0;
	}

}
