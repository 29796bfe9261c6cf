/*
 * Closes the device-selection screen when the attached view is clicked, by finishing the activity
 * passed to the constructor.
 */
package app.render.input;

import android.view.View;

import com.lornevan.tcviewer.activity.SelectedDeviceActivity;

public class DeviceCloseListener implements View.OnClickListener {

    private final SelectedDeviceActivity activity;

    public DeviceCloseListener(SelectedDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
