/*
 * Maps touches on a button to key 65307 press and release events sent through the shared control
 * client, so the key stays held remotely for as long as the button is held.
 */
package app.render.input;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import app.session.ControlProtocolClient;

/**
 * Sends key 65307 down on touch down and up on touch up or cancel. Other actions are ignored.
 */
public class EscapeKeyListener implements View.OnTouchListener {

    private final RenderSurfaceActivity activity;

    public EscapeKeyListener(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 按键类型：2 按下，1 抬起
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    Log.e(activity.tag, "back button down");
                    ControlProtocolClient.getInstance(activity.getApplicationContext()).sendEvent(2, 65307);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cancel is treated like release so the remote side does not keep the key down when
            // the gesture is taken away from this view.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                try {
                    Log.e(activity.tag, "back button up");
                    ControlProtocolClient.getInstance(activity.getApplicationContext()).sendEvent(1, 65307);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        // Every action, handled or not, is reported as consumed, so this view keeps receiving the
        // rest of the gesture.
        return true;
    }
}
