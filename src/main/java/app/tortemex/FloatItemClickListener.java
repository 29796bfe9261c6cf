/*
 * Forwards a click to its action item, casting the clicked view to ImageView, so it can only be
 * attached to ImageViews or the cast throws.
 */
package app.tortemex;

import android.view.View;
import android.widget.ImageView;

import app.viewer.core.tortemex.FloatMenu;

/**
 * A tap on a menu entry's view runs its item.
 */
public class FloatItemClickListener implements View.OnClickListener {

    public final FloatMenu menu;
    public final ActionItem item;

    public FloatItemClickListener(FloatMenu menu, ActionItem item) {
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        item.onItemClick((ImageView) v);
    }
}
