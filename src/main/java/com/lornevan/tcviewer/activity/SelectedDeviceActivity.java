package com.lornevan.tcviewer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lornevan.tcviewer.R;

import app.render.input.DeviceCloseListener;
import app.render.input.DeviceItemClickListener;

import app.session.ControlProtocolClient;
import app.session.model.DeviceInfo;
import app.session.model.DeviceListInfo;
import app.session.api.DeviceListCallback;

import app.viewer.core.adapter.DeviceListAdapter;

import java.util.List;

/**
 * Lists devices from the client's settings. The list refreshes when message 1 reaches handler.
 */
public class SelectedDeviceActivity extends BaseActivity implements DeviceListCallback {
	public Handler handler;
	public DeviceListAdapter deviceAdapter;
	public ListView deviceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_device);

		this.findViewById(R.id.deviceBackBtn).setOnClickListener(new DeviceCloseListener(this));

		// The callback is cleared in onDestroy, so the writer does not call into a destroyed
		// screen.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.deviceListCallback = this;
		}

		DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
		// Without settings, the list view gets no adapter or click listener.
		if (deviceListInfo != null) {
			deviceList = (ListView) findViewById(R.id.deviceListView);
			deviceAdapter = new DeviceListAdapter(this, deviceListInfo.devices, deviceListInfo.deviceTitle);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(new DeviceItemClickListener(this));
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Settings are re-read instead of using message contents. The adapter's lists are
				// replaced, then redrawn.
				if (msg.what == 1) {
					DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
					DeviceListAdapter adapter = deviceAdapter;
					List<DeviceInfo> devices = deviceListInfo.devices;
					String deviceTitle = deviceListInfo.deviceTitle;
					adapter.devices = devices;
					adapter.deviceTitle = deviceTitle;
					adapter.notifyDataSetChanged();
				}
			}
		};
		registerConnectionReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.deviceListCallback = null;
		}
	}
}
