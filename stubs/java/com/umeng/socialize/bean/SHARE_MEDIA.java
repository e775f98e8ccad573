// Stand-in for the old Umeng social SDK's SHARE_MEDIA platform list (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
