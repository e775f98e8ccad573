/*
 * Shows a list of comment rows, each with the commenter's avatar, nickname, creation time, comment
 * text and the text of the post that was commented on. Callers hand over the data through
 * setCommlist, which keeps a shallow copy and asks attached views to redraw. getView reuses row
 * views through a holder stored in each view's tag and fills them from the copy. Avatars load
 * asynchronously through the shared image loader, with one default picture used for loading, empty
 * and failed images.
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

public class SquareMyCommentListAdapter extends BaseAdapter{
	private Context context;
	private final static String TAG = ActiveListAdapter.class.getCanonicalName();
	private ArrayList<ClubPostComment> commlist;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private TextAutoLink textAutoLink;
	
	
    /**
     * The options show the same default picture while loading, for an empty URI and on failure,
     * and cache results in memory and on disk.
     */
    public SquareMyCommentListAdapter(Context context){
    	this.context = context;
    	textAutoLink = new TextAutoLink();
    	this.imageLoader = ImageLoader.getInstance();
    	imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default)
				.showImageForEmptyUri(R.drawable.pic_default)
				.showImageOnFail(R.drawable.pic_default)
				.cacheInMemory(true).cacheOnDisk(true).build();
    }
    
    public List<ClubPostComment> getCommlist() {
		return commlist;
	}

	/**
	 * Stores a clone, so later adds or removes on the caller's list do not change the rows, while
	 * the comment objects themselves stay shared with the caller.
	 */
	public void setCommlist(ArrayList<ClubPostComment> commlist) {
		this.commlist = (ArrayList<ClubPostComment>) commlist.clone();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// setCommlist must run before the list is drawn, because the count is read straight from
		// the stored copy.
		return commlist.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null instead of an exception.
		return position<commlist.size() ? commlist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SquareHolder squareholder;
		// A fresh row is inflated without attaching it to the parent, since the list view adds it
		// itself; recycled rows bring their holder back from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.square_mycomment_item, parent,false);
			squareholder = new SquareHolder();
			convertView.setTag(squareholder);
		} else {
			squareholder = (SquareHolder)convertView.getTag();
		}
		
		squareholder.iv_portrait = (ImageView)convertView.findViewById(R.id.iv_portrait); //客户头像
		squareholder.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname); //客户昵称
		squareholder.tv_time = (TextView)convertView.findViewById(R.id.tv_timestamp); //评论时间
		squareholder.tv_comment = (TextView)convertView.findViewById(R.id.tv_content); //评论内容
		squareholder.tv_orignal = (TextView)convertView.findViewById(R.id.tv_original); //原帖内容

		if(position<commlist.size()){
			ClubPostComment comm = commlist.get(position);

			// A null or empty URL sets the default picture directly, so a recycled row never keeps
			// the previous row's avatar.
			if(comm.getAvatar_url()!=null&&!comm.getAvatar_url().equals("")){
				imageLoader.displayImage(comm.getAvatar_url(), squareholder.iv_portrait, imageOptions);
			} else {
				squareholder.iv_portrait.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_default));
			}
			
			squareholder.tv_nickname.setText(comm.getNickname());
			// The stored time is in seconds and the long literal keeps the product in long
			// arithmetic; for example, 1,500,000,000 seconds becomes 1,500,000,000,000 ms, which
			// is past the int range.
			String createtime = DateTimeUtils.getTime(new Date(comm.getTime_created()*1000L), "yyyy-MM-dd HH:mm");
			squareholder.tv_time.setText(createtime);
			// The comment text is set on the view by TextAutoLink, which adds emotion spans,
			// rather than by setText.
			textAutoLink.addEmotionSpanForTextView(context, comm.getComment(), squareholder.tv_comment);
			squareholder.tv_orignal.setText(comm.getDescription());
			comm.getPosterid();
			comm.getNickname();
		}	
		
		return convertView;
	}
	
	private class SquareHolder{
		private ImageView iv_portrait;
		private TextView tv_nickname;
		private TextView tv_time;
		private TextView tv_comment;
		private TextView tv_orignal;
	}
	
}
