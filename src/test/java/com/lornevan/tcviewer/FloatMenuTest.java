/*
 * Robolectric checks of the floating ball and menu on the render screen. Each test verifies a
 * control session with FakePc, then opens the screen connection on port 11020 through openRender,
 * which keeps it in screen. The tests drive the FloatWindowController: ball placement and tucking,
 * the order of the five items, the screens the items open, logout confirmation ending in 2012, and
 * JS recording through 2016 and 2017. hangUpScreen closes screen before host.close, so work
 * started by the hang-up finishes inside the same test.
 */
package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import com.lornevan.tcviewer.activity.AboutActivity;
import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.activity.SelectedDeviceActivity;
import com.lornevan.tcviewer.activity.SelectedGroupActivity;
import com.lornevan.tcviewer.dialog.ConfirmDialog;

import app.session.ControlProtocolClient;
import app.tortemex.FloatWindowController;

import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
    private AppHost host;
    private FakePc screen;

    @Test
    public void ballAtRightCentreListsItemsTogglesMenuAndTucksAfterClose() throws Exception {
        // The field serves hangUpScreen, and the local variable serves the lambdas.
        AppHost host = this.host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            FloatWindowController c = openRender().floatWindowController;
            assertTrue(c.floatBall.isAdded);
            assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, c.floatBall.layoutParams.gravity);
            String names = "";
            for (int i = 0; i < c.actionItems.size(); i++) {
                names += c.actionItems.get(i).name + " ";
                // Each item's icon is the container child at the same index, so the menu shows
                // items in actionItems order.
                assertSame(c.actionItems.get(i).iconView, c.menu.itemContainer.getChildAt(i));
            }
            assertEquals("GROUP CONTROL LOGOUT JS ABOUT ", names);
            assertEquals(5, c.menu.itemContainer.getChildCount());
            c.floatBall.performClick();
            assertTrue(c.menu.showing);
            c.floatBall.performClick();
            assertFalse(c.menu.showing);
            // Once the menu closes, the ball must tuck partly off-screen, which shows as a
            // negative x within 5 s.
            assertTrue(host.pumpUntil(5000, () -> c.floatBall.layoutParams.x < 0));
            c.floatBall.performClick();
            // A click on the tucked ball brings x back to 0 and opens the menu in the same step.
            assertEquals(0, c.floatBall.layoutParams.x);
            assertTrue(c.menu.showing);
        }
    }

    @Test
    public void groupControlAndAboutOpenTheirScreensAndCloseTheMenu() throws Exception {
        AppHost host = this.host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            RenderSurfaceActivity render = openRender();
            // Indices follow the menu order GROUP, CONTROL, LOGOUT, JS, ABOUT; LOGOUT and JS have
            // their own tests, hence the nulls.
            Class<?>[] screens = {SelectedGroupActivity.class, SelectedDeviceActivity.class, null, null, AboutActivity.class};
            for (int i : new int[] {0, 1, 4}) {
                tapItem(render, i);
                assertTrue(host.pumpUntil(5000, () -> screens[i].isInstance(host.top())));
                assertFalse(render.floatWindowController.menu.showing);
                // Finishing the opened screen must bring back this same render instance before the
                // next item is tapped.
                host.top().finish();
                assertTrue(host.pumpUntil(5000, () -> host.top() == render));
            }
        }
    }

    @Test
    public void logoutCancelKeepsTheSessionAndExitSends2012AndOpensMain() throws Exception {
        AppHost host = this.host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            RenderSurfaceActivity render = openRender();
            pc.send(2001, "{\"currentDevice\":\"S1\",\"currentSelectedGroup\":\"G\",\"groups\":[\"G\"],"
                    + "\"devices\":[{\"deviceSerialNumber\":\"S1\",\"deviceName\":\"Phone\"}]}");
            // The dialog message names the device, so the 2001 must be applied first.
            assertTrue(host.pumpUntil(5000, () -> "Phone".equals(render.deviceName)));
            ConfirmDialog dialog = logout(render);
            assertEquals("Stop controlling Phone?", dialog.messageView.getText().toString());
            dialog.findViewById(R.id.btn_cancel).performClick();
            assertTrue(host.pumpUntil(5000, () -> host.top() == render));
            // Finishing with no button pressed stands for back.
            logout(render).finish(); // back: no answer
            assertTrue(host.pumpUntil(5000, () -> host.top() == render));
            host.pump(300);
            // After cancel and back, 300 ms later the PC has received nothing.
            assertEquals(0, pc.in.available());

            // The channel is kept now so it can be polled after the session ends.
            SocketChannel channel = ControlProtocolClient.instance.writer.sendChannel;
            logout(render).findViewById(R.id.btn_exit).performClick();
            host.pump(1); // hands the answer back; the main screen is built on the next pump
            assertEquals(2012, pc.read().getInt("command"));
            pc.close(); // the PC ends the session on 2012, before the main screen resumes
            // This polls up to about 3 s for the phone to see the PC's close.
            for (int i = 0; i < 300 && channel.isConnected(); i++) {
                Thread.sleep(10);
            }
            assertTrue(host.pumpUntil(5000, () -> host.top() instanceof MainActivity));
            assertTrue(render.isDestroyed());
            // Ending the session must destroy the render screen and remove the ball.
            assertFalse(render.floatWindowController.floatBall.isAdded);
        }
    }

    @Test
    public void jsTapStartsThenStopsRecording() throws Exception {
        AppHost host = this.host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            RenderSurfaceActivity render = openRender();
            for (boolean on : new boolean[] {true, false}) {
                // Item 3 is JS. Each tap flips recording, so the first 2016 says true and the
                // second says false.
                tapItem(render, 3);
                assertEquals(on, pc.read(2016).getBoolean("record_js"));
                host.pump(100);
                assertRecording(render, on);
                assertFalse(render.floatWindowController.menu.showing);
            }
        }
    }

    @Test
    public void pcRecordJsGivesTheIconAtOpenThenSetsLabelAndIcon() throws Exception {
        AppHost host = this.host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = FakePc.verified()) {
            pc.send(2017, "{\"record_js\":true}");
            // A 2017 that arrives before the render screen exists is kept in writer.recordJs, and
            // the screen shows the recording icon when it opens.
            assertTrue(host.pumpUntil(5000, () -> ControlProtocolClient.instance.writer.recordJs));
            RenderSurfaceActivity render = openRender();
            assertSame(render.jsingDrawable, render.jsButton.iconView.getBackground());
            for (boolean on : new boolean[] {false, true}) {
                // Each 2017 sets the icon and the label together, first off and then on.
                pc.send(2017, "{\"record_js\":" + on + "}");
                Object icon = on ? render.jsingDrawable : render.jsDrawable;
                assertTrue(host.pumpUntil(5000, () -> render.jsButton.iconView.getBackground() == icon));
                assertRecording(render, on);
            }
        }
    }

    /** The PC hangs up the screen; a resumed render screen's answer runs here, not in the next test. */
    @After
    public void hangUpScreen() throws Exception {
        if (screen != null) {
            screen.close();
            // The pumpUntil result is ignored. The wait ends once render is no longer on top or a
            // dialog has appeared.
            host.pumpUntil(3000, () -> !(host.top() instanceof RenderSurfaceActivity) || AppHost.latestDialog() != null);
        }
        host.close();
    }

    private RenderSurfaceActivity openRender() throws Exception {
        screen = new FakePc(11020);
        assertTrue(host.pumpUntil(5000, () -> host.top() instanceof RenderSurfaceActivity));
        return host.top(RenderSurfaceActivity.class);
    }

    private static void tapItem(RenderSurfaceActivity render, int index) {
        // The item is tapped only after the ball click is confirmed to have opened the menu.
        render.floatWindowController.floatBall.performClick();
        assertTrue(render.floatWindowController.menu.showing);
        render.floatWindowController.actionItems.get(index).iconView.performClick();
    }

    private ConfirmDialog logout(RenderSurfaceActivity render) {
        tapItem(render, 2);
        assertFalse(render.floatWindowController.menu.showing);
        assertTrue(host.pumpUntil(5000, () -> host.top() instanceof ConfirmDialog));
        return host.top(ConfirmDialog.class);
    }

    private static void assertRecording(RenderSurfaceActivity render, boolean on) {
        // The label's visibility and the icon both follow the recording state.
        assertEquals(on ? View.VISIBLE : View.GONE, render.recordJsView.getVisibility());
        assertSame(on ? render.jsingDrawable : render.jsDrawable, render.jsButton.iconView.getBackground());
    }
}
