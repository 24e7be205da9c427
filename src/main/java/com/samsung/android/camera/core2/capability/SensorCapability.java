/*
 * Answers sensor, color-calibration and face-statistics queries for one logical camera from its
 * CameraCharacteristics, with a per-physical-camera map used only by the color-filter overload
 * that takes an id. Most getters read one key on first call and keep it in a nullable field, so
 * null means either not yet read or not reported, and an unreported key is queried again on each
 * call. Vendor keys go through SemCameraCharacteristics; the exposure-time range, physical type
 * and sensitivity range read that way are not cached at all. Standard and vendor variants of black
 * level and white level live in separate fields and never replace each other.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Map;
import java.util.Optional;

public class SensorCapability {
    private static final CLog.Tag TAG = new CLog.Tag(SensorCapability.class.getSimpleName());

    /**
     * Source of every cached value; no method clears the fields, so a value once read stays fixed
     * for the object's lifetime.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    private Rect mSamsungSensorInfoCropActiveArraySize = null;
    private Rect mSamsungSensorInfoFullActiveArraySize = null;
    private BlackLevelPattern mSensorBlackLevelPattern = null;
    /**
     * Vendor-key counterpart of mSensorBlackLevelPattern, kept in its own field so the two sources
     * stay independent.
     */
    private BlackLevelPattern mSamsungSensorBlackLevelPattern = null;
    private ColorSpaceTransform mSensorCalibrationTransform1 = null;
    private ColorSpaceTransform mSensorCalibrationTransform2 = null;
    private ColorSpaceTransform mSensorColorTransform1 = null;
    private ColorSpaceTransform mSensorColorTransform2 = null;
    private ColorSpaceTransform mSensorForwardMatrix1 = null;
    private ColorSpaceTransform mSensorForwardMatrix2 = null;
    private Rect mSensorInfoActiveArraySize = null;
    private Integer mSensorInfoColorFilterArrangement = null;
    private Range<Long> mSensorInfoExposureTimeRange = null;
    private Long mSensorInfoMaxFrameDuration = null;
    private Size mSensorInfoPixelArraySize = null;
    private Integer mSensorInfoWhiteLevel = null;
    private Integer mSamsungSensorInfoWhiteLevel = null;
    private Integer mSensorOrientation = null;
    private Integer mSensorReferenceIlluminant1 = null;
    /**
     * Typed Byte, unlike illuminant 1, because the platform key SENSOR_REFERENCE_ILLUMINANT2 is
     * typed Byte.
     */
    private Byte mSensorReferenceIlluminant2 = null;
    /**
     * The only array field; it holds an empty array rather than null once read.
     */
    private int[] mStatisticsInfoAvailableFaceDetectModes = null;
    private Integer mStatisticsInfoMaxFaceCount = null;
    /**
     * Physical camera characteristics keyed by camera id, consulted only by
     * getSensorInfoColorFilterArrangement(String).
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    public SensorCapability(CameraCharacteristics cameraCharacteristics,
            Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    /** @see SemCameraCharacteristics#SENSOR_BLACK_LEVEL_PATTERN  */
    public BlackLevelPattern getSamsungSensorBlackLevelPattern() {
        if (mSamsungSensorBlackLevelPattern == null) {
            // A null result from the vendor lookup leaves the field empty, so the key is read
            // again next call.
            mSamsungSensorBlackLevelPattern = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        }
        return mSamsungSensorBlackLevelPattern;
    }


    /** @see SemCameraCharacteristics#SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE */
    public Rect getSamsungSensorInfoCropActiveArraySize() {
        if (mSamsungSensorInfoCropActiveArraySize == null) {
            // Crop and full active array sizes come from two distinct vendor keys, each cached
            // apart from the platform value in getSensorInfoActiveArraySize.
            mSamsungSensorInfoCropActiveArraySize = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE);
        }
        return mSamsungSensorInfoCropActiveArraySize;
    }

    /** @see SemCameraCharacteristics#SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE */
    public Rect getSamsungSensorInfoFullActiveArraySize() {
        if (mSamsungSensorInfoFullActiveArraySize == null) {
            // Read once from its vendor key and kept separately from the crop size above.
            mSamsungSensorInfoFullActiveArraySize = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE);
        }
        return mSamsungSensorInfoFullActiveArraySize;
    }
    /** android.sensor.blackLevelPattern */
    public BlackLevelPattern getSensorBlackLevelPattern() {
        if (mSensorBlackLevelPattern == null) {
            // Platform black level, cached independently of the vendor pattern above.
            mSensorBlackLevelPattern = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        }
        return mSensorBlackLevelPattern;
    }

    /** android.sensor.calibrationTransform1 */
    public ColorSpaceTransform getSensorCalibrationTransform1() {
        if (mSensorCalibrationTransform1 == null) {
            // Calibration transforms 1 and 2 pair with reference illuminants 1 and 2 respectively,
            // per the camera2 definition, and each is cached on its own.
            mSensorCalibrationTransform1 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
        }
        return mSensorCalibrationTransform1;
    }

    /** android.sensor.calibrationTransform2 */
    public ColorSpaceTransform getSensorCalibrationTransform2() {
        if (mSensorCalibrationTransform2 == null) {
            mSensorCalibrationTransform2 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
        }
        return mSensorCalibrationTransform2;
    }

    /** android.sensor.colorTransform1 */
    public ColorSpaceTransform getSensorColorTransform1() {
        if (mSensorColorTransform1 == null) {
            // Color transforms 1 and 2 follow the same illuminant pairing, one field each.
            mSensorColorTransform1 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
        }
        return mSensorColorTransform1;
    }

    /** android.sensor.colorTransform2 */
    public ColorSpaceTransform getSensorColorTransform2() {
        if (mSensorColorTransform2 == null) {
            mSensorColorTransform2 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
        }
        return mSensorColorTransform2;
    }

    /** android.sensor.forwardMatrix1 */
    public ColorSpaceTransform getSensorForwardMatrix1() {
        if (mSensorForwardMatrix1 == null) {
            // Forward matrices 1 and 2 also pair with the two reference illuminants and are cached
            // separately.
            mSensorForwardMatrix1 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
        }
        return mSensorForwardMatrix1;
    }

    /** android.sensor.forwardMatrix2 */
    public ColorSpaceTransform getSensorForwardMatrix2() {
        if (mSensorForwardMatrix2 == null) {
            mSensorForwardMatrix2 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
        }
        return mSensorForwardMatrix2;
    }

    /** android.sensor.info.activeArraySize */
    public Rect getSensorInfoActiveArraySize() {
        if (mSensorInfoActiveArraySize == null) {
            // Platform active array, read once and kept separately from the vendor crop and full
            // sizes.
            mSensorInfoActiveArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        return mSensorInfoActiveArraySize;
    }

    public Integer getSensorInfoColorFilterArrangement() {
        if (mSensorInfoColorFilterArrangement == null) {
            // Logical camera's arrangement, which is also the fallback for the id overload below.
            mSensorInfoColorFilterArrangement = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        }
        return mSensorInfoColorFilterArrangement;
    }

    public Integer getSensorInfoColorFilterArrangement(String cameraId) {
        CameraCharacteristics cameraCharacteristics = null;
        if (cameraId != null) {
            cameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(cameraId);
        }
        // A physical entry's value is returned uncached and may be null; a null id or an id
        // missing from the map falls back to the cached logical value.
        if (cameraCharacteristics != null) {
            return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        } else {
            return getSensorInfoColorFilterArrangement();
        }
    }

    public Range<Long> getSamsungSensorInfoExposureTimeRange() {
        // Not cached, so each call goes through SemCameraCharacteristics again; it is distinct
        // from the platform range returned by getSensorInfoExposureTimeRange.
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    }


    public Integer getSamsungSensorInfoPhysicalType() {
        // Vendor physical type, also read fresh on every call.
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_PHYSICAL_TYPE);
    }

    public Range<Long> getSensorInfoExposureTimeRange() {
        if (mSensorInfoExposureTimeRange == null) {
            // Platform exposure-time range, cached after the first non-null read.
            mSensorInfoExposureTimeRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return mSensorInfoExposureTimeRange;
    }

    public Long getSensorInfoMaxFrameDuration() {
        if (mSensorInfoMaxFrameDuration == null) {
            // Cached like the other platform values; an unreported key is queried again on each
            // call.
            mSensorInfoMaxFrameDuration = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
        }
        return mSensorInfoMaxFrameDuration;
    }

    public Size getSensorInfoPixelArraySize() {
        if (mSensorInfoPixelArraySize == null) {
            // Platform pixel array size, read once when reported.
            mSensorInfoPixelArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        }
        return mSensorInfoPixelArraySize;
    }

    public Range<Integer> getSamsungSensorInfoSensitivityRange() {
        // Vendor sensitivity range with no caching, read on each call.
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    /** android.sensor.info.whiteLevel */
    public Integer getSensorInfoWhiteLevel() {
        if (mSensorInfoWhiteLevel == null) {
            // Platform white level; the vendor value below is a separate key and field.
            mSensorInfoWhiteLevel = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        }
        return mSensorInfoWhiteLevel;
    }

    /** @see SemCameraCharacteristics#SENSOR_INFO_WHITE_LEVEL */
    public Integer getSamsungSensorInfoWhiteLevel() {
        if (mSamsungSensorInfoWhiteLevel == null) {
            // Vendor white level, cached in its own field so it never overwrites the platform
            // value.
            mSamsungSensorInfoWhiteLevel = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        }
        return mSamsungSensorInfoWhiteLevel;
    }

    /** android.sensor.orientation */
    public Integer getSensorOrientation() {
        if (mSensorOrientation == null) {
            // Platform sensor orientation, read once when reported.
            mSensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        return mSensorOrientation;
    }

    /** android.sensor.referenceIlluminant1 */
    public Integer getSensorReferenceIlluminant1() {
        if (mSensorReferenceIlluminant1 == null) {
            // Reference illuminant for the set-1 transforms and forward matrix.
            mSensorReferenceIlluminant1 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
        }
        return mSensorReferenceIlluminant1;
    }

    /** android.sensor.referenceIlluminant2 */
    public Byte getSensorReferenceIlluminant2() {
        if (mSensorReferenceIlluminant2 == null) {
            // Reference illuminant for the set-2 transforms and forward matrix.
            mSensorReferenceIlluminant2 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
        }
        return mSensorReferenceIlluminant2;
    }

    /** android.statistics.info.availableFaceDetectModes */
    public int[] getStatisticsInfoAvailableFaceDetectModes() {
        if (mStatisticsInfoAvailableFaceDetectModes == null) {
            // An absent key becomes an empty array, so callers can iterate without a null check,
            // and caching it means the key is read only once.
            mStatisticsInfoAvailableFaceDetectModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES))
                    .orElse(new int[0]);
        }
        return mStatisticsInfoAvailableFaceDetectModes;
    }

    /** android.statistics.info.maxFaceCount */
    public Integer getStatisticsInfoMaxFaceCount() {
        if (mStatisticsInfoMaxFaceCount == null) {
            // Maximum face count, cached like the other platform values.
            mStatisticsInfoMaxFaceCount = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        }
        return mStatisticsInfoMaxFaceCount;
    }
}
