/*
 * Declares vendor capture-request keys as static fields and offers static helpers that read and
 * write them on CaptureRequest.Builder objects without letting errors reach the caller. Each key
 * is built by PdkUtil.createCaptureRequestKey from a dotted name string and a TypeReference that
 * fixes the key's value type. The helpers take either one builder or a map whose keys are Pair
 * objects holding a camera id in first and a set of physical ids in second. The map-based get and
 * set find builders by comparing only first with the given camera id, while findBuilder needs the
 * whole Pair to match. Null arguments and exceptions from the builder are logged under TAG and
 * turned into a null result or a no-op, so callers never see an exception from these helpers.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static members and is final, so it is used purely through its static keys and
 * helpers.
 */
public final class SemCaptureRequest extends SemCameraMetadata {
    /**
     * Log tag for every error message written by the helpers below.
     */
    private static final String TAG = "SemCaptureRequest";

    /**
     * Every key field follows this pattern: a name string plus a TypeReference whose class literal
     * fixes the Java type that builder get and set use for the value, with primitive int, long,
     * float and boolean giving the boxed Integer, Long, Float and Boolean seen in the declared Key
     * type.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_AE_EXTRA_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.aeExtraMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.beautyFaceRetouchLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.beautyFaceSkinColor",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * An array class literal gives an array-valued key, so a value read through get is the int
     * array itself rather than a boxed element.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bodyBeautyParameters",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bokehBlurStrength",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * A class literal cannot carry generic arguments, so an anonymous TypeReference subclass is
     * used here to keep the full Pair of Integer and Integer type in its generic superclass.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Pair<Integer, Integer>> CONTROL_BOKEH_SPECIAL_EFFECT_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bokehSpecialEffectInfo",
                    new TypeReference<Pair<Integer, Integer>>() {});

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BURST_SHOT_FPS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.burstShotFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.captureHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_PHYSICAL_ID =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.capturePhysicalId",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_COLOR_TEMPERATURE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.colorTemperature",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dualCameraDisable",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicShotDeviceInfo",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicShotExtraInfo",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicShotHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicSwVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Byte-array key; the helpers pass the array through unchanged and do no checks on its length
     * or contents.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<byte[]> CONTROL_GESTURE_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.gestureInfo",
                    TypeReference.createSpecializedTypeReference(byte[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.latestPreviewTimestamp",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.lensDistortionCorrectionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.lightConditionEnableMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIVE_HDR_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.liveHdrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_METERING_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.meteringMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_MULTI_AF_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.multiAfMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Array of MeteringRectangle values; the same element type is used by the key declared further
     * down with an auto detect regions name.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.multiviewCropRoi",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PAF_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.pafMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PERSONAL_PRESET_INDEX =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.personalPresetIndex",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_DR_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingDrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_EXTRA_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingExtraMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MAX_FPS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingMaxFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingMotionSpeedMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_REPEATING_REQUEST_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.repeatingRequestHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_REQUEST_BUILD_NUMBER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.requestBuildNumber",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<long[]> CONTROL_SCENE_DETECTION_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.sceneDetectionInfo",
                    TypeReference.createSpecializedTypeReference(long[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SHOOTING_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.shootingMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSM_SHOT_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.ssmShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSRM_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.ssrmHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_STILL_CAPTURE_TRIGGER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.stillCaptureTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superNightShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionAutoDetectRegions",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.swSuperVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Byte> CONTROL_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.swVideoStabilization",
                    TypeReference.createSpecializedTypeReference(Byte.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_ACTION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.transientAction",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_CAPTURE_ACTION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.transientCaptureAction",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.videoBeautyFace",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_WB_LEVEL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.wbLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ZOOM_IN_OUT_PHOTO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.zoomInOutPhoto",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> CONTROL_ZOOM_JUMP_TARGET_RATIO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.zoomJumpTargetRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ZOOM_LOCK_TRIGGER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.zoomLockTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * From here on the name strings use depth, lens, scaler and sensor sections instead of
     * control, while the key construction is unchanged.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> DEPTH_FILTER_TYPE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.depth.filterType",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS_STALL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.lens.focusLensPosStall",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.lens.opticalStabilizationOperationMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SCALER_FLIP_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.scaler.flipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Float-valued key, built like the other float key above from float.class and exposed as
     * Float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> SCALER_ZOOM_RATIO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.scaler.zoomRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_SENSOR_FLIP_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.sensor.sensorFlipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_STREAM_TYPE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.sensor.streamType",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Reads a key from one builder's own settings; null is returned for a null builder, a null
     * key, a failing read, or a key that holds no value, and the caller cannot tell these cases
     * apart.
     */
    public static <T> T get(CaptureRequest.Builder builder, CaptureRequest.Key<T> key) {
        // Null checks log a message shaped like an IllegalArgumentException but return instead of
        // throwing.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starts as null so the catch path below falls through to return null.
        T value = null;
        try {
            value = builder.get(key);
        } catch (Exception e) {
            // Any exception from builder.get is caught, not just unsupported keys; the log line
            // carries the exception text, but the result is still null.
            Log.e(TAG, e.toString() + ": UnsupportedOperationException - " + key + " is not supported - " + e.toString());
        }
        return value;
    }

    /**
     * Looks up the first builder whose map key has this camera id in first and reads the key from
     * it through the single-builder get; the physical id set in second plays no part in a read.
     */
    public static <T> T get(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, String cameraId, CaptureRequest.Key<T> key) {
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        // An empty map is rejected with its own message, although the loop below would also give
        // null for it.
        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return null;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        T value = null;

        // Entries are visited in the map's own iteration order, so when several keys share a
        // camera id, which builder is read depends on that order. For example, with ("0",
        // {"2","3"}) mapped to B1 and ("1", null) mapped to B2, cameraId "0" reads B1 and cameraId
        // "5" matches nothing and yields null.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> mapEntry : builderMap.entrySet()) {
            // Objects.equals compares by string content and tolerates a null first in a map key,
            // which simply never matches a non-null cameraId.
            if (Objects.equals(mapEntry.getKey().first, cameraId)) {
                CaptureRequest.Builder builder = mapEntry.getValue();
                // Delegates to the single-builder get, so a null builder stored in the map is
                // logged there and gives null.
                value = get(builder, key);
                // Stops at the first match, unlike the map-based set below, which writes to every
                // matching entry.
                break;
            }
        }
        return value;
    }

    /**
     * Writes the value into the builder's logical settings and then into the per-physical-camera
     * settings for each id in physicalIds; a null or empty set means only the logical write
     * happens.
     */
    public static <T> void set(CaptureRequest.Builder builder, Set<String> physicalIds, CaptureRequest.Key<T> key, T value) {

        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        try {
            // The logical write runs first; if it throws, no physical ids are written.
            builder.set(key, value);

            if (physicalIds != null) {
                // If a write for one physical id throws, the writes already done are kept and the
                // remaining ids are skipped, since the whole block shares one catch.
                for (String physicalId : physicalIds) {
                    builder.setPhysicalCameraKey(key, value, physicalId);
                }
            }
        } catch (Exception e) {
            // Every exception is reported as an unsupported key and the exception itself is not
            // logged, so the real cause is not shown in this message.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Writes the value into every builder whose map key has this camera id in first, passing that
     * key's physical id set along. With ("0", {"2","3"}) mapped to B1, set(map, "0", k, v) writes
     * k on B1 itself and for physical ids "2" and "3".
     */
    public static <T> void set(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, String cameraId, CaptureRequest.Key<T> key, T value) {
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return;
        }

        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // Iterates over keySet and only changes builders, never the map itself, so the loop does
        // not change the map's structure while iterating it.
        for (Pair<String, Set<String>> mapKey : builderMap.keySet()) {
            if (Objects.equals(mapKey.first, cameraId)) {
                // Each matching key is looked up again to fetch its builder; a null builder is
                // then logged and skipped by the single-builder set.
                CaptureRequest.Builder builder = builderMap.get(mapKey);
                set(builder, mapKey.second, key, value);
            }
        }
    }

    /**
     * Writes only the per-physical-camera values for each id and leaves the builder's logical
     * setting untouched, unlike set, which also writes the logical value.
     */
    public static <T> void setPhysicalCameraKey(CaptureRequest.Builder builder, Set<String> physicalIds, CaptureRequest.Key<T> key, T value) {
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // A null id set returns quietly without logging, unlike the other null checks here, and an
        // empty set reaches the loop and writes nothing.
        if (physicalIds == null) {
            return;
        }

        try {
            // One exception ends the loop; ids already written keep the new value and later ids
            // are not written.
            for (String physicalId : physicalIds) {
                builder.setPhysicalCameraKey(key, value, physicalId);
            }
        } catch (Exception e) {
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Returns the builder stored under exactly this Pair, or null for null arguments or no match.
     */
    public static CaptureRequest.Builder findBuilder(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, Pair<String, Set<String>> builderMapKey) {
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        if (builderMapKey == null) {
            Log.e(TAG, "IllegalArgumentException - builderMapKey must not be null");
            return null;
        }

        // Pair equality compares both first and second, so the physical id set must equal the
        // stored one too; with ("0", {"2","3"}) stored, a lookup with ("0", {"2"}) returns null
        // even though the map-based get and set would match camera id "0".
        return builderMap.get(builderMapKey);
    }
}
