// Stand-in for the old Umeng social SDK's UMServiceFactory (plain local stand-in; the SDK is not obtainable).
// The service hands the share text and link to Android's share chooser (Intent.ACTION_SEND); no network.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new ShareService();
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new ShareService();
	}

	private static class ShareService implements UMSocialService {

		private SocializeConfig config = SocializeConfig.getSocializeConfig();
		private BaseShareContent content;

		@Override
		public SocializeConfig getConfig() {
			return config;
		}

		@Override
		public void setConfig(SocializeConfig config) {
			this.config = config;
		}

		/** The chooser gets one text, so the content set last is the one shared. */
		@Override
		public void setShareMedia(BaseShareContent content) {
			this.content = content;
		}

		/**
		 * Opens the system share chooser with the title as subject and the text followed by the link.
		 * onComplete gets status 200 once the chooser is started; the platform is not known (null).
		 */
		@Override
		public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
			listener.onStart();
			String title = "";
			String text = "";
			if (content != null) {
				if (content.getTitle() != null) {
					title = content.getTitle();
				}
				if (content.getShareContent() != null) {
					text = content.getShareContent();
				}
				String url = content.getTargetUrl();
				if (url != null && url.length() > 0 && !text.contains(url)) {
					text = text.length() > 0 ? text + " " + url : url;
				}
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, title);
			send.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(send, title));
			listener.onComplete(null, 200, null);
		}
	}
}
