/*
 * A shake detector on the accelerometer, registered as soon as the object is built. Each reading's
 * magnitude minus Earth's gravity must exceed 12, and accepted shakes are at least 1000 ms apart
 * by elapsedRealtime. The listener can be set or replaced at any time, and onDestroy stops
 * delivery.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇: 加速度超过阈值时回调, 1 秒内只算一次.
 */
public class SensorHelper {
    private static final float SHAKE_THRESHOLD = 12f;
    private static final long SHAKE_INTERVAL = 1000;

    private final SensorManager sensorManager;
    private OnSensorEventListener onSensorEventListener;
    /**
     * Starting at minus one interval lets the first shake through, since now + 1000 is at least
     * 1000 for any now of 0 or more.
     */
    private long lastShakeTime = -SHAKE_INTERVAL;

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // For example, resting gives about 9.81 minus 9.81, roughly 0, while a reading of (0,
            // 0, 25) gives 25 minus 9.81, about 15.2, which counts as a shake.
            double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
            if (acceleration <= SHAKE_THRESHOLD) return;
            long now = SystemClock.elapsedRealtime();
            // Readings over the threshold within 1000 ms of the last accepted shake are dropped.
            // The time is recorded even with no listener, so a shake before a listener is set
            // still starts the wait.
            if (now - lastShakeTime < SHAKE_INTERVAL) return;
            lastShakeTime = now;
            if (onSensorEventListener != null) onSensorEventListener.onSensorEvent();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registration happens in the constructor, so every instance must be paired with
        // onDestroy, or the system keeps delivering readings to it.
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setOnSensorEventListener(OnSensorEventListener l) {
        onSensorEventListener = l;
    }

    public void onDestroy() {
        sensorManager.unregisterListener(sensorEventListener);
    }

    public interface OnSensorEventListener {
        void onSensorEvent();
    }
}
