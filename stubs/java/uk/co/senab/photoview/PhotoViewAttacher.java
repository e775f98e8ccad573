// Stand-in for Chris Banes' PhotoView 1.2.x PhotoViewAttacher, with the zoomTo the served 1.2.x lacks.
// Keeps the image in a Matrix (ScaleType.MATRIX): fitted to the view, zoomed around a focal point
// (by zoomTo, a pinch, or a double tap that animates to the next of mid, max and min scale),
// dragged with one finger; taps are reported as fractions of the shown image. A drag that meets
// the image's edge is left to the parent (a pager turns the page).
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;
	private static final float SCALE_TOLERANCE = 0.01f;
	private static final int ZOOM_DURATION = 200;

	private ImageView imageView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

	/** Fits the drawable into the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and drag, applied after the fit. */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();

	private OnMatrixChangedListener matrixChangeListener;
	private OnPhotoTapListener photoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				ImageView view = PhotoViewAttacher.this.imageView;
				RectF rect = getDisplayRect();
				ViewParent parent = view.getParent();
				if (parent != null && rect != null && (distanceX < 0 ? rect.left >= 0
						: rect.right <= view.getWidth() - view.getPaddingLeft() - view.getPaddingRight())) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// An animated zoom ends a hair off its target, so each step is compared with a
				// small tolerance.
				float next = scale < MID_SCALE - SCALE_TOLERANCE ? MID_SCALE
						: scale < MAX_SCALE - SCALE_TOLERANCE ? MAX_SCALE : MIN_SCALE;
				animateZoom(scale, next, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = getDisplayRect();
				float tapX = e.getX() - PhotoViewAttacher.this.imageView.getPaddingLeft();
				float tapY = e.getY() - PhotoViewAttacher.this.imageView.getPaddingTop();
				if (photoTapListener != null && rect != null && rect.contains(tapX, tapY)) {
					float x = (tapX - rect.left) / rect.width();
					float y = (tapY - rect.top) / rect.height();
					photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, x, y);
					return true;
				}
				return false;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale() * detector.getScaleFactor();
						zoomTo(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)),
								detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		applyMatrix();
	}

	/** Refits the ImageView's (new) drawable, unzoomed. */
	public void update() {
		suppMatrix.reset();
		applyMatrix();
	}

	/** Zooms from one scale to another over ZOOM_DURATION, a step each animation frame. */
	private void animateZoom(final float from, final float to, final float focalX, final float focalY) {
		final long start = AnimationUtils.currentAnimationTimeMillis();
		SDK16.postOnAnimation(imageView, new Runnable() {
			@Override
			public void run() {
				if (imageView == null) {
					return;
				}
				float t = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - start)
						/ (float) ZOOM_DURATION);
				zoomTo(from + (to - from) * t, focalX, focalY);
				if (t < 1f) {
					SDK16.postOnAnimation(imageView, this);
				}
			}
		});
	}

	/** Zoom relative to the fitted image: 1 = fitted. */
	public float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public float getMaxScale() {
		return MAX_SCALE;
	}

	public float getMidScale() {
		return MID_SCALE;
	}

	public float getMinScale() {
		return MIN_SCALE;
	}

	/** Sets the zoom to scale, keeping the point (focalX, focalY) of the view in place as far as the image edges allow. */
	public void zoomTo(float scale, float focalX, float focalY) {
		float factor = scale / getScale();
		suppMatrix.postScale(factor, factor, focalX, focalY);
		applyMatrix();
	}

	/** How the image is fitted: CENTER (no scaling), CENTER_INSIDE (shrink only); anything else fits it centred. Resets the zoom. */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		suppMatrix.reset();
		applyMatrix();
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		matrixChangeListener = listener;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	/** Detaches from the ImageView; the attacher does nothing afterwards. */
	public void cleanup() {
		if (imageView != null) {
			imageView.setOnTouchListener(null);
			imageView.removeOnLayoutChangeListener(this);
		}
		imageView = null;
		matrixChangeListener = null;
		photoTapListener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (imageView == null || imageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			applyMatrix();
		}
	}

	/** Fits the current drawable into the view, adds the zoom, keeps the edges in view and shows the result. */
	private void applyMatrix() {
		if (imageView == null) {
			return;
		}
		Drawable d = imageView.getDrawable();
		float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			boolean fits = dw <= viewWidth && dh <= viewHeight;
			if (scaleType == ImageView.ScaleType.CENTER || (scaleType == ImageView.ScaleType.CENTER_INSIDE && fits)) {
				baseMatrix.postTranslate((viewWidth - dw) / 2f, (viewHeight - dh) / 2f);
			} else {
				baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
			}
			keepInBounds(viewWidth, viewHeight);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);
		RectF rect = getDisplayRect();
		if (matrixChangeListener != null && rect != null) {
			matrixChangeListener.onMatrixChanged(rect);
		}
	}

	/** Centres the image on an axis where it is smaller than the view, else stops a gap at its edges. */
	private void keepInBounds(float viewWidth, float viewHeight) {
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		RectF rect = displayRect(m);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= viewWidth) {
			dx = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
	}

	/** Where the drawable is shown, in view coordinates; null without a drawable. */
	private RectF getDisplayRect() {
		if (imageView == null || imageView.getDrawable() == null) {
			return null;
		}
		return displayRect(drawMatrix);
	}

	private RectF displayRect(Matrix m) {
		Drawable d = imageView.getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		return rect;
	}

	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}
}
