// Stand-in for the old Umeng social SDK's SocializeEntity (plain local stand-in; the SDK is not obtainable).
// Only a parameter type here; this stand-in has no server-side share record to put in it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
