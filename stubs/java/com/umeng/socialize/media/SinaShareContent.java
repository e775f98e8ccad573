// Stand-in for the old Umeng social SDK's SinaShareContent (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
