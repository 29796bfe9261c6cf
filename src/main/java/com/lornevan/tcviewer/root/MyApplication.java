package com.lornevan.tcviewer.root;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import app.session.ControlServer;
import app.session.ControlProtocolClient;
import app.session.ScreenDataSocketServer;

public class MyApplication extends Application {
	
	public SharedPreferences preferences;
	
	@Override
	public void onCreate()
	{
        super.onCreate();
		final String TAG = "MyApplication";
		Log.i(TAG,"onCreate()");
		preferences = getSharedPreferences("viewer_preferences", MODE_PRIVATE);
		// The application Context is handed to ControlProtocolClient, which starts the socket servers.
		ControlProtocolClient serverManager = ControlProtocolClient.getInstance(this.getApplicationContext());
		Log.i("ControlProtocolClient", "start Socket Server.");
		// Check and start under ControlProtocolClient.lock, so code taking the same lock cannot
		// start a second server on port 11021 or 11020.
		synchronized (ControlProtocolClient.lock) {
			// Only start a server that is not already running
			if (serverManager.writer == null || !serverManager.writer.isAlive()) {
				serverManager.writer = new ControlServer(11021, serverManager.context);
				serverManager.writer.startThreads();
			}
			if (serverManager.server == null || !serverManager.server.isAlive()) {
				serverManager.server = new ScreenDataSocketServer(11020, serverManager.context);
				serverManager.server.startAll();
			}
		}
	}
	
}
