package com.lornevan.tcviewer.root;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import app.session.ControlServer;
import app.core.base.server.DataServer;
import app.core.base.server.SocketServerManager;

public class MyApplication extends Application {
	
	public SharedPreferences preferences;
	
	@Override
	public void onCreate()
	{
        super.onCreate();
		final String TAG = "MyApplication";
		Log.i(TAG,"onCreate()");
		preferences = getSharedPreferences("viewer_preferences", MODE_PRIVATE);
		// The application Context is handed to SocketServerManager, which starts the socket servers.
		SocketServerManager serverManager = SocketServerManager.getInstance(this.getApplicationContext());
		Log.i("SocketServerManager", "start Socket Server.");
		// Check and start under SocketServerManager.LOCK, so code taking the same lock cannot
		// start a second server on port 11021 or 11020.
		synchronized (SocketServerManager.LOCK) {
			// Only start a server that is not already running
			if (serverManager.controlServer == null || !serverManager.controlServer.isAlive()) {
				serverManager.controlServer = new ControlServer(11021, serverManager.context);
				serverManager.controlServer.startServer();
			}
			if (serverManager.dataServer == null || !serverManager.dataServer.isAlive()) {
				serverManager.dataServer = new DataServer(11020, serverManager.context);
				serverManager.dataServer.startServer();
			}
		}
	}
	
}
