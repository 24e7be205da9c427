/*
 * Reads scaler-related camera characteristics from standard camera2 keys and from vendor keys
 * through SemCameraCharacteristics, and turns them into sorted lists, arrays and single values.
 * Most getters fill a field on their first call and return that cached result afterwards, while
 * per-format lookups cache into concurrent maps keyed by format or output class. Vendor
 * stream-configuration arrays are unmarshalled into StreamConfig entries, filtered to one image
 * format, deduplicated and sorted. The tetra picture size lookup is the only one that reads the
 * physical-camera characteristics; it walks a chain of fallback keys and is recomputed on every
 * call.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.container.HighSpeedVideoStreamConfig;
import com.samsung.android.camera.core2.container.StreamConfig;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps one logical camera's characteristics plus the characteristics of its physical cameras, and
 * exposes scaler data through getters that reuse earlier results instead of re-reading keys.
 */
public class ScalerCapability {
    private static final CLog.Tag TAG = new CLog.Tag(ScalerCapability.class.getSimpleName());

    /**
     * Source for every getter except the tetra picture lookup, which reaches it only through its
     * last fallback to getSamsungScalerAvailableJpegPictureSizes.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Taken once in the constructor; the standard-key getters call it without a null check, so
     * they rely on the characteristics providing a stream configuration map.
     */
    private final StreamConfigurationMap mStreamConfigurationMap;
    /**
     * Keyed by physical camera id and read only by
     * getSamsungScalerAvailableTetraFirstJpegPictureSizes; the map passed to the constructor is
     * stored as given.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    /**
     * Per-format cache of high-resolution output sizes; a format with no sizes stores an empty
     * list, so the stream configuration map is not asked again for it.
     */
    private final Map<Integer, List<Size>> mScalerAvailableHighResolutionOutputSizes = new ConcurrentHashMap<>();
    /**
     * Per-format cache of input sizes; a format with none stores a zero-length array rather than
     * leaving the entry absent.
     */
    private final Map<Integer, Size[]> mScalerAvailableInputSizes = new ConcurrentHashMap<>();
    /**
     * Shared by both getScalerAvailableOutputSizes overloads: boxed Integer format keys and Class
     * keys are never equal to each other, so the two kinds of entry cannot overwrite one another.
     */
    private final Map<Object, List<Size>> mScalerAvailableOutputSizes = new ConcurrentHashMap<>();

    /**
     * Lazy caches: null means the key has not been read yet, and most getters replace it on first
     * call with either the parsed result or an empty value.
     */
    private List<Size> mSamsungScalerAvailableCropJpegPictureSizes = null;
    private List<Size> mSamsungScalerAvailableCropPreviewSizes = null;
    private List<Size> mSamsungScalerAvailableFullJpegPictureSizes = null;
    private List<Size> mSamsungScalerAvailableFullPreviewSizes = null;
    private List<HighSpeedVideoStreamConfig> mSamsungScalerAvailableHighSpeedVideoConfigurations = null;
    private List<Size> mSamsungScalerAvailableJpegPictureSizes = null;
    private Float mScalerAvailableMaxDigitalZoom = null;
    private float[] mSamsungScalerAvailableMaxDigitalZoomList = null;
    private Float mSamsungScalerAvailableMinDigitalZoom = null;
    private float[] mSamsungScalerAvailableMinDigitalZoomList = null;
    private List<Size> mSamsungScalerAvailablePreviewSizes = null;
    private List<SuperNightRawStreamConfig> mSamsungScalerAvailableSuperNightRawStreamConfigs = null;
    private List<Size> mSamsungScalerAvailableThumbnailSizes = null;
    private List<VideoStreamConfig> mSamsungScalerAvailableVideoBeautyConfigurations = null;
    private List<VideoStreamConfig> mSamsungScalerAvailableVideoConfigurations = null;
    private int[] mSamsungScalerFlipAvailableModes = null;
    private List<Range<Integer>> mScalerAvailableHighSpeedVideoFpsRanges = null;
    private List<Size> mScalerAvailableHighSpeedVideoSizes = null;
    private int[] mScalerAvailableInputFormats = null;
    private int[] mScalerAvailableOutputFormats = null;
    private Integer mScalerCroppingType = null;
    private Float mScalerZoomMapRatio = null;

    /**
     * Only stores references; apart from the stream configuration map, no characteristic is read
     * until a getter asks for it.
     */
    public ScalerCapability(@NonNull CameraCharacteristics cameraCharacteristics,
            @NonNull Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mStreamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    @NonNull
    public List<HighSpeedVideoStreamConfig> getSamsungScalerAvailableHighSpeedVideoConfigurations() {
        if (mSamsungScalerAvailableHighSpeedVideoConfigurations == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS);
            if (data != null) {
                // The flat int array is unmarshalled into config objects and sorted by
                // HighSpeedVideoStreamConfig's own ordering before being wrapped read-only.
                List<HighSpeedVideoStreamConfig> configs = HighSpeedVideoStreamConfig.unMarshal(data);
                Collections.sort(configs);
                mSamsungScalerAvailableHighSpeedVideoConfigurations = Collections.unmodifiableList(configs);
            } else {
                // A missing key caches an empty list, so the vendor key is not looked up again on
                // later calls.
                mSamsungScalerAvailableHighSpeedVideoConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableHighSpeedVideoConfigurations;
    }

    @NonNull
    public Float getScalerAvailableMaxDigitalZoom() {
        if (mScalerAvailableMaxDigitalZoom == null) {
            // The vendor key takes precedence; the standard camera2 maximum digital zoom is
            // consulted only when the vendor value is absent.
            mScalerAvailableMaxDigitalZoom = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (mScalerAvailableMaxDigitalZoom == null) {
                mScalerAvailableMaxDigitalZoom = mCameraCharacteristics.get(
                        CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            }
        }
        return mScalerAvailableMaxDigitalZoom;
    }

    @NonNull
    public float[] getSamsungScalerAvailableMaxDigitalZoomList() {
        if (mSamsungScalerAvailableMaxDigitalZoomList == null) {
            // A missing key yields a zero-length array; the cached array itself is returned, so
            // every caller shares the same instance.
            mSamsungScalerAvailableMaxDigitalZoomList = Optional.ofNullable(SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST)).orElse(new float[0]);
        }
        return mSamsungScalerAvailableMaxDigitalZoomList;
    }

    @NonNull
    public Float getSamsungScalerAvailableMinDigitalZoom() {
        if (mSamsungScalerAvailableMinDigitalZoom == null) {
            // Falls back to 1f when the vendor key is absent, and that default is cached like a
            // read value.
            mSamsungScalerAvailableMinDigitalZoom = Optional.ofNullable(SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM)).orElse(1f);
        }
        return mSamsungScalerAvailableMinDigitalZoom;
    }

    @NonNull
    public float[] getSamsungScalerAvailableMinDigitalZoomList() {
        if (mSamsungScalerAvailableMinDigitalZoomList == null) {
            // Same pattern as the max zoom list: absent key gives a shared zero-length array.
            mSamsungScalerAvailableMinDigitalZoomList = Optional.ofNullable(SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST)).orElse(new float[0]);
        }
        return mSamsungScalerAvailableMinDigitalZoomList;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableCropJpegPictureSizes() {
        if (mSamsungScalerAvailableCropJpegPictureSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS);
            // Entries are unmarshalled into StreamConfig objects and only JPEG ones kept; the
            // HashSet collapses a size listed more than once, so two JPEG entries of the same size
            // contribute one element.
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    if (config.getFormat() == ImageFormat.JPEG) {
                        sizes.add(config.getSize());
                    }
                }
                // The distinct sizes are copied to a list, ordered by ArrayUtils.sortSizeList and
                // wrapped read-only before caching.
                mSamsungScalerAvailableCropJpegPictureSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                // Absent key caches an empty list so the read is not repeated.
                mSamsungScalerAvailableCropJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableCropJpegPictureSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableCropPreviewSizes() {
        if (mSamsungScalerAvailableCropPreviewSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    // Same pipeline as the crop picture sizes, but keeps ImageFormat.PRIVATE
                    // entries instead of JPEG.
                    if (config.getFormat() == ImageFormat.PRIVATE) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailableCropPreviewSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailableCropPreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableCropPreviewSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableFullJpegPictureSizes() {
        if (mSamsungScalerAvailableFullJpegPictureSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    // Same JPEG filter, dedupe and sort as the crop picture sizes, applied to the
                    // full picture configuration key.
                    if (config.getFormat() == ImageFormat.JPEG) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailableFullJpegPictureSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailableFullJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableFullJpegPictureSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableFullPreviewSizes() {
        if (mSamsungScalerAvailableFullPreviewSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    // PRIVATE-format entries from the full preview configuration key, deduplicated
                    // and sorted.
                    if (config.getFormat() == ImageFormat.PRIVATE) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailableFullPreviewSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailableFullPreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableFullPreviewSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableJpegPictureSizes() {
        // Also the last fallback of the tetra picture lookup, which then returns this
        // logical-camera result instead of physical-camera data.
        if (mSamsungScalerAvailableJpegPictureSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    if (config.getFormat() == ImageFormat.JPEG) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailableJpegPictureSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailableJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableJpegPictureSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailablePreviewSizes() {
        if (mSamsungScalerAvailablePreviewSizes == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    // PRIVATE-format entries from the general preview configuration key.
                    if (config.getFormat() == ImageFormat.PRIVATE) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailablePreviewSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailablePreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailablePreviewSizes;
    }

    @NonNull
    public List<SuperNightRawStreamConfig> getSamsungScalerAvailableSuperNightRawStreamConfigs() {
        if (mSamsungScalerAvailableSuperNightRawStreamConfigs == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS);
            if (data != null) {
                // Unlike the other configuration getters, the unmarshalled list is cached as
                // returned: it is neither sorted nor wrapped read-only here.
                mSamsungScalerAvailableSuperNightRawStreamConfigs = SuperNightRawStreamConfig.unMarshal(data);
            } else {
                mSamsungScalerAvailableSuperNightRawStreamConfigs = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableSuperNightRawStreamConfigs;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableTetraFirstJpegPictureSizes(
            @NonNull String physicalCameraId, @Nullable Integer streamType) {
        // Not cached: every call re-reads the physical camera's keys and logs the chosen source
        // and each selected size.
        CLog.v(TAG, "getSamsungScalerAvailableTetraFirstJpegPictureSizes -  physicalCameraId : " +
                physicalCameraId + ", streamType : " + streamType);
        List<Size> selectedSizes = null;
        CameraCharacteristics physicalCameraCharacteristics =
                mPhysicalCameraCharacteristicsMap.get(physicalCameraId);
        int[] pictureStreamConfiguration = null;

        // A missing feature list is treated as empty, so the feature check fails and only the
        // generic tetra and picture keys are tried.
        int[] controlAvailableFeatures = Optional.ofNullable(
                SemCameraCharacteristics.get(physicalCameraCharacteristics,
                        SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES)).orElse(new int[0]);

        // Feature 15 enables the tetra-first picture stream configurations
        if (ArrayUtils.contains(controlAvailableFeatures, 15)) {
            // Objects.equals tolerates a null streamType; null matches neither 0 nor 1, so no
            // branch runs and the generic keys below are used. With the feature present and
            // streamType 0, the full tetra key is tried first, then the full picture key.
            if (Objects.equals(streamType, 0)) {
                pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS);
                if (pictureStreamConfiguration == null) {
                    pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                            SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS);
                    // The logged list size is the array length divided by 4, so a 32-int array
                    // logs 8.
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS" +
                            " with list size = " + (pictureStreamConfiguration == null ? 0 : ((pictureStreamConfiguration.length) / 4)));
                } else {
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS" +
                            " with list size = " + ((pictureStreamConfiguration.length) / 4));
                }
            } else if (Objects.equals(streamType, 1)) {
                // streamType 1 uses the crop tetra key, falling back to the crop picture key.
                pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS);
                if (pictureStreamConfiguration == null) {
                    pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                            SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS);
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS" +
                            " with list size = " + (pictureStreamConfiguration == null ? 0 : ((pictureStreamConfiguration.length) / 4)));
                } else {
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS" +
                            " with list size = " + ((pictureStreamConfiguration.length) / 4));
                }
            }
        }

        // Reached when the feature is absent, streamType is not 0 or 1, or both keys of the chosen
        // branch were missing; tries the generic tetra key, then the plain picture key.
        if (pictureStreamConfiguration == null) {
            pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS);
            if (pictureStreamConfiguration == null) {
                pictureStreamConfiguration = SemCameraCharacteristics.get(physicalCameraCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS);
                CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS" +
                        " with list size = " + (pictureStreamConfiguration == null ? 0 : ((pictureStreamConfiguration.length) / 4)));
            } else {
                CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS" +
                        " with list size = " + ((pictureStreamConfiguration.length) / 4));
            }
        }

        if (pictureStreamConfiguration != null) {
            // Whichever array was found goes through the same JPEG filter, dedupe and sort as the
            // cached size getters.
            List<StreamConfig> configs = StreamConfig.unMarshal(pictureStreamConfiguration, false);
            Set<Size> sizes = new HashSet<>();
            for (StreamConfig config : configs) {
                if (config.getFormat() == ImageFormat.JPEG) {
                    sizes.add(config.getSize());
                }
            }

            selectedSizes = Collections.unmodifiableList(ArrayUtils.sortSizeList(new ArrayList<>(sizes),
                    0));
        }

        // An empty result also triggers the fallback, for example when the chosen configuration
        // lists only non-JPEG formats; the fallback uses the logical camera's cached picture
        // sizes.
        if (selectedSizes == null || selectedSizes.isEmpty()) {
            selectedSizes = getSamsungScalerAvailableJpegPictureSizes();
            CLog.v(TAG, "Getting pictureStreamConfiguration from SamsungScalerAvailableJpegPictureSizes with list size = " + selectedSizes.size());
        }

        for (Size size : selectedSizes) {
            CLog.v(TAG, "selectedSizes - physicalCameraId : " + physicalCameraId + ", size : " + size);
        }

        return selectedSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableThumbnailSizes() {
        // Keeps YUV_420_888 entries from the thumbnail configuration key, deduplicated and sorted.
        if (mSamsungScalerAvailableThumbnailSizes == null) {
            int[] data = SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS);
            if (data != null) {
                List<StreamConfig> configs = StreamConfig.unMarshal(data, false);
                Set<Size> sizes = new HashSet<>();
                for (StreamConfig config : configs) {
                    if (config.getFormat() == ImageFormat.YUV_420_888) {
                        sizes.add(config.getSize());
                    }
                }
                mSamsungScalerAvailableThumbnailSizes = Collections.unmodifiableList(
                        ArrayUtils.sortSizeList(new ArrayList<>(sizes), 0));
            } else {
                mSamsungScalerAvailableThumbnailSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableThumbnailSizes;
    }

    @NonNull
    public List<VideoStreamConfig> getSamsungScalerAvailableVideoConfigurations() {
        if (mSamsungScalerAvailableVideoConfigurations == null) {
            int[] data = SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS);
            if (data != null) {
                // Sorted in place by VideoStreamConfig's natural ordering, then wrapped read-only.
                List<VideoStreamConfig> configs = VideoStreamConfig.unMarshal(data);
                Collections.sort(configs);
                mSamsungScalerAvailableVideoConfigurations = Collections.unmodifiableList(configs);
            } else {
                mSamsungScalerAvailableVideoConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableVideoConfigurations;
    }

    @NonNull
    public List<VideoStreamConfig> getSamsungScalerAvailableVideoBeautyConfigurations() {
        if (mSamsungScalerAvailableVideoBeautyConfigurations == null) {
            int[] data = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS);
            if (data != null) {
                // Same unmarshal and sort as the plain video configurations, using the beauty
                // configuration key.
                List<VideoStreamConfig> configs = VideoStreamConfig.unMarshal(data);
                Collections.sort(configs);
                mSamsungScalerAvailableVideoBeautyConfigurations = Collections.unmodifiableList(configs);
            } else {
                mSamsungScalerAvailableVideoBeautyConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableVideoBeautyConfigurations;
    }

    @NonNull
    public int[] getSamsungScalerFlipAvailableModes() {
        if (mSamsungScalerFlipAvailableModes == null) {
            // An absent key gives a shared zero-length array.
            mSamsungScalerFlipAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_FLIP_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungScalerFlipAvailableModes;
    }

    @Nullable
    public Float getSamsungScalerZoomMapRatio() {
        // May stay null: a missing key leaves the field null, so later calls query the key again.
        if (mScalerZoomMapRatio == null) {
            mScalerZoomMapRatio = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_ZOOM_MAP_RATIO);
        }
        return mScalerZoomMapRatio;
    }

    @NonNull
    public List<Size> getScalerAvailableHighResolutionOutputSizes(int format) {
        // Cached per format; the int argument is boxed to an Integer map key.
        List<Size> sizes = mScalerAvailableHighResolutionOutputSizes.get(format);
        if (sizes == null) {
            Size[] data = mStreamConfigurationMap.getHighResolutionOutputSizes(format);
            if (data != null) {
                // ArrayUtils.sortSizeArray orders the array, and Arrays.asList gives a fixed-size
                // list view backed by that sorted array.
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(data, 0));
            } else {
                sizes = Collections.emptyList();
            }
            mScalerAvailableHighResolutionOutputSizes.put(format, sizes);
        }
        return sizes;
    }

    @NonNull
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRanges() {
        if (mScalerAvailableHighSpeedVideoFpsRanges == null) {
            // Computed once from the stream configuration map and cached as a fixed-size list over
            // the sorted array.
            mScalerAvailableHighSpeedVideoFpsRanges = Arrays.asList(
                    ArrayUtils.sortIntegerRangeArray(mStreamConfigurationMap.getHighSpeedVideoFpsRanges(),
                            0));
        }
        return mScalerAvailableHighSpeedVideoFpsRanges;
    }

    @NonNull
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRangesFor(@NonNull Size size) {
        // Not cached. camera2 throws IllegalArgumentException for a size that is not a supported
        // high speed video size; that case is logged and an empty list returned.
        try {
            return Arrays.asList(ArrayUtils.sortIntegerRangeArray(mStreamConfigurationMap.
                    getHighSpeedVideoFpsRangesFor(size), 0));
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "getScalerAvailableHighSpeedVideoFpsRangesFor is fail - " + e);
        }
        return Collections.emptyList();
    }

    @NonNull
    public List<Size> getScalerAvailableHighSpeedVideoSizes() {
        if (mScalerAvailableHighSpeedVideoSizes == null) {
            mScalerAvailableHighSpeedVideoSizes = Arrays.asList(ArrayUtils.sortSizeArray(
                    mStreamConfigurationMap.getHighSpeedVideoSizes(), 0));
        }
        return mScalerAvailableHighSpeedVideoSizes;
    }

    @NonNull
    public List<Size> getScalerAvailableHighSpeedVideoSizesFor(@NonNull Range<Integer> fixedFps) {
        // Same handling for an unsupported fps range, but the failure result is a new mutable
        // ArrayList instead of the immutable empty list above.
        try {
            return Arrays.asList(ArrayUtils.sortSizeArray(
                    mStreamConfigurationMap.getHighSpeedVideoSizesFor(fixedFps), 0));
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "getScalerAvailableHighSpeedVideoSizesFor is fail - " + e);
        }
        return new ArrayList<>();
    }

    public int[] getScalerAvailableInputFormats() {
        if (mScalerAvailableInputFormats == null) {
            mScalerAvailableInputFormats = mStreamConfigurationMap.getInputFormats();
        }
        return mScalerAvailableInputFormats;
    }

    @NonNull
    public Size[] getScalerAvailableInputSizes(int format) {
        Size[] sizes = mScalerAvailableInputSizes.get(format);
        if (sizes == null) {
            // A null from the map becomes a zero-length array, which is cached so the format is
            // not queried again.
            sizes = Optional.ofNullable(
                    mStreamConfigurationMap.getInputSizes(format)).orElse(new Size[0]);
            mScalerAvailableInputSizes.put(format, sizes);
        }
        return sizes;
    }

    @NonNull
    public int[] getScalerAvailableOutputFormats() {
        if (mScalerAvailableOutputFormats == null) {
            // Cached once; the returned array is the cached instance.
            mScalerAvailableOutputFormats = mStreamConfigurationMap.getOutputFormats();
        }
        return mScalerAvailableOutputFormats;
    }

    @NonNull
    public List<Size> getScalerAvailableOutputSizes(int format) {
        // Boxed format key; shares the map with the Class overload below.
        List<Size> sizes = mScalerAvailableOutputSizes.get(format);
        if (sizes == null) {
            Size[] data = mStreamConfigurationMap.getOutputSizes(format);
            if (data != null) {
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(data, 0));
            } else {
                sizes = Collections.emptyList();
            }
            mScalerAvailableOutputSizes.put(format, sizes);
        }
        return sizes;
    }

    @NonNull
    public <T> List<Size> getScalerAvailableOutputSizes(@NonNull Class<T> cls) {
        // The Class object is the key, so each output class gets its own cached entry.
        List<Size> sizes = mScalerAvailableOutputSizes.get(cls);
        if (sizes == null) {
            Size[] data = mStreamConfigurationMap.getOutputSizes(cls);
            if (data != null) {
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(data, 0));
            } else {
                sizes = Collections.emptyList();
            }
            mScalerAvailableOutputSizes.put(cls, sizes);
        }
        return sizes;
    }

    @Nullable
    public Integer getScalerCroppingType() {
        if (mScalerCroppingType == null) {
            // May stay null when the characteristic is absent, and then the lookup repeats on each
            // call.
            mScalerCroppingType = mCameraCharacteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE);
        }
        return mScalerCroppingType;
    }
}
