/*
 * Shows the detail of one news item passed in as a CarInfo extra. init fills the title, the
 * escaped description in a WebView and the publish date, then fires a browse-count update and an
 * async detail fetch. Both requests call back through RequestListener. The detail result is
 * forwarded to myHandler, which updates the title and browse count on the main thread, enables
 * sharing, and sets an activity result carrying "browsenum" and "position" for the caller.
 * onActivityResult passes share-login callbacks to the Umeng SSO handler.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.SwipeBackActivity;
import com.galrazo.carclub.database.DatabaseControler;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.UmengSocialShareUtils;
import com.galrazo.carclub.utils.net.RequestListener;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class ActivityInfoDetail extends SwipeBackActivity {

	private TextView tv_publish_time, tv_info_title, tv_description, tv_browse_num;
	
	private ImageView img_share;
	
	/**
	 * Gate for the share button; it turns true only when the detail fetch succeeds.
	 */
	private Boolean finishGetdata;
	private CarInfo info;

	public Context context;
	private WebView web_view;

	public static final int GETINFODETAIL_SUCCESS = 1;
	public static final int GETINFODETAIL_FAIL = 2;
	private String share_url;
	private myHandler handler;
	private ImageView btn_back;
	private Intent resIntent = new Intent();
	private String title, text, image_url;
	private UMSocialService controller;

	/**
	 * Index of the item in the caller's list, echoed back in the result intent; -1 if none was
	 * passed.
	 */
	private int position = -1;
	private DatabaseControler databaseController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_detail);

		finishGetdata = false;
		info = null;
		this.context = this;

		Intent intent = this.getIntent();
		if (intent != null) {
			// Created before info is checked, because onActivityResult relies on it for SSO
			// callbacks.
			controller = UMServiceFactory.getUMSocialService("com.umeng.share",
					RequestType.SOCIAL);
			info = intent.getParcelableExtra("CarInfo");
			position = intent.getIntExtra("position", -1);
			if (info != null) {
				init();
			}
		}
	}

	private void init() {
		handler = new myHandler();
		img_share = (ImageView) this.findViewById(R.id.btn_share);

		btn_back = (ImageView) this.findViewById(R.id.btn_back);

		tv_info_title = (TextView) this.findViewById(R.id.tv_info_title);
		tv_description = (TextView) this.findViewById(R.id.tv_description);
		web_view = (WebView) this.findViewById(R.id.web_detail);
		tv_browse_num = (TextView) this.findViewById(R.id.tv_browsenum);
		tv_publish_time = (TextView) this.findViewById(R.id.tv_pubtime);

		title = info.getTitle();
     	text = info.getAbstracts();
		image_url = MyApp.imageUrl + info.getPictureurl();
		// Initial share link taken from the item's tags; a successful detail fetch replaces it
		// with the server's share_url.
		share_url = info.getTags();

		tv_info_title.setText(info.getTitle());
		tv_description.setText(info.getDescription());
		
		web_view.getSettings().setJavaScriptEnabled(true);
		// Backslashes are removed, then markup is escaped so the text shows literally inside the
		// pre block, e.g. "<b>" appears as "&lt;b&gt;".
		String tempdescr = TextUtils.htmlEncode(info.getDescription().replace("\\", ""));
		String data = "<div class=\"wrap\"><div class=\"moGrid\"><div class=\"content\"><div class=\"content_box\"><pre>"
				+ tempdescr
				+ "</pre></div></div></div></div><link rel=\"stylesheet\" type=\"text/css\" href=\"http://carclub.example/template/css/tempshare.css\" />";
		// With a null base URL, the page loads its stylesheet from the absolute link embedded in
		// data.
		web_view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

		// createtime is in seconds; the 1000L multiplier makes the product a long, so large values
		// don't overflow int before formatting.
		tv_publish_time.setText("发布于:"
				+ DateTimeUtils.getTime(info.getCreatetime() * 1000L,
						"yyyy-MM-dd"));
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		img_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing uses title, text, image_url and share_url, so it waits for the detail
				// response; until then a wait message is shown.
				if (finishGetdata) {
					UmengSocialShareUtils umShare = new UmengSocialShareUtils(
							ActivityInfoDetail.this, title,
							text, image_url, share_url);
					LogUtils.e("share", title+"|"
							+ text+"|"
									+ image_url+"|"
											+ share_url);
					umShare.startShare();
				} else
					Toast.makeText(ActivityInfoDetail.this, "信息获取中，请稍候...",
					Toast.LENGTH_SHORT).show();
			}
		});

		// Both requests run asynchronously, and neither waits for the other.
		updateBrowseNumber();
		getDataFromServer();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	public void getDataFromServer() {

		ElggControler.asyncGetInfoDetail(info.getUid(),
				new RequestListener() {

					@Override
					public void onError(BaseException e) {
						// The server status code becomes the message code, so known codes such as
						// 21103 get their own text; codes with no case show nothing.
						handler.sendEmptyMessage(e.getStatusCode());
					}

					@Override
					public void onComplete(String response) {
						try {
							Bundle bundle = ElggResultHandle
									.analysisElggInfoDetailResult(response);
							if (bundle != null) {
								Message message = new Message();
								message.setData(bundle);
								message.what = GETINFODETAIL_SUCCESS;
								handler.sendMessage(message);
							} else
								handler.sendEmptyMessage(GETINFODETAIL_FAIL);
						} catch (BaseException e) {
							handler.sendEmptyMessage(e.getStatusCode());
						}
					}
				});
	}

	/**
	 * 更新数据库中的浏览数.
	 */
	public void updateBrowseNumber() {

		// The screen doesn't wait on this request, and errors are ignored; the count shown comes
		// from the detail fetch.
		ElggControler.updateInfoBrowseNumber(info.getUid(),
				new RequestListener() {

					@Override
					public void onError(BaseException e) {
					}

					@Override
					public void onComplete(String response) {
						try {
							Boolean res = ElggResultHandle
									.analysisNormalResult(response);
							res.booleanValue();
						} catch (Exception e) {
						}
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(
				requestCode);
		// A handler is found only when the request code belongs to a platform login launched while
		// sharing.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}


	private class myHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETINFODETAIL_SUCCESS:
				Bundle bundle = msg.getData();
				// Replaces the initial tag-based share link and the title with the server's latest
				// values.
				share_url = bundle.getString("share_url");
				tv_info_title.setText(bundle.getString("title"));
				tv_browse_num.setText(String.valueOf(bundle
						.getInt("browsed_number")));
				finishGetdata = true;
				// The caller receives the fresh browse count and list position, so it can update
				// that row without reloading.
				resIntent.putExtra("browsenum",
						bundle.getInt("browsed_number"));
				resIntent.putExtra("position", position);
				setResult(Activity.RESULT_OK, resIntent);
				break;
			case GETINFODETAIL_FAIL:
				Toast.makeText(context, "信息获取失败", Toast.LENGTH_SHORT).show();
				break;
			// server status code: the news item does not exist
			case 21103:
				Toast.makeText(context, "该资讯不存在", Toast.LENGTH_SHORT).show();
				break;
	
			}
		}
	}
}
