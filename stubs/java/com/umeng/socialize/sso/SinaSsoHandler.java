// Stand-in for the old Umeng social SDK's SinaSsoHandler (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
