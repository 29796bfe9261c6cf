// Stand-in for androidx.core's OnApplyWindowInsetsListener under the name this app's build
// gives it.
package c.f.l;

import android.view.View;

public interface q {
    g0 a(View v, g0 insets);
}
