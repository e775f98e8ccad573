// Stand-in for the old Umeng social SDK's UMQQSsoHandler (plain local stand-in; the SDK is not obtainable).
// Sharing goes through Android's share chooser, so there is nothing to register.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	public void addToSocialSDK() {
	}
}
