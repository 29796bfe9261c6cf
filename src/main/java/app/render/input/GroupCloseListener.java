/*
 * Closes the group-selection screen when the attached view is clicked, by finishing the activity
 * passed to the constructor.
 */
package app.render.input;

import android.view.View;

import com.lornevan.tcviewer.activity.SelectedGroupActivity;

public class GroupCloseListener implements View.OnClickListener {

    private final SelectedGroupActivity activity;

    public GroupCloseListener(SelectedGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
