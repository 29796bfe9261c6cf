package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest {
    private static final int PASSWORD = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private FakePc pc, screen;
    private AppHost host;
    private RenderSurfaceActivity r;

    @After
    public void closePc() throws Exception {
        pc.close();
        screen.close();
        host.close();
    }

    // the render screen; with panel, the PC then asks for text
    private void open(AppHost appHost, boolean panel) throws Exception {
        host = appHost;
        host.start(MainActivity.class);
        pc = FakePc.verified();
        screen = new FakePc(11020);
        assertTrue(host.pumpUntil(5000, () -> host.top() instanceof RenderSurfaceActivity));
        r = host.top(RenderSurfaceActivity.class);
        if (panel) {
            input(true);
        }
    }

    private void input(boolean on) throws Exception {
        pc.send(2008, "{\"inputStatus\":" + on + ",\"isPassword\":false}");
        shown(on);
    }

    private void shown(boolean on) {
        assertTrue(host.pumpUntil(5000, () -> r.inputComponent.isShown() == on));
    }

    // the values of these keys in the next such packet, each after a space
    private String read(int command, String... keys) throws Exception {
        JSONObject json = pc.read(command);
        String out = "";
        for (String key : keys) {
            out += " " + json.get(key);
        }
        return out;
    }

    private String text() throws Exception {
        return read(2010, "inputType", "inputString");
    }

    private static void key(View field, int code) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void pictureTouchesSendKindPlaceAndSizeButTwoFingersNothing() throws Exception {
        AppHost host = new AppHost();
        open(host, false);
        assertTrue(host.pumpUntil(5000, () -> r.surfaceWidth > 0));
        View picture = r.deviceSurfaceView;
        touch(picture, MotionEvent.ACTION_DOWN, 10, 20);
        PointerCoords[] twoFingers = {new PointerCoords(), new PointerCoords()};
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[] {0, 1}, twoFingers, 0, 1, 1, 0, 0, 0, 0));
        touch(picture, MotionEvent.ACTION_MOVE, 30, 40);
        touch(picture, MotionEvent.ACTION_UP, 30, 40);
        String size = " " + r.surfaceWidth + " " + r.surfaceHeight;
        for (String w : new String[] {" 2 10 20", " 0 30 40", " 1 30 40"}) {
            assertEquals(w + size, read(2006, "eventType", "x", "y", "width", "height"));
        }
    }

    @Test
    public void backHomeAndRecentSendTheirKeyDownAndUp() throws Exception {
        AppHost host = new AppHost();
        open(host, false);
        int[][] keys = {{R.id.btn_back, 65307}, {R.id.btn_home, 65360}, {R.id.btn_recent, 65440}};
        for (int[] k : keys) {
            touch(r.findViewById(k[0]), MotionEvent.ACTION_DOWN, 5, 5);
            touch(r.findViewById(k[0]), MotionEvent.ACTION_UP, 5, 5);
            assertEquals(" 2 " + k[1], read(2014, "eventType", "eventValue"));
            assertEquals(" 1 " + k[1], read(2014, "eventType", "eventValue"));
        }
    }

    @Test
    public void sendButtonSendsAndEmptiesTheTextButNotEmptyText() throws Exception {
        AppHost host = new AppHost();
        open(host, true);
        r.sendButton.performClick();
        r.editText.setText("hello");
        r.sendButton.performClick();
        assertEquals(" 1 hello", text());
        assertEquals("", r.editText.getText().toString());
    }

    @Test
    public void hiddenFieldSendsEachChangeAndEmptiesIt() throws Exception {
        AppHost host = new AppHost();
        open(host, true);
        r.switchInputButton.performClick();
        r.hideEditText.setText("a");
        r.hideEditText.setText("bc");
        assertEquals(" 1 a", text());
        assertEquals(" 1 bc", text());
        assertEquals("", r.hideEditText.getText().toString());
    }

    @Test
    public void enterAndBackspaceButVisibleBackspaceOnlyWhenEmpty() throws Exception {
        AppHost host = new AppHost();
        open(host, true);
        r.editText.setText("ab");
        key(r.editText, KeyEvent.KEYCODE_DEL);
        key(r.editText, KeyEvent.KEYCODE_ENTER);
        r.editText.setText("");
        key(r.editText, KeyEvent.KEYCODE_DEL);
        r.switchInputButton.performClick();
        key(r.hideEditText, KeyEvent.KEYCODE_ENTER);
        key(r.hideEditText, KeyEvent.KEYCODE_DEL);
        for (String want : new String[] {" 2 ", " 3 ", " 2 ", " 3 "}) {
            assertEquals(want, text());
        }
    }

    @Test
    public void pcInputRequestOpensVisibleFieldMasksClosesMenuAndHides() throws Exception {
        AppHost host = new AppHost();
        open(host, false);
        InputMethodManager imm = r.getSystemService(InputMethodManager.class);
        r.floatWindowController.floatBall.performClick();
        assertTrue(r.floatWindowController.menu.showing);
        input(true);
        assertFalse(r.floatWindowController.menu.showing);
        assertFalse(r.hideEditText.isEnabled());
        assertEquals(0, r.editText.getInputType() & PASSWORD);
        assertTrue(host.pumpUntil(5000, () -> shadowOf(imm).isSoftInputVisible() && r.editText.isFocused()));
        pc.send(2008, "{\"inputStatus\":true,\"isPassword\":true}");
        assertTrue(host.pumpUntil(5000, () -> (r.editText.getInputType() & PASSWORD) != 0));
        input(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void switchButtonSwapsFieldsKeepsTheMaskAndNextPanelUsesStoredMode() throws Exception {
        AppHost host = new AppHost();
        open(host, false);
        pc.send(2008, "{\"inputStatus\":true,\"isPassword\":true}");
        shown(true);
        r.switchInputButton.performClick();
        assertFalse(r.editText.isEnabled());
        assertTrue((r.hideEditText.getInputType() & PASSWORD) != 0);
        assertEquals(0, r.app.preferences.getInt("input_model", -1));
        r.closeButton.performClick();
        shown(false);
        input(true);
        assertTrue(r.hideEditText.isEnabled() && !r.editText.isEnabled());
        r.switchInputButton.performClick();
        assertTrue(r.editText.isEnabled());
        assertEquals(0, r.editText.getInputType() & PASSWORD);
        assertEquals(1, r.app.preferences.getInt("input_model", -1));
    }
}
