/*
 * Click handler for a dialog on the render screen that closes the dialog, finishes the
 * RenderSurfaceActivity and starts MainActivity in a fresh task.
 */
package app.render.input;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

public class ReturnToMainListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final RenderSurfaceActivity activity;

    public ReturnToMainListener(RenderSurfaceActivity activity,AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.finish();
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity of the existing task before MainActivity
        // starts, so MainActivity becomes the root and Back leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
