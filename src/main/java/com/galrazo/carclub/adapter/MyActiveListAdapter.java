/*
 * Lists a user's club activities either as joined ones (listtype 1) or as favourites (listtype 2),
 * showing each one's title, start date, picture and a signup status line. In the joined list, a
 * row whose signup window is open gets a cancel-signup button; in the favourite list, every bound
 * row gets a cancel-favourite button. Either button asks for confirmation, then calls the server
 * asynchronously. On success the activity's state is written to the local database and the
 * activity is removed from activelist. A result code is then sent to the Handler passed in, which
 * is how the adapter reports the outcome.
 */
package com.galrazo.carclub.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.Date;
import java.util.List;

public class MyActiveListAdapter extends BaseAdapter {
	// 上下文
	private Context context;
	// 活动的内容
	private List<ClubActive> activelist;
	// 数据库控制实例
	private DatabaseControler databaseController;
	// 图片加载及其选项
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	// 列表类型
	private int listtype;
	// 已加入的
	private final static int JOINED_LIST = 1;
	// 收藏的
	private final static int FAVOURITE_LIST = 2;
	// 通信的handler
	private Handler handler;
	// 取消参加成功
	public static final int ACTIVE_UNJOIN_SUCCESS = 1;
	// 取消参加失败
	public static final int ACTIVE_UNJOIN_FAIL = 2;
	// 取消收藏成功
	public static final int ACTIVE_UNFAV_SUCCESS = 3;
	// 取消收藏失败
	public static final int ACTIVE_UNFAV_FAIL = 4;

	public List<ClubActive> getActivelist() {
		return activelist;
	}

	/**
	 * The list is kept by reference, not copied, and nothing here calls notifyDataSetChanged, so a
	 * refresh must be requested after swapping it.
	 */
	public void setActivelist(List<ClubActive> activelist) {
		this.activelist = activelist;
	}

	/**
	 * 构造
	 * 
	 * @param context
	 * @param list
	 */
	public MyActiveListAdapter(Context context, List<ClubActive> list,
			int listtype, Handler h) {
		this.handler = h;
		this.context = context;
		this.activelist = list;
		this.listtype = listtype;
		this.databaseController = DatabaseControler.getInstance();
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_active)
				.showImageForEmptyUri(R.drawable.pic_default_active)
				.showImageOnFail(R.drawable.pic_default_active).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return activelist.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position < activelist.size() ? activelist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActiveHolder activeholder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.active_mylist_item, parent, false);
			activeholder = new ActiveHolder();
			convertView.setTag(activeholder);
		} else {
			activeholder = (ActiveHolder) convertView.getTag();
		}
		// Child views are looked up again on every bind, including recycled rows, so the holder's
		// fields always point into the current convertView.
		activeholder.ll_item = (RelativeLayout) convertView
				.findViewById(R.id.ll_active_list_item);
		activeholder.tv_name = (TextView) convertView
				.findViewById(R.id.tv_active_title);
		activeholder.tv_date = (TextView) convertView
				.findViewById(R.id.tv_active_time);
		activeholder.iv_picture = (ImageView) convertView
				.findViewById(R.id.iv_activeshow);
		activeholder.tv_expire = (TextView) convertView
				.findViewById(R.id.tv_expire_time);
		activeholder.btn_cancel = (Button) convertView
				.findViewById(R.id.btn_cancel);
		if (position < activelist.size()) {
			ClubActive active = activelist.get(position);

			// Times from ClubActive are in seconds; multiplying by the long literal 1000l gives
			// milliseconds as a long.
			String createtime = DateTimeUtils.getTime(new Date(active
					.getActivity_start_time() * 1000l), "yyyy年MM月dd日");
			activeholder.tv_name.setText(active.getTitle());
			activeholder.tv_date.setText("活动时间：" + createtime);
			// Reset on every bind so a recycled row doesn't keep the flag from the activity it
			// showed before; only the open-signup branch below sets it to true.
			activeholder.cancellable = false;// 默认不能取消报名 
			Date date = new Date();
			long current = date.getTime();
			// Three states by the current time. Before signup start, the label counts down to the
			// start. Between start and end, it counts down to the end and allows cancelling.
			// Otherwise signup is shown as closed.
			if (active.getSignup_start_time() * 1000l - current > 0l) {
				int[] during = DateTimeUtils.formatDuring(current,
						active.getSignup_start_time() * 1000l);
				// The labels read during[0] as days and during[1] as hours: {3, x} shows
				// "3天后报名开始", {0, 5} shows "5小时后报名开始", and {0, 0} shows that signup is about to
				// start.
				if (during[0] < 1) {
					if (during[1] < 1) {
						activeholder.tv_expire.setText("报名即将开始");
					} else {
						String hourgap = String.valueOf(during[1]);
						activeholder.tv_expire.setText(hourgap + "小时后报名开始");
					}

				} else {
					String dategap = String.valueOf(during[0]);
					activeholder.tv_expire.setText(dategap + "天后报名开始");
				}

			} else if (active.getSignup_end_time() * 1000l - current > 0l) {
				activeholder.cancellable = true;// 可以取消报名 
				int[] during = DateTimeUtils.formatDuring(current,
						active.getSignup_end_time() * 1000l);
				// Same day/hour split as above, but counting down to the signup end.
				if (during[0] < 1) {
					if (during[1] < 1) {
						activeholder.tv_expire.setText("报名即将截止");
					} else {
						String hourgap = String.valueOf(during[1]);
						activeholder.tv_expire.setText(hourgap + "小时后报名截止");
					}
				} else {
					String dategap = String.valueOf(during[0]);
					activeholder.tv_expire.setText(dategap + "天后报名截止");
				}
			} else {
				activeholder.tv_expire.setText("报名截止");
			}

			// A null or empty picture path falls back to the placeholder drawable instead of
			// calling the loader.
			if (active.getPic() != null && !active.getPic().equals("")) {
				activeholder.iv_picture.setVisibility(View.VISIBLE);
				imageLoader.displayImage(MyApp.imageUrl + active.getPic(),
						activeholder.iv_picture, imageOptions);
			} else {
				activeholder.iv_picture.setImageDrawable(context
						.getResources().getDrawable(
								R.drawable.pic_default_active));
			}
			// The position at bind time, captured for the click listeners; the activity at this
			// index is read only when the user confirms.
			final int pos = position;
			// cancellable
			if (listtype == JOINED_LIST && activeholder.cancellable) {
				// Joined rows show the button only while signup is open; a joined row outside that
				// window falls through to the final branch and hides it.
				activeholder.btn_cancel.setVisibility(View.VISIBLE);
				activeholder.btn_cancel.setText("取消报名");
				activeholder.btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("是否取消报名？");
						// Only the positive button starts the server call; the negative button's
						// empty listener just lets the dialog close.
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cancelJoinedActive(pos);
									}
								});

						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				});
			} else if (listtype == FAVOURITE_LIST) {
				// Favourite rows always get the button, whatever the signup state.
				activeholder.btn_cancel.setVisibility(View.VISIBLE);
				activeholder.btn_cancel.setText("取消收藏");
				activeholder.btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("是否取消收藏？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cancelFavsActive(pos);
									}
								});

						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				});
			} else {
				// Also covers joined rows whose signup is not open.
				activeholder.btn_cancel.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Stored in each row's tag; its views are found again on every bind, and cancellable is
	 * recomputed for each activity.
	 */
	private class ActiveHolder {

		private TextView tv_name;
		private TextView tv_date;
		private ImageView iv_picture;
		private RelativeLayout ll_item;
		private TextView tv_expire;
		private Button btn_cancel;
		private Boolean cancellable = false;// 是否可以取消报名
	}

	/**
	 * 取消参加活动
	 * 
	 * @param pos
	 */
	private void cancelJoinedActive(final int pos) {
		// The activity object is taken now and kept, so the later callback updates and removes
		// this object even if the list has changed in the meantime.
		final ClubActive act = activelist.get(pos);
		ElggControler.asyncActiveUnJoin(act.getGuid(), new RequestListener() {

			@Override
			public void onError(BaseException e) {
				// A network error and a parse failure both report ACTIVE_UNJOIN_FAIL, with no data
				// attached.
				handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);//取消失败
			}

			@Override
			public void onComplete(String response) {
				try {
					Bundle bundle = ElggResultHandle
							.analysisScoreResult(response);
					int success = bundle.getInt("success");
					// The reply counts as success only when its "success" field is 1; any other
					// value reports failure.
					if (success == 1) {
						act.setIsjoined(0);//设置成取消状态
						databaseController.updateClubActiveState(act);//改变数据库信息
						// Removes the activity itself, since another cancel may have shortened the
						// list since pos was bound. It runs before the message is sent, so the
						// handler already sees the shortened list.
						activelist.remove(act);//从列表中删除
						// The parsed bundle is attached, so the handler gets the server's result
						// fields along with the success code.
						Message message = new Message();
						message.setData(bundle);
						message.what = ACTIVE_UNJOIN_SUCCESS;
						handler.sendMessage(message);//取消成功
					} else {
						handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);//取消失败
					}
				} catch (BaseException e) {
					handler.sendEmptyMessage(ACTIVE_UNJOIN_FAIL);//取消失败
				}
			}
		});
	}
	/**
	 * 取消收藏活动
	 * 
	 * @param pos
	 */
	private void cancelFavsActive(final int pos) {
		// As in cancelJoinedActive, the object is captured by reference, so removal targets it
		// rather than an index.
		final ClubActive act = activelist.get(pos);
		ElggControler.asyncActiveRemoveFav(act.getGuid(),
				new RequestListener() {

					@Override
					public void onError(BaseException e) {
						handler
								.sendEmptyMessage(MyActiveListAdapter.ACTIVE_UNFAV_FAIL);
					}

					@Override
					public void onComplete(String response) {
						try {
							boolean res = ElggResultHandle
									.analysisNormalResult(response);
							// The boolean from analysisNormalResult decides success; a false
							// result and a thrown BaseException both send ACTIVE_UNFAV_FAIL.
							if (res) {
								act.setIsfavs(1);//设置成取消收藏状态
								databaseController.updateClubActiveState(act);//改变数据库信息
								// Removal happens before the message is sent, so the handler sees
								// the shortened list.
								activelist.remove(act);//从列表中删除
								handler.sendEmptyMessage(ACTIVE_UNFAV_SUCCESS);//取消成功
							} else {
								handler.sendEmptyMessage(ACTIVE_UNFAV_FAIL);//取消失败
							}
						} catch (BaseException e) {
							handler.sendEmptyMessage(ACTIVE_UNFAV_FAIL);//取消失败
						}
					}
				});
	}
}
