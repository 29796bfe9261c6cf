/*
 * Switches the camera torch from light readings with a gap between two thresholds, so readings
 * that hover between them leave the torch as it was. Readings arrive only once this object is
 * registered as a sensor listener, and nothing happens while cameraManager is null.
 */
package app.core.base.qrcode.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** Turns the torch on in the dark and off in bright light. */
public class AmbientLightManager implements SensorEventListener {

    public static final float TOO_DARK_LUX = 45.0f;
    public static final float BRIGHT_ENOUGH_LUX = 450.0f;

    public Context context;
    public CameraManager cameraManager;
    public Sensor lightSensor;

    public AmbientLightManager(Activity activity) {
        context = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        CameraManager manager = cameraManager;
        if (manager == null) {
            return;
        }
        // For a light sensor values[0] is the level in lux; a reading of 200 falls between 45 and
        // 450 and changes nothing.
        float lux = event.values[0];
        if (lux <= TOO_DARK_LUX) {
            manager.setTorch(true);
        } else if (lux >= BRIGHT_ENOUGH_LUX) {
            manager.setTorch(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
