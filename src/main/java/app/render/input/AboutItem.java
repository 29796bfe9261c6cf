/*
 * Floating-menu entry on the render screen that, when tapped, starts AboutActivity from the owning
 * RenderSurfaceActivity and then closes that activity's floating window through its
 * floatWindowController.
 */
package app.render.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.tortemex.ActionItem;

import com.lornevan.tcviewer.activity.AboutActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

public class AboutItem extends ActionItem {

    public final RenderSurfaceActivity activity;
    public AboutItem(RenderSurfaceActivity activity, Drawable icon, String name) {
        super(icon, name);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView imageView) {
        Intent intent = new Intent();
        intent.setClass(activity, AboutActivity.class);
        activity.startActivity(intent);
        // The window is dismissed only after startActivity returns, so the menu closes on the same
        // tap that opens the about screen.
        activity.floatWindowController.dismiss();
    }
}
