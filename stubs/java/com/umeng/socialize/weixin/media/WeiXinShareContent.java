// Stand-in for the old Umeng social SDK's WeiXinShareContent (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
