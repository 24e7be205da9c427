/*
 * Declares typed capture-result keys for vendor metadata and a static lookup helper that reads
 * them without throwing. Each public constant pairs a dotted vendor tag name with a type reference
 * through PdkUtil.createCaptureResultKey. Keys typed as a boxed type such as Integer, Float, Long
 * or Boolean are built from the matching primitive class, while Byte and the array, Rect, String
 * and Pair keys use that class itself. Callers pass any of these keys, or any other
 * CaptureResult.Key, to get together with a result delivered by the camera framework. The helper
 * turns bad arguments, absent keys and lookup failures into a logged error or a plain null, so
 * every caller must test for null before using the value.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

/**
 * Class containing Samsung-specific capture result {@link android.hardware.camera2.CaptureResult keys}.
 * Use these keys to access specific vendor metadata.
 *
 * @see SemCameraMetadata
 */
public final class SemCaptureResult extends SemCameraMetadata {

    /**
     * Log tag shared by the three error messages in get, so a null from a bad argument and a null
     * from a failed lookup can both be found under one tag in logcat. An absent key logs nothing
     * under this tag, because that path returns null without reaching a Log.e call.
     */
    private static final String TAG = "SemCaptureResult";

    /**
     * Get values from a capture result.
     * This enables a user to get metadata from a capture result object for vendor keys.
     *
     * @param captureResult The CaptureResult object that provides the metadata. May not be null.
     * @param key The desired vendor key to get metadata from. May not be null.
     * @return The value mapped by {@code key} if present and supported; {@code null} otherwise.
     */
    public static <T> T get(CaptureResult captureResult, CaptureResult.Key<T> key) {
        // The captureResult check runs before the key check, so a call with both arguments null
        // logs only the captureResult message and returns at once. Both guards return null instead
        // of throwing, unlike the usual framework argument checks. A caller therefore gets the
        // same null for a missing argument as for a key the result does not hold. Only the log
        // entry tells these cases apart.
        if (captureResult == null) {
            // The message names IllegalArgumentException, but nothing is thrown. The text only
            // labels the log entry, and control goes on to the return below.
            Log.e(TAG, "IllegalArgumentException - captureResult must not be null");
            // Returning here means captureResult.get is never reached with a null receiver, which
            // would otherwise raise a NullPointerException outside the try block below.
            return null;
        }
        // The key is checked only after captureResult is known to be non-null. For example,
        // get(result, null) with a valid result logs the key message and returns null without
        // querying the result at all.
        if (key == null) {
            // As with the captureResult guard, the exception name appears only in the log text,
            // and the caller sees an ordinary null return.
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            // Stopping here keeps a null key from reaching captureResult.get and from being turned
            // into text by the string concatenation in the catch branch below.
            return null;
        }
        // Starting from null is required for two reasons. Java's definite-assignment rule would
        // reject the return below if the try block could exit by exception without assigning
        // value. It also fixes the result of a failed lookup as null, because the catch branch
        // does not assign anything.
        T value = null;
        // Only the lookup sits inside the try, so the argument guards above and the return below
        // can never be caught by this handler.
        try {
            // The framework's CaptureResult.get returns null when the result does not contain the
            // key. In that case value is overwritten with null and the method returns it without
            // logging. For example, get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE) on a
            // result that lacks that tag yields null quietly. On a result that holds it, the call
            // yields the boxed Integer. The generic T follows from the key's type parameter, so a
            // CONTROL_BODY_BEAUTY_PARAMETERS lookup returns int[] and a SCALER_VALID_IMAGE_REGION
            // lookup returns Rect, with no cast at the call site.
            value = captureResult.get(key);
        } catch (Exception e) {
            // Catching Exception swallows every checked and unchecked exception the lookup raises,
            // including any that might come from turning the raw metadata into the key's declared
            // type. Errors are not caught, because Error does not extend Exception. The message
            // prefix always reads UnsupportedOperationException whatever was thrown, and the real
            // exception class and message appear only through e.toString(). The key is placed in
            // the text through its own toString. Since value stays null here, a failing lookup
            // looks the same to the caller as an absent key, and only this log line shows the
            // difference.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported - " + e.toString());
        }
        // This single return carries one of three outcomes: the stored value, null for a key the
        // result does not hold, or null after a caught failure. The argument guards above return
        // their own nulls earlier. Because keys such as CONTROL_BOKEH_STATE are typed Integer,
        // assigning the result straight to an int unboxes it, and that throws NullPointerException
        // in any of the null cases. Callers that need a primitive should test for null first or
        // supply their own default. Array, Rect, Pair and String results may also be null, so they
        // need the same check before their fields or elements are read.
        return value;
    }

    /**
     * Current AE extra mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_AE_EXTRA_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.aeExtraMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies states of retouch requested by client.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL = PdkUtil.createCaptureResultKey(
            "samsung.android.control.beautyFaceRetouchLevel", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies values of skin color adjustment requested by client.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR = PdkUtil.createCaptureResultKey(
            "samsung.android.control.beautyFaceSkinColor", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies index of scene.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_SCENE_INDEX = PdkUtil.createCaptureResultKey(
            "samsung.android.control.beautySceneIndex", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies number of bodies in the frame which are subject of body retouch correction.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BODY_BEAUTY_BODY_COUNT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bodyBeautyBodyCount", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies values of effect of body retouch requested by client.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bodyBeautyParameters", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Bokeh blur strength.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bokehBlurStrength", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Bokeh dual preview information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<byte[]> CONTROL_BOKEH_DUAL_PREVIEW_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bokehDualPreviewInfo", TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Bokeh focused regions.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_BOKEH_FOCUSED_RECTS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bokehFocusedRects", TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    /**
     * Bokeh special effect information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Pair<Integer, Integer>> CONTROL_BOKEH_SPECIAL_EFFECT_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bokehSpecialEffectInfo", new TypeReference<Pair<Integer, Integer>>() {
            });

    /**
     * Current bokeh state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.bokehState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current result brightness value (BV).
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BRIGHTNESS_VALUE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.brightnessValue", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Actual FPS value applied to burst shot.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_BURST_SHOT_FPS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.burstShotFps", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only hint for capture request.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_CAPTURE_HINT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.captureHint", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current physical camera device for the capture.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_CAPTURE_PHYSICAL_ID = PdkUtil.createCaptureResultKey(
            "samsung.android.control.capturePhysicalId", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current color temperature.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_COLOR_TEMPERATURE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.colorTemperature", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current device state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Long> CONTROL_DEVICE_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.deviceState", TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Multi-camera depth of field data.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_DATA = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dofMultiData", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Multi-camera depth of field information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dofMultiInfo", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Single-camera depth of field data.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_SINGLE_DATA = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dofSingleData", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Whether the dual camera is disabled.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dualCameraDisable", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Dynamic(Auto) Capture Duration
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicShotCaptureDuration", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Dynamic(Auto) Shot condition
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CONDITION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicShotCondition", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Dynamic(Auto) Shot Device Info
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicShotDeviceInfo", TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Dynamic(Auto) Shot Extra Info
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicShotExtraInfo", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only hint for dynamic shot.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicShotHint", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Whether SW video stabilization is used for dynamic shot.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicSwVideoStabilization", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Dynamic viewing result.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<byte[]> CONTROL_DYNAMIC_VIEWING_RESULT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.dynamicViewingResult", TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Current EV compensation value.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_EV_COMPENSATION_VALUE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.evCompensationValue", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Face tone weight.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_FACE_TONE_WEIGHT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.faceToneWeight", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Gesture information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<byte[]> CONTROL_GESTURE_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.gestureInfo", TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Specifies the latest available preview frame timestamp.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP = PdkUtil.createCaptureResultKey(
            "samsung.android.control.latestPreviewTimestamp", TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Indicates lens dirty event
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_LENS_DIRTY_DETECT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.lensDirtyDetect", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Current lens distortion correction.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.lensDistortionCorrectionMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only lens suggestion metadata
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_SUGGESTION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.lensSuggestion", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies the current light condition
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.lightCondition", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies the current light condition mode
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.lightConditionEnableMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies Live HDR mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.liveHdrMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Live HDR state
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.liveHdrState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Report current real metering mode
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_METERING_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.meteringMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Multi-AF mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_MULTI_AF_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.multiAfMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Multiview crop ROI.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI = PdkUtil.createCaptureResultKey(
            "samsung.android.control.multiviewCropRoi", TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    /**
     * Specifies the current noise index
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Float> CONTROL_NOISE_INDEX = PdkUtil.createCaptureResultKey(
            "samsung.android.control.noiseIndex", TypeReference.createSpecializedTypeReference(float.class));

    /**
     * Object tracking state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_OBJECT_TRACKING_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.objectTrackingState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only PAF mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_PAF_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.pafMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Personal preset index.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_PERSONAL_PRESET_INDEX = PdkUtil.createCaptureResultKey(
            "samsung.android.control.personalPresetIndex", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Dynamic range mode in recording.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_DR_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.recordingDrMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Additional operation mode information for recording operation.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_EXTRA_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.recordingExtraMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Provides the max fps for recording
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MAX_FPS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.recordingMaxFps", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Motion speed mode in recording.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.recordingMotionSpeedMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Repeating request hint.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_REPEATING_REQUEST_HINT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.repeatingRequestHint", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Request build number.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Long> CONTROL_REQUEST_BUILD_NUMBER = PdkUtil.createCaptureResultKey(
            "samsung.android.control.requestBuildNumber", TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Current running physical camera id.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<String> CONTROL_RUNNING_PHYSICAL_ID = PdkUtil.createCaptureResultKey(
            "samsung.android.control.runningPhysicalId", TypeReference.createSpecializedTypeReference(String.class));

    /**
     * Scene detection information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<long[]> CONTROL_SCENE_DETECTION_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.sceneDetectionInfo", TypeReference.createSpecializedTypeReference(long[].class));

    /**
     * Current shooting mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SHOOTING_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.shootingMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Shutter notification.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_SHUTTER_NOTIFICATION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.shutterNotification", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Super slow motion shot mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SSM_SHOT_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.ssmShotMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only SSRM hint.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SSRM_HINT = PdkUtil.createCaptureResultKey(
            "samsung.android.control.ssrmHint", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Still capture progress
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_PROGRESS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.stillCaptureProgress", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only still capture trigger indication.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_TRIGGER = PdkUtil.createCaptureResultKey(
            "samsung.android.control.stillCaptureTrigger", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current result BV offset for STR mode
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_STR_BV_OFFSET = PdkUtil.createCaptureResultKey(
            "samsung.android.control.strBvOffset", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Specifies Super Night Shot mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.superNightShotMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only super slow motion auto detect regions
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS = PdkUtil.createCaptureResultKey(
            "samsung.android.control.superSlowMotionAutoDetectRegions", TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    /**
     * Samsung-only super slow motion mode
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.superSlowMotionMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only super slow motion state
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.superSlowMotionState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Samsung-only super slow motion trigger
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER = PdkUtil.createCaptureResultKey(
            "samsung.android.control.superSlowMotionTrigger", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * SW super video stabilization state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.swSuperVideoStabilization", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * SW video stabilization state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Byte> CONTROL_SW_VIDEO_STABILIZATION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.swVideoStabilization", TypeReference.createSpecializedTypeReference(Byte.class));

    /**
     * Current touch AE status
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_TOUCH_AE_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.touchAeState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Transient action.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_TRANSIENT_ACTION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.transientAction", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Transient capture action.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_TRANSIENT_CAPTURE_ACTION = PdkUtil.createCaptureResultKey(
            "samsung.android.control.transientCaptureAction", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Whether video beauty face is enabled.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.videoBeautyFace", TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * WB level.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_WB_LEVEL = PdkUtil.createCaptureResultKey(
            "samsung.android.control.wbLevel", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current zoom in/out photo control information
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_IN_OUT_PHOTO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.zoomInOutPhoto", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Target ratio when zoom jump situation happen
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Float> CONTROL_ZOOM_JUMP_TARGET_RATIO = PdkUtil.createCaptureResultKey(
            "samsung.android.control.zoomJumpTargetRatio", TypeReference.createSpecializedTypeReference(float.class));

    /**
     * Internal zoom lock state
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_LOCK_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.control.zoomLockState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current zoom lock trigger.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_LOCK_TRIGGER = PdkUtil.createCaptureResultKey(
            "samsung.android.control.zoomLockTrigger", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Depth filter type.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> DEPTH_FILTER_TYPE = PdkUtil.createCaptureResultKey(
            "samsung.android.depth.filterType", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Depth information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> DEPTH_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.depth.info", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Samsung specific Blob data tag. It is for jpeg image debug info (APP4).
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP4 = PdkUtil.createCaptureResultKey(
            "samsung.android.jpeg.imageDebugInfoApp4", TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Samsung specific Blob data tag. It is for jpeg image debug info (APP5).
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP5 = PdkUtil.createCaptureResultKey(
            "samsung.android.jpeg.imageDebugInfoApp5", TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Unique id of the jpeg image.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<String> JPEG_IMAGE_UNIQUE_ID = PdkUtil.createCaptureResultKey(
            "samsung.android.jpeg.imageUniqueId", TypeReference.createSpecializedTypeReference(String.class));

    /**
     * Focus lens position stall.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS_STALL = PdkUtil.createCaptureResultKey(
            "samsung.android.lens.focusLensPosStall", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current lens information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> LENS_INFO_CURRENT_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.lens.info.currentInfo", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Specifies the current focal length in 35mm film
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM = PdkUtil.createCaptureResultKey(
            "samsung.android.lens.info.focalLengthIn35mmFilm", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Optical stabilization operation mode.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.lens.opticalStabilizationOperationMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Base image coordinates.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Rect> SCALER_BASE_IMAGE_COORDINATES = PdkUtil.createCaptureResultKey(
            "samsung.android.scaler.baseImageCoordinates", TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * Current flip information
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SCALER_FLIP_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.scaler.flipMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Valid image region.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Rect> SCALER_VALID_IMAGE_REGION = PdkUtil.createCaptureResultKey(
            "samsung.android.scaler.validImageRegion", TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * Current zoom ratio.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Float> SCALER_ZOOM_RATIO = PdkUtil.createCaptureResultKey(
            "samsung.android.scaler.zoomRatio", TypeReference.createSpecializedTypeReference(float.class));

    /**
     * Current capture ev.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_EV = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.captureEv", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current capture total gain.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_TOTAL_GAIN = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.captureTotalGain", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Sensor DRC ratio.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_DRC_RATIO = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.drcRatio", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Gyro state.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_GYRO_STATE = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.gyroState", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current sensor flip information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_SENSOR_FLIP_MODE = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.sensorFlipMode", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Current stream type.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Integer> SENSOR_STREAM_TYPE = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.streamType", TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Sensor timestamp.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<Long> SENSOR_TIMESTAMP = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.timestamp", TypeReference.createSpecializedTypeReference(long.class));

    /**
     * WDR exposure times.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<long[]> SENSOR_WDR_EXPOSURE_TIME = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.wdrExposureTime", TypeReference.createSpecializedTypeReference(long[].class));

    /**
     * WDR sensitivities.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> SENSOR_WDR_SENSITIVITY = PdkUtil.createCaptureResultKey(
            "samsung.android.sensor.wdrSensitivity", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Special Scene AE information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> STATISTICS_SPECIAL_SCENE_AE = PdkUtil.createCaptureResultKey(
            "samsung.android.statistics.specialSceneAe", TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * 3A extra information.
     **/
    @SamsungVendorKey
    @SamsungPublicKey
    public static final CaptureResult.Key<int[]> STATISTICS_3A_EXTRA_INFO = PdkUtil.createCaptureResultKey(
            "samsung.android.statistics.3aExtraInfo", TypeReference.createSpecializedTypeReference(int[].class));

}
