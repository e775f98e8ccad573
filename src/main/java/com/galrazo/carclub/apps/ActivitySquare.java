package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.model.BadgeView;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.SquareFilterDialog;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.galrazo.carclub.view.XListView;

import java.util.ArrayList;

/**
 * The square (post wall), a tab of ActivityMain: the members' posts, newest first, the local
 * cache shown until the server answers; pull to refresh, load more. The filter dialog shows all
 * posts or only the member's own, and opens the comments on the member's posts and the member's
 * own comments. A badge shows while comments on the member's posts (since the last one seen) or
 * new posts wait. The list reloads on ACTION_NEW_POST (a post published or deleted).
 */
public class ActivitySquare extends Activity {

	private static final int pagesize = 10;
	/** How many posts keep their colour set (their postattr row) in the cache. */
	private static final int COLOR_LIMIT = 200;

	private XListView lv_square;
	private TextView txt_filter;
	private BadgeView bdg_unread;
	private SquareListAdapter adapter;
	private ArrayList<ClubPost> postList;
	private DatabaseControler databaseController;
	private ProgressDialog progressDialog;
	/** The filter: only the member's own posts. */
	private boolean mine = false;
	private boolean isrefreshing = false;
	/** The newest post of the whole wall shown so far; new posts are counted after it. */
	private int newestGuid = 0;
	private int unreadPostCount = 0;
	private long exitTime = 0;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MyApp.ACTION_NEW_POST.equals(intent.getAction())) {
				getPostsFromServer(0);
			} else {
				showBadge();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_square);
		txt_filter = (TextView) findViewById(R.id.txt_filter);
		bdg_unread = (BadgeView) findViewById(R.id.bdg_unread);
		lv_square = (XListView) findViewById(R.id.lv_square);
		lv_square.setPullLoadEnable(true);
		databaseController = DatabaseControler.getInstance();
		// Cached posts show at once, before the server answers.
		postList = databaseController.getClubPost(null, 0, pagesize);
		adapter = new SquareListAdapter(this);
		adapter.setPostlist(postList);
		lv_square.setAdapter(adapter);
		lv_square.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				getPostsFromServer(0);
			}

			@Override
			public void onLoadMore() {
				getPostsFromServer(postList.isEmpty() ? 0
						: postList.get(postList.size() - 1).getGuid());
			}
		});
		lv_square.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the list's pull header, so row 1 is postList's first post.
				if (logined()) {
					startActivity(new Intent(ActivitySquare.this, ActivitySquareDetail.class)
							.putExtra("guid", postList.get(position - 1).getGuid()));
				}
			}
		});
		findViewById(R.id.iv_slidemenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityMain) getParent()).showMenu();
			}
		});
		findViewById(R.id.layout_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isrefreshing) {
					Toast.makeText(ActivitySquare.this, "正在获取数据，请稍候", Toast.LENGTH_SHORT).show();
				} else {
					createFilterDialog();
				}
			}
		});
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logined()) {
					startActivity(new Intent(ActivitySquare.this, ActivitySquareAdd.class));
				}
			}
		});
		IntentFilter filter = new IntentFilter(MyApp.ACTION_NEW_POST);
		filter.addAction(MyApp.ACTION_HIDE_UNREAD_COMMENT_POINT);
		registerReceiver(receiver, filter);
		getPostsFromServer(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getUnreadFromServer();
	}

	/** True when a member is logged in; a guest is sent to the login screen instead. */
	private boolean logined() {
		if (!LoginControler.checkIsElggLogin()) {
			startActivity(new Intent(this, ActivityLogin.class));
			return false;
		}
		return true;
	}

	/** Loads the page after the post maxid (0: the first page, which replaces the list). */
	private void getPostsFromServer(final int maxid) {
		if (isrefreshing) {
			return;
		}
		isrefreshing = true;
		final String uid = mine && LoginControler.checkIsElggLogin() ? MyApp.userInfo.getUid()
				: null;
		ElggControler.asyncGetPostList(uid == null ? "all" : "mine", pagesize, maxid, uid,
				new RequestListener() {
					@Override
					public void onComplete(String response) {
						try {
							showPosts(ElggResultHandle.getPostListFromResult(response), uid, maxid);
						} catch (BaseException e) {
							onError(e);
						}
					}

					@Override
					public void onError(BaseException e) {
						Toast.makeText(ActivitySquare.this, "数据获取失败,请检查网络连接",
								Toast.LENGTH_SHORT).show();
						onLoaded();
					}
				});
	}

	/**
	 * Caches the page and shows it as read back from the cache, which gives each post its colour
	 * set (the row id of its postattr entry). A first page replaces the cache and the list.
	 */
	private void showPosts(ArrayList<ClubPost> list, String uid, int maxid) {
		if (maxid == 0) {
			databaseController.deleteAllPost();
			postList.clear();
		} else if (list.isEmpty()) {
			Toast.makeText(this, "没有更多招贴了", Toast.LENGTH_SHORT).show();
		}
		for (ClubPost post : list) {
			if (!databaseController.isPostattrInDB(post.getGuid())) {
				databaseController.savePostattrToDB(post.getGuid());
			}
			if (!databaseController.isPostInDB(post.getGuid())) {
				databaseController.saveClubPostToDB(post);
			}
		}
		postList.addAll(databaseController.getClubPost(uid, maxid, list.size()));
		if (maxid == 0) {
			databaseController.shrinkColorDB(COLOR_LIMIT);
			if (uid == null && !list.isEmpty()) {
				newestGuid = list.get(0).getGuid();
				unreadPostCount = 0;
				showBadge();
			}
		}
		adapter.setPostlist(postList);
		onLoaded();
	}

	private void onLoaded() {
		isrefreshing = false;
		lv_square.stopRefresh();
		lv_square.stopLoadMore();
		lv_square.setRefreshTime(DateTimeUtils.now());
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Asks for the posts after the newest one shown and, for a member, for the comments on the
	 * member's posts after the last one seen (lastCommentId, kept by ActivitySquareCommentMe).
	 */
	private void getUnreadFromServer() {
		if (newestGuid > 0) {
			ElggControler.asyncGetUnreadPostCount(newestGuid, new UnreadListener(false));
		}
		if (LoginControler.checkIsElggLogin()) {
			String uid = MyApp.userInfo.getUid();
			ElggControler.asyncGetUnreadCommentCount(uid,
					getSharedPreferences(uid, Context.MODE_PRIVATE).getInt("lastCommentId", 0),
					new UnreadListener(true));
		}
	}

	/** Takes an unread count from the server: the comments' or the posts'. */
	private class UnreadListener implements RequestListener {
		private final boolean comments;

		UnreadListener(boolean comments) {
			this.comments = comments;
		}

		@Override
		public void onComplete(String response) {
			try {
				if (comments) {
					MyApp.unreadCommentCount = ElggResultHandle
							.analysisGetUnreadCommentResult(response);
				} else {
					unreadPostCount = ElggResultHandle.analysisGetUnreadPostResult(response);
				}
				showBadge();
			} catch (BaseException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(BaseException e) {
			e.printStackTrace();
		}
	}

	private void showBadge() {
		bdg_unread.setVisibility(MyApp.unreadCommentCount > 0 || unreadPostCount > 0
				? View.VISIBLE : View.GONE);
	}

	private void createFilterDialog() {
		final SquareFilterDialog dialog = new SquareFilterDialog(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// Below the title bar, at its right, where the filter button is.
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.y = DisplayUtils.dip2px(this, 45);
		win.setWindowAnimations(R.style.dialogWindowAnim);
		win.setAttributes(params);
		dialog.getBdg_comment().setVisibility(
				MyApp.unreadCommentCount > 0 ? View.VISIBLE : View.GONE);
		dialog.getBdg_post().setVisibility(unreadPostCount > 0 ? View.VISIBLE : View.GONE);
		View.OnClickListener choice = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (v == dialog.getLayout_all()) {
					setFilter(false);
				} else if (logined()) {
					if (v == dialog.getLayout_mine()) {
						setFilter(true);
					} else {
						startActivity(new Intent(ActivitySquare.this,
								v == dialog.getLayout_comment() ? ActivitySquareCommentMe.class
										: ActivitySquareMyComment.class));
					}
				}
			}
		};
		dialog.getLayout_all().setOnClickListener(choice);
		dialog.getLayout_mine().setOnClickListener(choice);
		dialog.getLayout_comment().setOnClickListener(choice);
		dialog.getLayout_mycomment().setOnClickListener(choice);
	}

	/** Shows all posts or only the member's own, from the first page. */
	private void setFilter(boolean mine) {
		this.mine = mine;
		txt_filter.setText(mine ? "我的" : "全部");
		progressDialog = ProgressDialog.show(this, "", "读取中...", true, true);
		getPostsFromServer(0);
	}

	@Override
	public void onBackPressed() {
		// An open menu only closes; otherwise a second press within 2 s leaves the app.
		if (!((ActivityMain) getParent()).hideMenu()) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
