/*
 * Coordinates the ball, menu and overlay windows through the activity's WindowManager. The
 * constructor links the menu back to this controller, which FloatMenu.close needs to reach the
 * ball. toggleMenu and dismiss both close through FloatMenu.close. Either way, closing resets the
 * ball's icon and, when the ball is on screen, schedules its tuck.
 */
package app.tortemex;

import android.app.Activity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import app.viewer.core.tortemex.FloatBallView;
import app.viewer.core.tortemex.FloatMenu;

/**
 * Owns the float ball, its menu and the overlay. The activity adds and removes the ball and
 * overlay as its window attaches and detaches; this class opens and closes the menu.
 */
public class FloatWindowController {

    public Activity host;
    public boolean isShowing;
    public WindowManager windowManager;
    public FloatBallView floatBall;
    public FloatMenu menu;
    public OverlayView overlay;
    public List<ActionItem> actionItems = new ArrayList<ActionItem>();

    public FloatWindowController(Activity activity, FloatBall ball, FloatSize menuSize) {
        this.host = activity;
        this.windowManager = activity.getWindowManager();
        this.floatBall = new FloatBallView(activity, this, ball);
        this.menu = new FloatMenu(activity, ball.size, menuSize);
        // Without this link FloatMenu.close would skip resetting the ball's icon and scheduling
        // its tuck.
        this.menu.floatController = this;
        this.overlay = new OverlayView(activity, this);
    }

    // Opens the menu beside the ball, or closes it when it is open.
    public void toggleMenu() {
        if (menu.showing) {
            menu.close(windowManager);
            return;
        }
        // The pending tuck is cancelled and the ball brought back before the menu opens beside it.
        floatBall.cancelHide();
        floatBall.untuck();
        // The menu window is added only when not already attached, so reopening never adds it
        // twice.
        if (menu.getParent() == null) {
            windowManager.addView(menu, menu.layoutParams);
        }
        menu.showing = true;
        floatBall.updateIcon(true);
    }

    // Closes the menu if it is open.
    public void dismiss() {
        if (menu.showing) {
            menu.close(windowManager);
        }
    }
}
