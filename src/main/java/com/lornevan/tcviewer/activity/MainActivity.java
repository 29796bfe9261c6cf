/*
 * Start screen for connecting a viewer. onCreate wires the scan, IP-connect, about and help
 * buttons to listener classes, starts the UDP error listener thread if its socket is not open, and
 * starts MyService if it is not running. updateLocalIp shows the device's own address, taken from
 * the connected Wi-Fi, from a hotspot interface, or as 0.0.0.0. Each resume registers the Wi-Fi
 * receiver, which pause unregisters, and jumps to RenderSurfaceActivity when the control client's
 * writer still has a connected channel. The static warning views let showWarningView and
 * showConnectMessage toggle the three warnings, with showConnectMessage posting onto the main
 * thread.
 */
package com.lornevan.tcviewer.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.service.MyService;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import app.render.input.ConnectClickListener;
import app.render.input.OpenAboutListener;
import app.render.input.OpenHelpAltListener;
import app.render.input.OpenHelpListener;
import app.render.input.RefreshClickListener;
import app.render.input.WifiStateReceiver;
import app.session.ControlProtocolClient;
import app.session.ControlServer;
import app.session.UdpErrorReceiver;
import viewer.client.core.wifi.WifiControl;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BaseActivity {

	public LinearLayout scanButton;
	public LinearLayout ipConnectButton;
	public LinearLayout aboutButton;
	public AutoCompleteTextView ipInput;
	public EditText passwordInput;
	public ImageView qrHelpButton;
	public ImageView ipHelpButton;

	/**
	 * Static so the static helpers can reach them; they hold the views of the most recently
	 * created MainActivity.
	 */
	public static TextView warningView;
	public static TextView passwordWarningView;
	public static TextView passwordEmptyView;

	public TextView localIpView;

	public BroadcastReceiver wifiReceiver;

	/**
	 * Used for the toasts in showConnectMessage, so it must be set before a rejected or disabled
	 * message is posted.
	 */
	public static Context appContext;

	/**
	 * Request code that onRequestPermissionsResult matches to tell the camera request apart from
	 * others.
	 */
	private final int PERMISSION_REQUEST_CAMERA = 10;

	public static String password = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentViewNoTitle(R.layout.activity_main);
		scanButton = findViewById(R.id.btn_scan_connect);
		ipInput = findViewById(R.id.input_ip);
		passwordInput = findViewById(R.id.input_password);
		warningView = findViewById(R.id.warning);
		passwordWarningView = findViewById(R.id.passwordwarning);
		passwordEmptyView = findViewById(R.id.passwordempty);
		ipConnectButton = findViewById(R.id.btn_ip_connect);
		localIpView = findViewById(R.id.local_ip);
		aboutButton = findViewById(R.id.about);
		qrHelpButton = findViewById(R.id.QRhelp);
		ipHelpButton = findViewById(R.id.IPhelp);

		warningView.setVisibility(View.GONE);
		passwordWarningView.setVisibility(View.GONE);
		passwordEmptyView.setVisibility(View.GONE);

		//自动补全
		ArrayAdapter<String> autoAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line);
		ipInput.setAdapter(autoAdapter);
		// AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start after
		// one typed character; the same adapter instance is passed to ConnectClickListener.
		ipInput.setThreshold(0);

		scanButton.setOnClickListener(new RefreshClickListener(this));
		ipConnectButton.setOnClickListener(new ConnectClickListener(this,autoAdapter));
		aboutButton.setOnClickListener(new OpenAboutListener(this));
		qrHelpButton.setOnClickListener(new OpenHelpListener(this));
		ipHelpButton.setOnClickListener(new OpenHelpAltListener(this));

		// Created here, but only registered in onResume and unregistered in onPause.
		wifiReceiver = new WifiStateReceiver(this);

		// 检测是否链接无线网络
		updateLocalIp();

		// 启动后台监听线程
		Thread udpErrorReceiverThread = new Thread(new UdpErrorReceiver());
		// A daemon thread does not keep the process alive. It starts only while no listener holds the socket.
		udpErrorReceiverThread.setName("startListener");
		udpErrorReceiverThread.setDaemon(true);
		// The check reads UdpErrorReceiver's static socket, so a second MainActivity does not
		// start a second listener while the first socket is open.
		if (UdpErrorReceiver.socket == null || UdpErrorReceiver.socket.isClosed())
			udpErrorReceiverThread.start();

		boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) MainActivity.this
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 300 running services for MyService by its fully qualified class name; moving
        // or renaming the class requires changing this string.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager
                .getRunningServices(300)) {
            if (runningServiceInfo.service.getClassName().equals(
                    "com.lornevan.tcviewer.service.MyService")) {
                serviceRunning = true;
                break;
            }
        }
        if (!serviceRunning) {// 监测服务是否开启
	        MainActivity.this.startService(new Intent(MainActivity.this, MyService.class));
        }

	}


	//更新界面上显示的本机IP地址
	public void updateLocalIp()
	{
		WifiControl wifiControl;
		int wifiOpened;
		NetworkInfo.State state;
		try{
			WifiControl current = WifiControl.instance;
			// Rebuilds the shared WifiControl when none exists or when it was built for a
			// different context, such as an earlier instance of this activity.
			if (current == null || !equals(current.context)) {
				WifiControl.instance = new WifiControl(MainActivity.this);
			}
			wifiControl = WifiControl.instance;
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiOpened = 1; //开着
			// Any failure in this block, such as a missing Wi-Fi NetworkInfo, returns early and
			// leaves the shown address unchanged.
			state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		}catch (Throwable e) {
			Log.e("MainActivity", "get wifi status:", e);
			return;
		}
		if (wifiControl.wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			wifiOpened = 0; //关着
		}
		WifiInfo wifiInfo = wifiControl.wifiManager.getConnectionInfo();
		// WifiInfo packs the IPv4 address with the first octet in the lowest byte; 0 means no
		// address.
		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		int wifiApState;
		try {
			// getWifiApState is not public API, so it is called by reflection; on any failure -1
			// is used, which never matches the hotspot-on value checked below.
			wifiApState = (Integer) wifiControl.wifiManager.getClass().getMethod("getWifiApState")
					.invoke(wifiControl.wifiManager);
		} catch (Exception e) {
			Log.e("WifiControl", "Get wifi hotspot statue error:", e);
			wifiApState = -1;
		}
		// 热点的默认地址
		String localAddress = "192.168.43.1";
		try {
			// The break leaves only the inner loop, so each interface's first valid non-loopback
			// address starting with 192 replaces the previous one, and the last such interface
			// wins; a warning is logged for every other non-loopback address.
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String hostAddress = inetAddress.getHostAddress().trim();
						if (WifiControl.isValidIpAddress(hostAddress) && hostAddress.startsWith("192")) {
							localAddress = hostAddress;
							break;
						}
						Log.w("WifiControl", "Wifi ap address:\u3000" + hostAddress + " is not valid");
					}
				}
			}
		} catch (SocketException e) {
			Log.e("WifiControl", "getWifiApIpAddress", e);
		}
		// Connected Wi-Fi takes precedence; for example, ipAddress 0x0100A8C0 yields bytes C0, A8,
		// 00, 01, giving 192.168.0.1.
		if (wifiOpened != 0 && ipAddress != 0 && state != null && state.name().equalsIgnoreCase(NetworkInfo.State.CONNECTED.name())) {
			localAddress = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
					+ (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
		} else if (wifiApState != 13 || localAddress == null) { // 13: 热点已开启
			localAddress = "0.0.0.0";
		}
		String chinaLanguage = Locale.getDefault().getLanguage();
		// Non-Chinese locales get one leading space before the address; Chinese locales show it
		// bare.
		if(!chinaLanguage.contains("zh")) {
			localIpView.setText(" "+localAddress);
		} else {
			localIpView.setText(localAddress);
		}
	}

	/**
	 * Shows at most one of the three warnings: 0 hides all, 1 shows warningView, 2 the
	 * wrong-password view, 3 the empty-password view, and any other id changes nothing. It touches
	 * views directly, so it must run on the main thread.
	 */
	public static void showWarningView(MainActivity mycontext,int id){
		switch (id){
			case 0:
				warningView.setVisibility(View.GONE);
				passwordEmptyView.setVisibility(View.GONE);
				passwordWarningView.setVisibility(View.GONE);
				break;
			case 1:
				passwordEmptyView.setVisibility(View.GONE);
				passwordWarningView.setVisibility(View.GONE);
				warningView.setVisibility(View.VISIBLE);
				break;
			case 2:
				warningView.setVisibility(View.GONE);
				passwordEmptyView.setVisibility(View.GONE);
				passwordWarningView.setVisibility(View.VISIBLE);
				break;
			case 3:
				warningView.setVisibility(View.GONE);
				passwordWarningView.setVisibility(View.GONE);
				passwordEmptyView.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 监听 wifi 状态变化
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered on every resume and unregistered in onPause, so Wi-Fi events are handled only
		// while this screen is in front.
		this.registerReceiver(wifiReceiver, intentFilter);

		ControlProtocolClient client = ControlProtocolClient.getInstance(this.getApplicationContext());
		ControlServer server = client.writer;
		boolean isConnected = false;
		// Counts as connected only if the writer thread is alive, not stopped, and its send
		// channel is connected; in that case every return to this screen reopens the render
		// screen.
		if (server != null && server.isAlive()) {
			SocketChannel channel;
			if (!server.stopped && (channel = server.sendChannel) != null && channel.isConnected()) {
				isConnected = true;
			}
		}
		if (isConnected) {
			Intent intent = new Intent(MainActivity.this.getApplicationContext(), RenderSurfaceActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Lists valid non-loopback addresses as maps with keys name and ip_address, skipping
	 * rmnet_data interfaces. Addresses on interfaces whose name contains eth are inserted at the
	 * front, so the last one found ends up first. Returns null if the interface enumeration is
	 * null or fails before the list exists; a later exception returns what was collected so far.
	 */
	public static List<Map<String, String>> getAllIpAddresses() {
		List<Map<String, String>> ipAddresses = null;

		try {
			Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface
					.getNetworkInterfaces();
			if (networkInterfaceEnumeration != null) {
				List<NetworkInterface> networkInterfaces = Collections
						.list(networkInterfaceEnumeration);
				ipAddresses = new ArrayList<Map<String, String>>();
				for (NetworkInterface networkInterface : networkInterfaces) {
					for (InetAddress inetAddress : Collections
							.list(networkInterface.getInetAddresses())) {
						if (!inetAddress.isLoopbackAddress()) {

							if (WifiControl.isValidIpAddress(inetAddress.getHostAddress())) {
								Map<String, String> ipObj = new HashMap<String, String>();
								ipObj.put("name", networkInterface.getName());
								ipObj.put("ip_address", inetAddress.getHostAddress());
								// The map is already built at this point, but it is dropped for
								// rmnet_data interfaces.
								if (networkInterface.getName().contains("rmnet_data")) {
									continue;
								}
								if (networkInterface.getName().contains("eth")) {
									ipAddresses.add(0, ipObj);
								} else {
									ipAddresses.add(ipObj);
								}
								Log.i("MainActivity", " ip Name: " + networkInterface.getName() + ", ip address: " + inetAddress.getHostAddress());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("MainActivity", "getAllIpAddress", e);
		}

		return ipAddresses;
	}

	/**
	 * 相机权限请求的结果
	 */
	@Override
	public void onRequestPermissionsResult(int id, String permissions[], int[] grantResults) {
		// Only the camera request is handled; once permission is granted, openQrScanner runs again
		// and now passes its permission check.
		if (id == PERMISSION_REQUEST_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openQrScanner();
			} else {
				Toast.makeText(MainActivity.this,getText(R.string.error_msg_for_qrcode),Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 未获得相机权限时先请求权限
	 */
	public void openQrScanner() {
		// Before Android 6.0 the camera permission is granted at install time, so no runtime check
		// is needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(getBaseContext(), CaptureActivity.class);
			Bundle bundle = new Bundle();
			// Settings bundle that CaptureActivity receives under the SETTING_BUNDLE extra.
			bundle.putBoolean("NEED_BEEP", true);
			bundle.putBoolean("NEED_VIBRATION", true);
			bundle.putBoolean("NEED_EXPOSURE", false);
			bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
			bundle.putByte("ORIENTATION_MODE", (byte) 0);
			intent.putExtra("SETTING_BUNDLE", bundle);
			startActivity(intent);

		} else { // Permission = PackageManager.PERMISSION_DENIED
			// The user's answer arrives in onRequestPermissionsResult with
			// PERMISSION_REQUEST_CAMERA.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws if the receiver was not registered; the error is ignored.
			this.unregisterReceiver(wifiReceiver);
		} catch (Throwable e) {
		}
	}

	/**
	 * Can be called from any thread, because the view and toast work is posted to the main looper.
	 * message must not be null, and unrecognised messages are ignored. password null and password
	 * error show the same views as showWarningView ids 3 and 2.
	 */
	public static void showConnectMessage(final String message) {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {

					@Override
					public void run() {
						if(message.equals("password null")){
							warningView.setVisibility(View.GONE);
							passwordWarningView.setVisibility(View.GONE);
							passwordEmptyView.setVisibility(View.VISIBLE);

						}
						else if(message.equals("password error")){

							warningView.setVisibility(View.GONE);
							passwordEmptyView.setVisibility(View.GONE);
							passwordWarningView.setVisibility(View.VISIBLE);

						}
						else if(message.equals("connect rejected")){
							Toast.makeText(appContext,R.string.connecting_reply_reject_tips, Toast.LENGTH_LONG).show();

						}else if(message.equals("connect disabled")) {
							Toast.makeText(appContext, R.string.connecting_reply_disable_tips, Toast.LENGTH_LONG).show();

						}
					}
				});
	}

}
