/*
 * Binds a list of ChatEntity messages to chat rows in an ActivityIM screen. getItemViewType sorts
 * each message into one of four row kinds by content type and direction. getView then inflates the
 * incoming or outgoing layout and reuses a ChatHolder per row. It also decides whether to show a
 * time header, loads avatars and message pictures through the shared ImageLoader, and attaches
 * per-row listeners. Those listeners open dialogs whose choices call back into the activity to
 * delete or resend messages, reading messages by position from the same chatList. The list arrives
 * through setChatList; until then getCount reports zero rows.
 */
package com.galrazo.carclub.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.apps.ActivityIM;
import com.galrazo.carclub.apps.ActivityImageView;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.model.ChatEntity;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.FileUtils;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.TextAutoLink;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	private static final String TAG = ChatAdapter.class.getCanonicalName();
	/**
	 * context
	 */
	private ActivityIM context = null;
	/**
	 * Message list shared with the caller by reference; getItem, getView and every listener read
	 * it by position.
	 */
	private List<ChatEntity> chatList = null;
	private LayoutInflater inflater = null;
	/**
	 * screenWidth
	 */
	private int screenWidth = 0;
	/**
	 * 类型
	 */
	private int imType = 0;
	/**
	 * 收到的消息
	 */
	private int COME_MSG = 0;
	/**
	 * 我发的消息
	 */
	private int TO_MSG = 1; 
	/**
	 * 私信消息
	 */
	private int PM_MSG = 2;
	/**
	 * 通知消息
	 */
	private int NOTIFY_MSG = 3; 

	private String friendId;
	private String friendIconPath;

	private int IMAGE_MAX = 100;

	private DatabaseControler databaseControler;

	private DateTimeUtils ChatDateTime = new DateTimeUtils();
	private TextAutoLink textAutoLink;
	private ImageLoader imageLoader;
	/**
	 * Avatar options: pic_default stands in while loading, for an empty URI and on failure, and
	 * results are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Same caching for message pictures, with pic_default_active as the placeholder.
	 */
	private DisplayImageOptions imageOptions_content;

	/**
	 * The activity is kept for inflation, dialogs and the delete/resend callbacks; imType decides
	 * whether incoming rows get the host avatar, which happens only when it is 0.
	 */
	public ChatAdapter(ActivityIM context, int imType, String friendId, String friendIconPath, int screenWidth) {
		this.context = context;
		this.imType = imType;
		this.friendId = friendId;
		this.friendIconPath = friendIconPath;
		this.screenWidth = screenWidth;
		inflater = LayoutInflater.from(this.context);
		databaseControler = DatabaseControler.getInstance();
		textAutoLink = new TextAutoLink();
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_default).showImageForEmptyUri(R.drawable.pic_default).showImageOnFail(R.drawable.pic_default).cacheInMemory(true)
		.cacheOnDisk(true).build();
		imageOptions_content = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_default_active).showImageForEmptyUri(R.drawable.pic_default_active).showImageOnFail(R.drawable.pic_default_active).cacheInMemory(true)
		.cacheOnDisk(true).build();
	}
	@Override
	public int getCount() {
		// Zero until setChatList supplies a list.
		return chatList != null?chatList.size():0;
	}
	@Override
	public Object getItem(int position) {
		return  chatList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getItemViewType(int position){
		ChatEntity chatEntity = chatList.get(position);
		// Content type 7 maps to PM_MSG and 8 to NOTIFY_MSG whatever the direction. Any other
		// content type is split by isComeMsg into COME_MSG or TO_MSG, so the results 0 to 3 match
		// getViewTypeCount.
		return chatEntity.getContentType() == 7?PM_MSG:
			chatEntity.getContentType() ==8?NOTIFY_MSG:
				(chatEntity.isComeMsg()?COME_MSG:TO_MSG);
	}
	
	@Override
	public int getViewTypeCount(){
		// Must cover every value getItemViewType returns (0 to 3), since the ListView recycler
		// keeps one bucket per type.
		return 4;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final int position = pos;
		int type = getItemViewType(position);
		final ChatHolder chatHolder;
		if(convertView == null){
			chatHolder = new ChatHolder();
			// Only incoming messages use the from layout. Outgoing, private and notification rows
			// all share the to layout, which is why only this branch looks up the sending progress
			// bar.
			if(type == COME_MSG){
				convertView = inflater.inflate(R.layout.imchat_from_item, null);
			}else{
				convertView = inflater.inflate(R.layout.imchat_to_item, null);

				chatHolder.sending_bar = (ProgressBar) convertView.findViewById(R.id.sending_bar);
				chatHolder.sending_bar.setVisibility(View.INVISIBLE);
			}
			chatHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
			chatHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
			chatHolder.contentImageView = (ImageView) convertView.findViewById(R.id.tv_imagecontent);
			chatHolder.userImageView = (ImageView) convertView.findViewById(R.id.iv_user_image);
			chatHolder.warning_img = (LinearLayout) convertView.findViewById(R.id.warning_img); 
			// The holder is stored as the tag so recycled rows of the same view type skip the
			// findViewById calls.
			convertView.setTag(chatHolder);
		}else{
			chatHolder = (ChatHolder) convertView.getTag();
		}

		final ChatEntity chat = chatList.get(position);
		// Notification rows skip the time header logic.
		if(type!=NOTIFY_MSG){
			long creatTime=chat.getChatTime();
			if (creatTime == 0) {//如果消息时间无意义就默认去掉
				chatHolder.timeTextView.setVisibility(View.GONE);
			}else{
				if (position > 0) {
					final ChatEntity shangyiChat = chatList.get(position-1);
					String timetext;
					long lastTime =shangyiChat.getChatTime();
					
					// A header shows only when this message is at least three minutes after the
					// previous one. For example, a previous time of 1,000,000 ms and a current
					// time of 1,150,000 ms differ by 150,000 ms, which is under 180,000, so the
					// header is hidden.
					if (creatTime - lastTime < 3*60*1000) { // 3分钟间隔
						chatHolder.timeTextView.setVisibility(View.GONE);
					} else {					
						if (chatHolder.timeTextView != null) {
							timetext = getTime(creatTime);	
							chatHolder.timeTextView.setText(timetext+"");
							chatHolder.timeTextView.setVisibility(View.VISIBLE);
						}
					}
				}else {
					// 这里的TextView只是作短信时间显示用
					String timetext;
					// The first row has no predecessor, so its nonzero time is always shown.
					timetext = getTime(creatTime);
					chatHolder.timeTextView.setText(timetext+"");
					chatHolder.timeTextView.setVisibility(View.VISIBLE);
				}
			}
		}


		if (type == COME_MSG) { //来的消息
			// Incoming avatars are set only when imType is 0.
			if (imType == 0){
				final String hostimg = MyApp.radioHost.getavator_url();
				// The host's medium-size avatar is loaded only when the sender is the host and the
				// host has an avatar URL; every other sender gets the default picture.
				if(chat.getSender().equals(MyApp.radioHost.getUid()) && !TextUtils.isEmpty(hostimg)) {
					String imageUrl = StringUtils.getMediumAvator(hostimg);
					imageLoader.displayImage(imageUrl,  chatHolder.userImageView,imageOptions);
				}
				else { 
					chatHolder.userImageView.setImageResource(R.drawable.pic_default);
				}

			}
		}else if (type == TO_MSG){
			String iconPath = null;
			// The user's own avatar URL is read only when user info and its uid are present;
			// otherwise iconPath stays null and the default picture is used.
			if(MyApp.userInfo!=null && MyApp.userInfo.getUid() != null){
				final Contacts user = MyApp.userInfo.getUser();
				if(user != null){
					iconPath = user.getavator_url();
				}
			}
			if(iconPath !=null && !iconPath.equals("")){
				iconPath = StringUtils.getMediumAvator(iconPath);
				imageLoader.displayImage(iconPath,  chatHolder.userImageView,imageOptions);
			}
			else { 
				chatHolder.userImageView.setImageResource(R.drawable.pic_default);
			}
			// Send state drives the row's indicators. Failed shows the warning icon with a
			// resend/delete listener, sending shows the progress bar, and success hides both.
			if(chat.getSendtype()==IM.SendFailed){
				chatHolder.sending_bar.setVisibility(View.GONE);
				chatHolder.warning_img.setVisibility(View.VISIBLE);
				// The message is converted to an IM at bind time so the resend action has it
				// ready.
				IM im = ChatEntity.ChatEnitityToIM(chat);
				chatHolder.warning_img.setOnClickListener(new WarnOnClickListener(position, im));
			}else if(chat.getSendtype()==IM.Sending){
				chatHolder.sending_bar.setVisibility(View.VISIBLE);
				chatHolder.warning_img.setVisibility(View.GONE);
			}else if(chat.getSendtype()==IM.SendSuccess){
				chatHolder.sending_bar.setVisibility(View.GONE);
				chatHolder.warning_img.setVisibility(View.GONE);
			}
		}
		switch(chat.getContentType()) {
		case 0:{//文本
			chatHolder.contentTextView.setVisibility(View.VISIBLE);
			chatHolder.contentImageView.setVisibility(View.GONE);

			// Long press offers copy or delete for this message id.
			chatHolder.contentTextView.setOnLongClickListener(new TextOnItemButtonLongClickListener(chat.getId(), position));

			// Renders the text with emotion spans through TextAutoLink.
			textAutoLink.addEmotionSpanForTextView(
					context,
					chat.getText().toString(),
					chatHolder.contentTextView);
		}
		break;
		case 1: { // 图片
			chatHolder.contentImageView.setVisibility(View.VISIBLE);
			chatHolder.contentTextView.setVisibility(View.GONE);
			// A recycled row must not keep another message's click listener.
			chatHolder.contentImageView.setOnClickListener(null);
			// A locally stored picture takes priority over the server URL; its file lives under
			// the type-1 cache folder and is loaded with the file scheme.
			if(StringUtils.notNullEmpty(chat.getLocalPath())){
				final String ImagePath = "file://"+FileUtils.getCacheFolderNameByType(1)+chat.getLocalPath();
				imageLoader.displayImage(ImagePath,  chatHolder.contentImageView,imageOptions_content);
				// While the message is still sending (state 2), tapping the local image does
				// nothing.
				if (chat.getSendtype() != IM.Sending) {
					chatHolder.contentImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String image_url = chat.getLocalPath();
							Intent intent = new Intent(context, ActivityImageView.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("isLocal", true);
							bundle.putString("imageurl", image_url);
							intent.putExtra("bundle", bundle);
							context.startActivity(intent);
						}
					});
				}
			}else if(chat.getImageUrl()!=null && !chat.getImageUrl().equals("")){
				// The relative image URL is appended to the offline server address after
				// getHttpFromHttps converts it; the viewer receives only the relative URL, with
				// isLocal false.
				final String ImageUrl = StringUtils.getHttpFromHttps(MyApp.offlineurl)+chat.getImageUrl();
				imageLoader.displayImage(ImageUrl,  chatHolder.contentImageView,imageOptions_content);
				chatHolder.contentImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ActivityImageView.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLocal", false);
						bundle.putString("imageurl", chat.getImageUrl());
						intent.putExtra("bundle", bundle);

						context.startActivity(intent);
					}
				});

			}else{
				// With neither a local path nor a URL, the picture placeholder is shown.
				chatHolder.contentImageView.setImageResource(R.drawable.pic_default_active);
			}
			// The long-press listener records the direction so that deleting a message this user
			// sent also removes its cached file.
			if (type == COME_MSG){
				chatHolder.contentImageView.setOnLongClickListener(new OnItemButtonLongClickListener(chat.getId(), position, COME_MSG));
			}else if (type == TO_MSG){
				chatHolder.contentImageView.setOnLongClickListener(new OnItemButtonLongClickListener(chat.getId(), position, TO_MSG));
			}
		}
		break;
		}
		return convertView;
	}

	@SuppressWarnings("unused")
	private Date getTimeCreate(long time) {
		return new Date(time);
	}

	/**
	 * Converts epoch milliseconds to a Date and formats it with
	 * DateTimeUtils.getFriendlyDateString.
	 */
	private String getTime(long millisecond) {
		Date date = new Date(millisecond);

		return DateTimeUtils.getFriendlyDateString(date);
	}

	public List<ChatEntity> getChatList() {
		return chatList;
	}

	/**
	 * Stores the caller's list as is; the adapter reads it on every bind and every listener call.
	 */
	public void setChatList(List<ChatEntity> chatList) {
		this.chatList = chatList;
	}

	/**
	 * Per-row view references; sending_bar is looked up only for the to layout, so it stays null
	 * in incoming rows.
	 */
	private class ChatHolder{
		private TextView timeTextView;
		private TextView contentTextView;
		private ImageView contentImageView;
		private ImageView userImageView;
		private ProgressBar sending_bar;
		private LinearLayout warning_img;
	}

	/**
	 * Drops the activity reference held by the adapter.
	 */
	public void release(){
		if(context != null){
			context = null;
		}
	}

	//重发点击监听
	private class WarnOnClickListener implements View.OnClickListener{
		private  int position = 0;
		private IM im;
		/**
		 * position locates the message in chatList when a dialog choice is made; im is the message
		 * as converted when the row was bound.
		 */
		WarnOnClickListener(int position, IM im){
			this.position = position;
			this.im = im;
		}
		@Override
		public void onClick(View v) {
			final CharSequence[] items = {"重新发送", "删除信息"};
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("选择");
			dialog.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 1 deletes through the activity and removes the cached local file if
					// there is one; item 0 resends.
					if(which == 1){

						context.deleteIM(chatList.get(position).getId());
						String cachefile = chatList.get(position).getLocalPath();
						if(StringUtils.notNullEmpty(cachefile)){
							String cacheroot = FileUtils.getCacheFolderNameByType(1);
							FileUtils.deleteFile(cacheroot + cachefile);
						}
					}else{
						// Resend is dispatched by content type: 0 resends text and 1 resends a
						// picture, while other types do nothing.
						switch(chatList.get(position).getContentType()){
						case 0:
							context.resendText(im);
							break;
						case 1:
							context.resendPic(im);
							break;
						}
					}
				}


			}).create();
			dialog.show();

		}

	}

	//文本长按监听
	private class TextOnItemButtonLongClickListener implements View.OnLongClickListener{
		private long id = 0;
		private  int position = 0;
		/**
		 * id is used for deletion and position for reading the text to copy.
		 */
		TextOnItemButtonLongClickListener(long id, int position){
			this.id = id;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			CharSequence[] items = {"复制信息", "删除信息"};
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setItems(items, new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Delete asks for confirmation in a second dialog before calling deleteIM;
					// copy puts the text on the clipboard and shows a toast.
					if (which==1) {
						AlertDialog.Builder deldialog = new AlertDialog.Builder(context);
						deldialog.setTitle("删除信息");
						deldialog.setIcon(android.R.drawable.ic_dialog_info);
						deldialog.setNeutralButton(R.string.determine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.deleteIM(id);
							}
						}); 

						deldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}

						});
						deldialog.show();
					}else {
						String str = chatList.get(position).getText();
						// Uses the android.text ClipboardManager, hence the deprecation
						// suppression.
						ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(str);
						Toast.makeText(context, "信息复制成功",  
								Toast.LENGTH_SHORT).show();
						if (dialog!=null) {
							dialog.dismiss();
						}
					}
				}
			}).create();
			dialog.show();
			return false;
		}

	}


	//图片长按监听
	private class OnItemButtonLongClickListener implements View.OnLongClickListener{
		private long id = 0;
		private  int position = 0;
		private int send = 0;

		/**
		 * send holds COME_MSG or TO_MSG for the row's direction.
		 */
		OnItemButtonLongClickListener(long id, int position, int send){
			this.id = id;
			this.position = position;
			this.send = send;

		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("删除信息");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			// Confirming deletes by id; for outgoing pictures it also removes the cached local
			// file named by the message's local path.
			dialog.setNeutralButton(R.string.determine, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.deleteIM(id);
					if(send == TO_MSG){
						String cachefile = chatList.get(position).getLocalPath();
						if(StringUtils.notNullEmpty(cachefile)){
							String cacheroot = FileUtils.getCacheFolderNameByType(1);
							FileUtils.deleteFile(cacheroot + cachefile);
						}
					}
				}
			}); 


			dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			});
			dialog.show();
			// Consumed, so the image's click listener does not also open the viewer on release.
			return true;
		}

	}

}
