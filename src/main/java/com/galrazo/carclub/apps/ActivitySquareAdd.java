/*
 * Lets the user write a status post with text, inline emotion tags and picked images, then publish
 * it. Tapping send or pressing the keyboard's Done action rebuilds the file list from the picked
 * media. With no images it posts the text directly; otherwise it uploads the images one at a time
 * through HttpTransfer, and each HandlerPic callback starts the next upload until sendELGGPost
 * posts the joined URLs. Every post outcome is routed to mhandler, which shows a toast, hides the
 * progress bar and clears isUploading so another send can start. A character counter, an emotion
 * grid and a thumbnail strip are kept in step with the text box and selectedDataList.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggException;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.MediaEntity;
import com.galrazo.carclub.utils.DisplayUtils;
import com.galrazo.carclub.utils.Emotions;
import com.galrazo.carclub.utils.TextAutoLink;
import com.galrazo.carclub.utils.net.CheckNetWork;
import com.galrazo.carclub.utils.net.HttpTransfer;
import com.galrazo.carclub.utils.net.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 新建一个状态
 */
	
public class ActivitySquareAdd extends Activity {
	
	/**
	 * Message codes for mhandler, each mapped to one toast in handleMessage; SEND_SUCCEED also
	 * closes the screen. Status codes from ElggException arrive through the same handler alongside
	 * these.
	 */
	private final static int SEND_TEXT_EXCEED = 0; // 输入文字超过字数限制
	private final static int SEND_ERROR = 1; // 当前网络不可用
	private final static int SEND_TEXT_EMPTY = 2; // 输入文字为空
	private final static int SEND_FAILED = 3; // 发布失败
	private final static int SEND_SUCCEED = 4; // 发布成功
	private final static int SEND_FORBIDDEN = 5; // 非法字符

	/**
	 * Public request codes; of these only PHOTOZOOM is matched in onActivityResult, while the
	 * image picker is started with request code 0.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	private final Context context = this;
	private LinearLayout bar_layout_publish;
	private TextView textNum;
	private ColorStateList textNumColors;
	private LinearLayout btn_textNum;//字数

	/**
	 * Semicolon-terminated lists of uploaded image URLs in full, small and medium sizes, reset
	 * before each upload run and appended by HandlerPic; two images give "u1;u2;".
	 */
	private String picurl = "";
	private String picurl_small = "";
	private String picurl_medium = "";
	private Emotions emotions;
	private GridView emotion_view;
	private Button back_cnt;
	private Button btn_send;
	private EditText input_weibo;
	private LinearLayout layout_emotion;
	private LinearLayout layout_add;
	private TextAutoLink textAutoLink;
	private Bitmap imageBit;
	private Bitmap photo;
	private HorizontalScrollView scrollview;
	private PowerManager.WakeLock mWakeLock;
	private LinearLayout selectedImageLayout;
	
	private ContentResolver mContentResolver;
	private ImageLoader imageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	/**
	 * Media picked in PhotoPickupActivity; it is the source for picFileList and the thumbnail
	 * strip, and is passed back to the picker so it can show the current selection.
	 */
	private ArrayList<MediaEntity> selectedDataList;
	/**
	 * Maps each selected media path to its thumbnail view so removePath can take the matching view
	 * out of the strip.
	 */
	private HashMap<String, View> hashMap = new HashMap<String, View>();
	private ArrayList<File> picFileList;
	private static final int MAX_TEXT_COUNT = 140;
	/**
	 * Remaining character allowance written by setLeftCount; a negative value makes sendELGGPost
	 * refuse the post.
	 */
	private int number;
	private String text;
	/**
	 * Set when a publish starts and cleared by mhandler or by a failed upload, so a second tap
	 * cannot start a parallel run.
	 */
	private Boolean isUploading = false;
	
	private Handler mhandler;
	/**
	 * Index into picFileList of the image being uploaded; HandlerPic advances it after each
	 * success.
	 */
	private int upload_index = 0;
	private MyBroadCastReceiver myBroadCastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_square_add);
		init();
	}

	/**
	 * Registers MyBroadCastReceiver for MyApp.ACTION_GOT_RESULT; onDestroy unregisters it only
	 * when this field is non-null.
	 */
	private void onRegist(){
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_GOT_RESULT);
		registerReceiver(myBroadCastReceiver, filter);
	}

	/**
	 * Builds the image loader options, binds the views and wires the listeners; it has to run
	 * after setContentView because every view is looked up by id here.
	 */
	@SuppressLint("HandlerLeak")
	private void init() {
		
		imageLoader = ImageLoader.getInstance();
		int loading_pic = R.drawable.pic_default_active;
		// Thumbnails use the default picture for both empty URIs and failures, are stretched to
		// fill the view, are decoded as RGB_565 and are cached in memory only.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(loading_pic).showImageOnFail(loading_pic).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(false).build();
		
		mContentResolver = getContentResolver();
		emotion_view = (GridView) findViewById(R.id.emotion_view);
		back_cnt = (Button) findViewById(R.id.back_cnt);
		btn_send = (Button) findViewById(R.id.bt_function);
		input_weibo = (EditText) findViewById(R.id.input_weibo);
		layout_emotion = (LinearLayout) findViewById(R.id.layout_emotion);
		layout_add = (LinearLayout) findViewById(R.id.layout_add);
		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);

		textNum = (TextView)findViewById(R.id.textNum);
		// The original counter colors are kept so setLeftCount can restore them after showing the
		// over-limit red.
		textNumColors = textNum.getTextColors();
		btn_textNum = (LinearLayout)findViewById(R.id.textNum_button);
		bar_layout_publish = (LinearLayout) findViewById(R.id.bar_layout_publish);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);

		emotions = new Emotions();

		// The grid adapter reads this resource id array, so it has to be set before the adapter is
		// attached.
		emotion = emotions.emotion;
		GridAdapter adapter = new GridAdapter(context);
		emotion_view.setAdapter(adapter);
		textAutoLink = new TextAutoLink();
		layout_emotion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addEmotion();
			}
		});

		emotion_view.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The name map is fetched on each click because addEmotionImage looks up the tag
				// text in it and onDestroy clears and nulls it.
				emotions_map = emotions.getEmotionsList_image();
				addEmotionImage(position);
			}

		});

		layout_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the picker with the current selection; its result arrives in
				// onActivityResult under request code 0.
				Intent intent = new Intent(context,
						PhotoPickupActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("showType", 0);
				bundle.putParcelableArrayList("dataList", selectedDataList);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});

		// The counter also works as a clear button: confirming the dialog empties the text box,
		// which fires the watcher and resets the count to 140.
		btn_textNum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.clear_all_word);
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setNeutralButton(R.string.determine, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
							input_weibo.setText("");
					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});

		back_cnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Touching the text box closes the emotion grid; the return value comes from the
		// activity's own onTouchEvent.
		input_weibo.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(emotion_view.getVisibility() == View.VISIBLE){	
					emotion_view.setVisibility(View.GONE);
				}
				 return onTouchEvent(event);
			}	
		});
		
		input_weibo.addTextChangedListener(mTextWatcher);
		// Puts the cursor at the end of any existing text.
		input_weibo.setSelection(input_weibo.length());
		
		input_weibo.setOnEditorActionListener(new OnEditorActionListener(){

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Both lists are created on demand because selectToPicFileList reads
					// selectedDataList, which stays null until images are picked.
					if (picFileList == null) {
						picFileList = new ArrayList<File>();
					}
					if (selectedDataList == null) {
						selectedDataList = new ArrayList<MediaEntity>();
					}
					selectToPicFileList();//转换为图片文件列表
					// Same publish path as the send button, reached from the keyboard's Done
					// action. Text over the limit is refused by sendELGGPost.
					if(!isUploading && bar_layout_publish != null && bar_layout_publish.getVisibility() != View.VISIBLE ){
						text = "";
						text = input_weibo.getText().toString();
						// A post needs text or at least one image; with neither, only a toast is
						// shown and no upload starts.
						if (text.equals("") && picFileList.size() == 0) {
							Toast.makeText(context, R.string.text_not_null, Toast.LENGTH_SHORT).show();
						} else{									
							
							// Images without text are allowed, and a fixed default text is posted
							// in that case.
							if (text.equals("")) {
								text = "分享";
							}
							
							// The progress bar's visibility is part of the re-entry guard checked
							// above, together with isUploading.
							bar_layout_publish.setVisibility(View.VISIBLE);
							isUploading = true;
		
							/*
							 * upload images
							 */
							if (picFileList.size() > 0) {
								// The URL accumulators are cleared and the chain starts at index
								// 0; HandlerPic continues it and calls sendELGGPost after the last
								// file.
								picurl = "";
								picurl_small = "";
								picurl_medium = "";
								HandlerPic uploadHandler = new HandlerPic();
								upload_index = 0;
								HttpTransfer upload = new HttpTransfer(1, 0, picFileList.get(upload_index).getAbsolutePath().toString(), uploadHandler);
								upload.start();
							} else {
								sendELGGPost();
							}
						}
					}
				}
				// Returning false leaves the action unconsumed, so the keyboard's own Done
				// handling still runs.
				return false;
			}
			
		});
		
		// Same steps as the Done action, plus a length check up front: if calculateLength exceeds
		// MAX_TEXT_COUNT, a toast is shown and nothing is uploaded.
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picFileList == null) {
					picFileList = new ArrayList<File>();
				}
				if (selectedDataList == null) {
					selectedDataList = new ArrayList<MediaEntity>();
				}
				selectToPicFileList();//选择图片出来
				if(!isUploading && bar_layout_publish != null && bar_layout_publish.getVisibility() != View.VISIBLE ){
					text = "";
					text = input_weibo.getText().toString();
					if (text.equals("") && picFileList.size() == 0) {
						Toast.makeText(context, R.string.text_not_null, Toast.LENGTH_SHORT).show();
						
					}else if(calculateLength(text) > MAX_TEXT_COUNT){
						Toast.makeText(ActivitySquareAdd.this, "输入的文字超出限制", Toast.LENGTH_SHORT).show();
					} 
					else {							

						
						if (text.equals("")) {
							text = "分享";
						}

						bar_layout_publish.setVisibility(View.VISIBLE);
						isUploading = true;

						/*
						 * upload images
						 */
						if (picFileList.size() > 0) {
							picurl = "";
							picurl_small = "";
							picurl_medium = "";
							HandlerPic uploadHandler = new HandlerPic();
							upload_index = 0;
							HttpTransfer upload = new HttpTransfer(1, 0, picFileList.get(upload_index).getAbsolutePath().toString(), uploadHandler);
							upload.start();
						} else {
							sendELGGPost();
						}
					}
				}
			}
		});

		// Runs on the main thread and ends every publish attempt reported from sendELGGPost's
		// callbacks; after the switch it hides the progress bar and clears isUploading whatever
		// the code, including after finish on success.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case SEND_TEXT_EXCEED:
						Toast.makeText(context, R.string.input_word_limit, Toast.LENGTH_SHORT).show();
						break;
					case SEND_ERROR:
						Toast.makeText(context, R.string.please_check_net, Toast.LENGTH_SHORT).show();
						break;
					case SEND_TEXT_EMPTY:
						Toast.makeText(context, R.string.text_not_null, Toast.LENGTH_SHORT).show();
						break;
					case SEND_FAILED:
						Toast.makeText(context, R.string.send_fail, Toast.LENGTH_SHORT).show();
						break;
					case SEND_SUCCEED:
						Toast.makeText(context, R.string.send_success, Toast.LENGTH_SHORT).show();
						ActivitySquareAdd.this.sendBroadcast(new Intent(MyApp.ACTION_NEW_POST));
						finish();
						break;
					// Status codes from a BaseException thrown while parsing the response arrive
					// here unchanged and share this switch with the local SEND_ codes; any code
					// not listed gets a generic failure toast.
					case ElggException.ILLEGAL_WORD:
						Toast.makeText(context, R.string.forbidden_word, Toast.LENGTH_SHORT).show();
						break;
					case ElggException.ILLEGAL_PIC_URL:
						Toast.makeText(context, "图片上传异常，请重试", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
						break;
				}
				bar_layout_publish.setVisibility(View.GONE);
				isUploading = false;
			}
		};
	}
	
	/**
	 * Only afterTextChanged does work, so the counter is refreshed after every edit, including
	 * setText calls from code.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setLeftCount();
		}
	};
	
	
	
	/**
	 * Rebuilds picFileList from selectedDataList in order, skipping entries with null or empty
	 * paths; selectedDataList must be non-null, which both publish paths ensure first.
	 */
	private void selectToPicFileList() {
		if (picFileList != null) {
			picFileList.clear();
		} else {
			picFileList = new ArrayList<File>();
		}
		for (int i = 0; i < selectedDataList.size(); i++) {
			if (selectedDataList.get(i).path != null	&& !selectedDataList.get(i).path.equals("")) {
				picFileList.add(new File(selectedDataList.get(i).path));
			}
		}
	}
	
	
	private void setLeftCount(){
		// For example, 141 counted characters give -1, which is stored in number and shown in red,
		// while 100 give 40 in the normal color.
		long count = MAX_TEXT_COUNT - getInputCount();
		number = (int) count;
		if(count < 0){
			textNum.setTextColor(context.getResources().getColor(R.color.red_color));
		} else {
			textNum.setTextColor(textNumColors);
		}
		textNum.setText(String.valueOf(count));
	}
	
	private long getInputCount(){
		return calculateLength(input_weibo.getText().toString());
	}
	
	// ASCII 字符按半个字计算
	private long calculateLength(CharSequence c) {
		// Characters with codes 1 to 126 add 0.5 and all others add 1, and the sum is then rounded
		// half up. "ab" plus one CJK character gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, which
		// rounds to 2.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}
	
	/**
	 * Posts the text and any joined image URLs through ElggControler; the length check uses number
	 * from the last setLeftCount call rather than recounting text.
	 */
	private void sendELGGPost(){
	
		// send post
		if (number < 0) {
			mhandler.sendEmptyMessage(SEND_TEXT_EXCEED);
		} else {
			// Without a network the post is not sent, and mhandler reports SEND_ERROR, which also
			// ends the upload state.
			if (CheckNetWork.isNetWorkAvailable(context)) {
				
				ElggControler.sendUserPost(text, picurl, picurl_small,picurl_medium, "", 0, new RequestListener() {

					@Override
					public void onError(BaseException e) {
						mhandler.sendEmptyMessage(SEND_FAILED);
					}

					@Override
					public void onComplete(String response) {
						// A false parse result and a request error both report SEND_FAILED; a
						// BaseException from parsing forwards its own status code to mhandler.
						try {
							boolean res = ElggResultHandle.analysisNormalResult(response);
							if (res) {
								mhandler.sendEmptyMessage(SEND_SUCCEED);
							} else {
								mhandler.sendEmptyMessage(SEND_FAILED);
							}
						} catch (BaseException e) {
							mhandler.sendEmptyMessage(e.getStatusCode());
						}
					}

				});
			} else {
				mhandler.sendEmptyMessage(SEND_ERROR);
			}
		}

	}

	/**
	 * Toggles the emotion grid; when opening it, the soft keyboard is hidden first if any view has
	 * focus.
	 */
	private void addEmotion() {
		if (emotion_view.getVisibility() != View.VISIBLE) {

			if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}

			emotion_view.setVisibility(View.VISIBLE);
		} else {
			emotion_view.setVisibility(View.GONE);
		}
	}

	private int[] emotion;
	private Map<String, String> emotions_map;

	/**
	 * Shows one 25dp square cell per emotion resource id; getItem returns null, so the item
	 * listener resolves clicks by position.
	 */
	private class GridAdapter extends BaseAdapter {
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
			ImageView imageView;
			// Cells are recycled through convertView, and only the background resource changes per
			// position.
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
	 * Inserts the emotion's bracketed tag at the cursor and moves the cursor past it. For example,
	 * text "hi" with the cursor at 2 and tag name "smile" becomes "hi[smile]", with the cursor at
	 * 2 + 5 + 2 = 9.
	 */
	public void addEmotionImage(int position) {

		Drawable drawable = getResources().getDrawable(emotion[position]);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		// The map is keyed by the drawable resource id written as a decimal string.
		String text = emotions_map.get(""+emotion[position]);
		
		int selectionEnd = input_weibo.getSelectionStart();
		String input = input_weibo.getText().toString();

		
		String start = input.substring(0, selectionEnd);
		String end = input.substring(selectionEnd, input.length());
		
		String content = start + "[" + text +"]" + end;
		
		// Rebuilding the text from plain strings drops earlier spans, which is why the span pass
		// below runs over the whole content.
		input_weibo.setText(content);
		Editable edit = input_weibo.getText();

		Selection.setSelection(edit, text.length()+2 + selectionEnd);

		//显示表情图片
		textAutoLink.addEmotionSpan(this, content, input_weibo);

	}

	/**
	 * Back works in stages: hide the keyboard, then close an open emotion grid; otherwise
	 * non-empty text triggers a confirmation, and an empty box leaves at once, even if images are
	 * selected.
	 */
	@Override
	public void onBackPressed() {
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if (emotion_view.getVisibility() == View.VISIBLE) {
			emotion_view.setVisibility(View.GONE);
		}
		else if (input_weibo != null && input_weibo.getText() != null && !input_weibo.getText().toString().equals("")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("注意");
			dialog.setMessage("信息尚未发送，是否退出？");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setNeutralButton(R.string.determine,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Calls the superclass directly so that confirming does not re-enter
							// this override and show the dialog again.
							ActivitySquareAdd.super.onBackPressed();
						}
					});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} 
		 else {
			super.onBackPressed();
		}
	}

	/**
	 * Unregisters the receiver, clears the emotion name map and recycles the two bitmap fields
	 * before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (myBroadCastReceiver != null) {
			unregisterReceiver(myBroadCastReceiver);
		}
		if (emotions_map != null && !emotions_map.isEmpty()) {
			emotions_map.clear();
			emotions_map = null;
		}
		if(imageBit != null) imageBit.recycle();
		if(photo != null) photo.recycle();
		super.onDestroy();
	}

	public static String sendBackMessage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the image picker: a non-null returned list replaces the whole
		// selection, and the thumbnail strip is rebuilt from it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				ArrayList<MediaEntity> dataList = data.getExtras()
						.getParcelableArrayList("dataList");
				if (dataList != null) {
					// Clearing first keeps the strip and selectedDataList from holding the
					// previous selection twice, since the picker returns the full list.
					removeAll();
					if (selectedDataList == null) {
						selectedDataList = new ArrayList<MediaEntity>();
					}
					selectedDataList.addAll(dataList);
					initSelectImage();
				}
				break;
			case PHOTOZOOM:
				data.getData();
				break;
			}
		}
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A new screen-dim wake lock is created and acquired on every resume and released in
		// onPause, so the screen stays on while this screen is in front.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PostSet");
		mWakeLock.acquire();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The reference is dropped only when the lock was still held; onResume replaces it either
		// way.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}


	/**
	 * Empties both the thumbnail strip and selectedDataList when either one has content.
	 */
	private void removeAll() {
		if ((selectedDataList != null && selectedDataList.size() > 0)
				|| selectedImageLayout.getChildCount() > 0) {
			selectedImageLayout.removeAllViews();
			selectedDataList.clear();
		}
	}

	/**
	 * Builds one thumbnail item per selected media and then a trailing add tile; with an empty
	 * selection the strip is hidden instead.
	 */
	private void initSelectImage() {
		if (selectedDataList != null && !selectedDataList.isEmpty()) {
			scrollview.setVisibility(View.VISIBLE);
			for (final MediaEntity media : selectedDataList) {
				View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selected_image_list_item, null);
				ImageView imageView = (ImageView) v.findViewById(R.id.img);
				ImageView imageDel = (ImageView) v.findViewById(R.id.img_del);
				selectedImageLayout.addView(v);
				hashMap.put(media.path, v);
				// Media with a MediaStore id use the system mini thumbnail; otherwise the file
				// path is loaded through ImageLoader with the options from init.
				if (media.id != null) {
					Bitmap bitmap = MediaStore.Images.Thumbnails
							.getThumbnail(mContentResolver, Long
									.parseLong(media.id),
									MediaStore.Images.Thumbnails.MINI_KIND,
									null);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				} else {
					imageLoader.displayImage("file://" + media.path, imageView,	mDisplayImageOptions);
				}
				// Tapping either the picture or its delete icon removes that item.
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removePath(media.path);
					}
				});

				imageDel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removePath(media.path);
					}
				});
			}
			// 最后添加布局
			ImageView addImage = (ImageView) LayoutInflater.from(this).inflate(R.layout.choose_imageview, selectedImageLayout,false);
			addImage.setBackgroundResource(R.drawable.pic_addimg);
			// The add tile reopens the picker with the current selection, the same way layout_add
			// does.
			addImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ActivitySquareAdd.this,PhotoPickupActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("showType", 0);
					bundle.putParcelableArrayList("dataList", selectedDataList);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
			});
			selectedImageLayout.addView(addImage);

		} else {
			scrollview.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the path had a thumbnail view. In that case the view, the map entry
	 * and the first matching media entry are removed, and the strip is hidden once nothing is
	 * selected.
	 */
	private boolean removePath(String path) {
		boolean isSucc = false;
		if (hashMap.containsKey(path)) {
			selectedImageLayout.removeView(hashMap.get(path));
			hashMap.remove(path);
			removeOneData(selectedDataList, path);
			if(selectedDataList.size()==0){
				scrollview.setVisibility(View.GONE);
			}
			isSucc = true;
		}
		return isSucc;
	}

	private void removeOneData(ArrayList<MediaEntity> dataList, String path) {
		// Stops at the first entry whose path matches, so one call removes one entry.
		for (int i = 0; i < dataList.size(); ++i) {
			MediaEntity entity = dataList.get(i);
			if (entity.path.equals(path)) {
				dataList.remove(i);
				break;
			}
		}
	}

	/**
	 * Handles one upload's result: code 200 appends the URLs and then either starts the next file
	 * with a fresh handler or posts after the last file; any other code ends the run with a toast.
	 */
	@SuppressLint("HandlerLeak")
	private class HandlerPic extends Handler {
		private String tmp_picurl = "";
		private String tmp_picurl_small = "";
		private String tmp_picurl_medium = "";
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 200: {
					Bundle b = msg.getData();
					// The array is read as small, medium and full size at indexes 0, 1 and 2, each
					// prefixed with MyApp.offlineurl.
					String[] picUrls = b.getStringArray("ImgUrls");
					for (int i = 0; i < picUrls.length; i++) {
					}
					tmp_picurl_small = MyApp.offlineurl + picUrls[0];
					tmp_picurl_medium = MyApp.offlineurl + picUrls[1];
					tmp_picurl = MyApp.offlineurl + picUrls[2];
					picurl += tmp_picurl + ";";
					picurl_small += tmp_picurl_small + ";";
					picurl_medium += tmp_picurl_medium + ";";
					
					upload_index++;
					
					// With two files, the first success sets upload_index to 1 and starts the
					// second upload; the second success sets it to 2 and calls sendELGGPost.
					if(upload_index < picFileList.size()){
						HandlerPic uploadHandler = new HandlerPic();
						HttpTransfer upload = new HttpTransfer(1, 0, picFileList.get(upload_index).getAbsolutePath().toString(), uploadHandler);
						upload.start();
					}
					else{
						sendELGGPost();
					}				
					break;
				}			
				// A failed upload resets the guard here because mhandler is never reached on this
				// path.
				default: {
					Toast.makeText(context, "文件上传失败，请重试", Toast.LENGTH_SHORT).show();
					bar_layout_publish.setVisibility(View.GONE);
					isUploading = false;
					break;
				}
			}
		}
	}
	
	private class MyBroadCastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(MyApp.ACTION_GOT_RESULT)){
				
			}
		}
		
	}
}
