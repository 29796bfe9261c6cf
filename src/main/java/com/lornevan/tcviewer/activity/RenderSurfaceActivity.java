/*
 * Displays a remote device's screen by decoding an H.264 ("video/avc") stream onto a SurfaceView,
 * and attaches the touch, key and text input handlers for that device. Frames arrive through
 * screenData, which drops them while running is false, posts orientation or size changes to
 * uiHandler as numbered messages, and otherwise feeds them to the MediaCodec that initDecoder
 * builds on the surface from surfaceCreated. The decoder field is created and released only under
 * decoderLock, and it must exist before feedFrame runs. onResume hooks this activity into the
 * shared client's writer, and onPause unhooks it and frees the codec. onCreate builds the floating
 * ball menu, which onAttachedToWindow and onDetachedFromWindow add to and remove from the window
 * manager.
 */
package com.lornevan.tcviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.dialog.ConfirmDialog;

import app.render.input.AboutItem;
import app.render.input.BackspaceKeyListener;
import app.render.input.ConfirmDialogItem;
import app.render.input.EnterBackspaceKeyListener;
import app.render.input.EscapeKeyListener;
import app.render.input.GroupMenuItem;
import app.render.input.HomeKeyListener;
import app.render.input.InputTextWatcher;
import app.render.input.JsImageSource;
import app.render.input.RecordToggleItem;
import app.render.input.RenderSurfaceHandler;
import app.render.input.ReturnToMainListener;
import app.render.input.SelectDeviceItem;
import app.render.input.SpecialKeyListener;
import app.render.input.SurfaceTouchListener;

import app.tortemex.ActionItem;
import app.tortemex.FloatBall;
import app.viewer.core.tortemex.FloatBallView;
import app.tortemex.FloatItemClickListener;
import app.viewer.core.tortemex.FloatMenu;
import app.tortemex.FloatSize;
import app.tortemex.FloatWindowController;
import app.viewer.core.tortemex.HideRunnable;
import app.tortemex.OverlayView;

import app.session.ControlProtocolClient;
import app.session.api.ControlResponseListener;
import app.session.api.GroupCallback;
import app.session.api.ScreenDataListener;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 显示设备画面
 */
public class RenderSurfaceActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, ScreenDataListener, ControlResponseListener, GroupCallback, JsImageSource{
	/**
	 * Gates screenData: while false, every incoming frame is dropped. It is cleared here on
	 * surface loss, on an orientation or size change, and in stopRender.
	 */
	public boolean running = false;
	/**
	 * Null whenever no codec is running; feedFrame does not check it, so screenData tests it
	 * before feeding.
	 */
	public MediaCodec decoder;
	public Surface surface;
	/**
	 * Last size reported by surfaceChanged.
	 */
	public int surfaceWidth, surfaceHeight;
	/**
	 * Picture size the current decoder was built for; 0 means no size is known yet, and
	 * surfaceChanged then skips the rebuild.
	 */
	public int decodedWidth, decodedHeight;

	/*获得屏幕分辨率*/
	public int screenWidth, screenHeight;
	public float zoom = 1;

	/**
	 * Cap on the size given to MediaFormat in initDecoder: if either picture side exceeds it, this
	 * size is used instead.
	 */
	public int picRateWidth = 0, picRateHeight = 0;

	/**
	 * Set after each decoder start so that the next frame fed is preceded by the client's config
	 * frame and key frames.
	 */
	public boolean configPending;
	/**
	 * Monitor that serialises initDecoder and releaseDecoder, which are reached from surface
	 * callbacks, lifecycle methods and screenData.
	 */
	public final byte[] decoderLock = {0};

	/**
	 * Receives the numbered messages posted from this class: 1 (arg1 0 or 1), 2 (requested
	 * orientation), 3 (picture size), 5 (input request), 6, 7 and 9 (recordJS flag).
	 */
	public Handler uiHandler;

	public SurfaceView deviceSurfaceView;
	public LinearLayout inputComponent;
	public EditText hideEditText, editText;
	public Button switchInputButton;
	public Button sendButton;
	public Button closeButton;
	public TextView recordJsView;

	public FloatWindowController floatWindowController;

	public ActionItem jsButton;
	/**
	 * The two icons onCreate chooses between for the JS item, depending on writer.recordJs.
	 */
	public Drawable jsDrawable, jsingDrawable;
	public String deviceName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreenContentView(R.layout.render_surface);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.i(tag, "Device pix: screenWidth " + screenWidth + ", screenHeight " + screenHeight + ".");

		deviceSurfaceView = this.findViewById(R.id.mainDeviceSurfaceView);
		deviceSurfaceView.getHolder().addCallback(this);

		inputComponent = this.findViewById(R.id.input_component);
		recordJsView = this.findViewById(R.id.record_js);
		hideEditText = this.findViewById(R.id.edit_hide);
		editText = this.findViewById(R.id.edit_text);
		sendButton = this.findViewById(R.id.btn_send);
		switchInputButton = this.findViewById(R.id.btn_switch_input);
		closeButton = this.findViewById(R.id.btn_close);

		recordJsView.setVisibility(View.GONE);
		editText.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		switchInputButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// The tag holds the current input model, 0 or 1, which onClick reads back to toggle.
		switchInputButton.setTag(0);
		inputComponent.setVisibility(View.GONE);
		hideEditText.addTextChangedListener(new InputTextWatcher(this));
		hideEditText.setOnKeyListener(new EnterBackspaceKeyListener(this));
		editText.setOnKeyListener(new BackspaceKeyListener(this));

		// Every UI change requested by screenData, onClick, showInputDialog and setInputMode goes
		// through this handler.
		this.uiHandler = new RenderSurfaceHandler(this);
		deviceSurfaceView.setOnTouchListener(new SurfaceTouchListener(this));
		this.findViewById(R.id.btn_back).setOnTouchListener(new EscapeKeyListener(this));
		this.findViewById(R.id.btn_home).setOnTouchListener(new HomeKeyListener(this));
		this.findViewById(R.id.btn_recent).setOnTouchListener(new SpecialKeyListener(this));

		// Sizes are in dp scaled by density: at density 2.0 the ball is 80 px and the menu 360 by
		// 80 px.
		int ballSize = Math.round(40.0F * dm.density);
		Drawable ballDrawableExpand = getResources().getDrawable(R.drawable.btn_up_down_floatball_expansion);
		Drawable ballDrawableShrink = getResources().getDrawable(R.drawable.btn_up_down_floatball_shrink);
		FloatBall ball = new FloatBall(ballSize,
			ballDrawableExpand, ballDrawableShrink, FloatBall.Anchor.RIGHT_CENTER);
		ball.draggable = false;
		FloatSize menuSize = new FloatSize(Math.round(180.0F * dm.density), Math.round(40.0F * dm.density));
		this.floatWindowController = new FloatWindowController(this, ball, menuSize);

		GroupMenuItem groupMenuItem = new GroupMenuItem(this,
			getResources().getDrawable(R.drawable.btn_up_down_group), "GROUP");
		SelectDeviceItem selectDeviceItem = new SelectDeviceItem(this,
			getResources().getDrawable(R.drawable.btn_up_down_main_control), "CONTROL");
		ConfirmDialogItem confirmDialogItem = new ConfirmDialogItem(this,
			getResources().getDrawable(R.drawable.btn_up_down_exit), "LOGOUT");
		jsDrawable = getResources().getDrawable(R.drawable.btn_up_down_js);
		jsingDrawable = getResources().getDrawable(R.drawable.btn_up_down_jsing);
		Drawable jsItemDrawable = jsDrawable;
		// The JS icon starts in its recording state only when a writer exists and already has
		// recordJs set.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			if (ControlProtocolClient.getInstance(getApplicationContext()).writer.recordJs) {
				jsItemDrawable = jsingDrawable;
			}
		}
		jsButton = new RecordToggleItem(this,
			jsItemDrawable, "JS");
		AboutItem aboutItem = new AboutItem(this,
			getResources().getDrawable(R.drawable.btn_up_down_about), "ABOUT");
		// Items are added in display order, and the loop below adds one view per item in that same
		// order.
		FloatWindowController controller = this.floatWindowController;
		controller.actionItems.add(groupMenuItem);
		controller.actionItems.add(selectDeviceItem);
		controller.actionItems.add(confirmDialogItem);
		controller.actionItems.add(jsButton);
		controller.actionItems.add(aboutItem);

		// Rebuild one clickable view per action item in the float menu
		controller.menu.itemContainer.removeAllViews();
		for (ActionItem item : controller.actionItems) {
			FloatMenu menu = controller.menu;
			// A menu not yet bound to a controller gets no item views.
			if (menu.floatController == null) {
				continue;
			}
			ImageView itemView = new ImageView(menu.getContext());
			itemView.setBackground(item.icon);
			menu.itemContainer.addView(itemView);
			item.iconView = itemView;
			itemView.setOnClickListener(new FloatItemClickListener(menu, item));
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		FloatWindowController controller = this.floatWindowController;
		// Shows the float UI once per attach: isShowing, overlay.shown and ballView.isAdded each
		// keep the same view from being added to the WindowManager twice.
		if (controller.host != null && !controller.isShowing) {
			controller.isShowing = true;
			controller.floatBall.setVisibility(View.VISIBLE);
			OverlayView overlay = controller.overlay;
			WindowManager windowManager = controller.windowManager;
			if (!overlay.shown) {
				overlay.addOnLayoutChangeListener(overlay.layoutListener);
				windowManager.addView(overlay, overlay.layoutParams);
				overlay.shown = true;
			}
			FloatBallView ballView = controller.floatBall;
			WindowManager manager = ballView.windowManager = controller.windowManager;
			if (!ballView.isAdded) {
				manager.addView(ballView, ballView.layoutParams);
				ballView.isAdded = true;
			}
			// The menu starts closed each time the ball appears.
			controller.menu.close(controller.windowManager);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FloatWindowController controller = this.floatWindowController;
		// Tears down in reverse order: the ball, after cancelling its pending hide callback, then
		// the menu, then the overlay.
		if (controller.isShowing) {
			controller.isShowing = false;
			FloatBallView ballView = controller.floatBall;
			WindowManager ballWindowManager = controller.windowManager;
			ballView.windowManager = null;
			if (ballView.isAdded) {
				HideRunnable hideRunnable = ballView.hideRunnable;
				hideRunnable.isRunning = false;
				ballView.removeCallbacks(hideRunnable);
				// Views with an Activity context are removed synchronously with
				// removeViewImmediate; others use the asynchronous removeView.
				if (ballView.getContext() instanceof Activity) {
					ballWindowManager.removeViewImmediate(ballView);
				} else {
					ballWindowManager.removeView(ballView);
				}
				ballView.isAdded = false;
				ballView.isMoving = false;
			}
			controller.menu.close(controller.windowManager);
			OverlayView overlay = controller.overlay;
			WindowManager overlayWindowManager = controller.windowManager;
			if (overlay.shown) {
				overlay.shown = false;
				overlay.removeOnLayoutChangeListener(overlay.layoutListener);
				if (overlay.getContext() instanceof Activity) {
					overlayWindowManager.removeViewImmediate(overlay);
				} else {
					overlayWindowManager.removeView(overlay);
				}
			}
		}
	}

	/**
	 * Not cancelable, so back cannot dismiss it; only the OK button's ReturnToMainListener closes
	 * it.
	 */
	public static void showDisconnectionDialog(final RenderSurfaceActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View disconnectionView = View.inflate(activity, R.layout.disconnection_dialog, null);
		builder.setView(disconnectionView);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
		Button btnOK = disconnectionView.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new ReturnToMainListener(activity, dialog));
	}

	public static void showControllingToast(final RenderSurfaceActivity activity, String deviceName) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, null);

		Toast toast = new Toast(activity);
		toast.setView(layout);
		TextView name = layout.findViewById(R.id.name);
		name.setText(activity.getString(R.string.controlling_device) + " " + deviceName);
		// Anchored at the bottom centre, 50 px up, plus a 10% vertical margin.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		toast.setMargin(0, 0.1f);
		toast.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unhooks the screen and writer callbacks and then frees the codec; after onResume, the
		// first frame finds no decoder and posts message 3.
		ControlProtocolClient.getInstance(getApplicationContext()).removeListener(null);
		ControlProtocolClient.getInstance(getApplicationContext()).setScreenInterface(null);
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.renderCallback = null;
		}
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.jsImageSource = null;
		}
		releaseDecoder();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each writer field is set only when a writer exists; without one, only the screen
		// interface is registered.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.inputCallback = this;
		}
		ControlProtocolClient.getInstance(getApplicationContext()).setScreenInterface(this);
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.renderCallback = this;
		}
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.jsImageSource = this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Does nothing when onPause has already released the codec.
		releaseDecoder();
	}

	/**
	 * Model 0 shows the input-method icon with Send enabled, model 1 the hidden icon with Send
	 * disabled; any other value only changes the tag.
	 */
	public void setInputButtonState(int inputModel) {
		switchInputButton.setTag(inputModel);
		switch (inputModel) {
		case 0:
			//已经处于显示输入法状态
			switchInputButton.setBackgroundResource(R.drawable.btn_up_and_down_input_show);
			sendButton.setEnabled(true);
			break;
		case 1:
			//输出法已经隐藏
			switchInputButton.setBackgroundResource(R.drawable.btn_up_and_down_input_hide);
			sendButton.setEnabled(false);
			break;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(tag, "Surface changed. Orientation " + this.getRequestedOrientation() + ", Surface width " + width
			+ ", Surface height " + height + ". picRateWidth " + picRateWidth + ", picRateHeight " + picRateHeight + ".");
		surfaceWidth = width;
		surfaceHeight = height;

		//横、竖屏切换要重新构造编码器。
		if (decodedWidth != 0) {
			releaseDecoder();
			this.initDecoder(decodedWidth, decodedHeight);
		}

		// Posted on every surface change, whether or not the decoder was rebuilt.
		uiHandler.sendEmptyMessage(7);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(tag, "Surface created.");
		// initDecoder refuses to build until this surface exists and is valid.
		surface = holder.getSurface();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(tag, "Surface destroyed.");
		// The codec is not released here; screenData simply drops frames from now on.
		running = false;
	}

	@Override
	public void screenData(int rotation, int deviceWidth, int deviceHeight, int frameType, int picWidth, int picHeight, byte[] data) {
		if (!running) {
			return;
		}
		final int orientation = this.getRequestedOrientation();
		// Zeroing the decoded size keeps surfaceChanged from rebuilding with the old size before
		// the UI reacts to message 2 (arg1 portrait).
		if (rotation == 2 || rotation == 0) {
			// Rotation 0 or 2 while landscape is requested: this frame is dropped, and since
			// running stays false, later frames are dropped too.
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				running = false;
				this.releaseDecoder();
				decodedWidth = decodedHeight = 0;
				Message msg = new Message();
				msg.arg1 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				msg.what = 2;
				uiHandler.sendMessage(msg);
				return;
			}
		}

		// This mirrors the check above for portrait, posting message 2 with arg1 landscape.
		if (rotation == 1 || rotation == 3) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				running = false;
				this.releaseDecoder();
				decodedWidth = decodedHeight = 0;
				Message msg = new Message();
				msg.arg1 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				msg.what = 2;
				uiHandler.sendMessage(msg);
				return;
			}
		}

		// A rotation of -1 is only logged; the frame still goes on to decoding.
		if (rotation == -1) {
			Log.e(tag, "Device angle error!");
		}

		// Example: a decoder built for 720 by 1280 that receives a 1080 by 1920 frame fails this
		// check, so the codec is released, message 3 carries 1080 and 1920, and this frame is
		// dropped.
		if (decoder == null || decodedWidth != picWidth || decodedHeight != picHeight) {
			running = false;
			this.releaseDecoder();

			Message msg = new Message();
			msg.arg1 = picWidth;
			msg.arg2 = picHeight;
			msg.what = 3;
			uiHandler.sendMessage(msg);

			return;
		}

		try {
			byte[] feedData = data;
			// The first frame after a new decoder starts is preceded by the client's config frame
			// and then the key frame; if no config frame exists yet, configPending stays set and
			// the check repeats on later frames.
			if (this.configPending && ControlProtocolClient.getInstance(getApplicationContext()).configFrame != null) {
				this.configPending = false;
				feedData = ControlProtocolClient.getInstance(getApplicationContext()).configFrame.data;
				Log.i(tag, "Feed config frame.");
				this.feedFrame(feedData);
				this.feedKeyFrame();
			}

			// The incoming frame is fed in every case, after the config and key frames when those
			// went first.
			this.feedFrame(data);
		} catch (Exception e) {
			// A feed failure frees the codec but leaves running set, so the next frame finds
			// decoder null and posts message 3.
			Log.e(tag, "MediaCodec decoder:", e);
			this.releaseDecoder();
		}
	}

	public final void initDecoder(int picWidth, int picHeight) {
		synchronized (decoderLock) {
			// Builds only when no decoder exists and the surface is valid; otherwise it logs and
			// leaves decoder null.
			if (this.decoder == null && surface != null && surface.isValid()) {
				try {
					MediaFormat format;
					// The picture size is used as is only if both sides fit within picRate; e.g.
					// with picRate 1280 by 720, a 1920 by 1080 picture is configured at 1280 by
					// 720.
					if (picWidth <= picRateWidth && picHeight <= picRateHeight) {
						Log.i(tag, "Create MediaCodec format: picWidth " + picWidth + ", picHeight " + picHeight + ".");
						format = MediaFormat.createVideoFormat("video/avc", picWidth, picHeight);
					} else {
						Log.i(tag, "Create MediaCodec format: picRateWidth " + picRateWidth + ", picRateHeight " + picRateHeight + ".");
						format = MediaFormat.createVideoFormat("video/avc", picRateWidth, picRateHeight);
					}
					decoder = MediaCodec.createDecoderByType("video/avc");
					format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
					format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
					format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2091008);
					// Decoded frames render straight to surface, so no output data is read in this
					// class.
					decoder.configure(format, surface, null, 0);

					decoder.start();
					// Marks the fresh decoder so that screenData feeds the config and key frames
					// first.
					configPending = true;
					Log.i(tag, "Init MediaCodec completed.");
				} catch (IOException e) {
					// Only createDecoderByType throws IOException here, so decoder is still null
					// after this is logged.
					Log.e(tag, "Init decoder:", e);
				}
				return;
			}
			Log.e(tag, " Init MediaCodec failed: mSurface " + (surface != null ? surface.isValid() : null));
		}
		return;
	}

	/**
	 * Scratch state for feedFrame, overwritten on each call.
	 */
	public int inputIndex, outputIndex;
	public ByteBuffer[] inputBuffers;
	public ByteBuffer inputBuffer;
	public MediaCodec.BufferInfo bufferInfo;

	/**
	 * Puts the whole frame into one input buffer, so a frame larger than that buffer raises
	 * BufferOverflowException, which screenData catches.
	 */
	public final void feedFrame(byte[] data) {
		inputBuffers = decoder.getInputBuffers();
		// A timeout of -1 blocks until an input buffer is free.
		inputIndex = decoder.dequeueInputBuffer(-1);
		if (inputIndex < 0) {
			return;
		}

		inputBuffer = inputBuffers[inputIndex];
		inputBuffer.clear();
		inputBuffer.put(data);
		// Queued with presentation time 0 and no flags.
		decoder.queueInputBuffer(inputIndex, 0, data.length, 0, 0);

		bufferInfo = new MediaCodec.BufferInfo();
		// Drains each output buffer ready right now (timeout 0) and renders it to the surface; any
		// negative index, including format or buffer change notices, ends the loop until the next
		// call.
		outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
		while (outputIndex >= 0) {
			decoder.releaseOutputBuffer(outputIndex, true);
			outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
		}
	}

	public void feedKeyFrame() {
		if (ControlProtocolClient.getInstance(getApplicationContext()).keyFrame != null) {
			Log.i(tag, "Feed key frame.");
			byte[] feedData = ControlProtocolClient.getInstance(getApplicationContext()).keyFrame.data;
			// Feeds the same key frame 31 times, for i from 31 down to 1.
			for (int i = 31; i > 0; i--) {
				this.feedFrame(feedData);
			}
			Log.i(tag, "Feed key frame completed.");
		}
	}

	public void onRecordJsChanged(boolean recordJs) {
		// Dropped when called before onCreate has created uiHandler.
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 9;
			// The flag travels in the message's bundle under "recordJS" rather than in arg1.
			msg.getData().putBoolean("recordJS", recordJs);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Safe to call repeatedly. Stop errors are only logged, the codec is released either way, and
	 * decoder is nulled so initDecoder can build a new one.
	 */
	public void releaseDecoder() {
		// Shares decoderLock with initDecoder, so a release cannot interleave with a build.
		synchronized (decoderLock) {
			if (decoder != null) {
				try {
					decoder.stop();
				} catch (Exception e) {
					Log.e(tag, "release Media Codec:", e);
				} finally {
					decoder.release();
				}
				decoder = null;
				Log.i(tag, "Release MediaCodec completed.");
			}
			return;
		}
	}

	/**
	 * Called when the PC's screen connection ends: drawing stops and the decoder is released.
	 */
	public void stopRender() {
		running = false;
		releaseDecoder();
	}

	@Override
	public void onClick(View src) {
		switch (src.getId()) {
			case R.id.btn_send:
				// The field is cleared before sending, so the text is lost if sendInput throws;
				// empty text is not sent.
				String msg = editText.getText().toString();
				editText.setText("");
				if (!msg.equals("")) {
					try {
						ControlProtocolClient.getInstance(getApplicationContext()).sendInput(1, msg);
					} catch (Exception e) {
						Log.e(tag, "send text", e);
					}
				}
				break;
			case R.id.btn_switch_input:
				// Tag 0 switches to model 0 (hideEditText) and tag 1 to model 1 (editText),
				// carrying over whether the field being left was a password field.
				int currentState = (Integer) switchInputButton.getTag();
				if (currentState == 0) {
					this.setInputButtonState(1);     //隐藏输入法
					this.setInputMode(0, editText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
				} else {
					this.setInputButtonState(0);     // 显示输入法
					this.setInputMode(1, hideEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
				}
				break;
			case R.id.btn_close:
				// Closing is left to uiHandler's message 6.
				uiHandler.sendEmptyMessage(6);
				break;
		}
	}

	@Override
	public void showInputDialog(int inputModel, boolean isPassword) {
		Log.i(tag, "Show input dialog: inputModel " + inputModel + ", password " + isPassword);
		// If the input row is visible and the enabled field already has the requested password
		// setting, only message 1 is re-posted (arg1 0 for editText, 1 for hideEditText) and the
		// mode is not rebuilt; inputModel is not compared.
		if (inputComponent.getVisibility() == View.VISIBLE) {
			// These type values must stay identical to those setInputMode assigns.
			if ((editText.isEnabled() == true
				&& isPassword == false
				&& editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))
				|| (editText.isEnabled() == true
				&& isPassword == true
				&& editText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))) {
				Log.i(tag, "Duplicate status for visible input method");
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
				return;
			}

			if ((hideEditText.isEnabled() == true
				&& isPassword == false
				&& hideEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))
				|| (hideEditText.isEnabled() == true
				&& isPassword == true
				&& hideEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))) {
				Log.i(tag, "Duplicate status for private input method");
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
				return;
			}
		}

		// Otherwise message 5 carries the model in arg1 and the password flag as 1 or 0 in arg2.
		Message msg = new Message();
		msg.what = 5;
		msg.arg1 = inputModel;
		msg.arg2 = isPassword ? 1 : 0;
		uiHandler.sendMessage(msg);
	}

	public void setInputMode(int inputModel, boolean isPassword) {
		// Every call shows the input row, even with an unknown model, which then changes nothing
		// else.
		if (inputComponent.getVisibility() != View.VISIBLE) {
			inputComponent.setVisibility(View.VISIBLE);
		}

		switch (inputModel) {
			case 0:
				// Model 0: typing goes to hideEditText with its cursor hidden, while editText is
				// disabled and emptied.
				editText.setEnabled(false);
				editText.setText("");
				hideEditText.setCursorVisible(false);
				hideEditText.setEnabled(true);
				hideEditText.setFocusable(true);
				hideEditText.setFocusableInTouchMode(true);
				hideEditText.requestFocus();
				if (isPassword) {
					hideEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					hideEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}

				final Editable hideText = hideEditText.getText();
				if (hideText != null) {
					// Moves the cursor to the end of any existing text.
					hideEditText.setSelection(hideText.length());
				}

				Message msg1 = new Message();
				msg1.what = 1;
				msg1.arg1 = 1;
				// Delayed 600 ms; arg1 1 names hideEditText, the same value showInputDialog's
				// duplicate path uses.
				uiHandler.sendMessageDelayed(msg1, 600);

				// commit writes the preference synchronously on this thread.
				app.preferences.edit().putInt("input_model", 0).commit();
				break;
			case 1:
				// Model 1: editText takes input, and hideEditText is disabled but keeps its text.
				hideEditText.setEnabled(false);
				editText.setEnabled(true);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				if (isPassword) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}

				final Editable editableText = editText.getText();
				if (editableText != null) {
					editText.setSelection(editableText.length());
				}

				Message msg2 = new Message();
				msg2.what = 1;
				msg2.arg1 = 0;
				uiHandler.sendMessageDelayed(msg2, 600);

				app.preferences.edit().putInt("input_model", 1).commit();
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 10: {
				// back closes the dialog with no answer, so no intent comes back
				boolean disconnect = data != null && data.getBooleanExtra(ConfirmDialog.EXTRA_DISCONNECT, false);
				// Only an explicit disconnect answer stops the session; if stopSession fails, the
				// stack trace is printed and the activity still finishes and opens MainActivity.
				if (disconnect) {
					try {
						ControlProtocolClient.getInstance(getApplicationContext()).stopSession();
					} catch (Exception e) {
						e.printStackTrace();
					}
					this.finish();
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					this.startActivity(intent);
				}
				break;
			}
		}
	}
}
