/*
 * Sends control commands to the remote session and connects the screen-stream server to its
 * listener. One lazily created instance holds the shared writer and server, which other code
 * assigns. Each send method builds a small JSON object, percent-encodes it and puts it on
 * writer.sendQueue as a Packet with a fixed tag. The instance also holds the latest key and config
 * frames, which the screen reader stores and clears.
 */
package app.session;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.session.model.DeviceListInfo;
import app.session.model.FrameConfig;
import app.session.api.ControlResponseListener;
import app.session.api.ScreenDataListener;

public class ControlProtocolClient {
    /**
     * A one-element array used only as the monitor when the single instance is created.
     */
    public static final byte[] lock = {0};
    public static volatile ControlProtocolClient instance;
    public DeviceListInfo settings;
    public FrameConfig configFrame;
    public FrameConfig keyFrame;
    public Context context;

    public ControlProtocolClient(Context context) {
        if (null != context) this.context = context;
    }

    /**
     * Double-checked locking: because the field is volatile, later callers can skip the lock. Only
     * the first call's context is kept; later arguments are ignored.
     */
    public static ControlProtocolClient getInstance(Context context) {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new ControlProtocolClient(context);
                }
            }
        }
        return instance;
    }

    public ControlServer writer;
    public ScreenDataSocketServer server;

    public void stopSession() throws InterruptedException {
        // The close flag is set before the final packet with tag 2012 is queued. If writer is
        // still null, this throws NullPointerException.
        writer.connectionClosed = true;
        writer.sendQueue.put(new Packet(2012, 0, null));
    }

    public void setRecording(boolean isOpen) {
        try {
            JSONObject object = new JSONObject();
            object.put("record_js", isOpen);
            // Percent-encoding leaves only ASCII characters, so getBytes() without a charset gives
            // one byte per character.
            writer.sendQueue.put(new Packet(2016, 0, URLEncoder.encode(object.toString(), "UTF-8").getBytes()));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void sendInput(int inputType, String inputString) {
        try {
            JSONObject object = new JSONObject();
            object.put("inputType", inputType);
            object.put("inputString", inputString);
            writer.sendQueue.put(new Packet(2010, 0, URLEncoder.encode(object.toString(), "UTF-8").getBytes()));
            // the typed text itself may be sensitive, so only its length is logged
            Log.i("ControlProtocolSocketServer", "Ready send: inputType " + inputType + ", text length "
                    + (inputString == null ? 0 : inputString.length()));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void sendTouchEvent(int eventType, float x, float y, int screenWidth, int screenHeight) {
        try {
            JSONObject object = new JSONObject();
            object.put("eventType", eventType);
            object.put("x", x);
            object.put("y", y);
            object.put("width", screenWidth);
            object.put("height", screenHeight);
            // For example, eventType 0 at (10.0, 20.0) on 1080 by 1920 becomes the JSON text of
            // those five fields. Encoding turns its braces and quotes into %7B and %22.
            writer.sendQueue.put(new Packet(2006, 0, URLEncoder.encode(object.toString(), "UTF-8").getBytes()));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void sendEvent(int eventType, int value) {
        try {
            JSONObject object = new JSONObject();
            object.put("eventType", eventType);
            object.put("eventValue", value);
            writer.sendQueue.put(new Packet(2014, 0, URLEncoder.encode(object.toString(), "UTF-8").getBytes()));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void removeListener(ControlResponseListener l) {
        if (writer != null) {
            writer.inputCallback = null;
        }
    }

    public void setScreenInterface(ScreenDataListener instance) {
        // If server is still null, the listener is dropped without notice, so call this after
        // server is assigned.
        if(server != null) {
            Log.i("ScreenDataSocketServer", "screenDataInterface " + instance);
            server.screenInterface = instance;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where this is called, so no throws clause is needed.
        // The cast is unchecked, so the original exception propagates unchanged. The return type
        // lets callers write throw sneakyThrow(e), which ends the block for the compiler.
        throw (T) thrown;
    }
}
