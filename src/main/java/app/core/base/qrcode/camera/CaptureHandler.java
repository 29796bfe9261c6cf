/*
 * Drives the scan loop between the main thread and a separate decode thread. The constructor
 * starts the thread, waits for its handler and requests the first frame. Each frame goes to the
 * decode thread, which crops it to framingRectInPreview, tries a QR read and posts
 * decode_succeeded with the text or decode_failed back here. A failure asks for the next frame; a
 * success beeps and passes the text to the activity without asking again, which ends the loop.
 */
package app.core.base.qrcode.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import java.util.concurrent.CountDownLatch;

/** Runs on the main looper: asks for frames, has them decoded, and reports a found code. */
public class CaptureHandler extends Handler {

    /**
     * PREVIEW while frames are being decoded, SUCCESS after a result; while DONE every message is
     * ignored.
     */
    public enum State { PREVIEW, SUCCESS, DONE }

    /** Message to the decode thread: obj is an NV21 frame, arg1 its width, arg2 its height. */
    static final int DECODE = 1;

    public CaptureActivity activity;
    public CameraManager cameraManager;
    public DecodeThread decodeThread;
    public State state;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread();
        decodeThread.start();
        state = State.PREVIEW;
        // getHandler() blocks until the new thread has built its handler, so the request never
        // gets a null target.
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        if (activity.viewfinderView != null) {
            activity.viewfinderView.postInvalidate();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (state == State.DONE) {
            return;
        }
        if (msg.what == R.id.decode_failed) {
            state = State.PREVIEW;
            // Only failures request another frame, so at most one frame is in flight at a time.
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        } else if (msg.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            activity.beepManager.playBeepSoundAndVibrate();
            activity.handleResult(Activity.RESULT_OK, (String) msg.obj);
        }
    }

    /** Decodes frames on its own looper. */
    public class DecodeThread extends Thread {
        public Handler handler;
        public final CountDownLatch ready = new CountDownLatch(1);

        public Handler getHandler() {
            while (true) {
                try {
                    // await() returns at once after countDown(); an interrupt is swallowed and the
                    // wait repeated, so the caller always gets the handler.
                    ready.await();
                    return handler;
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
        }

        @Override
        public void run() {
            // The looper must exist before the Handler below binds to it.
            Looper.prepare();
            // One reader is made for the thread and reused for every frame; decode() resets it
            // after each try.
            final QRCodeReader reader = new QRCodeReader();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == R.id.quit) {
                        // Quitting the looper ends Looper.loop() below and with it the thread.
                        Looper.myLooper().quit();
                    } else if (msg.what == DECODE) {
                        String text = decode(reader, (byte[]) msg.obj, msg.arg1, msg.arg2);
                        if (text != null) {
                            Message.obtain(CaptureHandler.this, R.id.decode_succeeded, text).sendToTarget();
                        } else {
                            Message.obtain(CaptureHandler.this, R.id.decode_failed).sendToTarget();
                        }
                    }
                }
            };
            // Counted down only after handler is assigned, so getHandler() never returns null.
            ready.countDown();
            Looper.loop();
        }

        /** The text of the QR code inside the framing rectangle, or null. */
        public String decode(QRCodeReader reader, byte[] data, int width, int height) {
            Rect rect = cameraManager.framingRectInPreview;
            // A null frame or a square not yet computed counts as a failed decode, which leads to
            // another frame request.
            if (data == null || rect == null) {
                return null;
            }
            try {
                // The Y plane leads an NV21 frame
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                        rect.left, rect.top, rect.width(), rect.height(), false);
                // HybridBinarizer turns the luminance into black and white by local thresholds
                // before the reader looks for a QR pattern.
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (ReaderException | IllegalArgumentException e) {
                // No code in the frame, or a crop rectangle that does not fit the frame size,
                // gives null and so another request.
                return null;
            } finally {
                // reset() runs on success and failure alike, so no reader state carries over to
                // the next frame.
                reader.reset();
            }
        }
    }
}
