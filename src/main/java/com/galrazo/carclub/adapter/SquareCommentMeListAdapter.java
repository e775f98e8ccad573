/*
 * Same row binding as the plain comment list, but each row also shows the comment's description
 * text and a reply button. Rows are bound from a copied list set by setCommlist, with avatars from
 * the shared image loader and comment text run through TextAutoLink for emotion spans. Tapping
 * reply opens ActivitySquareDetail in reply mode, passing the comment's poster id and nickname as
 * extras. commlist is null until setCommlist runs, so a list must be set before the view asks for
 * its count.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.apps.ActivitySquareDetail;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.TextAutoLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SquareCommentMeListAdapter extends BaseAdapter {
private static final String TAG = ActiveListAdapter.class.getCanonicalName();
	
	private Context 						context;
	private ArrayList<ClubPostComment> 			commlist;
	private TextAutoLink					textAutoLink;
	private ImageLoader 					imageLoader;
	private DisplayImageOptions 			imageOptions;
	public List<ClubPostComment> getCommlist() {
		return commlist;
	}
	public void setCommlist(ArrayList<ClubPostComment> commlist) {
		
		// Shallow copy: the adapter keeps its own list structure, so the caller may change its
		// list without affecting the rows until the next call, while the comment objects stay
		// shared.
		this.commlist = (ArrayList<ClubPostComment>) commlist.clone();
		this.notifyDataSetChanged();
	}
	public SquareCommentMeListAdapter(Context context) {
		super();
		this.context 		= context;
		
		textAutoLink		= new TextAutoLink();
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
		return (position < commlist.size()) ? commlist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SquareHolder squareholder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.square_comment_me_item, parent, false);
			squareholder = new SquareHolder();

			convertView.setTag(squareholder);
		} else {
			squareholder = (SquareHolder)convertView.getTag();
		}
		squareholder.iv_portrait	=  	(ImageView) 	convertView.findViewById(R.id.iv_portrait);
		squareholder.tv_nickname	=  	(TextView) 		convertView.findViewById(R.id.tv_nickname);
		squareholder.tv_time		= 	(TextView) 		convertView.findViewById(R.id.tv_timestamp);
		// In this layout the comment text sits in tv_content, not in tv_comment as in the plain
		// comment row.
		squareholder.tv_comment	=   (TextView) 		convertView.findViewById(R.id.tv_content);
		
		squareholder.tv_orignal		=	(TextView) 		convertView.findViewById(R.id.tv_original);
		squareholder.btn_reply		=	(Button) 		convertView.findViewById(R.id.btn_reply);
		
		if (position < commlist.size()) {
			ClubPostComment comm = commlist.get(position);
			// A null or empty avatar URL sets the default picture straight away instead of calling
			// the loader, so a recycled row never keeps the previous avatar.
			if(comm.getAvatar_url()!=null && !comm.getAvatar_url().equals("")){
				imageLoader.displayImage(
						comm.getAvatar_url(), squareholder.iv_portrait, imageOptions);
			}else{
				squareholder.iv_portrait.setImageDrawable(context.getResources().getDrawable(R.drawable.pic_default));
			}
			squareholder.tv_nickname.setText(comm.getNickname());
			// Seconds times 1000 gives the milliseconds Date expects, so 60 seconds becomes 60,000
			// ms.
			String createtime = DateTimeUtils.getTime(new Date(comm.getTime_created()*1000L), "yyyy-MM-dd HH:mm");
			squareholder.tv_time.setText(createtime);
			textAutoLink.addEmotionSpanForTextView(context, comm.getComment(), squareholder.tv_comment);
			squareholder.tv_orignal.setText(comm.getDescription());
			// Copied into final locals so the click listener captures this row's values; the
			// listener is replaced on each bind, so a recycled row's button always targets the
			// comment it now shows.
			final int guid	=	comm.getPosterid();
			final String name	=	comm.getNickname();
			squareholder.btn_reply.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ActivitySquareDetail.class);
					// The extras are guid, which carries the poster id here, isreplay set to true,
					// and replyto holding the commenter's nickname.
					intent.putExtra("guid", guid);
					intent.putExtra("isreplay", true);
					intent.putExtra("replyto", name);
					context.startActivity(intent);
				
				}});
		}
		return convertView;
	}

	private class SquareHolder {
		private ImageView				iv_portrait;
		private TextView				tv_nickname;
		private TextView				tv_time;
		private TextView				tv_comment;
		private TextView				tv_orignal;
		private Button					btn_reply;
	}
}
