package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void scanButtonAsksForCameraAndOpensScannerOnlyOnceGranted() {
        AppHost host = new AppHost();
        MainActivity main = host.start(MainActivity.class);
        main.findViewById(R.id.btn_scan_connect).performClick();
        var asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertEquals(Arrays.asList(main.getString(R.string.error_msg_for_qrcode)), host.toasts());
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertTrue(host.pumpUntil(3000, () -> host.top() instanceof CaptureActivity));
    }

    @Test
    public void qrCodeOfReachablePcVibratesAndSendsItTheControllerDatagram() throws Exception {
        AppHost host = new AppHost();
        try (DatagramSocket udp = new DatagramSocket(11011); ServerSocket pc = new ServerSocket(11013)) {
            host.start(MainActivity.class);
            CaptureActivity scanner = scanner(host, null);
            show(scanner, "tc.apk,127.0.0.1");
            assertTrue(host.pumpUntil(5000, () -> shadowOf(scanner.getSystemService(Vibrator.class)).getMilliseconds() == 200));
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            udp.setSoTimeout(5000);
            udp.receive(packet);
            assertTrue(new String(packet.getData(), 0, packet.getLength()).startsWith("controller:"));
            pc.setSoTimeout(1000);
            pc.accept().close(); // the probe came first
        }
    }

    @Test
    public void frameWithoutCodeAsksForNextAndUnknownTextClosesScanner() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start(MainActivity.class);
        CaptureActivity scanner = scanner(host, null);
        show(scanner, null);
        assertTrue(host.pumpUntil(3000, () -> scanner.cameraManager.previewCallback.handler != null));
        show(scanner, "hello");
        assertTrue(host.pumpUntil(3000, () -> host.top() == main));
        assertTrue(host.toasts().contains("Unknown QR-code: hello"));
    }

    @Test
    public void torchFollowsTheLightSensorInFlashlightMode2() {
        AppHost host = new AppHost();
        host.start(MainActivity.class);
        Bundle settings = new Bundle();
        settings.putByte("FLASHLIGHT_MODE", (byte) 2);
        CaptureActivity scanner = scanner(host, settings);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        for (float lux : new float[] {10, 1000}) {
            scanner.ambientLightManager.onSensorChanged(SensorEventBuilder.newBuilder(light, new float[] {lux}).build());
            assertEquals(lux < 45 ? "torch" : "off", scanner.cameraManager.openCamera.camera.getParameters().getFlashMode());
        }
    }

    @Test
    public void pausingReleasesTheCameraAndResumingReopensIt() throws Exception {
        AppHost host = new AppHost();
        host.start(MainActivity.class);
        CaptureActivity scanner = scanner(host, null);
        Camera first = scanner.cameraManager.openCamera.camera;
        Thread decoder = scanner.captureHandler.decodeThread;
        host.stack.get(1).pause();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(first).isPreviewing() || decoder.isAlive());
        host.stack.get(1).resume();
        show(scanner, "hello");
        assertTrue(host.pumpUntil(3000, () -> host.toasts().contains("Unknown QR-code: hello")));
    }

    /** The scanner, its camera open: from the scan button, or started with settings. */
    private static CaptureActivity scanner(AppHost host, Bundle settings) {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        if (settings == null) {
            host.top().findViewById(R.id.btn_scan_connect).performClick();
        } else {
            host.start(CaptureActivity.class, new Intent(host.app, CaptureActivity.class).putExtra("SETTING_BUNDLE", settings));
        }
        assertTrue(host.pumpUntil(5000, () -> host.top() instanceof CaptureActivity
                && ((CaptureActivity) host.top()).cameraManager.openCamera != null));
        return host.top(CaptureActivity.class);
    }

    /** The camera's part: an NV21 frame, the QR code of text (if any) in the framing rectangle. */
    private static void show(CaptureActivity scanner, String text) throws Exception {
        Camera camera = scanner.cameraManager.openCamera.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect r = scanner.cameraManager.framingRectInPreview;
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        BitMatrix code = text == null ? new BitMatrix(r.width(), r.height())
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, r.width(), r.height());
        for (int y = 0; y < r.height(); y++) {
            for (int x = 0; x < r.width(); x++) {
                frame[(r.top + y) * size.width + r.left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
