/*
 * Static help screen: it only inflates activity_help through the base class's
 * setContentViewNoTitle, and the layout resource supplies all of its content.
 */
package com.lornevan.tcviewer.activity;

import android.os.Bundle;

import com.lornevan.tcviewer.R;

/**
 * Tells how to connect to the PC: by its QR code, or by its address and password.
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.activity_help);
	}
}
