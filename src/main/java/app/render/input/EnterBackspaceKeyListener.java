/*
 * Key listener that logs every key and forwards Enter and Backspace through the
 * ControlProtocolClient singleton. It sends input code 2 when Enter is released and code 3 on
 * every Backspace press, whatever the local field holds.
 */
package app.render.input;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import app.session.ControlProtocolClient;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

public class EnterBackspaceKeyListener implements View.OnKeyListener {
    public final RenderSurfaceActivity activity;

    public EnterBackspaceKeyListener(RenderSurfaceActivity activity) {
        this.activity = activity;
    }


    // 另外确定enter和backspace按键监听
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        Log.i(activity.tag,
                "keyCode " + keyCode + ", getAction " + keyEvent.getAction());
        if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            try {
                ControlProtocolClient.getInstance(activity.getApplicationContext()).sendInput(
                        2, "");
            } catch (Exception e) {
                Log.e(activity.tag, "send INPUT_MODEL_ENTER", e);
            }
            // Returning true consumes only the Enter release; Backspace and all other keys return
            // false, so the view still handles them.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                ControlProtocolClient.getInstance(activity.getApplicationContext()).sendInput(
                        3, "");
            } catch (Exception e) {
                Log.e(activity.tag, "send INPUT_MODEL_BACKSPACE", e);
            }
        }
        return false;
    }
}
