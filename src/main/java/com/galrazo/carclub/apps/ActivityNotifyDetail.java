/*
 * Shows a notification's web page in a WebView, with a back button that steps back through the
 * page history before leaving and a share button that hands the title, text, image and page
 * address from the launching Intent to the Umeng share helper. onCreate reads the extras, builds
 * the image and page addresses, loads the page and wires both buttons. onActivityResult later
 * passes sign-in results from share targets to Umeng's SSO handler, using the controller that
 * onCreate created.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.core.SwipeBackActivity;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.UmengSocialShareUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityNotifyDetail extends SwipeBackActivity{

	private WebView browser;
	
	private ImageButton btn_back;
	private ImageView img_share;
	private Boolean finishGetdata=false;
	private String title,text,image_url,url;
	
	private UMSocialService controller;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_detail);
		// Kept in a field so onActivityResult can look up the SSO handler for a sign-in that
		// returns during sharing.
		controller = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		
		title=this.getIntent().getStringExtra("title");
		text=this.getIntent().getStringExtra("text");
		// The image_url extra is a path joined onto the app-wide image host, so "a/b.jpg" becomes
		// MyApp.imageUrl + "a/b.jpg".
		image_url=MyApp.imageUrl +this.getIntent().getStringExtra("image_url");
		url=this.getIntent().getStringExtra("url");
		// Joined with "&" rather than "?", so the incoming url is expected to carry a query string
		// already; this changed address is also the one that gets shared.
		url+="&hide=1";
		LogUtils.e("uuuuurl",url+"====");
		
		img_share=(ImageView)findViewById(R.id.btn_share);
		
		browser = (WebView) findViewById(R.id.wv_content);
		btn_back=(ImageButton)findViewById(R.id.btn_back);
		
		browser.getSettings().setJavaScriptEnabled(true);

		browser.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: links are swallowed, everything else stays in this view
				if (url.indexOf("tel:") < 0) {

					view.loadUrl(url);
				}
				// Returning true for every link tells the WebView this method has handled it; the
				// loadUrl call above is what actually navigates.
				return true;
			}
		});
		WebSettings webSettings = browser.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		
		browser.loadUrl(url);
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (browser.canGoBack()) {
					browser.goBack();
				}else {
					onBackPressed();
				}				
			}
		});
		
		finishGetdata=true;
		
		img_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(finishGetdata){
					UmengSocialShareUtils umShare=new UmengSocialShareUtils(ActivityNotifyDetail.this,title,text,image_url,url);
					
					LogUtils.e("share",title+"|"+text+"|"+image_url+"|"+url);
					
					umShare.startShare();
				}else{
					Toast.makeText(ActivityNotifyDetail.this, "信息获取中，请稍候...", Toast.LENGTH_SHORT).show();
				}
			}	
		});
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key walks the page history first and falls through to the default
		// handling, which closes the activity, only when no earlier page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
			browser.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only request codes that Umeng registered for an SSO sign-in give a handler; other
	    // results are ignored here.
	    UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(requestCode) ;
	    if(ssoHandler != null){
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}
}
