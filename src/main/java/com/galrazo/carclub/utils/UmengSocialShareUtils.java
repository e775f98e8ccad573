/*
 * Shares a title, text, link and optional image through the social share SDK's panel. The
 * constructor stores the content and reads the platform app IDs and keys from string resources.
 * startShare limits the panel to SINA, WEIXIN, WEIXIN_CIRCLE, QQ and QZONE and registers the
 * handlers that use those credentials. It then builds one content object per platform from the
 * same fields, passes each to the controller and opens the panel on the stored activity.
 */
package com.galrazo.carclub.utils;

import android.app.Activity;

import com.galrazo.carclub.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class UmengSocialShareUtils {
	/**
	 * All configuration, handlers and share content set in startShare go through this controller,
	 * obtained with the descriptor "com.umeng.share".
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	private Activity activity;
	private String title;
	private String text;
	private String image;
	private String link;

	/**
	 * These empty defaults are always replaced from string resources in the constructor.
	 */
	private String weixinAppID = "";
	private String weixinAppSecret = "";

	private String QQAppID = "";
	private String QQAppKey = "";

	private String renrenAppID = "";
	private String renrenApiKey = "";
	private String renrenSecretKey = "";

	public UmengSocialShareUtils(Activity activity, String title, String text,
			String image, String link) {
		this.activity = activity;
		this.title = title;
		this.text = text;
		this.image = image;
		this.link = link;
		// Credentials come from resources at construction, so changing a key needs only a resource
		// change, not a code change.
		this.weixinAppID = activity.getResources().getString(R.string.weixinAppID);
		this.weixinAppSecret = activity.getResources().getString(R.string.weixinAppSecret);
		this.QQAppID = activity.getResources().getString(R.string.QQAppID);
		this.QQAppKey = activity.getResources().getString(R.string.QQAppKey);
		this.renrenAppID = activity.getResources().getString(R.string.renrenAppID);
		this.renrenApiKey = activity.getResources().getString(R.string.renrenApiKey);
		this.renrenSecretKey = activity.getResources().getString(R.string.renrenSecretKey);
		
	}

	public void startShare() {

		SocializeConfig config = SocializeConfig.getSocializeConfig();
		// Only the platforms named here are offered in the share panel.
		config.setPlatforms(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
		mController.setConfig(config);

		config = mController.getConfig();

		config.setSsoHandler(new SinaSsoHandler());

		// 微信 appId appSecret
		UMWXHandler wxHandler = new UMWXHandler(activity, weixinAppID,
				weixinAppSecret);

		// A handler takes part only after addToSocialSDK. The moments target is a second WeChat
		// handler with the same credentials, marked by setToCircle(true).
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(activity, weixinAppID,
				weixinAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,
				QQAppID, QQAppKey);
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,
				QQAppID, QQAppKey);
		qZoneSsoHandler.addToSocialSDK();

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享内容
		weixinContent.setShareContent(text);
		// 设置title
		weixinContent.setTitle(title);
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(link);
		// 设置分享图片
		if (image != null) {
			weixinContent.setShareImage(new UMImage(activity, image));
		}
		// Each call passes a different content class, so each platform receives its own title,
		// text, link and image settings.
		mController.setShareMedia(weixinContent);

		// 支持微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(text);
		// 设置朋友圈title
		circleMedia.setTitle(title);
		circleMedia.setTargetUrl(link);
		if (image != null) {
			circleMedia.setShareImage(new UMImage(activity, image));
		}
		mController.setShareMedia(circleMedia);

		QQShareContent qqShareContent = new QQShareContent();
		// 设置分享文字
		qqShareContent.setShareContent(text);
		// 设置分享title
		qqShareContent.setTitle(title);
		// 设置点击分享内容的跳转链接
		qqShareContent.setTargetUrl(link);
		// 设置分享图片
		if (image != null) {
			qqShareContent.setShareImage(new UMImage(activity, image));
		}
		mController.setShareMedia(qqShareContent);

		QZoneShareContent qzone = new QZoneShareContent();
		// 设置分享文字
		qzone.setShareContent(text);
		// 设置点击消息的跳转URL
		qzone.setTargetUrl(link);
		// 设置分享内容的标题
		qzone.setTitle(title);
		// 设置分享图片
		if (image != null) {
			qzone.setShareImage(new UMImage(activity, image));
		}
		mController.setShareMedia(qzone);

		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setTargetUrl(link);
		if (image != null) {
			sinaContent.setShareImage(new UMImage(activity, image));
		}

		sinaContent.setTitle(title);

		// Sina takes the text and the link joined with no separator, so the link runs straight on
		// from the last character of the text.
		sinaContent.setShareContent(text + link);
		mController.setShareMedia(sinaContent);

		// Both listener methods are empty, so the start event and the completion status code have
		// no effect here.
		mController.openShare(activity,new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {

				
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {

			}
		});
	}
}
