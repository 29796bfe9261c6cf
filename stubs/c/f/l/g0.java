// Stand-in for androidx.core's WindowInsetsCompat under the name this app's build gives it;
// it hands on to androidx.core.view.WindowInsetsCompat.
package c.f.l;

import androidx.core.view.WindowInsetsCompat;

public class g0 {
    public final WindowInsetsCompat insets;
    public final k a_4;

    public g0(WindowInsetsCompat insets) {
        this.insets = insets;
        this.a_4 = new k();
    }

    /** Bottom system-window inset. */
    public int a() {
        return insets.getSystemWindowInsetBottom();
    }

    /** Left system-window inset. */
    public int b() {
        return insets.getSystemWindowInsetLeft();
    }

    /** Right system-window inset. */
    public int c() {
        return insets.getSystemWindowInsetRight();
    }

    /** Top system-window inset. */
    public int d() {
        return insets.getSystemWindowInsetTop();
    }

    /** A copy with these system-window insets. */
    public g0 f(int left, int top, int right, int bottom) {
        return new g0(insets.replaceSystemWindowInsets(left, top, right, bottom));
    }

    public class k {
        /** True when the insets are consumed. */
        public boolean i() {
            return insets.isConsumed();
        }
    }
}
