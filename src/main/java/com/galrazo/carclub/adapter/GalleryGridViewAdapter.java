/*
 * Feeds a photo picker grid in which position 0 is a camera tile. Every later position shows a
 * MediaStore thumbnail with a toggle that marks whether its path is in the selected list. Cells
 * are sized to fit four across. Each cell's image and toggle carry tags holding their position, so
 * the adapter's single onClick can find the item again. Clicks are forwarded to an
 * OnItemClickListener set by the caller; without one, taps do nothing.
 */
package com.galrazo.carclub.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.galrazo.carclub.R;
import com.galrazo.carclub.model.MediaEntity;
import com.galrazo.carclub.utils.DisplayUtils;

import java.util.ArrayList;

public class GalleryGridViewAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * View type codes; GridHead also serves as the position of the camera tile.
	 */
	public final static int GridHead = 0;
	public final static int GridBody = 1;
	private Context mContext;
	private ArrayList<MediaEntity> dataList;
	/**
	 * Caller's selection list, read only by path comparison to set toggle states.
	 */
	private ArrayList<MediaEntity> selectedDataList;
	private OnItemClickListener mOnItemClickListener;
	private ContentResolver mContentResolver;
	private int showType = 0;

	private int screenWidth;

	private GridView gridView;

	/**
	 * Keeps the lists passed in by reference and reads the screen width once for cell sizing.
	 */
	public GalleryGridViewAdapter(Context c,GridView gridView,int showType, ArrayList<MediaEntity> dataList, ArrayList<MediaEntity> selectedDataList, ContentResolver mContentResolver) {
		mContext = c;
		this.gridView = gridView;
		this.showType = showType;
		this.dataList = dataList;
		this.selectedDataList = selectedDataList;
		this.mContentResolver = mContentResolver;

		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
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
		return 0;
	}
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	@Override
	public int getItemViewType(int position){
		// Only position 0 is a head. The head tile takes list index 0, so dataList's first entry
		// is never drawn as a thumbnail.
		return position == GridHead ? GridHead : GridBody;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int display_type = getItemViewType(position);
		ViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			if(display_type == GridHead){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.select_imgview_head, parent, false);
				viewHolder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.image_layout);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
			}else{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.select_imgview_body, parent, false);
				viewHolder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.image_layout);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
				viewHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
			}
			// Square cells four across after 30dp of spacing. For example, if 30dp converts to 90
			// px on a 1080 px screen, each cell is (1080 - 90) / 4 = 247 px after integer
			// division.
			int width = (screenWidth - DisplayUtils.dip2px(mContext, 30))/4;
			viewHolder.imageLayout.setLayoutParams(new AbsListView.LayoutParams(width, width));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The position tag lets onClick map the tapped image back to its item.
		viewHolder.imageView.setTag(position);

		if(display_type == GridHead){
			viewHolder.imageView.setImageResource(R.drawable.camera_own);
			viewHolder.imageView.setOnClickListener(this);
		}else{
			String path = null;
			if (dataList != null && dataList.size() > position) {
				MediaEntity imageEntity = dataList.get(position);
				path = imageEntity.path;
				// The MediaEntity id is parsed as a MediaStore row id, so it must be numeric; the
				// mini thumbnail is fetched on every bind.
				Bitmap bitmap =  MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, Long.parseLong(imageEntity.id),MediaStore.Images.Thumbnails.MINI_KIND, null);

				if(bitmap != null){
					viewHolder.imageView.setImageBitmap(bitmap);
				}else{
					viewHolder.imageView.setImageResource(R.drawable.pic_default_active);
				}
			}

			// 处理多选和单选
			viewHolder.toggleButton.setVisibility(View.VISIBLE);
			// The tag format is position,id, for example 5,1234; onClick reads the number before
			// the first comma.
			String tag = position+","+dataList.get(position).id;
			viewHolder.toggleButton.setTag(tag);
			viewHolder.toggleButton.setOnClickListener(this);
			// Checked state is recomputed from the selection list on every bind, so a recycled
			// cell shows the state of the photo now bound to it.
			if (isInSelectedDataList(path)) {
				viewHolder.toggleButton.setChecked(true);
			} else {
				viewHolder.toggleButton.setChecked(false);
			}

		}

		return convertView;
	}
	private class ViewHolder {
		public RelativeLayout imageLayout;
		public ImageView imageView;
		public ToggleButton toggleButton;
	}

	/**
	 * Linear search comparing paths; a null path is never treated as selected.
	 */
	private boolean isInSelectedDataList(String selectedString) {
		if (selectedString != null) {
			for (int i = 0; i < selectedDataList.size(); i++) {
				if (selectedString.equals( selectedDataList.get(i).path)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// A toggle's tag is parsed back to its position; a malformed prefix leaves -1, which the
		// range check rejects.
		if (view instanceof ToggleButton) {
			ToggleButton toggleButton = (ToggleButton) view;
			String tag = (String) toggleButton.getTag();
			if(tag.contains(",")){
				int position = -1;
				try {
					position = Integer.parseInt(tag.substring(0, tag.indexOf(",")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (dataList != null && mOnItemClickListener != null && position < dataList.size() && position > -1) {
					// isChecked already reflects the new state here, since a ToggleButton flips
					// before its click listener runs.
					mOnItemClickListener.onItemToggleButtonClick(toggleButton, position, dataList.get(position), tag, toggleButton.isChecked());
				}
			}
		} else if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			Integer position = (Integer) image.getTag();
			// Image taps report the view type, so the listener can tell the camera tile (GridHead)
			// from a photo.
			if (dataList != null && mOnItemClickListener != null && position < dataList.size() && position > -1) {
				int viewType = getItemViewType(position);
				mOnItemClickListener.onItemImageViewClick(image, showType, viewType, position, dataList.get(position));
			}
		}
	}

	/**
	 * 外部调用的点击监听时事件
	 */
	public static interface OnItemClickListener {
		public void onItemImageViewClick(ImageView imageView, int showType, int viewType, int position, MediaEntity imageEntity);

		/**
		 * caption receives the toggle's position,id tag.
		 */
		public void onItemToggleButtonClick(ToggleButton toggleButton, int position, MediaEntity imageEntity, String caption, boolean checkStatus);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	/**
	 * 释放对GridView的引用
	 */
	public void releaseGridView(){
		// Drops the stored GridView reference.
		gridView = null;

	}

}
