package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornevan.tcviewer.activity.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startingTheAppOpensTheControlAndScreenPorts() throws Exception {
        AppHost host = new AppHost();
        host.start(MainActivity.class);
        for (int port : new int[] {11021, 11020}) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 3000);
                assertTrue(socket.isConnected());
            }
        }
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
