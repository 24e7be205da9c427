/*
 * Logs the values of a fixed set of camera capture-request and capture-result keys, platform and
 * vendor alike, one log line per key, and asks the platform whether the running build is a
 * shipping build. Two static key lists fix which keys are dumped and in what order. A static
 * initializer appends further keys when the API level is 28 or higher, so both lists are complete
 * before any dump method runs. dumpCaptureRequest and dumpCaptureResult each walk their own list
 * and read every key from the passed object, catching failures key by key. isShipMode does not use
 * the lists: it reads a platform flag through reflection, maps it to a boolean, and falls back to
 * false on any failure.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Debug;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members and no instance state; the shared state is the two key lists, which
 * the shown code fills during class initialization and only reads afterwards.
 */
public class DebugUtils {
    /**
     * The value the reflected platform call must return for isShipMode to report true; any other
     * integer, such as 0 or 2, yields false.
     */
    private static final int SHIPPING_BINARY = 1;

    /**
     * Result keys, in the order dumpCaptureResult logs them: platform keys first, then the
     * SemCaptureResult keys. Wrapping Arrays.asList in an ArrayList matters, since the fixed-size
     * list from Arrays.asList would throw UnsupportedOperationException when the static
     * initializer calls add. The field is neither final nor unmodifiable, so any change to it
     * alters every later dump. Keys are not de-duplicated, so a key listed twice would be logged
     * twice.
     */
    private static List<CaptureResult.Key<?>> KeysToCaptureResultDump =
            new ArrayList<>(Arrays.asList(CaptureResult.BLACK_LEVEL_LOCK,
                    CaptureResult.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureResult.COLOR_CORRECTION_GAINS,
                    CaptureResult.COLOR_CORRECTION_MODE,
                    CaptureResult.COLOR_CORRECTION_TRANSFORM,
                    CaptureResult.CONTROL_AE_ANTIBANDING_MODE,
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,
                    CaptureResult.CONTROL_AE_LOCK,
                    CaptureResult.CONTROL_AE_MODE,
                    CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureResult.CONTROL_AE_REGIONS,
                    CaptureResult.CONTROL_AE_STATE,
                    CaptureResult.CONTROL_AE_TARGET_FPS_RANGE,
                    CaptureResult.CONTROL_AF_MODE,
                    CaptureResult.CONTROL_AF_REGIONS,
                    CaptureResult.CONTROL_AF_STATE,
                    CaptureResult.CONTROL_AF_TRIGGER,
                    CaptureResult.CONTROL_AWB_LOCK,
                    CaptureResult.CONTROL_AWB_MODE,
                    CaptureResult.CONTROL_AWB_REGIONS,
                    CaptureResult.CONTROL_AWB_STATE,
                    CaptureResult.CONTROL_CAPTURE_INTENT,
                    CaptureResult.CONTROL_EFFECT_MODE,
                    CaptureResult.CONTROL_ENABLE_ZSL,
                    CaptureResult.CONTROL_MODE,
                    CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    CaptureResult.CONTROL_SCENE_MODE,
                    CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureResult.EDGE_MODE,
                    CaptureResult.FLASH_MODE,
                    CaptureResult.FLASH_STATE,
                    CaptureResult.HOT_PIXEL_MODE,
                    CaptureResult.JPEG_GPS_LOCATION,
                    CaptureResult.JPEG_ORIENTATION,
                    CaptureResult.JPEG_QUALITY,
                    CaptureResult.JPEG_THUMBNAIL_QUALITY,
                    CaptureResult.JPEG_THUMBNAIL_SIZE,
                    CaptureResult.LENS_APERTURE,
                    CaptureResult.LENS_FILTER_DENSITY,
                    CaptureResult.LENS_FOCAL_LENGTH,
                    CaptureResult.LENS_FOCUS_DISTANCE,
                    CaptureResult.LENS_FOCUS_RANGE,
                    CaptureResult.LENS_INTRINSIC_CALIBRATION,
                    CaptureResult.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureResult.LENS_POSE_ROTATION,
                    CaptureResult.LENS_POSE_TRANSLATION,
                    CaptureResult.LENS_STATE,
                    CaptureResult.NOISE_REDUCTION_MODE,
                    CaptureResult.REPROCESS_EFFECTIVE_EXPOSURE_FACTOR,
                    CaptureResult.REQUEST_PIPELINE_DEPTH,
                    CaptureResult.SCALER_CROP_REGION,
                    CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL,
                    CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL,
                    CaptureResult.SENSOR_EXPOSURE_TIME,
                    CaptureResult.SENSOR_FRAME_DURATION,
                    CaptureResult.SENSOR_GREEN_SPLIT,
                    CaptureResult.SENSOR_NEUTRAL_COLOR_POINT,
                    CaptureResult.SENSOR_NOISE_PROFILE,
                    CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW,
                    CaptureResult.SENSOR_SENSITIVITY,
                    CaptureResult.SENSOR_TEST_PATTERN_DATA,
                    CaptureResult.SENSOR_TEST_PATTERN_MODE,
                    CaptureResult.SENSOR_TIMESTAMP,
                    CaptureResult.SHADING_MODE,
                    CaptureResult.STATISTICS_FACES,
                    CaptureResult.STATISTICS_FACE_DETECT_MODE,
                    CaptureResult.STATISTICS_HOT_PIXEL_MAP,
                    CaptureResult.STATISTICS_HOT_PIXEL_MAP_MODE,
                    CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP,
                    CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE,
                    CaptureResult.STATISTICS_SCENE_FLICKER,
                    CaptureResult.TONEMAP_CURVE,
                    CaptureResult.TONEMAP_GAMMA,
                    CaptureResult.TONEMAP_MODE,
                    CaptureResult.TONEMAP_PRESET_CURVE,

// Samsung keys

                    SemCaptureResult.CONTROL_AE_EXTRA_MODE,
                    SemCaptureResult.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL,
                    SemCaptureResult.CONTROL_BEAUTY_FACE_SKIN_COLOR,
                    SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX,
                    SemCaptureResult.CONTROL_BODY_BEAUTY_BODY_COUNT,
                    SemCaptureResult.CONTROL_BODY_BEAUTY_PARAMETERS,
                    SemCaptureResult.CONTROL_BOKEH_BLUR_STRENGTH,
                    SemCaptureResult.CONTROL_BOKEH_DUAL_PREVIEW_INFO,
                    SemCaptureResult.CONTROL_BOKEH_FOCUSED_RECTS,
                    SemCaptureResult.CONTROL_BOKEH_SPECIAL_EFFECT_INFO,
                    SemCaptureResult.CONTROL_BOKEH_STATE,
                    SemCaptureResult.CONTROL_BRIGHTNESS_VALUE,
                    SemCaptureResult.CONTROL_BURST_SHOT_FPS,
                    SemCaptureResult.CONTROL_CAPTURE_HINT,
                    SemCaptureResult.CONTROL_CAPTURE_PHYSICAL_ID,
                    SemCaptureResult.CONTROL_COLOR_TEMPERATURE,
                    SemCaptureResult.CONTROL_DEVICE_STATE,
                    SemCaptureResult.CONTROL_DOF_MULTI_DATA,
                    SemCaptureResult.CONTROL_DOF_MULTI_INFO,
                    SemCaptureResult.CONTROL_DOF_SINGLE_DATA,
                    SemCaptureResult.CONTROL_DUAL_CAMERA_DISABLE,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT,
                    SemCaptureResult.CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION,
                    SemCaptureResult.CONTROL_DYNAMIC_VIEWING_RESULT,
                    SemCaptureResult.CONTROL_EV_COMPENSATION_VALUE,
                    SemCaptureResult.CONTROL_FACE_TONE_WEIGHT,
                    SemCaptureResult.CONTROL_GESTURE_INFO,
                    SemCaptureResult.CONTROL_LATEST_PREVIEW_TIMESTAMP,
                    SemCaptureResult.CONTROL_LENS_DIRTY_DETECT,
                    SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE,
                    SemCaptureResult.CONTROL_LIGHT_CONDITION,
                    SemCaptureResult.CONTROL_LIGHT_CONDITION_ENABLE_MODE,
                    SemCaptureResult.CONTROL_LIVE_HDR_MODE,
                    SemCaptureResult.CONTROL_LIVE_HDR_STATE,
                    SemCaptureResult.CONTROL_METERING_MODE,
                    SemCaptureResult.CONTROL_MULTI_AF_MODE,
                    SemCaptureResult.CONTROL_MULTIVIEW_CROP_ROI,
                    SemCaptureResult.CONTROL_NOISE_INDEX,
                    SemCaptureResult.CONTROL_OBJECT_TRACKING_STATE,
                    SemCaptureResult.CONTROL_PAF_MODE,
                    SemCaptureResult.CONTROL_PERSONAL_PRESET_INDEX,
                    SemCaptureResult.CONTROL_RECORDING_DR_MODE,
                    SemCaptureResult.CONTROL_RECORDING_EXTRA_MODE,
                    SemCaptureResult.CONTROL_RECORDING_MAX_FPS,
                    SemCaptureResult.CONTROL_RECORDING_MOTION_SPEED_MODE,
                    SemCaptureResult.CONTROL_REPEATING_REQUEST_HINT,
                    SemCaptureResult.CONTROL_REQUEST_BUILD_NUMBER,
                    SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID,
                    SemCaptureResult.CONTROL_SCENE_DETECTION_INFO,
                    SemCaptureResult.CONTROL_SHOOTING_MODE,
                    SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION,
                    SemCaptureResult.CONTROL_SSM_SHOT_MODE,
                    SemCaptureResult.CONTROL_SSRM_HINT,
                    SemCaptureResult.CONTROL_STILL_CAPTURE_PROGRESS,
                    SemCaptureResult.CONTROL_STILL_CAPTURE_TRIGGER,
                    SemCaptureResult.CONTROL_STR_BV_OFFSET,
                    SemCaptureResult.CONTROL_SUPER_NIGHT_SHOT_MODE,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_MODE,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_STATE,
                    SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_TRIGGER,
                    SemCaptureResult.CONTROL_SW_SUPER_VIDEO_STABILIZATION,
                    SemCaptureResult.CONTROL_SW_VIDEO_STABILIZATION,
                    SemCaptureResult.CONTROL_TOUCH_AE_STATE,
                    SemCaptureResult.CONTROL_TRANSIENT_ACTION,
                    SemCaptureResult.CONTROL_TRANSIENT_CAPTURE_ACTION,
                    SemCaptureResult.CONTROL_VIDEO_BEAUTY_FACE,
                    SemCaptureResult.CONTROL_WB_LEVEL,
                    SemCaptureResult.CONTROL_ZOOM_IN_OUT_PHOTO,
                    SemCaptureResult.CONTROL_ZOOM_JUMP_TARGET_RATIO,
                    SemCaptureResult.CONTROL_ZOOM_LOCK_STATE,
                    SemCaptureResult.CONTROL_ZOOM_LOCK_TRIGGER,
                    SemCaptureResult.DEPTH_FILTER_TYPE,
                    SemCaptureResult.DEPTH_INFO,
                    SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP4,
                    SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP5,
                    SemCaptureResult.JPEG_IMAGE_UNIQUE_ID,
                    SemCaptureResult.LENS_FOCUS_LENS_POS_STALL,
                    SemCaptureResult.LENS_INFO_CURRENT_INFO,
                    SemCaptureResult.LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM,
                    SemCaptureResult.LENS_OPTICAL_STABILIZATION_OPERATION_MODE,
                    SemCaptureResult.SCALER_BASE_IMAGE_COORDINATES,
                    SemCaptureResult.SCALER_FLIP_MODE,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION,
                    SemCaptureResult.SCALER_ZOOM_RATIO,
                    SemCaptureResult.SENSOR_CAPTURE_EV,
                    SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN,
                    SemCaptureResult.SENSOR_DRC_RATIO,
                    SemCaptureResult.SENSOR_GYRO_STATE,
                    SemCaptureResult.SENSOR_SENSOR_FLIP_MODE,
                    SemCaptureResult.SENSOR_STREAM_TYPE,
                    SemCaptureResult.SENSOR_TIMESTAMP,
                    SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME,
                    SemCaptureResult.SENSOR_WDR_SENSITIVITY,
                    SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE,
                    SemCaptureResult.STATISTICS_3A_EXTRA_INFO
            ));

    /**
     * Request keys logged by dumpCaptureRequest, kept apart from the result list because
     * CaptureRequest.Key and CaptureResult.Key are distinct types. It leaves out the result-only
     * entries of the other list, such as CONTROL_AE_STATE and the statistics outputs. The same
     * ArrayList wrapping lets the static initializer append to it.
     */
    private static List<CaptureRequest.Key<?>> KeysToCaptureRequestDump =
            new ArrayList<>(Arrays.asList(CaptureRequest.BLACK_LEVEL_LOCK,
                    CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureRequest.COLOR_CORRECTION_GAINS,
                    CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_TRANSFORM,
                    CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    CaptureRequest.CONTROL_AE_LOCK,
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_REGIONS,
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_REGIONS,
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AWB_LOCK,
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_REGIONS,
                    CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_EFFECT_MODE,
                    CaptureRequest.CONTROL_ENABLE_ZSL,
                    CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    CaptureRequest.CONTROL_SCENE_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.EDGE_MODE,
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.HOT_PIXEL_MODE,
                    CaptureRequest.JPEG_GPS_LOCATION,
                    CaptureRequest.JPEG_ORIENTATION,
                    CaptureRequest.JPEG_QUALITY,
                    CaptureRequest.JPEG_THUMBNAIL_QUALITY,
                    CaptureRequest.JPEG_THUMBNAIL_SIZE,
                    CaptureRequest.LENS_APERTURE,
                    CaptureRequest.LENS_FILTER_DENSITY,
                    CaptureRequest.LENS_FOCAL_LENGTH,
                    CaptureRequest.LENS_FOCUS_DISTANCE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.REPROCESS_EFFECTIVE_EXPOSURE_FACTOR,
                    CaptureRequest.SCALER_CROP_REGION,
                    CaptureRequest.SENSOR_EXPOSURE_TIME,
                    CaptureRequest.SENSOR_FRAME_DURATION,
                    CaptureRequest.SENSOR_SENSITIVITY,
                    CaptureRequest.SENSOR_TEST_PATTERN_DATA,
                    CaptureRequest.SENSOR_TEST_PATTERN_MODE,
                    CaptureRequest.SHADING_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE,
                    CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                    CaptureRequest.TONEMAP_CURVE,
                    CaptureRequest.TONEMAP_GAMMA,
                    CaptureRequest.TONEMAP_MODE,
                    CaptureRequest.TONEMAP_PRESET_CURVE,

// Samsung keys

                    SemCaptureRequest.CONTROL_AE_EXTRA_MODE,
                    SemCaptureRequest.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL,
                    SemCaptureRequest.CONTROL_BEAUTY_FACE_SKIN_COLOR,
                    SemCaptureRequest.CONTROL_BODY_BEAUTY_PARAMETERS,
                    SemCaptureRequest.CONTROL_BOKEH_BLUR_STRENGTH,
                    SemCaptureRequest.CONTROL_BOKEH_SPECIAL_EFFECT_INFO,
                    SemCaptureRequest.CONTROL_BURST_SHOT_FPS,
                    SemCaptureRequest.CONTROL_CAPTURE_HINT,
                    SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                    SemCaptureRequest.CONTROL_COLOR_TEMPERATURE,
                    SemCaptureRequest.CONTROL_DUAL_CAMERA_DISABLE,
                    SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                    SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    SemCaptureRequest.CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION,
                    SemCaptureRequest.CONTROL_GESTURE_INFO,
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP,
                    SemCaptureRequest.CONTROL_LENS_DISTORTION_CORRECTION_MODE,
                    SemCaptureRequest.CONTROL_LIGHT_CONDITION_ENABLE_MODE,
                    SemCaptureRequest.CONTROL_LIVE_HDR_MODE,
                    SemCaptureRequest.CONTROL_METERING_MODE,
                    SemCaptureRequest.CONTROL_MULTI_AF_MODE,
                    SemCaptureRequest.CONTROL_MULTIVIEW_CROP_ROI,
                    SemCaptureRequest.CONTROL_PAF_MODE,
                    SemCaptureRequest.CONTROL_PERSONAL_PRESET_INDEX,
                    SemCaptureRequest.CONTROL_RECORDING_DR_MODE,
                    SemCaptureRequest.CONTROL_RECORDING_EXTRA_MODE,
                    SemCaptureRequest.CONTROL_RECORDING_MAX_FPS,
                    SemCaptureRequest.CONTROL_RECORDING_MOTION_SPEED_MODE,
                    SemCaptureRequest.CONTROL_REPEATING_REQUEST_HINT,
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    SemCaptureRequest.CONTROL_SCENE_DETECTION_INFO,
                    SemCaptureRequest.CONTROL_SHOOTING_MODE,
                    SemCaptureRequest.CONTROL_SSM_SHOT_MODE,
                    SemCaptureRequest.CONTROL_SSRM_HINT,
                    SemCaptureRequest.CONTROL_STILL_CAPTURE_TRIGGER,
                    SemCaptureRequest.CONTROL_SUPER_NIGHT_SHOT_MODE,
                    SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS,
                    SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_MODE,
                    SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_TRIGGER,
                    SemCaptureRequest.CONTROL_SW_SUPER_VIDEO_STABILIZATION,
                    SemCaptureRequest.CONTROL_SW_VIDEO_STABILIZATION,
                    SemCaptureRequest.CONTROL_TRANSIENT_ACTION,
                    SemCaptureRequest.CONTROL_TRANSIENT_CAPTURE_ACTION,
                    SemCaptureRequest.CONTROL_VIDEO_BEAUTY_FACE,
                    SemCaptureRequest.CONTROL_WB_LEVEL,
                    SemCaptureRequest.CONTROL_ZOOM_IN_OUT_PHOTO,
                    SemCaptureRequest.CONTROL_ZOOM_JUMP_TARGET_RATIO,
                    SemCaptureRequest.CONTROL_ZOOM_LOCK_TRIGGER,
                    SemCaptureRequest.DEPTH_FILTER_TYPE,
                    SemCaptureRequest.LENS_FOCUS_LENS_POS_STALL,
                    SemCaptureRequest.LENS_OPTICAL_STABILIZATION_OPERATION_MODE,
                    SemCaptureRequest.SCALER_FLIP_MODE,
                    SemCaptureRequest.SCALER_ZOOM_RATIO,
                    SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE,
                    SemCaptureRequest.SENSOR_STREAM_TYPE
            ));

    static {
        // API level 28 is Android 9, where these CaptureResult and CaptureRequest fields first
        // appear, and the guard keeps older platforms from touching fields they lack. Appended
        // keys land at the end of each list, so on newer devices they are logged after the vendor
        // keys.
        if (Build.VERSION.SDK_INT >= 28) {
            KeysToCaptureResultDump.add(CaptureResult.CONTROL_AF_SCENE_CHANGE);
            KeysToCaptureResultDump.add(CaptureResult.DISTORTION_CORRECTION_MODE);
            KeysToCaptureResultDump.add(CaptureResult.LENS_DISTORTION);
            KeysToCaptureResultDump.add(CaptureResult.STATISTICS_OIS_DATA_MODE);
            KeysToCaptureResultDump.add(CaptureResult.STATISTICS_OIS_SAMPLES);

            // Only the two mode keys go into the request list; the other three keys added to the
            // result list get no request entry.
            KeysToCaptureRequestDump.add(CaptureRequest.DISTORTION_CORRECTION_MODE);
            KeysToCaptureRequestDump.add(CaptureRequest.STATISTICS_OIS_DATA_MODE);
        }
    }

    /**
     * Logs a header line, then one line per entry of KeysToCaptureRequestDump with the key's name
     * and its value from request. A key the request does not carry yields null from
     * CaptureRequest.get, and that null is still passed on for formatting. The whole read sits
     * inside the per-key try, so a failing key only logs an error line and the loop goes on. A
     * null request therefore produces one error line per list entry and throws nothing to the
     * caller.
     */
    public static void dumpCaptureRequest(CaptureRequest request) {
        // A new tag object is built on each call rather than kept in a field; both dump methods
        // use the same tag text, so their lines share one log tag.
        CLog.Tag TAG = new CLog.Tag("Dump");
        CLog.i(TAG, "dumpCaptureRequest");
        for (CaptureRequest.Key<?> key : KeysToCaptureRequestDump) {
            try {
                CLog.i(TAG, "dumpCaptureRequest - %s : %s", key.getName(), StringUtils.deepToString(request.get(key)));
            } catch (Exception e) {
                // Catching Exception broadly keeps one failing get or formatting call from cutting
                // off the rest of the dump. The error line carries only the exception text, so the
                // failing key is found by its place between the success lines around it.
                CLog.e(TAG, "dumpCaptureRequest fail - " + e);
            }
        }
    }

    /**
     * Follows the same steps as dumpCaptureRequest over KeysToCaptureResultDump: a header line,
     * then name and value for each key, with each key's exceptions caught on their own. A key the
     * result does not carry comes back null from CaptureResult.get rather than throwing. Platform
     * and vendor keys go through the same get call, so the list can mix both freely.
     */
    public static void dumpCaptureResult(CaptureResult result) {
        CLog.Tag TAG = new CLog.Tag("Dump");
        CLog.i(TAG, "dumpCaptureResult");
        // Walks the list the static initializer may have extended, so on API 28 and above the five
        // added keys come last.
        for (CaptureResult.Key<?> key : KeysToCaptureResultDump) {
            try {
                CLog.i(TAG, "dumpCaptureResult - %s : %s", key.getName(), StringUtils.deepToString(result.get(key)));
            } catch (Exception e) {
                CLog.e(TAG, "dumpCaptureResult fail - " + e);
            }
        }
    }

    /**
     * Returns true only when the reflected call succeeds and returns exactly SHIPPING_BINARY. Any
     * exception along the way, from a missing method to a failed invoke, is logged and turned into
     * false, so callers cannot tell a non-shipping build from a failed check. The lookup runs
     * again on every call; nothing is cached.
     */
    public static boolean isShipMode() {
        // Starts false so that only the match below can set it to true.
        boolean result = false;
        CLog.Tag TAG = new CLog.Tag("ShipMode");
        int mode;
        // Every reflective step sits in one try, so a failure at any step takes the early-return
        // path.
        try {
            // Debug.isProductShip is a hidden platform method, reached by reflection
            Class<?> debugClass = Debug.class;
            // getDeclaredMethod looks only at methods declared on Debug itself that take no
            // parameters; if there is none, NoSuchMethodException goes to the catch.
            Method isProductShipMethod = debugClass.getDeclaredMethod("isProductShip");
            // setAccessible lets invoke proceed even when the method is not public; if access is
            // refused, the exception is caught below.
            isProductShipMethod.setAccessible(true);
            // Passing null as the receiver works only for a static method. The cast expects an
            // Integer: another boxed type throws ClassCastException, and a null return throws
            // NullPointerException on unboxing, and both are caught below.
            mode = (Integer) isProductShipMethod.invoke(null);
        } catch (Exception e) {
            // Returns before the final log line, so a failed check logs only this error and never
            // the isShipMode line.
            CLog.e(TAG, "Check ship mode has filed " + e);
            return false;
        }
        // For example, a returned 1 equals SHIPPING_BINARY and sets result to true, while a
        // returned 0 leaves it false.
        if (mode == SHIPPING_BINARY) {
            result = true;
        }
        // Logged on every successful check, so a caller that checks often writes one line per
        // call.
        CLog.i(TAG, "isShipMode : " + result);
        return result;
    }
}
