/*
 * The ball is its own application window at the right centre, sized from FloatBall, showing the
 * expand or shrink icon. After the menu closes, scheduleHide posts HideRunnable, which tucks the
 * ball half off the right edge after three seconds. A tap or an opening menu cancels that and
 * untucks the ball first. tuck and untuck move it only through layoutParams.x and
 * updateViewLayout. They need isAdded and windowManager, which this class never sets itself.
 */
package app.viewer.core.tortemex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.tortemex.FloatBall;
import app.tortemex.FloatWindowController;

/**
 * The ball at the right centre of the screen. A tap opens or closes the menu; its icon shows
 * which (expand icon while closed, shrink icon while open).
 */
public class FloatBallView extends ImageView {

    /**
     * Three seconds between the menu closing and the ball tucking.
     */
    public static final long HIDE_DELAY_MS = 3000;

    public final FloatWindowController controller;
    public final FloatBall ball;
    public WindowManager windowManager;
    public boolean isAdded;
    public boolean isMoving;
    public boolean tucked;
    public final WindowManager.LayoutParams layoutParams;
    public final HideRunnable hideRunnable;

    public FloatBallView(Context context, FloatWindowController controller, FloatBall ball) {
        super(context);
        this.controller = controller;
        this.ball = ball;
        this.hideRunnable = new HideRunnable(this);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // NO_LIMITS lets the tucked ball sit half outside the screen.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // With right gravity, x counts inward from the right edge, so x = 0 touches the edge and a
        // negative x pushes the ball past it.
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.width = ball.size;
        lp.height = ball.size;
        lp.format = PixelFormat.TRANSLUCENT;
        this.layoutParams = lp;

        setScaleType(ScaleType.FIT_CENTER);
        // The menu starts closed, so the expand icon shows first.
        updateIcon(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tucked ball comes back first, then the menu is toggled.
                cancelHide();
                untuck();
                FloatBallView.this.controller.toggleMenu();
            }
        });
    }

    // Shrink icon while the menu is open, expand icon while it is closed.
    public void updateIcon(boolean menuOpen) {
        setImageDrawable(menuOpen ? ball.shrinkIcon : ball.expandIcon);
    }

    // Tucks the ball after a delay, unless something cancels it first.
    public void scheduleHide() {
        // Any waiting run is removed before reposting, so repeated calls keep one timer, restarted
        // from the latest call.
        removeCallbacks(hideRunnable);
        hideRunnable.isRunning = true;
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    public void cancelHide() {
        // isRunning is cleared as well as the callback removed, and HideRunnable returns early
        // when it is false.
        hideRunnable.isRunning = false;
        removeCallbacks(hideRunnable);
    }

    // Moves the ball half behind the right edge.
    public void tuck() {
        // Skipping when already tucked avoids a needless layout update; without a window there is
        // nothing to move.
        if (tucked || !isAdded || windowManager == null) {
            return;
        }
        // With a ball size of 120, x becomes -60, so half the ball sits past the right edge.
        layoutParams.x = -ball.size / 2;
        windowManager.updateViewLayout(this, layoutParams);
        tucked = true;
    }

    // Brings a tucked ball back to the edge.
    public void untuck() {
        if (!tucked) {
            return;
        }
        // tucked and x are reset even when the ball is off screen, so it comes back at the edge
        // once added.
        tucked = false;
        layoutParams.x = 0;
        if (isAdded && windowManager != null) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }
}
