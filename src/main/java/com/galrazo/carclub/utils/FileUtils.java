package com.galrazo.carclub.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.galrazo.carclub.core.BaseException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files on the SD card: the app's cache folders under <sdcard>/CarClub/, bitmaps read from and
 * written to them, downloads into them, and the file-name and suffix helpers of the transfers.
 */
public class FileUtils {

	/** Cache type of pictures: chat pictures and images loaded by SyncImageLoader. */
	private static final int TYPE_IMAGE = 1;
	/** Cache type of files downloaded by HttpTransfer. */
	private static final int TYPE_DOWNLOAD = 5;

	private static final String ROOT_FOLDER = "CarClub";
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Absolute path of the cache folder of type, ending with a separator, e.g.
	 * "/sdcard/CarClub/Image/" for type 1. The folder is not created here.
	 */
	public static String getCacheFolderNameByType(int type) {
		String folder;
		switch (type) {
		case TYPE_IMAGE:
			folder = "Image";
			break;
		case TYPE_DOWNLOAD:
			folder = "Download";
			break;
		default:
			folder = "Cache";
			break;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + ROOT_FOLDER + File.separator + folder
				+ File.separator;
	}

	/** A file name that is always the same for the same url: its MD5 in hex. */
	public static String createNameByUrl(String url) {
		return MD5Util.getDigest(url);
	}

	/**
	 * The file-name part of path, after its last '/'. Throws when path is null or ends with '/'.
	 */
	public static String getFileNameByUrl(String path) throws BaseException {
		if (path == null) {
			throw new BaseException();
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			throw new BaseException();
		}
		return name;
	}

	/** The file at path if it exists, else null. */
	public static File getFileFromSD(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	/** The picture in the file at path, or null when it cannot be decoded. */
	public static Bitmap getBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes bitmap as a JPEG (quality 80) to fullPath, creating its folder, and returns that
	 * file.
	 */
	public static File saveCompressBitmapToSD(Bitmap bitmap, String fullPath) {
		File file = new File(fullPath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			closeQuietly(out);
		}
		return file;
	}

	/**
	 * Downloads url into the cache folder of type as fileName and returns the file, or null when
	 * the server does not answer 200 or the transfer fails (a partial file is removed).
	 */
	public static File downloadFile(int type, String url, String fileName) {
		File folder = new File(getCacheFolderNameByType(type));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			out = null;
			return file;
		}
		catch (IOException e) {
			e.printStackTrace();
			closeQuietly(out);
			out = null;
			file.delete();
			return null;
		}
		finally {
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes the picture at path at a reduced size. It is sampled down by powers of two while it
	 * stays at least maxWidth x maxHeight in one dimension; when scaleToFit is true the result is
	 * then scaled to fit inside maxWidth x maxHeight, keeping its proportions. Null when the file
	 * cannot be decoded.
	 */
	public static Bitmap dealBitmap(boolean scaleToFit, String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}

		int sampleSize = 1;
		while (width / (sampleSize * 2) >= maxWidth
				|| height / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || !scaleToFit) {
			return bitmap;
		}

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		if (bitmapWidth <= maxWidth && bitmapHeight <= maxHeight) {
			return bitmap;
		}
		float scale = Math.min((float) maxWidth / bitmapWidth, (float) maxHeight
				/ bitmapHeight);
		int newWidth = Math.max(1, Math.round(bitmapWidth * scale));
		int newHeight = Math.max(1, Math.round(bitmapHeight * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Filesystem path of a picked picture: file Uris, MediaStore content Uris and (from
	 * Android 4.4) documents of the media and external-storage providers. Null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + File.separator
							+ split[1];
				}
			}
			else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				if (split.length > 1 && "image".equals(split[0])) {
					return getDataColumn(context,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "=?",
							new String[] { split[1] });
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection,
				selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			return null;
		}
		finally {
			cursor.close();
		}
	}

	/** Deletes the file at path if it exists. */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/** Length of the file at path in bytes, 0 if it does not exist. */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * Reads the file at path from byte offset into buffer, filling it as far as the file goes, and
	 * returns the number of bytes read; 0 at the end of the file. A missing file throws status 404.
	 */
	public static int getBytesFromFile(byte[] buffer, String path, int offset) throws BaseException {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
			file.seek(offset);
			int total = 0;
			while (total < buffer.length) {
				int len = file.read(buffer, total, buffer.length - total);
				if (len == -1) {
					break;
				}
				total += len;
			}
			return total;
		}
		catch (FileNotFoundException e) {
			throw new BaseException(404, e.getMessage());
		}
		catch (IOException e) {
			throw new BaseException(BaseException.UNKNOWN_CODE, e.getMessage());
		}
		finally {
			closeQuietly(file);
		}
	}

	/**
	 * The extension of the file named by url or path, without the dot: the text after the last '.'
	 * of its last segment, with any query removed. Null when it has none.
	 */
	public static String getSuffixByUrl(String url) {
		String name = url;
		if (name.indexOf('?') >= 0) {
			name = name.substring(0, name.indexOf('?'));
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int point = name.lastIndexOf('.');
		if (point < 0 || point == name.length() - 1) {
			return null;
		}
		return name.substring(point + 1);
	}

	/**
	 * The text after the last '.' of url's last path segment, without the dot; a query that
	 * follows it is kept ("/a/b.jpg?v=1.2" gives "jpg?v=1.2"). Throws when that segment contains
	 * no '.'.
	 */
	public static String getSuffixByUrlContainPoint(String url) throws BaseException {
		if (url == null) {
			throw new BaseException();
		}
		String path = url;
		if (path.indexOf('?') >= 0) {
			path = path.substring(0, path.indexOf('?'));
		}
		int point = path.lastIndexOf('.');
		if (point < path.lastIndexOf('/') + 1) {
			throw new BaseException();
		}
		return url.substring(point + 1);
	}

	/**
	 * File name for a new download of the given cache type: name (or the current time in ms when
	 * name is empty) followed by "." + suffix when there is a suffix that name does not already
	 * end with.
	 */
	public static String createNameByUrlAndSuffix(int type, String name, String suffix) {
		String fileName = StringUtils.notNullEmpty(name) ? name : String
				.valueOf(System.currentTimeMillis());
		if (StringUtils.notNullEmpty(suffix) && !fileName.endsWith("." + suffix)) {
			fileName = fileName + "." + suffix;
		}
		return fileName;
	}

	/** Absolute path for fileName in the download folder, which is created if missing. */
	public static String getFilePathByFileName(String fileName) {
		File folder = new File(getCacheFolderNameByType(TYPE_DOWNLOAD));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, fileName).getAbsolutePath();
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
