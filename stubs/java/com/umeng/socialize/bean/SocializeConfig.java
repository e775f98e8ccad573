// Stand-in for the old Umeng social SDK's SocializeConfig (plain local stand-in; the SDK is not obtainable).
// Sharing goes through Android's own share chooser, so the platform list and SSO handler are accepted but not used.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private static SocializeConfig config = new SocializeConfig();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
	}

	/** Always null: this stand-in never starts an authorization screen, so no request code is its own. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
