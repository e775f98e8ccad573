/*
 * Feeds club activity rows into a list view: a caller hands in a list through setActivelist, which
 * stores a copy and triggers a redraw. getView then fills each recycled row with the title, start
 * date, a signup label, the joined count and a picture from the shared image loader. The signup
 * label comes from the activity's status and capacity, and from its signup start and end times
 * checked against the device clock.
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
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveListAdapter extends BaseAdapter {

	/**
	 * Null until setActivelist is called, and getCount and getView dereference it, so the adapter
	 * needs a list before it is attached.
	 */
	private ArrayList<ClubActive> activelist;
	private Context context;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private static final String TAG = ActiveListAdapter.class.getCanonicalName();

	public ActiveListAdapter(Context context) {
		super();
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// Loading, empty-URI and failed images all fall back to the same default picture, and
		// results are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_active)
				.showImageForEmptyUri(R.drawable.pic_default_active)
				.showImageOnFail(R.drawable.pic_default_active)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * ActiveAdapter中ActiveList的 Getter方法
	 * 
	 * @return ActiveList(ArrayList)
	 */
	public List<ClubActive> getActivelist() {
		return activelist;
	}

	/**
	 * ActiveAdapter中ActiveList的 Setter方法
	 * 
	 * @param activelist
	 *            (ArrayList)
	 */
	public void setActivelist(ArrayList<ClubActive> activelist) {
		// The shallow clone means later adds or removals on the caller's list leave the rows
		// unchanged until setActivelist is called again; the ClubActive objects themselves stay
		// shared.
		this.activelist = (ArrayList<ClubActive>) activelist.clone();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return activelist.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < activelist.size()) {
			return activelist.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ActiveHolder activeholder;

		// A fresh row is inflated and tagged with a new holder, while a recycled row reuses its
		// holder, whose fields are re-bound below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.active_list_item, parent, false);
			activeholder = new ActiveHolder();
			convertView.setTag(activeholder);
		} else {
			activeholder = (ActiveHolder) convertView.getTag();
		}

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
		activeholder.tv_join = (TextView) convertView
				.findViewById(R.id.tv_joined_num);
		if (position < activelist.size()) {

			final ClubActive active = activelist.get(position);
			// Activity times are kept in seconds, so they are multiplied by 1000L in long
			// arithmetic to get the milliseconds Date expects; for example 1700000000 becomes
			// 1700000000000.
			String createtime = DateTimeUtils.getTime(
					new Date(active.getActivity_start_time() * 1000L),
					"yyyy-MM-dd");
			activeholder.tv_name.setText(active.getTitle());
			activeholder.tv_date.setText("活动时间：" + createtime);
			int status = active.getStatus();
			int joinnum = active.getJoined_number();
			int maxnum = active.getMax_number();
			LogUtils.e("nnnuuummm", "joinnum=" + joinnum + "|maxnum=" + maxnum);
			// Status 3 shows signup closed whatever the counts or times say.
			if (status == 3) {
				activeholder.tv_expire.setText("报名截止");
			} else {
				// A max of 0 means no cap; otherwise the row reads full once joined reaches max,
				// as with 20 joined of 20.
				if (maxnum == 0 || joinnum < maxnum) {
					Date date = new Date();
					long current = date.getTime();
					// Before signup opens, the label counts down to the start: gap[0] is shown as
					// days, gap[1] as hours, and below one of each it says signup starts soon.
					if (active.getSignup_start_time() * 1000L - current > 0) {
						int[] gap = DateTimeUtils.formatDuring(current, active
								.getSignup_start_time() * 1000L);
						if (gap[0] < 1) {
							if (gap[1] < 1) {
								activeholder.tv_expire.setText("报名即将开始");
							} else {
								String hourgap = String.valueOf(gap[1]);
								activeholder.tv_expire.setText(hourgap + "小时后报名开始");
							}
						} else {
							String dategap = String.valueOf(gap[0]);
							activeholder.tv_expire.setText(dategap + "天后报名开始");
						}
					} else {
						// Inside the signup window the same countdown runs against the end time;
						// after the end the row shows signup closed.
						if (active.getSignup_end_time() * 1000L - current > 0) {
							int[] gap = DateTimeUtils.formatDuring(current,
									active.getSignup_end_time() * 1000L);
							if (gap[0] < 1) {
								if (gap[1] < 1) {
									activeholder.tv_expire.setText("报名即将截止");
								} else {
									String hourgap = String.valueOf(gap[1]);
									activeholder.tv_expire.setText(hourgap
											+ "小时后报名截止");
								}
							} else {
								String dategap = String.valueOf(gap[0]);
								activeholder.tv_expire.setText(dategap + "天后报名截止");
							}
						} else {
							activeholder.tv_expire.setText("报名截止");
						}
					}
				} else {
					activeholder.tv_expire.setText("报名人数已满");
				}
			}
			String join_number = String.valueOf(active.getJoined_number());
			activeholder.tv_join.setText(join_number);
			// A null or empty picture name sets the default drawable directly; otherwise the name
			// is appended to MyApp.imageUrl.
			if (active.getPic() == null || active.getPic().equals("")) {
				activeholder.iv_picture.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.pic_default_active));
			} else {
				activeholder.iv_picture.setVisibility(View.VISIBLE);
				imageLoader.displayImage(MyApp.imageUrl + active.getPic(),
						activeholder.iv_picture, imageOptions);
				LogUtils.w(TAG, "Active_image_url|" + MyApp.imageUrl
						+ active.getPic());
			}
		}
		return convertView;
	}
	private class ActiveHolder {
		private RelativeLayout ll_item;
		private TextView tv_name, tv_date, tv_join, tv_expire;
		private ImageView iv_picture;
	}
}
