/*
 * Answers lens and optics queries for one camera from its logical CameraCharacteristics, plus a
 * map of per-physical-camera characteristics used by the overloads that take an id. Most getters
 * read one key on first call and keep it in a nullable field, where null means not yet read. Array
 * getters store an empty array when a key is absent. The aperture and focal-length arrays are
 * sorted ascending, so index 0 holds the smallest value. The view-angle methods first turn an
 * image aspect ratio into a slot index through getViewAngleIndex, then look up or compute an
 * angle, returning 0 for an unsupported ratio.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public class LensCapability {
    private static final CLog.Tag TAG = new CLog.Tag(LensCapability.class.getSimpleName());

    /**
     * Logical-camera characteristics behind every cached getter; the nullable fields below are
     * filled from it on first use and nothing resets them.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    private Integer mLensFacing = null;
    private float[] mLensInfoAvailableApertures = null;
    private float[] mLensInfoAvailableFocalLengths = null;
    private int[] mLensInfoAvailableOpticalStabilization = null;
    /**
     * Vendor per-ratio horizontal angles, indexed by the slot from getViewAngleIndex; while the
     * key is absent this stays null and is read again on each call.
     */
    private float[] mLensInfoHorizontalViewAngles = null;
    private Float mLensInfoMinimumFocusDistance = null;
    /**
     * Derived from the aperture count rather than read from a key.
     */
    private Boolean mLensInfoVariableLensApertureAvailable = null;
    private float[] mLensPoseRotation = null;
    private float[] mLensPoseTranslation = null;
    private int[] mSamsungLensInfoAvailableOpticalStabilizationOperationModes = null;
    private SizeF mSensorInfoPhysicalSize = null;
    /**
     * Physical camera characteristics keyed by camera id, consulted only by the String overloads.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    public LensCapability(CameraCharacteristics cameraCharacteristics,
            Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    /** android.lens.facing */
    public Integer getLensFacing() {
        // An unreported key leaves the field null, so that case is queried again on every call.
        if (mLensFacing == null) {
            mLensFacing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        }
        return mLensFacing;
    }

    /** android.lens.info.availableApertures */
    public float[] getLensInfoAvailableApertures() {
        if (mLensInfoAvailableApertures == null) {
            mLensInfoAvailableApertures = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            // An absent key becomes an empty array, so callers can take length without a null
            // check, and the non-null value also marks the cache as filled.
            if (mLensInfoAvailableApertures == null) {
                mLensInfoAvailableApertures = new float[0];
            } else {
                // Sorted ascending in place, so index 0 is the smallest f-number; for example
                // {2.4, 1.5} becomes {1.5, 2.4}.
                Arrays.sort(mLensInfoAvailableApertures);
            }
        }
        return mLensInfoAvailableApertures;
    }

    public float[] getLensInfoAvailableApertures(String cameraId) {
        CameraCharacteristics cameraCharacteristics = null;
        if (cameraId != null) {
            cameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(cameraId);
        }
        // A physical entry returns its array as stored, unsorted, uncached and possibly null; a
        // null or unknown id falls back to the sorted logical array.
        if (cameraCharacteristics != null) {
            return cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        } else {
            return getLensInfoAvailableApertures();
        }
    }

    /** android.lens.info.availableFocalLengths */
    public float[] getLensInfoAvailableFocalLengths() {
        if (mLensInfoAvailableFocalLengths == null) {
            mLensInfoAvailableFocalLengths = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (mLensInfoAvailableFocalLengths == null) {
                mLensInfoAvailableFocalLengths = new float[0];
            } else {
                // Ascending order makes index 0 the shortest focal length, which
                // getSamsungLensInfoVerticalViewAngle relies on.
                Arrays.sort(mLensInfoAvailableFocalLengths);
            }
        }
        return mLensInfoAvailableFocalLengths;
    }

    /** android.lens.info.availableOpticalStabilization */
    public int[] getLensInfoAvailableOpticalStabilization() {
        if (mLensInfoAvailableOpticalStabilization == null) {
            // Optional turns an absent key into an empty array, and caching it means the key is
            // read only once.
            mLensInfoAvailableOpticalStabilization = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION))
                    .orElse(new int[0]);
        }
        return mLensInfoAvailableOpticalStabilization;
    }

    public Float getLensInfoMinimumFocusDistance() {
        if (mLensInfoMinimumFocusDistance == null) {
            mLensInfoMinimumFocusDistance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }
        return mLensInfoMinimumFocusDistance;
    }

    public Boolean getLensInfoVariableLensApertureAvailable() {
        if (mLensInfoVariableLensApertureAvailable == null) {
            // More than one aperture means the aperture can change; {1.5, 2.4} gives true, while a
            // single entry or the empty array gives false.
            mLensInfoVariableLensApertureAvailable = getLensInfoAvailableApertures().length > 1;
        }
        return mLensInfoVariableLensApertureAvailable;
    }

    public float[] getLensPoseRotation() {
        if (mLensPoseRotation == null) {
            mLensPoseRotation = mCameraCharacteristics.get(CameraCharacteristics.LENS_POSE_ROTATION);
            // Same empty-array rule as the apertures, but the pose is kept in reported order and
            // not sorted.
            if (mLensPoseRotation == null) {
                mLensPoseRotation = new float[0];
            }
        }
        return mLensPoseRotation;
    }

    public float[] getLensPoseTranslation() {
        if (mLensPoseTranslation == null) {
            mLensPoseTranslation = mCameraCharacteristics.get(CameraCharacteristics.LENS_POSE_TRANSLATION);
            if (mLensPoseTranslation == null) {
                mLensPoseTranslation = new float[0];
            }
        }
        return mLensPoseTranslation;
    }

    public int[] getSamsungLensInfoAvailableOpticalStabilizationOperationModes() {
        if (mSamsungLensInfoAvailableOpticalStabilizationOperationModes == null) {
            // Vendor key read through SemCameraCharacteristics, with an absent value turned into
            // an empty array.
            mSamsungLensInfoAvailableOpticalStabilizationOperationModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES))
                    .orElse(new int[0]);
        }
        return mSamsungLensInfoAvailableOpticalStabilizationOperationModes;
    }

    /** @see SemCameraCharacteristics#LENS_INFO_HORIZONTAL_VIEW_ANGLES */
    public float getSamsungLensInfoHorizontalViewAngle(float imageRatio) {
        // The ratio is checked before the key is read, so an unsupported ratio logs and returns 0
        // without touching the cache.
        int index = getViewAngleIndex(imageRatio);
        if (index < 0) {
            CLog.e(TAG, "getSamsungLensInfoHorizontalViewAngle is fail - imageRatio %.3f is not supported", imageRatio);
            return 0;
        }
        if (mLensInfoHorizontalViewAngles == null) {
            mLensInfoHorizontalViewAngles = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES);
        }
        // A missing vendor key yields 0 instead of an angle.
        return (mLensInfoHorizontalViewAngles != null ? mLensInfoHorizontalViewAngles[index] : 0.0f);
    }

    public SizeF getSensorInfoPhysicalSize() {
        if (mSensorInfoPhysicalSize == null) {
            mSensorInfoPhysicalSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        return mSensorInfoPhysicalSize;
    }

    /** Computed from the sensor height, cropped to the image ratio, and the shortest focal length. */
    public float getSamsungLensInfoVerticalViewAngle(float imageRatio) {
        int index = getViewAngleIndex(imageRatio);
        if (index < 0) {
            CLog.e(TAG, "getSamsungLensInfoVerticalViewAngle is fail - imageRatio %.3f is not supported", imageRatio);
            return 0;
        }

        SizeF physicalSize = getSensorInfoPhysicalSize();
        float sensorRatio = physicalSize.getWidth() / physicalSize.getHeight();
        // Starts as the full sensor height in millimetres; it becomes the opposite side of the
        // half-angle triangle.
        float tanH = physicalSize.getHeight();

        // Crops only when the image is wider than the sensor by at least 0.02, scaling the height
        // by sensorRatio / imageRatio; a 6.4 x 4.8 mm sensor (ratio 1.333) at 16:9 gives 4.8 *
        // 1.333 / 1.778 = 3.6 mm.
        if (imageRatio > sensorRatio && Math.abs(imageRatio - sensorRatio) >= 0.02f) {
            tanH *= (sensorRatio / imageRatio);
        }
        // Pinhole angle 2 * atan(h / 2f) using the shortest focal length; 3.6 mm with f = 4 mm
        // gives 2 * atan(0.45), about 48.5 degrees.
        return (float) Math.toDegrees(2.0f * (float) Math.atan(tanH / (getLensInfoAvailableFocalLengths()[0] * 2.0f)));
    }

    public float getSamsungLensInfoFoV() {
        // Reads both keys directly on each call instead of through the cached getters, so
        // focalLengths[0] is the first reported value rather than the sorted minimum.
        float[] focalLengths = SemCameraCharacteristics.get(mCameraCharacteristics, CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF physicalicalSize = SemCameraCharacteristics.get(mCameraCharacteristics, CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (physicalicalSize == null || focalLengths == null || focalLengths.length < 1) {
            return 0.f;
        }
        float width = physicalicalSize.getWidth();
        float height = physicalicalSize.getHeight();
        float diagonal = (float) Math.sqrt(width * width + height * height);

        // Diagonal field of view, 2 * atan(d / 2f); a 6.4 x 4.8 mm sensor has d = 8 mm, and f = 4
        // mm gives 2 * 45 = 90 degrees.
        return (float) (Math.toDegrees(Math.atan(diagonal / (2 * focalLengths[0]))) * 2);
    }

    public float getSamsungLensInfoFoV(String physicalCameraId) {
        float[] focalLengths;
        SizeF physicalicalSize;

        // A null id returns 0 here, unlike the other String overloads, which fall back to logical
        // values.
        if (physicalCameraId == null) {
            return 0.f;
        }

        CameraCharacteristics physicalCameraCharacter = mPhysicalCameraCharacteristicsMap.get(physicalCameraId);
        if (physicalCameraCharacter == null) {
            // An id missing from the map falls back to the logical camera's diagonal field of
            // view.
            return getSamsungLensInfoFoV();
        }

        focalLengths = SemCameraCharacteristics.get(physicalCameraCharacter, CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        physicalicalSize = SemCameraCharacteristics.get(physicalCameraCharacter, CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        if (physicalicalSize == null || focalLengths == null || focalLengths.length < 1) {
            return 0.f;
        }

        float width = physicalicalSize.getWidth();
        float height = physicalicalSize.getHeight();
        float diagonal = (float) Math.sqrt(width * width + height * height);

        return (float) (Math.toDegrees(Math.atan(diagonal / (2 * focalLengths[0]))) * 2);
    }

    private int getViewAngleIndex(float imageRatio) {
        // Maps a ratio to a slot within 0.02 either side: 16:9 gives 0, 4:3 gives 1, 1:1 gives 2,
        // 37:18 gives 3, 19:9 gives 4, and anything else gives -1. For example, 1.77 is 0.008 from
        // 16/9 and gives 0, while 2.0 matches none and gives -1.
        int index = -1;
        if (Math.abs((16.0f / 9.0f) - imageRatio) < 0.02f) {
            index = 0;
        } else if (Math.abs((4.0f / 3.0f) - imageRatio) < 0.02f) {
            index = 1;
        } else if (Math.abs((1.0f) - imageRatio) < 0.02f) {
            index = 2;
        } else if (Math.abs((37.0f / 18.0f) - imageRatio) < 0.02f) {
            index = 3;
        } else if (Math.abs((19.0f / 9.0f) - imageRatio) < 0.02f) {
            index = 4;
        }
        return index;
    }
}
