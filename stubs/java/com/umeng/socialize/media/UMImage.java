// Stand-in for the old Umeng social SDK's UMImage (plain local stand-in; the SDK is not obtainable).
// The share chooser here carries text only, so the image is not used.
package com.umeng.socialize.media;

import android.app.Activity;

public class UMImage {

	public UMImage(Activity activity, String imageUrl) {
	}
}
