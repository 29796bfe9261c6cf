/*
 * Does no work itself. Each start request only logs and returns START_STICKY, which asks Android
 * to restart the service after its process is killed.
 */
package com.lornevan.tcviewer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A started service with no binding: while it runs, the app's process, and so its socket
 * servers, stay alive in the background.
 */
public class MyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MyService", "onStartCommand().");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder refuses all binding, so the service can only be started.
		return null;
	}
}
