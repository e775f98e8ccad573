/*
 * Holds a contact's profile: uid, name, signature, avatar URL, mobile number, birthday, gender,
 * job, interest, carbranch and carnumber, all as strings, plus the long carbuytime. It is
 * Serializable rather than Parcelable, so Java serialization stores it, with serialVersionUID
 * pinned at 1. getName supplies a uid-based name when none is stored, and the other accessors
 * return or set their fields unchanged.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;

import org.apache.http.util.TextUtils;

public class Contacts implements Comparable,Serializable {
	/**
	 * Kept fixed so that streams written earlier still match this class. Changing it makes those
	 * streams fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String uid;
	private String name;
	private String signature;
	private String avator_url;
	private String mobileNum;
	private String birthday;
	private String gender;
	private String job;
	private String interest;
	private String carbranch;
	private String carnumber;
	private long carbuytime;
	/**
	 * Sets every field as given, with no checks.
	 */
	public Contacts(String uid, String name, String signature,
			String avator_url, String mobileNum, String birthday,
			String gender, String job, String interest, String carbranch,
			String carnumber, long carbuytime) {
		super();
		this.uid = uid;
		this.name = name;
		this.signature = signature;
		this.avator_url = avator_url;
		this.mobileNum = mobileNum;
		this.birthday = birthday;
		this.gender = gender;
		this.job = job;
		this.interest = interest;
		this.carbranch = carbranch;
		this.carnumber = carnumber;
		this.carbuytime = carbuytime;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	/**
	 * Leaves all strings null and carbuytime at 0, for setters to fill.
	 */
	public Contacts()
	{
		
	}
	
	@Override
	public int compareTo(Object another) {
		if (another instanceof Contacts) {
			
		}
		return 0;
	}
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * With no name, builds "用户" plus the part of uid before the first "@", or the whole uid
	 * without one. For example, a uid starting "abc@" gives "用户abc". Without a uid the empty
	 * name is returned.
	 */
	public String getName() {
		int at;
		String substr;
		if(TextUtils.isEmpty(name) && uid != null) {
			at=uid.indexOf("@");
			substr=at < 0 ? uid : uid.substring(0, at);
			substr="用户"+substr;
			return substr;
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getavator_url() {
		return avator_url;
	}
	public void setavator_url(String avator_url) {
		this.avator_url = avator_url;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getInterest() {
		return interest;
	}
	public void setInterest(String interest) {
		this.interest = interest;
	}
	public String getCarbranch() {
		return carbranch;
	}
	public void setCarbranch(String carbranch) {
		this.carbranch = carbranch;
	}
	public String getCarnumber() {
		return carnumber;
	}
	public void setCarnumber(String carnumber) {
		this.carnumber = carnumber;
	}
	public long getCarbuytime() {
		return carbuytime;
	}
	public void setCarbuytime(long carbuytime) {
		this.carbuytime = carbuytime;
	}
	
	
}
