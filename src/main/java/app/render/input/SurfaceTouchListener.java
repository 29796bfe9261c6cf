/*
 * Forwards single-finger touches on the render surface to the control client as move, up and down
 * events. Each event passes the raw view coordinates together with the activity's surfaceWidth and
 * surfaceHeight. Touches with more than one pointer send nothing.
 */
package app.render.input;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import app.session.ControlProtocolClient;

public class SurfaceTouchListener implements View.OnTouchListener {

    private final RenderSurfaceActivity activity;

    public SurfaceTouchListener(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int n = event.getPointerCount();
        // Events with two or more pointers return true without sending anything. While a second
        // finger is down, the first finger's moves are not forwarded; forwarding resumes once only
        // one pointer remains.
        if (n > 1) {
            if (n > 2) {
                return true;
            }
        } else {
            // 发送的触摸类型：0 移动，1 抬起，2 按下
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    try {
                        ControlProtocolClient.getInstance(activity.getApplicationContext()).sendTouchEvent(0, event.getX(), event.getY(), activity.surfaceWidth, activity.surfaceHeight);
                    } catch (Exception ex) {
                        Log.e(activity.tag, "Send ACTION_MOVE:", ex);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    try {
                        ControlProtocolClient.getInstance(activity.getApplicationContext()).sendTouchEvent(2, event.getX(), event.getY(), activity.surfaceWidth, activity.surfaceHeight);
                    } catch (Exception ex) {
                        Log.e(activity.tag, "Send ACTION_DOWN:", ex);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    try {
                        ControlProtocolClient.getInstance(activity.getApplicationContext()).sendTouchEvent(1, event.getX(), event.getY(), activity.surfaceWidth, activity.surfaceHeight);
                    } catch (Exception ex) {
                        Log.e(activity.tag, "Send ACTION_UP:", ex);
                    }
                    break;
                // Cancel and all other actions send nothing, so an interrupted gesture produces no
                // release event on the remote side.
                default:
                    break;
            }
        }
        return true;
    }
}
