/*
 * Holds the system WifiManager, taken from the application context, next to the context that
 * created the object. It also offers a static test for dotted IPv4 text.
 */
package viewer.client.core.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi manager, for the screen that made the instance.
 */
public class WifiControl {
    public static WifiControl instance;

    public final Context context;
    public final WifiManager wifiManager;

    public WifiControl(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True for a dotted IPv4 address (four numbers from 0 to 255) only.
     */
    public static boolean isValidIpAddress(String address) {
        return address != null && address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
