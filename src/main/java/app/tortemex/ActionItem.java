/*
 * Base for menu entries: a subclass supplies onItemClick, which FloatItemClickListener calls with
 * the tapped view.
 */
package app.tortemex;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One entry of the float menu. iconView is the menu's view for it, set by the activity.
 */
public abstract class ActionItem {

    public Drawable icon;
    public String name;
    public ImageView iconView;

    public ActionItem(Drawable icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public abstract void onItemClick(ImageView imageView);
}
