/*
 * Shows notifications stored in the local database for the logged-in user, one of two kinds chosen
 * by the "type" extra ("ent" maps to 0, "act" to 1). onCreate registers a receiver, finds the
 * views and, only when a user is logged in, loads the first page, marks that kind as read on a
 * background thread and wires the listeners. Pull-to-refresh reads the next page from an offset
 * equal to the current list size and places it in front of the current items. The receiver reloads
 * the first page when ACTION_RECEIVEWEIXIN arrives.
 */
package com.galrazo.carclub.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.NotifictionAdapter;
import com.galrazo.carclub.core.GlobalNotificationControler;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.SwipeBackActivity;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.utils.LogUtils;

import java.util.List;

public class ActivityNotifiction extends SwipeBackActivity {

	private TextView tvtitle;
	private ListView notifyListView;

	private ImageButton btn_back;

	private MyBroadCastReceiver myBroadCastReceiver;

	DatabaseControler databaseControler;

	private SwipeRefreshLayout swiperefresh;
	/**
	 * Number of rows per database read, used by the first load, each refresh and the receiver
	 * reload.
	 */
	public int pagesize = 10;

	Boolean isRefreshing = false;

	private List<NotifyMessage> nList = null;
	private NotifictionAdapter nAdapter = null;
	private String type;

	private String currentUser;
	private String Username;

	/**
	 * Sent to the database as the string "0" or "1"; it stays 0 when type matches neither value.
	 */
	private int listType = 0;

	private Boolean isPause = false;
	/**
	 * Created on the main thread; initData posts the adapter setup through it.
	 */
	private Handler selecteHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifiction);

		onRegist();
		initControl();

		type = getIntent().getStringExtra("type");
		// Requires the "type" extra; a missing extra makes equals fail on null.
		if (type.equals("ent")) {
			listType = 0;
		} else if (type.equals("act")) {
			listType = 1;
		}
		LogUtils.e("type", type + "=aaa");
		// Without a user, nAdapter stays null, which the receiver checks before reloading.
		if (MyApp.userInfo != null) {
			initData();
			initListener();
		}
	}

	public void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_RECEIVEWEIXIN);
		registerReceiver(myBroadCastReceiver, filter);
	}

	public void initControl() {
		tvtitle = (TextView) findViewById(R.id.tv_title);
		notifyListView = (ListView) findViewById(R.id.listview);
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
	}

	public void initData() {
		databaseControler = DatabaseControler.getInstance();

		getResources().getDisplayMetrics();
		// Uses the nested user's uid and falls back to userInfo's own uid when that is null.
		currentUser = null != MyApp.userInfo.getUser().getUid() ? MyApp.userInfo.getUser().getUid()
				: MyApp.userInfo.getUid();

		if (type.equals("ent")) {
			tvtitle.setText("系统通知");
		} else if (type.equals("act")) {
			tvtitle.setText("活动通知");
		}
		nList = databaseControler.getNotify(listType + "", currentUser, 0,
				pagesize);
		LogUtils.e("listsize", nList.size() + "ggg");
		updateUnreadTag();
		nAdapter = new NotifictionAdapter(this, listType);
		nAdapter.setNotifyList(nList);
		// Sets the adapter on a later turn of the main loop and then selects the last row.
		selecteHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyListView.setAdapter(nAdapter);
				if (null != nList && nList.size() > 0)
					notifyListView.setSelection(nList.size() - 1);

			}
		});
	}

	public void initListener() {

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRefreshing) {
					isRefreshing = true;
					// Reads the database off the main thread; onPostExecute runs back on the main
					// thread.
					new AsyncTask<Object, Object, List<NotifyMessage>>() {

						@Override
						protected List<NotifyMessage> doInBackground(
								Object... params) {

							// The offset is the number of rows already held: with 10 shown, this
							// reads 10 rows starting at 10.
							return databaseControler
									.getNotify(listType + "", currentUser,
											getBeginnum(), pagesize);
						}

						@Override
						protected void onPostExecute(List<NotifyMessage> result) {
							// A list dropped by onDestroy means the screen is gone.
							if (null != result && result.size() > 0 && null != nList) {
								result.size();
								// The fetched rows go in front of the existing ones, so the new
								// list is result followed by the old nList.
								result.addAll(nList);
								nList = result;
								nAdapter.setNotifyList(nList);
								swiperefresh.setRefreshing(false);
							} else {
								swiperefresh.setRefreshing(false);
							}

							isRefreshing = false;
						}

					}.execute();
				}

			}
		});
	}

	/**
	 * On a background thread, and only when unread rows of this kind exist, marks them all read,
	 * cancels the notification and broadcasts a tag update; "act" maps to "1" and "ent" to "0".
	 */
	private void updateUnreadTag() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (databaseControler == null) {
					databaseControler = DatabaseControler.getInstance();
				}
				if (type.equals("act")) {
					if (databaseControler.getNotReadNotify("1", currentUser) > 0) {
						databaseControler.updateNotifyIsRead("1", currentUser,
								true);
						GlobalNotificationControler.getInstance()
								.cancelIMNotification();
						sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
					}
				} else if (type.equals("ent")) {
					if (databaseControler.getNotReadNotify("0", currentUser) > 0) {
						databaseControler.updateNotifyIsRead("0", currentUser,
								true);
						GlobalNotificationControler.getInstance()
								.cancelIMNotification();
						sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
					}
				}

			}
		}).start();
	}

	/**
	 * After deleting, reloads from offset 0 as many rows as were held before, so 15 shown reloads
	 * up to 15 rows.
	 */
	public void deleteNotify(int id) {
		databaseControler.deleteNotify(id);
		nList = databaseControler.getNotify(listType + "", currentUser, 0,
				getBeginnum());
		if (nAdapter != null) {
			nAdapter.setNotifyList(nList);
			nAdapter.notifyDataSetChanged();
		}

		if (null != nList && nList.size() > 1)
			notifyListView.setSelection(nList.size() - 1);
		sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	}

	/**
	 * Reloads only sum rows from offset 0, so pages added by pull-to-refresh are dropped: 20 shown
	 * becomes 10 after a reload with pagesize.
	 */
	private void refreshNotifyListFromDB(int sum) {
		nList = databaseControler.getNotify(listType + "", currentUser, 0, sum);
		nAdapter.setNotifyList(nList);
		LogUtils.w("refreshNotifyListFromDB", "ok");
		nAdapter.notifyDataSetChanged();
		if (null != nList && nList.size() > 1)
			notifyListView.setSelection(nList.size() - 1);
	}

	public class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Without initData (no logged-in user) there is no list to reload.
			if (intent.getAction().equals(MyApp.ACTION_RECEIVEWEIXIN) && nAdapter != null) {
				refreshNotifyListFromDB(pagesize);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApp.userInfo != null) {
			// Runs only after a pause, so the first resume does not repeat the call initData
			// already made.
			if (isPause) {
				isPause = false;
				updateUnreadTag();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	public void onDestroy() {
		if (myBroadCastReceiver != null)
			unregisterReceiver(myBroadCastReceiver);
		if (nAdapter != null)
			nAdapter.release();
		if (nList != null && !nList.isEmpty()) {
			nList.clear();
			nList = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the current list size, or 0 when the list is null or empty.
	 */
	public int getBeginnum() {
		int beginnum = 0;
		if (nList != null && nList.size() > 0) {
			beginnum = nList.size();
		}
		return beginnum;

	}
}
