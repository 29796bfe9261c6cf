/*
 * Click listener for the main screen that opens HelpActivity from MainActivity with an explicit
 * intent. It does the same as OpenHelpListener, and neither one finishes MainActivity.
 */
package app.render.input;

import android.content.Intent;
import android.view.View;

import com.lornevan.tcviewer.activity.HelpActivity;
import com.lornevan.tcviewer.activity.MainActivity;

public class OpenHelpAltListener implements View.OnClickListener {
    public final MainActivity activity;
    public OpenHelpAltListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, HelpActivity.class);
        activity.startActivity(intent);
    }
}
