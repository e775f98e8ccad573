// Stand-in for the old Umeng social SDK's UMSsoHandler (plain local stand-in; the SDK is not obtainable).
// No sign-on happens in this stand-in, so there is never a result to handle.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
