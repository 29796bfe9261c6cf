/*
 * Taps the main screen's QR help, IP help and about controls in turn and checks what each opens.
 * The two help icons must open HelpActivity showing the whole help text, and the about control
 * must open AboutActivity showing the name and version. Back must then return to the same main
 * instance each time.
 */
package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lornevan.tcviewer.activity.AboutActivity;
import com.lornevan.tcviewer.activity.HelpActivity;
import com.lornevan.tcviewer.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Test
    public void helpIconsAndAboutLinkOpenTheirScreensAndBackReturns() {
        AppHost host = new AppHost();
        MainActivity main = host.start(MainActivity.class);
        String help = host.app.getString(R.string.help_text);
        // This guards that the help text itself covers the QR code and password steps.
        assertTrue(help.contains("QR code") && help.contains("password"));
        int[] ids = {R.id.QRhelp, R.id.IPhelp, R.id.about};
        Class<?>[] screens = {HelpActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            // This waits until some other screen has replaced main on top.
            assertTrue(host.pumpUntil(3000, () -> host.top() != main));
            Activity screen = host.top();
            assertEquals(screens[i], screen.getClass());
            // The texts are collected from the whole decor view, so the help text must sit whole
            // in a single text view.
            List<String> texts = AppHost.texts(screen.getWindow().getDecorView());
            if (screen instanceof HelpActivity) {
                assertTrue(texts.toString(), texts.contains(help));
            } else {
                assertTrue(texts.toString(), texts.contains("TC Viewer") && texts.contains("Version 1.0"));
            }
            screen.onBackPressed();
            assertTrue(host.pumpUntil(3000, () -> host.top() == main));
            // The very same instance must be on top, so main was not recreated.
            assertSame(main, host.top());
        }
    }
}
