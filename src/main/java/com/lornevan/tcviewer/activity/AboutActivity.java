/*
 * Screen that fills its version text with the versionName that the package manager reports for
 * this app's own package, formatted through the about_version string resource.
 */
package com.lornevan.tcviewer.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lornevan.tcviewer.R;

/**
 * Shows the app's name and its version, read from the package.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.activity_about);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version shows as an empty string and the screen
			// still opens.
			version = "";
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}
