/*
 * Feeds device rows to a list view: each row shows a device's name and serial. A row is set
 * activated when its serial equals deviceTitle. Rows are reused through convertView, so every
 * bound value is set on each call.
 */
package app.viewer.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornevan.tcviewer.R;

import app.session.model.DeviceInfo;

import java.util.List;

/**
 * One row per device: its name and serial; the current device's row is marked.
 */
public class DeviceListAdapter extends BaseAdapter {
    public final Context context;
    public List<DeviceInfo> devices;
    public String deviceTitle;

    public DeviceListAdapter(Context context, List<DeviceInfo> devices, String deviceTitle) {
        this.context = context;
        this.devices = devices;
        this.deviceTitle = deviceTitle;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        DeviceInfo device = devices.get(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.name);
        ((TextView) row.findViewById(R.id.device_serial)).setText(device.serial);
        // Activation is set both ways on every bind, so a reused row does not keep the mark of
        // another device; a null deviceTitle never matches.
        row.setActivated(device.serial.equals(deviceTitle));
        return row;
    }
}
