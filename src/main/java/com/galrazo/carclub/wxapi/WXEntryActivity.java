/*
 * Adds no members, so all its behaviour comes unchanged from the Umeng social library's
 * WXCallbackActivity.
 */
package com.galrazo.carclub.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
