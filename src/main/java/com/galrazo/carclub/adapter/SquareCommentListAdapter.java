/*
 * Backs a list of post comments: the caller hands in a comment list, which is copied and triggers
 * a refresh, and each row then shows the commenter's avatar, nickname, creation time and comment
 * text. Avatars load through the shared image loader, with a default picture for the loading,
 * empty-URI and failed cases. Comment text goes through TextAutoLink so emotion spans are applied.
 * commlist starts out null, so a list must be set before the adapter is asked for its count.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.TextAutoLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SquareCommentListAdapter extends BaseAdapter {
private static final String TAG = ActiveListAdapter.class.getCanonicalName();
	
	private Context 						context;
	private ArrayList<ClubPostComment> 			commlist;
	private TextAutoLink					textAutoLink			= new TextAutoLink();
	private ImageLoader 					imageLoader;
	private DisplayImageOptions 			imageOptions;
	public List<ClubPostComment> getCommlist() {
		return commlist;
	}
	public void setCommlist(ArrayList<ClubPostComment> commlist) {
		
		// clone gives a shallow copy: later adds or removes on the caller's list do not change the
		// rows, but the comment objects themselves are shared, and a null argument cannot be
		// cloned.
		this.commlist = (ArrayList<ClubPostComment>) commlist.clone();
		this.notifyDataSetChanged();
	}
	public SquareCommentListAdapter(Context context) {
		super();
		this.context 		= context;
		
		imageLoader 		= ImageLoader.getInstance();
		imageOptions 		= new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.pic_default)					// 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.pic_default)			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.pic_default)				// 设置图片加载或解码过程中发生错误显示的图片	
			.cacheInMemory(true)									// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)										// 设置下载的图片是否缓存在SD卡中
			.build();												// 创建配置过得DisplayImageOption对象
	}
	
	@Override
	public int getCount() {
		return commlist.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return (position < commlist.size()) ? commlist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.square_comment_item, parent, false);
			holder = new CommHolder();

			convertView.setTag(holder);
		} else {
			holder = (CommHolder)convertView.getTag();
		}
		// These lookups run on every bind, for new and recycled rows alike, so the holder's fields
		// always point at the current row's views.
		holder.iv_portrait		= (ImageView) convertView.findViewById(R.id.iv_portrait);
		holder.tv_nickname		= (TextView) convertView.findViewById(R.id.tv_nickname);
		holder.tv_time			= (TextView) convertView.findViewById(R.id.tv_timestamp);
		holder.tv_comment		= (TextView) convertView.findViewById(R.id.tv_comment);
		
		if (position < commlist.size()) {
			ClubPostComment comm = commlist.get(position);
			// A null or empty avatar URL skips the loader and sets the default picture directly,
			// which also replaces any avatar left over from a recycled row.
			if(comm.getAvatar_url()!=null && !comm.getAvatar_url().equals("")){
				imageLoader.displayImage(
						comm.getAvatar_url(), holder.iv_portrait, imageOptions);
			}else{
				holder.iv_portrait.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_default));
			}
			holder.tv_nickname.setText(comm.getNickname());
			// time_created is in seconds and Date wants milliseconds, so 1,500 seconds becomes
			// 1,500,000 ms before it is formatted as year-month-day hours:minutes.
			String createtime = DateTimeUtils.getTime(new Date(comm.getTime_created()*1000L), "yyyy-MM-dd HH:mm");
			holder.tv_time.setText(createtime);
			textAutoLink.addEmotionSpanForTextView(context, comm.getComment(), holder.tv_comment);

		}
		return convertView;
	}

	private class CommHolder {
		private ImageView				iv_portrait;
		private TextView				tv_nickname;
		private TextView				tv_time;
		private TextView				tv_comment;
	}
}
