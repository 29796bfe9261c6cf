package app.render.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.tortemex.ActionItem;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

/**
 * Floating-menu entry that asks for confirmation. pendingText is passed under the
 * "connected.device.name" extra.
 */
public class ConfirmDialogItem extends ActionItem {

    public final RenderSurfaceActivity activity;
    public ConfirmDialogItem(RenderSurfaceActivity activity, Drawable icon, String name) {
        super(icon, name);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView imageView) {
        // The floating window is closed before the dialog is launched over it.
        activity.floatWindowController.dismiss();
        Intent intent = new Intent();
        intent.putExtra("connected.device.name", activity.deviceName);
        intent.setClass(activity.getApplicationContext(),
                com.lornevan.tcviewer.dialog.ConfirmDialog.class);
        // Request code 10 is what identifies this dialog's answer when the result comes back to
        // the activity.
        activity.startActivityForResult(intent, 10);
    }
}
