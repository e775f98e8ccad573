/*
 * Shows a list of car info items under a banner of top items, drawing first from the local
 * database and then refreshing both from the server. At startup, cached lists fill the adapter and
 * banner, then the top items are fetched. When that fetch finishes, with TOP_DATA or TOP_ERROR,
 * the handler starts the first page of list items, so the two requests run one after the other.
 * Network callbacks update topList, infolist and the database, then post a message code to
 * mhandler, which updates the views and clears the isrefreshing and isheaderrefreshing flags.
 * Footers either offer a "more" page keyed on lastInfoGuid or show an empty-list view.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.ImagePageAdapter;
import com.galrazo.carclub.adapter.InfoListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.BadgeView;
import com.galrazo.carclub.model.BannerView;
import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯（广告）列表页面
 */
public class ActivityInfoList extends Activity {

	/**
	 * The activity itself, used as the Context when opening the per-user SharedPreferences.
	 */
	private final Context context = this;// context
	private BadgeView bdg_new;
	private ListView infoListView;
	private InfoListAdapter myadapter;
	private ArrayList<CarInfo> infolist;// 数据集
	private LinearLayout more_layout;
	private View footerview;
	private View emptyview;
	private LinearLayout layout_noitem;
	private TextView txt_empty;
	private ImageView img_empty;
	private RelativeLayout layout_header;
	public static final int SCROLL_WHAT = 0; // 定时任务标志
	public long interval; // 定时任务间隔时间，毫秒
	private ProgressBar more_bar;
	private List<CarInfo> topList;
	private ImageView iv_slidemenu;
	private BannerView viewBanner;
	private ViewPager mviewpager;
	private TextView info_title;
	/**
	 * Uid of the last item in infolist, updated after each non-empty page and passed as maxid to
	 * fetch the next page; while it is 0 the footer click loads nothing.
	 */
	private int lastInfoGuid = 0;// 最后一条数据ID
	/**
	 * True while a list request is in flight; together with isheaderrefreshing it gates clicks,
	 * swipe refresh and the spinner.
	 */
	private Boolean isrefreshing = false;// 是否正在请求网络数据
	private Boolean isheaderrefreshing = false;// 是否正在请求头广告数据
	private ProgressDialog progressDialog;
	/**
	 * Message codes posted by the network callbacks and handled by mhandler.
	 */
	private static final int DATA_CHANGE = 1;
	private static final int NO_NEW_DATA = 2;
	private static final int GOT_RESULT = 3;
	private static final int ERROR = 4;
	private static final int TOP_DATA = 5;
	private static final int TOP_ERROR = 6;
	private static final int NO_DATA = 7;
	private DatabaseControler databaseController;
	/**
	 * Page size for server and database reads; the "more" footer is added only when infolist holds
	 * at least this many items.
	 */
	private static final int pagesize = 10;// 读取数据数量
	/** 下拉刷新控件 */
	private SwipeRefreshLayout swiperefresh;
	// 预加载大图的配置项
	private DisplayImageOptions options;
	private MyBroadCastReceiver myBroadCastReceiver;// 广播接收者
	/**
	 * Set on NO_DATA so that a later TOP_DATA does not show the header again; a swipe refresh
	 * resets it.
	 */
	private Boolean headerHide = false;// 头部信息是否隐藏
	/**
	 * Time of the last back press that showed the exit toast.
	 */
	private long exitTime = 0;

	// 用户对应的本地保存配置
	private SharedPreferences sp_option;
	/**
	 * SharedPreferences file name; replaced by the user's uid when a login token is present.
	 */
	private String optionStr = "default_user";
	/**
	 * 1 means the new-card badge is shown; it defaults to 1 when no preference is saved.
	 */
	private int show_card_new = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info_list);
		// The receiver is registered before the views are built and is unregistered in onDestroy.
		onRegist();
		init();
	}

	/** 注册广播接收者 */
	private void onRegist() {
		// 新建myBroadCastReceiver实例
		myBroadCastReceiver = new MyBroadCastReceiver();
		// 实例化过滤器
		IntentFilter intentFilter = new IntentFilter();

		// 添加过滤的Action值
		intentFilter.addAction(MyApp.ACTION_GOT_RESULT);
		intentFilter.addAction(MyApp.ACTION_HIDE_NEW_RED_POINT);

		// 注册广播接收者
		registerReceiver(myBroadCastReceiver, intentFilter);
	}

	private void init() {
		bdg_new = (BadgeView) findViewById(R.id.bdg_new);
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		iv_slidemenu = (ImageView) findViewById(R.id.iv_slidemenu);
		databaseController = DatabaseControler.getInstance();
		infolist = null;
		// Cached list items and top items are read with flag 0 and flag 1; the same flag values
		// are used for list and top items in deleteAllInfo and asyncGetCarInfo.
		infolist = databaseController.getCarInfo(0, 0, pagesize);
		topList = null;
		topList = databaseController.getCarInfo(0, 1, pagesize);

		iv_slidemenu.setVisibility(View.VISIBLE);
		if (infolist == null) {
			infolist = new ArrayList<CarInfo>();
		}
		infoListView = (ListView) findViewById(R.id.lv_infolist);
		initHeader();

		// A pull-to-refresh restarts the whole chain: top items first, then the first list page.
		swiperefresh.setOnRefreshListener(new myOnRefreshListern());

		iv_slidemenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ActivityMain) getParent()).showMenu();
			}
		});

		// 界面更新用的消息处理
		mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DATA_CHANGE:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}
					// Adds or removes the "more" footer to match the new list size before the
					// adapter is refreshed.
					changeMoreBar();
					myadapter.setInfolist(infolist);
					// The banner auto-scrolls only when there are at least two top items to rotate
					// between.
					if (topList != null && topList.size() > 1) {
						viewBanner.startAutoScroll();
					}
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
					// Reached only when a "more" page (maxid not 0) comes back empty, so the list
					// itself is unchanged.
					Toast.makeText(ActivityInfoList.this, "没有更多的资讯了", Toast.LENGTH_SHORT).show();
					myadapter.setInfolist(infolist);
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
					Toast.makeText(ActivityInfoList.this, "数据获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
					break;
				case TOP_DATA:
					isheaderrefreshing = false;
					if (topList.size() == 0) {
						viewBanner.setVisibility(View.GONE);
						layout_header.setVisibility(View.GONE);
					} else {
						if (!headerHide) {
							viewBanner.setVisibility(View.VISIBLE);
							layout_header.setVisibility(View.VISIBLE);
						}

						inittopview();
					}
					// Chains into the first list page, which sets isrefreshing before this handler
					// reaches the spinner check below.
					getNewDataFromServer(0);
					break;
				case TOP_ERROR:
					isheaderrefreshing = false;
					viewBanner.setVisibility(View.GONE);
					layout_header.setVisibility(View.GONE);
					// The list is still loaded when the top request fails; only the banner is
					// hidden.
					getNewDataFromServer(0);
					break;
				// The first page came back empty: show the empty footer and keep the header hidden
				// until the next swipe refresh.
				case NO_DATA:
					isrefreshing = false;
					if (more_bar != null) {
						more_bar.setVisibility(View.GONE);
					}
					myadapter.setInfolist(infolist);
					changeEmptyBar();
					headerHide = true;
					layout_header.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				default:
					break;
				}
				// The spinner stops only when both requests have finished. For example, after
				// TOP_DATA, isheaderrefreshing is false but getNewDataFromServer(0) has just set
				// isrefreshing, so the spinner keeps running until the list result arrives.
				if (!isrefreshing && !isheaderrefreshing) {
					swiperefresh.setRefreshing(false);
				}

			}
		};
		
		// 登陆后，获取用户ID，获取对应本地保存信息，无登陆则获取默认本地保存信息
		if (MyApp.userInfo != null && MyApp.userInfo.getAuthToken() != null && !MyApp.userInfo.getAuthToken().equals("")) {
			// A logged-in user with a non-empty token gets preferences keyed by their uid;
			// everyone else shares "default_user".
			optionStr = MyApp.userInfo.getUid().toString();
		}
		sp_option = context.getSharedPreferences(optionStr, Context.MODE_PRIVATE);
		//读取本地保存的新卡券标记
		show_card_new = sp_option.getInt("show_card_new", 1);
		if (show_card_new == 1) {
			bdg_new.setVisibility(View.VISIBLE);
		} else {
			bdg_new.setVisibility(View.GONE);
		}
	}

	/**
	 * 下拉刷新监听
	 */
	private class myOnRefreshListern implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			// Refreshes are refused while either request is running, so two chains never overlap.
			if (isrefreshing) {
				Toast.makeText(ActivityInfoList.this, "正在获取数据", Toast.LENGTH_SHORT).show();
			} else if (isheaderrefreshing) {
				Toast.makeText(ActivityInfoList.this, "正在获取数据", Toast.LENGTH_SHORT).show();
			} else {
				headerHide = false;
				getTopDataFromServer();
			}

		}
	}

	/** item点击监听 */
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks are ignored while any request is running, because the lists may be changing.
			if (isrefreshing || isheaderrefreshing) {

			} else {
				// Position 0 is the single banner header, so list rows are offset by one: position
				// 3 maps to infolist.get(2).
				if (infoListView.getHeaderViewsCount() > 0 && position == 0) {
					// 头部广告由各自的点击监听处理
				} else {
					if (infolist.size() > 0) {
						CarInfo carinfo = infolist.get(position - 1);
						Intent intent = new Intent(ActivityInfoList.this, ActivityInfoDetail.class);
						intent.putExtra("CarInfo", carinfo);
						// The list position is passed to the detail screen and read back in
						// onActivityResult under request code 4.
						intent.putExtra("position", position);
						intent.putExtra("type", "list");
						startActivityForResult(intent, 4);
						
						// The item is marked read in memory and in the database as soon as the
						// detail screen starts, so its row redraws as read.
						carinfo.setIsread(1);
						databaseController.updateCarInfoReaded(carinfo);
						myadapter.setInfolist(infolist);
					}
				}
			}
		}
	}

	/**
	 * Opens the detail screen for a banner item with position -1 and type "head"; it is started
	 * without a result, so onActivityResult never sees it.
	 */
	private class MyClickListener implements View.OnClickListener {
		CarInfo cinfo;

		public MyClickListener(CarInfo inf) {
			cinfo = inf;
		}

		@Override
		public void onClick(View v) {
			if (isheaderrefreshing) {
			} else {
				Intent it = new Intent(ActivityInfoList.this, ActivityInfoDetail.class);
				it.putExtra("CarInfo", cinfo);
				it.putExtra("position", -1);
				it.putExtra("type", "head");
				startActivity(it);
				
			}
		}
	}

	private void initHeader() {
		// 实例化layoutinflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 载入view布局
		View v = inflater.inflate(R.layout.active_list_header2, null);
		viewBanner = (BannerView) v.findViewById(R.id.viewBanner);

		mviewpager = viewBanner.getmViewPager();

		layout_header = (RelativeLayout) v.findViewById(R.id.layout_active_header);
		infoListView.addHeaderView(v);

		// 自定义适配器
		myadapter = new InfoListAdapter(this);
		myadapter.setInfolist(infolist);
		infoListView.setAdapter(myadapter);
		infoListView.setOnItemClickListener(new myOnItemClickListener());
		
		// Turns off pull-to-refresh while the banner is being dragged, so horizontal swipes are
		// not taken as a refresh, and turns it back on at up or cancel. Returning false leaves the
		// event to the pager.
		mviewpager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					swiperefresh.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					swiperefresh.setEnabled(true);
					break;
				}
				return false;
			}
		});

		// Shows the cached top items right away, before the network answer arrives.
		if (topList.size() == 0) {
			viewBanner.setVisibility(View.GONE);
			layout_header.setVisibility(View.GONE);
		} else {
			if (!headerHide) {
				viewBanner.setVisibility(View.VISIBLE);
				layout_header.setVisibility(View.VISIBLE);
			}

			inittopview();
		}

		// Posted so that setRefreshing runs after layout; otherwise the spinner may not appear at
		// startup.
		swiperefresh.post(new Runnable() {

			@Override
			public void run() {
				swiperefresh.setRefreshing(true);
			}
		});
		// 数据获取
		getTopDataFromServer();

	}

	private void getTopDataFromServer() {
		isheaderrefreshing = true;

		// The final argument 1 requests top items; getNewDataFromServer passes 0 for list items.
		ElggControler.asyncGetCarInfo("all", 0, 0, 0, null, 1, new RequestListener() {
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(TOP_ERROR);
			}

			@Override
			public void onComplete(String response) {
				try {
					List<CarInfo> infoList = ElggResultHandle.getInfoListFromResult(response);
					if (infoList.size() > 0) {
						// The cached top items are replaced only after the response parses. If
						// parsing throws BaseException, topList and the database are left
						// unchanged.
						databaseController.deleteAllInfo(1);
						topList.clear();
						// Walking backwards and inserting at index 0 keeps server order in
						// topList: [A,B,C] inserts C, then B, then A, giving [A,B,C]. Rows are
						// saved to the database in the order C, B, A.
						for (int i = infoList.size() - 1; i >= 0; i--) {
							CarInfo info = infoList.get(i);
							topList.add(0, info);
							databaseController.saveCarInfoToDB(info);
						}
					} else {
						databaseController.deleteAllInfo(1);
						topList.clear();
					}
					Message msg = new Message();
					msg.what = TOP_DATA;
					mhandler.sendMessage(msg);
				} catch (BaseException e) {
					mhandler.sendEmptyMessage(TOP_ERROR);
				}
			}
		});
	}

	/**
	 * Rebuilds the image options, titles and page adapter from the current topList each time the
	 * top items change.
	 */
	private void inittopview() {
		// 显示图片的配置
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.pic_default_top).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < topList.size(); i++) {
			titles.add(topList.get(i).getTitle());
		}

		ImagePageAdapter imagePageAdapter = new ImagePageAdapter(this, topList.size());
		imagePageAdapter.addImagePageAdapterListener(new ImagePageAdapter.ImagePageAdapterListener() {

			@Override
			public void dispalyImage(ImageView imageView, int position) {
				// The adapter's count is fixed when it is built, so this guard skips any position
				// past the current end of topList.
				if (topList.size() > position) {
					ImageLoader.getInstance().displayImage(MyApp.imageUrl + topList.get(position).getPictureurl(),
							imageView, options);
					imageView.setOnClickListener(new MyClickListener(topList.get(position)));
				}

			}
		});
		viewBanner.setBannerAdapter(imagePageAdapter, titles);
	}

	/** 更多布局 */
	private void initFooter() {
		// Inflated and added at most once while footerview is set; changeMoreBar and
		// changeEmptyBar clear footerview so it can be added again.
		if (footerview == null) {
			// 实例化layoutinflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 载入view布局
			View v = inflater.inflate(R.layout.active_list_footer, null);
			footerview = v;
			more_layout = (LinearLayout) v.findViewById(R.id.more_layout);
			more_bar = (ProgressBar) v.findViewById(R.id.more_bar);
			more_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isrefreshing) {
						Toast.makeText(ActivityInfoList.this, "正在获取数据", Toast.LENGTH_SHORT).show();
					} else {
						// Loads more only after a first page has set lastInfoGuid. Once the list
						// holds 200 or more items, the click does nothing.
						if (lastInfoGuid != 0 && more_bar != null && infolist != null && infolist.size() < 200) {
							more_bar.setVisibility(View.VISIBLE);

							getNewDataFromServer(lastInfoGuid);
						}
					}

				}
			});
			infoListView.addFooterView(footerview);
		}
	}

	/** 用户数据获取 */
	public void getNewDataFromServer(final int maxid) {
		// maxid 0 fetches the first page and replaces the cached list; a non-zero maxid appends
		// the page that follows that uid.
		isrefreshing = true;
		databaseController.getLastesCarInfoUid();

		ElggControler.asyncGetCarInfo("all", pagesize, 0, maxid, null, 0, new RequestListener() {
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}

			@Override
			public void onComplete(String response) {
				try {
					ArrayList<CarInfo> infoList_t = ElggResultHandle.getInfoListFromResult(response);
					if (infoList_t.size() > 0) {
						// When appending, every item goes into infolist, but only uids not yet in
						// the database are saved.
						if (maxid != 0) {
							for (int i = 0; i < infoList_t.size(); i++) {
								CarInfo info = infoList_t.get(i);

									if (databaseController.isInfoInDB(infoList_t.get(i).getUid())) {
									} else {
										databaseController.saveCarInfoToDB(info);
									}
								infolist.add(infolist.size(), info);
							}

						} else {

							// The first page replaces the cached list items, using the same
							// reverse-insert order as the top items so that server order is kept.
							databaseController.deleteAllInfo(0);
							infolist.clear();
							for (int i = infoList_t.size() - 1; i >= 0; i--) {
								CarInfo info = infoList_t.get(i);
								infolist.add(0, info);
								databaseController.saveCarInfoToDB(info);
							}
						}
						mhandler.sendEmptyMessage(DATA_CHANGE);
						
						
						// 最后一条数据的ID
						if (infolist.size() > 0) {
							// With 10 items whose last uid is 57, the next "more" click requests
							// maxid 57.
							lastInfoGuid = infolist.get(infolist.size() - 1).getUid();
						}
						
						
						
					} else {
						// An empty first page clears the cache and the list; an empty later page
						// only reports that there is nothing more.
						if (maxid != 0) {
							mhandler.sendEmptyMessage(NO_NEW_DATA);
						} else {
							databaseController.deleteAllInfo(0);
							infolist.clear();
							mhandler.sendEmptyMessage(NO_DATA);
						}

					}
				} catch (BaseException e) {
					mhandler.sendEmptyMessage(ERROR);
				}

			}
		});
	}

	/** 开始定时任务 */
	@Override
	protected void onResume() {
		super.onResume();
		// Banner auto-scroll runs only while the activity is in the foreground.
		viewBanner.startAutoScroll();
	}

	/** 停止定时任务 */
	@Override
	protected void onPause() {
		super.onPause();
		viewBanner.stopAutoScroll();
	}

	@Override
	public void onBackPressed() {
		// 判断菜单是否显示，显示则隐藏
		if (((ActivityMain) getParent()).hideMenu()) {

		} else {
			// Exits only if the second press comes within 2000 ms of the first: a press at t shows
			// the toast, a press at t+1500 exits, and a press at t+2500 shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				super.onBackPressed();
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (myBroadCastReceiver != null) {
			unregisterReceiver(myBroadCastReceiver);
		}
		// Auto-scroll is stopped again here after the receiver is removed.
		viewBanner.stopAutoScroll();
		super.onDestroy();
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MyApp.ACTION_GOT_RESULT)) {
			} else if (intent.getAction().equals(MyApp.ACTION_HIDE_NEW_RED_POINT)) {
				// The new-card badge is hidden when the matching broadcast arrives.
				bdg_new.setVisibility(View.GONE);
			}

		}
	}
	
	
	/** 底部加载框变化 */
	private void changeMoreBar() {
		// Removes the empty view if present. It then shows the "more" footer only when a full page
		// or more is loaded: 7 items removes it, 10 adds it.
		if (infolist != null) {
			if (emptyview != null) {
				if (infoListView != null) {
					infoListView.removeFooterView(layout_noitem);
					emptyview = null;
				}
			}

			if (infolist.size() >= pagesize) {
				initFooter();
			} else {
				if (footerview != null) {
					if (infoListView != null) {
						infoListView.removeFooterView(more_layout);
						footerview = null;
					}
				}
			}
		} else {
			if (footerview != null) {
				if (infoListView != null) {
					infoListView.removeFooterView(more_layout);
					footerview = null;
				}
			}
		}
	}
	
	/**资讯数目为0*/
	private void changeEmptyBar() {
		// With no items, the "more" footer is replaced by the empty view; otherwise any empty view
		// is removed.
		if (infolist == null || infolist.size() == 0) {
			if (footerview != null) {
				if (infoListView != null) {
					infoListView.removeFooterView(more_layout);
					footerview = null;
				}
			}
			initEmptyView();
		} else {
			if (emptyview != null) {
				if (infoListView != null) {
					infoListView.removeFooterView(layout_noitem);
					emptyview = null;
				}
			}
		}
	}
	
	/** 数目为0布局 */
	private void initEmptyView() {
		if (emptyview == null) {
			// 实例化layoutinflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 载入view布局
			View v = inflater.inflate(R.layout.layout_empty, null);
			emptyview = v;
			layout_noitem = (LinearLayout) v.findViewById(R.id.layout_noitem);
			txt_empty = (TextView) v.findViewById(R.id.txt_empty);
			img_empty = (ImageView) v.findViewById(R.id.img_empty);

			txt_empty.setText("目前没有资讯");
			img_empty.setImageDrawable(getResources().getDrawable(R.drawable.pic_null_news));
			infoListView.addFooterView(emptyview);
			// The empty view takes the measured height of the swipe container so that it fills the
			// visible area once the banner and header are hidden.
			int height = swiperefresh.getMeasuredHeight();
			viewBanner.setVisibility(View.GONE);
			layout_header.setVisibility(View.GONE);
			layout_noitem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		}

	}
	


	/** UI处理Handle */
	private Handler mhandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from list-item detail screens (request code 4) update the list.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			int pos = data.getIntExtra("position", 0);// 防止无数据操作的情况出现
			// The returned position is a list position, so the item is at pos - 1, and its new
			// browse count is stored in the database.
			if (pos != -1 && pos <= infolist.size()) {
				CarInfo clickinfo = infolist.get(pos - 1);
				clickinfo.setBrowsenum(data.getIntExtra("browsenum", 0));
				databaseController.updateCarInfoReaded(clickinfo);
			}
			myadapter.setInfolist(infolist);
		}

	}

}
