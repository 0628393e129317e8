/*
 * Base class for location sources. Its constructor refuses to build without location permission,
 * and the class runs the compass itself from the accelerometer and magnetometer. Location requests
 * are left to subclasses through the abstract start, stop and lookup methods. start and stop drive
 * the compass half and the location half together and combine their results. Sensor readings are
 * low-pass filtered and turned into a rotation matrix remapped to the screen rotation. The
 * resulting azimuth is smoothed over recent samples before it reaches the listener.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;
import android.view.WindowManager;

import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

import java.util.LinkedList;
import java.util.Queue;

abstract class LocationSource implements SensorEventListener {

    /**
     * Implemented by LocationEngine. Headings passed to onCompassUpdate are in radians.
     */
    interface LocationUpdateListener {
        void onLocationUpdate(final Location location);
        void onLocationLost();
        void onCompassUpdate(final float heading);
        void onCompassLost();
    }

    public static final int LOCATION_INTERVAL_MS = 1000;
    public static final int LOCATION_MIN_CHANGE_DISTANCE = 0;

    /**
     * 1000 × 60 × 300 ms is 18,000,000 ms, that is, five hours.
     */
    public static final int LOCATION_PASSIVE_INTERVAL_MS = 1000 * 60 * 300;
    public static final int LOCATION_PASSIVE_MIN_CHANGE_DISTANCE = 0;

    public static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;
    public static final int COMPASS_SMOOTHING_NUM_SAMPLES = 20;
    public static final float COMPASS_SMOOTHING_LOWPASS_FACTOR = 0.5f;

    private SensorManager sensorManager = null;
    private WindowManager windowManager = null;
    private Sensor magnetometer = null;
    private Sensor accelerometer = null;

    private RollingAngleAverage angleAverager = null;
    private float[] gravity = null;
    private float[] geomag = null;

    Context ctx;
    LocationUpdateListener listener;
    private boolean compassAvailable;

    /**
     * Throws a plain RuntimeException when permission is missing, which is what makes
     * LocationEngine fall back to the next source or end up with none.
     */
    LocationSource(Context ctx, LocationUpdateListener listener) {
        if (!RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            throw new RuntimeException ("Location Permission missing!");
        }

        this.ctx = ctx;
        this.listener = listener;
        this.sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);

        if(sensorManager != null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The compass needs both sensors, so if either one is missing both are cleared and
            // compassAvailable ends up false.
            if(magnetometer == null || accelerometer == null) {
                magnetometer = null;
                accelerometer = null;
            }

            angleAverager = new RollingAngleAverage(COMPASS_SMOOTHING_NUM_SAMPLES);
        }

        compassAvailable = sensorManager != null && windowManager != null && magnetometer != null && accelerometer != null;
    }

    private boolean startCompass() {
        boolean result = false;
        if(sensorManager != null && magnetometer != null && accelerometer != null) {
            // If the magnetometer registration fails, the && skips the accelerometer.
            // unregisterListener(this) then removes every registration this object holds, so no
            // half-registered compass is left.
            result = sensorManager.registerListener(this,   magnetometer,   SENSOR_DELAY) &&
                    sensorManager.registerListener(this,    accelerometer,  SENSOR_DELAY);
            if(!result) {
                sensorManager.unregisterListener(this);
            }
        }
        return result;
    }

    /**
     * Reports a lost heading to the listener even without a sensor manager; LocationEngine reacts
     * by clearing its stored heading.
     */
    private boolean stopCompass() {
        boolean result = false;
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);

            result = true;
        }
        if(listener != null) {
            listener.onCompassLost();
        }
        return result;
    }

    /**
     * On the first reading, output is null, so the cloned input array becomes the filter state.
     * After that, each component moves halfway toward the new value: old 10.0 and new 20.0 give
     * 10.0 + 0.5 × 10.0 = 15.0.
     */
    private float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;

        for (int i=0; i<input.length; i++ ) {
            output[i] = output[i] + COMPASS_SMOOTHING_LOWPASS_FACTOR * (input[i] - output[i]);
        }
        return output;
    }

    abstract boolean startLocation();
    abstract boolean stopLocation();
    abstract Location refreshLastLocation(boolean fromCache);
    abstract Location getLastLocation(boolean fromCache);
    boolean isCompassAvailable() { return compassAvailable; }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The values are cloned so the stored arrays belong to this object and are not
                // shared with the event.
                gravity = lowPass(event.values.clone(), gravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomag = lowPass(event.values.clone(), geomag);
                break;

            default: break;
        }

        // No heading is computed until at least one reading from each sensor has arrived.
        if (gravity != null && geomag != null) {
            int screenRotation = windowManager.getDefaultDisplay().getRotation();
            int x;
            int y;

            // remap the device axes so the heading follows the current screen orientation
            switch (screenRotation) {
                case Surface.ROTATION_90: {
                    x = SensorManager.AXIS_Y;
                    y = SensorManager.AXIS_MINUS_X;
                    break;
                }
                case Surface.ROTATION_180: {
                    x = SensorManager.AXIS_MINUS_X;
                    y = SensorManager.AXIS_MINUS_Y;
                    break;
                }
                case Surface.ROTATION_270: {
                    x = SensorManager.AXIS_MINUS_Y;
                    y = SensorManager.AXIS_X;
                    break;
                }
                default: {
                    x = SensorManager.AXIS_X;
                    y = SensorManager.AXIS_Y;
                    break;
                }
            }

            float R[] = new float[16];
            float R_tmp[] = new float[16];

            boolean success = SensorManager.getRotationMatrix(R, null, gravity, geomag) &&
                              SensorManager.remapCoordinateSystem(R, x, y, R_tmp);

            if(success) {
                float[] values = new float[3];
                SensorManager.getOrientation(R_tmp, values);
                // values[0] is the azimuth in radians, between -π and π. Adding 2π makes it
                // non-negative before it is averaged.
                float heading = values[0];
                while(heading < 0) {
                    heading += 2*Math.PI;
                }
                if(listener != null)
                    listener.onCompassUpdate(angleAverager.addSample(heading));
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The compass is started first, but startLocation is called in every case. The result is true
     * only if location started and, where a compass exists, it registered as well. A device
     * without compass sensors can still start.
     */
    boolean start() {
        boolean compassStarted = true;
        if(compassAvailable) {
            compassStarted = startCompass();
        }
        return startLocation() && compassStarted;
    }

    boolean stop() {
        boolean compassStopped = true;
        if(compassAvailable) {
            compassStopped = stopCompass();
        }
        return stopLocation() && compassStopped;
    }

    /**
     * Averages angles as unit vectors so that values on either side of north do not pull toward
     * south. Samples of 350° and 10° (in radians) have sines summing to 0 and cosines summing to
     * about 1.97, so the average is atan2(0, 0.985) = 0, not 180°. Because 2π is added to atan2,
     * results lie between π and 3π.
     */
    private class RollingAngleAverage {
        private int maxSamples;
        private Queue<Float> samples;

        private float avgSin;
        private float avgCos;
        private float sumSin;
        private float sumCos;

        private RollingAngleAverage(int maxSamples) {
            this.maxSamples = maxSamples;
            samples = new LinkedList<>();
            avgSin = 0;
            avgCos = 0;
            sumSin = 0;
            sumCos = 0;
        }

        /**
         * The sums are kept running. Each sample adds its sine and cosine, and once the queue
         * holds more than maxSamples, the oldest sample's terms are subtracted. Until the window
         * fills, the average divides by the current sample count.
         */
        private float addSample(float angle) {
            samples.add(angle);
            sumSin += (float) Math.sin(angle);
            sumCos += (float) Math.cos(angle);

            while(samples.size() > maxSamples) {
                Float firstAngle = samples.poll();

                sumSin -= (float) Math.sin(firstAngle);
                sumCos -= (float) Math.cos(firstAngle);
            }

            avgSin = sumSin / samples.size();
            avgCos = sumCos / samples.size();

            return (float)(Math.atan2(avgSin, avgCos) + 2*Math.PI);
        }
    }

    /**
     * Unchecked exception type. As a non-static inner class, it needs an enclosing LocationSource
     * instance to be constructed.
     */
    class InitializationException extends RuntimeException {
        /**
         * Constructs a new {@code RuntimeException} that includes the current stack trace.
         */
        public InitializationException() {
            super();
        }

        /**
         * Constructs a new {@code RuntimeException} with the current stack trace and the
         * specified detail message.
         *
         * @param detailMessage the detail message for this exception.
         */
        public InitializationException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Constructs a new {@code RuntimeException} with the current stack trace, the
         * specified detail message and the specified cause.
         *
         * @param detailMessage the detail message for this exception.
         * @param throwable     the cause of this exception.
         */
        public InitializationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        /**
         * Constructs a new {@code RuntimeException} with the current stack trace and the
         * specified cause.
         *
         * @param throwable the cause of this exception.
         */
        public InitializationException(Throwable throwable) {
            super(throwable);
        }
    }
}
