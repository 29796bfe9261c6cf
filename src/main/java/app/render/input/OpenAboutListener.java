/*
 * Click listener for the main screen that opens AboutActivity from MainActivity with an explicit
 * intent, leaving MainActivity beneath it in the back stack.
 */
package app.render.input;

import android.content.Intent;
import android.view.View;

import com.lornevan.tcviewer.activity.AboutActivity;
import com.lornevan.tcviewer.activity.MainActivity;

public class OpenAboutListener implements View.OnClickListener {
    public final MainActivity activity;
    public OpenAboutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, AboutActivity.class);
        activity.startActivity(intent);
    }
}
