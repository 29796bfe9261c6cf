/*
 * Applies window insets to a ViewPager, then hands what its own view leaves to every child, and
 * reports back the smallest system-window inset per side that any child returned. A page that
 * consumed an edge therefore shows that edge as consumed to the pager's parent. One listener
 * serves one pager, and all its calls reuse a single scratch rectangle.
 */
package c.q.a;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerInsetsListener implements OnApplyWindowInsetsListener {
    public final Rect tempRect;
    public final ViewPager pager;

    public ViewPagerInsetsListener(ViewPager pager) {
        this.pager = pager;
        tempRect = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The pager's own view handles the insets first, and the children only see what it leaves.
        final WindowInsetsCompat newInsets = ViewCompat.onApplyWindowInsets(v, insets);
        // When this check on newInsets holds, it is returned as is and no child is dispatched.
        if (newInsets.isConsumed()) {
            return newInsets;
        }
        // The single Rect field is reused on every call instead of allocating a new one.
        final Rect res = tempRect;
        // Starting from the pager's own values means a child can lower a side but never raise it.
        res.left = newInsets.getSystemWindowInsetLeft();
        res.top = newInsets.getSystemWindowInsetTop();
        res.right = newInsets.getSystemWindowInsetRight();
        res.bottom = newInsets.getSystemWindowInsetBottom();

        // Keep the smallest inset on each side over all children.
        final int count = pager.getChildCount();
        // Every child gets the same newInsets. For example, a pager top of 50 with children
        // returning 0 and 50 gives a final top of 0.
        for (int i = 0; i < count; i++) {
            final WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), newInsets);
            res.left = Math.min(childInsets.getSystemWindowInsetLeft(), res.left);
            res.top = Math.min(childInsets.getSystemWindowInsetTop(), res.top);
            res.right = Math.min(childInsets.getSystemWindowInsetRight(), res.right);
            res.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), res.bottom);
        }

        // Only the four system-window values gathered in res change; newInsets supplies everything
        // else.
        return newInsets.replaceSystemWindowInsets(res.left, res.top, res.right, res.bottom);
    }
}
