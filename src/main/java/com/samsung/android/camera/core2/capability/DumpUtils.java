/*
 * Writes a readable dump of one camera's static capabilities to the log, in three labelled
 * sections: standard CameraCharacteristics keys, then StreamConfigurationMap queries, then vendor
 * keys read through SemCameraCharacteristics. The single entry point takes CameraCharacteristics
 * the caller has already obtained and returns nothing; all output goes through CLog. Vendor values
 * that encode stream lists are decoded by the container classes' unMarshal methods before
 * printing. Calibration blobs are reduced to their byte length. Nothing is kept between calls, so
 * the dump can be run for each camera in any order.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.SurfaceHolder;

import com.samsung.android.camera.core2.container.HighSpeedVideoStreamConfig;
import com.samsung.android.camera.core2.container.SsmCapability;
import com.samsung.android.camera.core2.container.StreamConfig;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;

/**
 * Groups the capability dump as a static method, so callers use it without creating an instance
 * and no state carries over from one dump to the next.
 */
public class DumpUtils {
    /**
     * Class-level tag built from the simple class name; inside dumpCameraCharacteristics a local
     * variable of the same name hides it, so the dump lines use the local tag instead.
     */
    private static final CLog.Tag TAG = new CLog.Tag(DumpUtils.class.getSimpleName());

    /**
     * Logs each listed capability of the camera described by characteristics. cameraID is only
     * printed, never used to look anything up, so the caller must pass the id that belongs to
     * these characteristics, or the log will label one camera's values with another camera's id.
     * Each value gets its own CLog call. For keys passed straight to get or to Arrays.toString, a
     * key the device does not report still produces a line, and that line reads "null" rather than
     * being skipped.
     */
    public static void dumpCameraCharacteristics(int cameraID, CameraCharacteristics characteristics) {
        // The local "Dump" tag hides the class field, so every line of this method is tagged
        // "Dump", including the two early error lines, and can be filtered as one group.
        CLog.Tag TAG = new CLog.Tag("Dump");

        // A null characteristics ends the method after one error line and before any section
        // header, so an error line with no header after it means one of these two checks failed.
        if (characteristics == null) {
            CLog.e(TAG, "dumpCameraCharacteristics is failed, cameraCharacteristics is null");
            return;
        }

        // The map is only read in section 2, but it is checked before the first header. When the
        // device reports no SCALER_STREAM_CONFIGURATION_MAP, the whole dump, including sections 1
        // and 3, is skipped after an error line. Moving this check further down would change that
        // outcome.
        StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (configurationMap == null) {
            CLog.e(TAG, "dumpCameraCharacteristics is failed, streamConfigurationMap is null");
            return;
        }

        // The banner and the three section headers go through CLog.w, while every value line uses
        // CLog.i, so the four w lines mark where the dump and each section begin.
        CLog.w(TAG, "********** Dump CameraCharacteristics **********");

        // Section 1 prints the camera id, the physical ids and the vendor session keys first, then
        // the standard keys in alphabetical order of their names; slotting a new key in by name
        // keeps the list easy to scan.
        CLog.w(TAG, "< 1. Android CameraCharacteristics >");

        CLog.i(TAG, "CameraID : " + cameraID);
        // getPhysicalCameraIds returns a Set of id strings, which concatenation prints through its
        // toString, for example "[2, 3]" for a logical camera built from two physical ones. A
        // camera that is not a logical multi-camera gives an empty set, printed as "[]".
        CLog.i(TAG, "PhysicalID : " + characteristics.getPhysicalCameraIds());
        CLog.i(TAG, "Samsung Session Keys " + SemCameraCharacteristics.getAvailableSessionKeys(characteristics));
        // Keys whose value is a primitive array go through Arrays.toString, which prints the
        // elements in brackets and turns a missing key (a null array from get) into "null".
        // Concatenating the array directly would only show a type-and-hash string.
        CLog.i(TAG, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES)));
        CLog.i(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)));
        // Mode lists like this one print the raw integer constants, not names, so reading them
        // means matching each number against the CameraMetadata constants.
        CLog.i(TAG, "CONTROL_AE_AVAILABLE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)));
        // The FPS ranges are an array of Range objects, so deepToString prints each element using
        // Range's own text; two ranges would log as "[[15, 30], [30, 30]]".
        CLog.i(TAG, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES : " + Arrays.deepToString(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)));
        // Single values are concatenated directly, so their toString is used and an unsupported
        // key prints "null"; a compensation range from minus eight to eight logs as "[-8, 8]".
        CLog.i(TAG, "CONTROL_AE_COMPENSATION_RANGE : " + characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
        // The step is a Rational and prints as numerator/denominator, so a step of one sixth logs
        // as "1/6".
        CLog.i(TAG, "CONTROL_AE_COMPENSATION_STEP : " + characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP));
        CLog.i(TAG, "CONTROL_AE_LOCK_AVAILABLE : " + characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
        CLog.i(TAG, "CONTROL_AF_AVAILABLE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)));
        CLog.i(TAG, "CONTROL_AVAILABLE_EFFECTS : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)));
        CLog.i(TAG, "CONTROL_AVAILABLE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES)));
        CLog.i(TAG, "CONTROL_AVAILABLE_SCENE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)));
        CLog.i(TAG, "CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)));
        CLog.i(TAG, "CONTROL_AWB_AVAILABLE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)));
        CLog.i(TAG, "CONTROL_AWB_LOCK_AVAILABLE : " + characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE));
        CLog.i(TAG, "CONTROL_MAX_REGIONS_AE : " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
        CLog.i(TAG, "CONTROL_MAX_REGIONS_AF : " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
        CLog.i(TAG, "CONTROL_MAX_REGIONS_AWB : " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB));
        CLog.i(TAG, "CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE : " + characteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE));
        CLog.i(TAG, "DEPTH_DEPTH_IS_EXCLUSIVE : " + characteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE));
        CLog.i(TAG, "EDGE_AVAILABLE_EDGE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)));
        CLog.i(TAG, "FLASH_INFO_AVAILABLE : " + characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        CLog.i(TAG, "HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES)));
        // The hardware level is logged as its raw integer constant, with no name attached.
        CLog.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL : " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        CLog.i(TAG, "INFO_VERSION : " + characteristics.get(CameraCharacteristics.INFO_VERSION));
        // Size elements print as width x height, so two thumbnail sizes log as "[160x120,
        // 320x240]".
        CLog.i(TAG, "JPEG_AVAILABLE_THUMBNAIL_SIZES : " + Arrays.deepToString(characteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES)));
        CLog.i(TAG, "LENS_FACING : " + characteristics.get(CameraCharacteristics.LENS_FACING));
        CLog.i(TAG, "LENS_INFO_AVAILABLE_APERTURES : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)));
        CLog.i(TAG, "LENS_INFO_AVAILABLE_FILTER_DENSITIES : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES)));
        CLog.i(TAG, "LENS_INFO_AVAILABLE_FOCAL_LENGTHS : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
        CLog.i(TAG, "LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)));
        CLog.i(TAG, "LENS_INFO_FOCUS_DISTANCE_CALIBRATION : " + characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION));
        CLog.i(TAG, "LENS_INFO_HYPERFOCAL_DISTANCE : " + characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
        CLog.i(TAG, "LENS_INFO_MINIMUM_FOCUS_DISTANCE : " + characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
        // The intrinsic calibration is a float array, printed element by element like the other
        // primitive arrays.
        CLog.i(TAG, "LENS_INTRINSIC_CALIBRATION : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)));
        CLog.i(TAG, "LENS_POSE_REFERENCE : " + characteristics.get(CameraCharacteristics.LENS_POSE_REFERENCE));
        CLog.i(TAG, "LENS_POSE_ROTATION : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_POSE_ROTATION)));
        CLog.i(TAG, "LENS_POSE_TRANSLATION : " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_POSE_TRANSLATION)));
        CLog.i(TAG, "LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE : " + characteristics.get(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE));
        CLog.i(TAG, "NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)));
        CLog.i(TAG, "REPROCESS_MAX_CAPTURE_STALL : " + characteristics.get(CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL));
        // Capabilities print as integer codes in brackets, so checking for one capability means
        // finding its constant in the printed list.
        CLog.i(TAG, "REQUEST_AVAILABLE_CAPABILITIES : " + Arrays.toString(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)));
        CLog.i(TAG, "REQUEST_MAX_NUM_INPUT_STREAMS : " + characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS));
        CLog.i(TAG, "REQUEST_MAX_NUM_OUTPUT_PROC : " + characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC));
        CLog.i(TAG, "REQUEST_MAX_NUM_OUTPUT_PROC_STALLING : " + characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING));
        CLog.i(TAG, "REQUEST_MAX_NUM_OUTPUT_RAW : " + characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW));
        CLog.i(TAG, "REQUEST_PARTIAL_RESULT_COUNT : " + characteristics.get(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT));
        CLog.i(TAG, "REQUEST_PIPELINE_MAX_DEPTH : " + characteristics.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH));
        CLog.i(TAG, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : " + characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        CLog.i(TAG, "SCALER_CROPPING_TYPE : " + characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE));
        CLog.i(TAG, "SENSOR_AVAILABLE_TEST_PATTERN_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES)));
        // Object values such as the black level pattern and the colour transforms and matrices
        // below rely on their class's own toString for the text in the log.
        CLog.i(TAG, "SENSOR_BLACK_LEVEL_PATTERN : " + characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN));
        CLog.i(TAG, "SENSOR_CALIBRATION_TRANSFORM1 : " + characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1));
        CLog.i(TAG, "SENSOR_CALIBRATION_TRANSFORM2 : " + characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2));
        CLog.i(TAG, "SENSOR_COLOR_TRANSFORM1 : " + characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1));
        CLog.i(TAG, "SENSOR_COLOR_TRANSFORM2 : " + characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2));
        CLog.i(TAG, "SENSOR_FORWARD_MATRIX1 : " + characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1));
        CLog.i(TAG, "SENSOR_FORWARD_MATRIX2 : " + characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2));
        CLog.i(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        CLog.i(TAG, "SENSOR_INFO_COLOR_FILTER_ARRANGEMENT : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT));
        CLog.i(TAG, "SENSOR_INFO_EXPOSURE_TIME_RANGE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
        CLog.i(TAG, "SENSOR_INFO_LENS_SHADING_APPLIED : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED));
        // The exposure time range above and this maximum frame duration are in nanoseconds, so a
        // logged 33333333 here is a frame time of about one thirtieth of a second.
        CLog.i(TAG, "SENSOR_INFO_MAX_FRAME_DURATION : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION));
        CLog.i(TAG, "SENSOR_INFO_PHYSICAL_SIZE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        CLog.i(TAG, "SENSOR_INFO_PIXEL_ARRAY_SIZE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
        CLog.i(TAG, "SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE));
        CLog.i(TAG, "SENSOR_INFO_SENSITIVITY_RANGE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
        CLog.i(TAG, "SENSOR_INFO_TIMESTAMP_SOURCE : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));
        CLog.i(TAG, "SENSOR_INFO_WHITE_LEVEL : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
        CLog.i(TAG, "SENSOR_MAX_ANALOG_SENSITIVITY : " + characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY));
        // Optical black regions are an array of Rect, and each element is printed with Rect's
        // toString.
        CLog.i(TAG, "SENSOR_OPTICAL_BLACK_REGIONS : " + Arrays.toString(characteristics.get(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS)));
        CLog.i(TAG, "SENSOR_ORIENTATION : " + characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        CLog.i(TAG, "SENSOR_REFERENCE_ILLUMINANT1 : " + characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1));
        CLog.i(TAG, "SENSOR_REFERENCE_ILLUMINANT2 : " + characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2));
        CLog.i(TAG, "SHADING_AVAILABLE_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.SHADING_AVAILABLE_MODES)));
        CLog.i(TAG, "STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)));
        CLog.i(TAG, "STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES)));
        CLog.i(TAG, "STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES)));
        CLog.i(TAG, "STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES)));
        CLog.i(TAG, "STATISTICS_INFO_MAX_FACE_COUNT : " + characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT));
        CLog.i(TAG, "SYNC_MAX_LATENCY : " + characteristics.get(CameraCharacteristics.SYNC_MAX_LATENCY));
        CLog.i(TAG, "TONEMAP_AVAILABLE_TONE_MAP_MODES : " + Arrays.toString(characteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES)));
        CLog.i(TAG, "TONEMAP_MAX_CURVE_POINTS : " + characteristics.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS));

        // Section 2 queries the map fetched before the first header. High-resolution and regular
        // output sizes are separate calls, so JPEG and YUV_420_888 each appear twice, once in each
        // list.
        CLog.w(TAG, "< 2. Android StreamConfigurationMap >");
        CLog.i(TAG, "getHighResolutionOutputSizes(JPEG) : " + Arrays.deepToString(configurationMap.getHighResolutionOutputSizes(ImageFormat.JPEG)));
        CLog.i(TAG, "getHighResolutionOutputSizes(YUV_420_888) : " + Arrays.deepToString(configurationMap.getHighResolutionOutputSizes(ImageFormat.YUV_420_888)));
        // High-speed FPS ranges and sizes come back as Range and Size arrays and use deepToString,
        // like the object arrays in section 1.
        CLog.i(TAG, "getHighSpeedVideoFpsRanges : " + Arrays.deepToString(configurationMap.getHighSpeedVideoFpsRanges()));
        CLog.i(TAG, "getHighSpeedVideoSizes : " + Arrays.deepToString(configurationMap.getHighSpeedVideoSizes()));
        // Input and output formats are printed as raw ImageFormat integer codes.
        CLog.i(TAG, "getInputFormats : " + Arrays.toString(configurationMap.getInputFormats()));
        CLog.i(TAG, "getOutputFormats : " + Arrays.toString(configurationMap.getOutputFormats()));
        CLog.i(TAG, "getOutputSizes(JPEG) : " + Arrays.deepToString(configurationMap.getOutputSizes(ImageFormat.JPEG)));
        CLog.i(TAG, "getOutputSizes(YUV_420_888) : " + Arrays.deepToString(configurationMap.getOutputSizes(ImageFormat.YUV_420_888)));
        // Passing SurfaceHolder.class asks for sizes by consumer class rather than by format,
        // which gives the sizes usable for a surface of that type.
        CLog.i(TAG, "getOutputSizes(SurfaceHolder.class) : " + Arrays.deepToString(configurationMap.getOutputSizes(SurfaceHolder.class)));

        // Section 3 reads vendor keys through SemCameraCharacteristics.get, passing both the
        // characteristics object and the key. Several names repeat section 1 keys, and the
        // "SAMSUNG" prefix on each line is what tells the two readings apart in the log.
        CLog.w(TAG, "< 3. Samsung Vendor CameraCharacteristics >");
        CLog.i(TAG, "SAMSUNG CONTROL_AE_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_AF_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_AVAILABLE_BURST_SHOT_FPS : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_BURST_SHOT_FPS)));
        CLog.i(TAG, "SAMSUNG CONTROL_AVAILABLE_EFFECTS : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)));
        // Values not wrapped in Arrays.toString, such as this range, are printed by concatenation
        // using their own toString.
        CLog.i(TAG, "SAMSUNG CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE));
        CLog.i(TAG, "SAMSUNG CONTROL_AVAILABLE_FEATURES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES)));
        CLog.i(TAG, "SAMSUNG CONTROL_AWB_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_COLOR_TEMPERATURE_RANGE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_COLOR_TEMPERATURE_RANGE));
        CLog.i(TAG, "SAMSUNG CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES : " + Arrays.deepToString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES)));
        CLog.i(TAG, "SAMSUNG CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_LIVE_HDR_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_LIVE_HDR_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_LL_HDR_EV_COMPENSATION_LIST : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_LL_HDR_EV_COMPENSATION_LIST)));
        CLog.i(TAG, "SAMSUNG CONTROL_METERING_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_METERING_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_MF_HDR_EV_COMPENSATION_LIST : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_MF_HDR_EV_COMPENSATION_LIST)));
        CLog.i(TAG, "SAMSUNG CONTROL_MULTI_AF_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_MULTI_AF_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG CONTROL_PAF_AVAILABLE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_PAF_AVAILABLE));
        // The raw value is first decoded by SsmCapability.unMarshal. The collection it returns is
        // then turned into an array, so Arrays.toString prints each decoded entry with its own
        // toString.
        CLog.i(TAG, "SAMSUNG CONTROL_SSM_RECORDABLE_IMAGE_COUNT : " + Arrays.toString(SsmCapability.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_SSM_RECORDABLE_IMAGE_COUNT)).toArray()));
        CLog.i(TAG, "SAMSUNG CONTROL_WB_LEVEL_RANGE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.CONTROL_WB_LEVEL_RANGE));

        // Stream configuration keys are decoded by StreamConfig.unMarshal. This depth call passes
        // true as the second argument, while every StreamConfig decode of a scaler key below
        // passes false, so each flag must stay with the key it is paired with here.
        CLog.i(TAG, "SAMSUNG DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS), true).toArray()));
        // Calibration data is a byte array printed only as its length, so a 512-byte blob logs
        // "length - 512" and a missing one logs "null"; the bytes themselves never reach the log.
        byte[] depthCalibration = SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.DEPTH_CALIBRATION);
        CLog.i(TAG, "SAMSUNG DEPTH_CALIBRATION : " + (depthCalibration == null ? "null" : ("length - " + depthCalibration.length)));

        CLog.i(TAG, "SAMSUNG JPEG_AVAILABLE_THUMBNAIL_SIZES : " + Arrays.deepToString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES)));

        CLog.i(TAG, "SAMSUNG LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES)));
        CLog.i(TAG, "SAMSUNG LENS_INFO_HORIZONTAL_VIEW_ANGLES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES)));
        // The vertical view angle is printed by plain concatenation, unlike the horizontal angles
        // just above, which go through Arrays.toString.
        CLog.i(TAG, "SAMSUNG LENS_INFO_VERTICAL_VIEW_ANGLE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.LENS_INFO_VERTICAL_VIEW_ANGLE));

        // Gets the same length-only treatment as the depth calibration: the dual calibration blob
        // is reported as "length - N" or "null".
        byte[] dualCalibration = SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
        CLog.i(TAG, "SAMSUNG LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION : " + (dualCalibration == null ? "null" : ("length - " + dualCalibration.length)));
        CLog.i(TAG, "SAMSUNG LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID));

        // The crop, full and tetra variants for picture and preview are separate keys. Each is
        // decoded on its own through StreamConfig.unMarshal with the flag false.
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        // High-speed video configurations use their own decoder,
        // HighSpeedVideoStreamConfig.unMarshal, which takes only the raw value and no flag.
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS : " + Arrays.toString(HighSpeedVideoStreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS)).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_IRIS_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_IRIS_STREAM_CONFIGURATIONS), false).toArray()));
        // Vendor zoom is reported both as single max and min values and, on the lines that follow,
        // as lists printed through Arrays.toString; the Android maximum digital zoom from section
        // 1 is logged separately.
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST)));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_MIN_DIGITAL_ZOOM : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST)));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        // Super night raw configurations are decoded with SuperNightRawStreamConfig.unMarshal
        // rather than StreamConfig.
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS : " + Arrays.toString(SuperNightRawStreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS)).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS : " + Arrays.toString(StreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS), false).toArray()));
        // The plain video key and the beauty video key share VideoStreamConfig.unMarshal, so both
        // lines use the same element format.
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_VIDEO_CONFIGURATIONS : " + Arrays.toString(VideoStreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS)).toArray()));
        CLog.i(TAG, "SAMSUNG SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS : " + Arrays.toString(VideoStreamConfig.unMarshal(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS)).toArray()));

        CLog.i(TAG, "SAMSUNG SCALER_FLIP_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_FLIP_AVAILABLE_MODES)));
        CLog.i(TAG, "SAMSUNG SCALER_ZOOM_MAP_RATIO : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SCALER_ZOOM_MAP_RATIO));

        // The vendor black level pattern here and the vendor white level below are printed under
        // the "SAMSUNG" prefix, next to the Android readings of the same names from section 1.
        CLog.i(TAG, "SAMSUNG SENSOR_BLACK_LEVEL_PATTERN : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN));
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_PHYSICAL_TYPE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_PHYSICAL_TYPE));
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE));
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE));
        byte[] intrinsicCalibration = SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_INTRINSIC_CALIBRATION);
        // Gives the same length-only output as the other calibration blobs; the ternary is written
        // the other way round but still yields "length - N" or "null".
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_INTRINSIC_CALIBRATION : " + ((intrinsicCalibration != null) ? ("length - " + intrinsicCalibration.length) : "null"));
        // The sensor name value goes through Arrays.toString, so it prints as a bracketed list of
        // elements rather than as one string.
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_SENSOR_NAME : " + Arrays.toString(SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME)));
        // This is the last line of the dump; no closing banner follows it, so the next log line
        // comes straight after this one.
        CLog.i(TAG, "SAMSUNG SENSOR_INFO_WHITE_LEVEL : " + SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
    }
}
