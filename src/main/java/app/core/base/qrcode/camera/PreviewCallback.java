/*
 * Hands one camera preview frame, with its preview size, to the handler armed by
 * requestPreviewFrame.
 */
package app.core.base.qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/** Passes one preview frame to handler, then waits for the next request. */
public class PreviewCallback implements Camera.PreviewCallback {

    public Handler handler;
    public int message;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Handler target = handler;
        if (target != null) {
            // Clearing handler before sending means any later frame that arrives without a new
            // request is dropped.
            handler = null;
            Camera.Size size = camera.getParameters().getPreviewSize();
            target.obtainMessage(message, size.width, size.height, data).sendToTarget();
        }
    }
}
