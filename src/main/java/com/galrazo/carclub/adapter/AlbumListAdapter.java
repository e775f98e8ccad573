package com.galrazo.carclub.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.model.MediaFolderEntity;

import java.util.ArrayList;

/**
 * The device's albums, one row each: the cover (the MediaStore thumbnail of the album's first
 * file), the name and the number of files. Holds the caller's list by reference.
 */
public class AlbumListAdapter extends BaseAdapter {
	private Context mContext;
	private ListView listView;
	private ArrayList<MediaFolderEntity> dataList;
	private ContentResolver mContentResolver;
	/** 0 images, 1 audio, 2 video. */
	private int showType;

	public AlbumListAdapter(Context c, ListView listView, ArrayList<MediaFolderEntity> dataList,
			ContentResolver mContentResolver, int showType) {
		mContext = c;
		this.listView = listView;
		this.dataList = dataList;
		this.mContentResolver = mContentResolver;
		this.showType = showType;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.brand_list_item, parent,
					false);
		}
		MediaFolderEntity folder = dataList.get(position);
		((TextView) convertView.findViewById(R.id.tv_txt)).setText(folder.displayName + " ("
				+ folder.count + ")");
		Bitmap cover = null;
		if (folder.firstFileID != null) {
			long id = Long.parseLong(folder.firstFileID);
			cover = showType == 2 ? MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null)
					: MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_pic);
		if (cover != null) {
			image.setImageBitmap(cover);
		} else {
			image.setImageResource(R.drawable.pic_default_active);
		}
		return convertView;
	}

	/** Drops the reference to the list view once the screen is gone. */
	public void releaseListView() {
		listView = null;
	}
}
