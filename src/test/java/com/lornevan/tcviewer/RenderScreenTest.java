package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.SurfaceView;

import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderScreenTest {

    @Test
    public void framesSentOnTheScreenPortReachTheDecoder() throws Exception {
        AppHost host = new AppHost();
        host.start(MainActivity.class);
        try (FakePc pc = new FakePc(11020)) {
            assertTrue(host.pumpUntil(5000, () -> host.top() instanceof RenderSurfaceActivity));
            RenderSurfaceActivity render = host.top(RenderSurfaceActivity.class);
            pc.frame(720, 1280, 0, 10, new byte[] {0, 0, 0, 1, 10});
            pc.frame(720, 1280, 0, 1, new byte[] {0, 0, 0, 1, 1});
            for (int i = 0; i < 40 && host.decodedFrames.get() == 0; i++) {
                pc.frame(720, 1280, 0, 0, new byte[] {0, 0, 0, 1, (byte) i});
                host.pump(100);
            }
            assertTrue(host.decodedFrames.get() > 0);
        }
    }
}
