/*
 * Scans a QR code with the camera. When the text holds ".apk" and a comma-separated address list,
 * it looks for an address that accepts a connection on port 11013 and starts a
 * ControllerBroadcastTask for it. onCreate reads the scan settings and registers FinishReceiver.
 * Each onResume builds a fresh CameraManager and opens the camera, either at once or from
 * surfaceCreated, and onPause stops decoding and releases it, so each resume/pause pair owns one
 * camera session. Every failure path shows a toast and broadcasts FINISH_ACTION, which
 * FinishReceiver turns into finish().
 */
package com.lornevan.tcviewer.thirdpart.TDC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.BaseActivity;
import com.lornevan.tcviewer.activity.MainActivity;

import app.render.input.ControllerBroadcastTask;
import app.core.base.qrcode.camera.AmbientLightManager;
import app.core.base.qrcode.camera.BackClickListener;
import app.core.base.qrcode.camera.BeepManager;
import app.core.base.qrcode.camera.CameraManager;
import app.core.base.qrcode.camera.CaptureHandler;
import app.core.base.qrcode.camera.PreviewCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public final class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Sent by this activity on each failure and received by FinishReceiver; a true "start_main"
	 * extra also opens MainActivity.
	 */
	public static String FINISH_ACTION = "broadcast.action.finish.capture.activity";
	public CameraManager cameraManager;
	public CaptureHandler captureHandler;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera now and waiting for the callback.
	 */
	public boolean hasSurface;
	public ViewfinderView viewfinderView;
	public BeepManager beepManager;
	public AmbientLightManager ambientLightManager;

	//==============摄像头=========================
	//手电筒控制模式：	0:手动控制  1:自动打开  2.根据周围亮度自动控制;
	public byte flashlightMode;
	//屏幕方向设置   0:竖屏  1:横屏   2.自动
	public byte orientationMode;
	//是否需要提示音
	public boolean needBeep;
	//是否需要震动反馈
	public boolean needVibration;
	//是否自动曝光
	public boolean needExposure;

	//==============屏幕方向监听=========================
	public OrientationListener orientationListener;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it stays active across pause and
	 * resume.
	 */
	public FinishReceiver finishReceiver;
	//==============扫描结果的Handler=========================
	public final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 1 is sent by handleResult's worker thread once a socket connects. The
			// no-argument Handler binds to the looper of the thread that constructs the activity,
			// so setBackResult runs there and not on the worker.
			if (msg.what == 1) {
				viewfinderView.setBackResult(true);
			}
		}
	};

	/**
	 * 用于重启活动
	 */
	public static void restartActivity(CaptureActivity activity) {
		// Runs the pause and resume callbacks directly, half a second apart, so the camera is
		// released and reopened with a new CameraManager while the activity stays in place.
		activity.onPause();
		try {
			Thread.sleep(500);
		}	catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.onResume();
	}

	public final void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		boolean isOpen;
		CameraManager manager = cameraManager;
		// Reads openCamera under the manager's lock, the same lock onPause holds while releasing,
		// so an open camera is not opened a second time.
		synchronized (manager) {
			isOpen = manager.openCamera != null;
		}
		if (isOpen) {
			return;
		}
		try {
			cameraManager.open(surfaceHolder);
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, cameraManager);
			}
		}
		catch (Exception e) {
			// Any open failure goes through the failure branch of handleResult, which shows this
			// message and finishes the activity through FINISH_ACTION.
			handleResult(Activity.RESULT_CANCELED, getString(R.string.msg_camera_framework_bug));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentViewNoTitle(R.layout.capture);
		// A missing bundle becomes an empty one, so every setting below takes its default: manual
		// flashlight, portrait, beep and vibration on, exposure off.
		Bundle settings = getIntent().getBundleExtra("SETTING_BUNDLE");
		if (settings == null) {
			settings = new Bundle();
		}

		//获取基本配置参数
		flashlightMode = settings.getByte("FLASHLIGHT_MODE", (byte) 0);
		orientationMode = settings.getByte("ORIENTATION_MODE", (byte) 0);
		needBeep = settings.getBoolean("NEED_BEEP", true);
		needVibration = settings.getBoolean("NEED_VIBRATION", true);
		needExposure = settings.getBoolean("NEED_EXPOSURE", false);

		//设置屏幕方向
		switch (orientationMode) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
		//根据周围亮度自动控制闪光灯
		if (flashlightMode == 2) {
			// Created only for mode 2. onResume gives it the current CameraManager and registers
			// it with the light sensor, and onPause unregisters it.
			ambientLightManager = new AmbientLightManager(this);
		}
		beepManager = new BeepManager(this, needBeep, needVibration);
		
		//屏幕方向监听
		orientationListener = new OrientationListener(this);
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		// Seeds the listener with the current landscape side, mapped the opposite way: ROTATION_90
		// gives 270 and ROTATION_270 gives 90. Any other rotation gives -1, which matches neither
		// side of the listener's swap test.
		switch(rotation) {
		case Surface.ROTATION_90:
			orientationListener.orientation = 270;
			break;
		case Surface.ROTATION_270:
			orientationListener.orientation = 90;
			break;
		default:
			orientationListener.orientation = -1;
			break;
		}
		
		LinearLayout btnBack = findViewById(R.id.back);
		btnBack.setOnClickListener(new BackClickListener(this));
		finishReceiver = new FinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FINISH_ACTION);
		registerReceiver(finishReceiver, intentFilter);
	}

	
	@Override
	public void onPause() {
		//取消屏幕方向监听
		orientationListener.disable();
		
		//取消对二维码的扫描
		if (captureHandler != null) {
			// Teardown order: mark the handler DONE, stop focus and preview under the manager
			// lock, then quit the decode thread and drop its queued results, so no decode result
			// is handled after pause.
			captureHandler.state = CaptureHandler.State.DONE;
			//停止自动对焦和预览
			CameraManager handlerCameraManager = captureHandler.cameraManager;
			synchronized (handlerCameraManager) {
				if (handlerCameraManager.autoFocusManager != null) {
					handlerCameraManager.autoFocusManager.stop();
					handlerCameraManager.autoFocusManager = null;
				}
				if (handlerCameraManager.openCamera != null && handlerCameraManager.previewing) {
					handlerCameraManager.openCamera.camera.stopPreview();
					PreviewCallback previewCallback = handlerCameraManager.previewCallback;
					// With no handler or message left on the callback, later preview frames have
					// no target.
					previewCallback.handler = null;
					previewCallback.message = 0;
					handlerCameraManager.previewing = false;
				}
			}
			Message quit = Message.obtain(captureHandler.decodeThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			try {
				// Wait at most half a second
				captureHandler.decodeThread.join(500L);
			} catch (InterruptedException e) {
				// continue
			}
			// Be absolutely sure we don't send any queued up messages
			captureHandler.removeMessages(R.id.decode_succeeded);
			captureHandler.removeMessages(R.id.decode_failed);
			captureHandler = null;
		}
		
		//不接收周围亮度变化
		if (ambientLightManager != null && ambientLightManager.lightSensor != null) {
			((SensorManager) ambientLightManager.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(ambientLightManager);
			ambientLightManager.cameraManager = null;
			ambientLightManager.lightSensor = null;
		}
		beepManager.close();

		//释放摄像头
		CameraManager manager = cameraManager;
		synchronized (manager) {
			// The camera and its framing rectangles are dropped here; the next onResume builds a
			// new CameraManager.
			if (manager.openCamera != null) {
				manager.openCamera.camera.release();
				manager.openCamera = null;
				manager.framingRect = null;
				manager.framingRectInPreview = null;
			}
		}

		// Without a surface, onResume added this activity as a holder callback. Removing it keeps
		// a later surfaceCreated from opening the camera for a paused activity.
		if (!hasSurface) {
			SurfaceView surfaceView = findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//屏幕方向监听
		if (orientationMode == 2) {
			orientationListener.enable();
		}
		
		//初始化cameraManager, 在onResume时会打开摄像头
		cameraManager = new CameraManager(getApplication(), needExposure);
		viewfinderView = findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		// Reset so that initCamera creates a CaptureHandler bound to the new manager.
		captureHandler = null;

		//非正常铃声模式时不播放提示音, 需要时创建播放器
		synchronized (beepManager) {
			// playBeep is written back as false once the ringer is silent or vibrate, so beeping
			// stays off for later resumes even after the ringer returns to normal.
			boolean playBeep = beepManager.playBeep;
			if (playBeep && ((AudioManager) beepManager.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				playBeep = false;
			}
			beepManager.playBeep = playBeep;
			// The player is created once and reused while mediaPlayer stays set.
			if (playBeep && beepManager.mediaPlayer == null) {
				beepManager.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				beepManager.mediaPlayer = beepManager.createMediaPlayer(beepManager.activity);
			}
		}

		//开始感应周围亮度
		if (ambientLightManager != null) {
			ambientLightManager.cameraManager = cameraManager;
			SensorManager sensorManager = (SensorManager) ambientLightManager.context.getSystemService(Context.SENSOR_SERVICE);
			Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			ambientLightManager.lightSensor = lightSensor;
			if (lightSensor != null) {
				sensorManager.registerListener(ambientLightManager, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
			// The torch for mode 1 is turned on only after initCamera, the same order
			// surfaceCreated uses.
			if (flashlightMode == 1) {
				cameraManager.setTorch(true);
			}
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
		}

	}
	

	/**
	 * 处理扫描结果
	 *
	 * @param action RESULT_OK 表示扫描成功, 其他表示失败
	 * @param result 扫描成功时为二维码内容, 否则为错误信息
	 */
	public final void handleResult(int action, String result) {
		Log.i(tag, "QR-code scan value: " + result);
		if (action == Activity.RESULT_OK) {
			//成功扫描到二维码后，连接二维码中的远程设备
			if (result.contains(".apk") && result.contains(",")) {
				// Network work runs on a daemon thread. Results reach the UI only through
				// resultHandler, toasts posted to the main looper, and FINISH_ACTION broadcasts.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						List<Map<String, String>> ipAddressList = MainActivity.getAllIpAddresses();
						Context context = getApplicationContext();
						// A null or empty list leads to the wifi_disable_tip toast and finish; its
						// entries are not used otherwise.
						if (ipAddressList != null && ipAddressList.size() > 0) {
							String[] contrl_info = result.split(",");
							// split drops trailing empty strings, so "x.apk," yields one field and
							// takes the error_qr_code branch.
							if (contrl_info.length > 1) {
								String[] client_ip = contrl_info[1].split("\\|");
								boolean socketOK = false;
								String clientIP = null;
								for (String ip : client_ip) {
									Socket socket = new Socket();
									try {
										//创建连接到主机的套接字
										socket.connect(new InetSocketAddress(ip, 11013), 3000);
										socketOK = true;
										Log.i(tag, "Connect Client ip: " + ip);
										clientIP = ip;
										break;
									} catch (IOException e) {
										Log.e(tag, "connect remote ip[" + ip + "]", e);
									} finally {
										try {
											//关闭套接字
											socket.close();
										} catch (Exception e) {
										}
									}
								}

								// On success the viewfinder is told through message 1, and
								// ControllerBroadcastTask receives the chosen address; this path
								// does not broadcast FINISH_ACTION.
								if (socketOK) {
									resultHandler.sendEmptyMessage(1);
									ControllerBroadcastTask task = new ControllerBroadcastTask(context, true, clientIP);
									new Thread(task).start();
								} else {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(context, getString(R.string.firewall_opened_tip), Toast.LENGTH_LONG).show();
										}
									});
									// The toast uses the application context, so it can still show
									// after this broadcast finishes the activity.
									sendBroadcast(new Intent(FINISH_ACTION));
								}
							} else {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(context, getString(R.string.error_qr_code), Toast.LENGTH_LONG).show();
									}
								});
								sendBroadcast(new Intent(FINISH_ACTION));
							}
						} else {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, getString(R.string.wifi_disable_tip), Toast.LENGTH_LONG).show();
								}
							});
							sendBroadcast(new Intent(FINISH_ACTION));
						}
					}
				});
			thread.setDaemon(true);
			thread.start();
			} else {
				// Text lacking either marker is echoed back, and the activity finishes.
				Toast.makeText(CaptureActivity.this, "Unknown QR-code: " + result, Toast.LENGTH_LONG).show();
				sendBroadcast(new Intent(FINISH_ACTION));
			}
		} else {
			// On failure, result holds the error message, as passed by initCamera.
			Toast.makeText(CaptureActivity.this, result, Toast.LENGTH_LONG).show();
			sendBroadcast(new Intent(FINISH_ACTION));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated callback from opening the camera again; initCamera also
		// returns early when the camera is already open.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
		//SURFACE创建后再打开闪光灯
		if (flashlightMode == 1) {
			if (cameraManager != null) {
				cameraManager.setTorch(true);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera directly.
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy()");
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public class OrientationListener extends OrientationEventListener {
		public int orientation = -1;
		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// 只区分两个横屏方向, 其他方向不作处理
			int newOrientation;
			// Only strict ranges count: 46–134 maps to 90 and 226–314 to 270. Everything else maps
			// to -1, including the edges 45 and 135 and the value -1 that the listener reports
			// when the device lies flat.
			if (orientation > 45 && orientation < 135) {
				newOrientation = 90;
			} else if (orientation > 225 && orientation < 315) {
				newOrientation = 270;
			} else {
				newOrientation = -1;
			}
			//只允许动态切换横屏
			if (newOrientation == 90 && this.orientation == 270 || newOrientation == 270 && this.orientation == 90) {
				restartActivity(CaptureActivity.this);
				this.orientation = newOrientation;
			}
		}
	}
	
	public class FinishReceiver extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(tag, "receive action: " + action);
			if (action.equals(FINISH_ACTION)) {
				// A true "start_main" extra opens MainActivity before finishing; none of the
				// broadcasts sent in this class set it.
				if (intent.getBooleanExtra("start_main", false)) {
					Intent startMainIntent = new Intent(getBaseContext(),MainActivity.class);
					startActivity(startMainIntent);
				}
				finish();
			}
		}
		
	}
}
