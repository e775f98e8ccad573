// Stand-in for the old Umeng social SDK's QZoneSsoHandler (plain local stand-in; the SDK is not obtainable).
// Sharing goes through Android's share chooser, so there is nothing to register.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}

	public void addToSocialSDK() {
	}
}
