/*
 * Loads bitmaps by URL through three lookups in order: an in-memory LRU cache, a file on external
 * storage, then a network download. The memory cache is keyed by a file name derived from the URL.
 * loadBitmap uses HttpManager.analysisUrl to choose the network path or the local-path path. Both
 * paths put a bitmap read from storage back into memory, and the network path also writes each
 * download to the cache folder. Reading a file refreshes its modified time, which the cleanup
 * helpers use to delete the oldest 40% of a folder or files older than 30 days.
 */
package com.galrazo.carclub.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.utils.net.HttpManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class SyncImageLoader {
	/**
	 * Shared instance, created lazily by the first getInstance call and reused by every later
	 * call.
	 */
	private static SyncImageLoader imageLoader;

	private static final String TAG = SyncImageLoader.class
			.getCanonicalName();
	/**
	 * Free-space threshold in megabytes; checkAndRemoveCache compares it with freeSpaceOnSd.
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10; // sd卡最小可用空间 以m为单位
	private static final int MB = 1024 * 1024;
	/**
	 * Memory cache shared by both load paths, keyed by file name, so the same name is served from
	 * memory on the next request.
	 */
	private LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(
			200); // 定义内存缓存Map集合

	/**
	 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is beyond int range, so the 30L literal
	 * keeps the whole product in long arithmetic.
	 */
	private static final long mTimeDiff = 30L * 24 * 60 * 60 * 1000;// 删除 30天以前的缓存文件

	public static SyncImageLoader getInstance() {
		if (imageLoader == null)
			imageLoader = new SyncImageLoader();
		return imageLoader;
	}

	/**
	 * 通过url 获取图片
	 * 
	 * @param specialUrl
	 *            获取图片的url
	 * @return 如果没有找到图片 返回null
	 */

	public Bitmap loadBitmap(String specialUrl) throws BaseException {
		Bitmap bitmap = null;
		// A result of 0 goes to network loading and 1 goes to local-file loading; any other value
		// returns null without throwing.
		switch (HttpManager.analysisUrl(specialUrl)) {
		case 0:
			bitmap = loadBitmapByNetUrl(specialUrl);
			break;
		case 1:
			bitmap = loadBitmapByNativeUrl(specialUrl);
			break;
		default:
			break;
		}
		return bitmap;
	}

	/**
	 * 通过网络URL 加载图片时使用
	 * 
	 * @Description
	 * @param url
	 *            加载图片的网络URL
	 * @return 返回Bitmap
	 */
	private Bitmap loadBitmapByNetUrl(String url) {
		Bitmap bitmap = null;
		// The memory key and the stored file name both come from createNameByUrl, so one URL maps
		// to the same name at both levels.
		String fileName = FileUtils.createNameByUrl(url);
		bitmap = loadImgFromCache(fileName);
		if (bitmap == null) {
			String path = FileUtils.getCacheFolderNameByType(1)
					+ fileName;
			//从sd卡获取
			bitmap = loadImageFromSDCard(path);
			if (bitmap == null) {
				//从服务器获取
				bitmap = loadImgFromUrl(url);
				if (bitmap != null) {
					saveImgToCache(bitmap, fileName);
					FileUtils.saveCompressBitmapToSD(bitmap, path); // 缓存到本地
				}
			} else {
				//存入imgCache中
				saveImgToCache(bitmap, fileName);
			}
		}
		return bitmap;
	}

	/**
	 * 通过本地URL加载图片时使用
	 * 
	 * @Description
	 * @param path
	 *            本地URL
	 * @return Bitmap
	 */
	public Bitmap loadBitmapByNativeUrl(String path) throws BaseException {
		Bitmap bitmap = null;
		// Here the key is the file name taken from the given path, and the file is read from that
		// path directly; a miss at both levels returns null.
		String fileName = FileUtils.getFileNameByUrl(path);//如果无法找到文件名 会抛出异常
		bitmap = loadImgFromCache(fileName);
		if (bitmap == null) {
			bitmap = loadImageFromSDCard(path);
			if (bitmap != null) {
				saveImgToCache(bitmap, fileName);
			}
		}
		return bitmap;
	}

	/**
	 * 从SD卡获取图片
	 * 
	 * @Description
	 * @param path
	 *            图片文件路径
	 * @return 成功返回bitmap 失败返回null
	 */
	public Bitmap loadImageFromSDCard(String path) {
		Log.w("loadImageFromSDCard", path + "|||");
		Bitmap bitmap = null;
		File file = FileUtils.getFileFromSD(path);
		if (file != null) {
			// Touching the modified time on each read marks the file as recently used, so the
			// oldest-first sort in cleanup deletes it last.
			updateFileTime(file);
			bitmap = FileUtils.getBitmapFromFile(path);
			if (bitmap != null) {
				Log.w("loadImageFromSDCard", "获取成功");
			}
		}
		return bitmap;
	}

	/**
	 * 保存图片入内存中
	 * 
	 * @Description
	 * @param bitmap
	 *            位图
	 * @param imageName
	 *            文件名
	 */
	public void saveImgToCache(Bitmap bitmap, String imageName) {
		imageCache.put(imageName, bitmap);
	}

	/**
	 * * 从内存中加载图片
	 * 
	 * @Description
	 * @param imageName
	 * @return 如果没获取到 返回null
	 */
	public Bitmap loadImgFromCache(String imageName) {
		Log.w("loadImgFromCache", imageName + "|||");
		Bitmap bitmap = null;
		// A null or empty name skips the lookup and returns null.
		if (imageName != null && (!imageName.equals(""))) {
			bitmap = imageCache.get(imageName);
			if (bitmap != null)
				Log.w("loadImgFromCache", "获取成功");
		}
		return bitmap;
	}

	/**
	 * 根据名字删除
	 * 
	 * @Description
	 * @param imageName
	 *            文件名字
	 */
	public void deleteImgFromCache(String imageName) {
		Log.w("deleteImgFromCache", imageName + "|||");
		imageCache.remove(imageName);
	}

	/**
	 * 删除所有缓存
	 * 
	 * @Description
	 */
	public void deleteAllImgFromCache() {
		imageCache.clear();
	}

	/**
	 * 通过url,下载图片到SD卡
	 * 
	 * @param url
	 *            URL地址
	 * @return ：成功返回bitmap 失败返回null
	 */
	private Bitmap loadImgFromUrl(String url) {
		Bitmap bitmap = null;
		String fileName = FileUtils.createNameByUrl(url);
		// The download uses folder type 1, the same type loadBitmapByNetUrl uses to build its
		// path; null comes back if no file exists afterwards.
		File file = FileUtils.downloadFile(1, url, fileName);
		if (file != null && file.exists()) {
			bitmap = FileUtils.getBitmapFromFile(file.getAbsolutePath());
		}
		return bitmap;
	}

	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Multiplying as doubles avoids overflowing the block product; for example 2,621,440
		// blocks × 4096 bytes / 1,048,576 = 10,240 MB, and the cast truncates any fraction.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	private void updateFileTime(String dir, String fileName) {
		File file = new File(dir, fileName);
		updateFileTime(file);
	}

	private void updateFileTime(File file) {
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	private void checkAndRemoveCache(String dirPath, int CACHE_SIZE) {
		Log.w(TAG, "checkAndRemoveCache");
		File dir = new File(dirPath);
		File[] files = dir.listFiles();

		if (files == null) {
			Log.w(TAG, "files is null");
			return;
		}
		if (files.length == 0) return;
		// 缓存未超过CACHE_SIZE M 并且可使用空间不少于10M 时不清除
		int dirSize = 0;
		for (int i = 0; i < files.length; i++)
			dirSize += files[i].length();
		// Nothing is deleted while the folder is at most CACHE_SIZE MB and at least 10 MB is free;
		// failing either condition triggers deletion.
		if (dirSize <= CACHE_SIZE * MB
				&& FREE_SD_SPACE_NEEDED_TO_CACHE <= freeSpaceOnSd()) {
			return;
		}
		// Truncating 0.4n + 1 gives 1 file for n = 1, 2 for n = 3, and 5 for n = 10; the result
		// never exceeds n for n ≥ 1, so files[i] stays in bounds.
		int removeFactor = (int) ((0.4 * files.length) + 1);

		// 清除比例设为40%
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// The sort is ascending by modified time, so the loop deletes the oldest files first; a
		// single file needs no sorting.
		if (files.length >= 2)
			Arrays.sort(files, new FileLastModifSort());
		for (int i = 0; i < removeFactor; i++) {
			File file = files[i];
			if (file != null && file.exists())
				file.delete();
		}
	}

	/**
	 * 根据比例 清楚图片缓存
	 * 
	 * @Description
	 * @param dirPath
	 *            文件夹路径
	 */
	private void removeCache(String dirPath) {
		Log.w(TAG, "removeCache");
		File dir = new File(dirPath);
		File[] files = dir.listFiles();

		if (files == null) {
			Log.w(TAG, "files is null");
			return;
		}
		if (files.length == 0) return;
		// Uses the same 40% rule without the size or free-space check, so a non-empty folder
		// always loses at least one file.
		int removeFactor = (int) ((0.4 * files.length) + 1);
		// 清除比例设为40%
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		if (files.length >= 2)
			Arrays.sort(files, new FileLastModifSort());
		for (int i = 0; i < removeFactor; i++) {
			File file = files[i];
			if (file != null && file.exists())
				file.delete();
		}
	}

	/**
	 * 清除文件夹中图片过期图片 以保证在加载新的图片时，文件夹中的缓存图片依旧为最新的缓存图片
	 * 
	 * @Description
	 * @param dirPath
	 *            文件夹名字
	 * @param filename
	 *            文件名字
	 */
	private void removeExpiredCache(String dirPath, String filename) {
		File file = new File(dirPath, filename);
		// Age is measured from the last modification, which every storage read refreshes, so only
		// files not read for over 30 days are removed.
		if (file.exists()
				&& (System.currentTimeMillis() - file.lastModified()) > mTimeDiff) {
			Log.w(TAG, "Clear some expiredcache files ");
			file.delete();
		}
	}

	/**
	 * 根据文件的最后修改时间进行排序 *
	 */
	class FileLastModifSort implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			// Orders files ascending by lastModified, with equal times comparing as 0.
			if (arg0 == null || arg1 == null)
				return -1;
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
