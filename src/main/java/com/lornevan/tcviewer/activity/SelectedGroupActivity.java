/*
 * Lists the groups held in the shared client's settings and refreshes them when the client's
 * writer reports new lists. onCreate registers this activity as writer.groupListCallback when a
 * writer exists, fills a GroupListAdapter from the current settings, and creates a handler whose
 * message 1 rereads settings into the adapter. onDestroy clears the callback.
 */
package com.lornevan.tcviewer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lornevan.tcviewer.R;

import app.render.input.GroupCloseListener;
import app.render.input.GroupItemClickListener;

import app.session.ControlProtocolClient;
import app.session.model.DeviceListInfo;
import app.session.model.GroupInfo;
import app.session.api.GroupListCallback;

import app.viewer.core.adapter.GroupListAdapter;

import java.util.List;

public class SelectedGroupActivity extends BaseActivity implements GroupListCallback{
	public Handler handler;
	public GroupListAdapter groupAdapter;
	public ListView groupList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_group);
		
		this.findViewById(R.id.groupBackBtn).setOnClickListener(new GroupCloseListener(this));

		// Registration needs a writer; without one, no list updates reach this activity.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.groupListCallback = this;
		}

		DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
		// Without settings, the list starts empty, and message 1 fills it once the PC's lists come.
		groupList = findViewById(R.id.groupListView);
		groupAdapter = deviceListInfo != null ? new GroupListAdapter(this, deviceListInfo.groups, deviceListInfo.groupTitle)
				: new GroupListAdapter(this, null, null);
		groupList.setAdapter(groupAdapter);
		groupList.setOnItemClickListener(new GroupItemClickListener(this));
		
		// Message 1 carries no data: the handler always reloads from settings, so repeated
		// messages just show the latest lists.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					DeviceListInfo deviceListInfo = ControlProtocolClient.getInstance(getApplicationContext()).settings;
					GroupListAdapter adapter = groupAdapter;
					// the connection may end, and clear the lists, before this message runs
					List<GroupInfo> groups = deviceListInfo != null ? deviceListInfo.groups : null;
					String groupTitle = deviceListInfo != null ? deviceListInfo.groupTitle : null;
					// The adapter's fields are replaced in place, and notifyDataSetChanged redraws
					// the list; null lists are passed to the adapter as they are.
					adapter.groups = groups;
					adapter.groupTitle = groupTitle;
					adapter.notifyDataSetChanged();
				}
			}};
		registerConnectionReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that the writer stops calling back into a destroyed activity.
		if (ControlProtocolClient.getInstance(getApplicationContext()).writer != null) {
			ControlProtocolClient.getInstance(getApplicationContext()).writer.groupListCallback = null;
		}
	}
}
