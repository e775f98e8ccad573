/*
 * Static helper that calls View.postOnAnimation, an Android API 16 method, to run the Runnable on
 * the next animation frame.
 */
package uk.co.senab.photoview;

import android.view.View;

public class SDK16 {
    public static void postOnAnimation(View v, Runnable r) {
        v.postOnAnimation(r);
    }
}
