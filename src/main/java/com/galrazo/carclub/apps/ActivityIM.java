/*
 * Runs a one-to-one chat screen with MyApp.radioHost as the peer. It pages stored messages out of
 * the local database into a ChatAdapter, lets the user type text with bracketed emotion names, and
 * lets them pick or take a photo. Messages go out through the shared MQTTClient. Each outgoing
 * message is saved to the database first with a send state: the code stores 2 before the outcome
 * is known, 0 when sending succeeds and 1 when it fails. The send callback then rewrites that
 * state and reloads the list from the database. Pictures are compressed into a cache folder and
 * uploaded by HttpTransfer, whose result reaches HandlerPic before the message is sent, and a
 * broadcast receiver reloads the list when a message arrives.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.ChatAdapter;
import com.galrazo.carclub.core.GlobalNotificationControler;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.SwipeBackActivity;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.model.ChatEntity;
import com.galrazo.carclub.model.Contacts;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.IMContent;
import com.galrazo.carclub.mqtt.MQTTClient;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.Emotions;
import com.galrazo.carclub.utils.FileUtils;
import com.galrazo.carclub.utils.StringUtils;
import com.galrazo.carclub.utils.TextAutoLink;
import com.galrazo.carclub.utils.net.CheckNetWork;
import com.galrazo.carclub.utils.net.HttpTransfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类功能描述：实现聊天功能画面
 */
public class ActivityIM extends SwipeBackActivity {
	
    private static final String TAG = ActivityIM.class.getCanonicalName();
	//消息类型是微信聊天
	public static final int TYPE_IM = 0;
	//缩放
	public static final int PHOTOZOOM = 2; 
	//拍照
	public static final int PHOTOHRAPH = 1;
    /**
     * MIME filter handed to the gallery picker, so any image type can be chosen.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*"; 
	public static final int UNCONSTRAINED = -1;
	// 聊天ListView
	private ListView chatListView = null;
	// 聊天list
	private List<ChatEntity> chatList = null;
	// 聊天适配器
	private ChatAdapter chatAdapter = null;
	// 聊天内容
	private EditText etcontent;
	// 聊天窗口标题
	private TextView tvtitle;
	// 跳到ListView最后的Handler
	private Handler selecteHandler = new Handler();
	// 是否显示发送 或者 切换按钮
	private boolean isWrite = true;
	// 发送按钮显示标记
	private boolean isShowSendButton = true;
	// 是否正在刷新
	private boolean isRefreshing = false;
	// 仿微信刷新组件
	private SwipeRefreshLayout swiperefresh;
	/**
	 * Rows read on the first load and on each pull-to-refresh page. It is also the row count used
	 * by reloads after a new send, which read from offset 0 and so drop any older pages added by
	 * pulling down.
	 */
	public int pagesize = 20;
	// 伸缩框
	private GridView emotionView;
	// 发送类型切换按钮、表情按钮、发送按钮
	private ImageButton btnVoice, btnEmotion, btnSendOrChange, btnAdd;
	/**
	 * Width is handed to ChatAdapter; both are read from the display metrics on every initData.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	// 新建数据库操作类实例
	DatabaseControler databaseControler;
	// 对象的ID
	private String objectId;
	/**
	 * Passed to every database query and every sendMessage call; updateUnreadTag only counts
	 * unread rows when it equals TYPE_IM.
	 */
	private int imType = TYPE_IM;
	private String currentUser;
	private Contacts currentFriend;

	// 表情类
	private Emotions emotions;
	// 表情数组
	private int[] emotion;
	// 表情名称与ID 对应的map
	private Map<String, String> emotionsMap;
	// 文字链接
	private TextAutoLink textAutoLink;
	// 屏幕唤醒锁 暂停时释放锁,继续聊天界面时获取锁定. 保持系统运行
	private PowerManager.WakeLock mWakeLock;
	// 是否暂停 初始化为false
	private boolean isPause = false;
	private String Username;
	// 图片最大像素
	private int maxPixSize = 1280;
	// 内容解析类
	private ContentResolver resolver = null;
	// 图片完整路径
	public static File file;
	private int sendTimeout = 120; // 设置普通短信发送的超时时间
	
	/**
	 * Registered in onCreate before the login check and unregistered in onDestroy, so it exists
	 * even when initData never ran.
	 */
	private MyBroadCastReceiver myBroadCastReceiver;

	/**
	 * 设置输入框焦点、滚动到列表底部
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 gives the input box focus. A message with what 1 posts a
			// scroll to the last row onto selecteHandler. Any other value is ignored.
			switch (msg.what) {
			// 设置EditText获得焦点
			case 0:
				etcontent.setFocusableInTouchMode(true);
				etcontent.requestFocus();
				break;
			case 1:

				// Posting defers the scroll until work already queued on the main thread has run.
				// The null checks cover a list cleared by onDestroy.
				selecteHandler.post(new Runnable() {
					@Override
					public void run() {
						if (chatListView != null && chatList != null) {
							chatListView.setSelection(chatList.size() - 1);
						}
					}
				});

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_im);
		// The receiver is registered before the early returns below, so onDestroy always has one
		// to unregister.
		onRegist();
		initControl();
		// Without a logged-in user or a selected peer, no data or listeners are set up here.
		// onResume runs initData and initListener again whenever both are set.
		if (MyApp.userInfo == null) {
			return;
		}else if(MyApp.radioHost == null){
			return;
		}
		// initData must come first: the listeners read chatList, emotions, emotionsMap and
		// databaseControler, which it sets up.
		initData();
		initListener();
	}

	/**
	 * 取控件
	 */
	public void initControl() {

		tvtitle = (TextView) this.findViewById(R.id.tv_title);
		etcontent = (EditText) this.findViewById(R.id.et_content);
		chatListView = (ListView) this.findViewById(R.id.listview);
		swiperefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
		btnEmotion = (ImageButton) this.findViewById(R.id.btn_emotion);
		btnAdd = (ImageButton) this.findViewById(R.id.btn_add);
		btnSendOrChange = (ImageButton) this.findViewById(R.id.btn_send_or_change);
		emotionView = (GridView) this.findViewById(R.id.emotion_view);
	}

	/**
	 * 取数据
	 */
	public void initData() {
		
		
		
		// initData reads the peer and user from MyApp, loads the first page, clears unread counts
		// and attaches the adapter. It must run before any send, because objectId, currentUser and
		// databaseControler are only set here.
		databaseControler = DatabaseControler.getInstance();
		// 取出屏幕的宽，高
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		currentFriend = MyApp.radioHost;
		objectId = currentFriend.getUid();
		// Prefers the uid of the nested user object and falls back to the top-level uid when that
		// one is null.
		currentUser = MyApp.userInfo.getUser().getUid() != null ? MyApp.userInfo.getUser().getUid():MyApp.userInfo.getUid();
		// 对方用户昵称
		tvtitle.setText(currentFriend.getName());
				
		String friendId = currentFriend.getUid();
		String friendIconPath = currentFriend.getavator_url();
		// 表情加载
		emotions = new Emotions();
		emotion = emotions.emotion;
		// 注册表情按钮的点击事件
		GridAdapter adapter = new GridAdapter(this);
		emotionView.setAdapter(adapter);
		// 解析表情
		textAutoLink = new TextAutoLink();
		// The flag lives on MyApp, so updateDatabaseForSendType runs on the first initData only,
		// until something resets the flag.
		if (!MyApp.isAlreadyInitChatWeixin) {
			MyApp.isAlreadyInitChatWeixin = true;
			databaseControler.updateDatabaseForSendType();
		}
		// 取存在数据库中的聊天记录
		chatList = getChatEntitys(0, pagesize);
		// 清除当前消息类型同一用户的未读数
		updateUnreadTag();
		// 聊天画面ListView数据适配
		chatAdapter = new ChatAdapter(this, imType, friendId, friendIconPath,screenWidth);
		// 历史记录读取到Adapter中
		chatAdapter.setChatList(chatList);
		// 消息内容出事状态时滚动到最底部
		selecteHandler.post(new Runnable() {
			@Override
			public void run() {
				// The adapter is attached inside a posted task, together with the jump to the last
				// row, so both happen after the current layout pass is queued.
				chatListView.setAdapter(chatAdapter);
				if (chatList != null && chatList.size() > 0) {
					chatListView.setSelection(chatList.size() - 1);
				}
			}
		});
		// 延时后让EditText获得焦点
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 设置监听
	 */
	public void initListener() {		
		// Loads the next older page in the background. isRefreshing blocks a second load while one
		// is running. For example, with 20 rows shown, getBeginnum gives 20, so rows from offset
		// 20 onward are fetched. The older rows are placed in front of the current ones, and the
		// view is set at index size, 30 px from the top, so the row the user was reading stays
		// near the top.
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRefreshing) {
					isRefreshing = true;
					new AsyncTask<Object, Object, List<ChatEntity>>() {
						@Override
						protected List<ChatEntity> doInBackground(Object... params) {
							return getChatEntitys(getBeginnum(), pagesize);
						}
						@Override
						protected void onPostExecute(final List<ChatEntity> chats) {
							// A null or empty page means nothing older is left, and a list dropped
							// by onDestroy means the screen is gone, so only the spinner is stopped.
							if (chats != null && chats.size() > 0 && chatList != null) {
								final int size = chats.size();
								// The new page goes in front because pages further from offset 0
								// are older than the rows already shown.
								chats.addAll(chatList);
								chatList = chats;
								chatAdapter.setChatList(chatList);
								swiperefresh.setRefreshing(false);
								// 适配刷新后定位移动位置
								selecteHandler.post(new Runnable() {
									@Override
									public void run() {
										chatAdapter.notifyDataSetChanged();
										chatListView.setSelectionFromTop(size, 30);
									}
								});
							} else {
								swiperefresh.setRefreshing(false);
							}
							// The flag is cleared on both paths, so a failed or empty load does
							// not block later pulls.
							isRefreshing = false;
						}
					}.execute();
				}
			}
		});

		// 单击消息列表，隐藏弹出软键盘，隐藏表情按钮
		chatListView.setOnTouchListener(new OnTouchListener() {
			// Tapping the list hides the keyboard and the emotion grid; returning false leaves
			// scrolling and item clicks working.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(ActivityIM.this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (emotionView.getVisibility() == View.VISIBLE) {
					emotionView.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// On press the emotion grid is closed, so keyboard and grid are not open together. The
		// event then goes to the activity's onTouchEvent, whose result decides whether the box
		// consumes it.
		etcontent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (emotionView.getVisibility() == View.VISIBLE) {
						emotionView.setVisibility(View.GONE);
					}

				}
				return ActivityIM.this.onTouchEvent(event);
			}

		});

		// 发送和切换按钮
		btnSendOrChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Sending is refused up front when there is no client, no broker connection or no
		        // network; sendText repeats the same test itself.
		        if(MyApp.mClient == null|| !MyApp.mClient.checkIsConnect() || !CheckNetWork.isNetWorkAvailable(ActivityIM.this)){
		            Toast.makeText(ActivityIM.this, "网络或服务器异常，请检查或稍后再试", Toast.LENGTH_SHORT).show();
		            return;
		        }
		        if (isShowSendButton) {
		            String content = etcontent.getText().toString();
		            // Only an exactly empty string is skipped; text of spaces alone is still sent.
		            if (!content.equals("")) {
		                sendText(content);
		                etcontent.setText("");
		            }
		        }
			}
		});

		// 表情按钮
		btnEmotion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmotion();
			}
		});

		// 表情
		emotionView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The map is fetched again before every insert, because addEmotionImage reads it
				// and onDestroy clears it.
				emotionsMap = emotions.getEmotionsList_image();
				addEmotionImage(position);
			}
		});

		// 图库图片文件选择
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same connection and network test as the send button, applied before offering
				// either image source.
				if(MyApp.mClient == null|| !MyApp.mClient.checkIsConnect() || !CheckNetWork.isNetWorkAvailable(ActivityIM.this)){
					Toast.makeText(ActivityIM.this, "网络或服务器异常，请检查或稍后再试", Toast.LENGTH_SHORT).show();
					return;
					}
				CharSequence[] items = {
					"手机相册",
					"相机拍照"
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityIM.this);
				builder.setTitle("选择图片");
				builder.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						// Index 1 is the second item, the camera; any other choice opens the
						// gallery.
						if(which==1){
							String sdPath = Environment.getExternalStorageDirectory().toString();
							File path = new File(sdPath + "/CarClub/" + "MyCamera/");
							if (!path.exists()) {
								path.mkdirs();
							}
							// Stored in the static field, because onActivityResult reads this path
							// back for PHOTOHRAPH results. The name is the current time in
							// milliseconds.
							file = new File(path, System.currentTimeMillis() + ".jpg");
							Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							cameraintent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
							startActivityForResult(cameraintent, PHOTOHRAPH);
							resolver = getContentResolver();
						}else{
							// 图片库
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType(IMAGE_UNSPECIFIED);
							startActivityForResult(intent, PHOTOZOOM);
						}
					      }
					}).create();
					builder.show();
			}
		});
	}
	
	  // 发送消息.
	   private void sendText(String text){
	       // sendText saves the message before sending it, so the row exists with its own id even
	       // when sending fails.
	       if(currentUser == null) return;

	       // When offline, the row is saved with state 1 (failed) and the list is rebuilt from the
	       // database instead of being appended to.
	       if(MyApp.mClient == null || !MyApp.mClient.checkIsConnect() || !CheckNetWork.isNetWorkAvailable(this)){
	       //未连接服务器，直接发送失败
	           long createtime = System.currentTimeMillis();
	           final IM theSendIm = new IM(currentUser, objectId, createtime,true, 1, false,imType);

	           List<IMContent> imcontents = new ArrayList<IMContent>();
	           imcontents.add(new IMContent(0, text, "", "", "", 0,0,null));
	           theSendIm.setContent(imcontents);
	           long id = databaseControler.saveIMToDB(theSendIm, currentUser);

	           theSendIm.setId(id);
	           refreshChatListFromDB(pagesize);

	           return;
	       }

	       long createtime = System.currentTimeMillis();
	       // State 2 marks the row as in flight until the callback reports the outcome.
	       final IM theSendIm = new IM(currentUser, objectId, createtime,true, 2, false, imType);

	       List<IMContent> imcontents = new ArrayList<IMContent>();
	       imcontents.add(new IMContent(0, text, "", "", "", 0,0,null));
	       theSendIm.setContent(imcontents);
	       long id = databaseControler.saveIMToDB(theSendIm, currentUser);
	       theSendIm.setId(id);

	       // Appended in memory right away, so the message shows before the broker answers.
	       refreshChatList(currentUser, theSendIm, chatListView, chatAdapter);
	       MyApp.mClient.sendMessage(imType,theSendIm, new MQTTClient.SendCallback() {
	           @Override
	           public void load(boolean res) {
	           if(res){
	                   IMContent content = theSendIm.getContent().get(0);
	                   // Success sets state 0 and broadcasts ACTION_UPDATE_IM_TAG. Failure sets
	                   // state 1, and both paths then reload the first page.
	                   databaseControler.updateIMSendType(ActivityIM.this, id, 0);
	                   sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	               }
	               else{
	                   databaseControler.updateIMSendType(ActivityIM.this, id, 1);
	               }
	               refreshChatListFromDB(pagesize);
	           }
	       });
	   }

	   // 重新发送消息
	   public void resendText(final IM theSendIm){
	       // Offline, the stored state is left as it was and the list is only reloaded.
	       // getBeginnum keeps every loaded row: with 45 rows shown, 45 are read back.
	       if(MyApp.mClient == null || !MyApp.mClient.checkIsConnect() || !CheckNetWork.isNetWorkAvailable(this)){
	           //未连接服务器，直接发送失败
	           refreshChatListFromDB(getBeginnum());
	           return;
	       }
	       // The row goes back to state 2 before sending, and the reload shows it as in flight.
	       databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 2);
	       refreshChatListFromDB(getBeginnum());

	       MyApp.mClient.sendMessage(imType,theSendIm, new MQTTClient.SendCallback() {
	           @Override
	           public void load(boolean res) {
	               if(res){
	                   IMContent content = theSendIm.getContent().get(0);
	                   databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 0);
	                   sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	               }
	               else{
	                   databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 1);
	               }
	               // Reloading with getBeginnum rather than pagesize keeps older pages the user
	               // already pulled in.
	               refreshChatListFromDB(getBeginnum());
	           }
	       });
	   }
	/**
	 * 表情布局的显示与隐藏
	 */
	private void addEmotion() {
		// Toggles the grid. Opening it hides the keyboard first, so the two do not stack.
		if (emotionView.getVisibility() != View.VISIBLE) {

			if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(ActivityIM.this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			emotionView.setVisibility(View.VISIBLE);

			// 点表情 跳动到ListView最下方
			if (chatList != null && chatList.size() > 1) {
				selecteHandler.post(new Runnable() {
					@Override
					public void run() {
						chatListView.setSelection(chatList.size() - 1);
					}
				});
			}
		} else {
			emotionView.setVisibility(View.GONE);
		}

	}

	/**
	 * 适配器
	 */
	private class GridAdapter extends BaseAdapter {
		public GridAdapter(Context context) {
			super();
		}

		@Override
		public int getCount() {
			// One cell per drawable in the emotion array set in initData; opening the grid before
			// initData has run would find it unset.
			return emotion.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled cells are reused; new cells are 25 dp squares, converted to pixels by
			// DisplayUtils.
			if (convertView == null) {
				imageView = new ImageView(ActivityIM.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtils.dip2px(ActivityIM.this, 25), DisplayUtils.dip2px(ActivityIM.this, 25)));
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setBackgroundResource(emotion[position]);
			return imageView;
		}
	}

	/**
	 * 表情数据添加
	 * 
	 * @param position
	 */
	public void addEmotionImage(int position) {
		Drawable drawable = getResources().getDrawable(emotion[position]);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// 获取表情名称
		String text = emotionsMap.get(emotion[position] + "");
		int index = etcontent.getSelectionStart();
		//改变编辑框内容
		String con = etcontent.getText().toString();
		// The name is inserted in brackets at the cursor. For example, with "hi" and the cursor at
		// 2, a name "smile" gives "hi[smile]".
		String str = con.substring(0, index) + "[" + text + "]"+ con.substring(index, con.length());
		etcontent.setText(str);
		// 光标移到插入的表情之后
		Editable edit = etcontent.getText();
		// The cursor moves past the insert: in the example that is 5 + 2 brackets + 2 = 9.
		Selection.setSelection(edit, text.length() + 2+index);
		//表情显示
		textAutoLink.addEmotionSpan(this, str, etcontent);
	}

	//得到起始数
	public int getBeginnum(){
		// Returns the count of loaded rows, or 0 for a missing or empty list. This value is the
		// offset of the next older page and the row count for reloads that keep every page.
		int beginnum = 0;
		if (chatList != null && chatList.size() > 0) {
			beginnum = chatList.size();		
		}
		return beginnum;
	}
    
	/**
	 * 初始化Db并取数据 获取聊天数据
	 */
	private List<ChatEntity> getChatEntitys(int beginnum, int pagesize) {
		List<ChatEntity> list;
		if (objectId.equals(currentUser)) {
			list = databaseControler.getChatEntitys(imType,currentUser, currentUser, beginnum,pagesize);
		} else {
			list = databaseControler.getChatEntitys(imType,objectId, currentUser, beginnum,	pagesize);
		}
		return list;
	}

	/**
	 * 长按删除单条消息
	 */
	public void deleteIM(final long Imid) {
		// The count is taken before the delete and reloaded from offset 0. With 20 rows shown and
		// one deleted, 20 are read again, so the next older row, if any, fills the gap.
		if (this.getBeginnum() <= 1) {
			databaseControler.deleteIM(Imid);
			chatList = this.getChatEntitys(0, this.getBeginnum());
			if (chatAdapter != null) {
				chatAdapter.setChatList(chatList);// 更新视图
				chatAdapter.notifyDataSetChanged();
			}

			if (chatList != null && chatList.size() > 1) {
				chatListView.setSelection(chatList.size() - 1);
			}
		} else {
			databaseControler.deleteIM(Imid);
			chatList = this.getChatEntitys(0, this.getBeginnum());
			if (chatAdapter != null) {
				chatAdapter.setChatList(chatList);// 更新视图
				chatAdapter.notifyDataSetChanged();
			}
			if (chatList != null && chatList.size() > 1) {
				chatListView.setSelection(chatList.size() - 1);
			}
		}
	}

	/**
	 * 根据数据库信息刷新聊天列表
	 * 
	 * @param sum
	 */
	private void refreshChatListFromDB(int sum) {
		// Replaces chatList wholesale, so views that held the old list object must be given the
		// new one through setChatList.
		chatList = getChatEntitys(0, sum);
		chatAdapter.setChatList(chatList);
		chatAdapter.notifyDataSetChanged();
		if (chatList != null && chatList.size() > 1) {
			chatListView.setSelection(chatList.size() - 1);
		}
	}

	/**
	 * 将消息追加到聊天列表并刷新
	 */
	private static void refreshChatList(final String currentUser,
			final IM im, final ListView chatListView, final ChatAdapter chatAdapter) {
		
		// Converts the IM with currentUser as the viewpoint and appends it to the adapter's own
		// list. The Handler is bound to the calling thread's looper; both callers run on the main
		// thread.
		final ChatEntity chat = ChatEntity.IMToChatEnitity(im, currentUser);
		
		if (chatAdapter != null) {
			List<ChatEntity> chatList = chatAdapter.getChatList();
			if (chatList != null) {
				chatList.add(chat);
				new Handler().post(new Runnable() {
					public void run() {
						chatAdapter.notifyDataSetChanged();
						if (chatList.size() > 1 && chatListView != null) {
							chatListView.setSelection(chatList.size() - 1);
						}
					}
				});
			}
		}
	}

	/**
	 * 更新未读状态为已读
	 */
	private void updateUnreadTag() {
		// The database work runs off the main thread. Rows are marked read, the notification
		// cancelled and ACTION_UPDATE_IM_TAG broadcast only when the count is above zero.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Obtained here too, since this thread can run before initData has assigned the
				// field.
				if(databaseControler == null){
					databaseControler = DatabaseControler.getInstance();
				}
				int unreadCount = 0;
				//更新当前用户发给我的信息
				if (imType == TYPE_IM) {
					unreadCount = databaseControler.getIMNotRead(objectId, currentUser, currentUser);
				}
				
				if (unreadCount > 0) {
					//更新未读状态
					databaseControler.updateIMIsRead(objectId, currentUser, true);
					GlobalNotificationControler.getInstance().cancelIMNotification();
					sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
				}
			}
		}).start();
	}

	public void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		// Only the incoming-message action is listened for.
		filter.addAction(MyApp.ACTION_RECEIVEWEIXIN);
		registerReceiver(myBroadCastReceiver, filter);
	}

	@Override
	public void onBackPressed() {
		//获取返回按钮时
		if (emotionView.getVisibility() == View.VISIBLE) {
			emotionView.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume with a logged-in user rebuilds the data and listeners and takes a dim wake
		// lock that onPause releases.
		if(MyApp.userInfo != null && MyApp.radioHost != null && !MyApp.radioHost.equals("")){
			initData();
			initListener();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A dim screen lock is held while the chat is in front; onPause releases it and clears
			// the field.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WeiboSet");// 这些用来保持手机保持一定状态
			mWakeLock.acquire();
			// isPause is set by onPause, so after returning the first page is read again and
			// unread rows are cleared.
			if (isPause) {
				chatList = getChatEntitys(0, pagesize);
				if (chatAdapter != null) {
	            chatAdapter.setChatList(chatList);// 更新视图
	            chatAdapter.notifyDataSetChanged();
		          }
				isPause = false;
				// 清除当前消息类型同一用户的未读数
				updateUnreadTag();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released only when held, so a lock never taken, or already released, is not released
		// twice.
		if (mWakeLock != null && mWakeLock.isHeld() == true) {
			mWakeLock.release();
			mWakeLock = null;
		}
		isPause = true;
	} 
	@Override
	public void onDestroy() {
		// Unregistering here pairs with onRegist in onCreate, which always runs.
		if(myBroadCastReceiver != null){
			unregisterReceiver(myBroadCastReceiver);
		}
			if(chatAdapter != null){
				chatAdapter.release();
			}
		// chatList is nulled only when it had rows; pending refresh and scroll tasks check it for
		// null.
		if (chatList != null && !chatList.isEmpty()) {
			chatList.clear();
			chatList = null;
		}

		if (emotionsMap != null && !emotionsMap.isEmpty()) {
			emotionsMap.clear();
			emotionsMap = null;
		}
		super.onDestroy();
	}
	
	public void back(View v){
		this.onBackPressed();
	}

	   /**
	    * 相册选取，拍照
	    * 
	    */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent picdata) {
		// 回调成功
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap = null;
	       // 图片压缩处理
			String s_Path = null;
			Uri uriZoom;
	        switch (requestCode) {
	        case PHOTOHRAPH:
	             // The camera writes to the static file chosen when the dialog item was tapped.
	             s_Path = file.getPath();
	            break;
	        case PHOTOZOOM:
	            if (picdata != null) {
	                uriZoom = picdata.getData();
	                // The gallery returns a content URI, which FileUtils turns into a file path; a
	                // missing intent leaves the path null.
	                s_Path = FileUtils.getPath(this, uriZoom);
	            }

	            break;
	        default:
	            break;
	        }
	        if (StringUtils.notNullEmpty(s_Path)) {
	            try {
	                // Decoded within maxPixSize in both directions, 1280 by 1280 pixels.
	                bitmap = FileUtils.dealBitmap(true, s_Path,maxPixSize, maxPixSize);
	                ExifInterface exifInterface = new ExifInterface(s_Path);

	                // An orientation of -1 or any value other than the three rotations leaves
	                // angle at 0. For example, ORIENTATION_ROTATE_90 rotates the bitmap by 90
	                // degrees.
	                int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	                int angle = 0;
	                if (tag == ExifInterface.ORIENTATION_ROTATE_90) {
	                    angle = 90;
	                }
	                if (tag == ExifInterface.ORIENTATION_ROTATE_180) {
	                    angle = 180;
	                }
	                if (tag == ExifInterface.ORIENTATION_ROTATE_270) {
	                    angle = 270;
	                }
	                if (bitmap != null) {
	                    Matrix matrix = new Matrix();
	                    int w = bitmap.getWidth();
	                    int h = bitmap.getHeight();
	                    matrix.setRotate(angle);
	                    // A rotated and filtered copy replaces the decoded bitmap.
	                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	                }

	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // A bitmap that stays null, from a bad path or an IOException, ends in a read-failed
	        // toast instead of a send.
	        if (bitmap != null) {
	            sendPic(bitmap);
	        } else if (bitmap == null) {
	            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
	        }

		super.onActivityResult(requestCode, resultCode, picdata);
	}

	/**
	 * Receives the upload result on the looper of the thread that built it, which is the main
	 * thread in both callers. what 200 means the upload succeeded and carries a "ImgUrls" string
	 * array. Any other value marks the row failed. isResend picks the reload size: getBeginnum for
	 * a resend, pagesize for a new send.
	 */
	private class HandlerPic extends Handler {
	       private Boolean isResend;
	       private IM theSendIm;
	       private String picurl;
	       HandlerPic(IM theSendIm, Boolean isResend) {
	           this.isResend = isResend;
	           this.theSendIm = theSendIm;
	       }
	       @Override
	       public void handleMessage(Message msg) {
	           switch (msg.what) {
	               // 图片上传成功
	               case 200: {
	                   String[] picUrls = msg.getData().getStringArray("ImgUrls");
	                   
	                   for (int j = 0; j < picUrls.length; j++) {
	                   }
	                   // Element 1 of the array is used, so the array needs at least two entries.
	                   picurl = picUrls[1] + "";
	                   if(MyApp.mClient != null && MyApp.mClient.checkIsConnect() && CheckNetWork.isNetWorkAvailable(ActivityIM.this)){
	                       // All four content fields get the same uploaded URL before the message
	                       // goes out.
	                       theSendIm.getContent().get(0).setText(picurl);
	                       theSendIm.getContent().get(0).setLink(picurl);
	                       theSendIm.getContent().get(0).setOriUrl(picurl);
	                       theSendIm.getContent().get(0).setThumUrl(picurl);
	                       MyApp.mClient.sendMessage(imType,theSendIm, new MQTTClient.SendCallback() {
	                           @Override
	                           public void load(boolean res) {
	                               if(res){
	                                   //更新发送状态和发送内容，sd卡文件删除
	                                   IMContent imContent =  theSendIm.getContent().get(0);
	                                   // On success the row stores the URL with state 0. The
	                                   // cached local copy is then deleted, which resendPic would
	                                   // later report as a missing picture.
	                                   databaseControler.updateTheSendMessage(ActivityIM.this, theSendIm.getId(), imContent.getContentType(), picurl, 0);

	                                   //删除本地文件
	                                   String cacheroot = FileUtils.getCacheFolderNameByType(1);
	                                   File file = new File(cacheroot + imContent.getPath());
	                                   if (file.exists()) {
	                                       FileUtils.deleteFile(cacheroot + imContent.getPath());
	                                   }
	                                   sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
	                               }
	                               else{
	                                   databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 1);
	                               }

	                               if(isResend){
	                                   refreshChatListFromDB(getBeginnum());
	                               }
	                               else{
	                                   refreshChatListFromDB(pagesize);
	                               }
	                           }
	                       });
	                   }
	                   else{
	                       //未连接服务器，直接更新文件发送失败状态即可。图片发送失败，本地图片地址不置空，点击时按失败处理
	                       databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 1);
	                       if(isResend){
	                           refreshChatListFromDB(getBeginnum());
	                       }
	                       else{
	                           refreshChatListFromDB(pagesize);
	                       }
	                   }
	                   break;
	               }
	               default: {
	                   //更新文件发送失败状态即可。图片发送失败，本地图片地址不置空，点击时按失败处理
	                   databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 1);
	                   if(isResend){
	                       refreshChatListFromDB(getBeginnum());
	                   }
	                   else{
	                       refreshChatListFromDB(pagesize);
	                   }
	                   break;
	               }
	           }
	       }

	   }
	   // 发送图片.
	   private void sendPic(Bitmap bitmap) {
	       // Before the upload starts, the picture is saved and its row is written with state 2.
	       if(currentUser == null) return;
	       long createtime = System.currentTimeMillis();
	       final IM theSendIm = new IM(currentUser, objectId, createtime,true, 2, false, imType);
	       List<IMContent> imcontents = new ArrayList<IMContent>();
	       // 保存图片
	       String imageName = createtime + ".jpg";
	       // 缓存目录
	       String cachePath = FileUtils.getCacheFolderNameByType(1);
	       File file = new File(cachePath);
	       if (!file.exists()) {
	           file.mkdirs();
	       }
	       // The compressed copy is named after createtime in milliseconds. The content keeps only
	       // that file name, and resendPic later joins it to the cache folder.
	       File picFile = FileUtils.saveCompressBitmapToSD(bitmap, cachePath + imageName);
	       imcontents.add(new IMContent(1, "", "", imageName, "", 0,0,null));
	       theSendIm.setContent(imcontents);
	       long id = databaseControler.saveIMToDB(theSendIm, currentUser);

	       theSendIm.setId(id);
	       //存储记录到数据库，将记录添加到页面显示列表
	       refreshChatList(currentUser, theSendIm, chatListView, chatAdapter);
	       final HandlerPic uploadHandler = new HandlerPic(theSendIm, false);
	       final HttpTransfer upload = new HttpTransfer(1, 0, picFile.getAbsolutePath().toString(), uploadHandler);
	       upload.start();
	   }
	   // 重新发送图片
	   public void resendPic(IM theSendIm) {
	       // An IM without content has no picture to upload, so the user is told it does not
	       // exist.
	       if(theSendIm == null || theSendIm.getContent() == null || theSendIm.getContent().size() == 0){
	           Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
	           return;
	       }
	       IMContent content = theSendIm.getContent().get(0);
	       String root = FileUtils.getCacheFolderNameByType(1);
	       // The path is rebuilt from the cache folder and the stored name. A copy deleted after a
	       // successful send ends in the same toast.
	       File picFile = new File(root, content.getPath());
	       if (picFile.exists()) {
	           // Set back to state 2 and shown as in flight before the upload restarts.
	           databaseControler.updateIMSendType(ActivityIM.this, theSendIm.getId(), 2);
	           refreshChatListFromDB(getBeginnum());
	           final HandlerPic uploadHandler = new HandlerPic(theSendIm,true);
	           HttpTransfer upload = new HttpTransfer(1, 0, picFile.getAbsolutePath().toString(), uploadHandler);
	           upload.start();
	       } else {
	           Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
	       }
	   }
	
	/**
	 * Reloads the first page when a message arrives. The chatAdapter check skips screens where
	 * initData never ran.
	 */
	public class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
    			// Only the incoming-message action was registered, so getAction() is not null
    			// here. Without initData (no logged-in user) there is no list to reload.
    			if (intent.getAction().equals(
    					MyApp.ACTION_RECEIVEWEIXIN) && chatAdapter != null) {
    	            refreshChatListFromDB(pagesize);
    			}
		}

	}
}
