/*
 * Renders notification cards for the notification screen, either system notices (listType 0) or
 * activity notices (listType 1), from a list set through setNotifyList. Each card shows an
 * optional time header, a title, an optional cover image and a description, plus a detail link
 * when the message has a URL. Activity cards also link to the related activity. Clicks start
 * ActivityNotifyDetail or ActivityActiveDetail from the owning ActivityNotifiction. A long press
 * asks for confirmation and then hands the message id to that activity's deleteNotify.
 */
package com.galrazo.carclub.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.apps.ActivityActiveDetail;
import com.galrazo.carclub.apps.ActivityNotifiction;
import com.galrazo.carclub.apps.ActivityNotifyDetail;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.TextAutoLink;

import java.util.Date;
import java.util.List;

/**
 * 消息
 */
public class NotifictionAdapter extends BaseAdapter{
	
	private final static String TAG = NotifictionAdapter.class. getCanonicalName();
	
	/**
	 * Typed as ActivityNotifiction rather than a plain Context because the long-press dialog calls
	 * its deleteNotify.
	 */
	private ActivityNotifiction context = null;
	private List<NotifyMessage> notifyList = null;
	private LayoutInflater inflater = null;
	private int screenWidth = 0;
	/**
	 * Only 0 and 1 are handled in getView; any other value leaves the activity strip as the
	 * recycled row had it.
	 */
	private int listType = 0; // 列表类型（0-->系统信息，1-->活动信息）
	
	private int  IMAGE_MAX = 100;
	
	private DateTimeUtils ChatDateTime = new DateTimeUtils();
	private DatabaseControler databaseControler;
	private TextAutoLink  textAutoLink;
	// 图片加载及其选项
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	public NotifictionAdapter(ActivityNotifiction context, int listType) {
		this.context = context;
		this.listType = listType;
		this.inflater = LayoutInflater. from(this.context);
		this.databaseControler = DatabaseControler.getInstance();
		textAutoLink = new TextAutoLink();
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_top)
				.showImageForEmptyUri(R.drawable.pic_default_top)
				.showImageOnFail(R.drawable.pic_default_top).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setNotifyList.
		return notifyList != null ? notifyList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notifyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		int position = pos;

		ChatHolder chatHolder;
		// Child views are looked up once, when the row is inflated, and reused through the tag
		// afterwards.
		if (convertView == null) {
			chatHolder = new ChatHolder();
			convertView = inflater.inflate(R.layout.notify_system_card_item, null);
			chatHolder.txt_time = (TextView) convertView.findViewById(R.id.tv_time);
			chatHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
			chatHolder.txt_activity = (TextView) convertView.findViewById(R.id.txt_activity);
			chatHolder.img_cover = (ImageView) convertView.findViewById(R.id.img_cover);
			chatHolder.txt_content = (TextView) convertView.findViewById(R.id.txt_content);
			chatHolder.layout_detail = (LinearLayout) convertView.findViewById(R.id.layout_detail);
			chatHolder.layout_activity = (LinearLayout) convertView.findViewById(R.id.layout_activity);
			chatHolder.layout_card = (RelativeLayout) convertView.findViewById(R.id.layout_card);
			convertView.setTag(chatHolder);
		} else {
			chatHolder = (ChatHolder) convertView.getTag();
		}
		
		NotifyMessage message = notifyList.get(position);
		
		/**** 1、显示时间 ****/
		long creatTime = message.getTs();
		// A timestamp of 0 means the card gets no time header.
		if (creatTime == 0) {
			chatHolder.txt_time.setVisibility(View.GONE);
		} else if (position > 0) {
			// Headers are grouped: a message within 180000 ms (3 minutes) of the previous one
			// hides its header. With the previous at 1,000,000 and this one at 1,150,000, the gap
			// is 150,000, so the header is hidden; at 1,200,000 the gap is 200,000 and it shows. A
			// timestamp earlier than the previous one gives a negative gap and is hidden too.
			long lastTime = notifyList.get(position - 1).getTs();
			if (creatTime - lastTime < 180000) { // 与上一条消息间隔小于3分钟 隐藏时间栏
				chatHolder.txt_time.setVisibility(View.GONE);
			} else if (chatHolder.txt_time != null) {
				chatHolder.txt_time.setText(getTime(creatTime) + "");
				chatHolder.txt_time.setVisibility(View.VISIBLE);
			}
		} else {
			// The first item shows its time whenever the timestamp is nonzero.
			chatHolder.txt_time.setText(getTime(creatTime) + "");
			chatHolder.txt_time.setVisibility(View.VISIBLE);
		}
		/**** 2、显示标题 ****/
		chatHolder.txt_title.setText(message.getTitle());
		/**** 3、显示封面 ************/
		String img=message.getPicurl();
		// 封面地址不为空时显示
		if (!TextUtils.isEmpty(img)) {
			chatHolder.img_cover.setVisibility(View.VISIBLE);
			// Picture paths are relative and are joined to the app's image base URL before
			// loading.
			img =MyApp.imageUrl+img;
			LogUtils.e("uuurrrlll", img);
			imageLoader.displayImage(img, chatHolder.img_cover, imageOptions);
		} else {
			chatHolder.img_cover.setVisibility(View.GONE);
			// Clearing the drawable stops a recycled row from showing the previous message's
			// cover.
			chatHolder.img_cover.setImageDrawable(null);
		}
		/**** 4、显示内容 ************/
		chatHolder.txt_content.setText(message.getDescribe());
		/**** 5、显示详情 ************/
		String url = message.getUrl();
		if (!TextUtils.isEmpty(url)) {
			chatHolder.layout_detail.setVisibility(View.VISIBLE);
			// The whole card becomes the click target; the detail screen receives the raw picurl,
			// without the base URL.
			chatHolder.layout_card.setOnClickListener(
					new DetailOnClickListener(message.getTitle(), message.getDescribe(),
							message.getPicurl(), message.getUrl()));
		} else {
			chatHolder.layout_detail.setVisibility(View.GONE);
			// Removing the listener keeps a recycled card from opening an earlier message's
			// detail.
			chatHolder.layout_card.setOnClickListener(null);
		}
		/**** 6、显示活动 ************/
		if (listType == 0) {
			chatHolder.layout_activity.setVisibility(View.GONE);
		} else if (listType == 1) {
			chatHolder.layout_activity.setVisibility(View.VISIBLE);
			chatHolder.txt_activity.setText(message.getAname());
			// aid must be a decimal integer string, since ActiveOnClickListener passes it through
			// Integer.valueOf, which throws NumberFormatException otherwise.
			chatHolder.layout_activity.setOnClickListener(
					new ActiveOnClickListener(message.getAid()));
		}
		// Set on every card whether or not it has a URL, so any message can be deleted by long
		// press.
		chatHolder.layout_card.setOnLongClickListener(
				new OnItemButtonLongClickListener(message.getId(), position));

		return convertView;
	}

	// 时间
	private Date getTimeCreate(long time) {
		return new Date(time);
	}
	// 时间描述
	private String getTime(long millisecond) {
		Date date = new Date(millisecond);
		// ts is read as milliseconds since the epoch.
		return DateTimeUtils.getFriendlyDateString(date);
	}

	public List<NotifyMessage> getNotifyList() {
		return notifyList;
	}
	/**
	 * Stored by reference without notifyDataSetChanged, so a refresh must be requested after it.
	 */
	public void setNotifyList(List<NotifyMessage> notifyList) {
		this.notifyList = notifyList;
	}
	// 释放资源
	public void release () {
		// Drops the adapter's reference to the activity.
		if (context != null) {
			context = null;
		}
	}
	
	private class DetailOnClickListener implements View.OnClickListener {
		private String title;
		private String despriction;
		private String imgurl;
		private String url;
		
		DetailOnClickListener(String title, String des, String img, String url) {
			this.title = title;
			this.despriction = des;
			this.imgurl = img;
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			// Extras are keyed "title", "text", "image_url" and "url" for the detail screen.
			Intent intent = new Intent(context, ActivityNotifyDetail.class);
			intent.putExtra("title", title);
			intent.putExtra("text", despriction);
			intent.putExtra("image_url", imgurl);
			intent.putExtra("url", url);
			context.startActivity(intent);
		}
	}
	private class ActiveOnClickListener implements View.OnClickListener {
		private String id;
		
		ActiveOnClickListener(String id) {
			this.id = id;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ActivityActiveDetail.class);
			// The id is sent as an Integer extra under "id".
			intent.putExtra("id", Integer.valueOf(id));
			context.startActivity(intent);
		}
	}
	
	// 按钮触摸（长按操作）事件
	private class OnItemButtonLongClickListener implements View.OnLongClickListener {
		private int id = 0;
		private int position = 0;
		
		OnItemButtonLongClickListener(int id, int position) {
			this.id = id;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("删除信息");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			
			// The neutral button confirms the deletion; deleteNotify gets the message id, not the
			// list position.
			dialog.setNeutralButton(R.string.determine, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					context.deleteNotify(id);
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {	
				}
			});
			dialog.show();
			
			// The press is consumed, so the card's click listener does not also run when the
			// finger lifts.
			return true;
		}
	}
	// ViewHolder 类
	private class ChatHolder {
		private TextView txt_time; 		// 时间
		private TextView txt_title;		// 标题
		private TextView txt_activity; 	// 活动
		private ImageView img_cover;	// 封面
		private TextView txt_content;	// 内容
		private LinearLayout layout_detail;
		private LinearLayout layout_activity;
		private RelativeLayout layout_card;
	}
}
