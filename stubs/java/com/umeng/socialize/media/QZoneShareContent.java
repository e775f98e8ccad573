// Stand-in for the old Umeng social SDK's QZoneShareContent (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
