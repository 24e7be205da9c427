/*
 * Defines a fixed set of vendor camera characteristics keys as static final constants, plus two
 * static helpers that read them. Each key is built once during class initialization by passing a
 * dotted name string and a type reference to PdkUtil.createCameraCharacteristicsKey. The get
 * helper reads one key from a CameraCharacteristics instance, and turns null arguments or any
 * exception from the lookup into a logged error and a null result. getAvailableSessionKeys passes
 * the session-keys constant and CaptureRequest class tokens to PdkUtil, which builds a list of
 * capture request keys. The fields and the static block share this class, so class initialization
 * assigns every key before either helper can run.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

import java.util.List;

/**
 * SemCameraCharacteristics for Samsung Vendor Keys
 */
public final class SemCameraCharacteristics extends SemCameraMetadata {

    /**
     * Log tag used only by get, for its two null-argument messages and its failed-lookup message.
     */
    private static final String TAG = "SemCameraCharacteristics";

    /**
     * Every constant below is declared blank, with no initializer, so the static block must assign
     * each one exactly once. The compiler rejects the class if an assignment is missing or
     * repeated, so adding a key means adding both a declaration here and an assignment there.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AE_AVAILABLE_MODES;
    /**
     * Like most keys here, this holds an int array read as-is from the characteristics; nothing in
     * this class checks the array's length or contents.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AF_AVAILABLE_MODES;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_BURST_SHOT_FPS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_EFFECTS;
    /**
     * A Range<Integer> value cannot be described by a class literal, so its assignment in the
     * static block uses an anonymous TypeReference subclass. CONTROL_COLOR_TEMPERATURE_RANGE,
     * CONTROL_WB_LEVEL_RANGE and SENSOR_INFO_SENSITIVITY_RANGE use the same form.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_FEATURES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AWB_AVAILABLE_MODES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_COLOR_TEMPERATURE_RANGE;

    /**
     * This is the only key whose value is an array of a generic type. Range<Integer>[].class is
     * not legal Java, so this key also needs the anonymous TypeReference form.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>[]> CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LIVE_HDR_AVAILABLE_MODES;

    /**
     * The value is a float array. This class neither orders it nor limits its length, so callers
     * must handle an empty or unsorted list themselves.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_LL_HDR_EV_COMPENSATION_LIST;

    /**
     * The lookup name assigned in the static block ends in "meteringAvailableMode", in the
     * singular. The string decides which entry is read, so keep it exactly as written even if the
     * field is renamed.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_METERING_AVAILABLE_MODES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_MF_HDR_EV_COMPENSATION_LIST;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_MULTI_AF_AVAILABLE_MODES;
    /**
     * The field is declared Boolean, but its assignment passes boolean.class. get returns null
     * when the key is absent or the lookup fails, so unboxing that result straight into a boolean
     * throws NullPointerException.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Boolean> CONTROL_PAF_AVAILABLE;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SPECIAL_FUNCTIONS_AVAILABLE_FPS_RANGES;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SSM_RECORDABLE_IMAGE_COUNT;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_WB_LEVEL_RANGE;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS;
    /**
     * The value is an opaque byte array that this class returns without parsing.
     * LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION and SENSOR_INFO_INTRINSIC_CALIBRATION are handled the
     * same way.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<byte[]> DEPTH_CALIBRATION;

    /**
     * This is the only key typed as an array of android.util.Size, so its type reference is built
     * from Size[].class.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> LENS_INFO_HORIZONTAL_VIEW_ANGLES;
    /**
     * The field is declared Float, but its assignment passes float.class, and the same holds for
     * the zoom and ratio Float keys below. A null result from get throws NullPointerException if
     * it is unboxed into a float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> LENS_INFO_VERTICAL_VIEW_ANGLE;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<byte[]> LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION;
    /**
     * This key holds a single String, but its lookup string ends in "masterPhysicalId", not in the
     * field's wording. The lookup uses the string, not the field name.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String> LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID;

    /**
     * This is the only constant the helper methods reference: getAvailableSessionKeys passes it to
     * PdkUtil. Changing its name string or element type changes what that method returns.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> REQUEST_AVAILABLE_SESSION_KEYS;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_IRIS_STREAM_CONFIGURATIONS;
    /**
     * The max and min digital zoom values each come as a single Float key and as a float-array
     * list key. Each of the four keys is read on its own, and nothing here checks that min is at
     * most max.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MIN_DIGITAL_ZOOM;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS;

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_CONFIGURATIONS;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_FLIP_AVAILABLE_MODES;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_RAW_SENSOR_INFO;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> SCALER_ZOOM_MAP_RATIO;

    /**
     * The value is the platform's BlackLevelPattern type, built from its class literal. This class
     * does not check it against SENSOR_INFO_WHITE_LEVEL or any other key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN;
    /**
     * The crop and full active array sizes are separate Rect keys. Nothing here checks that one
     * lies inside the other.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE;
    /**
     * This is the only key with Long bounds. Its Range<Long> type needs the anonymous
     * TypeReference form, and a Range<Integer> reference would not describe it.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Long>> SENSOR_INFO_EXPOSURE_TIME_RANGE;
    /**
     * The field is declared Integer but built from int.class, as SENSOR_INFO_WHITE_LEVEL is.
     * Unboxing a null result from get throws NullPointerException.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Integer> SENSOR_INFO_PHYSICAL_TYPE;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<byte[]> SENSOR_INFO_INTRINSIC_CALIBRATION;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> SENSOR_INFO_SENSITIVITY_RANGE;
    /**
     * The value is a String array, returned unchanged by get.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String[]> SENSOR_INFO_SENSOR_NAME;
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Integer> SENSOR_INFO_WHITE_LEVEL;


    static {
        // All assignments run once, in source order, when the class is initialized, before any
        // static method here can execute. Each one pairs a name string with a type reference that
        // should match the field's declared generic type. Apart from the anonymous-subclass form
        // for generic types, the element class is passed to createSpecializedTypeReference.
        CONTROL_AE_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.aeAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_AF_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.afAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_AVAILABLE_BURST_SHOT_FPS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.availableBurstShotFps",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_AVAILABLE_EFFECTS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.availableEffects",
                TypeReference.createSpecializedTypeReference(int[].class));

        // The empty braces create an anonymous subclass, whose generic superclass keeps
        // Range<Integer> at runtime despite erasure. Removing the braces would not compile if
        // TypeReference is abstract, and otherwise would lose the type argument.
        CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.availableFaceLockFpsRange",
                new TypeReference<Range<Integer>>() {
                });

        CONTROL_AVAILABLE_FEATURES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.availableFeatures",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_AWB_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.awbAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_COLOR_TEMPERATURE_RANGE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.colorTemperatureRange",
                new TypeReference<Range<Integer>>() {
                });

        // The anonymous subclass captures Range<Integer>[] in the same way, since a generic array
        // type has no class literal.
        CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.effectAeAvailableTargetFpsRanges",
                new TypeReference<Range<Integer>[]>() {
                });

        CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.lensDistortionCorrectionAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_LIVE_HDR_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.liveHdrAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_LL_HDR_EV_COMPENSATION_LIST = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.llHdrEvCompensationList",
                TypeReference.createSpecializedTypeReference(float[].class));

        // The string ends in "AvailableMode", not "AvailableModes"; it must match the entry name
        // exactly for the lookup to find a value.
        CONTROL_METERING_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.meteringAvailableMode",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_MF_HDR_EV_COMPENSATION_LIST = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.mfHdrEvCompensationList",
                TypeReference.createSpecializedTypeReference(float[].class));

        CONTROL_MULTI_AF_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.multiAfAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        // The primitive boolean.class is paired with a Boolean key. The same pattern appears for
        // the float and int single-value keys further down.
        CONTROL_PAF_AVAILABLE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.pafAvailableMode",
                TypeReference.createSpecializedTypeReference(boolean.class));

        CONTROL_SPECIAL_FUNCTIONS_AVAILABLE_FPS_RANGES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.specialFunctionsAvailableFpsRanges",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_SSM_RECORDABLE_IMAGE_COUNT = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.ssmRecordableImageCount",
                TypeReference.createSpecializedTypeReference(int[].class));

        CONTROL_WB_LEVEL_RANGE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.control.wbLevelRange",
                new TypeReference<Range<Integer>>() {
                });

        DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.depth.availableDepthStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        DEPTH_CALIBRATION = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.depth.calibration",
                TypeReference.createSpecializedTypeReference(byte[].class));

        JPEG_AVAILABLE_THUMBNAIL_SIZES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.jpeg.availableThumbnailSizes",
                TypeReference.createSpecializedTypeReference(Size[].class));

        // The string ends in "OperationMode", singular, while the field says MODES; the string is
        // what the lookup uses.
        LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.lens.info.availableOpticalStabilizationOperationMode",
                TypeReference.createSpecializedTypeReference(int[].class));

        LENS_INFO_HORIZONTAL_VIEW_ANGLES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.lens.info.horizontalViewAngles",
                TypeReference.createSpecializedTypeReference(float[].class));

        LENS_INFO_VERTICAL_VIEW_ANGLE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.lens.info.verticalViewAngle",
                TypeReference.createSpecializedTypeReference(float.class));

        LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.logicalMultiCamera.dualCalibration",
                TypeReference.createSpecializedTypeReference(byte[].class));

        // The lookup name here is "masterPhysicalId", while the field says MAIN; renaming the
        // field is harmless, but editing the string changes which entry is read.
        LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.logicalMultiCamera.masterPhysicalId",
                TypeReference.createSpecializedTypeReference(String.class));
        REQUEST_AVAILABLE_SESSION_KEYS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.request.availableSessionKeys",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableCropPictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));
        SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableCropPreviewStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));
        SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableCropTetraPictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableFullPictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableFullPreviewStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableFullTetraPictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableHighSpeedVideoConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_IRIS_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableIrisStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        // A single-float key, built from float.class to match the Float field.
        SCALER_AVAILABLE_MAX_DIGITAL_ZOOM = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableMaxDigitalZoom",
                TypeReference.createSpecializedTypeReference(float.class));

        SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableMaxDigitalZoomList",
                TypeReference.createSpecializedTypeReference(float[].class));

        SCALER_AVAILABLE_MIN_DIGITAL_ZOOM = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableMinDigitalZoom",
                TypeReference.createSpecializedTypeReference(float.class));

        SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableMinDigitalZoomList",
                TypeReference.createSpecializedTypeReference(float[].class));

        SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availablePictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availablePreviewStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableSuperNightRawStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableTetraPictureStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableThumbnailStreamConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableVideoBeautyConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_AVAILABLE_VIDEO_CONFIGURATIONS = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.availableVideoConfigurations",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_FLIP_AVAILABLE_MODES = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.flipAvailableModes",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_RAW_SENSOR_INFO = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.rawSensorInfo",
                TypeReference.createSpecializedTypeReference(int[].class));

        SCALER_ZOOM_MAP_RATIO = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.scaler.zoomMapRatio",
                TypeReference.createSpecializedTypeReference(float.class));


        SENSOR_BLACK_LEVEL_PATTERN = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.blackLevelPattern",
                TypeReference.createSpecializedTypeReference(BlackLevelPattern.class));

        SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.cropActiveArraySize",
                TypeReference.createSpecializedTypeReference(Rect.class));

        // The empty anonymous subclass is needed so that the Long type argument survives at
        // runtime.
        SENSOR_INFO_EXPOSURE_TIME_RANGE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.exposureTimeRange",
                new TypeReference<Range<Long>>() {
                });

        // This is an int-valued key, built from int.class to match the Integer field.
        // SENSOR_INFO_WHITE_LEVEL, assigned last, follows the same pattern.
        SENSOR_INFO_PHYSICAL_TYPE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.physicalType",
                TypeReference.createSpecializedTypeReference(int.class));

        SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.fullActiveArraySize",
                TypeReference.createSpecializedTypeReference(Rect.class));

        SENSOR_INFO_INTRINSIC_CALIBRATION = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.intrinsicCalibration",
                TypeReference.createSpecializedTypeReference(byte[].class));

        SENSOR_INFO_SENSITIVITY_RANGE = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.sensitivityRange",
                new TypeReference<Range<Integer>>() {
                });

        SENSOR_INFO_SENSOR_NAME = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.sensorName",
                TypeReference.createSpecializedTypeReference(String[].class));

        // This is the last assignment. Every blank final declared above must be assigned by the
        // end of this block, or the class will not compile.
        SENSOR_INFO_WHITE_LEVEL = PdkUtil.createCameraCharacteristicsKey(
                "samsung.android.sensor.info.whiteLevel",
                TypeReference.createSpecializedTypeReference(int.class));

    }

    /**
     * <p>Get a metadata field value from a {@link CameraCharacteristics}.</p>
     *
     * <p>If {@code key} is not present in {@code cameraCharacteristics}, then {@code null} is returned.</p>
     *
     * @param cameraCharacteristics the {@link CameraCharacteristics} to get the field from
     * @param key the {@link CameraCharacteristics.Key} to look up
     *
     * @return the value of the {@code key} or {@code null} if it isn't present
     *
     * @see CameraCharacteristics#get
     * @see CameraCharacteristics#getKeys()
     * @see #getAvailableSessionKeys(CameraCharacteristics)
     */
    public static <T> T get(CameraCharacteristics cameraCharacteristics, CameraCharacteristics.Key<T> key) {
        // A null argument does not throw, although the logged text names IllegalArgumentException.
        // It is logged and null is returned, so callers see the same null as for an absent key.
        if (cameraCharacteristics == null) {
            Log.e(TAG, "IllegalArgumentException - cameraCharacteristics must not be null");
            return null;
        }

        // A null key is treated the same way: it is logged and null is returned, and the platform
        // lookup is never reached.
        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starting from null means the catch path below also ends by returning null.
        T value = null;
        try {
            // The declared type T comes from the key, so no cast is needed here. The value's
            // correctness rests on the type reference that was used to build the key.
            value = cameraCharacteristics.get(key);
        } catch(Exception e) {
            // Any exception thrown by the lookup is caught here, whatever its cause, and logged
            // with the same unsupported-key wording. A failing lookup and a missing key therefore
            // both produce a null result.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
        // The result is null for a null argument, a missing key or a thrown exception, and
        // otherwise it is the platform's value.
        return value;
    }

    /**
     * <p>Returns a list of request keys that are declared as available session keys in the provided
     * {@link CameraCharacteristics} set.</p>
     *
     * @param cameraCharacteristics the {@link CameraCharacteristics} to query from
     * @return A list of request keys that are declared as available in the provided characteristics.
     *
     * @see #get
     * @see CameraCharacteristics#getKeys()
     * @see #REQUEST_AVAILABLE_SESSION_KEYS
     */
    @SuppressWarnings("unchecked")
    public static List<CaptureRequest.Key<?>> getAvailableSessionKeys(CameraCharacteristics cameraCharacteristics) {
        // Class token for the class that declares the capture request keys, passed to PdkUtil
        // alongside the key type token.
        final Class<CaptureRequest> captureRequestClass = CaptureRequest.class;
        // A class literal cannot name CaptureRequest.Key<?>, so the raw Key.class is cast through
        // the raw Class type. This cast is what the method's unchecked-warning suppression covers.
        final Class<CaptureRequest.Key<?>> keyClassToken = (Class) CaptureRequest.Key.class;
        // The result comes entirely from PdkUtil.getAvailableSamsungKeyList, which receives the
        // characteristics, both class tokens and the session-keys constant. cameraCharacteristics
        // is passed through without the null check that get performs, so how a null argument is
        // handled is up to that helper.
        return PdkUtil.getAvailableSamsungKeyList(cameraCharacteristics,
                captureRequestClass,
                keyClassToken,
                REQUEST_AVAILABLE_SESSION_KEYS);
    }
}
