/*
 * Immutable pair of a device serial and name; DeviceListAdapter shows both and compares serial
 * with its deviceTitle.
 */
package app.session.model;

/**
 * One device the PC manages, as listed in its 2001 reply.
 */
public class DeviceInfo {
    public final String serial;
    public final String name;

    public DeviceInfo(String serial, String name) {
        this.serial = serial;
        this.name = name;
    }
}
