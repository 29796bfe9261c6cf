/*
 * Text watcher that forwards typed text. After each change it sends the whole current text with
 * input code 1 through the ControlProtocolClient singleton, then clears activity.hideEditText.
 */
package app.render.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import app.session.ControlProtocolClient;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

public class InputTextWatcher implements TextWatcher {
    public final RenderSurfaceActivity activity;
    public InputTextWatcher(RenderSurfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String txt = s.toString();
        Log.i(activity.tag,
                "inputEdtHide afterTextChanged: \"" + txt + "\", inputEdtHide text:"
                        + activity.editText.getText().toString());
        // Empty text sends nothing, so a change that leaves the field empty, such as the clearing
        // below, is not forwarded.
        if(txt != null && txt.length()>0)
        {
            try {
                ControlProtocolClient.getInstance(activity.getApplicationContext()).sendInput(
                        1, txt);
                // Clearing runs only after a successful send; if sendInput throws, hideEditText
                // keeps its text.
                activity.hideEditText.setText("");
            } catch (Exception e) {
                Log.e(activity.tag, "send INPUT_MODEL_ENTER", e);
            }
        }
    }
}
