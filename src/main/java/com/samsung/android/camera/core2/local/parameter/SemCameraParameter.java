package com.samsung.android.camera.core2.local.parameter;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.local.internal.PdkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SemCameraParameter {

    private String mParameters;

    /**
     * The type parameter T only ties a key to the value type accepted by setParameter; at run time
     * a key is just its name string.
     */
    public static class Key<T> {
        private String mKey;

        /**
         * Private so only the constants declared in this class can be used as keys.
         */
        private Key(@NonNull String key) {
            mKey = key;
        }

        @NonNull
        public String getKey() {
            return mKey;
        }

    }

    /**
     * INFO_FIRST_ENTRANCE = "first-entrance"
     * Indicates whether application is first launched after the latest reboot.
     */
    public static final Key<Boolean> INFO_FIRST_ENTRANCE = new Key<>("first-entrance");

    /**
     * INFO_SAMSUNG_CAMERA = "samsungcamera"
     * Indicates that this is Camera driver for Samsung application.
     */
    public static final Key<Boolean> INFO_SAMSUNG_CAMERA = new Key<>("samsungcamera");

    /**
     * INFO_FACTORY_TEST = "factorytest"
     * Indicates this request is for factory authentication mode.
     */
    public static final Key<Boolean> INFO_FACTORY_TEST = new Key<>("factorytest");

    /**
     * CONTROL_SHOOTING_MODE = "shootingmode"
     * Dominant shooting mode for the following frames.
     */
    public static final Key<Integer> CONTROL_SHOOTING_MODE = new Key<>("shootingmode");

    /**
     * CONTROL_RECORDING_MAX_FPS = "recording-fps"
     * Requested maximum FPS for recording.
     */
    public static final Key<Integer> CONTROL_RECORDING_MAX_FPS = new Key<>("recording-fps");

    /**
     * CONTROL_SW_VDIS = "sw-vdis"
     * Video Digital Image Stabilizer algorithm can be applied.
     */
    public static final Key<Boolean> CONTROL_SW_VDIS = new Key<>("sw-vdis");

    /**
     * CONTROL_VIDEO_BEAUTY_FACE = "video-beautyface"
     * Beauty face algorithm can be applied to the following video stream.
     */
    public static final Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new Key<>("video-beautyface");

    /**
     * CONTROL_DEVICE_SWITCHING = "device-switching".
     * Indicates the device of stream is switched from source device id to destination device id.
     * Syntax: device-switching=${sourceDeviceId},${destinationDeviceId}.
     */
    public static final Key<android.util.Pair<String, String>> CONTROL_DEVICE_SWITCHING =
            new Key<>("device-switching");

    /**
     * CONTROL_VT_MODE = "vtmode".
     * Indicates VT mode.
     */
    public static final Key<Integer> CONTROL_VT_MODE = new Key<>("vtmode");

    /**
     * CONTROL_OPERATION_MODE = "operation_mode".
     * Indicates capture operation mode, one of the OPERATION_MODE_* values.
     */
    public static final Key<String> CONTROL_OPERATION_MODE = new Key<String>("operation_mode");
    /**
     * DEFAULT OPERATION MODE
     */
    public static final String OPERATION_MODE_NONE = "none";
    /**
     * cross app
     */
    public static final String OPERATION_MODE_CROSS_APP = "crossapp";
    /**
     * dram test
     */
    public static final String OPERATION_MODE_DRAMTEST = "dramtest";
    /**
     * ar core
     */
    public static final String OPERATION_MODE_AR_CORE = "arcore";
    /**
     * smart stay
     */
    public static final String OPERATION_MODE_SMART_STAY = "smartstay";

    /**
     * ssm shot mode multi
     */
    public final static Integer SSM_SHOT_MODE_MULTI = 1;
    /**
     * ssm shot mode single
     */
    public final static Integer SSM_SHOT_MODE_SINGLE = 2;
    /**
     * ssm shot mode multi frc
     */
    public final static Integer SSM_SHOT_MODE_MULTI_FRC = 3;
    /**
     * ssm shot mode single frc
     */
    public final static Integer SSM_SHOT_MODE_SINGLE_FRC = 4;
    /**
     * ssm shot mode metadata
     */
    public final static Key<Integer> CONTROL_SSM_SHOT_MODE = new Key<Integer>("ssm_shot_mode");

    /*
     * recording dynamic range mode
     */
    public final static Key<String> CONTROL_RECORDING_DR_MODE = new Key<String>("recording_dr_mode");

    /**
     * SDR
     */
    public static final String RECORDING_DR_MODE_SDR = "sdr";
    /**
     * HDR10
     */
    public static final String RECORDING_DR_MODE_HDR10 = "hdr10";
    /**
     * HDR10+, 3HDR
     */
    public static final String RECORDING_DR_MODE_3HDR = "3hdr";

    /**
     * CONTROL_SW_SUPER_VDIS = "sw-super_vdis"
     * Indicates whether SW super VDIS is enabled or not.
     */
    public static final Key<Boolean> CONTROL_SW_SUPER_VDIS = new Key<>("sw-super_vdis");

    /**
     * SENSOR_STREAM_TYPE_NORMAL
     * Normal sensor stream type; the default value of SENSOR_STREAM_TYPE.
     */
    public final static Integer SENSOR_STREAM_TYPE_NORMAL = 0;
    /**
     * SENSOR_STREAM_TYPE_CROP
     * If request sets SENSOR_STREAM_TYPE with this value, HAL pre-processes frames
     * with 1x1 centered crop condition.
     */
    public final static Integer SENSOR_STREAM_TYPE_CROP = SSM_SHOT_MODE_MULTI;
    /**
     * SENSOR_STREAM_TYPE = "stream_type"
     * Sensor stream type, one of the SENSOR_STREAM_TYPE_* values.
     */
    public final static Key<Integer> SENSOR_STREAM_TYPE = new Key<Integer>("stream_type");


    /**
     * Private so instances only come from Builder.build(), which fixes the string format.
     */
    private SemCameraParameter(@NonNull String parameters) {
        mParameters = parameters;
    }

    /**
     * Collects typed key/value pairs and serializes them into one "key=value;" string; instances
     * come only from createBuilder, so they always start with the defaults.
     */
    public static class Builder {
        private final Map<Key<?>, Object> mParametersMap = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Synchronized with the setters so one build never sees a map being changed by another
         * thread; each call returns a new immutable parameter string.
         */
        @NonNull
        public synchronized SemCameraParameter build() {
            StringBuilder parameterBuilder = new StringBuilder();

            // Entries are emitted in insertion order because the map is a LinkedHashMap; keys set
            // by createDefaultBuilder come first in that fixed order, and setting an existing key
            // later keeps its original position.
            for (Map.Entry<Key<?>, Object> entry : mParametersMap.entrySet()) {
                Object value = entry.getValue();

                // A null value drops the key from the output entirely, so setting a key to null
                // removes it rather than sending an empty value; CONTROL_DEVICE_SWITCHING is left
                // out by default for this reason.
                if (value == null) {
                    continue;
                }
                // A Pair is written as its two parts joined by a comma, for example a Pair of "0"
                // and "2" gives "device-switching=0,2;".
                if (value instanceof android.util.Pair) {
                    parameterBuilder.append(String.format("%s=%s,%s;", entry.getKey().getKey(),
                            ((android.util.Pair) value).first,
                            ((android.util.Pair) value).second));
                    continue;
                }

                // Other values use their string form, so Boolean false becomes "false" and Integer
                // 0 becomes "0"; every entry ends with ';', giving a string such as
                // "first-entrance=false;samsungcamera=false;...".
                parameterBuilder.append(String.format("%s=%s;", entry.getKey().getKey(),
                        Objects.toString(value)));
            }

            return new SemCameraParameter(parameterBuilder.toString());
        }

        @Nullable
        public synchronized <T> T getParameter(@NonNull Key<T> key) {
            // Unchecked cast; it holds because setParameter only accepts values of the key's type
            // T.
            return (T) mParametersMap.get(key);
        }

        /**
         * Replaces any earlier value for the key; a null value is kept in the map but skipped by
         * build().
         */
        public synchronized <T> void setParameter(@NonNull Key<T> key, @Nullable T value) {
            mParametersMap.put(key, value);
        }
    }

    @NonNull
    public static Builder createBuilder() {
        return createDefaultBuilder();
    }

    public static void applyToCameraDevice(@NonNull CameraDevice device,
            @NonNull SemCameraParameter parameters) throws IllegalAccessException, CameraAccessException {
        // Explicit checks because @NonNull is only an annotation and does not stop null at run
        // time.
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        // Sends the serialized "key=value;" string produced by build().
        PdkUtil.setSamsungParameter(device, parameters.toString());
    }

    /**
     * Sends a raw string as given, with no check that it follows the "key=value;" format.
     */
    public static void applyToCameraDevice(@NonNull CameraDevice device,
            @NonNull String parameters) throws IllegalAccessException, CameraAccessException {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        PdkUtil.setSamsungParameter(device, parameters);
    }

    @NonNull
    private static Builder createDefaultBuilder() {
        Builder fac = new Builder();

        // Every key gets an explicit default so the built string always carries the full set of
        // keys except those defaulted to null.
        fac.setParameter(INFO_FIRST_ENTRANCE, false);
        fac.setParameter(INFO_SAMSUNG_CAMERA, false);
        fac.setParameter(INFO_FACTORY_TEST, false);
        fac.setParameter(CONTROL_SHOOTING_MODE, 0);
        fac.setParameter(CONTROL_RECORDING_MAX_FPS, 0);
        fac.setParameter(CONTROL_SW_VDIS, false);
        fac.setParameter(CONTROL_VIDEO_BEAUTY_FACE, false);
        fac.setParameter(CONTROL_DEVICE_SWITCHING, null);
        fac.setParameter(CONTROL_VT_MODE, 0);
        fac.setParameter(CONTROL_OPERATION_MODE, OPERATION_MODE_NONE);
        // Zero is none of the SSM_SHOT_MODE_* values, which start at 1.
        fac.setParameter(CONTROL_SSM_SHOT_MODE, 0);
        fac.setParameter(CONTROL_RECORDING_DR_MODE, RECORDING_DR_MODE_SDR);
        fac.setParameter(CONTROL_SW_SUPER_VDIS, false);
        // Zero matches SENSOR_STREAM_TYPE_NORMAL.
        fac.setParameter(SENSOR_STREAM_TYPE, 0);
        return fac;
    }

    /**
     * Returns the serialized string that applyToCameraDevice passes to the device.
     */
    @Override
    public String toString() {
        return mParameters;
    }
}
