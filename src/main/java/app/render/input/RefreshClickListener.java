/*
 * Click listener on the main screen that hands off to MainActivity.openQrScanner; it holds no
 * state beyond the activity it calls.
 */
package app.render.input;

import android.view.View;

import com.lornevan.tcviewer.activity.MainActivity;

public class RefreshClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RefreshClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openQrScanner();
    }
}
