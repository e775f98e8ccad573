package com.galrazo.carclub.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galrazo.carclub.apps.ActivityMain;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.utils.net.HttpTransfer;

import java.io.File;

/**
 * Compares the published version with the installed one and, when it is newer, offers the
 * update: the APK is downloaded with HttpTransfer, its progress shown, and handed to the
 * installer. An optional update can be put off; put off on the splash screen, the app goes on
 * to the main screen.
 */
public class UpdateManager {

	private String apkUrl;
	private int version;
	private int forceUpdate;
	private String description;
	private Context context;
	private DialogInterface.OnKeyListener keyListener;
	private ProgressDialog progressDialog;

	public UpdateManager(String apkUrl, int version, int forceUpdate, String description,
			Context context, DialogInterface.OnKeyListener keyListener) {
		this.apkUrl = apkUrl;
		this.version = version;
		this.forceUpdate = forceUpdate;
		this.description = description;
		this.context = context;
		this.keyListener = keyListener;
	}

	/** Shows the update dialog and returns true when the published version is newer. */
	public boolean checkUpdate() {
		if (version <= getInstalledVersion()) {
			return false;
		}
		showUpdateDialog();
		return true;
	}

	private int getInstalledVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage(description)
				.setCancelable(false)
				.setOnKeyListener(keyListener)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				});
		if (forceUpdate == 0) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyApp.isAlreadyStartUpdate = false;
					if (MyApp.isSplashScreenLoading) {
						context.startActivity(new Intent(context, ActivityMain.class));
						MyApp.isSplashScreenLoading = false;
						((Activity) context).finish();
					}
				}
			});
		}
		builder.show();
	}

	private void download() {
		progressDialog = ProgressDialog.show(context, null, "正在下载新版本", true, false);
		HttpTransfer transfer = new HttpTransfer(HttpTransfer.DOWNLOAD_TYPE, apkUrl, "carclub",
				new DownloadHandler(), null);
		transfer.setProgressHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.setMessage("正在下载新版本，已下载 "
						+ msg.getData().getInt("progress") / 1024 + " KB");
			}
		});
		transfer.start();
	}

	private class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HttpTransfer.DOWNLOAD_TYPE) {
				return; // the download has started
			}
			progressDialog.dismiss();
			MyApp.isAlreadyStartUpdate = false; // the download has ended: a new check may start
			if (msg.what == 200 || msg.what == 206) {
				File apk = new File(msg.getData().getString("filePath"));
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			} else {
				Toast.makeText(context, "新版本下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				showUpdateDialog();
			}
		}
	}
}
