/*
 * Lists the devices held in the shared client's settings and refreshes them when the client's
 * writer reports new lists. onCreate registers this activity as writer.deviceListCallback when a
 * writer exists, fills a DeviceListAdapter from the current settings, and creates a handler whose
 * message 1 rereads settings into the adapter. onDestroy clears the callback.
 */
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

public class SelectedDeviceActivity extends BaseActivity implements DeviceListCallback {
	public Handler handler;
	public DeviceListAdapter deviceAdapter;
	public ListView deviceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_device);

		this.findViewById(R.id.deviceBackBtn).setOnClickListener(new DeviceCloseListener(this));

		// Registration needs a writer; without one, no list updates reach this activity.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.deviceListCallback = this;
		}

		DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
		// Without settings, the list starts empty, and message 1 fills it once the PC's lists come.
		deviceList = findViewById(R.id.deviceListView);
		deviceAdapter = deviceListInfo != null ? new DeviceListAdapter(this, deviceListInfo.devices, deviceListInfo.deviceTitle)
				: new DeviceListAdapter(this, null, null);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new DeviceItemClickListener(this));

		// Message 1 carries no data: the handler always reloads from settings, so repeated
		// messages just show the latest lists.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
					DeviceListAdapter adapter = deviceAdapter;
					// the connection may end, and clear the lists, before this message runs
					List<DeviceInfo> devices = deviceListInfo != null ? deviceListInfo.devices : null;
					String deviceTitle = deviceListInfo != null ? deviceListInfo.deviceTitle : null;
					// The adapter's fields are replaced in place, and notifyDataSetChanged redraws
					// the list; null lists are passed to the adapter as they are.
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
		// Cleared so that the writer stops calling back into a destroyed activity.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.deviceListCallback = null;
		}
	}
}
