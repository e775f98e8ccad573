/*
 * Serializable record for one media folder, tagged with one of six storage-type codes given by the
 * constants, which match the values listed beside storageType. Fields are public and mutable;
 * neither constructor sets count, firstFileID or firstFileData, so they start at 0 and null until
 * a caller fills them.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;

public class MediaFolderEntity implements Serializable {
	public static final int INTERNAL_STORAGE_URI = 0;
	public static final int EXTERNAL_STORAGE_URI = 1;
	public static final int VIDEO_INTERNAL_STORAGE_URI = 2;
	public static final int VIDEO_EXTERNAL_STORAGE_URI = 3;
	public static final int AUDIO_INTERNAL_STORAGE_URI = 4;
	public static final int AUDIO_EXTERNAL_STORAGE_URI = 5;
	private static final long serialVersionUID = 1L;
	public String bucketId;
	// 0:internalStorage 1:externalStorage 2:videoInternalStorage 3:videoExternalStorage 4:audioInternalStorage 5:audioExternalStorage
	public int storageType;
	public String displayName;
	public int count;
	public String firstFileID;
	public String firstFileData;

	public MediaFolderEntity(int storageType, String displayName) {
		this.storageType = storageType;
		this.displayName = displayName;
	}

	/**
	 * Same as the two-argument form but also records bucketId, which the other constructor leaves
	 * null.
	 */
	public MediaFolderEntity(int storageType, String displayName, String bucketId) {
		this.storageType = storageType;
		this.displayName = displayName;
		this.bucketId = bucketId;
	}
}
