/*
 * Displays one photo full-screen with pinch and button zoom, taken either from a local cache file
 * or by downloading it over HTTP. onCreate reads the "isLocal" and "imageurl" extras, shows a
 * local file right away, and builds the zoom buttons and mHandler. Only after that does it start a
 * remote download on a worker thread. downloadFile writes to the file named by getPath and posts
 * progress codes to mHandler. On the main thread, mHandler updates the progress bar, then decodes
 * and shows the finished file. The fields fileSize and downloadSize are written by the worker and
 * read by the handler.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.utils.FileUtils;
import com.galrazo.carclub.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Describe:用于展示动态或个人相册中的图片；
 * 有两种情况，用户点击图片本地浏览，直接浏览；点击url下载浏览； 
 */
public class ActivityImageView extends Activity {

	/**
	 * True means image_url names a file already in the cache folder; false means it is a server
	 * path to download.
	 */
	private boolean islocal;
	private PhotoViewAttacher mAttacher;
	private ImageView image_browse, position_image;
	private LinearLayout image_back;
	/**
	 * For local images this is a file name relative to path; for remote ones it is appended to the
	 * offline server base URL, and getPath derives the cache file name from it.
	 */
	private String image_url = "";
	private ProgressBar image_bar;
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_PREPARE = 0;
	private static final int DOWNLOAD_FAILED = 3;
	/**
	 * Written by the download thread and read in mHandler to size and advance the progress bar;
	 * both are reset to 0 after a finished download.
	 */
	private int fileSize = 0;
	private int downloadSize = 0;
	private Handler mHandler = null;
	public static final int UNCONSTRAINED = -1;
	private String path = FileUtils.getCacheFolderNameByType(1);
	private TextView bar_text;
	private Bitmap bitmap;
	private int ScreenWidth = 0;
	/**
	 * Zoom focus point for the zoom buttons; it stays 0 until the first button press fills it with
	 * the centre of the decor view.
	 */
	private float central_x;
	private float central_y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_image_view);
		init();

		Bundle bundle = getIntent().getBundleExtra("bundle");
		islocal = bundle.getBoolean("isLocal");
		image_url = bundle.getString("imageurl");
		if (islocal) {
			if (image_url != null && !image_url.equals("")) {
				
				// Local images are read from the cache root itself, not from the "download"
				// subfolder that getPath uses.
				File root = new File(path);
                File imageFile = new File(root,
                        image_url);
                String imagePath = imageFile.getAbsolutePath();
				bitmap = BitmapFactory.decodeFile(imagePath);
				showImage(bitmap);
				// Stops and hides the spinning placeholder started in init, since the image is
				// already on screen.
				position_image.clearAnimation();
				position_image.setVisibility(View.GONE);
			}
		}
		image_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityImageView.this.finish();
			}
		});

		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);

		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (bitmap != null) {
					// Computed on the first press rather than in onCreate, because the decor view
					// has no size until layout has run.
					if (central_x == 0 || central_y == 0) {
						View view = ActivityImageView.this.getWindow()
								.getDecorView();
						central_x = view.getWidth() / 2;
						central_y = view.getHeight() / 2;
					}
					float scale = mAttacher.getScale();
					float mMaxScale = mAttacher.getMaxScale();
					float mMidScale = mAttacher.getMidScale();
					// Zoom in steps from below mid to mid, then up to max; at max or above,
					// nothing happens.
					if (scale < mMidScale) {
						mAttacher.zoomTo(mMidScale, central_x,
								central_y);
					} else if (scale >= mMidScale && scale < mMaxScale) {
						mAttacher.zoomTo(mMaxScale, central_x,
								central_y);
					}
				}
			}
		});

		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bitmap != null) {
					if (central_x == 0 || central_y == 0) {
						View view = ActivityImageView.this.getWindow()
								.getDecorView();
						central_x = view.getWidth() / 2;
						central_y = view.getHeight() / 2;
					}
					float scale = mAttacher.getScale();
					float mMinScale = mAttacher.getMinScale();
					float mMidScale = mAttacher.getMidScale();
					
					// Zoom out steps from above mid back to mid, then down to min; at min, nothing
					// happens.
					if (scale <= mMidScale && scale > mMinScale) {
						mAttacher.zoomTo(mMinScale, central_x,
								central_y);
					} else if (scale > mMidScale) {
						mAttacher.zoomTo(mMidScale, central_x,
								central_y);
					}
				}
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent once before the first byte is written, so the bar's maximum is set before
				// any progress is applied.
				case DOWNLOAD_PREPARE:
					image_bar.setVisibility(View.VISIBLE);
					bar_text.setVisibility(View.VISIBLE);
					image_bar.setMax(fileSize);
					// falls through to show the initial progress
				case DOWNLOAD:
					image_bar.setProgress(downloadSize);
					// Integer percentage, e.g. 5120 of 20480 bytes gives 5120*100/20480 = 25.
					int res = downloadSize * 100 / fileSize;
					bar_text.setText("已下载:" + res + "%");
					break;
				case DOWNLOAD_FINISH:
					try {
						// Only these extensions are decoded; any other finished file is left on
						// disk and the placeholder keeps spinning.
						if (getPath().endsWith(".jpg")
								|| getPath().endsWith(".png")
								|| getPath().endsWith(".gif")) {

							FileInputStream fis = new FileInputStream(
									getPath());
							bitmap = BitmapFactory.decodeStream(fis);
							fis.close();
							showImage(bitmap);
							position_image.clearAnimation();
							position_image.setVisibility(View.GONE);
						}
						// Resets the counters so that a later download starts its progress from
						// zero.
						downloadSize = 0;
						fileSize = 0;
						image_bar.setVisibility(View.GONE);
						bar_text.setVisibility(View.GONE);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						position_image.clearAnimation();
						position_image.setImageDrawable(getResources()
								.getDrawable(R.drawable.pic_default_active));
						Toast.makeText(ActivityImageView.this, "下载失败，找不到文件",
								Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						position_image.clearAnimation();
						position_image.setImageDrawable(getResources()
								.getDrawable(R.drawable.pic_default_active));
						Toast.makeText(ActivityImageView.this, "下载失败，I/O错误",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case DOWNLOAD_FAILED:
					Toast.makeText(ActivityImageView.this, "下载失败",
							Toast.LENGTH_SHORT).show();
					image_bar.setVisibility(View.GONE);
					bar_text.setVisibility(View.GONE);
					break;
				}
			}
		};
		// The download reports through mHandler, so it starts once the handler exists.
		if (!islocal && image_url != null && !image_url.equals("")) {
			startDownload(StringUtils.getHttpFromHttps(MyApp.offlineurl) + image_url);
		}
	}

	public void showImage(Bitmap bitmap) {
		if (bitmap != null) {
			image_browse.setImageBitmap(bitmap);
			// A bitmap wider than the screen is shrunk to fit; a narrower one is scaled up to
			// screen width, e.g. a 540x360 bitmap on a 1080-pixel screen zooms by 2.0 about (1080,
			// 720).
			if (bitmap.getWidth() > ScreenWidth) {
				mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				mAttacher.setScaleType(ImageView.ScaleType.CENTER);
				mAttacher.zoomTo((float) ScreenWidth / bitmap.getWidth(),
						ScreenWidth, ScreenWidth * bitmap.getHeight()
								/ bitmap.getWidth());
			}
			// Lets attach some listeners, not required though!
			mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
			mAttacher.setOnPhotoTapListener(new PhotoTapListener());
		}

	}

	public void init() {
		image_back = (LinearLayout) findViewById(R.id.image_back);
		image_browse = (ImageView) findViewById(R.id.iv_photo);

		position_image = (ImageView) findViewById(R.id.position_pic);
		image_bar = (ProgressBar) findViewById(R.id.image_bar);
		bar_text = (TextView) findViewById(R.id.bar_text);
		mAttacher = new PhotoViewAttacher(image_browse);

		// Rotating placeholder that spins while the image loads; it is stopped once an image is
		// shown or a decode fails.
		Animation operatingAnim = AnimationUtils
				.loadAnimation(this, R.anim.rotate360);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			position_image.startAnimation(operatingAnim);
		}

		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Width in pixels used by showImage to choose between shrinking and stretching.
		ScreenWidth = metric.widthPixels;

	}

	private class MatrixChangeListener implements
			PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {

		}
	}

	private class PhotoTapListener implements
			PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {

		}

	}

	public void startDownload(final String url) {
		// The network work runs off the main thread; results reach the UI only through mHandler
		// messages.
		new Thread() {
			@Override
			public void run() {
				downloadFile(url);
				super.run();
			}
		}.start();
	}

	public void downloadFile(String url) {

		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		try {

			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.connect();
			is = conn.getInputStream();
			// A length below 1 (e.g. -1 when the server sends none) is reported as a failure,
			// since the progress math divides by it.
			fileSize = conn.getContentLength();
			if (fileSize >= 1 && is != null) {
				file = new File(getPath());
				FileInputStream cache = null;
				// A file that already exists counts as a cache hit only if its size matches the
				// server's length; otherwise it is downloaded again over the old copy.
				if (!file.exists()) {
					mHandler.sendEmptyMessage(DOWNLOAD_PREPARE);
					fos = new FileOutputStream(getPath());
					byte[] bytes = new byte[1024];
					int len = -1;
					while ((len = is.read(bytes)) != -1) {
						fos.write(bytes, 0, len);
						downloadSize += len;
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					fos.close();
				} else {
					cache = new FileInputStream(getPath());
					int cachesize = cache.available();
					cache.close();

					// E.g. a content length of 20480 and a cached file of 20480 bytes skip the
					// download and go straight to DOWNLOAD_FINISH.
					if (fileSize == cachesize) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_PREPARE);
						fos = new FileOutputStream(getPath());
						byte[] bytes = new byte[1024];
						int len = -1;
						while ((len = is.read(bytes)) != -1) {
							fos.write(bytes, 0, len);
							downloadSize += len;
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						fos.close();
					}
				}
				is.close();
			} else {
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		} catch (Exception e) {
			// Removes a partly written file so the size check does not treat it as valid next
			// time.
			if (file != null && file.exists())
				file.delete();
			mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			e.printStackTrace();
		}
	}

	private String getPath() throws IOException {
		String folder = FileUtils.getCacheFolderNameByType(1)+"download"+File.separator;
		File file = new File(folder);
		if (!file.exists())
			file.mkdirs();

		// Takes the text between the last "/" and the first "?", e.g. "a/b/pic.jpg?s=1" becomes
		// "pic.jpg".
		String filename = image_url.substring(
				image_url.lastIndexOf("/") + 1, image_url.indexOf("?"));
		folder += filename;
		return folder;
	}

	@Override
	protected void onDestroy() {
		// Releases the attacher's listeners and the decoded bitmap's pixel memory when the screen
		// closes.
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
		if(bitmap!=null)
			bitmap.recycle();
		super.onDestroy();
	}
}
