/*
 * Serializable upload task that groups ResourceEntity files under a title, text, contact fields
 * and creation time, with a status coded by the constants and a progress number. The task shares
 * one progress listener with its resources: setting it on the task copies it to each resource,
 * whose handler calls it as progress arrives.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskEntity implements Serializable {
	/**
	 * COLLECTED (4) extends the same 0 to 3 status numbering that ResourceEntity uses.
	 */
	public final static int COLLECTED = 4;
	public final static int UPLOADING = 0;
	public final static int UPLOAD_WAITING = 1;
	public final static int UPLOAD_FINISH = 2;
	public final static int UPLOAD_FAILED = 3;
	private static final long serialVersionUID = 1L;
	public String id;
	public String screenName;
	private int taskStatus;
	public String title;
	public String text;
	public String name;
	public String tel;
	public String addr;
	public String longitudeAndLatitude;
	public int uploadProgress;// 进度
	public boolean isUnfold;// 是否展开
	public long createTime;// 发布的时间
	private UpTaskProgressListener upTaskProgressListener;
	public ArrayList<ResourceEntity> resourceList;

	public TaskEntity(String id, int taskStatus, String title, String text, String name, String tel, String addr, long createtime, int uploadProgress) {
		this.id = id;
		this.taskStatus = taskStatus;
		this.title = title;
		this.text = text;
		this.name = name;
		this.tel = tel;
		this.addr = addr;
		this.createTime = createtime;
		this.uploadProgress = uploadProgress;
	}

	/**
	 * Copies the listener only to resources already in resourceList; entries added later, or a
	 * list assigned afterwards, get no listener, so fill resourceList first. A null list is
	 * skipped.
	 */
	public void setUpTaskProgressListener(UpTaskProgressListener listener) {
		this.upTaskProgressListener = listener;
		if (null != resourceList) {
			for (ResourceEntity resource : resourceList) {
				resource.upTaskProgressListener = listener;
			}
		}
	}

	public UpTaskProgressListener getUpTaskProgressListener() {
		return upTaskProgressListener;
	}

	public synchronized void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public synchronized int getTaskStatus() {
		return taskStatus;
	}

	public interface UpTaskProgressListener {
		public void onUploadTaskProgress();
	}
}
