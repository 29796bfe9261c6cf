// Stand-in for the androidx.activity library's ComponentActivity as this app's build names it:
// only its nested helper class c_2, with the three calls the app makes. Nothing else of
// androidx.activity is used.
package androidx.activity;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class ComponentActivity {

    public static class c_2 {
        /** The system language, such as "en" or "zh". */
        public static String T() {
            return Locale.getDefault().getLanguage();
        }

        /** dp to pixels on this screen, rounded. */
        public static int D(Context context, float dp) {
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        /** The phone's model name. */
        public static String V(Context context) {
            return Build.MODEL;
        }
    }
}
