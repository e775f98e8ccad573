// Stand-in for the old Umeng social SDK's QQShareContent (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
