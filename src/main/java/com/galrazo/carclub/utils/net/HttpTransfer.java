/*
 * Runs one file upload or download on its own thread and reports the outcome as Handler messages.
 * start() picks the direction: UPLOAD_TYPE (0) runs HttpUploadRunnable and any other value runs
 * HttpDownloadRunnable; stop() interrupts that thread, and both runnables check the interrupt flag
 * between steps. An upload fetches a token, then sends the file in blocks starting at progress;
 * each 201 reply moves progress and replaces checkSum, and a 200 reply ends the upload with result
 * URLs. A download issues a ranged GET from the local file's size and appends to it. Both
 * runnables share the outer progress, checkSum and handler fields: final results go to
 * resultHandler and progress updates go to progressHandler.
 */
package com.galrazo.carclub.utils.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.utils.FileUtils;
import com.galrazo.carclub.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTransfer {

	public static final int DOWNLOAD_TYPE = 1;
	public static final int UPLOAD_TYPE = 0;
	public static final int ORI_UPLOAD = 0;
	public static final int THUM_UPLOAD = 1;

	/**
	 * 128 KiB (131072 bytes) is the size of one upload request body.
	 */
	private static final int BLOCK_SIZE = 128 * 1024;
	/**
	 * 524288 bytes, so one read from the file fills at most four blocks.
	 */
	private static final int CACHE_SIZE = 4 * BLOCK_SIZE;
	/**
	 * Byte offset shared by both directions: for uploads it is the next offset the server expects,
	 * and for downloads it is the number of bytes already on disk.
	 */
	private int progress = 0;
	private Handler resultHandler;
	private Handler progressHandler;
	/**
	 * 1 uploads with suffix jpg and reports an ImgUrls array, 2 uses amr, and any other value
	 * takes the suffix from filePath.
	 */
	private int contentType = 5;
	private int transferType;
	/**
	 * Local file for uploads; the third constructor stores the download URL here instead.
	 */
	private String filePath;
	private String fileName;
	private String fileLocalPath;
	private Thread uploadThread;
	/**
	 * Sent with every block and replaced by the checkSum of each 201 reply.
	 */
	private String checkSum;
	private Thread downloadThread;

	private int thum = 0;

	public HttpTransfer(int mContentType, int type, String mfilePath,
			Handler mResultHandler) {
		this.contentType = mContentType;
		this.transferType = type;
		this.filePath = mfilePath;
		this.resultHandler = mResultHandler;
	}

	/**
	 * A progress value counts only together with a non-empty checkSum; otherwise the upload
	 * restarts at offset 0. The handler argument becomes resultHandler.
	 */
	public HttpTransfer(int type, String mfilePath, int mProgress,
			String mCheckSum, Handler onProgressHandler) {
		this.transferType = type;
		this.filePath = mfilePath;
		this.checkSum = mCheckSum;
		if (this.checkSum == null || TextUtils.isEmpty(this.checkSum)) {
			this.progress = 0;
		}
		else {
			this.progress = mProgress;
		}
		this.resultHandler = onProgressHandler;
	}

	/**
	 * The URL goes into filePath; filePath here is the local file that a resumed download appends
	 * to.
	 */
	public HttpTransfer(int downloadType, String url, String filename,
			Handler result, String filePath) {
		this.transferType = downloadType;
		this.filePath = url;
		this.fileName = filename;
		this.resultHandler = result;
		this.fileLocalPath = filePath;
	}

	public void start() {
		if (transferType == HttpTransfer.UPLOAD_TYPE) {
			startUpload();
		}
		else {
			startDownload();
		}
	}

	public void stop() {
		if (transferType == HttpTransfer.UPLOAD_TYPE) {
			stopUpload();
		}
		else {
			stopDownload();
		}
	}

	public void startUpload() {
		// thum is read now, so setThum must be called before start.
		HttpUploadRunnable uploadRunnable = new HttpUploadRunnable(thum);
		uploadThread = new Thread(uploadRunnable);
		uploadThread.start();
	}

	public void stopUpload() {
		if (uploadThread == null || !uploadThread.isAlive())
			return;
		// The runnable only stops at its next Thread.interrupted() check, which falls between
		// blocks.
		uploadThread.interrupt();
	}

	public void startDownload() {
		// fileLocalPath is copied here, while the URL is taken from filePath when the runnable is
		// created.
		HttpDownloadRunnable downloadRunnable = new HttpDownloadRunnable(
				fileLocalPath);
		downloadThread = new Thread(downloadRunnable);
		downloadThread.start();
	}

	public void stopDownload() {
		if (downloadThread == null || !downloadThread.isAlive())
			return;
		downloadThread.interrupt();
	}

	public void Log(String title, String content) {
	}

	public class HttpUploadRunnable implements Runnable {

		private String sessionId;
		private String token;
		/**
		 * One-slot array passed to every HttpManager call this runnable makes, for both the token
		 * request and the block requests.
		 */
		private HttpClient[] httpClients=new HttpClient[1];
		private boolean isRunning = false;

		private String url = MyApp.offlineurl;
		private int thum;

		public HttpUploadRunnable(int thum) {
			this.thum = thum;

			// Runs on the caller's thread and hashes the whole file before the upload thread
			// starts. For a missing file it posts a 404 failure and leaves sessionId null, but the
			// thread is still started.
			try {
				sessionId = getSessionID(filePath);
			}
			catch (BaseException e) {
				e.printStackTrace();
				onUploadFailed(e.getStatusCode());
			}
		}

		public void run() {
			try {
				// A null token, or an interrupt before any block is sent, posts a failure using
				// the default BaseException status code.
				token = getAuthToken(url, httpClients);
				if (token == null || TextUtils.isEmpty(token)
						|| Thread.interrupted()) {
					onUploadFailed((new BaseException()).getStatusCode());

					return;
				}
				else {
					isRunning = true;
					// Each pass re-reads the file from the current progress; it repeats until
					// blockUploadFile2 returns true (finish, failure or retries used up) or the
					// thread is interrupted.
					while (isRunning && !Thread.interrupted()) {
						if (blockUploadFile2(httpClients))
							this.isRunning = false;
					}
				}
			}
			catch (BaseException e) {
				e.printStackTrace();
				onUploadFailed(e.getStatusCode());
			}
		}

		private String getSessionID(String filePath) throws BaseException {
			File file = new File(filePath);
			if (!file.exists()) {
				throw new BaseException(404);
			}

			String sessionId = null;

			try {
				sessionId = MD5Util.getFileMD5String(file);
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return sessionId;
		}

		private String getAuthToken(String url,HttpClient[] httpClients) throws BaseException {
			if (!LoginControler.checkIsElggLogin()) {
				// -1000 is the status code reported when the user is not logged in.
				throw new BaseException(-1000);
			}

			if (contentType != 1 && contentType != 2) {
				FileUtils.getSuffixByUrl(filePath);
			}

			String uid = MyApp.userInfo.getUid();
			String auth_token = MyApp.userInfo.getAuthToken();

			String authUrl = url + MyApp.authUrlSuffix + "?uid=" + uid
					+ "&auth_token=" + auth_token;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String res = NetRequestRunner
					.request(httpClients, authUrl, params, "GET");

			// The auth token and the returned upload token are not logged
			Log.e("authUrl", url + MyApp.authUrlSuffix + "?uid=" + uid);
			return handleTokenResult(res);
		}

		/**
		 * Returns the token only when result.success is 1. A reply carrying error_code is thrown
		 * as BaseException, and malformed JSON yields null, which run() treats as a failure.
		 */
		private String handleTokenResult(String res) throws BaseException {
			if (res == null || TextUtils.isEmpty(res)) {
				throw new BaseException();
			}

			String token = null;
			JSONObject resObj = null;

			try {
				resObj = new JSONObject(res);
				if (!resObj.isNull("result")) {
					JSONObject result = resObj.getJSONObject("result");
					if (!result.isNull("success") && !result.isNull("token")) {
						if (result.getInt("success") == 1) {
							token = result.getString("token");
						}
					}
				}
				else if (!resObj.isNull("error_code")) {
					if (!resObj.isNull("error")) {
						throw new BaseException(resObj.getInt("error_code"),
								resObj.getString("error"));
					}
					else {
						throw new BaseException(resObj.getInt("error_code"));
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return token;
		}

		public boolean blockUploadFile() {
			try {
				String suffix = "";
				if(contentType == 1){
					suffix="jpg";
				}else if(contentType == 2)
				{
					suffix = "amr";
				}else {
				suffix = FileUtils.getSuffixByUrlContainPoint(filePath);
				}
				
				String requestUrl = url + "/upload" + "?token=" + token
						+ "&suffix=" + suffix + "&thum=" + thum;
				// Single-request variant: the whole file is sent in one call from progress, with
				// the same 200/201 handling as TransferMethod.
				Bundle res = HttpManager.openUrlUploadFile(requestUrl, filePath,
						sessionId, checkSum, progress);

				if (res != null) {
					int statusCode = res.getInt("statusCode");
					String[] urls = new String[3];
					String uploadRes = handleResult(res, urls);

					if (statusCode == 200) {
						onUploadFinish(statusCode, contentType, urls);
						return true;
					}
					else if (statusCode == 201) {
						if (uploadRes.contains("-")
								&& uploadRes.contains("/")) {
							try {
								progress = Integer
										.parseInt(uploadRes
												.substring(uploadRes
														.indexOf("-") + 1,
														uploadRes.indexOf("/")));
								if (progress > 0)
									progress = progress + 1;
							}
							catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						checkSum = res.getString("checkSum");
						onUploadProgress();
						return false;
					}
					onUploadFailed(statusCode);
				}
			}
			catch (BaseException e) {
				onUploadFailed(e.getStatusCode());
				return true;
			}

			return true;
		}

		/**
		 * 分块读取文件并上传
		 */
		public boolean blockUploadFile2(HttpClient[] httpClients) {
			try {
				String suffix = "";
				if(contentType == 1){
					suffix="jpg";
				}else if(contentType == 2)
				{
					suffix = "amr";
				}else {
				suffix = FileUtils.getSuffixByUrlContainPoint(filePath);
				}

				// 拼接上传地址
				String requestUrl = url + "/upload" + "?token=" + token
						+ "&suffix=" + suffix + "&thum=" + thum;
				File file;
				
				if (filePath != null && !TextUtils.isEmpty(filePath)) {
					file = new File(filePath);
				}
				else {
					throw new BaseException(404);
				}
				byte[] cachebuffer = null;

				long contentLength = file.length();

				try {
					cachebuffer = new byte[CACHE_SIZE];

					// The byte count read from offset progress sets the block layout; for example,
					// 307200 gives 307200 / 131072 = 2 full blocks plus a last block of 45056
					// bytes, so blocknum is 3.
					int len = FileUtils.getBytesFromFile(cachebuffer,
							filePath, progress);
					int blocknum;
					int lastTimeReadLength;

					// An exact multiple keeps every block full. A count of 0 gives no blocks at
					// all, so the method falls through and returns true, which ends run's loop.
					if (len % BLOCK_SIZE == 0) {
						blocknum = len / BLOCK_SIZE;
						lastTimeReadLength = BLOCK_SIZE;
					}

					else {

						blocknum = len / BLOCK_SIZE + 1;
						lastTimeReadLength = len % BLOCK_SIZE;
					}
					for (int i = 0; i < blocknum; i++) {
						Log.e("i","i="+i+"");
						
						byte[] buffer = null;
						if (i + 1 < blocknum) {
							buffer = new byte[BLOCK_SIZE];
						}
						else {
							buffer = new byte[lastTimeReadLength];
						}
						for (int j = 0; j < buffer.length; j++) {
							// Block i covers cache bytes i*131072 up to the block length, copied
							// one byte at a time.
							buffer[j] = cachebuffer[i * BLOCK_SIZE + j];
						}
						Log.w("blockUpload", i+"");
						
					
						// The offset the server should report once this block is accepted; for
						// example, 0 + 131072 = 131072.
						int blockEnd = progress + buffer.length;
						boolean transfer_return=TransferMethod(httpClients,buffer,requestUrl,lastTimeReadLength,contentLength);
						if(transfer_return==true){
						return true;
						}
						
						/**
						 * 最后一块处理完成后，要返回false
						 */
						
						// So does a 201 reporting another offset than this block's end (the server
						// already held more of a resumed file): the next window is read from there.
						if(i>=blocknum-1 || progress != blockEnd){
							return false;
						}
						

					}

				}catch (java.lang.OutOfMemoryError e) {
					// Running out of memory for the cache posts a failure with the default status
					// code and returns true.
					if( cachebuffer != null ) {
						int lengthByte = cachebuffer.length;
					}
					onUploadFailed((new BaseException()).getStatusCode());
				}
			}
			catch (BaseException e) {
				onUploadFailed(e.getStatusCode());
				return true;
			}

			return true;
		}
		/**
		 * 分块上传的具体实现
		 * @param httpClients
		 * @param buffer
		 * @param requestUrl
		 * @param lastTimeReadLength
		 * @param contentLength
		 */
		public boolean TransferMethod(HttpClient[] httpClients,byte[] buffer,String requestUrl,int lastTimeReadLength,long contentLength){
			// Returns false only after a 201 reply, so the caller sends the next block or re-reads
			// the file; every other outcome returns true and stops the upload.
			int senderTimes=0;
			int statusCode = 0;
			// Only status codes other than 200 and 201 use up an attempt. After the third such
			// reply the last status code is reported as a failure and the method returns true.
			while(senderTimes<3){
				try{
					// A null Bundle neither counts as an attempt nor leaves the loop; the same
					// block is sent again.
					Bundle res = HttpManager.openUrlUploadFile2(httpClients,requestUrl,buffer,sessionId,checkSum,progress,contentLength);
					if (res != null) {
						statusCode = res.getInt("statusCode");
						String[] urls = new String[3];
						String uploadRes = handleResult(res, urls);
						
					/**相应成功码*/
						if (statusCode == 200) {
							onUploadFinish(statusCode, contentType, urls);

							return true;
						}
					/**断点码*/	
						else if (statusCode == 201) {
							if (uploadRes.contains("-") && uploadRes.contains("/")) {
								try {
									// The text between the first "-" and the first "/" is the last
									// byte the server holds, so "0-131071/307200" parses to 131071
									// and progress becomes 131072. A parsed value of 0 is kept as
									// it is.
									progress = Integer.parseInt(uploadRes.substring(uploadRes.indexOf("-") + 1,
											uploadRes.indexOf("/")));
	
									if (progress > 0)
										progress = progress + 1;
								}
								catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
		
							checkSum = res.getString("checkSum");
	
							onUploadProgress();
							return false;
						}
						/**reponse code的其余值都认为是发送失败。进行3次重发机制*/
						else { 
							senderTimes++;
						
						}
				}
				}
				catch (BaseException e) {
					// Error codes from the server or from the transport end the retries at once
					// and are reported with their own status.
					onUploadFailed(e.getStatusCode());
					break;
				}
				
			}
			if (senderTimes == 3) {
				onUploadFailed(statusCode);
			}
			/**
			 * 上传完成、出错或重发次数用尽时返回true
			 */
			return true;
		}
		
		/**
		 * For a 200 reply it fills urls: small_url goes to [0], and medium_url goes to [1] with
		 * url to [2]; when medium_url is missing, url goes to [1]. Nothing is filled unless status
		 * and result are present and success is 1. A 201 returns the raw result text, and every
		 * other case returns null.
		 */
		private String handleResult(Bundle res, String[] urls)
				throws BaseException {

			String result = null;

			if (res != null) {
				int statusCode = res.getInt("statusCode");
				result = res.getString("result");
				Log.e("uploadRes",result+"");
				if (statusCode == 200) {
					if (result != null) {
						JSONObject resultObj = null;
						try {
							resultObj = new JSONObject(result);

							if (resultObj != null) {
								if (!resultObj.isNull("status")
										&& !resultObj.isNull("result")) {
									JSONObject resultContentObj = resultObj
											.getJSONObject("result");

									if (!resultContentObj.isNull("success")
											&& !resultContentObj.isNull("url")) {
										if (resultContentObj.getInt("success") == 1) {
											if (!resultContentObj
													.isNull("small_url")) {
												urls[0] = resultContentObj
														.getString("small_url");
											}

											if (!resultContentObj
													.isNull("medium_url")) {
												urls[1] = resultContentObj
														.getString("medium_url");

												if (!resultContentObj
														.isNull("url")) {
													urls[2] = resultContentObj
															.getString("url");
												}
											}
											else if (!resultContentObj
													.isNull("url")) {
												urls[1] = resultContentObj
														.getString("url");
											}
										}
									}
								}
								else if (!resultObj.isNull("error_code")) {
									if (!resultObj.isNull("error")) {
										throw new BaseException(resultObj
												.getInt("error_code"),
												resultObj.getString("error"));
									}
									else {
										throw new BaseException(resultObj
												.getInt("error_code"));
									}
								}
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else if (statusCode == 201) {
					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}

		private void onUploadFinish(int statusCode, int contentType,
				String[] urls) {
			if (resultHandler != null) {
				Message msg = new Message();
				Bundle data = msg.getData();
				// Non-image uploads report only urls[1], the main URL when no medium_url came
				// back; images (contentType 1) report all three slots.
				if (contentType != 1) {
					data.putString("fileUrl", urls[1]);
				}
				else {
					data.putStringArray("ImgUrls", urls);
				}
				msg.what = statusCode;
				resultHandler.sendMessage(msg);
			}
		}

		/**
		 * Carries checkSum and progress, the same pair the second constructor accepts for resuming
		 * the upload.
		 */
		private void onUploadFailed(int statusCode) {
			if (resultHandler != null) {
				Message msg = new Message();
				Bundle data = msg.getData();
				data.putString("checkSum", checkSum);
				data.putInt("progress", progress);
				msg.what = statusCode;

				resultHandler.sendMessage(msg);
			}
		}

		private void onUploadProgress() {
			// Goes to progressHandler, not resultHandler, so nothing is posted unless
			// setProgressHandler was called.
			if (progressHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("checkSum", checkSum);
				data.putInt("progress", progress);
				msg.setData(data);

				progressHandler.sendMessage(msg);
			}
		}
	}

	public class HttpDownloadRunnable implements Runnable {

		/**
		 * Copied from filePath when the runnable is built, so a later setFilePath does not change
		 * the URL.
		 */
		private String url = filePath;

		private String path;

		public HttpDownloadRunnable(String localPath) {
			path = localPath;
		}

		@Override
		public void run() {
			HttpClient httpClient = HttpManager.createHttpClient(url);

			File file = null;
			InputStream is;

			if (path != null) {
				// An existing local file's size becomes the resume offset; with no path, or an
				// empty file, progress keeps its current value.
				progress = getLocalFileSize(path);
			}
			Log.w("HttpTransfer", progress + " | ");

			// A nonzero offset appends to the file at path; otherwise a new name is built from the
			// URL's suffix.
			if (progress != 0) {
				file = new File(path);
			}
			else {
				String suffix = null;
				try {
					suffix = FileUtils.getSuffixByUrlContainPoint(url);
					if (suffix != null) {
						if(suffix.contains("?")){
							// Drops a query string from the suffix, so "mp3?v=2" becomes "mp3".
							suffix = suffix.substring(0, suffix.indexOf("?"));
						}
					}
				}
				catch (BaseException e) {
					e.printStackTrace();
				}

				String filename = FileUtils.createNameByUrlAndSuffix(
						5, fileName, suffix);

				String localFilePath = FileUtils.getFilePathByFileName(filename);
				file = new File(localFilePath);
			}

			try {
				HttpGet httpRequest = new HttpGet(url);
				// If progress is not 0, this download is a resume and it
				// should be a ranged download.
				httpRequest.addHeader("Range", "bytes=" + progress + "-");
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpURLConnection.HTTP_PARTIAL
						|| statusCode == HttpURLConnection.HTTP_OK) {

					// If path is not null and it equals to file's path, the
					// target file already exists, so we don't need to do
					// anything here. Just download those contents which
					// haven't been downloaded yet.
					if (path == null || !path.equals(file.getAbsolutePath())) {
						onDownloadStart(DOWNLOAD_TYPE, file);
					}

					is = httpResponse.getEntity().getContent();
					// Writes start at progress, so resumed bytes follow those already on disk. A
					// 200 carries the whole file (the server ignored the Range), so it starts at 0.
					if (statusCode == HttpURLConnection.HTTP_OK) {
						progress = 0;
					}
					RandomAccessFile threadFile = new RandomAccessFile(file,
							"rw");
					try {
						// Set start position; bytes beyond it are from an earlier file.
						threadFile.seek(progress);
						threadFile.setLength(progress);

						// Start download.
						int len = 0;
						byte[] buffer = new byte[1024];
						// read returns -1 at end of stream. Progress is posted after every chunk of
						// up to 1024 bytes, so a 1 MiB file sends at least 1024 messages. The
						// interrupt stays set, for the check after the loop.
						while ((len = is.read(buffer, 0, buffer.length)) > 0) {
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
							else {
								threadFile.write(buffer, 0, len);
								progress += len;

								onDownloadProgress();
							}
						}
					}
					finally {
						if (is != null) {
							is.close();
						}
						threadFile.close();
					}
				}

				// Aborting releases the connection whether or not the body was read.
				httpRequest.abort();
				if (statusCode == HttpURLConnection.HTTP_PARTIAL
						|| statusCode == HttpURLConnection.HTTP_OK) {
					// interrupted() also clears the flag; an interrupted download is reported as a
					// failure with code 0, and the partial file stays on disk for a later resume.
					if (Thread.interrupted()) {
						onDownloadFailed(0);
					}
					else {
						onDownloadFinish(statusCode, file);
					}
				}
				else {
					// Any status other than 200 or 206 leaves the file untouched and is reported
					// as the failure code.
					onDownloadFailed(statusCode);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// I/O and HTTP errors are reported with code 0 and the progress reached so far.
				onDownloadFailed(0);
			}
			finally {
				if (httpClient != null
						&& httpClient.getConnectionManager() != null) {
					// The client is created per run, so its connection manager is shut down on
					// every exit path.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		private int getLocalFileSize(String filePath) {
			// The long size is narrowed to int, so it keeps its value only up to
			// Integer.MAX_VALUE.
			return (int) FileUtils.getFileSize(filePath);
		}

		private void onDownloadStart(int downloadType, File file) {
			if (resultHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("filePath", file.getAbsolutePath());
				// what is DOWNLOAD_TYPE (1), which separates this message from the finish codes
				// 200 and 206.
				msg.what = downloadType;
				msg.setData(data);

				resultHandler.sendMessage(msg);
			}
		}

		private void onDownloadFinish(int statusCode, File file) {
			if (resultHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("progress", progress);
				data.putString("filePath", file.getAbsolutePath());
				// what is 200 or 206, and progress is the total byte count now in the file.
				msg.what = statusCode;
				msg.setData(data);

				resultHandler.sendMessage(msg);
			}
		}

		private void onDownloadFailed(int statusCode) {
			if (resultHandler != null) {
				Message msg = new Message();
				Bundle data = msg.getData();
				data.putInt("progress", progress);
				msg.what = statusCode;

				resultHandler.sendMessage(msg);
			}
		}

		private void onDownloadProgress() {
			// Posted once per chunk read, only when a progress handler was set.
			if (progressHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("progress", progress);
				msg.setData(data);

				progressHandler.sendMessage(msg);
			}
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Thread getUploadThread() {
		return uploadThread;
	}

	/**
	 * Stores the thread that stopUpload interrupts; start() replaces it with a new one.
	 */
	public void setUploadRunnable(Thread uploadThread) {
		this.uploadThread = uploadThread;
	}

	public Handler getResultHandler() {
		return resultHandler;
	}

	public void setResultHandler(Handler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Uploads send from this offset. A download with a non-null local path overwrites it with
		// the file's size.
		this.progress = progress;
	}

	public Handler getProgressHandler() {
		return progressHandler;
	}

	public void setProgressHandler(Handler progressHandler) {
		// Read at each post, so setting it before start() delivers every progress message.
		this.progressHandler = progressHandler;
	}

	public int getTransferType() {
		return transferType;
	}

	public void setTransferType(int transferType) {
		this.transferType = transferType;
	}

	public Thread getDownloadThread() {
		return downloadThread;
	}

	public void setDownloadThread(Thread downloadThread) {
		this.downloadThread = downloadThread;
	}

	public int getThum() {
		return thum;
	}

	public void setThum(int thum) {
		// Sent as the thum query parameter of each block request; it must be set before start().
		this.thum = thum;
	}
}
