package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Switch of ankri's SwitchCompatLibrary, a backport of Android 4's Switch that
 * no registry serves: Android's own android.widget.Switch, whose API it copies.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
