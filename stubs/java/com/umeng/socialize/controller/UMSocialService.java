// Stand-in for the old Umeng social SDK's UMSocialService (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public interface UMSocialService {

	SocializeConfig getConfig();

	void setConfig(SocializeConfig config);

	void setShareMedia(BaseShareContent content);

	void openShare(Activity activity, SocializeListeners.SnsPostListener listener);
}
