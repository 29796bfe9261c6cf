/*
 * Robolectric checks of the main screen's connect flow over UDP. In some tests a real
 * DatagramSocket bound to port 11011 plays the PC. It receives the "controller:" datagram the
 * phone sends when connect is tapped, and the tests check its fields, the address warning, the
 * remembered-address suggestion and the device id the phone picks. In the other tests the PC's
 * socket is never bound. Instead, datagrams are sent to the phone's UdpErrorReceiver on that same
 * local port, and the tests check which warning lines and toasts appear. AppHost starts activities
 * and pumps the main looper, and closePc frees the port after every test.
 */
package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.lornevan.tcviewer.activity.MainActivity;

import app.session.UdpErrorReceiver;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Only the tests that call bindPc set this, so it stays null otherwise and closePc checks for
     * that.
     */
    private DatagramSocket pc;
    private MainActivity main;

    @After
    public void closePc() {
        if (pc != null) {
            pc.close();
        }
    }

    @Test
    public void connectSendsTheControllerDatagramToThePc() throws Exception {
        AppHost host = new AppHost();
        bindPc();
        main = host.start(MainActivity.class);
        // This is set after the activity starts and read when connect is tapped; it comes back as
        // the first field after "|,".
        Settings.Secure.putString(main.getContentResolver(), "android_id", "a1b2c3d4");
        String sent = connect("127.0.0.1", "1234");
        InetAddress phone = InetAddress.getByName(sent.replaceAll("^controller:(.*)\\|,.*", "$1"));
        assertTrue(sent, NetworkInterface.getByInetAddress(phone) != null && !phone.isLoopbackAddress());
        // After "|," the fields are the id, Build.MODEL, "true" and the typed password, in that
        // order.
        assertEquals("a1b2c3d4," + Build.MODEL + ",true,1234", sent.substring(sent.indexOf("|,") + 2));
        assertTrue(host.toasts().contains(main.getString(R.string.connecting)));
        AutoCompleteTextView ip = main.findViewById(R.id.input_ip);
        ip.setText("1");
        assertTrue(host.pumpUntil(3000, () -> ip.getAdapter().getCount() == 1
                && "127.0.0.1".equals(ip.getAdapter().getItem(0))));
    }

    @Test
    public void malformedAddressShowsTheWarningAndSendsNothing() throws Exception {
        AppHost host = new AppHost();
        bindPc();
        main = host.start(MainActivity.class);
        // No datagram is expected here, so receive gives up after 250 ms and connect returns null
        // instead of waiting the full 5 s.
        pc.setSoTimeout(250);
        // The bad inputs are empty, an octet above 255, only three parts, and letters.
        for (String bad : new String[] {"", "256.1.1.1", "1.2.3", "abc"}) {
            // The warning is hidden before each tap, so isShown afterwards proves that this tap
            // showed it.
            main.findViewById(R.id.warning).setVisibility(View.GONE);
            assertNull(bad, connect(bad, "1234"));
            assertTrue(bad, main.findViewById(R.id.warning).isShown());
        }
        // None of the bad addresses may produce the "connecting" toast.
        assertTrue(host.toasts().isEmpty());
    }

    @Test
    public void thePcsRepliesShowOnTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        // bindPc is not called, so local port 11011 stays free for the phone's receiver.
        startListening(host);
        ((TextView) main.findViewById(R.id.input_ip)).setText("127.0.0.1");
        main.findViewById(R.id.btn_ip_connect).performClick();
        // Both lines are made visible first, so a reply must also hide the lines it does not name.
        // "password null" must leave only the empty-password line, giving "010".
        main.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        main.findViewById(R.id.passwordwarning).setVisibility(View.VISIBLE);
        reply(host, "lastError:password null,", () -> shown().equals("010"));
        // The address warning is shown again, so "password error" must hide it along with the
        // empty line, giving "001".
        main.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        reply(host, "lastError:password error,", () -> shown().equals("001"));
        // These two replies need no waiting. The later toast counts of 2 and 3 show that they
        // added no toast, and the final "001" shows they changed no line.
        reply(host, "hello", () -> true);
        reply(host, "lastError:something else,", () -> true);
        reply(host, "lastError:connect rejected,", () -> host.toasts().size() == 2);
        reply(host, "lastError:connect disabled,", () -> host.toasts().size() == 3);
        // The toasts come in arrival order: the one from the connect tap, then reject, then
        // disable.
        assertEquals(Arrays.asList(main.getString(R.string.connecting),
                main.getString(R.string.connecting_reply_reject_tips),
                main.getString(R.string.connecting_reply_disable_tips)), host.toasts());
        assertEquals("001", shown());
    }

    @Test
    public void repliesStillShowAfterTheMainScreenOpensAgain() throws Exception {
        AppHost host = new AppHost();
        startListening(host);
        // A second MainActivity now sits in main. A reply sent to the already-open receiver must
        // still update this new screen.
        main = host.start(MainActivity.class);
        reply(host, "lastError:password error,", () -> shown().equals("001"));
    }

    @Test
    public void deviceIdIsTheDeviceIdElseAndroidIdElseAStableInstallationId() throws Exception {
        AppHost host = new AppHost();
        bindPc();
        main = host.start(MainActivity.class);
        Settings.Secure.putString(main.getContentResolver(), "android_id", "9774d56d682e549c");
        String first = id();
        // The id must be the same on every tap.
        assertEquals(first, id());
        File kept = new File(main.getFilesDir(), "INSTALLATION");
        // The INSTALLATION file holds exactly the id that was sent.
        assertEquals(new String(Files.readAllBytes(kept.toPath())), first);
        Settings.Secure.putString(main.getContentResolver(), "android_id", "5e6f7a8b");
        // With this android_id the value is sent unchanged instead of the stored one.
        assertEquals("5e6f7a8b", id());
        // A telephony device id, once present, is used ahead of android_id.
        shadowOf(main.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", id());
    }

    /** Taps connect; the datagram the PC got, or null if none came. */
    private String connect(String ip, String password) throws Exception {
        ((TextView) main.findViewById(R.id.input_ip)).setText(ip);
        ((TextView) main.findViewById(R.id.input_password)).setText(password);
        main.findViewById(R.id.btn_ip_connect).performClick();
        // The buffer is 1024 bytes; a longer datagram would be cut to that length by receive.
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        try {
            pc.receive(p);
            return new String(p.getData(), 0, p.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private String id() throws Exception {
        // With an empty password a datagram such as "controller:ip|,ID,MODEL,true," splits with
        // its trailing empty string dropped, so index 1 is the id.
        return connect("127.0.0.1", "").split(",")[1];
    }

    private void bindPc() throws Exception {
        // The phone sends to port 11011. The 5 s timeout makes a missing datagram fail the test
        // instead of hanging it.
        pc = new DatagramSocket(11011);
        pc.setSoTimeout(5000);
    }

    private void startListening(AppHost host) {
        main = host.start(MainActivity.class);
        // The test waits for the static receiver socket to be open, because datagrams sent before
        // that would be lost.
        assertTrue(host.pumpUntil(3000, () -> UdpErrorReceiver.socket != null && !UdpErrorReceiver.socket.isClosed()));
    }

    /** Which of the address, empty-password and wrong-password lines show: "010". */
    private String shown() {
        // isShown also requires every parent to be visible. For example, "100" means only the
        // address warning shows.
        return "" + (main.findViewById(R.id.warning).isShown() ? 1 : 0)
                + (main.findViewById(R.id.passwordempty).isShown() ? 1 : 0)
                + (main.findViewById(R.id.passwordwarning).isShown() ? 1 : 0);
    }

    /** Sends the PC's datagram to the phone's 11011, then pumps until it has shown. */
    private static void reply(AppHost host, String text, BooleanSupplier shown) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            // A throwaway socket sends to loopback port 11011, where UdpErrorReceiver listens.
            s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 11011));
        }
        assertTrue(text, host.pumpUntil(3000, shown));
    }
}
