// Stand-in for the old Umeng social SDK's RequestType (plain local stand-in; the SDK is not obtainable).
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
