/*
 * Tracks one file being uploaded: its identity, type, length, status, position, and the URL and
 * resource id returned for it. Progress arrives as Messages on the Handler built in the
 * constructor; its callback reads a statusCode from the Message's Bundle, updates status and
 * position, and passes progress to a per-resource listener and to the owning task's listener,
 * which TaskEntity assigns. The handler and both listeners are transient, so a deserialized
 * instance has none of them.
 */
package com.galrazo.carclub.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

public class ResourceEntity implements Serializable {
	public static final int PIC = 0;
	public static final int AUDIO = 1;
	public static final int VIDEO = 2;
	public static final int UPLOADING = 0;
	public static final int UPLOAD_WAITING = 1;
	public static final int UPLOAD_FINISH = 2;
	public static final int UPLOAD_FAILED = 3;
	private static final long serialVersionUID = 1L;
	public int id;
	private int status;
	private long uploadPosition;// 上传进度
	private String url;
	private String resourceId;// 服务器返回的resourceId
	public String taskId;
	public String path;
	public String fileName;
	public String origId;
	public int resourceType;
	private transient UpResProgressListener upResProgressListener;
	public transient TaskEntity.UpTaskProgressListener upTaskProgressListener;
	public long contentLength;
	public transient Handler handler;

	public ResourceEntity(int id, String resourceId, String taskId, String fileName, int resourceType, long contentLength, int status, long uploadPosition, String path, String url, String origId) {
		this.id = id;
		this.setResourceId(resourceId);
		this.taskId = taskId;
		this.fileName = fileName;
		this.resourceType = resourceType;
		this.contentLength = contentLength;
		this.status = status;
		this.uploadPosition = uploadPosition;
		this.path = path;
		this.url = url;
		this.origId = origId;
		// Handler(Callback) binds to the Looper of the thread running this constructor, so an
		// instance must be built on a thread that has a Looper or the constructor throws; every
		// callback then runs on that thread.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				int statusCode = bundle.getInt("statusCode");
				// -1 means still uploading and forces status to UPLOADING; 201 means finished;
				// every other code, listed or not, goes to sendException and marks the upload
				// failed.
				switch (statusCode) {
				case -1:
					// upload still in progress
					if (ResourceEntity.this.status != UPLOADING) {
						ResourceEntity.this.status = UPLOADING;
					}
					sendProgress(bundle);
					break;
				case 201:
					// upload finished
					ResourceEntity.this.status = UPLOAD_FINISH;
					sendProgress(bundle);
					break;
				case 402:
				case 404:
				case 405:
				case 406:
				case 407:
				default:
					sendException(statusCode);
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized void setUploadPosition(long uploadPosition) {
		this.uploadPosition = uploadPosition;
	}

	public synchronized long getUploadPosition() {
		return uploadPosition;
	}

	public synchronized void setUrl(String url) {
		this.url = url;
	}

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public synchronized String getResourceId() {
		return resourceId;
	}

	/**
	 * The bundle's position always replaces the stored one, but the URL only when present.
	 * Listeners fire only while position does not exceed contentLength: with contentLength 1000,
	 * position 1200 is stored but not reported. The resource listener gets the bundle's URL, which
	 * may be null even when a URL was stored earlier.
	 */
	private void sendProgress(Bundle bundle) {
		String url = bundle.getString("url");
		long uploadPosition = bundle.getLong("position");
		this.uploadPosition = uploadPosition;
		if (null != url) {
			this.url = url;
		}
		if (uploadPosition <= contentLength) {
			if (null != upResProgressListener) {
				upResProgressListener.onUploadResProgress(uploadPosition, url);
			}
			if (null != upTaskProgressListener) {
				upTaskProgressListener.onUploadTaskProgress();
			}
		}
	}

	/**
	 * Only the per-resource listener hears about failures; the task listener is not called.
	 */
	private void sendException(int statusCode) {
		status = UPLOAD_FAILED;
		if (null != upResProgressListener) {
			upResProgressListener.onUploadResException(statusCode);
		}
	}

	public void setUpResProgressListener(UpResProgressListener listener) {
		this.upResProgressListener = listener;
	}

	public UpResProgressListener getUpResProgressListener() {
		return upResProgressListener;
	}

	public interface UpResProgressListener {
		public void onUploadResProgress(long uploadPosition, String url);

		public void onUploadResException(int responseCode);
	}
}
