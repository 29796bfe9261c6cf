/*
 * Plain settings holder read by FloatBallView and FloatMenu. size sets the ball window's width and
 * height and the menu's offset from the right edge. draggable is not set by the constructor and so
 * starts false.
 */
package app.tortemex;

import android.graphics.drawable.Drawable;

/**
 * Settings of the float ball: its size, its icons for the closed (expand) and open (shrink) menu,
 * and where it sits.
 */
public class FloatBall {

    public enum Anchor { RIGHT_CENTER }

    public int size;
    public Drawable expandIcon;
    public Drawable shrinkIcon;
    public Anchor anchor;
    public boolean draggable;

    public FloatBall(int size, Drawable expandIcon, Drawable shrinkIcon, Anchor anchor) {
        this.size = size;
        this.expandIcon = expandIcon;
        this.shrinkIcon = shrinkIcon;
        this.anchor = anchor;
    }
}
