/*
 * Gathers typed aliases for Camera2 capture keys in one final class that implements
 * PublicMetadata: standard CaptureRequest keys, vendor request keys from SemCaptureRequest, one
 * standard and one vendor CaptureResult key, and a one-element list that singles out the GPS
 * location request key. Every field is a static final reference to an existing key object, so a
 * value set or read through an alias lands in the same request or result entry as the original
 * key. Nothing changes after class initialization and no call order is required.
 */
package com.samsung.android.camera.core2;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.util.Pair;
import android.util.Range;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.util.Collections;
import java.util.List;

/**
 * Suppresses lint warnings for constants this class never reads and for public members that could
 * have narrower access; it does not change behavior.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MakerPublicKey implements PublicMetadata {
    // CaptureRequest Supported in public
    public static final CaptureRequest.Key<Integer> REQUEST_COLOR_CORRECTION_MODE
            = CaptureRequest.COLOR_CORRECTION_MODE;

    // Each alias is the same Key object as the framework constant, so setting a value through
    // either name overwrites the same entry, and key equality checks treat them as one key.
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_ANTIBANDING_MODE
            = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE;

    // The value is counted in compensation steps, not EV; with a step of 1/3 EV, a value of 3
    // means +1 EV.
    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_EXPOSURE_COMPENSATION
            = CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;

    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_AE_LOCK
            = CaptureRequest.CONTROL_AE_LOCK;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AE_MODE
            = CaptureRequest.CONTROL_AE_MODE;

    // An array lets one request carry several weighted regions; MeteringRectangle coordinates are
    // in sensor active-array pixels.
    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AE_REGIONS
            = CaptureRequest.CONTROL_AE_REGIONS;

    // The value is a Range, so Range.create(30, 30) pins the frame rate, while Range.create(15,
    // 30) lets auto-exposure lower it to 15 fps.
    public static final CaptureRequest.Key<Range<Integer>> REQUEST_CONTROL_AE_TARGET_FPS_RANGE
            = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AF_MODE
            = CaptureRequest.CONTROL_AF_MODE;

    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AF_REGIONS
            = CaptureRequest.CONTROL_AF_REGIONS;

    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_AWB_LOCK
            = CaptureRequest.CONTROL_AWB_LOCK;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_AWB_MODE
            = CaptureRequest.CONTROL_AWB_MODE;

    public static final CaptureRequest.Key<MeteringRectangle[]> REQUEST_CONTROL_AWB_REGIONS
            = CaptureRequest.CONTROL_AWB_REGIONS;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_EFFECT_MODE
            = CaptureRequest.CONTROL_EFFECT_MODE;

    // Boolean, unlike most CONTROL_* mode keys here, which take Integer constants.
    public static final CaptureRequest.Key<Boolean> REQUEST_CONTROL_ENABLE_ZSL
            = CaptureRequest.CONTROL_ENABLE_ZSL;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_MODE
            = CaptureRequest.CONTROL_MODE;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_SCENE_MODE
            = CaptureRequest.CONTROL_SCENE_MODE;

    public static final CaptureRequest.Key<Integer> REQUEST_CONTROL_VIDEO_STABILIZATION_MODE
            = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE;

    public static final CaptureRequest.Key<Integer> REQUEST_EDGE_MODE
            = CaptureRequest.EDGE_MODE;

    public static final CaptureRequest.Key<Integer> REQUEST_FLASH_MODE
            = CaptureRequest.FLASH_MODE;

    // The whole Location object is the value; this is also the only key placed in
    // SECURE_MAKER_PUBLIC_REQUEST_KEY below.
    public static final CaptureRequest.Key<Location> REQUEST_JPEG_GPS_LOCATION
            = CaptureRequest.JPEG_GPS_LOCATION;

    public static final CaptureRequest.Key<Integer> REQUEST_JPEG_ORIENTATION
            = CaptureRequest.JPEG_ORIENTATION;

    // The value type is Byte, so an int literal needs a cast, for example (byte) 95; JPEG quality
    // values of 1 to 100 fit in a signed byte.
    public static final CaptureRequest.Key<Byte> REQUEST_JPEG_QUALITY
            = CaptureRequest.JPEG_QUALITY;

    public static final CaptureRequest.Key<Byte> REQUEST_JPEG_THUMBNAIL_QUALITY
            = CaptureRequest.JPEG_THUMBNAIL_QUALITY;

    // Float rather than Integer, so an f-number like 1.8 is passed as 1.8f.
    public static final CaptureRequest.Key<Float> REQUEST_LENS_APERTURE
            = CaptureRequest.LENS_APERTURE;

    public static final CaptureRequest.Key<Float> REQUEST_LENS_FOCAL_LENGTH
            = CaptureRequest.LENS_FOCAL_LENGTH;

    public static final CaptureRequest.Key<Float> REQUEST_LENS_FOCUS_DISTANCE
            = CaptureRequest.LENS_FOCUS_DISTANCE;

    public static final CaptureRequest.Key<Integer> REQUEST_LENS_OPTICAL_STABILIZATION_MODE
            = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE;

    public static final CaptureRequest.Key<Integer> REQUEST_NOISE_REDUCTION_MODE
            = CaptureRequest.NOISE_REDUCTION_MODE;

    // Rect in active-array coordinates; this is a separate key from SEM_REQUEST_SCALER_ZOOM_RATIO
    // below.
    public static final CaptureRequest.Key<Rect> REQUEST_SCALER_CROP_REGION
            = CaptureRequest.SCALER_CROP_REGION;

    // Long nanoseconds; 1/60 s is about 16_666_667 ns.
    public static final CaptureRequest.Key<Long> REQUEST_SENSOR_EXPOSURE_TIME
            = CaptureRequest.SENSOR_EXPOSURE_TIME;

    // Long nanoseconds; 33_333_333 ns per frame is about 30 fps.
    public static final CaptureRequest.Key<Long> REQUEST_SENSOR_FRAME_DURATION
            = CaptureRequest.SENSOR_FRAME_DURATION;

    // Integer sensitivity as an ISO-style value, for example 100 or 800.
    public static final CaptureRequest.Key<Integer> REQUEST_SENSOR_SENSITIVITY
            = CaptureRequest.SENSOR_SENSITIVITY;

    public static final CaptureRequest.Key<Integer> REQUEST_STATISTICS_FACE_DETECT_MODE
            = CaptureRequest.STATISTICS_FACE_DETECT_MODE;

    // CaptureRequest Supported in local only
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_AE_EXTRA_MODE
            = SemCaptureRequest.CONTROL_AE_EXTRA_MODE;

    // From here on, each key comes from SemCaptureRequest, and its value type is fixed only by the
    // generic parameter declared on the alias.
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BEAUTY_FACE_RETOUCH_LEVEL
            = SemCaptureRequest.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BEAUTY_FACE_SKIN_COLOR
            = SemCaptureRequest.CONTROL_BEAUTY_FACE_SKIN_COLOR;

    // The value is a raw int array, so its length and the meaning of each slot must match what
    // SemCaptureRequest expects.
    public static final CaptureRequest.Key<int[]> SEM_REQUEST_CONTROL_BODY_BEAUTY_PARAMETERS
            = SemCaptureRequest.CONTROL_BODY_BEAUTY_PARAMETERS;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_BOKEH_BLUR_STRENGTH
            = SemCaptureRequest.CONTROL_BOKEH_BLUR_STRENGTH;

    // Two Integers travel as one Pair value, so both must be set together in a single call.
    public static final CaptureRequest.Key<Pair<Integer, Integer>> SEM_REQUEST_CONTROL_BOKEH_SPECIAL_EFFECT_INFO
            = SemCaptureRequest.CONTROL_BOKEH_SPECIAL_EFFECT_INFO;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_CAPTURE_HINT
            = SemCaptureRequest.CONTROL_CAPTURE_HINT;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_COLOR_TEMPERATURE
            = SemCaptureRequest.CONTROL_COLOR_TEMPERATURE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LENS_DISTORTION_CORRECTION_MODE
            = SemCaptureRequest.CONTROL_LENS_DISTORTION_CORRECTION_MODE;

    public static final CaptureRequest.Key<Boolean> SEM_REQUEST_CONTROL_DUAL_CAMERA_DISABLE
            = SemCaptureRequest.CONTROL_DUAL_CAMERA_DISABLE;

    public static final CaptureRequest.Key<Boolean> SEM_REQUEST_CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION
            = SemCaptureRequest.CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION;

    // A raw byte array; the key imposes no size or layout beyond its type.
    public static final CaptureRequest.Key<byte[]> SEM_REQUEST_CONTROL_GESTURE_INFO
            = SemCaptureRequest.CONTROL_GESTURE_INFO;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LIGHT_CONDITION_ENABLE_MODE
            = SemCaptureRequest.CONTROL_LIGHT_CONDITION_ENABLE_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_LIVE_HDR_MODE
            = SemCaptureRequest.CONTROL_LIVE_HDR_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_METERING_MODE
            = SemCaptureRequest.CONTROL_METERING_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_MULTI_AF_MODE
            = SemCaptureRequest.CONTROL_MULTI_AF_MODE;

    // The alias name differs from the source constant CONTROL_PAF_MODE, so a search for one name
    // will not find the other.
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_PHASE_AF_MODE
            = SemCaptureRequest.CONTROL_PAF_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_PERSONAL_PRESET_INDEX
            = SemCaptureRequest.CONTROL_PERSONAL_PRESET_INDEX;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_RECORDING_MOTION_SPEED_MODE
            = SemCaptureRequest.CONTROL_RECORDING_MOTION_SPEED_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_REPEATING_REQUEST_HINT
            = SemCaptureRequest.CONTROL_REPEATING_REQUEST_HINT;

    // Typed as long[], unlike the int[] body beauty parameters above, so values beyond the int
    // range fit.
    public static final CaptureRequest.Key<long[]> SEM_REQUEST_CONTROL_SCENE_DETECTION_INFO
            = SemCaptureRequest.CONTROL_SCENE_DETECTION_INFO;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SSRM_HINT
            = SemCaptureRequest.CONTROL_SSRM_HINT;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SUPER_NIGHT_SHOT_MODE
            = SemCaptureRequest.CONTROL_SUPER_NIGHT_SHOT_MODE;

    // Same MeteringRectangle[] type as the AE, AF and AWB region keys, so the same
    // rectangle-building code can feed it.
    public static final CaptureRequest.Key<MeteringRectangle[]> SEM_REQUEST_CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS
            = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_SUPER_SLOW_MOTION_MODE
            = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_TRANSIENT_ACTION
            = SemCaptureRequest.CONTROL_TRANSIENT_ACTION;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_TRANSIENT_CAPTURE_ACTION
            = SemCaptureRequest.CONTROL_TRANSIENT_CAPTURE_ACTION;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_WB_LEVEL
            = SemCaptureRequest.CONTROL_WB_LEVEL;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_CONTROL_ZOOM_IN_OUT_PHOTO
            = SemCaptureRequest.CONTROL_ZOOM_IN_OUT_PHOTO;

    // Float ratio, unlike most vendor control keys here, which are Integer.
    public static final CaptureRequest.Key<Float> SEM_REQUEST_CONTROL_ZOOM_JUMP_TARGET_RATIO
            = SemCaptureRequest.CONTROL_ZOOM_JUMP_TARGET_RATIO;

    public static final CaptureRequest.Key<MeteringRectangle[]> SEM_REQUEST_CONTROL_MULTIVIEW_CROP_ROI
            = SemCaptureRequest.CONTROL_MULTIVIEW_CROP_ROI;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_LENS_OPTICAL_STABILIZATION_OPERATION_MODE
            = SemCaptureRequest.LENS_OPTICAL_STABILIZATION_OPERATION_MODE;

    // Float vendor key, distinct from REQUEST_SCALER_CROP_REGION; the two are separate entries in
    // a request.
    public static final CaptureRequest.Key<Float> SEM_REQUEST_SCALER_ZOOM_RATIO
            = SemCaptureRequest.SCALER_ZOOM_RATIO;

    // Scaler flip mode and the sensor flip mode below are different keys with separate values.
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SCALER_FLIP_MODE
            = SemCaptureRequest.SCALER_FLIP_MODE;

    // The doubled SENSOR in the name follows the source constant SENSOR_SENSOR_FLIP_MODE.
    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE
            = SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE;

    public static final CaptureRequest.Key<Integer> SEM_REQUEST_SENSOR_STREAM_TYPE
            = SemCaptureRequest.SENSOR_STREAM_TYPE;

    // The SEM_TRIGGER_ prefix sets these three Integer request keys apart from the other vendor
    // request keys; their type is no different.
    public static final CaptureRequest.Key<Integer> SEM_TRIGGER_REQUEST_CONTROL_STILL_CAPTURE_TRIGGER
            = SemCaptureRequest.CONTROL_STILL_CAPTURE_TRIGGER;

    public static final CaptureRequest.Key<Integer> SEM_TRIGGER_REQUEST_CONTROL_SUPER_SLOW_MOTION_TRIGGER
            = SemCaptureRequest.CONTROL_SUPER_SLOW_MOTION_TRIGGER;

    public static final CaptureRequest.Key<Integer> SEM_TRIGGER_REQUEST_CONTROL_ZOOM_LOCK_TRIGGER
            = SemCaptureRequest.CONTROL_ZOOM_LOCK_TRIGGER;

    // CaptureResult
    public static final CaptureResult.Key<Long> RESULT_SENSOR_TIMESTAMP
            = CaptureResult.SENSOR_TIMESTAMP;

    // The only vendor result key here; it is read from a CaptureResult, not set on a request.
    public static final CaptureResult.Key<Integer> SEM_RESULT_CONTROL_BOKEH_STATE
            = SemCaptureResult.CONTROL_BOKEH_STATE;

    // Collections.singletonList gives a fixed one-element list: add or remove throws
    // UnsupportedOperationException. The List<?> type lets it hold any key type. Growing it means
    // replacing the initializer, for example with Arrays.asList or List.of.
    public static final List<?> SECURE_MAKER_PUBLIC_REQUEST_KEY = Collections.singletonList(
            MakerPublicKey.REQUEST_JPEG_GPS_LOCATION
    );
}
