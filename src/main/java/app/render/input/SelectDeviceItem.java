/*
 * Floating-menu entry that starts SelectedDeviceActivity from the render screen and then closes
 * the floating window. The render activity is not finished, so it stays beneath.
 */
package app.render.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.tortemex.ActionItem;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.activity.SelectedDeviceActivity;

public class SelectDeviceItem extends ActionItem {
    public final RenderSurfaceActivity activity;
    public SelectDeviceItem(RenderSurfaceActivity activity, Drawable icon, String name) {
        super(icon, name);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView imageView) {
        Intent intent = new Intent();
        intent.setClass(activity, SelectedDeviceActivity.class);
        activity.startActivity(intent);
        // Dismissal follows startActivity, the same order AboutItem uses.
        activity.floatWindowController.dismiss();
    }
}
