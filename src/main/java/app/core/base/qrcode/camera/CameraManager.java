/*
 * Opens the default camera and points its preview at a surface. It also works out the scanning
 * square both in screen pixels and in the preview frame's own pixels, so decoded frames can be
 * cropped to it. open() must run first: setTorch and requestPreviewFrame do nothing until
 * openCamera is set. A frame is delivered only after each requestPreviewFrame call, through the
 * shared previewCallback. Meanwhile AutoFocusManager keeps refocusing on the main looper.
 */
package app.core.base.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, runs its preview and hands single preview frames to a handler.
 * Callers synchronize on the manager while they touch its fields.
 */
public class CameraManager {

    public Context context;
    public boolean needExposure;
    public OpenCamera openCamera;
    public AutoFocusManager autoFocusManager;
    public final PreviewCallback previewCallback = new PreviewCallback();
    public boolean previewing;
    /** The scanning square, in screen pixels. */
    public Rect framingRect;
    /** The same square, in preview frame pixels. */
    public Rect framingRectInPreview;

    public CameraManager(Context context, boolean needExposure) {
        this.context = context;
        this.needExposure = needExposure;
    }

    public synchronized void open(SurfaceHolder holder) throws IOException {
        // Camera.open() with no argument opens the first back-facing camera and returns null when
        // there is none.
        Camera camera = Camera.open();
        if (camera == null) {
            throw new IOException("No back camera");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sw = metrics.widthPixels;
        int sh = metrics.heightPixels;
        boolean portrait = sh > sw;
        Camera.Size size;
        try {
            if (portrait) {
                // The sensor is landscape; turn the picture upright on a portrait screen
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            if (needExposure) {
                int max = parameters.getMaxExposureCompensation();
                if (max > 0) {
                    // Half the maximum brightens the picture; a max of 12 gives 6, and an odd max
                    // of 3 gives 1.
                    parameters.setExposureCompensation(max / 2);
                    camera.setParameters(parameters);
                }
            }
            // Parameters are fetched again here rather than reusing the object above, so the size
            // is what the camera now reports.
            size = camera.getParameters().getPreviewSize();
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // The camera is released before rethrowing, so a failed open leaves no camera held and
            // no fields set.
            camera.release();
            throw e;
        }
        openCamera = new OpenCamera(camera);
        previewing = true;
        autoFocusManager = new AutoFocusManager(camera);

        // A centred square, 5/8 of the smaller screen side
        int side = Math.min(sw, sh) * 5 / 8;
        // On a 1080x1920 screen side is 1080*5/8 = 675, left is (1080-675)/2 = 202 and top is
        // (1920-675)/2 = 622.
        int left = (sw - side) / 2;
        int top = (sh - side) / 2;
        Rect r = new Rect(left, top, left + side, top + side);
        framingRect = r;
        // Preview sizes are in the sensor's landscape orientation; setDisplayOrientation turns
        // only what is shown, not the frame data.
        int pw = size.width;
        int ph = size.height;
        // Portrait example: screen 1080x1920, preview 1920x1080, square 202..877 across and
        // 622..1297 down maps to frame x 622..1297 and frame y (1080-877)=203 to (1080-202)=878.
        if (portrait) {
            // Turned by 90 degrees: screen y runs along the frame's x, screen x against its y
            framingRectInPreview = new Rect(r.top * pw / sh, (sw - r.right) * ph / sw,
                    r.bottom * pw / sh, (sw - r.left) * ph / sw);
        } else {
            // Landscape only scales each axis; on a 1920x1080 screen with a 1280x720 preview, left
            // 622 becomes 622*1280/1920 = 414.
            framingRectInPreview = new Rect(r.left * pw / sw, r.top * ph / sh,
                    r.right * pw / sw, r.bottom * ph / sh);
        }
    }

    /**
     * Before open() sets openCamera this does nothing; a camera without torch support throws from
     * setParameters, and that exception is dropped so the torch stays as it was.
     */
    public synchronized void setTorch(boolean on) {
        if (openCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = openCamera.camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            openCamera.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // no flash on this camera
        }
    }

    /** The next preview frame goes to handler as message (arg1 width, arg2 height, obj data). */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // Both fields are set before the callback is armed because onPreviewFrame reads them on
        // delivery; a new request replaces any pending target.
        if (openCamera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.message = message;
            // A one-shot callback delivers a single frame, so every further frame needs another
            // request.
            openCamera.camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Holds the opened camera; openCamera being non-null is what the other methods treat as open.
     */
    public static class OpenCamera {
        public Camera camera;

        public OpenCamera(Camera camera) {
            this.camera = camera;
        }
    }

    /** Focuses again two seconds after each focus ends, until stopped. */
    public static class AutoFocusManager implements Camera.AutoFocusCallback, Runnable {
        public Camera camera;
        public boolean stopped;
        public final Handler handler = new Handler(Looper.getMainLooper());

        public AutoFocusManager(Camera camera) {
            this.camera = camera;
            // Focusing starts at construction; run() is also what the delayed post calls later.
            run();
        }

        @Override
        public synchronized void run() {
            if (!stopped) {
                try {
                    camera.autoFocus(this);
                } catch (RuntimeException e) {
                    // focus is optional
                }
            }
        }

        @Override
        public synchronized void onAutoFocus(boolean success, Camera camera) {
            if (!stopped) {
                // Rescheduling from the callback means the next focus starts two seconds after the
                // last one ends, however long it took.
                handler.postDelayed(this, 2000L);
            }
        }

        public synchronized void stop() {
            // stopped is set first so a callback or posted run arriving afterwards does nothing,
            // and removeCallbacks drops a run already waiting.
            stopped = true;
            handler.removeCallbacks(this);
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                // already released
            }
        }
    }
}
