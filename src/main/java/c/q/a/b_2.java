package c.q.a;

import android.graphics.Rect;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import c.f.l.g0;
import c.f.l.q;
import c.f.l.y;

public class b_2 implements q {
    public final Rect a;
    public final ViewPager b;

    public b_2(ViewPager pager) {
        b = pager;
        a = new Rect();
    }

    @Override
    public g0 a(View v, g0 insets) {
        final g0 newInsets = y.B(v, insets);
        // When this check on newInsets holds, it is returned as is and no child is dispatched.
        if (newInsets.a_4.i()) {
            return newInsets;
        }
        // The single Rect field is reused on every call instead of allocating a new one.
        final Rect res = a;
        res.left = newInsets.b();
        res.top = newInsets.d();
        res.right = newInsets.c();
        res.bottom = newInsets.a();

        // Keep the smallest inset on each side over all children.
        final int count = b.getChildCount();
        // Every child gets the same newInsets. For example, a pager top of 50 with children
        // returning 0 and 50 gives a final top of 0.
        for (int i = 0; i < count; i++) {
            final g0 childInsets = y.e(b.getChildAt(i), newInsets);
            res.left = Math.min(childInsets.b(), res.left);
            res.top = Math.min(childInsets.d(), res.top);
            res.right = Math.min(childInsets.c(), res.right);
            res.bottom = Math.min(childInsets.a(), res.bottom);
        }

        return newInsets.f(res.left, res.top, res.right, res.bottom);
    }
}
