/*
 * Maps touches on a button to key 65360 press and release events through the shared control
 * client, in the same way as the other key listeners but without logging.
 */
package app.render.input;

import android.view.MotionEvent;
import android.view.View;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import app.session.ControlProtocolClient;

/**
 * Sends key 65360 down on touch down and up on touch up or cancel.
 */
public class HomeKeyListener implements View.OnTouchListener {

    private final RenderSurfaceActivity activity;

    public HomeKeyListener(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 按键类型：2 按下，1 抬起
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    ControlProtocolClient.getInstance(activity.getApplicationContext()).sendEvent(2, 65360);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cancel also sends the release, so a gesture taken over by a parent view does not
            // leave the key held on the remote side.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                try {
                    ControlProtocolClient.getInstance(activity.getApplicationContext()).sendEvent(1, 65360);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        // All actions are reported as consumed, so the view keeps getting the later events of the
        // gesture.
        return true;
    }
}
