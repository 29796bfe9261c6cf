/*
 * Immutable holder pairing the device and group lists with the current selection of each.
 */
package app.session.model;

import java.util.List;

/**
 * The PC's device and group lists; deviceTitle and groupTitle name the current ones.
 */
public class DeviceListInfo {
    public final String deviceTitle;
    public final String groupTitle;
    public final List<DeviceInfo> devices;
    public final List<GroupInfo> groups;

    public DeviceListInfo(String currentDevice, String currentSelectedGroup, List<DeviceInfo> devices, List<GroupInfo> groups) {
        this.deviceTitle = currentDevice;
        this.groupTitle = currentSelectedGroup;
        // The lists are stored as given, not copied, so later changes made through the caller's
        // references show here too.
        this.devices = devices;
        this.groups = groups;
    }
}
