// Stand-in for the old Umeng social SDK's WXCallbackActivity (plain local stand-in; the SDK is not obtainable).
// WeChat is never called by this stand-in, so there is no result to read: the screen closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
