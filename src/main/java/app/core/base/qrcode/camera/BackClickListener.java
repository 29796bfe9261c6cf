/*
 * Finishes the held activity on any click of the view it is attached to.
 */
package app.core.base.qrcode.camera;

import android.app.Activity;
import android.view.View;

/** Closes the scanner. */
public class BackClickListener implements View.OnClickListener {

    public Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
