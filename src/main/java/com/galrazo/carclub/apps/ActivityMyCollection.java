/*
 * Shows the user's collected activities as a paged list loaded from the server. init builds two
 * main-thread handlers: handler goes to the adapter and handles its per-item results, and mhandler
 * takes the page-load outcomes posted from getNewDataFromServer's network callback. A load with
 * maxid 0 replaces the list, and a load with lastFavid appends the next page. isrefreshing blocks
 * overlapping loads and is cleared only through mhandler. The list footer switches between a
 * load-more bar and an empty placeholder depending on how many items are held.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.MyActiveListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;

public class ActivityMyCollection extends Activity {

	private TextView title_tv;
	/**
	 * Favid of the last item in workingList after a non-empty page arrives; it becomes the maxid
	 * of the next load-more request.
	 */
	private int lastFavid = 0;

	// swipRefresh
	private SwipeRefreshLayout swiperefresh;

	// list data
	private static final int pagesize = 8;
	
	/**
	 * Message codes shared by both handlers, which read them differently: in handler they are
	 * results of adapter actions, in mhandler they are outcomes of a page load.
	 */
	private static final int DATA_CHANGE = 1;
	private static final int NO_NEW_DATA = 2;
	private static final int GOT_RESULT = 3;
	private static final int ERROR = 4;
	private static final int NO_DATA = 5;
	
	/**
	 * The list given to the adapter; after init this class only clears and fills it in place and
	 * never reassigns it.
	 */
	private ArrayList<ClubActive> workingList;
	private ListView activeListView;

	private MyActiveListAdapter myadapter;

	private View footerview;
	private LinearLayout more_layout;
	private ProgressBar more_bar;
	private ProgressDialog progressDialog;

	private MyBroadCastReceiver myBroadCastReceiver;
	private Handler handler, mhandler;

	/**
	 * True from the start of getNewDataFromServer until mhandler handles its outcome; the refresh
	 * gesture and the footer click both refuse to start a load while it is set.
	 */
	private Boolean isrefreshing = false;

	/**
	 * While set, handler skips the redraw; onResume redraws on return.
	 */
	private Boolean isPaused = false;
	private View emptyview;

	// empty view for list
	private LinearLayout layout_noitem;
	private TextView txt_empty;
	private ImageView img_empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		// Registered before any load starts and unregistered in onDestroy.
		onRegist();
		init();
	}

	private void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_GOT_RESULT);
		registerReceiver(myBroadCastReceiver, filter);
	}

	private void init() {
		
		// Receives the adapter's results; a success case redraws and swaps in the empty view if
		// the last item is gone, while a failure case only shows a toast.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DATA_CHANGE:
					if(!isPaused){
						myadapter.notifyDataSetChanged();
						if(workingList.size()==0){
							changeEmptyBar();
						}
					}
					Toast.makeText(ActivityMyCollection.this, "取消报名成功", Toast.LENGTH_SHORT).show();
					break;
				case NO_NEW_DATA:
					Toast.makeText(ActivityMyCollection.this, "取消报名失败，请确认报名条件和网络连接", Toast.LENGTH_SHORT).show();
					break;
				case GOT_RESULT:
					if(!isPaused){
						myadapter.notifyDataSetChanged();
						if(workingList.size()==0){
							changeEmptyBar();
						}
					}
					Toast.makeText(ActivityMyCollection.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
					break;
				case ERROR:
					Toast.makeText(ActivityMyCollection.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
			
		};
		
		// Created on the main thread, so outcomes sent from the network callback are handled where
		// views may be touched.
		mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case DATA_CHANGE:
					isrefreshing = false;
					if (more_bar != null)
						more_bar.setVisibility(View.GONE);
					// Adds the load-more footer once the list holds at least a full page.
					changeMoreBar();
					// The adapter is set again after changeMoreBar may have added a footer view.
					activeListView.setAdapter(myadapter);
					myadapter.notifyDataSetChanged();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case NO_NEW_DATA:
					isrefreshing = false;
					if (more_bar != null)
						more_bar.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityMyCollection.this, "没有更多的收藏了",
							Toast.LENGTH_SHORT).show();
					break;
				case ERROR:
					isrefreshing = false;
					if (more_bar != null)
						more_bar.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityMyCollection.this, "数据获取失败,请检查网络连接",
							Toast.LENGTH_SHORT).show();
					break;
				case NO_DATA:
					isrefreshing = false;
					if (more_bar != null)
						more_bar.setVisibility(View.GONE);
					changeEmptyBar();
					activeListView.setAdapter(myadapter);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				default:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				}

				// The default case leaves isrefreshing unchanged, so the swipe spinner stops only
				// when no load is marked as running.
				if (!isrefreshing) {
					swiperefresh.setRefreshing(false);
				}
			}

		};

		title_tv = (TextView) findViewById(R.id.tv_title);
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		workingList = null;
		if (workingList == null) {
			workingList = new ArrayList<ClubActive>();
		}

		// handler is passed in so the adapter's results come back through its cases.
		myadapter = new MyActiveListAdapter(ActivityMyCollection.this,
				workingList, 2,handler);
		activeListView = (ListView) findViewById(R.id.lv_activelist);
		activeListView.setAdapter(myadapter);
		activeListView.setOnItemClickListener(new myOnItemClickListener());
		swiperefresh.setOnRefreshListener(new myOnRefreshListern());

		// Cancelable dialog that any mhandler message dismisses, including the default case.
		progressDialog = ProgressDialog.show(ActivityMyCollection.this, "",
				"读取中...", true, true);

		getNewDataFromServer(0);
	}

	private void initFooter() {
		// Inflated only once; footerview is set back to null whenever the footer is removed, so it
		// can be added again later.
		if (footerview == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 引入布局
			footerview = inflater
					.inflate(R.layout.active_list_footer, null);
			more_layout = (LinearLayout) footerview
					.findViewById(R.id.more_layout);
			more_bar = (ProgressBar) footerview.findViewById(R.id.more_bar);
			more_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isrefreshing) {
						Toast.makeText(ActivityMyCollection.this, "正在获取数据",
								Toast.LENGTH_SHORT).show();
					} else {
						// No load-more until a page has set lastFavid. The list is capped at
						// 200 items, which is 25 pages of 8.
						if (lastFavid != 0) {
							if (more_bar != null && workingList != null
									&& workingList.size() < 200) {
								more_bar.setVisibility(View.VISIBLE);
								getNewDataFromServer(lastFavid);
							}
						}
					}
				}
			});

			activeListView.addFooterView(footerview);
		}
	}

	/**
	 * maxid 0 reloads the first page and replaces the list; any other value asks for the page
	 * after that favid and appends it. For example, after a full first page whose last favid is
	 * 57, the footer calls this with 57.
	 */
	public void getNewDataFromServer(final int maxid) {
		isrefreshing = true;
		ElggControler.asyncGetCollectedActives(pagesize, maxid, new RequestListener() {
			
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					ArrayList<ClubActive> activeList = ElggResultHandle.getActiveListFromResult(response);
					if (activeList.size() > 0) {
						// Appending keeps server order after the items already shown.
						if (maxid != 0) {
							for (int i = 0; i < activeList.size(); i++) {
								ClubActive active = activeList.get(i);
								workingList.add(workingList.size(), active);
							}
						} else {
							// Inserting at index 0 from the last element back rebuilds the server
							// order: a response of [a,b,c] adds c, then b, then a, giving [a,b,c].
							workingList.clear();
							for (int i = activeList.size() - 1; i >= 0; i--) {
								ClubActive active = activeList.get(i);
								workingList.add(0, active);
							}
						}
						
						mhandler.sendEmptyMessage(DATA_CHANGE);	
						if(workingList.size()>0){
							// The next page continues after the last item held, whichever branch
							// filled the list.
							lastFavid=workingList.get(workingList.size()-1).getFavid();
						}
					} else {
						// An empty continuation page means the end of the list; an empty first
						// page clears the list and shows the empty view.
						if(maxid != 0){
							mhandler.sendEmptyMessage(NO_NEW_DATA);	
						}else{
							workingList.clear();
							mhandler.sendEmptyMessage(NO_DATA);
						}	
					}
				} catch (BaseException e) {
					// A parse failure is reported the same way as a network error.
					mhandler.sendEmptyMessage(ERROR);
				}
			}
		});
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// A cancel answered while paused changed the list without redrawing it.
		myadapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onRegist.
		if (myBroadCastReceiver != null)
			unregisterReceiver(myBroadCastReceiver);
		if (workingList != null) {
			workingList.clear();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	public void back(View v) {
		onBackPressed();
	}
	
	/**
	 * Removes the empty placeholder if it is shown, then adds the load-more footer only for a full
	 * page: 5 items get no footer, 8 do.
	 */
	private void changeMoreBar() {
		if (workingList != null) {
			if (emptyview != null && activeListView != null) {
				activeListView.removeFooterView(layout_noitem);
				emptyview = null;
			}
			if (workingList.size() >= pagesize)
				initFooter();
		} else {
			if (footerview != null && activeListView != null) {
				activeListView.removeFooterView(more_layout);
				footerview = null;
			}
		}
	}

	/**
	 * With no items, the load-more footer is removed and the empty placeholder is shown; otherwise
	 * the placeholder is removed.
	 */
	private void changeEmptyBar() {
		if (workingList == null || workingList.size() == 0) {

			if (footerview != null && activeListView != null) {
				activeListView.removeFooterView(more_layout);
				footerview = null;
			}

			initEmptyView();

		} else {
			if (emptyview != null && activeListView != null) {
				activeListView.removeFooterView(layout_noitem);
				emptyview = null;
			}
		}
	}

	/**
	 * Builds the placeholder once and sizes it to the swipe container's measured height so it
	 * fills the visible area; that height is 0 if the container has not been measured yet.
	 */
	private void initEmptyView() {
		if (emptyview == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			emptyview = inflater.inflate(R.layout.layout_empty, null);
			layout_noitem = (LinearLayout) emptyview
					.findViewById(R.id.layout_noitem);
			txt_empty = (TextView) emptyview.findViewById(R.id.txt_empty);
			img_empty = (ImageView) emptyview.findViewById(R.id.img_empty);

			txt_empty.setText("您还没有收藏活动");
			img_empty.setImageDrawable(getResources().getDrawable(
					R.drawable.pic_null_collected));

			activeListView.addFooterView(emptyview);

			int height = swiperefresh.getMeasuredHeight();
			AbsListView.LayoutParams mparams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height);
			layout_noitem.setLayoutParams(mparams);
		}
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {

		public MyBroadCastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(MyApp.ACTION_GOT_RESULT)) {

			}

		}
	}

	private class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Ignores taps while the list is empty.
			if (workingList.size() > 0) {
				ClubActive active = workingList.get(position);
				active.setIsread(1);
				Intent intent= new Intent(
						ActivityMyCollection.this,
						ActivityActiveDetail.class);
				intent.putExtra("ACTIVE", active);
				intent.putExtra("position", position);
				intent.putExtra("type", "coll");
				// Request code 11 is what onActivityResult matches to reload after the detail
				// screen.
				startActivityForResult(intent, 11);
			}
		}

	}

	/**
	 * Pulling down reloads the first page unless a load is already running.
	 */
	private class myOnRefreshListern implements
			SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			if (isrefreshing) {
				Toast.makeText(ActivityMyCollection.this, "正在获取数据",
						Toast.LENGTH_SHORT).show();
			} else {
				getNewDataFromServer(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from the detail screen reloads the first page and replaces the list.
		if(requestCode==11&&resultCode==Activity.RESULT_OK){
			getNewDataFromServer(0);
			myadapter.notifyDataSetChanged();
		}
		
	}

}
