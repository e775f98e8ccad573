/*
 * Shows one club post with its comments in a pull-to-refresh list, and lets the user comment,
 * reply, praise, share, copy or delete it. onCreate reads the post guid and reply extras, then
 * init wires the views, builds the header through addHeader and starts getSquareDetailFromServer.
 * Server callbacks fill the shared post, commList and lastCommId, then send a message code to
 * mhandler, which updates the header and adapter on the UI thread and clears isrefreshing. Pulling
 * up loads the next page after lastCommId, and a successful comment reloads the whole detail. An
 * emotion grid inserts bracketed tags into the input box.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.SquareCommentListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.ClubPostComment;
import com.galrazo.carclub.model.SquareMoreDialog;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.Emotions;
import com.galrazo.carclub.utils.FixGridView;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.TextAutoLink;
import com.galrazo.carclub.utils.UmengSocialShareUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.galrazo.carclub.view.XListView;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class ActivitySquareDetail extends Activity {
	/**
	 * Alias of this Activity for the anonymous listeners, adapters, toasts and dialogs below,
	 * where a plain this would refer to the inner class.
	 */
	private final Context context = this;

	private XListView lv_detail;
	private ImageButton ibtn_back, ibtn_more;
	// header view
	private RelativeLayout rl_userinfo, rl_praise;
	private ImageView iv_portrait, iv_praise, iv_pic;
	private FixGridView gv_pic;
	private TextView tv_nickname, tv_time, tv_content, tv_comm_num, tv_pra_num;
	private LinearLayout ll_content, ll_comment, ll_praise;
	private TextAutoLink textAutoLink;
	// bottom send comment
	private EditText etcontent;
	private ImageButton btnSend, btnEmotion;
	/**
	 * Nickname from the launching intent; onReplay uses it once to build the reply prefix.
	 */
	private String replyTo = null;
	
	// emotions
	private int[] emotion;
	/**
	 * Drawable resource ids from Emotions. A grid position indexes this array, and the id as a
	 * decimal string is the key into emotions_map.
	 */
	private GridView emotionView;
	private Emotions emotions;
	/**
	 * Filled on each emotion click by getEmotionsList_image, so it stays null until the first
	 * emotion is picked.
	 */
	private Map<String, String> emotions_map;

	// imageloader
	private ImageLoader imageLoader;
	/**
	 * imageOptions shows the active-content placeholder for post pictures, and imageOptions2 shows
	 * the plain placeholder for the avatar. Both cache in memory and on disk.
	 */
	private DisplayImageOptions imageOptions, imageOptions2;

	private ClubPost post;
	/**
	 * Post id from the guid extra, or -1 when the extra is absent. Every server request in this
	 * class sends it.
	 */
	private int guid;
	/**
	 * Id of the last entry in commList, which load-more sends as its cursor. It changes only when
	 * a response holds at least one comment.
	 */
	private int lastCommId;
	// share sdk
	private UMSocialService controller;

	/**
	 * Built while the Activity is created on the main thread, so runnables posted to it from
	 * request callbacks run on the UI thread.
	 */
	private Handler objHandler = new Handler();
	/**
	 * Number of comments asked for per load-more page.
	 */
	private static final int pagesize = 10;
	/**
	 * Comment rows shared with SquareCommentListAdapter. Request callbacks change it, and mhandler
	 * passes it to the adapter again after each load.
	 */
	private ArrayList<ClubPostComment> commList = new ArrayList<ClubPostComment>();
	private ProgressDialog progressDialog;
	private SquareCommentListAdapter adapter;
	private Boolean isrefreshing = false;
	private Handler mhandler;

	/**
	 * Message codes sent to mhandler: detail loaded, more comments loaded, request failed, no more
	 * comments, and post missing.
	 */
	private static final int GET_DETAIL = 1;
	private static final int GET_COMMENT = 2;
	private static final int ERROR = 3;
	private static final int NO_DATA = 4;
	private static final int NO_POST = 5;

	/**
	 * Length at which the text watcher warns, and the limit past which addEmotionImage no longer
	 * moves the cursor.
	 */
	private static final int MAX_TEXT_COUNT = 140;
	/**
	 * Set from the isreplay extra. onReplay uses it after the first detail load and then clears
	 * it, so later refreshes do not prefill the input again.
	 */
	private Boolean isReply = false;
	/**
	 * Blocks a second send while a comment request is in flight. Each outcome of sendComment
	 * resets it.
	 */
	private Boolean isSubmitting =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_square_detail);
		Intent intent = getIntent();
		guid = intent.getIntExtra("guid", -1);
		LogUtils.e("guid",guid+"||");
		isReply = intent.getBooleanExtra("isreplay", false);
		replyTo = intent.getStringExtra("replyto");
		init();
	}

	/**
	 * Registers myBroadCastReceiver for MyApp.ACTION_GOT_RESULT. onDestroy unregisters it only
	 * when this field has been set.
	 */
	private void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_GOT_RESULT);
		registerReceiver(myBroadCastReceiver, filter);
	}

	private MyBroadCastReceiver myBroadCastReceiver;

	private class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyApp.ACTION_GOT_RESULT)) {

			}
		}
	}

	/**
	 * Order matters here. The emotion array is read before its grid adapter is used, and mhandler
	 * and addHeader must exist before the first request, because GET_DETAIL writes to the header
	 * views and the adapter they create.
	 */
	private void init() {
		// init share sdk
		controller = UMServiceFactory.getUMSocialService("com.umeng.share",RequestType.SOCIAL);
		// init imageloader
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_default_active)
				.showImageForEmptyUri(R.drawable.pic_default_active)
				.showImageOnFail(R.drawable.pic_default_active)
				.cacheInMemory(true).cacheOnDisk(true).build();
		imageOptions2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_default)
				.showImageForEmptyUri(R.drawable.pic_default)
				.showImageOnFail(R.drawable.pic_default).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// init views
		ibtn_back = (ImageButton) findViewById(R.id.back_cnt);
		ibtn_more = (ImageButton) findViewById(R.id.bt_function);
		lv_detail = (XListView) findViewById(R.id.lv_squaredetail);
		// Turns on the pull-up footer that calls onLoadMore.
		lv_detail.setPullLoadEnable(true);
		btnSend = (ImageButton) findViewById(R.id.btn_send_or_change); //发送评论
		btnEmotion = (ImageButton) findViewById(R.id.btn_emotion);     //表情
		etcontent = (EditText) findViewById(R.id.et_content);          //输入框

		emotionView = (GridView) findViewById(R.id.emotion_view);
		emotions = new Emotions();
		emotion = emotions.emotion;
		GridAdapter gadapter = new GridAdapter(context);
		emotionView.setAdapter(gadapter);
		textAutoLink=new TextAutoLink();
		
		btnEmotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmotion();
			}
		});
		etcontent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (emotionView.getVisibility() == View.VISIBLE) {
					emotionView.setVisibility(View.GONE);
				}
				// Hides the emotion grid on any touch of the input and returns the Activity's
				// onTouchEvent result. When that result is false, the EditText still handles the
				// touch itself.
				return onTouchEvent(event);
			}
		});
		etcontent.addTextChangedListener(mTextWatcher);

		emotionView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The map is fetched again on every click before addEmotionImage reads
						// from it.
						emotions_map = emotions.getEmotionsList_image(); // 获取表情map
						addEmotionImage(position);
					}
				});
		// top bar click event
		ibtn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ibtn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu acts on the loaded post, so it opens only once there is one.
				if (post != null) {
					createMoreDialog();
				}
			}
		});
		lv_detail.setOnItemClickListener(new myOnItemClickListener());
		//list view pull refresh, pull up
		lv_detail.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A pull-down reloads the detail and the first comment page, replacing commList
				// entirely.
				getSquareDetailFromServer();
			}
			@Override
			public void onLoadMore() {
				// A pull-up asks for the page after the last loaded comment, using lastCommId as
				// the cursor.
				getPostCommentFromServer(guid, lastCommId);
			}
		});

		lv_detail.setOnTouchListener(new View.OnTouchListener() {
			// 点击屏幕隐藏软键盘
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (ActivitySquareDetail.this.getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(ActivitySquareDetail.this
									.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (emotionView.getVisibility() == View.VISIBLE) {
					emotionView.setVisibility(View.GONE);
				}
				// Returns false so the list still scrolls and takes clicks after the keyboard and
				// the grid are hidden.
				return false;
			}
		});
		//send 
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isSubmitting){
					sendComment();
				}
			}
		});
		// handles the results of the server requests on the ui thread
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// update post detail with header and initial comment list
				case GET_DETAIL:
					// Fills the header from post before reloading the list. onReplay runs last, so
					// a reply prefill appears only once the data is shown.
					initPostData();
					adapter.setCommlist(commList);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// Every branch calls onLoad so the pull header and footer stop spinning
					// whatever the outcome.
					onLoad();
					isrefreshing = false;
					onReplay();
					break;
				// update comment list
				case GET_COMMENT:
					adapter.setCommlist(commList);
					if (progressDialog != null) {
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
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(context, "没有更多评论了", Toast.LENGTH_SHORT)
							.show();
					onLoad();
					isrefreshing = false;
					break;
				case NO_POST:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					onLoad();
					Toast.makeText(context, "招贴不存在", Toast.LENGTH_SHORT).show();
					isrefreshing = false;
					break;
				}
			}
		};
		addHeader();
		// Cancelable progress dialog. Each handler branch dismisses it and sets the field to null,
		// so a later message does not dismiss it twice.
		progressDialog = ProgressDialog.show(context, "", "读取中...", true, true);
		getSquareDetailFromServer();
	}
	private void onReplay() {
		// Prefills the input with a reply prefix and puts the cursor after it. The fixed text is
		// three characters before the name and one after, so a three-character name puts the
		// cursor at 7. The keyboard toggle is delayed by 1500 ms through objHandler, and isReply
		// is cleared so later refreshes leave the input alone.
		if (isReply) {
			String replyStr = "回复 " + replyTo + "：";
			etcontent.requestFocus();
			etcontent.setText(replyStr);
			Editable editable = etcontent.getText();
			Selection.setSelection(editable, replyStr.length());
			objHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 1500);
			isReply = false;
		}
	}
	/**
	 * 发送评论
	 */
	private void sendComment(){
		// Skipped entirely while a detail or comment load is running. Otherwise it sends the raw
		// input text, including any reply prefix and bracketed emotion tags.
		if(!isrefreshing){
			isSubmitting=true;
			String text=etcontent.getText().toString();
			ElggControler.asyncPostComment(guid, text, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					Toast.makeText(context, "发送失败，请重试", Toast.LENGTH_SHORT).show();
					isSubmitting=false;
				}
				@Override
				public void onComplete(String response) {
					try {
						// analysisNormalResult reduces the response to a success flag and throws
						// BaseException for server-side errors, such as ILLEGAL_WORD when the
						// wording is rejected.
						Boolean success=ElggResultHandle.analysisNormalResult(response);
						if(success){
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "评论成功！", Toast.LENGTH_SHORT).show();
									if (getCurrentFocus() != null) {
										((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
												.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
									if (emotionView.getVisibility() == View.VISIBLE) {
										emotionView.setVisibility(View.GONE);
									}
									// Clears the input and reloads the whole detail, so the new
									// comment appears in a fresh first page and lastCommId moves
									// to that page's last comment.
									etcontent.setText("");
									progressDialog=ProgressDialog.show(context, "", "读取中...",true,true);
									getSquareDetailFromServer();
									isSubmitting=false;
								}
							});
						}else{
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context.getApplicationContext(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
									isSubmitting=false;
								}
							});
						}
					} catch (BaseException e) {
						switch(e.getStatusCode()){
							case ElggException.ILLEGAL_WORD:
								objHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "评论中包含非法字符，请修改后重试", Toast.LENGTH_SHORT).show();
										isSubmitting=false;
									}
								});
								break;
							default:
								Toast.makeText(context, "发送失败，请重试", Toast.LENGTH_SHORT).show();
								isSubmitting=false;
								break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * initial post data
	 */
	private void initPostData() {
		// init user info
		tv_nickname.setText(post.getNickname());
		imageLoader.displayImage(post.getAvatar(), iv_portrait, imageOptions2);
		// time_created is in seconds. Multiplying by 1000L does the arithmetic in long, so
		// 1500000000 becomes 1500000000000 milliseconds without int overflow.
		tv_time.setText(DateTimeUtils.getTime(post.getTime_created() * 1000L,
				"yyyy-MM-dd HH:mm"));
		// init post description and picture
		textAutoLink.addEmotionSpanForTextView(context,
				post.getDescription(), tv_content);
		tv_comm_num
				.setText(StringUtils.getForamttedScoreNumber(post
						.getComment_count()));
		tv_pra_num
				.setText(StringUtils.getForamttedScoreNumber(post
						.getRecommend_count()));

		// getPic decides whether pictures exist, but the count comes from getPic_small split on
		// ';'. For example, "a.jpg;b.jpg;" gives two entries, because String.split drops trailing
		// empty strings. One entry shows the medium picture full width, and more than one fills
		// the grid with thumbnails.
		if (!TextUtils.isEmpty(post.getPic())) {
			List<String> list_pic = new ArrayList<String>();
			String[] piclist = post.getPic_small().split(";");
			for (int i = 0; i < piclist.length; i++) {
				list_pic.add(piclist[i]);
			}
			
			// if has just one picture ,show big image
			if (list_pic.size() == 1) {
				// Final so the click listener can capture the URL it opens in the gallery.
				final String midpic = post.getPic_medium();
				iv_pic.setVisibility(View.VISIBLE);
				gv_pic.setVisibility(View.GONE);
				imageLoader.displayImage(midpic, iv_pic, imageOptions);
				iv_pic.setOnClickListener(new View.OnClickListener() {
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
			}
			//display all picture in grid view
			 else {
				List<String> list_opic = new ArrayList<String>();
				String[] piclisto = post.getPic().split(";");
				for (int i = 0; i < piclisto.length; i++) {
					list_opic.add(piclisto[i]);
				}
				iv_pic.setVisibility(View.GONE);
				gv_pic.setVisibility(View.VISIBLE);
				// A local adapter for the picture grid; it shadows the comment adapter field.
				ImgGridAdapter adapter = new ImgGridAdapter(context);
				// Small URLs are displayed, and the full URLs from getPic go to the gallery. Both
				// are split the same way so that indexes line up.
				adapter.setList(list_pic);
				adapter.setOriList(list_opic);
				gv_pic.setAdapter(adapter);
			}
		} else {
			iv_pic.setVisibility(View.GONE);
			gv_pic.setVisibility(View.GONE);
		}
	}

	private void onLoad() {
		// Stops both the pull-down and pull-up states and stamps the current time as the last
		// refresh.
		lv_detail.stopRefresh();
		lv_detail.stopLoadMore();
		lv_detail.setRefreshTime(DateTimeUtils.now());
	}

	// add the details of post
	private void addHeader() {
		// Creates the header views that initPostData fills, and the comment adapter over commList.
		// It must run before any GET_DETAIL message reaches mhandler.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.square_detail_header, null);
		rl_userinfo = (RelativeLayout) headerView
				.findViewById(R.id.rl_userinfo);
		iv_portrait = (ImageView) headerView.findViewById(R.id.iv_portrait);
		tv_nickname = (TextView) headerView.findViewById(R.id.tv_nickname);
		tv_time = (TextView) headerView.findViewById(R.id.tv_time);
		rl_praise = (RelativeLayout) headerView.findViewById(R.id.rl_praise);
		iv_praise = (ImageView) headerView.findViewById(R.id.iv_praise);
		ll_content = (LinearLayout) headerView.findViewById(R.id.ll_content);
		tv_content = (TextView) headerView.findViewById(R.id.tv_content);
		iv_pic = (ImageView) headerView.findViewById(R.id.iv_content_pic);
		gv_pic = (FixGridView) headerView.findViewById(R.id.gv_content_pic);
		ll_comment = (LinearLayout) headerView.findViewById(R.id.ll_comment);
		ll_praise = (LinearLayout) headerView.findViewById(R.id.ll_praise);
		tv_comm_num = (TextView) headerView.findViewById(R.id.tv_comm_num);
		tv_pra_num = (TextView) headerView.findViewById(R.id.tv_pra_num);
		lv_detail.addHeaderView(headerView);
		adapter = new SquareCommentListAdapter(this);
		adapter.setCommlist(commList);
		lv_detail.setAdapter(adapter);

		rl_praise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPraise();
			}
		});
	}

	private void addPraise() {
		// Ignored during a load. The parsed bundle's success value selects the branch: 1 counts
		// the praise and recommendcount holds the new total shown in the header, -1 means the user
		// has already praised the post, and any other value is a failure.
		if (!isrefreshing) {
			ElggControler.asyncPostPraise(guid, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					Toast.makeText(context, "失败了，再赞一次吧", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onComplete(String response) {
					try {
						final Bundle bundle = ElggResultHandle
								.analysisPraiseResult(response);
						int success = bundle.getInt("success");
						if (success == 1) {
							//赞成功
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "赞 + 1",Toast.LENGTH_SHORT).show();
									tv_pra_num.setText(""+ bundle.getInt("recommendcount"));
								}
							});
						}else if (success == -1) {
							//已经赞过了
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
						switch (e.getStatusCode()) {
							case ElggException.NO_SUCH_ID:
								objHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "该招贴不存在",Toast.LENGTH_SHORT).show();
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
	}

	/**
	 * 载入广场招贴详情
	 */
	private void getSquareDetailFromServer() {
		// isrefreshing allows one detail or comment request at a time. Every handler branch resets
		// it. While it is set, sending, praising and deleting are also skipped.
		if (!isrefreshing) {
			isrefreshing = true;
			ElggControler.asyncGetPostDetail(guid, new RequestListener(){
				@Override
				public void onError(BaseException e) {
					mhandler.sendEmptyMessage(ERROR);
				}
				@Override
				public void onComplete(String response) {
					try {
						// The result Bundle carries the post under "post" and the first comments
						// under "comm". A null post sends NO_POST. Any exception, including a
						// missing comment list, sends ERROR.
						Bundle bundle = ElggResultHandle.getPostDetailFromResult(response);
						ClubPost cpost = bundle.getParcelable("post");
						ArrayList<ClubPostComment> list = bundle.getParcelableArrayList("comm");
						if (cpost != null) {
							// post, commList and lastCommId are replaced on the callback side
							// before GET_DETAIL is sent, so the handler finds them already filled.
							post = cpost;
							if (list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
								}
								commList.clear();
								commList.addAll(list);
								// The cursor is the final element's id, so comments with ids 41,
								// 40, 39 leave lastCommId at 39.
								lastCommId = commList.get(commList.size()-1).getCommid();
							}else{
								commList.clear();
							}
							mhandler.sendEmptyMessage(GET_DETAIL);
						}else{
							mhandler.sendEmptyMessage(NO_POST);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mhandler.sendEmptyMessage(ERROR);
					}
				}
			});
		}
	}
	/**
	 * 载入新的评论
	 * @param guid 招贴id
	 * @param lastid 已有评论列表中最后一个评论的id
	 */
	private void getPostCommentFromServer(int guid, int lastid) {
		if (!isrefreshing) {
			isrefreshing = true;
			// Reads the signed-in user's uid from MyApp.userInfo for the comment request.
			String uid=MyApp.userInfo.getUser().getUid();
			ElggControler.asyncGetPostComments(1, guid, pagesize, uid, lastid,
					0, 0, new RequestListener() {
						@Override
						public void onError(BaseException e) {
							mhandler.sendEmptyMessage(ERROR);
						}

						@Override
						public void onComplete(String response) {
							try {
								ArrayList<ClubPostComment> list = ElggResultHandle
										.getPostCommentListFromResult(response);
								// New comments are appended at the end of commList. An empty page
								// sends NO_DATA and leaves lastCommId unchanged, so the next pull
								// asks from the same cursor.
								if (list.size() > 0) {
									for (int i = 0; i < list.size(); i++) {
										ClubPostComment comm = list.get(i);
										commList.add(commList.size(), comm);
									}
									mhandler.sendEmptyMessage(GET_COMMENT);
									lastCommId = commList.get(commList.size()-1).getCommid();
								} else {
									mhandler.sendEmptyMessage(NO_DATA);
								}
							} catch (Exception e) {
								mhandler.sendEmptyMessage(ERROR);
							}
						}
					});
		}
	}

	/**
	 * back button event
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * more button event
	 */
	private void createMoreDialog() {
		// Shows the menu pinned top-right, 45 dp below the top of the window. It offers share and
		// copy, plus a delete entry only for the post's author.
		final SquareMoreDialog moreDialog = new SquareMoreDialog(this);
		moreDialog.setCanceledOnTouchOutside(true);
		moreDialog.show();
		DisplayUtils.dip2px(this, 120.0f);
		int popupWidth = DisplayUtils.dip2px(this, 140.0f) + 6;
		Display display = getWindowManager().getDefaultDisplay();
		display.getWidth();
		display.getHeight();

		Window win = moreDialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.y = DisplayUtils.dip2px(this, 45.0f);
		win.setWindowAnimations(R.style.dialogWindowAnim);
		win.setAttributes(params);
		TextView txt_share = moreDialog.getTxt_share(), txt_copy = moreDialog
				.getTxt_copy(), txt_delete = moreDialog.getTxt_delete();
		View view_line = moreDialog.getView02();

		// The uid comparison ignores case. When the viewer is not the author, both the delete
		// entry and its divider line are hidden.
		if (!MyApp.userInfo.getUser().getUid().equalsIgnoreCase(post.getUid())) {
			txt_delete.setVisibility(View.GONE);
			view_line.setVisibility(View.GONE);
		} else {
			txt_delete.setVisibility(View.VISIBLE);
			view_line.setVisibility(View.VISIBLE);
		}

		txt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String share_text = post.getDescription();
				String pic_urls = post.getPic_medium();
				String pic_url ;
				// Shares the first medium picture; for "m1.jpg;m2.jpg" that is "m1.jpg". Without
				// pictures it falls back to the medium-size version of the author's avatar.
				if (!TextUtils.isEmpty(pic_urls)) {
					pic_url=pic_urls.split(";")[0];
				}else {
					pic_url=StringUtils.getMediumAvator(post.getAvatar());
				}
				UmengSocialShareUtils umShare = new UmengSocialShareUtils(
						ActivitySquareDetail.this, share_text, share_text,pic_url, post.getSharelink());
				umShare.startShare();
				moreDialog.cancel();
				moreDialog.dismiss();
			}
		});
		txt_copy.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				String str = post.getDescription();
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Copies the post description as plain text with no label.
				ClipData clipData = ClipData.newPlainText(null, str);
				clipboardManager.setPrimaryClip(clipData);
				Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				moreDialog.cancel();
				moreDialog.dismiss();
			}

		});
		txt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreDialog.cancel();
				moreDialog.dismiss();
				// Deleting needs confirmation. Only the positive button calls deletePost, and the
				// negative button just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("是否删除该招贴？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deletePost();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});
	}
	/**
	 * 删除招贴
	 */
	private void deletePost(){
		// Skipped during a load. On success it broadcasts MyApp.ACTION_NEW_POST to other receivers
		// and closes this screen.
		if(!isrefreshing){
			ElggControler.asyncPostDelete(guid, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					Toast.makeText(context, "删除失败，请重试", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onComplete(String response) {
					try {
						Boolean success=ElggResultHandle.analysisNormalResult(response);	
						if(success){
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
									sendBroadcast(new Intent(MyApp.ACTION_NEW_POST));
									finish();
								}
							});
						}else{
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context.getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (BaseException e) {
						switch(e.getStatusCode()){
						case ElggException.NO_SUCH_ID:
							objHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "招贴不存在", Toast.LENGTH_SHORT).show();
								}
							});
							break;
						}
					}
				}
			});
		}
	}

	private void addEmotion() {
		// Toggles the emotion grid. When opening it, the soft keyboard is hidden first.
		if (emotionView.getVisibility() != View.VISIBLE) {
			if (ActivitySquareDetail.this.getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(ActivitySquareDetail.this
								.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			emotionView.setVisibility(View.VISIBLE);
		} else {
			emotionView.setVisibility(View.GONE);
		}
	}

	public void addEmotionImage(int position) {
		// The drawable's bounds are set to its intrinsic size.
		Drawable drawable = getResources().getDrawable(emotion[position]);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		// emotions_map is keyed by the resource id written as a decimal string.
		String text = emotions_map.get(emotion[position] + "");
		int currentPosition = etcontent.getSelectionStart();
		String add = "[" + text + "]";
		String front = etcontent.getText().toString().substring(0,currentPosition);
		String behind = etcontent.getText().toString().substring(currentPosition,etcontent.getText().toString().length());
		String content = front + add + behind;
		// Splices the tag in at the cursor and renders the whole text again through
		// addEmotionSpan, which rewrites etcontent. For text "hi", cursor 2 and tag name "x", the
		// result is "hi[x]".
		textAutoLink.addEmotionSpan(this,content, etcontent);
		Editable editable = etcontent.getText();
		// The cursor moves to just after the tag only while that spot stays within MAX_TEXT_COUNT;
		// in the example above it lands at 2 + 3 = 5.
		if((currentPosition+add.length())<=MAX_TEXT_COUNT){
			Selection.setSelection(editable,add.length()+currentPosition);
		}
	}

	/**
	 * Grid of thumbnails for a post with several pictures. list holds the small URLs shown, and
	 * orilist holds the full URLs sent to the gallery along with the tapped position, so the two
	 * lists must match index by index.
	 */
	class ImgGridAdapter extends BaseAdapter {
		private List<String> list = new ArrayList<String>();
		private List<String> orilist = new ArrayList<String>();

		/**
		 * Ignores its argument; views are built with the outer Activity's context.
		 */
		public ImgGridAdapter(Context context) {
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
			ImageView imageView = null;
			// Recycled cells are reused and only reloaded, so each new cell's 80 dp square size is
			// set once.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0, 0, 0, 0);
				imageView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtils
						.dip2px(context, 80), DisplayUtils.dip2px(context, 80)));
			} else {
				imageView = (ImageView) convertView;
			}

			imageLoader.displayImage(list.get(position), imageView,
					imageOptions);
			// The listener is bound again on every call, so a recycled cell opens the gallery at
			// its current position.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ActivityGalleryView.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("single_img", false);
					bundle.putStringArrayList("ImaList",
							(ArrayList<String>) orilist);
					intent.putExtra("bundle", bundle);
					intent.putExtra("position", position);
					context.startActivity(intent);
				}
			});
			return imageView;
		}
	}

	/**
	 * gridview adapter
	 */
	private class GridAdapter extends BaseAdapter {
		/**
		 * One 25 dp cell per emotion resource. The cell position is the index that addEmotionImage
		 * reads from the emotion array.
		 */
		public GridAdapter(Context context) {
		}

		public int getCount() {
			return emotion.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtils
						.dip2px(context, 25), DisplayUtils.dip2px(context, 25)));
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setBackgroundResource(emotion[position]);
			return imageView;
		}
	}

	/**
	 * 监听字数限制
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			temp = s;
			if (temp.length() >= MAX_TEXT_COUNT) {
				Toast.makeText(ActivitySquareDetail.this, R.string.input_word_limit,Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * start a reply to the clicked comment
	 */
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Acts only while the input is empty, so a draft already being typed is never
			// overwritten.
			if (TextUtils.isEmpty(etcontent.getText().toString())) {
				// Subtracting 2 maps a click at position 2 to commList index 0. Positions 0 and 1
				// give a negative index and are ignored.
				int pos = position - 2;
				if (pos >= 0) {
					String replyStr = "回复 "+ commList.get(pos).getNickname() + "：";
					etcontent.requestFocus();
					etcontent.setText(replyStr);
					Editable editable = etcontent.getText();
					Selection.setSelection(editable, replyStr.length());
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the share SDK's SSO handler for that request code, so
		// authorization started during sharing can finish. Codes with no handler are ignored.
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters only if onRegist has created the receiver.
		if (myBroadCastReceiver != null)
			unregisterReceiver(myBroadCastReceiver);
		super.onDestroy();
	}
}
