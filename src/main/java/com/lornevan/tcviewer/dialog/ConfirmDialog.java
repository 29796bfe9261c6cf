/*
 * Asks whether to exit while a device is connected, naming the device passed in EXTRA_DEVICE_NAME.
 * The answer goes back to the starting activity in the EXTRA_DISCONNECT boolean of the result
 * intent, and then the dialog finishes.
 */
package com.lornevan.tcviewer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.BaseActivity;

public class ConfirmDialog extends BaseActivity {

	public static String EXTRA_DEVICE_NAME = "connected.device.name";
	public static String EXTRA_DISCONNECT = "disconnect";
	
	public TextView messageView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "ConfirmDialog";
		// Taps outside the window do not finish it, so the dialog stays up until a button or the
		// back key closes it.
		setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		String deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);

		setContentView(R.layout.connect_request_tost_layout);
		TextView btnCancel = findViewById(R.id.btn_cancel);
		TextView btnExit = findViewById(R.id.btn_exit);
		messageView = findViewById(R.id.toast_discript_msg);
		messageView.setText(getString(R.string.exit_toast, deviceName));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The caller tells the buttons apart only by this extra: false comes from Cancel,
				// true from Exit.
				returnIntent.putExtra(EXTRA_DISCONNECT, false);
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_DISCONNECT, true);
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
