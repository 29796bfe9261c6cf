package com.lornevan.tcviewer;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import app.session.ControlProtocolClient;
import app.session.ScreenDataSocketServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RenderScreenTest {
    private AppHost host;

    @After
    public void end() {
        host.close();
    }
    private static final byte[] CONFIG = {0, 0, 0, 1, 103};
    private static final byte[] KEY = {0, 0, 0, 1, 101};

    @Test
    public void framesSentOnTheScreenPortReachTheDecoder() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = new FakePc(11020)) {
            assertTrue(host.pumpUntil(20000, () -> host.top() instanceof RenderSurfaceActivity));
            RenderSurfaceActivity render = host.top(RenderSurfaceActivity.class);
            assertTrue((render.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                    .anyMatch(i -> "broadcast.action.finish.capture.activity".equals(i.getAction())));
            pc.frame(720, 1280, 0, 10, new byte[] {0, 0, 0, 1, 10});
            pc.frame(720, 1280, 0, 1, new byte[] {0, 0, 0, 1, 1});
            for (int i = 0; i < 40 && host.decodedFrames.get() == 0; i++) {
                pc.frame(720, 1280, 0, 0, new byte[] {0, 0, 0, 1, (byte) i});
                host.pump(100);
            }
            assertTrue(host.decodedFrames.get() > 0);
        }
    }

    @Test
    public void newDecoderIsFedTheStoredConfigAndKeyFramesFirst() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = new FakePc(11020)) {
            stream(host, pc, 720, 1280, 0);
            assertEquals(1 + 31, host.decodedFrames.get());
            pc.frame(720, 1280, 0, 0, KEY);
            assertTrue(host.pumpUntil(3000, () -> host.decodedFrames.get() == 1 + 31 + 1));
        }
    }

    @Test
    @Config(qualifiers = "w1080dp-h1748dp-mdpi")
    public void portraitPictureFitsAboveTheStripAndLandscapeFrameAsksForLandscape() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = new FakePc(11020)) {
            RenderSurfaceActivity render = stream(host, pc, 720, 1280, 0);
            assertSize(render, 956, 1700);
            assertEquals(SCREEN_ORIENTATION_PORTRAIT, render.getRequestedOrientation());
            pc.frame(1280, 720, 1, 0, KEY);
            assertTrue(host.pumpUntil(3000, () -> render.getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE));
            assertNull(render.decoder);
        }
    }

    @Test
    @Config(qualifiers = "w1756dp-h1080dp-land-mdpi")
    public void landscapePictureFitsBesideTheStripAndPortraitFrameAsksForPortrait() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = new FakePc(11020)) {
            assertTrue(host.pumpUntil(20000, () -> host.top() instanceof RenderSurfaceActivity));
            // as after the rotation to landscape, which Robolectric does not do
            host.top().setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
            RenderSurfaceActivity render = stream(host, pc, 1280, 720, 1);
            assertSize(render, 1700, 956);
            pc.frame(720, 1280, 0, 0, KEY);
            assertTrue(host.pumpUntil(3000, () -> render.getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT));
        }
    }

    @Test
    public void pcDisconnectStopsDrawingAndDialogOkReturnsToMain() throws Exception {
        host = new AppHost();
        host.start(MainActivity.class);
        RenderSurfaceActivity render;
        try (FakePc pc = new FakePc(11020)) {
            render = stream(host, pc, 720, 1280, 0);
        }
        assertTrue(host.pumpUntil(3000, () -> AppHost.latestDialog() != null && AppHost.latestDialog().isShowing()));
        assertFalse(render.running);
        assertNull(render.decoder);
        assertNull(ControlProtocolClient.getInstance(host.app).keyFrame);
        Dialog dialog = AppHost.latestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(host.pumpUntil(3000, () -> host.top() instanceof MainActivity));
        assertTrue((host.top().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // clears the task
        assertFalse(dialog.isShowing());
        assertTrue(render.isDestroyed());
    }

    @Test
    public void aFullFrameQueueHoldsTheReaderBackAndLosesNoFrame() throws Exception {
        host = new AppHost();
        ScreenDataSocketServer server = new ScreenDataSocketServer(11030, host.app);
        server.start(); // without its consumer
        assertTrue(host.pumpUntil(3000, () -> server.serverChannel != null && server.serverChannel.socket().isBound()));
        try (FakePc pc = new FakePc(11030)) {
            for (int i = 0; i <= 50; i++) {
                pc.frame(720, 1280, 0, 0, new byte[] {(byte) i});
            }
            assertTrue(host.pumpUntil(5000, () -> server.frameQueue.remainingCapacity() == 0));
            Thread.sleep(300); // the reader meets the full queue
            for (int i = 0; i <= 50; i++) {
                assertEquals(i, server.frameQueue.poll(5, TimeUnit.SECONDS).data[0]);
            }
        }
    }

    /** Once the render screen draws: a config and a key frame, which build the decoder. */
    private static RenderSurfaceActivity stream(AppHost host, FakePc pc, int w, int h, int angle) throws Exception {
        assertTrue(host.pumpUntil(20000, () -> host.top() instanceof RenderSurfaceActivity
                && host.top(RenderSurfaceActivity.class).running));
        RenderSurfaceActivity render = host.top(RenderSurfaceActivity.class);
        ControlProtocolClient client = ControlProtocolClient.getInstance(host.app);
        pc.frame(w, h, angle, 10, CONFIG);
        pc.frame(w, h, angle, 1, KEY);
        for (int i = 0; i < 300 && (client.keyFrame == null || !client.server.frameQueue.isEmpty()); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(CONFIG, client.configFrame.data);
        assertArrayEquals(KEY, client.keyFrame.data);
        assertTrue(host.pumpUntil(5000, () -> render.running && render.decoder != null));
        return render;
    }

    private static void assertSize(RenderSurfaceActivity r, int w, int h) {
        assertEquals(w + "x" + h, r.picRateWidth + "x" + r.picRateHeight);
        assertEquals(w + "x" + h, r.deviceSurfaceView.getWidth() + "x" + r.deviceSurfaceView.getHeight());
    }
}
