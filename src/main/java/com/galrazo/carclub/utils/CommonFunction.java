package com.galrazo.carclub.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.util.List;

/**
 * Helpers shared by the message handling.
 */
public class CommonFunction {

	/**
	 * True when the activity named className (its canonical name) is the one in front, at the top
	 * of the current task.
	 */
	public static boolean isInLauncher(String className, Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		return tasks.get(0).topActivity.getClassName().equals(className);
	}
}
