/*
 * Shows the comments that the server returns for request type 3 and the logged-in user, with
 * pull-to-refresh and paged load-more. getPostCommentFromServer sends a request only if none is
 * pending and the user id is non-empty. Its callback appends or replaces rows in commList and
 * posts a code to mhandler, which refreshes the adapter, stops the indicators through onLoad and
 * clears isrefreshing. Tapping a row opens ActivitySquareDetail with that comment's poster id as
 * "guid".
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareMyCommentListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.galrazo.carclub.view.XListView;

import java.util.ArrayList;

import org.apache.http.util.TextUtils;

/**
 * 我的评论
 */
public class ActivitySquareMyComment extends Activity {
	private ImageButton ibtn_back;
	private XListView list_comment; // 评论列表
	private ProgressDialog progressDialog; // 加载状态
	private SquareMyCommentListAdapter adapter;
	/**
	 * Number of comments asked for in each request.
	 */
	private static final int pagesize = 10;
	private final Context context = this;
	/**
	 * Start id for load-more; 0 means refresh from the top. After each non-empty page it becomes
	 * the commid of the last row.
	 */
	private int lastCommId = 0; // 最后一条评论的ID
	/**
	 * Requests are sent only while this is false; a request sets it. Each handler branch resets it
	 * to false.
	 */
	private Boolean isrefreshing = false;
	private static final int GET_DATA = 1;
	private static final int ERROR = 2;
	private static final int NO_DATA = 3;
	private static final int NO_MORE = 4;
	/**
	 * Shared with the adapter by reference, so rows appended in the callback appear once the
	 * handler calls setCommlist.
	 */
	private ArrayList<ClubPostComment> commList = new ArrayList<ClubPostComment>(); // 所有评论数据
	private Handler mhandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_my_comment);
		init();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.back_cnt);
		list_comment = (XListView) findViewById(R.id.lv_comment);
		list_comment.setPullLoadEnable(true);
		
		adapter = new SquareMyCommentListAdapter(this);
		adapter.setCommlist(commList);
		list_comment.setAdapter(adapter);
		ibtn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		list_comment.setOnItemClickListener(new myOnItemClickListener());
		list_comment.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				getPostCommentFromServer(0);
			}
			
			@Override
			public void onLoadMore() {
				getPostCommentFromServer(lastCommId);
			}
		});
		
		// Created on the UI thread, so handleMessage runs there; it has to be assigned before the
		// initial request at the end of init, since the callbacks post to it.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_DATA: // 从服务器获取到了数据
					adapter.setCommlist(commList);
					if(progressDialog!=null){ // 若有等待状态信息，则隐藏
						progressDialog.dismiss();
						progressDialog = null;
					}
					onLoad();
					isrefreshing = false;
					break;
				case ERROR:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					onLoad();
					Toast.makeText(context, "数据获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
					isrefreshing = false;
					break;
				case NO_DATA:
					commList.clear();
					adapter.setCommlist(commList);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					onLoad();
					isrefreshing = false;
					break;
				case NO_MORE:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(context, "没有更多评论了", Toast.LENGTH_SHORT).show();
					onLoad();
					isrefreshing = false;
					break;
				default:
					break;
				}
			}
		};
		// 初始请求评论数据
		getPostCommentFromServer(lastCommId);
	}
	
	/**
	 * Stops whichever pull indicator is active and updates the refresh time; each handler branch
	 * ends in it.
	 */
	private void onLoad() {
		list_comment.stopRefresh();
		list_comment.stopLoadMore();
		list_comment.setRefreshTime(DateTimeUtils.now());
	}
	
	/**
	 * 从服务器获取评论数据
	 * @param id 起始评论ID (0 刷新列表，否则加载更多)
	 */
	private void getPostCommentFromServer(final int id) {
		if (!isrefreshing) {
			String uid = MyApp.userInfo.getUser().getUid(); // 当前登录用户id
			// With an empty user id nothing is sent and no message is posted, so isrefreshing
			// stays false and a pull indicator started by the gesture is not stopped here.
			if (!TextUtils.isEmpty(uid)) {
				isrefreshing = true;
				// id is the start point: 0 for a refresh, otherwise lastCommId to fetch the page
				// after the current rows.
				ElggControler.asyncGetPostComments(3, 0, pagesize, uid, id, 0, 0, new RequestListener() {
					
					@Override
					public void onError(BaseException ex) {
						mhandler.sendEmptyMessage(ERROR);
					}
					
					@Override
					public void onComplete(String result) {
						try {
							ArrayList<ClubPostComment> list = ElggResultHandle.getPostCommentListFromResult(result);
							if(list.size()>0) {
								// A refresh replaces all rows, and a load-more appends. Example:
								// with 10 rows ending at commid 81, load-more asks from 81 and
								// appends the reply, and lastCommId becomes the commid of its last
								// item.
								if(id==0) { // 刷新列表
									commList.clear();
									for (int i = 0; i < list.size(); i++) {
										ClubPostComment comm = list.get(i);
										commList.add(commList.size(), comm);
									}
								} else { // 加载新的评论
									for (int i = 0; i < list.size(); i++) {
										ClubPostComment comm = list.get(i);
										commList.add(commList.size(), comm);
									}
								}
								mhandler.sendEmptyMessage(GET_DATA);
								lastCommId = commList.get(commList.size()-1).getCommid();
							} else { // 未获取到数据
								// An empty reply to a refresh clears the list through NO_DATA; an
								// empty reply to load-more keeps the rows and shows the no-more
								// toast.
								if(id==0) { // 第一次刷新时无数据返回
									mhandler.sendEmptyMessage(NO_DATA);
								} else {
									mhandler.sendEmptyMessage(NO_MORE);
								}
							}
						} catch (Exception e) {
							// Any parse failure gets the same network-error toast.
							mhandler.sendEmptyMessage(ERROR);
						}
					}
				});
			}
		}
	}

	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions run one ahead of commList indices: position 1 reads index 0.
			int index = position - 1; // 实际点击位置
			ClubPostComment comment = commList.get(index);
			int guid = comment.getPosterid(); // 回复贴贴主ID
			Intent intent = new Intent(context, ActivitySquareDetail.class);
			intent.putExtra("guid", guid);
			context.startActivity(intent);
		}
	}
}
