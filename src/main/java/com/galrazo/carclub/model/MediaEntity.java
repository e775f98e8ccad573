package com.galrazo.carclub.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture, video or audio file picked from the device: its MediaStore _ID as text (null for a
 * photo just taken with the camera), its title (audio) and its file path. Picked lists travel
 * between the picker and the publishing screen as Parcelables.
 */
public class MediaEntity implements Parcelable {

	public String id;
	public String title;
	public String path;

	/** The camera cell at the head of the picker's grid: no file. */
	public MediaEntity() {
	}

	/** A photo taken with the camera, not yet in MediaStore. */
	public MediaEntity(String path) {
		this.path = path;
	}

	public MediaEntity(String id, String path) {
		this.id = id;
		this.path = path;
	}

	public MediaEntity(String id, String title, String path) {
		this.id = id;
		this.title = title;
		this.path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(path);
	}

	public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>() {

		public MediaEntity createFromParcel(Parcel source) {
			return new MediaEntity(source.readString(), source.readString(), source.readString());
		}

		public MediaEntity[] newArray(int size) {
			return new MediaEntity[size];
		}
	};
}
