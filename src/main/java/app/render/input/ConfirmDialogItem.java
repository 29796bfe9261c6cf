/*
 * Floating-menu entry that closes the render screen's floating window and opens ConfirmDialog as
 * an activity for a result, carrying the activity's deviceName.
 */
package app.render.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.tortemex.ActionItem;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.dialog.ConfirmDialog;

/**
 * Floating-menu entry that asks for confirmation. The device name is passed under
 * ConfirmDialog.EXTRA_DEVICE_NAME.
 */
public class ConfirmDialogItem extends ActionItem {

    public final RenderSurfaceActivity activity;
    public ConfirmDialogItem(RenderSurfaceActivity activity, Drawable icon, String name) {
        super(icon, name);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView imageView) {
        // Unlike the other menu entries, the window is closed before the dialog is launched.
        activity.floatWindowController.dismiss();
        Intent intent = new Intent();
        intent.putExtra(ConfirmDialog.EXTRA_DEVICE_NAME, activity.deviceName);
        intent.setClass(activity.getApplicationContext(),
                ConfirmDialog.class);
        // Android hands request code 10 back to the activity's onActivityResult together with
        // ConfirmDialog's result.
        activity.startActivityForResult(intent, 10);
    }
}
