/*
 * Exposes depth-related characteristics of the logical camera and of its physical cameras, reading
 * each lazily. The depth-exclusive flag and the logical calibration bytes are cached in fields,
 * and logical depth sizes are cached per pixel format in a concurrent map. The physical-camera
 * overloads look up the id in the supplied map and read its characteristics on every call, without
 * caching. Depth sizes for a format come from decoding the vendor stream-configuration array with
 * StreamConfig.unMarshal, keeping entries whose format matches, removing duplicate sizes and
 * sorting the rest.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.samsung.android.camera.core2.container.StreamConfig;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class DepthCapability {

    private static final CLog.Tag TAG = new CLog.Tag(DepthCapability.class.getSimpleName());

    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Maps a physical camera id to its characteristics; only the overloads taking a physical id
     * read it.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    private Boolean mDepthDepthIsExclusive = null;

    private byte[] mSamsungDepthCalibration = null;
    /**
     * Keyed by pixel format. Once an entry is stored it is never recomputed, including an empty
     * list stored for an absent key.
     */
    private final Map<Integer, List<Size>> mSamsungDepthAvailableDepthSizes = new ConcurrentHashMap<>();


    public DepthCapability(CameraCharacteristics characteristics,
            Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = characteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    public Boolean getDepthDepthIsExclusive() {
        if (null == mDepthDepthIsExclusive) {
            // An absent key is read as false and cached.
            mDepthDepthIsExclusive = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE))
                    .orElse(false);
        }

        return mDepthDepthIsExclusive;
    }

    public List<Size> getSamsungDepthAvailableDepthSizes(int format) {
        // Per-format cache check; a format with no matching configurations still caches an empty
        // list, so the array is not decoded again for it.
        List<Size> availableDepthSizes = mSamsungDepthAvailableDepthSizes.get(format);
        if (null == availableDepthSizes) {
            int[] depthStreamConfigArray = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS);
            if (depthStreamConfigArray != null) {
                List<StreamConfig> depthStreamConfigList = StreamConfig.unMarshal(depthStreamConfigArray, true);
                // A set keeps each size once, even if several configurations for the format list
                // the same size.
                Set<Size> depthSizeList = new HashSet<>();
                for (StreamConfig depthStreamConfig : depthStreamConfigList) {
                    if (depthStreamConfig.getFormat() == format) {
                        depthSizeList.add(depthStreamConfig.getSize());
                    }
                }
                // The set has no order, so it is copied into an ArrayList for
                // ArrayUtils.sortSizeList; the sorted result is made unmodifiable before it is
                // cached and shared.
                availableDepthSizes = Collections.unmodifiableList(ArrayUtils.sortSizeList(new ArrayList<>(depthSizeList), 0));
            } else {
                availableDepthSizes = Collections.emptyList();
            }
            mSamsungDepthAvailableDepthSizes.put(format, availableDepthSizes);
        }
        return availableDepthSizes;
    }

    /**
     * Applies the same filtering as the logical overload, but to one physical camera. A null or
     * unknown id yields an empty list, and nothing is cached.
     */
    public List<Size> getSamsungDepthAvailableDepthSizes(String physicalCameraId, int format) {
        CameraCharacteristics physicalCameraCharacteristics = null;
        if (physicalCameraId != null) {
            physicalCameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(physicalCameraId);
        }
        if (physicalCameraCharacteristics == null) {
            return Collections.emptyList();
        }

        List<Size> availableDepthSizes;
        int[] depthStreamConfigArray = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS);
        if (depthStreamConfigArray != null) {
            List<StreamConfig> depthStreamConfigList = StreamConfig.unMarshal(depthStreamConfigArray, true);
            Set<Size> depthSizeList = new HashSet<>();
            for (StreamConfig depthStreamConfig : depthStreamConfigList) {
                if (depthStreamConfig.getFormat() == format) {
                    depthSizeList.add(depthStreamConfig.getSize());
                }
            }
            availableDepthSizes = Collections.unmodifiableList(ArrayUtils.sortSizeList(new ArrayList<>(depthSizeList), 0));
        } else {
            availableDepthSizes = Collections.emptyList();
        }

        return availableDepthSizes;
    }

    /**
     * Returns null for a null or unknown id, or when that camera has no calibration key; the value
     * is read fresh on each call.
     */
    public byte[] getSamsungDepthCalibration(String physicalCameraId) {
        if (physicalCameraId == null) {
            return null;
        }
        CameraCharacteristics physicalCameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(physicalCameraId);
        if (physicalCameraCharacteristics == null) {
            return null;
        }
        return SemCameraCharacteristics.get(physicalCameraCharacteristics,
                SemCameraCharacteristics.DEPTH_CALIBRATION);
    }

    public byte[] getSamsungDepthCalibration() {
        // Only a non-null result is cached, so an absent key is queried again on each call;
        // callers share the cached array instance.
        if (mSamsungDepthCalibration == null) {
            mSamsungDepthCalibration = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.DEPTH_CALIBRATION);
        }
        return mSamsungDepthCalibration;
    }
}
