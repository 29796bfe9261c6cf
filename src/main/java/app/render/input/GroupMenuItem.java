/*
 * Menu entry on the render screen: a tap starts the group-selection activity, then toggles the
 * floating window menu through the activity's controller.
 */
package app.render.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.activity.SelectedGroupActivity;

import app.tortemex.ActionItem;

public class GroupMenuItem extends ActionItem {

    private final RenderSurfaceActivity activity;

    public GroupMenuItem(RenderSurfaceActivity activity, Drawable drawable, String title) {
        super(drawable, title);
        this.activity = activity;
    }

    @Override
    public void onItemClick(ImageView iv) {
        // The intent names the target class directly and carries no extras, so the group screen
        // gets no data from this tap.
        Intent intent = new Intent();
        intent.setClass(activity, SelectedGroupActivity.class);
        activity.startActivity(intent);
        activity.floatWindowController.toggleMenu();
    }
}
