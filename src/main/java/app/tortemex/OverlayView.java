/*
 * A zero-sized view whose layoutParams describe a non-focusable application window at the top
 * left. Once registered, layoutListener responds to each layout change by flagging the
 * controller's FloatMenu as needing layout and requesting it; getStatusBarHeight measures how far
 * this view's window sits below the screen top.
 */
package app.tortemex;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.viewer.core.tortemex.FloatMenu;

public class OverlayView extends View {

    public final FloatWindowController controller;
    public final WindowManager.LayoutParams layoutParams;
    public boolean shown;

    public OverlayView(Context context, FloatWindowController controller) {
        super(context);
        this.controller = controller;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = 0;
        lp.height = 0;
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach windows behind it, and
        // FLAG_NOT_FOCUSABLE keeps key focus away from it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        this.layoutParams = lp;
    }

    public final OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            FloatMenu menu = controller.menu;
            menu.needsLayout = true;
            menu.requestLayout();
        }
    };

    public int getStatusBarHeight() {
        int[] windowLocation = new int[2];
        int[] screenLocation = new int[2];
        getLocationInWindow(windowLocation);
        getLocationOnScreen(screenLocation);
        // Screen y minus window y: a view at screen y 72 and window y 0 gives 72.
        return screenLocation[1] - windowLocation[1];
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
