/*
 * The menu is a separate window sitting one ball width in from the right edge, vertically centred,
 * so it opens just left of the ball. Item views go into itemContainer. showing tells an open menu
 * from a closed one. close() clears it, removes the window and returns the ball to its closed
 * look.
 */
package app.viewer.core.tortemex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.tortemex.FloatSize;
import app.tortemex.FloatWindowController;

/**
 * The menu window left of the ball: a horizontal row with one view per action item.
 */
public class FloatMenu extends LinearLayout {

    public final LinearLayout itemContainer;
    public final WindowManager.LayoutParams layoutParams;
    public FloatWindowController floatController;
    public boolean showing;
    public boolean needsLayout;

    public FloatMenu(Context context, int ballSize, FloatSize menuSize) {
        super(context);
        setOrientation(HORIZONTAL);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(HORIZONTAL);
        itemContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // With right gravity the menu's right side starts one ball width from the screen edge,
        // e.g. 120 px for a 120 px ball.
        lp.x = ballSize;
        lp.width = menuSize.width;
        lp.height = menuSize.height;
        lp.format = PixelFormat.TRANSLUCENT;
        this.layoutParams = lp;
    }

    // Removes the menu window if it is open, then lets the ball tuck after a delay.
    public void close(WindowManager wm) {
        if (showing) {
            showing = false;
            // Removed only when attached, since removing a view the window manager does not hold
            // throws.
            if (getParent() != null) {
                wm.removeViewImmediate(this);
            }
        }
        // The icon reset and tuck scheduling run even if the menu was already closed.
        if (floatController != null) {
            FloatBallView ball = floatController.floatBall;
            ball.updateIcon(false);
            if (ball.isAdded) {
                ball.scheduleHide();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        needsLayout = false;
    }
}
