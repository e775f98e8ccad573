/*
 * Shows pictures full screen in two ways and checks them through the horizontal scale of the image
 * matrix. The wall test opens the second picture of the square's second post in the gallery and
 * swipes one page on. It then double-taps that picture three times and compares each scale with
 * the scale it was first fitted at. The chat test opens the image viewer on a server path and
 * checks that the downloaded file matches the backend's file. It also checks that the picture
 * spans the view and that the zoom controls shrink it and enlarge it again.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Pictures full screen: the wall's pictures paged and zoomed; a chat picture saved and zoomed. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGalleryViewTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The horizontal scale of the picture shown by the view. */
	private static float scale(ImageView view) {
		// An image matrix has nine values. MSCALE_X is the horizontal factor, for example 0.5 when
		// a 640-pixel-wide bitmap is drawn 320 pixels wide.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Sends the view a touch event at (x, y), at the time given in ms after down. */
	private static void touch(View view, long down, long at, int action, float x, float y) {
		// All events of one gesture share the same down time and differ only in their event time,
		// which MotionEvent.obtain takes as down + at. The event is returned to the pool once it
		// has been dispatched.
		MotionEvent event = MotionEvent.obtain(down, down + at, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void wallPictureOpensFullScreenPagesAndDoubleTapsZoomMidMaxAndBack() throws Exception {
		ActivitySquare square = ActivitySquareTest.openSquare(2);
		ListView wall = square.findViewById(R.id.lv_square);
		// The wrapped adapter's positions leave out the list's header, so position 1 is the wall's
		// second post.
		View row = ((HeaderViewListAdapter) wall.getAdapter()).getWrappedAdapter().getView(1,
				null, wall);
		GridView grid = row.findViewById(R.id.gridview);
		// Clicking that post's second picture starts the gallery, so the pager opens at item 1 of
		// the post's three pictures.
		grid.getAdapter().getView(1, null, grid).performClick();
		ActivityGalleryView gallery = Robolectric.buildActivity(ActivityGalleryView.class,
				AppTestSupport.nextStartedActivity(square)).setup().get();
		final ViewPager pager = gallery.findViewById(R.id.img_bro);
		ArrayList<String> pictures = gallery.getIntent().getBundleExtra("bundle")
				.getStringArrayList("ImaList");
		assertEquals(3, pictures.size());
		assertEquals(1, pager.getCurrentItem());

		long down = SystemClock.uptimeMillis();
		// A drag from x 280 to x 30 in five 50-pixel steps, 10 ms apart, is far and fast enough to
		// turn the pager to the next page, item 2.
		touch(pager, down, 0, MotionEvent.ACTION_DOWN, 280, 200);
		for (int i = 1; i <= 5; i++) {
			touch(pager, down, i * 10, MotionEvent.ACTION_MOVE, 280 - i * 50, 200);
		}
		touch(pager, down, 60, MotionEvent.ACTION_UP, 30, 200);
		assertEquals(2, pager.getCurrentItem());

		// Each page tags its image with "newimage", the page position and the picture's path. This
		// finds the image on page 2.
		final ImageView picture = pager.findViewWithTag("newimage" + 2 + pictures.get(2));
		AppTestSupport.waitFor("the picture", () -> picture.getDrawable() != null);
		// The scale once the picture has loaded; each zoom below is measured as a ratio to it.
		float fitted = scale(picture);
		for (float zoom : new float[] { 1.75f, 3f, 1f }) { // mid, max, then back to fitted
			// Two down/up pairs 150 ms apart at the same point make one double tap. Each double
			// tap moves the zoom one step: 1.75 times the fitted scale, then 3 times, then back to
			// 1. The ratio is polled until it is within 0.01 of that step.
			long tap = SystemClock.uptimeMillis();
			touch(picture, tap, 0, MotionEvent.ACTION_DOWN, 160, 200);
			touch(picture, tap, 50, MotionEvent.ACTION_UP, 160, 200);
			touch(picture, tap, 150, MotionEvent.ACTION_DOWN, 160, 200);
			touch(picture, tap, 200, MotionEvent.ACTION_UP, 160, 200);
			AppTestSupport.waitFor("the zoom to " + zoom,
					() -> Math.abs(scale(picture) / fitted - zoom) < 0.01f);
		}
	}

	@Test
	public void chatPictureIsSavedShownAcrossTheScreenAndZoomedWithTheControls() throws Exception {
		Bundle bundle = new Bundle();
		// The picture is named by a server path instead of a local file.
		bundle.putBoolean("isLocal", false);
		bundle.putString("imageurl", "/posts/hill1.png?size=full");
		ActivityImageView viewer = Robolectric.buildActivity(ActivityImageView.class, new Intent(
				RuntimeEnvironment.getApplication(), ActivityImageView.class).putExtra("bundle",
						bundle)).setup().get();
		final ImageView picture = viewer.findViewById(R.id.iv_photo);
		AppTestSupport.waitFor("the picture", () -> picture.getDrawable() != null);

		// The viewer's copy, saved under the type-1 cache folder in "download/", must equal the
		// stub backend's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/posts/hill1.png")
				.toPath()), Files.readAllBytes(new File(FileUtils.getCacheFolderNameByType(1)
						+ "download/hill1.png").toPath()));
		float across = scale(picture);
		// The scale times the bitmap's own width equals the view's width within one pixel, so the
		// picture spans the view.
		assertEquals(picture.getWidth(), across * picture.getDrawable().getIntrinsicWidth(), 1);
		ViewGroup zoom = viewer.findViewById(R.id.zoomCtrl);
		// Child 0 of the zoom controls zooms out and child 1 zooms in again. Only the direction of
		// each change is asserted, not its amount.
		zoom.getChildAt(0).performClick();
		float out = scale(picture);
		zoom.getChildAt(1).performClick();
		assertTrue(out < across && scale(picture) > out);
	}
}
