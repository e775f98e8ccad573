/*
 * Feeds a ListView with car info rows: setInfolist stores a shallow copy of the given list and
 * asks the view to redraw, and getView binds each CarInfo's title, abstract, relative creation
 * time, browse count and picture into a recycled row. Rows reuse an InfoHolder kept in the view's
 * tag. Pictures come through the shared image loader, with one placeholder for loading, empty and
 * failed cases.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InfoListAdapter extends BaseAdapter {
	
	// 上下文
	private Context context;
	// 车品的内容
	private ArrayList<CarInfo> infolist;
	// 图片加载及其选项
	private ImageLoader imageLoader;
	/**
	 * Built once in the constructor and reused for every row. The same placeholder drawable covers
	 * the stub, empty-URI and failure cases, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions;
	
	public List<CarInfo> getInfolist() {
		return infolist;
	}
	
	/**
	 * infolist stays null until this runs, so it must be called before the adapter's count is
	 * read. The clone is shallow: later adds or removes on the caller's list don't reach the
	 * adapter until this is called again, though the CarInfo objects themselves are shared.
	 */
	public void setInfolist(ArrayList<CarInfo> infolist) {
		this.infolist = (ArrayList<CarInfo>) infolist.clone();
		notifyDataSetChanged();
	}
	
	
	/**
	 * 构造
	 * @param context
	 */
	public InfoListAdapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_active)
				.showImageForEmptyUri(R.drawable.pic_default_active)
				.showImageOnFail(R.drawable.pic_default_active)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public int getCount() {
	    return infolist.size();
	}

	@Override
	public Object getItem(int position) {
	    return infolist.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // The row id is just the position, so ids don't follow items when a new list is set.
	    return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoHolder infoholder;
		// A fresh row gets an empty holder stored in its tag; a recycled row gets back the holder
		// set when it was first inflated.
		if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                            R.layout.info_list_item, parent, false);
            infoholder = new InfoHolder();
            convertView.setTag(infoholder);
        } else {
            infoholder = (InfoHolder) convertView.getTag();
        }
        // Positions at or past the list size leave the row as it was recycled, showing whatever it
        // showed before.
        if (position < infolist.size()) {
            CarInfo car = infolist.get(position);
            infoholder.ll_item = (RelativeLayout) convertView.findViewById(R.id.ll_info_list_item);
            infoholder.tv_name = (TextView) convertView.findViewById(R.id.tv_info_title);
            infoholder.tv_abs = (TextView) convertView.findViewById(R.id.tv_info_describe);
            infoholder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_infoshow);
            infoholder.tv_publish = (TextView) convertView.findViewById(R.id.tv_publish_time);
            infoholder.tv_browse = (TextView) convertView.findViewById(R.id.tv_read_num);
            
            // The creation time is multiplied by 1000 to turn seconds into milliseconds. The long
            // literal makes the product a long, so 1,700,000,000 s gives 1,700,000,000,000 ms with
            // no int overflow.
            String createtime = DateTimeUtils.describeTime(car.getCreatetime()*1000l);
            
            infoholder.tv_name.setText(car.getTitle());
            infoholder.tv_abs.setText(car.getAbstracts());
            infoholder.tv_publish.setText(createtime);
            String browse_number = String.valueOf(car.getBrowsenum());
            infoholder.tv_browse.setText(browse_number);
            if (StringUtils.notNullEmpty(car.getPictureurl())) {
            	infoholder.iv_picture.setVisibility(View.VISIBLE);
            	// The stored picture path is appended to the app's image base URL before loading.
            	imageLoader.displayImage(MyApp.imageUrl+car.getPictureurl(),
						infoholder.iv_picture, imageOptions);
            }
            else {
            	infoholder.iv_picture.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_default_active));
            }
        }
        
		return convertView;
	}

	
	
	private class InfoHolder{

        private TextView tv_name;
        private TextView tv_abs;
        private ImageView iv_picture;
        private RelativeLayout ll_item;
        private TextView tv_publish;
        private TextView tv_browse;
	}

}
