/*
 * Binds a feed of club posts to note-style rows: each row shows the nickname, text with emotion
 * spans, a friendly creation time, comment and like counts, pictures, and one of six colour
 * schemes picked from the post's attrid. A single picture shows its medium-size version in one
 * ImageView that opens a one-image gallery. Several pictures fill a nested GridAdapter of
 * thumbnails whose taps open the gallery over the original-size list at the tapped index. Tapping
 * the like area sends an async praise request whose outcome becomes toasts and, on success, a new
 * like count. The post list is a copy set by setPostlist, which must run before the count is read.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.apps.ActivityGalleryView;
import com.galrazo.carclub.apps.ActivitySquare;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.FixGridView;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.TextAutoLink;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.util.TextUtils;

public class SquareListAdapter extends BaseAdapter {
	private static final String TAG = "SquareListAdapter";

	private LayoutInflater inflater; // 视图容器

	private ActivitySquare context;
	private ArrayList<ClubPost> postlist;
	private TextAutoLink textAutoLink;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Created when the adapter is constructed, so it is bound to that thread's looper; praise
	 * results post their toasts and list updates through it to run there.
	 */
	private Handler objHandler = new Handler();
	public int index = 0;
	/**
	 * Scratch layout params reused while setting the random spacer widths of a newly inflated row.
	 */
	ViewGroup.LayoutParams para;
	private static Random random;
	private DateTimeUtils ChatDateTime = new DateTimeUtils();
	private static Random random_pic;
	public List<ClubPost> getPostlist() {
		return postlist;
	}

	public void setPostlist(ArrayList<ClubPost> postlist) {
		// Shallow copy: the adapter keeps its own list structure, but the ClubPost objects are
		// shared, so a like-count update below also changes the caller's posts.
		this.postlist = (ArrayList<ClubPost>) postlist.clone();
		notifyDataSetChanged();
	}

	public SquareListAdapter(ActivitySquare context) {
		this.context = context;
		textAutoLink = new TextAutoLink();
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_active)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.pic_default_active)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic_default_active)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.build(); // 创建配置过得DisplayImageOption对象
	}

	@Override
	public int getCount() {
		return postlist.size();
	}

	@Override
	public Object getItem(int position) {
		// No item is exposed by position; row data is read from postlist inside getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Both generators are rebuilt on every bind, but they are only drawn from when a new row
		// is inflated.
		random = new Random();
		random_pic = new Random();
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.square_item, parent, false);
			holder.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			holder.view_left = convertView.findViewById(R.id.view_left);
			holder.view_right= convertView.findViewById(R.id.view_right);
			holder.ll_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_commit);
			holder.ll_like = (LinearLayout) convertView
					.findViewById(R.id.ll_like);
			holder.tv_like = (TextView) convertView.findViewById(R.id.tv_like);
			holder.tv_comment = (TextView) convertView
					.findViewById(R.id.tv_commit);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);

			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.ll_content = (LinearLayout) convertView
					.findViewById(R.id.ll_content);
			holder.img = (ImageView) convertView
					.findViewById(R.id.weibo_content_icon);
			holder.gridview = (FixGridView) convertView
					.findViewById(R.id.gridview);
			holder.ll_title = (LinearLayout) convertView
					.findViewById(R.id.ll_title);
			holder.ll_tail = (RelativeLayout) convertView
					.findViewById(R.id.ll_tail);
			holder.iv_pin = (ImageView) convertView.findViewById(R.id.iv_pin);
			holder.iv_angle = (ImageView) convertView
					.findViewById(R.id.iv_angle);
			holder.iv_like	= (ImageView) convertView.findViewById(R.id.iv_like);
			// A fresh row starts with both picture views hidden; every bound post sets them again
			// below anyway.
			holder.img.setVisibility(View.GONE);
			holder.gridview.setVisibility(View.GONE);

			convertView.setTag(holder);
			// The left and right spacer views get random widths from 0 to 49 pixels, decided once
			// when the row is inflated, so a recycled row keeps its stagger whatever post it shows
			// next.
			para = holder.view_right.getLayoutParams();
			para.width = random_pic.nextInt(50);
			holder.view_right.setLayoutParams(para);
			para = holder.view_left.getLayoutParams();
			para.width = random_pic.nextInt(50);
			holder.view_left.setLayoutParams(para);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Positions beyond the list leave the row unbound.
		if (position < postlist.size()) {
			ClubPost post = postlist.get(position);
			holder.tv_nickname.setText(post.getNickname());
			textAutoLink.addEmotionSpanForTextView(context,
					post.getDescription(), holder.tv_content);
			// Seconds to milliseconds; a zero time_created stays 0 and hides the time view instead
			// of showing the epoch.
			long creatTime = post.getTime_created() * 1000L;
			if (creatTime == 0) {
				holder.tv_time.setVisibility(View.GONE);
			} else {
				holder.tv_time.setText(getTime(creatTime) + "");
				holder.tv_time.setVisibility(View.VISIBLE);
			}
			holder.tv_comment.setText(StringUtils.getForamttedScoreNumber(post
					.getComment_count()));
			holder.tv_like.setText(StringUtils.getForamttedScoreNumber(post
					.getRecommend_count()));
			
			
			// pic_small holds semicolon-separated thumbnail URLs; a null or empty value hides both
			// picture views.
			String pics = post.getPic_small();
			if (!TextUtils.isEmpty(pics)) {
				List<String> list_pic = new ArrayList<String>();
				// split drops trailing empty strings, so "a;" counts as one picture and "a;b;c" as
				// three.
				String[] piclist = pics.split(";");
				for (int i = 0; i < piclist.length; i++) {
					list_pic.add(piclist[i]);
				}
				// With one thumbnail the medium-size URL is shown instead, in the single
				// ImageView; its click listener is replaced on each bind, so it opens the current
				// post's picture.
				if (list_pic.size() == 1) {
					final String midpic = post.getPic_medium();
					holder.img.setVisibility(View.VISIBLE);
					holder.gridview.setVisibility(View.GONE);
					imageLoader
							.displayImage(midpic, holder.img, imageOptions);
					holder.img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									ActivityGalleryView.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("single_img", true);
							bundle.putString("imageurl", midpic);
							intent.putExtra("bundle", bundle);
							context.startActivity(intent);
						}
					});
				} else {
					List<String> list_opic = new ArrayList<String>();
					// Originals come from getPic split the same way; tapping grid cell i opens the
					// gallery at index i of the originals, so the two lists must line up entry by
					// entry.
					String[] piclisto = post.getPic().split(";");
					for (int i = 0; i < piclisto.length; i++) {
						list_opic.add(piclisto[i]);
					}
					holder.img.setVisibility(View.GONE);
					holder.gridview.setVisibility(View.VISIBLE);
					// A new grid adapter is built on every bind with two or more pictures,
					// replacing whatever the recycled grid showed.
					GridAdapter adapter = new GridAdapter(context);
					adapter.setList(list_pic);
					adapter.setOriList(list_opic);
					holder.gridview.setAdapter(adapter);
				}
			} else {
				holder.img.setVisibility(View.GONE);
				holder.gridview.setVisibility(View.GONE);
			}
			
			// attrid modulo 6 picks one of six colour schemes for title, content, tail, corner and
			// pin, so attrid 13 gives 1, the orange set. A negative attrid gives a negative
			// remainder that no case matches, leaving the colours the row had before.
			switch (post.getAttrid() % 6) {
			case 0:
				holder.ll_title.setBackgroundColor(0xff1c5a8d);
				holder.ll_content.setBackgroundColor(0xff357ab3);
				holder.ll_tail.setBackgroundColor(0xff357ab3);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_blue);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_blue);
				break;
			case 1:
				holder.ll_title.setBackgroundColor(0xffb35c3e);
				holder.ll_content.setBackgroundColor(0xffdd7e5e);
				holder.ll_tail.setBackgroundColor(0xffdd7e5e);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_orange);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_orange);
				break;
			case 2:
				holder.ll_title.setBackgroundColor(0xff28704b);
				holder.ll_content.setBackgroundColor(0xff4ca579);
				holder.ll_tail.setBackgroundColor(0xff4ca579);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_green);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_green);
				break;
			case 3:
				holder.ll_title.setBackgroundColor(0xffbfa64c);
				holder.ll_content.setBackgroundColor(0xffdac16d);
				holder.ll_tail.setBackgroundColor(0xffdac16d);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_yellow);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_yellow);
				break;
			case 4:
				holder.ll_title.setBackgroundColor(0xffbf4b4c);
				holder.ll_content.setBackgroundColor(0xffe56768);
				holder.ll_tail.setBackgroundColor(0xffe56768);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_red);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_red);
				break;
			case 5:
				holder.ll_title.setBackgroundColor(0xff704191);
				holder.ll_content.setBackgroundColor(0xff916fab);
				holder.ll_tail.setBackgroundColor(0xff916fab);
				holder.iv_angle.setImageResource(R.drawable.pic_angle_purple);
				holder.iv_pin.setImageResource(R.drawable.pic_pin_purple);
				break;

			}
			
			// The guid is captured so the like request and the later count update refer to this
			// post even after the row is recycled.
			final int tmpguid = post.getGuid();
			holder.ll_like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ElggControler.asyncPostPraise(tmpguid, new RequestListener() {
						@Override
						public void onError(BaseException e) {
							Toast.makeText(context, "失败了，再赞一次吧", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onComplete(String response) {
							try {
								// The parsed bundle carries success: 1 means the like counted and
								// recommendcount holds the new total, -1 gets the already-liked
								// message, and any other value is shown as a failure.
								final Bundle bundle = ElggResultHandle.analysisPraiseResult(response);
								int success = bundle.getInt("success");
								if (success == 1) {
									objHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "赞 + 1", Toast.LENGTH_SHORT).show();
											// postlist may have changed since the bind, so the post
											// is found by its guid.
											for (ClubPost liked : postlist) {
												if (liked.getGuid() == tmpguid) {
													liked.setRecommend_count(bundle.getInt("recommendcount"));
												}
											}
											// notifyDataSetChanged rebinds the visible rows so the
											// new like count appears.
											notifyDataSetChanged();
										}
									});
								} else if(success == -1) {
									objHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context.getApplicationContext(), "已经赞过一次啦", Toast.LENGTH_SHORT).show();
										}
									});
								}else {
									objHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "失败了，再赞一次吧", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (BaseException e) {
								// Status 21301 gets its own message, any other the failure one.
								switch (e.getStatusCode()) {
								case ElggException.NO_SUCH_ID:
									objHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "该招贴不存在", Toast.LENGTH_SHORT).show();
										}
									});
									break;
								default:
									Toast.makeText(context, "失败了，再赞一次吧", Toast.LENGTH_SHORT).show();
									break;
								}
							}
						}
					});
				}
			});
		}
		return convertView;
	}
	

	/**
	 * Turns milliseconds into a Date and lets DateTimeUtils produce the friendly display string.
	 */
	private String getTime(long millisecond) {
		Date date = new Date(millisecond);
		return ChatDateTime.getFriendlyDateString(date);

	}

	/**
	 * Thumbnail grid for a post with several pictures: list holds the small URLs shown in the
	 * cells and orilist the original URLs handed to the gallery. Cells use the outer activity as
	 * context and the outer image loader and options.
	 */
	class GridAdapter extends BaseAdapter {
		private List<String> list = new ArrayList<String>();
		private List<String> orilist = new ArrayList<String>();

		public GridAdapter(Context context) {
		}

		public void setList(List<String> list) {
			this.list = list;
		}

		public void setOriList(List<String> orilist) {
			this.orilist = orilist;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Cells are plain 80dp square ImageViews with centre crop, created only when the grid
			// has none to recycle.
			View v = convertView;
			ImageView imageView;
			if (v == null) {
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0, 0, 0, 0);
				imageView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtils
						.dip2px(context, 80), DisplayUtils.dip2px(context, 80)));
			} else {
				imageView = (ImageView) v;
			}
			String url = list.get(position);
			imageLoader.displayImage(url, imageView, imageOptions);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent2 = new Intent(context,
							ActivityGalleryView.class);
					Bundle bundle2 = new Bundle();
					bundle2.putBoolean("single_img", false);
					// orilist is always set from an ArrayList in the outer getView, so the cast
					// holds; position tells the gallery which picture to open first.
					bundle2.putStringArrayList("ImaList",
							(ArrayList<String>) orilist);
					intent2.putExtra("bundle", bundle2);
					intent2.putExtra("position", position);
					context.startActivity(intent2);
				}
			});
			return imageView;
		}
	}

	/**
	 * Cached views of one feed row, filled once at inflation and kept as the row's tag.
	 */
	public class ViewHolder {
		private TextView tv_nickname, tv_time, tv_like,
				tv_comment, tv_content;
		private View view_left, view_right;
		private ImageView img, iv_angle, iv_pin, iv_like;
		private FixGridView gridview;
		private LinearLayout ll_like, ll_comment, ll_content, ll_title;
		private RelativeLayout ll_tail;
		private boolean islike;
	}
}
