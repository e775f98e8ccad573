package com.galrazo.carclub.core;

import android.app.Activity;

/**
 * Base of the detail, notification and chat screens. No swipe-back API is used by them, so this
 * is a plain Activity; subclasses override the usual lifecycle methods.
 */
public class SwipeBackActivity extends Activity {

}
