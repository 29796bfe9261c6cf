package com.lornevan.tcviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import android.graphics.Rect;

import app.tortemex.ActionItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric has no screen, launcher or compositor, so this plays their
 * part. It starts the app from its manifest (MyApplication, then MainActivity), turns the main
 * looper for -Dlaunch.seconds seconds, builds each activity the app starts, and prints each screen
 * it opens and each toast. Standard input plays a person's hand and the camera:
 * "tap ID|TEXT|ball|ITEM", "type ID TEXT", "key ID enter|del", "back", "qr TEXT", "show".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private AppHost host;
    private int toastsPrinted;
    private Activity shown;
    private Dialog dialogShown;
    private boolean menuShown;

    @Test
    public void launch() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 60);
        host = new AppHost();
        // the phone on this machine's network: Wi-Fi connected with the machine's own address
        List<java.util.Map<String, String>> addresses = MainActivity.getAllIpAddresses();
        host.wifi(addresses == null || addresses.isEmpty() ? null : addresses.get(0).get("ip_address"), true);
        host.start(MainActivity.class);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line.trim());
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (System.currentTimeMillis() < end) {
            host.pump(100);
            report();
            String line = lines.poll();
            if (line != null && !line.isEmpty()) {
                System.out.println("> " + line);
                try {
                    act(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                host.pump(100);
                report();
            }
        }
        System.out.println("launcher: " + Integer.getInteger("launch.seconds", 60) + " s over");
    }

    private void report() {
        Activity top = host.top();
        if (top != shown) {
            shown = top;
            print(top);
        }
        if (top instanceof RenderSurfaceActivity) {
            boolean open = ((RenderSurfaceActivity) top).floatWindowController.menu.showing;
            if (open != menuShown) {
                menuShown = open;
                StringBuilder items = new StringBuilder();
                for (ActionItem item : ((RenderSurfaceActivity) top).floatWindowController.actionItems) {
                    items.append(' ').append(item.name);
                }
                System.out.println(open ? "== float menu:" + items : "== float menu closed");
            }
        }
        Dialog dialog = AppHost.latestDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            System.out.println("== dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        }
        List<String> toasts = host.toasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("== toast: " + toasts.get(toastsPrinted));
        }
    }

    private void print(Activity activity) {
        if (activity != null) {
            System.out.println("== screen " + activity.getClass().getSimpleName() + ": "
                    + AppHost.texts(activity.getWindow().getDecorView())
                    + (activity instanceof RenderSurfaceActivity ? " (decoder took " + host.decodedFrames + " frames)" : ""));
        }
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 3);
        Activity top = host.top();
        switch (words[0]) {
            case "tap":
                tap(top, line.substring(4));
                break;
            case "type":
                ((TextView) view(top, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "key":
                int code = "enter".equals(words[2]) ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_DEL;
                View field = view(top, words[1]);
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "back":
                top.onBackPressed();
                break;
            case "qr":
                camera((CaptureActivity) top, line.substring(3));
                break;
            case "show":
                print(top);
                break;
            default:
                System.out.println("! unknown: " + line);
        }
    }

    /** A view by its id name, in the top activity or the showing dialog. */
    private View view(Activity top, String idName) {
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View v = id == 0 ? null : top.findViewById(id);
        if (v == null && id != 0 && dialogShown != null && dialogShown.isShowing()) {
            v = dialogShown.findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return v;
    }

    private void tap(Activity top, String what) {
        if (top instanceof RenderSurfaceActivity) {
            RenderSurfaceActivity render = (RenderSurfaceActivity) top;
            if (what.equals("ball")) {
                render.floatWindowController.floatBall.performClick();
                return;
            }
            for (ActionItem item : render.floatWindowController.actionItems) {
                if (item.name.equals(what)) {
                    item.iconView.performClick();
                    return;
                }
            }
        }
        int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
        if (id != 0) {
            View v = view(top, what);
            if (!v.performClick()) {
                // touch buttons: a press and a release
                long t = android.os.SystemClock.uptimeMillis();
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            }
            return;
        }
        // a row of a list, by its text
        AdapterView<?> list = AppHost.find(top.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(what)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + what);
    }

    /** The camera's part: one preview frame showing the QR code inside the framing rectangle. */
    private void camera(CaptureActivity capture, String text) throws Exception {
        Camera camera = capture.cameraManager.openCamera.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = capture.cameraManager.framingRectInPreview;
        int side = Math.min(rect.width(), rect.height()) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int left = rect.centerX() - side / 2;
        int topY = rect.centerY() - side / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    frame[(topY + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
