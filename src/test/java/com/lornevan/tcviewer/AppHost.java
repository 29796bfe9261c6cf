/*
 * Builds a fresh app process for each instance. The constructor stops servers and sockets left by
 * an earlier instance, registers a frame-counting AVC decoder, and then runs
 * MyApplication.onCreate. Tests start activities, and each pump turns the main looper and calls
 * step. Step launches the activities the app asked for, destroys finishing ones and passes their
 * results back, and gives the shared Surface to SurfaceHolder.Callback activities. The stack list
 * is the back stack with its top last, and both maps are keyed by activity and cleared when that
 * activity is destroyed.
 */
package com.lornevan.tcviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcviewer.root.MyApplication;

import app.session.ControlProtocolClient;
import app.session.UdpErrorReceiver;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays Android's part for the app under Robolectric, as a phone would: a fresh process (the
 * app's statics cleared, then MyApplication.onCreate), each activity the app starts built and
 * stacked, finished ones destroyed with their results handed back, a surface and an AVC decoder
 * for each SurfaceView, and the main looper turned in step with real time.
 */
public class AppHost {
    public final MyApplication app;
    /**
     * Every controller here has been created and started; entries leave only through finishDone.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Frames that the decoder took. */
    public final AtomicInteger decodedFrames = new AtomicInteger();
    /**
     * This one Surface, on a dummy texture, serves every SurfaceView the host feeds.
     */
    public final Surface surface = new Surface(new SurfaceTexture(0));
    /**
     * Last width and height passed to each activity's surfaceChanged; no entry means
     * surfaceCreated has not been called yet.
     */
    private final Map<Activity, int[]> surfaceSizes = new HashMap<>();
    /**
     * For an activity started for a result: its caller and the request code, as a two-element
     * array.
     */
    private final Map<Activity, Object[]> resultTargets = new HashMap<>();

    public AppHost() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A client left by an earlier instance has its writer and server threads stopped so their
        // ports can be bound again.
        ControlProtocolClient old = ControlProtocolClient.instance;
        if (old != null) {
            old.writer.stopped = true;
            old.server.stopped = true;
            old.writer.closeClient();
            // a server that had not bound its port yet binds it after a first close: close until both end
            for (int i = 0; i < 100 && (old.writer.isAlive() || old.server.isAlive()); i++) {
                for (java.io.Closeable channel : new java.io.Closeable[] {old.writer.serverChannel, old.server.serverChannel}) {
                    try {
                        channel.close();
                    } catch (Exception ignored) {
                    }
                }
                java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
            }
            ControlProtocolClient.instance = null;
        }
        // Closing the UdpErrorReceiver socket frees its port for the new app.
        if (UdpErrorReceiver.socket != null) {
            UdpErrorReceiver.socket.close();
        }
        // the port is free once the listener's thread has ended
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join waits at most 2 s, so a stuck listener cannot hang the setup.
            if (t.getName().equals("startListener")) {
                try {
                    t.join(2000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // The decoder is registered before onCreate, so it is available from the app's very start.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(2091008, 64,
                (in, out) -> decodedFrames.incrementAndGet()));
        // Called here, after the cleanup above, so the app starts with cleared statics and free
        // ports.
        app.onCreate();
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The activity below is paused first, as Android does before showing a new one. One that
        // is already finishing is left for finishDone.
        Activity below = top();
        if (below != null && !below.isFinishing()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            c.pause();
        }
        // Only create runs at this point, so the manifest's orientation is set before start and
        // resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        try {
            // the orientation that the manifest asks for
            int orientation = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).screenOrientation;
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                controller.get().setRequestedOrientation(orientation);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The class must be declared in the manifest; an unknown one is a setup error.
            throw new IllegalStateException(e);
        }
        // Going as far as visible attaches the window and lays out the views; giveSurface skips
        // any SurfaceView that has width 0.
        controller.start().postCreate(null).resume().visible();
        stack.add(controller);
        return controller.get();
    }

    /** The phone's Wi-Fi as Android reports it, a new connection info each time; off for no address. */
    public void wifi(String address, boolean connected) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is reported enabled exactly when an address is given. For example, wifi(null,
        // false) disables it and leaves the connection info with no address.
        wifiManager.setWifiEnabled(address != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) {
            info.setInetAddress(InetAddress.getByName(address));
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        // The state maps to a DetailedState by its name, so CONNECTED gives
        // DetailedState.CONNECTED.
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(
                        state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** The end of the process: each screen finished, so no late reply of a server finds one. */
    public void close() {
        // The first pump lets pending work run. Then every activity finishes and is destroyed, and
        // the last pump drains whatever their teardown posted.
        pump(100);
        for (ActivityController<? extends Activity> c : stack) {
            c.get().finish();
        }
        finishDone();
        pump(100);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T extends Activity> T top(Class<T> cls) {
        // The cast fails with ClassCastException when the top is of another class; an empty stack
        // gives null.
        return cls.cast(top());
    }

    /** Turns the main looper for about ms of real time, acting on what the app did. */
    public void pump(long ms) {
        // Each turn idles the looper over 20 ms of its clock, runs step, then sleeps 10 ms of real
        // time so that posts from other threads can land. Because it is a do-while, even pump(0)
        // turns once.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the pump early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds or ms pass; returns whether it held. */
    public boolean pumpUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump(20);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // With ms of 0 or less, no pump runs and this just reads the condition once.
        return condition.getAsBoolean();
    }

    private void step() {
        Intent next;
        // Every activity started since the last step is launched, in order, before finished ones
        // are cleaned up.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // a permission request: the test answers it
            }
            Activity caller = top();
            // This is taken from the current top before the new activity is pushed. A non-null
            // entry links the new activity back to this caller for its result.
            Object forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
            // With both flags set, the whole stack is finished and destroyed first, so the new
            // activity ends up alone.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) {
                    c.get().finish();
                }
                finishDone();
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity started = start(cls, next);
                if (forResult != null) {
                    resultTargets.put(started, new Object[] {caller,
                            ((org.robolectric.shadows.ShadowActivity.IntentForResult) forResult).requestCode});
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Finishing activities are cleared even when nothing was started, for example after back.
        finishDone();
        // Sizes are checked on every pump, so a rotation or relayout reaches surfaceChanged.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            giveSurface(c.get());
        }
    }

    private void finishDone() {
        boolean removed = false;
        // The loop runs over a copy because controllers are removed from stack inside it.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Activity a = c.get();
            if (a.isFinishing()) {
                // This is read before removal, because top() changes once c leaves the stack.
                boolean wasTop = a == top();
                // A covered activity was already paused by start, so only a resumed one is paused
                // here.
                if (a.isResumed()) {
                    c.pause();
                }
                c.stop().destroy();
                stack.remove(c);
                surfaceSizes.remove(a);
                Object[] target = resultTargets.remove(a);
                if (target != null) {
                    // The caller gets the finished activity's result code and intent under the
                    // request code recorded when it was started.
                    shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1],
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                removed |= wasTop;
            }
        }
        // The new top is resumed only if the old top was removed and the new one is not finishing
        // itself. For example, finishing a covered activity leaves the top untouched.
        if (removed && !stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).resume();
        }
    }

    /** The compositor's part: surfaceCreated once, then surfaceChanged on each new size. */
    private void giveSurface(Activity activity) {
        if (!(activity instanceof SurfaceHolder.Callback)) {
            return;
        }
        SurfaceView view = find(activity.getWindow().getDecorView(), SurfaceView.class);
        // Width 0 means layout has not happened yet; the next pump tries again.
        if (view == null || view.getWidth() == 0) {
            return;
        }
        SurfaceHolder.Callback callback = (SurfaceHolder.Callback) activity;
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        int[] size = surfaceSizes.get(activity);
        if (size == null) {
            callback.surfaceCreated(holder);
        }
        // For example, a 1080x1920 view gets surfaceCreated and then surfaceChanged(1080, 1920).
        // Later pumps at the same size do nothing, and after rotation to 1920x1080 only
        // surfaceChanged runs again.
        if (size == null || size[0] != view.getWidth() || size[1] != view.getHeight()) {
            surfaceSizes.put(activity, new int[] {view.getWidth(), view.getHeight()});
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /**
     * Searches depth-first, checking each parent before its children; the first match wins, and
     * the result is null when nothing matches.
     */
    public static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees under root. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only VISIBLE counts, so an INVISIBLE or GONE view drops out along with its whole
        // subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons count too; empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The texts of each toast shown so far. */
    public List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // A toast with a custom view gives its visible texts joined by spaces; a plain text
            // toast gives the text read from its shadow's field.
            out.add(toast.getView() != null ? String.join(" ", texts(toast.getView())) : (String) org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return out;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
