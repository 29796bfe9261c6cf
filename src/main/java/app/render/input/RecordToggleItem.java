/*
 * Floating-menu entry that flips recording on the ControlProtocolClient singleton. It reads
 * writer.recordJs, tells the activity the new state through onRecordJsChanged, asks the client to
 * setRecording to it, and stores it back in writer.recordJs.
 */
package app.render.input;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import app.tortemex.ActionItem;
import app.session.ControlProtocolClient;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

/**
 * Toggles recording, using writer.recordJs as the current state.
 */
public class RecordToggleItem extends ActionItem {
    public final RenderSurfaceActivity activity;
    public RecordToggleItem(RenderSurfaceActivity activity, Drawable icon, String name) {
        super(icon, name);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView imageView) {
        try {
            // In both branches the flag is written last, so if either call before it throws,
            // recordJs keeps its old value and the next tap tries the same change again.
            if (!ControlProtocolClient.getInstance(activity.getApplicationContext()).writer.recordJs) {
                activity.onRecordJsChanged(true);
                ControlProtocolClient.getInstance(activity.getApplicationContext()).setRecording(true);
                ControlProtocolClient.getInstance(activity.getApplicationContext()).writer.recordJs = true;
            } else {
                activity.onRecordJsChanged(false);
                ControlProtocolClient.getInstance(activity.getApplicationContext()).setRecording(false);
                ControlProtocolClient.getInstance(activity.getApplicationContext()).writer.recordJs = false;
            }
        } catch (Exception e) {
            Log.e(activity.tag, "Request record js:", e);
        }
    }
}
