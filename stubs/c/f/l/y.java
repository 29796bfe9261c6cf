// Stand-in for the two androidx.core ViewCompat calls that c.q.a.b_2 makes, under the name this
// app's build gives them; they hand on to androidx.core.view.ViewCompat.
package c.f.l;

import android.view.View;

import androidx.core.view.ViewCompat;

public class y {
    /** The view's own handling of the insets. */
    public static g0 B(View v, g0 insets) {
        return new g0(ViewCompat.onApplyWindowInsets(v, insets.insets));
    }

    /** Dispatches the insets to the view and what it holds. */
    public static g0 e(View v, g0 insets) {
        return new g0(ViewCompat.dispatchApplyWindowInsets(v, insets.insets));
    }
}
