// Stand-in for Chris Banes' PhotoView 1.2.x PhotoView: a plain ImageView (zoom goes through PhotoViewAttacher).
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
