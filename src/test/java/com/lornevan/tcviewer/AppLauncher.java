/*
 * Runs the app interactively as a single Robolectric test. launch sets up AppHost, Wi-Fi and
 * MainActivity, then loops until the time is up: it pumps, reports, and acts on at most one stdin
 * command per turn. report turns the screen when asked, starts services, and prints each new top
 * screen, float-menu change, dialog and toast once, by comparing with the last one printed. act
 * parses a command and routes it to tap, view, camera or the shadows, and a failing command is
 * printed without ending the run.
 */
package com.lornevan.tcviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here: Robolectric has no screen, launcher or compositor, so this plays their
 * part. It starts the app from its manifest (MyApplication, then MainActivity), turns the main
 * looper for -Dlaunch.seconds seconds, builds each activity the app starts, and prints each screen
 * it opens and each toast. It also turns the screen as the top activity asks, and runs the services
 * the app starts. Standard input plays a person's hand, the camera, the permission dialog and the
 * Wi-Fi: "tap ID|TEXT|ball|ITEM", "type ID TEXT", "key ID enter|del", "back", "qr TEXT", "show",
 * "allow", "deny", "wifi off|ADDRESS".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private AppHost host;
    /**
     * Number of toasts already printed, so report prints only the newer ones.
     */
    private int toastsPrinted;
    /**
     * Last top activity printed; report prints again only when the top is a different object.
     */
    private Activity shown;
    /**
     * Last dialog printed; view also searches it when the top activity lacks an id.
     */
    private Dialog dialogShown;
    private boolean menuShown;
    /**
     * One instance per service class name, so repeated starts reuse it.
     */
    private final java.util.Map<String, Service> services = new java.util.HashMap<>();
    /**
     * Counts up across all services, starting at 1 for the first start command.
     */
    private int startId;

    @Test
    public void launch() throws Exception {
        // The default is 60 s; for example, -Dlaunch.seconds=10 ends the loop after about 10 s.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 60);
        host = new AppHost();
        // the phone on this machine's network: Wi-Fi connected with the machine's own address
        List<java.util.Map<String, String>> addresses = MainActivity.getAllIpAddresses();
        // With no address found, the Wi-Fi manager reports off, while the network info is still
        // set to connected.
        host.wifi(addresses == null || addresses.isEmpty() ? null : addresses.get(0).get("ip_address"), true);
        host.start(MainActivity.class);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading stdin blocks, so a daemon thread feeds a queue that the loop polls without
        // waiting, and the JVM can exit with input still open.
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
            // Blank lines are skipped. Each command gets its own pump and report so that its
            // effect prints before the next one runs.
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

    private void report() throws Exception {
        turnScreen();
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            // created once; a running service only gets the start command
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(cls.getName())) {
                services.put(cls.getName(), Robolectric.buildService(cls, started).create().get());
                System.out.println("== service " + cls.getSimpleName() + " started");
            }
            // A service that is already running only gets onStartCommand, with the next startId.
            services.get(cls.getName()).onStartCommand(started, 0, ++startId);
        }
        Activity top = host.top();
        if (top != shown) {
            shown = top;
            print(top);
        }
        if (top instanceof RenderSurfaceActivity) {
            // Only changes print: opening lists the action items' names, and closing prints once.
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
        // A dialog prints only when it is new and showing; the same dialog shown again stays
        // silent.
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            System.out.println("== dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        }
        List<String> toasts = host.toasts();
        // Printing starts at toastsPrinted, so earlier toasts never print twice.
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("== toast: " + toasts.get(toastsPrinted));
        }
    }

    /** Android's part when the top activity asks for the other orientation: turn the screen, recreate it. */
    private void turnScreen() {
        ActivityController<? extends Activity> top = host.stack.isEmpty() ? null : host.stack.get(host.stack.size() - 1);
        int asked = top == null ? -1 : top.get().getRequestedOrientation();
        // A request for landscape or portrait picks a configuration orientation; any other request
        // gives 0, and nothing turns.
        int wanted = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
        if (wanted == 0 || wanted == host.app.getResources().getConfiguration().orientation) {
            return;
        }
        boolean land = wanted == Configuration.ORIENTATION_LANDSCAPE;
        // Changing the qualifiers turns the device configuration, and configurationChange hands it
        // to the top activity.
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        top.configurationChange().visible();
        // The request is set again so the top keeps asking for the orientation it now has, and the
        // next report finds them equal.
        top.get().setRequestedOrientation(asked);
        System.out.println("== screen turned to " + (land ? "landscape" : "portrait"));
    }

    private void print(Activity activity) {
        if (activity != null) {
            System.out.println("== screen " + activity.getClass().getSimpleName() + ": "
                    + AppHost.texts(activity.getWindow().getDecorView())
                    + (activity instanceof RenderSurfaceActivity ? " (decoder took " + host.decodedFrames + " frames)" : ""));
        }
    }

    private void act(String line) throws Exception {
        // Splitting into at most three parts lets typed text keep its spaces: "type name hello
        // world" gives words[2] = "hello world".
        String[] words = line.split(" ", 3);
        Activity top = host.top();
        switch (words[0]) {
            case "tap":
                // Everything after "tap " is the target, so "tap Add device" looks for that whole
                // text.
                tap(top, line.substring(4));
                break;
            case "type":
                ((TextView) view(top, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "key":
                // Any word other than "enter" sends DEL.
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
            case "allow":
            case "deny":
                // the permission dialog's answer to the pending request, as Android hands it back
                var asked = shadowOf(top).getLastRequestedPermission();
                int[] results = new int[asked.requestedPermissions.length];
                // Every permission in the request gets the same answer.
                java.util.Arrays.fill(results, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) {
                    // Granting in the app as well makes later permission checks agree with the
                    // answer.
                    shadowOf(host.app).grantPermissions(asked.requestedPermissions);
                }
                shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "wifi":
                // "wifi off" means no address and disconnected; any other word is an address,
                // connected.
                host.wifi(words[1].equals("off") ? null : words[1], !words[1].equals("off"));
                // The broadcast lets the app's receivers react to the new Wi-Fi state.
                host.app.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
                break;
            default:
                System.out.println("! unknown: " + line);
        }
    }

    /** A view by its id name, in the top activity or the showing dialog. */
    private View view(Activity top, String idName) {
        // getIdentifier returns 0 for an unknown name, and then no lookup happens.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View v = id == 0 ? null : top.findViewById(id);
        // The dialog is searched only if it is still showing and the activity had no such view.
        if (v == null && id != 0 && dialogShown != null && dialogShown.isShowing()) {
            v = dialogShown.findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return v;
    }

    private void tap(Activity top, String what) {
        // On the render screen, "ball" and the action-item names are checked before any id.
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
        // The target is tried as an id name first; otherwise it is treated as a list row's text.
        int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
        if (id != 0) {
            View v = view(top, what);
            // performClick returns false when no click listener is set; such views get a touch
            // down and up at (1, 1) instead.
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
        // Only rows currently laid out as children are searched; the first row whose texts contain
        // the exact string is clicked, with i as both position and id.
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
        // The code is drawn 20 px smaller than the frame's shorter side, which leaves a margin
        // around it inside the framing rectangle.
        int side = Math.min(rect.width(), rect.height()) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The buffer is sized for NV21, a luma plane of width*height followed by half as many
        // chroma bytes; 640x480 gives 460800 bytes, of which the first 307200 are luma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is set to white; the chroma bytes stay 0.
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int left = rect.centerX() - side / 2;
        int topY = rect.centerY() - side / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    // Each dark module sets the luma byte at row topY + y and column left + x to
                    // black.
                    frame[(topY + y) * size.width + left + x] = 0;
                }
            }
        }
        // The frame goes to the preview callback currently registered on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
