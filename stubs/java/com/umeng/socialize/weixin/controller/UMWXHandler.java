// Stand-in for the old Umeng social SDK's UMWXHandler (plain local stand-in; the SDK is not obtainable).
// Sharing goes through Android's share chooser, so there is nothing to register.
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

public class UMWXHandler {

	public UMWXHandler(Activity activity, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
	}

	public void addToSocialSDK() {
	}
}
