/*
 * Broadcast receiver bound to MainActivity that logs each received action. It asks the activity to
 * updateLocalIp when the Wi-Fi state changes or new scan results arrive.
 */
package app.render.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lornevan.tcviewer.activity.MainActivity;

public class WifiStateReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public WifiStateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("MainActivity", "receive action: "+action);
        // Other actions are only logged; which ones arrive depends on the filter used when the
        // receiver is registered.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)  || action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            activity.updateLocalIp();
        }
    }

}
