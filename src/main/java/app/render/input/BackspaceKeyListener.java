/*
 * Key listener for the render screen's text field that forwards Enter and Backspace through the
 * ControlProtocolClient singleton. It sends input code 2 when Enter is released, and code 3 when
 * Backspace is pressed, but the latter only once the local field is empty.
 */
package app.render.input;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import app.session.ControlProtocolClient;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

public class BackspaceKeyListener implements View.OnKeyListener {
    public final RenderSurfaceActivity activity;
    public BackspaceKeyListener(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of Enter is sent, so one Enter gives one message, and returning true
        // consumes that release.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                ControlProtocolClient.getInstance(activity.getApplicationContext()).sendInput(
                        2, "");
            } catch (Exception e) {
                Log.e(activity.tag, "send INPUT_MODEL_ENTER", e);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                try {
                    String text = activity.editText.getText().toString();
                    // only forward backspace when there is no local text left to delete
                    if (text == null || text.length() == 0) {
                        ControlProtocolClient.getInstance(activity.getApplicationContext()).sendInput(
                                3, "");
                    }
                } catch (Exception e) {
                    Log.e(activity.tag, "send INPUT_MODEL_BACKSPACE", e);
                }
            }
        }
        // Backspace returns false so the field still deletes its own character. The check above
        // reads the text before that deletion, so with "a" in the field the first Backspace only
        // removes it locally and the second sends code 3.
        return false;
    }
}
