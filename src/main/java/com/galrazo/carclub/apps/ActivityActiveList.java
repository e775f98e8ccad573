/*
 * Shows a list of club activities under a banner carousel, with pull-to-refresh, a "load more"
 * footer and a status filter. Rows cached by DatabaseControler are shown first. onCreate then
 * registers a broadcast receiver and calls init, and initHeader starts the banner request. Its
 * TOP_DATA or TOP_ERROR message then starts getNewDataFromServer(0). Network callbacks change
 * workingList, topList and lastActiveGuid and post a message code to mhandler. mhandler updates
 * the adapter, footer and empty view and clears the busy flags isrefreshing and
 * isheaderrefreshing. Those flags block clicks, refreshes and filter changes while a request is in
 * flight.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.galrazo.carclub.adapter.ActiveListAdapter;
import com.galrazo.carclub.adapter.ImagePageAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ActiveFilterDialog;
import com.galrazo.carclub.model.BadgeView;
import com.galrazo.carclub.model.BannerView;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityActiveList extends Activity {
	private SwipeRefreshLayout swiperefresh ;
	private ListView activeListView ;
	private ActiveListAdapter myadapter ;
	private TextView title_tv ;
	private TextView txt_filter ;
	private ProgressBar more_bar ; 
	
	private Handler mhandler ; 
	private ProgressDialog progressDialog ;
	private LinearLayout layout_filter ;
	
	private final Context context = this ;
	private LinearLayout more_layout ;
	private View footerview ; 
	private View emptyview;
	/**
	 * Number of rows asked for per list request. It is also the row count at which changeMoreBar
	 * adds the "load more" footer.
	 */
	private static final int pagesize = 10 ;
	/**
	 * Guid of the last row in workingList after a successful list fetch, passed as maxid to fetch
	 * the next page. While it is 0 the footer click does nothing.
	 */
	private int lastActiveGuid = 0 ;
	
	private BannerView viewBanner;
	private List<ClubActive> topList;
	private DisplayImageOptions options; 
	
	private RelativeLayout layout_header ;
	
	private MyBroadCastReceiver myBroadCastReceiver ; 
	
	private SharedPreferences sp_option ;
	
	private BadgeView bdg_new ;
	
	public static final int SCROLL_WHAT = 0 ;

	/**
	 * Message codes that the request callbacks post to mhandler. After handling any of them, the
	 * handler stops the swipe spinner once both busy flags are false.
	 */
	private static final int DATA_CHANGE = 1 ;
	private static final int NO_NEW_DATA = 2 ;
	private static final int ERROR = 3 ;
	private static final int TOP_DATA = 4 ;
	private static final int TOP_ERROR = 5 ;
	private static final int NO_DATA = 6 ;
	
	/**
	 * Rows bound to the adapter. Index 0 is the first row below the header view, so list positions
	 * are one higher than indexes.
	 */
	private ArrayList<ClubActive> workingList ;
	
	/**
	 * True while a list request or a banner request is in flight. Row clicks, the filter dialog
	 * and pull-to-refresh are refused until both are false.
	 */
	private Boolean isrefreshing = false ;
	private Boolean isheaderrefreshing = false ;
	/**
	 * 0 shows all activities with the banner, and only then are full reloads written to the cache.
	 * Values 1 to 3 come from the filter dialog and are sent with the request.
	 */
	private int filtertype = 0 ;
	private LinearLayout layout_noitem ;
	private ImageView img_empty ;
	private TextView txt_empty ;
	
	/**
	 * Set when a full reload returns no rows, so a later TOP_DATA does not show the banner again.
	 * Pull-to-refresh resets it.
	 */
	private Boolean headerHide = false ;
	
	private ImageView iv_slidemenu ;
	private ViewPager mviewpager ;
	
	public long		interval ;
	
	/**
	 * Time of the back press that showed the exit toast. A second press within 2000 ms leaves.
	 */
	private long exitTime = 0;
	
	/**
	 * Name of the SharedPreferences file. It stays at the default unless a user with a non-empty
	 * auth token is present, in which case the uid is used.
	 */
	private String optionStr = "default_user" ;
	private int show_card_new = 1 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_active_list);
		
		// The receiver is registered before init builds the views, and onDestroy unregisters it.
		onRegist();
		
		init();
	}
	
	private void onRegist(){
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter() ;
		filter.addAction(MyApp.ACTION_GOT_RESULT) ; 
		filter.addAction(MyApp.ACTION_HIDE_NEW_RED_POINT);
		this.registerReceiver(myBroadCastReceiver , filter) ;
	}
	
	private void init(){
		bdg_new = (BadgeView)findViewById(R.id.bdg_new);
		
		txt_filter = (TextView)findViewById(R.id.txt_filter) ;
		layout_filter = (LinearLayout)findViewById(R.id.layout_filter) ; 
		iv_filter_icon = (ImageView)findViewById(R.id.iv_filter_icon) ;
		
		activeListView = (ListView)findViewById(R.id.lv_activelist) ; 
		title_tv = (TextView)findViewById(R.id.tv_title) ;
		swiperefresh = (SwipeRefreshLayout)this.findViewById(R.id.swipe_container) ;

		iv_slidemenu = (ImageView)this.findViewById(R.id.iv_slidemenu) ; 
		
		
		databaseController = DatabaseControler.getInstance() ;
		
		workingList = null ;
		// Cached list rows are shown before any network reply. The second argument matches
		// deleteAllActive: 0 for list rows, 1 for banner rows.
		workingList = databaseController.getClubActive(0, 0, pagesize) ;
		
		topList = null ;
		topList = databaseController.getClubActive(0, 1, 10) ;
		
		iv_slidemenu.setVisibility(View.VISIBLE);
		
		if(workingList == null){
			workingList = new ArrayList<ClubActive>() ; 
		}
		
		layout_filter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The filter dialog is refused while either request is running, so a filter change
				// cannot overlap an in-flight reply.
				if(isrefreshing == true || isheaderrefreshing == true){
					Toast.makeText(ActivityActiveList.this, "正在获取数据，请稍候", Toast.LENGTH_SHORT).show() ;
				}else{
					createFilterDialog();
				}
			}
		});
		
		swiperefresh.setOnRefreshListener(new myOnRefreshListern());
		iv_slidemenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ActivityMain)getParent()).showMenu();
			}
		});
		// Created on the UI thread, so every view update from the request callbacks goes through
		// these cases.
		mhandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The footer is rebuilt before the adapter gets the new rows. Auto-scroll starts
				// only when there is more than one banner entry.
				case DATA_CHANGE:	
					if(more_bar != null){
						more_bar.setVisibility(View.GONE);
					}
					changeMoreBar();
					myadapter.setActivelist(workingList);
					if(topList.size() > 1){
						viewBanner.startAutoScroll();
					}
					if(progressDialog != null){
						progressDialog.dismiss() ;
						progressDialog = null ;
					}
					isrefreshing = false ;
					break ;
				case NO_NEW_DATA:
					if(more_bar != null){
						more_bar.setVisibility(View.GONE);
					}
					if(progressDialog != null){
						progressDialog.dismiss() ;
						progressDialog = null ;
					}
					
					Toast.makeText(ActivityActiveList.this, "没有更多的活动了", Toast.LENGTH_SHORT).show() ;
					isrefreshing = false ;
					break ;
				case ERROR:
					if(more_bar != null){
						more_bar.setVisibility(View.GONE);
					}
					if(progressDialog != null){
						progressDialog.dismiss() ;
						progressDialog = null ;
					}
					Toast.makeText(ActivityActiveList.this, "数据获取失败,请检查网络连接", Toast.LENGTH_SHORT).show() ;
					isrefreshing = false ;
					break ;
				// A banner reply, good or bad, always chains into a full list reload with maxid 0.
				// So a refresh in "all" mode loads the banner first and the list second.
				case TOP_DATA : 
					
					if(topList.size() != 0){
						if(headerHide == false){
							viewBanner.setVisibility(View.VISIBLE);
							layout_header.setVisibility(View.VISIBLE);
						}
						inittopview();
					}else{
						viewBanner.setVisibility(View.GONE);
						layout_header.setVisibility(View.GONE);
					}
					isheaderrefreshing = false ;
					getNewDataFromServer(0);
					break ;
				case TOP_ERROR : 
					viewBanner.setVisibility(View.GONE);
					layout_header.setVisibility(View.GONE);
					isheaderrefreshing = false ;
					getNewDataFromServer(0);
					break ;	
				// An empty full reload shows the empty footer and sets headerHide, so the banner
				// stays hidden until the next pull-to-refresh.
				case NO_DATA :
					if(more_bar != null){
						more_bar.setVisibility(View.GONE);
					}
					changeEmptyBar() ;
					headerHide = true ;
					myadapter.setActivelist(workingList) ;
					
					if(progressDialog != null){
						progressDialog.dismiss() ;
						progressDialog = null ;
					}
					isrefreshing = false ;
					
					break ;
				default:
					break;
				}
				// The spinner stops only when neither request is pending, which keeps it running
				// across the banner-then-list chain.
				if(isrefreshing == false && isheaderrefreshing == false){
					swiperefresh.setRefreshing(false); 
				}
				
			}
		};
		
		initHeader();
		
		if(MyApp.userInfo != null && MyApp.userInfo.getAuthToken() != null && !MyApp.userInfo.getAuthToken().equals("")){
			optionStr = MyApp.userInfo.getUid().toString() ; 
		}
		
		sp_option = context.getSharedPreferences(optionStr, Context.MODE_PRIVATE) ;
		
		// Defaults to 1, which shows the badge. An ACTION_HIDE_NEW_RED_POINT broadcast hides it
		// again.
		show_card_new = sp_option.getInt("show_card_new", 1) ;
		
		if(show_card_new == 1){
			bdg_new.setVisibility(View.VISIBLE);
		}else{
			bdg_new.setVisibility(View.GONE);
		}
		
		
	}
	
	private void initHeader(){
		// Drops a leftover empty footer before the header and adapter are set up.
		if(emptyview != null && activeListView != null){
			activeListView.removeFooterView(layout_noitem);
			emptyview = null ;
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.active_list_header2, null) ;
		viewBanner = (BannerView) v.findViewById(R.id.viewBanner);
		mviewpager = viewBanner.getmViewPager();
		layout_header = (RelativeLayout)v.findViewById(R.id.layout_active_header) ;
		
		// The header is added before setAdapter, as older ListView versions require. It takes list
		// position 0.
		activeListView.addHeaderView(v) ;
		
		myadapter = new ActiveListAdapter(this) ;
		myadapter.setActivelist(workingList) ;
		activeListView.setAdapter(myadapter);
		activeListView.setOnItemClickListener(new myOnItemClickListener());
		// Returns false so the ViewPager still receives the touch. Pull-to-refresh is only paused
		// during a drag and is enabled again on up or cancel.
		mviewpager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_MOVE:
			        // Keep pull-to-refresh from taking over while the banner is dragged.
			    	swiperefresh.setEnabled(false);
			        break;

			    case MotionEvent.ACTION_UP:
			    	swiperefresh.setEnabled(true);
			        break;
			    case MotionEvent.ACTION_CANCEL:
			    	swiperefresh.setEnabled(true);
					break;
				}
			    return false;
			}
		});
		// The cached banner entries are shown at once. The network reply later rebuilds them
		// through TOP_DATA.
		if(topList.size() != 0){
			if(headerHide == false){
				viewBanner.setVisibility(View.VISIBLE);
				layout_header.setVisibility(View.VISIBLE);
			}
			inittopview();
		}else{
			viewBanner.setVisibility(View.GONE);
			layout_header.setVisibility(View.GONE);
		}
		
		// Posted so that the spinner is switched on after the layout has been attached.
		swiperefresh.post(new Runnable() {
		    @Override public void run() {
		    	swiperefresh.setRefreshing(true); 
		    }
		});
		getTopDataFromServer();
	}
	
	private void getTopDataFromServer(){
		isheaderrefreshing = true ;
		
		// Asks for banner entries (type 1, the same value used for their cache).
		// isheaderrefreshing stays true until mhandler handles the reply.
		ElggControler.asyncGetActives("all", 0, 0, 0, null, 1, -1,  new RequestListener() {
			
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(TOP_ERROR);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					List<ClubActive> activeList = ElggResultHandle.getActiveListFromResult(response);
					// A non-empty reply replaces both the cached banner rows and topList. Walking
					// backwards while inserting at 0 keeps the server order: for [A,B,C] it
					// inserts C, then B, then A, giving [A,B,C]. An empty reply clears both, so
					// TOP_DATA hides the header.
					if(activeList.size()>0){
						databaseController.deleteAllActive(1);
						topList.clear();
						for (int i = activeList.size() - 1; i >= 0; i--){
							ClubActive active  = activeList.get(i) ;
							topList.add(0, active);
							databaseController.savedClubAtiveToDB(active) ;
						}
					}else{
						databaseController.deleteAllActive(1);
						topList.clear();
					}
					
					Message msg = new Message();
					msg.what = TOP_DATA ;
					mhandler.sendMessage(msg);
				}catch (BaseException e) {
					mhandler.sendEmptyMessage(TOP_ERROR);
				}
				
			}
		});
	}
	
	private void inittopview(){
		
		// Failed images fall back to a default drawable. Images are cached in memory and on disk
		// and decoded as RGB_565 to save memory.
		options = new DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.pic_default_top)
        .cacheInMemory(true)
	    .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		List<String> titles = new ArrayList<String>();
		for(int i = 0 ; i < topList.size() ; i++){
			titles.add(topList.get(i).getTitle()); 
		}
		ImagePageAdapter pa = new ImagePageAdapter(this, topList.size());
		pa.addImagePageAdapterListener(new ImagePageAdapter.ImagePageAdapterListener() {
			 @Override
			 public void dispalyImage(ImageView banner, int position) {
				 // Guards against topList having shrunk since the adapter was built with its size.
				 // Each page gets a click listener bound to the entry at that position.
				 if(position < topList.size()){
					 ImageLoader.getInstance().displayImage(MyApp.imageUrl + topList.get(position).getPic(), banner,options);
					 banner.setOnClickListener(new MyClickListener(topList.get(position)));
				 }
			 }
		});
		viewBanner.setBannerAdapter(pa,titles);
	}
	
	/**
	 * Opens the detail screen for a banner entry with position -1 and type "head". It uses
	 * startActivity rather than startActivityForResult, so no join count comes back.
	 */
	private class MyClickListener implements View.OnClickListener{
		ClubActive clubact ;
		public MyClickListener(ClubActive act){
			clubact = act ;
		}
	
		@Override
		public void onClick(View v) {
			if(isheaderrefreshing == true){
				Toast.makeText(ActivityActiveList.this, "正在获取数据，请稍候", Toast.LENGTH_SHORT).show() ;
			}else{
				Intent intent = new Intent(ActivityActiveList.this ,ActivityActiveDetail.class) ;            
				intent.putExtra("ACTIVE", clubact);
				intent.putExtra("position", -1) ;
				intent.putExtra("type", "head") ;
				startActivity(intent); 
			}
		
		}
	
	}
	
	
	
	private class MyBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the hide-badge broadcast changes the screen.
			if(intent.getAction().equals(MyApp.ACTION_GOT_RESULT)){
				
			}else if(intent.getAction().equals(MyApp.ACTION_HIDE_NEW_RED_POINT)){
				bdg_new.setVisibility(View.GONE);
			}
		}
	}
	private void initFooter(){
		// The footer is inflated and attached only once. Setting footerview to null elsewhere lets
		// it be rebuilt.
		if(footerview == null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			footerview = inflater.inflate(R.layout.active_list_footer, null) ;
			more_layout = (LinearLayout)footerview.findViewById(R.id.more_layout) ;
			more_bar = (ProgressBar)footerview.findViewById(R.id.more_bar) ;
			
			more_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(isrefreshing == true){
						Toast.makeText(ActivityActiveList.this, "正在获取数据", Toast.LENGTH_SHORT).show() ;
					}else{
						// Loads the page after lastActiveGuid. Once workingList holds 200 rows,
						// further clicks are ignored.
						if(lastActiveGuid != 0 && more_bar != null){
							if(workingList != null && workingList.size() < 200){
								more_bar.setVisibility(View.VISIBLE);
								getNewDataFromServer(lastActiveGuid);
							}
						}	
					}
				}
			});
			
			activeListView.addFooterView(footerview) ;
		}
	}

	public void getNewDataFromServer(int maxid){
		isrefreshing = true ;
		int topType  ;
		// A filtered request sends topType 2, an unfiltered one sends 0. filtertype goes along as
		// the request's filter.
		if(filtertype > 0){
			topType = 2 ;
		}else{
			topType = 0 ;
		}
		ElggControler.asyncGetActives("all", pagesize, 0, maxid, null, topType, filtertype,  new RequestListener() {
					
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					ArrayList<ClubActive> activeList = ElggResultHandle.getActiveListFromResult(response);
					if(activeList.size()>0){
						// A non-zero maxid means "load more". Rows are appended, and each is saved
						// only if its guid is not already in the database.
						if(maxid != 0){
							for (int i = 0; i < activeList.size(); i++){
								ClubActive act = activeList.get(i);
								if(!databaseController.isActiveInDB(activeList.get(i).getGuid())){
									databaseController.savedClubAtiveToDB(act);
								}
								workingList.add(workingList.size(), act);	
							}
						}else{
							
							// An unfiltered reload replaces both the cached list and workingList.
							// Filtered rows replace workingList only, so the cache keeps the
							// unfiltered list.
							if(filtertype == 0){
								databaseController.deleteAllActive(0);
								workingList.clear();
								for (int i = activeList.size() - 1; i >= 0; i--){
									ClubActive act = activeList.get(i);
									workingList.add(0, act);
									databaseController.savedClubAtiveToDB(act);
								}
							}else{
								workingList.clear();
								for (int i = activeList.size() - 1; i >= 0; i--){
									ClubActive act = activeList.get(i);
									workingList.add(0, act);
								}
							}
		
						} 
						mhandler.sendEmptyMessage(DATA_CHANGE);
						// Records the guid of the last row as the next page cursor. After a 10-row
						// reload it is the 10th row's guid, which the footer then sends as maxid.
						if(workingList.size() > 0 ){
							lastActiveGuid = workingList.get(workingList.size() - 1).getGuid() ;	
						}
					}else{
						// An empty "load more" keeps the current rows. An empty reload clears
						// workingList and the type-0 cache, even when a filter is active, then
						// shows the empty view.
						if(maxid != 0){
							mhandler.sendEmptyMessage(NO_NEW_DATA);
						}else{
							databaseController.deleteAllActive(0);
							workingList.clear();
							mhandler.sendEmptyMessage(NO_DATA);
							
						}
					}
				} catch (BaseException e) {
					mhandler.sendEmptyMessage(ERROR);
				}
			}
		}) ;
		
	}
	
	private class myOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Ignored while a request is running. Position 0 is the header, so position 3 maps to
			// workingList.get(2).
			if(isrefreshing == false && isheaderrefreshing == false){
				if(workingList.size() > 0){
					if(position > 0 ){
						
						ClubActive clickactive = workingList.get(position - 1);
						
						Intent intent = new Intent(ActivityActiveList.this ,ActivityActiveDetail.class) ;            
						intent.putExtra("ACTIVE", clickactive);
						intent.putExtra("position", position) ;
						intent.putExtra("type", "list") ;
						// Request code 2 is matched in onActivityResult. The row is marked read
						// and saved so the adapter shows it as read.
						startActivityForResult(intent, 2) ;
						clickactive.setIsread(1);
						myadapter.setActivelist(workingList) ;
						databaseController.updateClubActiveState(clickactive) ;
					}
				}
			}
		}
	}	
	
	private class myOnRefreshListern implements SwipeRefreshLayout.OnRefreshListener{

		@Override
		public void onRefresh() {
			// Refused while either request is running. Otherwise a filtered view reloads just the
			// list, and "all" restarts the banner-then-list chain.
			if(isrefreshing == true){
				Toast.makeText(ActivityActiveList.this, "正在获取数据", Toast.LENGTH_SHORT).show() ;
			}else if(isheaderrefreshing == true){
				Toast.makeText(ActivityActiveList.this, "正在获取数据", Toast.LENGTH_SHORT).show() ;
			}else{
				headerHide = false ;
				if(filtertype > 0){
					getNewDataFromServer(0) ;
				}else{
					getTopDataFromServer() ;
				}
				
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Banner auto-scroll runs only while this screen is visible.
		viewBanner.startAutoScroll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		viewBanner.stopAutoScroll();
	}
	
	@Override
	public void onBackPressed() {
		
		// The exit check runs only when the parent's hideMenu() returns false.
		if(((ActivityMain)getParent()).hideMenu() == false){
			// The first press shows a toast and records the time. A second press within 2000 ms
			// falls through to the default back handling.
			if(System.currentTimeMillis() - exitTime > 2000){
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show() ;
		        exitTime = System.currentTimeMillis();
		    } else {
		         super.onBackPressed();
		    }
		}
	}
	
	@Override
	protected void onDestroy() {
		if(myBroadCastReceiver != null){
			this.unregisterReceiver(myBroadCastReceiver);
		}
		viewBanner.stopAutoScroll();
		super.onDestroy();
	}
	
	private void changeMoreBar(){
		if(workingList != null){
			if(emptyview != null && activeListView != null){
				activeListView.removeFooterView(layout_noitem);
				emptyview = null ;
			}
			// The footer appears only when the list holds at least a page of rows. For example, 7
			// rows with a page size of 10 means the server ran out, so no footer.
			if(workingList.size() >= pagesize){
				initFooter();
			}else{
				if(footerview != null && activeListView != null){
					activeListView.removeFooterView(more_layout);
					footerview = null ;
				}
			}
		}else{
			if(footerview != null && activeListView != null){
				activeListView.removeFooterView(more_layout);
				footerview = null ;
			}
		}
	}
	
	private void changeEmptyBar(){
		// An empty list swaps the "load more" footer for the empty view. A non-empty list removes
		// the empty view.
		if(workingList == null || workingList.size() == 0){
			if(footerview != null && activeListView != null){
				activeListView.removeFooterView(more_layout);
				footerview = null ;
			}
			initEmptyView();
		}else{
			if(emptyview != null && activeListView != null){
				activeListView.removeFooterView(layout_noitem);
				emptyview = null ;
			}
		}
	}
	
	private DatabaseControler databaseController ;
	
	private ImageView iv_filter_icon ;
	
    private void initEmptyView(){
		if(emptyview == null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			emptyview = inflater.inflate(R.layout.layout_empty, null);
			layout_noitem = (LinearLayout)emptyview.findViewById(R.id.layout_noitem)  ;
			txt_empty = (TextView)emptyview.findViewById(R.id.txt_empty) ;
			img_empty = (ImageView)emptyview.findViewById(R.id.img_empty) ;
			
			if(filtertype > 0){
				txt_empty.setText("没有此类活动");
			}else{
				txt_empty.setText("目前没有活动，敬请期待");
			}
			
			img_empty.setImageDrawable(getResources().getDrawable(R.drawable.pic_null_active));
			
			activeListView.addFooterView(emptyview); 
			
			// The empty view is sized to the refresh container's measured height, so it fills the
			// visible area below the hidden banner.
			int height = swiperefresh.getMeasuredHeight() ;
			
			if(workingList.size() == 0){
				viewBanner.setVisibility(View.GONE);
				layout_header.setVisibility(View.GONE);
			}
			
			layout_noitem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height)); 
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 comes from a row click. The returned position is that click's list
		// position, so pos - 1 is the row, and joinnum replaces its join count.
		if(requestCode == 2 && resultCode==RESULT_OK)
		{
			int pos = data.getIntExtra("position", 0) ;
			if(pos != -1 && pos <= workingList.size()){
				
				ClubActive clickactive = new ClubActive();
				clickactive = workingList.get(pos - 1) ;
				clickactive.setJoined_number(data.getIntExtra("joinnum", 0));
			}
			myadapter.setActivelist(workingList) ;
		}
		
	}

    
	private void createFilterDialog(){
		// The filter arrow points up while the dialog is open. The cancel listener points it down
		// again.
		iv_filter_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_up));
		
		ActiveFilterDialog afDialog = new ActiveFilterDialog(ActivityActiveList.this);
		afDialog.setCanceledOnTouchOutside(true);
    	afDialog.show();
    	int i1 = DisplayUtils.dip2px(this, 120) ;
    	int i2 = DisplayUtils.dip2px(this, 140) + 6 ;
    	Display display = getWindowManager().getDefaultDisplay();
    	int dwidth = display.getWidth();
    	int dheight = display.getHeight();
    	Window win = afDialog.getWindow();  
    	WindowManager.LayoutParams params = win.getAttributes();  
    	// Places the dialog at the top-right corner, 45 dp from the top.
    	params.gravity = Gravity.TOP|Gravity.RIGHT;//弹出框显示在右上角
    	params.y = DisplayUtils.dip2px(this, 45);  
    	win.setWindowAnimations(R.style.dialogWindowAnim);//动画效果  
    	win.setAttributes(params);  
    	
    	final TextView txt_all = afDialog.getTxt_all();
    	final TextView txt_notstart = afDialog.getTxt_notstart() ;
    	final TextView txt_start = afDialog.getTxt_start() ;
    	final TextView txt_end = afDialog.getTxt_end() ;
    	txt_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each option acts only when it differs from the current filter. The progress
				// dialog it opens is dismissed by mhandler. "All" restores the banner and restarts
				// the banner-then-list chain.
				if(filtertype != 0){
					progressDialog = ProgressDialog.show(ActivityActiveList.this, "", "读取中...", true , true);
					filtertype = 0 ;
				    
					viewBanner.setVisibility(View.VISIBLE);
					layout_header.setVisibility(View.VISIBLE);
			    	
			    	txt_filter.setText("筛选");
			    	getTopDataFromServer();
				}
				// cancel() is what fires the OnCancelListener that restores the arrow icon.
				afDialog.cancel();
				afDialog.dismiss() ;
			}
		});
    	
    	txt_notstart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The three status filters hide the banner and reload only the list from the first
				// page.
				if(filtertype != 1){
					progressDialog = ProgressDialog.show(ActivityActiveList.this, "", "读取中...", true , true);
					filtertype = 1 ;
					
			    	viewBanner.setVisibility(View.GONE);
			    	layout_header.setVisibility(View.GONE);
			    	
			    	txt_filter.setText("报名未开始");
			    	getNewDataFromServer(0);
				}
				afDialog.cancel();
				afDialog.dismiss() ;
			}
    		
    	});
		txt_start.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(filtertype!=2){
					progressDialog = ProgressDialog.show(ActivityActiveList.this, "", "读取中...", true , true);
					filtertype = 2 ;
					
			    	viewBanner.setVisibility(View.GONE);
			    	layout_header.setVisibility(View.GONE);
			    	
			    	txt_filter.setText("正在报名");
			    	getNewDataFromServer(0);
				}
				afDialog.cancel();
				afDialog.dismiss() ;
			}
    		
    	});
		txt_end.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(filtertype!=3){
					progressDialog = ProgressDialog.show(ActivityActiveList.this, "", "读取中...", true , true);
					filtertype = 3 ;
					
			    	viewBanner.setVisibility(View.GONE);
			    	layout_header.setVisibility(View.GONE);
			    	
			    	txt_filter.setText("报名截止");
			    	getNewDataFromServer(0);
				}
				afDialog.cancel();
				afDialog.dismiss() ;
			}
    		
    	});
		
		afDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				iv_filter_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_down));
			}
		});
		
	}
}
