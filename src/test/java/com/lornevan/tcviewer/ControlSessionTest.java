/*
 * Robolectric checks of the TCP control session on the phone's port 11021 and of the pickers and
 * render screen it drives, with FakePc playing the PC. A connection is served only after a first
 * 2018 carrying product_id 7, which the phone answers with 2000. After that the tests push 2001
 * lists, 2003 and 2005, and read what the phone sends back (2000, 2002, 2004, 2012). State is
 * shared through ControlProtocolClient.instance and its ControlServer writer. Work off the main
 * looper is waited for with await's real sleeps, while looper work is driven by idle or AppHost
 * pumping. end closes the host after each test.
 */
package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lornevan.tcviewer.activity.*;

import app.session.ControlProtocolClient;
import app.session.ControlServer;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlSessionTest {
    private AppHost host;

    @After
    public void end() {
        host.close();
    }

    @Test
    public void onlyAFirst2018ForProduct7IsAnswered() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        // The two bad openings are the wrong command with the right product, and the right command
        // with the wrong product. Each must be closed unanswered, so read returns -1 at end of
        // stream.
        for (int[] first : new int[][] {{2001, 7}, {2018, 8}}) {
            try (FakePc pc = new FakePc(11021)) {
                pc.send(first[0], "{\"product_id\":" + first[1] + "}");
                assertEquals(-1, pc.in.read());
            }
        }
        // verified throws unless a 2000 arrives, so this proves the server still serves after the
        // rejects.
        FakePc.verified().close(); // its 2000 arrives
    }

    @Test
    public void aSilentConnectionIsClosedAfterOneSecondAVerifiedOneStays() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        ControlServer writer = ControlProtocolClient.instance.writer;
        try (FakePc silent = new FakePc(11021)) {
            // The test waits until message 1 is queued on the writer's handler, so the looper
            // clock advanced below reaches it.
            await(() -> writer.handler.hasMessages(1));
            silent.socket.setSoTimeout(300);
            // After 900 ms of looper time the connection must still be open, so a read with the
            // 300 ms real timeout times out.
            idle(900);
            assertThrows(SocketTimeoutException.class, silent.in::read);
            // Another 200 ms brings the total to 1100 ms, past one second, and the phone must have
            // closed the socket.
            idle(200);
            assertEquals(-1, silent.in.read());
        }
        try (FakePc pc = FakePc.verified()) {
            // A verified connection must still be open after 1500 ms of looper time.
            idle(1500);
            assertTrue(writer.sendChannel.isOpen());
        }
    }

    @Test
    public void pickersListTheLatestListsMarkTheCurrentOneAndSendATappedChoice() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            // The picker is opened before any lists exist, so it must redraw when the 2001
            // arrives.
            ListView devices = host.start(SelectedDeviceActivity.class).deviceList; // before the PC's lists
            pc.send(2001, lists("SN2", "Lab", "SN1", "SN2"));
            // Each row is "name serial" followed by "*|" when the row is activated, which marks
            // the current device.
            assertRows(host, "Phone-SN1 SN1|Phone-SN2 SN2*|", devices);
            pc.send(2001, lists("SN1", "Lab", "SN1", "SN3"));
            // The new lists replace the old ones: SN2 is gone, SN3 is added and the mark moves to
            // SN1.
            assertRows(host, "Phone-SN1 SN1*|Phone-SN3 SN3|", devices);
            // Tapping row 1 (SN3) must send 2004 with that serial.
            devices.performItemClick(devices.getChildAt(1), 1, 1);
            assertEquals("SN3", pc.read(2004).getString("currentDevice"));
            ListView groups = host.start(SelectedGroupActivity.class).groupList;
            // This picker opens after the lists arrived, so it shows them at once; lists() always
            // supplies the groups Lab and Office.
            assertRows(host, "Lab*|Office|", groups);
            pc.send(2001, lists("SN1", "Office", "SN1"));
            assertRows(host, "Lab|Office*|", groups);
            // Tapping row 0 must send 2002 naming Lab.
            groups.performItemClick(groups.getChildAt(0), 0, 0);
            assertEquals("Lab", pc.read(2002).getString("currentSelectedGroup"));
        }
    }

    @Test
    public void theRenderScreenToastsEachNewCurrentDevice() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified(); FakePc screen = new FakePc(11020)) {
            assertTrue(host.pumpUntil(5000, () -> host.top() instanceof RenderSurfaceActivity));
            // The current device is SN1, SN1, then SN2, so only the changes toast, which gives the
            // two expected toasts.
            for (String current : new String[] {"SN1", "SN1", "SN2"}) {
                pc.send(2001, lists(current, "Lab", "SN1", "SN2"));
            }
            // The 2005 goes after the 2001s. Reading its 2000 shows the phone has reached it, and
            // the pump then lets the toasts post.
            pc.send(2005, null);
            pc.read(2000);
            host.pump(200);
            assertEquals(Arrays.asList("Controlling Phone-SN1", "Controlling Phone-SN2"), host.toasts());
        }
    }

    @Test
    public void the2003And2005OfThePcAreAnsweredWith2000() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            for (int command : new int[] {2003, 2005}) {
                pc.send(command, null);
                // The very next packet, not merely a later one, must be 2000.
                assertEquals(2000, pc.read().getInt("command"));
            }
        }
    }

    @Test
    public void aNewPcEndsTheOldSessionQuietlyABrokenOneClearsTheListsAndToastsOnAnOpenPicker() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        FakePc old = FakePc.verified();
        host.start(SelectedGroupActivity.class);
        FakePc pc = FakePc.verified();
        // A second verified PC must end the first connection, so the old socket reads -1.
        assertEquals(-1, old.in.read());
        pc.send(2001, lists("SN1", "Lab", "SN1"));
        // Lists now exist, so clearing them can be observed below.
        await(() -> ControlProtocolClient.instance.settings != null);
        pc.close(); // before the picker's redraw runs
        ControlServer writer = ControlProtocolClient.instance.writer;
        await(() -> !writer.sendChannel.isOpen());
        assertNull(ControlProtocolClient.instance.settings);
        host.pump(300);
        // Only one toast appears: the old session's end added none, and the broken one toasted on
        // the open group picker.
        assertEquals(Arrays.asList("The connection to the PC is broken."), host.toasts());
        ControlProtocolClient.instance.sendInput(1, "x"); // fails on the closed connection
        // Sending on the closed channel must drop the writer's sendChannel to null.
        await(() -> writer.sendChannel == null);
        FakePc.verified().close(); // the next PC is served
    }

    @Test
    public void theMainScreenReopensTheRenderScreenOnlyWhileASessionIsConnected() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        // With no session, backing out of the picker leaves the main screen on top.
        host.start(SelectedGroupActivity.class).findViewById(R.id.groupBackBtn).performClick();
        host.pump(200);
        assertEquals(MainActivity.class, host.top().getClass());
        try (FakePc pc = FakePc.verified()) {
            // With a verified session, backing out leads through the main screen to the render
            // screen.
            host.start(SelectedDeviceActivity.class).findViewById(R.id.deviceBackBtn).performClick();
            assertTrue(host.pumpUntil(5000, () -> host.top() instanceof RenderSurfaceActivity));
        }
    }

    @Test
    public void anIdleSessionIsStoppedWith2012() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            ControlServer writer = ControlProtocolClient.getInstance(host.app).writer;
            // The idle limit is lowered so the stop comes within the reads below.
            writer.currentReader.timer.idleLimit = 2;
            for (int i = 0; i < 8; i++) { // each packet the phone sends starts the count again
                pc.send(2005, null);
                assertEquals(2000, pc.read().getInt("command"));
                Thread.sleep(300);
            }
            // After the loop the phone receives nothing, so its next packet must be 2012, which
            // read waits for up to the socket's 5 s timeout.
            assertEquals(2012, pc.read().getInt("command"));
            assertTrue(writer.connectionClosed);
        }
    }

    private static void idle(long ms) {
        // This advances the paused main looper's clock and runs the tasks that fall due, without
        // real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // It makes up to 300 checks 10 ms apart, about 3 s, and returns silently on timeout; the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Builds a 2001 body. For example, lists("SN1","Lab","SN1","SN3") gives currentDevice SN1,
     * currentSelectedGroup Lab, devices SN1/Phone-SN1 and SN3/Phone-SN3, and groups Lab and
     * Office.
     */
    private static String lists(String device, String group, String... serials) throws Exception {
        JSONArray devices = new JSONArray();
        for (String serial : serials) {
            devices.put(new JSONObject().put("deviceSerialNumber", serial).put("deviceName", "Phone-" + serial));
        }
        return new JSONObject().put("currentDevice", device).put("currentSelectedGroup", group).put("devices", devices)
                .put("groups", new JSONArray(Arrays.asList("Lab", "Office"))).toString();
    }

    private static void assertRows(AppHost host, String expected, ListView list) {
        // The pumpUntil result is ignored so that assertEquals can report the rows actually shown.
        host.pumpUntil(5000, () -> expected.equals(rows(list)));
        assertEquals(expected, rows(list));
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row's texts are joined by spaces, for example "Phone-SN1 SN1*|" for an activated
            // row.
            out.append(String.join(" ", AppHost.texts(row))).append(row.isActivated() ? "*|" : "|");
        }
        return out.toString();
    }
}
