/*
 * Shows the comment list that the server returns for request type 2 and the logged-in user. It can
 * refresh from the top or append further pages. getPostCommentFromServer sends the request, and
 * its callback fills commList and posts one of four codes to mhandler. The handler then updates
 * the adapter, stops the pull indicators through onLoad and clears isrefreshing so the next
 * request can go out. After a non-empty load it stores the first comment's commid under
 * "lastCommentId" in preferences named by the user id, zeroes the unread count and broadcasts to
 * hide the unread mark.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareCommentMeListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.galrazo.carclub.view.XListView;

import java.util.ArrayList;

/**
 * 回复评论
 */
public class ActivitySquareCommentMe extends Activity {
	private ImageButton ibtn_back;	// 返回按钮
	private XListView list_comment; // 评论列表
	private ProgressDialog progressDialog; // 加载状态

	private SquareCommentMeListAdapter adapter;
	/**
	 * Number of comments asked for in each request.
	 */
	private static final int pagesize = 10; // 一页的数据
	private final Context context = this;
	/**
	 * Start id for the next load-more request, while 0 means refresh from the top; after each
	 * non-empty page it becomes the commid of the last item in commList.
	 */
	private int lastCommId = 0; // 最后一条评论的ID
	/**
	 * Lets only one request be pending at a time: it is set when a request goes out and cleared by
	 * every handler branch, so a pull made in between is ignored.
	 */
	private Boolean isrefreshing = false;
	private static final int GET_DATA = 1;
	private static final int ERROR = 2;
	private static final int NO_DATA = 3;
	private static final int NO_MORE = 4;
	/**
	 * The adapter holds this same list object, so rows appended here reach the screen when the
	 * handler calls setCommlist.
	 */
	private ArrayList<ClubPostComment> commList = new ArrayList<ClubPostComment>(); // 所有评论数据
	private Handler mhandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_comment);
		init();
	}
	
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.back_cnt);
		list_comment = (XListView) findViewById(R.id.lv_comment);
		list_comment.setPullLoadEnable(true);
		
		adapter = new SquareCommentMeListAdapter(this);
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
		
		// Built on the UI thread in onCreate, so handleMessage runs there; it must exist before
		// the first request at the end of init, because the request callbacks post to it.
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
					String optionStr = MyApp.userInfo.getUid().toString();
					SharedPreferences sp_option = getSharedPreferences(optionStr, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp_option.edit();
					// Index 0 exists here because GET_DATA is only sent after a page with at least
					// one item was added.
					editor.putInt("lastCommentId", commList.get(0).getCommid());
					editor.commit();
					
					MyApp.unreadCommentCount = 0; // 清空未读评论数
					sendBroadcast(new Intent(MyApp.ACTION_HIDE_UNREAD_COMMENT_POINT)); // 发送消息通知在广场界面隐藏未读评论消息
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
	 * Stops both the refresh and the load-more indicator, whichever is active, and stamps the
	 * refresh time; every handler branch calls it.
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
			isrefreshing = true;
			String uid = MyApp.userInfo.getUser().getUid(); // 当前登录用户id
			// The id argument is the start point: 0 for a refresh, otherwise lastCommId for the
			// next page.
			ElggControler.asyncGetPostComments(2, 0, pagesize, uid, id, 0, 0, new RequestListener() {
				
				@Override
				public void onError(BaseException ex) {
					mhandler.sendEmptyMessage(ERROR);
				}
				
				@Override
				public void onComplete(String result) {
					try {
						ArrayList<ClubPostComment> list = ElggResultHandle.getPostCommentListFromResult(result);
						if(list.size()>0) {
							// A refresh drops the old rows before appending; a load-more appends
							// after them. Example: with 10 rows whose last commid is 81, load-more
							// asks from 81, appends the reply, and lastCommId becomes the commid
							// of its last item.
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
							// empty reply to load-more keeps the rows and shows the no-more toast.
							if(id==0) { // 第一次刷新时无数据返回
								mhandler.sendEmptyMessage(NO_DATA);
							} else {
								mhandler.sendEmptyMessage(NO_MORE);
							}
						}
					} catch (Exception e) {
						// A parse failure is reported with the same toast as a network error.
						mhandler.sendEmptyMessage(ERROR);
					}
				}
			});
		}
	}
	
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions are one ahead of commList indices: position 1 reads index 0.
			int index = position - 1; // 实际点击位置
			ClubPostComment comment = commList.get(index);
			int guid = comment.getPosterid(); // 回复贴贴主ID
			Intent intent = new Intent(context, ActivitySquareDetail.class);
			intent.putExtra("guid", guid);
			context.startActivity(intent);
		}
	}
	
}
