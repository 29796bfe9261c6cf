/*
 * Runs UI work for the render screen on the thread whose Looper it was created on, dispatching on
 * msg.what. The cases show or hide the soft keyboard, switch orientation, size the surface view to
 * the decoded picture, start the decoder, feed the config frame, show dialogs and toasts, and
 * update the input mode and script-recording controls. Most cases read and write the activity's
 * public fields directly, such as decodedWidth, zoom, running and configPending, which other code
 * also uses.
 */
package app.render.input;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import app.session.ControlProtocolClient;
import app.session.model.FrameConfig;

public class RenderSurfaceHandler extends Handler {

    private final RenderSurfaceActivity activity;

    public RenderSurfaceHandler(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        int sw, sh;
        switch (msg.what) {
            // 显示虚拟键盘
            case 1: // HANDLER_DELAY_SHOW_INPUTMETHOD
                Log.i(activity.tag, "Handler message HANDLER_DELAY_SHOW_INPUTMETHOD: " + msg.what + ", arg1 " + msg.arg1);
                try {
                    // arg1 picks the target: 0 shows the keyboard for the visible editText, and
                    // any other value shows it for hideEditText.
                    if (msg.arg1 == 0) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(activity.editText, 0);
                    } else {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(activity.hideEditText, 0);
                    }
                } catch (Exception ex) {
                    Log.e(activity.tag, "show soft input:", ex);
                }
                break;
            case 2: // HANDLER_REQUEST_ORIENTATION
                Log.i(activity.tag, "Handler message HANDLER_REQUEST_ORIENTATION.");
                // The control client's listener and screen interface are cleared before the
                // orientation change. arg1 is passed straight to setRequestedOrientation as an
                // ActivityInfo orientation constant.
                ControlProtocolClient.getInstance(activity.getApplicationContext()).removeListener(null);
                ControlProtocolClient.getInstance(activity.getApplicationContext()).setScreenInterface(null);
                activity.setRequestedOrientation(msg.arg1);
                break;
            // 从解码器获得分辨率参数
            case 3: // HANDLER_CHANGE_DECODER_RESOLUTION
                Log.i(activity.tag, "Handler message HANDLER_CHANGE_DECODER_RESOLUTION.");
                int toolSize = 0;
                // arg1 and arg2 carry the decoded picture's width and height.
                activity.decodedWidth = msg.arg1;
                activity.decodedHeight = msg.arg2;
                int screenOrientation = activity.getRequestedOrientation();
                // The tool bar's height is removed from the paint area in portrait and its width
                // in landscape. Any other requested orientation is logged and leaves a 0 by 0
                // paint area.
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        toolSize = (activity.findViewById(R.id.btn_component)).getHeight();
                        sw = activity.screenWidth;
                        sh = activity.screenHeight - toolSize;
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        toolSize = (activity.findViewById(R.id.btn_component)).getWidth();
                        sw = activity.screenWidth - toolSize;
                        sh = activity.screenHeight;
                        break;
                    default:
                        Log.e(activity.tag, "Error screen orientation " + screenOrientation + '.');
                        sw = 0;
                        sh = 0;
                }
                // The picture is first fitted to the paint width, then refitted to the height if
                // it would overflow, which keeps the aspect ratio. For example, with a 1080 by
                // 1800 paint area and a 720 by 1280 picture, zoom 1.5 gives a height of 1920,
                // which is too tall, so the height becomes 1800, zoom becomes 1.40625 and the
                // width becomes 1012.
                activity.picRateWidth = sw;
                activity.zoom = (float) sw / (float) activity.decodedWidth;
                activity.picRateHeight = (int) (activity.zoom * activity.decodedHeight);
                if (activity.picRateHeight > sh) {
                    activity.picRateHeight = sh;
                    activity.zoom = (float) sh / (float) activity.decodedHeight;
                    activity.picRateWidth = (int) (activity.zoom * activity.decodedWidth);
                }

                Log.i(activity.tag, "screenWidth*screenHeight: " + activity.screenWidth + "*" + activity.screenHeight
                        + ", picWidth*picHeight " + activity.decodedWidth + "*" + activity.decodedHeight
                        + ", picRateWidth*picRateHeight " + activity.picRateWidth + "*" + activity.picRateHeight
                        + ", paintAreaWidth*paintAreaHeight " + sw + "*" + sh
                        + ", controlToolSize " + toolSize + ".");

                // 尺寸未变且尚无解码器时直接创建解码器，否则调整SurfaceView尺寸
                if (activity.surface != null && activity.deviceSurfaceView.getWidth() == activity.picRateWidth
                        && activity.deviceSurfaceView.getHeight() == activity.picRateHeight && activity.decoder == null) {
                    activity.initDecoder(activity.decodedWidth, activity.decodedHeight);
                    activity.running = true;
                    break;
                }
                Log.i(activity.tag, "Change surface view width*height: " + activity.picRateWidth + "*" + activity.picRateHeight);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.deviceSurfaceView.getLayoutParams();
                layoutParams.width = activity.picRateWidth;
                layoutParams.height = activity.picRateHeight;
                activity.deviceSurfaceView.setLayoutParams(layoutParams);
                break;
            case 4:
                RenderSurfaceActivity.showDisconnectionDialog(activity);
                break;
            // 显示输入对话框
            case 5: // HANDLER_SHOW_INPUT_DIALOG
                // An open floating menu is closed first; toggle is called only when showing is
                // true.
                if (activity.floatWindowController.menu.showing) {
                    activity.floatWindowController.toggleMenu();
                }
                int inputModel = msg.arg1;
                // An arg1 of -1 means use the saved input_model preference, which defaults to 1.
                // The chosen mode is saved back, and mode 1 maps to button state 0 while every
                // other mode maps to 1.
                if (inputModel == -1)
                    inputModel = activity.app.preferences.getInt("input_model", 1);
                Log.i(activity.tag, "Handler message HANDLER_SHOW_INPUT_DIALOG. inputModel " + inputModel);
                if (inputModel != -1)
                    activity.app.preferences.edit().putInt("input_model", inputModel).commit();
                if (inputModel == 1)
                    activity.setInputButtonState(0);
                else
                    activity.setInputButtonState(1);
                // An arg2 equal to 1 becomes the boolean flag passed to setInputMode.
                activity.setInputMode(inputModel, msg.arg2 == 1);
                break;
            case 6:
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token comes from editText if it is enabled, otherwise from
                // hideEditText; the input component is hidden afterwards.
                EditText currentFocus = activity.editText.isEnabled() ? activity.editText : activity.hideEditText;
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                activity.inputComponent.setVisibility(View.GONE);
                break;
            case 7: // HANDLER_SURFACE_ENABLE
                FrameConfig frameConfig = ControlProtocolClient.getInstance(activity.getApplicationContext()).configFrame;
                // The stored config frame is fed only when a decoder exists, configPending is set,
                // and the frame's picture size equals the decoded size. The flag is cleared before
                // feeding, so a failing feed is logged and is not retried by this message.
                if (activity.decoder != null && activity.configPending &&
                        frameConfig != null && frameConfig.picWidth == activity.decodedWidth && frameConfig.picHeight == activity.decodedHeight) {
                    activity.configPending = false;
                    Log.i(activity.tag, "Handler message HANDLER_SURFACE_ENABLE. Freed config frame.");
                    try {
                        Log.i(activity.tag, "Feed config frame.");
                        activity.feedFrame(ControlProtocolClient.getInstance(activity.getApplicationContext()).configFrame.data);
                        activity.feedKeyFrame();
                    } catch (Exception ex) {
                        Log.e(activity.tag, "MediaCodec decoder:", ex);
                    }
                }
                // running is set to true even when no config frame was fed.
                activity.running = true;
                break;
            case 8:
                Bundle bun = msg.getData();
                // The controller's name travels in the message Bundle under "name".
                String myName = bun.getString("name");
                RenderSurfaceActivity.showControllingToast(activity, myName);
                break;
            case 9: // HANDLER_RECORD_JS
                try {
                    // The menu is toggled before the icon is swapped. When recordJS is true, the
                    // recording icon and the recording view are shown; when it is false, the
                    // normal icon returns and the view is hidden.
                    activity.floatWindowController.toggleMenu();
                    Bundle bundle = msg.getData();
                    boolean isRecord = bundle.getBoolean("recordJS");
                    if (isRecord) {
                        activity.jsButton.iconView.setBackground(activity.jsingDrawable);
                        activity.recordJsView.setVisibility(View.VISIBLE);
                    } else {
                        activity.jsButton.iconView.setBackground(activity.jsDrawable);
                        activity.recordJsView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.e(activity.tag, "HANDLER_RECORD_JS", e);
                }
                break;
        }
    }
}
