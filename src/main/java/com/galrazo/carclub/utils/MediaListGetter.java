/*
 * Reads Android's MediaStore through a ContentResolver to list media folders, and the files in
 * them, for images, videos and audio. Folder listing starts at getAlbums, which picks an image,
 * audio or video lister. Each lister queries the store for buckets (or audio album names), wraps
 * each row in a MediaFolderEntity tagged with a storage type code, and calls getSumAndFirstFile to
 * fill in its count and, for images and videos, its first file. The storage type codes are 0 and 1
 * for internal and external images, 2 and 3 for video, and 4 and 5 for audio, and the per-folder
 * and per-file methods pick their content URI from that code. File listing goes through
 * getMediaByBucketID or getAudioByAlbum, which return MediaEntity lists with the highest ID first,
 * and the only state is the resolver given to the constructor.
 */
package com.galrazo.carclub.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galrazo.carclub.model.MediaEntity;
import com.galrazo.carclub.model.MediaFolderEntity;

import java.util.ArrayList;
import java.util.Collections;

public class MediaListGetter {
	/**
	 * Shared by every query in this class.
	 */
	private final ContentResolver mContentResolver;

	public static final Uri EXTERNAL_STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri INTERNAL_STORAGE_URI = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	public static final Uri THUMBNAILS_EXTERNAL_STORAGE_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	public static final Uri THUMBNAILS_INTERNAL_STORAGE_URI = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
	public static final Uri VIDEO_STORAGE_URI = Uri.parse("content://media/external/video/media");
	public static final Uri VIDEO_EXTERNAL_STORAGE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri VIDEO_INTERNAL_STORAGE_URI = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
	public static final Uri AUDIO_EXTERNAL_STORAGE_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	public static final Uri AUDIO_INTERNAL_STORAGE_URI = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
	/**
	 * Holds three placeholders, one for each entry of ACCEPTABLE_IMAGE_TYPES, so the argument
	 * array must supply exactly three values.
	 */
	private static final String WHERE_CLAUSE = "(" + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?))";

	/**
	 * Adds a fourth placeholder for the bucket, which whereClauseArgs fills from the last slot of
	 * its array.
	 */
	private static final String WHERE_CLAUSE_WITH_BUCKET_ID = "(" + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?))" 
			+ " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?"; 

	private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[] { "image/jpeg", "image/png", "image/gif" };
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Lower-cases the camera folder's path, hashes it with String.hashCode and writes the result
	 * in decimal, giving a string that getAllImageAlbums compares with the BUCKET_ID column. The
	 * value depends on the device's external storage path, which is read once when the class
	 * loads.
	 */
	public static final String CAMERA_IMAGE_BUCKET_ID = String.valueOf(CAMERA_IMAGE_BUCKET_NAME.toLowerCase().hashCode());

	/**
	 * A null bucket chooses the mime-only filter and any other value the filter that also matches
	 * BUCKET_ID. Pair it with whereClauseArgs for the same argument so the placeholder and value
	 * counts agree.
	 */
	protected String whereClause(String bucketID) {
		return (bucketID == null?MediaListGetter.WHERE_CLAUSE:MediaListGetter.WHERE_CLAUSE_WITH_BUCKET_ID);
	}

	/**
	 * For a null bucket this returns the shared constant array itself, so a caller that wrote into
	 * it would change every later query. Otherwise it builds a four-slot copy, for example
	 * {"image/jpeg", "image/png", "image/gif", bucketID}, with the bucket last to match the fourth
	 * placeholder.
	 */
	private String[] whereClauseArgs(String bucketID) {
		String __reVal[] = MediaListGetter.ACCEPTABLE_IMAGE_TYPES;
		if(bucketID != null){
			__reVal = new String[MediaListGetter.ACCEPTABLE_IMAGE_TYPES.length + 1];
			System.arraycopy(MediaListGetter.ACCEPTABLE_IMAGE_TYPES, 0, __reVal, 0, MediaListGetter.ACCEPTABLE_IMAGE_TYPES.length);
			__reVal[__reVal.length - 1] = bucketID;
		}
		return __reVal;
	}

	public MediaListGetter(ContentResolver mContentResolver) {
		this.mContentResolver = mContentResolver;
	}
	// type: 0 = image, 1 = audio, 2 = video
	public ArrayList<MediaFolderEntity> getAlbums(int type){
		// Any type other than 0, 1 or 2 leaves this null, so the caller gets null rather than an
		// empty list.
		ArrayList<MediaFolderEntity> imgFolders = null;
		if(type == 0){
			imgFolders = this.getAllImageAlbums();
		} else if(type == 1){
			imgFolders = this.getAudioAlbums();
		} else if(type == 2){
			imgFolders = this.getVideoAlbums();
		}
		return imgFolders;
	}
	/**
	 * Get Video imgFolders from external Storage. 
	 * @return ArrayList<MediaFolderEntity> all imgFolders from external storage,
	 * if no such imgFolders return empty array.
	 */
	public ArrayList<MediaFolderEntity> getVideoAlbums(){
		Uri VideoUri=VIDEO_EXTERNAL_STORAGE_URI;
		// Projects only the bucket name and id, with distinct=true appended to the URI. The loop
		// below turns each returned row into one folder.
		Uri uri = VideoUri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		// MediaStore.Images.Media.query is used for every media kind in this class, and the URI
		// passed in decides which table is read.
		Cursor allVideo = MediaStore.Images.Media.query(mContentResolver, uri, 
				new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID}, 
				null, null, null);

		try{
			ArrayList<MediaFolderEntity> imgFolders = new ArrayList<MediaFolderEntity>();
			while(allVideo.moveToNext()) {

				// storage type 3 = external video
				MediaFolderEntity imgFolder = new MediaFolderEntity(3, allVideo.getString(0), allVideo.getString(1));
				// Fills the folder through getSumAndFirstFile type 2, which acts only on storage
				// types 2 and 3 and so matches the 3 set above.
				this.getSumAndFirstFile(imgFolder, 2);
				imgFolders.add(imgFolder);
			}
			return imgFolders;
		}
		finally{
			// Closing the cursor in finally releases it even if filling a folder throws.
			allVideo.close();
		}

	}
	/**
	 * Groups audio by album name rather than by bucket. The "DISTINCT " prefix on the single
	 * projected column asks for each album once, sorted by name. Each name becomes a folder's
	 * displayName, with storage type 5 and no bucket id, and getAudioSum later matches tracks on
	 * that name.
	 */
	public ArrayList<MediaFolderEntity> getAudioAlbums(){
		Uri AudioUri=AUDIO_EXTERNAL_STORAGE_URI;
		Cursor query = MediaStore.Images.Media.query(mContentResolver, AudioUri,
				new String[] {"DISTINCT " + MediaStore.Audio.AudioColumns.ALBUM },
				null, null, MediaStore.Audio.AudioColumns.ALBUM);
		try{
			ArrayList<MediaFolderEntity> imgFolders = new ArrayList<MediaFolderEntity>();
			while(query.moveToNext()){
				// storage type 5 = external audio
				MediaFolderEntity imgFolder = new MediaFolderEntity(5, query.getString(0));
				this.getSumAndFirstFile(imgFolder, 1);
				imgFolders.add(imgFolder);
			}
			return imgFolders;
		}finally{
			query.close();
		}

	}

	/**
	 * Get all image imgFolders: camera folders, other external storage folders
	 * and internal storage folders, in that order.
	 * @return ArrayList<MediaFolderEntity> all imgFolders found; if no such imgFolders
	 * return empty array.
	 */
	public ArrayList<MediaFolderEntity> getAllImageAlbums() {
		Uri uri = EXTERNAL_STORAGE_URI
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		
		// Opens three cursors before the try: one for the camera bucket alone, one for every
		// external bucket with an accepted image type, and one for every internal bucket with an
		// accepted image type.
		Cursor cameras = MediaStore.Images.Media.query(mContentResolver, uri, 
				new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID}, 
				this.whereClause(MediaListGetter.CAMERA_IMAGE_BUCKET_ID),
				this.whereClauseArgs(MediaListGetter.CAMERA_IMAGE_BUCKET_ID), null);

		Cursor external = MediaStore.Images.Media.query(mContentResolver, uri, 
				new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID}, 
				this.whereClause(null),
				this.whereClauseArgs(null), null);
		uri = INTERNAL_STORAGE_URI
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		
		Cursor internal = MediaStore.Images.Media.query(mContentResolver, uri, 
				new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID}, 
				this.whereClause(null),
				this.whereClauseArgs(null), null);
		// Result order is camera bucket, then other external buckets, then internal buckets. Camera
		// and other external folders both get storage type 1, so callers cannot tell them apart by
		// storage type.
		try{
			MediaFolderEntity imgFolder;
			ArrayList<MediaFolderEntity> imgFolders = new ArrayList<MediaFolderEntity>();
			// storage type 1 = external image, 0 = internal image
			if(cameras != null && cameras.getCount() > 0){
				while(cameras.moveToNext()){
					imgFolder = new MediaFolderEntity(1, cameras.getString(0), cameras.getString(1));
					// getSumAndFirstImageFile filters only by bucket, not by mime type, so a
					// folder's count can include images of types outside ACCEPTABLE_IMAGE_TYPES.
					this.getSumAndFirstFile(imgFolder, 0);
					imgFolders.add(imgFolder);
				}
			}
			if(external != null && external.getCount() > 0){
				while(external.moveToNext()){
					// The camera bucket is already listed above.
					if(MediaListGetter.CAMERA_IMAGE_BUCKET_ID.equals(external.getString(1))){
						continue;
					}
					imgFolder = new MediaFolderEntity(1, external.getString(0), external.getString(1));
					this.getSumAndFirstFile(imgFolder, 0);
					imgFolders.add(imgFolder);
				}
			}
			if(internal != null && internal.getCount() > 0){
				while(internal.moveToNext()){
					imgFolder = new MediaFolderEntity(0, internal.getString(0), internal.getString(1));
					this.getSumAndFirstFile(imgFolder, 0);
					imgFolders.add(imgFolder);
				}	
			}
			return imgFolders;
		}finally{
			// Each cursor is null-checked on its own, so a query that returned null does not stop
			// the others from being closed.
			if(cameras != null) cameras.close();
			if(external != null) external.close();
			if(internal != null) internal.close();
		}
	}

	/**
	 * Dispatches on media kind with the same codes as getAlbums (0 image, 1 audio, 2 video), not
	 * on storage type. Any other value does nothing.
	 */
	public void getSumAndFirstFile(MediaFolderEntity imgFolder, int type){
		if(type == 0){
			this.getSumAndFirstImageFile(imgFolder);
		}else if(type == 2){
			this.getSumAndFirstVideoFile(imgFolder);
		} else if(type == 1){
			this.getAudioSum(imgFolder);
		}
	}

	/**
	 * Storage types other than 0 and 1 return without touching the folder. Rows are ordered by _ID
	 * ascending, so firstFileID and firstFileData come from the lowest ID in the bucket, while
	 * count covers every row the query returns.
	 */
	public void getSumAndFirstImageFile(MediaFolderEntity imgFolder) {
		Uri imgUri;
		if(imgFolder.storageType == 0){
			imgUri = INTERNAL_STORAGE_URI;
		} else if(imgFolder.storageType == 1){
			imgUri = EXTERNAL_STORAGE_URI;
		} else{
			return;
		}
		Uri uri = imgUri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		String bucketId = imgFolder.bucketId;	

		final Cursor imagecursor = MediaStore.Images.Media.query(
				mContentResolver, uri, new String[] {
						MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { bucketId },
				MediaStore.Images.Media._ID);

		if (imagecursor != null) {

			if (imgFolder != null) {
				imgFolder.count = imagecursor.getCount();
			}
			// Moves to the lowest-ID row before its two columns are read.
			imagecursor.moveToFirst();

			if (imgFolder != null) {
				imgFolder.firstFileID = imagecursor.getString(0);
				imgFolder.firstFileData = imagecursor.getString(1);
			}
			imagecursor.close();
		}
	}

	/**
	 * Follows the same steps as getSumAndFirstImageFile against the video tables, chosen by
	 * storage type 2 (internal) or 3 (external). Other types leave the folder unchanged.
	 */
	public void getSumAndFirstVideoFile(MediaFolderEntity imgFolder) {
		Uri imgUri;
		if(imgFolder.storageType == 2){
			imgUri = VIDEO_INTERNAL_STORAGE_URI;
		}else if(imgFolder.storageType == 3){
			imgUri = VIDEO_EXTERNAL_STORAGE_URI;
		}else{
			return;
		}
		Uri uri = imgUri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		String bucketId = imgFolder.bucketId;	

		final Cursor imagecursor = MediaStore.Images.Media.query(
				mContentResolver, uri, new String[] {
						MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA },
				MediaStore.Video.Media.BUCKET_ID + " = ?", new String[] { bucketId },
				MediaStore.Video.Media._ID);

		if (imagecursor != null) {
			if (imgFolder != null) {
				imgFolder.count = imagecursor.getCount();
			}
			imagecursor.moveToFirst();

			if (imgFolder != null) {
				imgFolder.firstFileID = imagecursor.getString(0);
				imgFolder.firstFileData = imagecursor.getString(1);
			}
			imagecursor.close();
		}
	}
	/**
	 * Counts the tracks whose album equals the folder's displayName. The count(*) projection
	 * yields a single row, so only the first column of the first row is read. Storage types other
	 * than 4 and 5 return at once, and no first file is recorded for audio.
	 */
	public void getAudioSum(MediaFolderEntity imgFolder){
		Uri audioUri;
		if(imgFolder.storageType == 4){
			audioUri = AUDIO_INTERNAL_STORAGE_URI;
		}else if(imgFolder.storageType == 5){
			audioUri = AUDIO_EXTERNAL_STORAGE_URI;
		}else{
			return;
		}
		String album = imgFolder.displayName;	

		final Cursor imagecursor = MediaStore.Images.Media.query(
				mContentResolver, audioUri, new String[] {
						"count(*)"},
						MediaStore.Audio.Media.ALBUM + " = ?", new String[] { album },
						MediaStore.Audio.Media._ID);

		if (imagecursor != null) {
			imagecursor.moveToFirst();
			if (imgFolder != null) {
				imgFolder.count = imagecursor.getInt(0);
			}	
			imagecursor.close();
		}
	}	public ArrayList<MediaEntity> getMediaByBucketID(int type, int storageType, String bucketID){
		// Handles only image (0) and video (2). Audio (1) and any other type give null; audio
		// tracks are listed through getAudioByAlbum instead.
		ArrayList<MediaEntity> mediaList = null;
		if(type == 0){
			mediaList = getImage(storageType, bucketID);
		} else if(type == 2){
			mediaList = getVideo(storageType, bucketID);
		}
		return mediaList;
	}

	/**
	 * Returns null for a storage type other than 0 or 1, but an empty list when the bucket has no
	 * images, so callers must handle both cases.
	 */
	public ArrayList<MediaEntity> getImage(int storageType, String bucketID) {
		ArrayList<MediaEntity> mArrayList = new ArrayList<MediaEntity>();
		MediaEntity image;
		Uri imgUri;
		if(storageType == 0){
			imgUri = INTERNAL_STORAGE_URI;
		}else if(storageType == 1){
			imgUri = EXTERNAL_STORAGE_URI;
		}else{
			return null;
		}
		Uri uri = imgUri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		final Cursor imagecursor = MediaStore.Images.Media.query(
				mContentResolver, uri, new String[] {
						MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA },
						MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { bucketID },
						MediaStore.Images.Media._ID);
		try{
			// Rows arrive in ascending _ID order.
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					image = new MediaEntity(imagecursor.getString(0), imagecursor.getString(1));
					mArrayList.add(image);
				}
			}
		}catch(Exception e){
			// An exception while reading rows is only printed, and whatever was collected so far
			// is still returned.
			e.printStackTrace();
		}finally{
			if (imagecursor != null) {
				imagecursor.close();
			}
			// Reversing in finally runs after both normal and failed reads, so the list always
			// puts the highest ID first. For IDs 3, 7 and 9 the caller gets 9, 7, 3.
			Collections.reverse(mArrayList);
		}
		return mArrayList;

	}
	/**
	 * Mirrors getImage for video, taking storage type 2 for internal and 3 for external. Other
	 * types return null.
	 */
	public ArrayList<MediaEntity> getVideo(int storageType, String bucketID){
		ArrayList<MediaEntity> mArrayList = new ArrayList<MediaEntity>();
		MediaEntity image;
		Uri imgUri;
		if(storageType == 2){
			imgUri = VIDEO_INTERNAL_STORAGE_URI;
		}else if(storageType == 3){
			imgUri = VIDEO_EXTERNAL_STORAGE_URI;
		}else{
			return null;
		}
		Uri uri = imgUri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		final Cursor imagecursor = MediaStore.Images.Media.query(
				mContentResolver, uri, new String[] {
						MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA },
						MediaStore.Video.Media.BUCKET_ID + " = ?", new String[] { bucketID },
						MediaStore.Video.Media._ID);
		try{
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					image = new MediaEntity(imagecursor.getString(0), imagecursor.getString(1));
					mArrayList.add(image);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (imagecursor != null) {
				imagecursor.close();
			}
			Collections.reverse(mArrayList);
		}
		return mArrayList;
	}

	/**
	 * Lists the tracks whose ALBUM equals the given name, the same key that getAudioAlbums stores
	 * in displayName. Storage type 4 or 5 selects the table, and other types return null.
	 */
	public ArrayList<MediaEntity> getAudioByAlbum(int storageType, String album){
		ArrayList<MediaEntity> mArrayList = new ArrayList<MediaEntity>();
		MediaEntity image;
		Uri uri;
		if(storageType == 4){
			uri = AUDIO_INTERNAL_STORAGE_URI;
		}else if(storageType == 5){
			uri = AUDIO_EXTERNAL_STORAGE_URI;
		}else{
			return null;
		}
		Uri thisuri = uri
				.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		final Cursor query = MediaStore.Images.Media.query(
				mContentResolver, thisuri, new String[] {
						MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
						MediaStore.Audio.Media.ALBUM + " = ?", new String[] { album },
						MediaStore.Audio.Media._ID);
		try{
			if (query != null && query.getCount() > 0) {
				while (query.moveToNext()) {
					// Audio entries use the three-argument MediaEntity, with the title between the
					// ID and the file path, following the projection's column order.
					image = new MediaEntity(query.getString(0), query.getString(1), query.getString(2));
					mArrayList.add(image);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (query != null) {
				query.close();
			}
			// As in getImage, the ascending _ID order is reversed so the highest ID comes first.
			Collections.reverse(mArrayList);
		}
		return mArrayList;

	}

}
