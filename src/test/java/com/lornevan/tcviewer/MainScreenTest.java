package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.service.MyService;

import app.session.ControlProtocolClient;
import app.session.UdpErrorReceiver;
import viewer.client.core.wifi.WifiControl;

import java.net.DatagramSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appStartServesBothPortsFromTheSharedClientAndStartsListenerAndServiceOnce() {
        AppHost host = new AppHost();
        host.start(MainActivity.class);
        ControlProtocolClient client = ControlProtocolClient.getInstance(host.app);
        assertTrue(host.pumpUntil(3000, () -> port(client.writer.serverChannel) == 11021
                && port(client.server.serverChannel) == 11020 && UdpErrorReceiver.socket != null));
        assertEquals(11011, UdpErrorReceiver.socket.getLocalPort());
        ComponentName service = new ComponentName(host.app, MyService.class);
        assertEquals(service, shadowOf(host.app).getNextStartedService().getComponent());
        assertNull(shadowOf(host.app).getNextStartedService());

        // a second main screen while MyService runs: neither the service nor the listener again
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        DatagramSocket listener = UdpErrorReceiver.socket;
        host.start(MainActivity.class);
        host.pump(200);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(listener.isClosed());
    }

    @Test
    public void mainScreenShowsTheWifiAddressWithALeadingSpaceUnlessChinese() throws Exception {
        AppHost host = new AppHost();
        host.wifi("127.0.0.1", true);
        MainActivity main = host.start(MainActivity.class);
        assertEquals(" 127.0.0.1", shown(main));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE); // Robolectric restores it after the test
        broadcast(host, WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("127.0.0.1", shown(main));
    }

    @Test
    public void wifiBroadcastsUpdateTheAddressOnlyWhileResumed() throws Exception {
        AppHost host = new AppHost();
        host.wifi(null, false);
        MainActivity main = host.start(MainActivity.class);
        assertEquals(" 0.0.0.0", shown(main));
        host.wifi("127.0.0.1", true);
        broadcast(host, WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(" 127.0.0.1", shown(main));
        // on with an address, not connected
        host.wifi("127.0.0.1", false);
        broadcast(host, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertEquals(" 0.0.0.0", shown(main));

        host.stack.get(0).pause();
        host.wifi("127.0.0.1", true);
        broadcast(host, WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(" 0.0.0.0", shown(main));
    }

    @Test
    public void addressRulesTakeDottedIpv4OnlyAndListEthFirstWithoutRmnet() {
        assertTrue(WifiControl.isValidIpAddress("127.0.0.1"));
        for (String bad : new String[] {"::ffff:127.0.0.1", "127.0.0", "127.0.0.1.1", "127.0.0.256", "localhost", null}) {
            assertFalse(bad, WifiControl.isValidIpAddress(bad));
        }
        List<Map<String, String>> list = MainActivity.getAllIpAddresses();
        assertFalse(list.isEmpty());
        boolean otherSeen = false;
        for (Map<String, String> entry : list) {
            String name = entry.get("name");
            assertFalse(list.toString(), entry.get("ip_address").contains(":") || name.contains("rmnet_data")
                    || name.contains("eth") && otherSeen);
            otherSeen |= !name.contains("eth");
        }
    }

    private static String shown(MainActivity main) {
        return main.localIpView.getText().toString();
    }

    private static int port(ServerSocketChannel channel) {
        return channel == null ? -1 : channel.socket().getLocalPort();
    }

    private static void broadcast(AppHost host, String action) {
        host.app.sendBroadcast(new Intent(action));
        host.pump(50);
    }
}
