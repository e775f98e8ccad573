package com.galrazo.carclub.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service, started once the version check has passed. It is started, not
 * bound, and nothing stops it.
 */
public class NativeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
