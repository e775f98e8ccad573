/*
 * Shows the user's joined activities in a swipe-to-refresh list that loads from the server twenty
 * at a time. getNewDataFromServer sends an asynchronous request, fills workingList in its callback
 * and reports the outcome to mhandler, which updates the footers, the progress dialog and the
 * refresh spinner. A second handler is given to MyActiveListAdapter and shows toasts for the
 * cancel results sent back from list rows. isrefreshing blocks overlapping loads, and isPaused
 * holds back redraws until onResume. init finds views, so it must run after setContentView.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ActivityMyActive extends Activity {
	private ListView activeListView;
	private MyActiveListAdapter myadapter;
	private ArrayList<ClubActive> workingList;
	/**
	 * Guid of the last item in workingList, sent as maxid to fetch the next page; while it is 0
	 * the "more" footer does nothing.
	 */
	private int lastActiveGuid = 0;

	private Handler mhandler;
	private LinearLayout more_layout;
	private ProgressBar more_bar;
	/**
	 * True from the start of a request until mhandler handles its result, so a second refresh or
	 * "more" click is turned away meanwhile.
	 */
	private Boolean isrefreshing = false;
	private View footerview;
	private MyBroadCastReceiver myBroadCastReceiver;
	private Boolean isPaused=false;
	private SwipeRefreshLayout swiperefresh;
	
	/**
	 * Items asked for per request; a list holding at least this many items gets the "more" footer.
	 */
	private static final int pagesize = 20;

	/**
	 * Both handlers use these codes with different meanings: for handler, DATA_CHANGE and
	 * NO_NEW_DATA report a cancelled signup or its failure, and GOT_RESULT and ERROR report a
	 * removed favourite or its failure.
	 */
	private static final int DATA_CHANGE = 1;
	private static final int NO_NEW_DATA = 2;
	private static final int GOT_RESULT = 3;
	private static final int ERROR = 4;
	private static final int NO_DATA = 5;
	private TextView title_tv;
	
	private LinearLayout layout_noitem;
	private TextView txt_empty;
	private ImageView img_empty;
	private View emptyview;
	private ProgressDialog progressDialog;
	private TextView txt_toast_a;
	private View view_a;
	private TextView txt_change_a;
	private Handler handler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_active);
		onRegist();
		init();
	}
	
	
	public void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_GOT_RESULT);
		registerReceiver(myBroadCastReceiver, filter); 
	}

	private void init() {
		
		LayoutInflater inflater_a = LayoutInflater.from(this);
		view_a = inflater_a.inflate(R.layout.my_toast_point_up,
				(ViewGroup) findViewById(R.id.layout_toast));
		txt_toast_a = (TextView) view_a
				.findViewById(R.id.txt_toast);
		txt_change_a = (TextView) view_a
				.findViewById(R.id.txt_change);
		
		// Given to MyActiveListAdapter, so its messages come from the list rows rather than from
		// getNewDataFromServer.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DATA_CHANGE:
					if (!isPaused) {
						myadapter.notifyDataSetChanged();
						if (workingList.size() == 0) {
							changeEmptyBar();
						}
					}
					// A score of 0 gives a plain toast; otherwise ap picks the sign, e.g. ap=1,
					// score=5 shows "+5" and ap=2, score=5 shows "-5" in the custom toast.
					Bundle bundle = msg.getData();
					int apap =bundle.getInt("ap");
					int score = bundle.getInt("score");
					if (score == 0) {
						Toast.makeText(ActivityMyActive.this,
								"已取消报名",
								Toast.LENGTH_SHORT).show();
						
					} else {
						if (apap==1) {
							txt_change_a.setText("+" + score);
						}else{
							txt_change_a.setText("-" + score);
						}
						
						txt_toast_a.setText("已取消报名");
						Toast toast_point_up = new Toast(ActivityMyActive.this);
						toast_point_up.setDuration(Toast.LENGTH_LONG);
						toast_point_up.setView(view_a);
						toast_point_up.setGravity(Gravity.CENTER, 0, 0);
						toast_point_up.show();
						// Tells receivers of this action that the user's score changed.
						sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USER_SCORE));
					}
					break;
				case NO_NEW_DATA:
					Toast.makeText(ActivityMyActive.this,
							"取消报名失败，请确认报名条件和网络连接",
							Toast.LENGTH_SHORT).show();
					break;
				case GOT_RESULT:
					Toast.makeText(ActivityMyActive.this,
							"取消收藏成功",
							Toast.LENGTH_SHORT).show();
					if (!isPaused) {
						myadapter.notifyDataSetChanged();
						if (workingList.size() == 0) {
							changeEmptyBar();
						}
					}
					break;
				case ERROR:
					Toast.makeText(ActivityMyActive.this,
							"取消收藏失败",
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};
		
		title_tv = (TextView) findViewById(R.id.tv_title);
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		workingList = null;
		workingList = new ArrayList<ClubActive>();

		// The adapter holds this same list, so the callback's add and clear calls show after
		// notifyDataSetChanged; reassigning workingList would cut that link.
		myadapter = new MyActiveListAdapter(this, workingList, 1, handler);
		activeListView = (ListView) findViewById(R.id.lv_activelist);
		activeListView.setAdapter(myadapter);
		activeListView.setOnItemClickListener(new myOnItemClickListener());
		swiperefresh.setOnRefreshListener(new myOnRefreshListern());
		// Handles load results: each branch dismisses the progress dialog and, except default,
		// clears isrefreshing; after the switch the swipe spinner stops unless a load is still
		// marked as running.
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DATA_CHANGE:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}

					changeMoreBar();
					// The adapter is set again after changeMoreBar may have added a footer, so the
					// list is rebuilt with it.
					activeListView.setAdapter(myadapter);
					myadapter.notifyDataSetChanged();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case NO_DATA:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}
					changeEmptyBar();

					activeListView.setAdapter(myadapter);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case NO_NEW_DATA:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityMyActive.this, "没有更多的活动了",
							Toast.LENGTH_SHORT).show();
					break;
				case ERROR:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityMyActive.this, "数据获取失败,请检查网络连接",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				}
				if (!isrefreshing) {
					swiperefresh.setRefreshing(false);
				}
			}
		};
		// Cancelable, indeterminate dialog; mhandler dismisses it when the first load ends.
		progressDialog = ProgressDialog.show(this, "", "读取中...", true, true);
		// maxid 0 asks for the first page and replaces the list.
		getNewDataFromServer(0);
	}

	/**
	 * Builds and adds the footer only once; changeEmptyBar sets footerview back to null so it can
	 * be added again later.
	 */
	private void initFooter() {
		if (footerview == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerview = inflater.inflate(R.layout.active_list_footer, null);
			more_layout = (LinearLayout) footerview
					.findViewById(R.id.more_layout);
			more_bar = (ProgressBar) footerview.findViewById(R.id.more_bar);
			more_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isrefreshing) {
						Toast.makeText(ActivityMyActive.this, "正在获取数据",
								Toast.LENGTH_SHORT).show();
					} else {
						// A load needs a known last guid and fewer than 200 items, e.g. after ten
						// full pages of 20 the clicks do nothing.
						if (lastActiveGuid != 0 && more_bar != null
								&& workingList != null
								&& workingList.size() < 200) {
							more_bar.setVisibility(View.VISIBLE);
							getNewDataFromServer(lastActiveGuid);
						}
					}
				}
			});
			activeListView.addFooterView(footerview);
		}
	}

	/**
	 * maxid 0 reloads from the start and replaces workingList; any other value appends the page
	 * that follows that guid.
	 */
	public void getNewDataFromServer(final int maxid) {
		isrefreshing = true;
		ElggControler.asyncGetActives("mine", pagesize, 0, maxid, null, 2, -1,
				new RequestListener() {
					@Override
					public void onError(BaseException e) {
						mhandler.sendEmptyMessage(ERROR);
					}

					@Override
					public void onComplete(String response) {
						try {
							ArrayList<ClubActive> activeList = ElggResultHandle
									.getActiveListFromResult(response);
							if (activeList.size() > 0) {
								if (maxid != 0) {
									// Appending keeps the server's order after the items already
									// shown.
									for (int i = 0; i < activeList.size(); i++) {
										ClubActive active = activeList.get(i);
										workingList.add(workingList.size(),
												active);
									}
								} else {
									// Inserting at index 0 from the end keeps server order:
									// [a,b,c] is added as c, b, a and ends as [a,b,c].
									workingList.clear();
									for (int i = activeList.size() - 1; i >= 0; i--) {
										ClubActive active = activeList.get(i);
										workingList.add(0, active);
									}
								}
								mhandler.sendEmptyMessage(DATA_CHANGE);
							} else {
								// An empty page after a "more" click leaves the list alone; an
								// empty first page clears it so the empty view is shown.
								if (maxid != 0) {
									mhandler.sendEmptyMessage(NO_NEW_DATA);
								} else {
									workingList.clear();
									mhandler.sendEmptyMessage(NO_DATA);
								}
							}
							// Updated only when the list has items; after an empty reload the
							// previous guid stays.
							if (workingList.size() > 0) {
								lastActiveGuid = workingList.get(
										workingList.size() - 1).getGuid();
							}
						} catch (BaseException e) {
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
		// Undoes onRegist and drops a dialog still shown while the first load runs.
		if (workingList != null) {
			workingList.clear();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (myBroadCastReceiver != null) {
			unregisterReceiver(myBroadCastReceiver);
		}
		super.onDestroy();
	}

	public void back(View v) {
		onBackPressed();
	}

	/**
	 * Removes the empty view and adds the "more" footer only for a full page or more, e.g. 12
	 * items get no footer and 20 do.
	 */
	private void changeMoreBar() {
		if (workingList != null) {
			if (emptyview != null && activeListView != null) {
				activeListView.removeFooterView(layout_noitem);
				emptyview = null;
			}
			if (workingList.size() < pagesize) {

			} else {
				initFooter();
			}
		} else {
			if (footerview != null && activeListView != null) {
				activeListView.removeFooterView(more_layout);
				footerview = null;
			}
		}
	}
	
	/**
	 * A non-empty list removes the empty view; an empty list removes the "more" footer and shows
	 * the empty view in its place.
	 */
	private void changeEmptyBar() {
		if (workingList != null && workingList.size() != 0) {
			if (emptyview != null && activeListView != null) {
				activeListView.removeFooterView(layout_noitem);
				emptyview = null;
			}
		} else {
			if (footerview != null && activeListView != null) {
				activeListView.removeFooterView(more_layout);
				footerview = null;
			}
			initEmptyView();
		}
	}

	private void initEmptyView() {
		if (emptyview == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			emptyview = inflater.inflate(R.layout.layout_empty, null);
			layout_noitem = (LinearLayout) emptyview
					.findViewById(R.id.layout_noitem);
			txt_empty = (TextView) emptyview.findViewById(R.id.txt_empty);
			img_empty = (ImageView) emptyview.findViewById(R.id.img_empty);

			txt_empty.setText("您还没有报名活动");
			img_empty.setImageDrawable(getResources().getDrawable(
					R.drawable.pic_null_joined));
			activeListView.addFooterView(emptyview);
			// Gives the empty view the height of the refresh container so it fills the visible
			// area; it is 0 if that container has not been measured yet.
			int height = swiperefresh.getMeasuredHeight();
			layout_noitem.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 12 matches the detail screen opened from a row; redrawing shows the read
		// flag set before it was opened.
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			myadapter.notifyDataSetChanged();
		}
	}

	public class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyApp.ACTION_GOT_RESULT)) {
			}
		}

	}
	
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Passes the activity, its row position and type "join" to the detail screen, whose
			// result comes back to onActivityResult.
			if (workingList.size() > 0) {
				ClubActive active = workingList.get(position);
				active.setIsread(1);
				Intent intent = new Intent(ActivityMyActive.this,
						ActivityActiveDetail.class);
				intent.putExtra("ACTIVE", active);
				intent.putExtra("position", position);
				intent.putExtra("type", "join");
				startActivityForResult(intent, 12);
			}
		}

	}

	private class myOnRefreshListern implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			// A pull during a running load only shows a toast; the spinner stops when mhandler
			// handles that load's result.
			if (isrefreshing) {
				Toast.makeText(ActivityMyActive.this, "正在获取数据",
						Toast.LENGTH_SHORT).show();
			} else {
				getNewDataFromServer(0);
			}
		}

	}

}
