/*
 * Answers capability queries about one camera by reading values from a single
 * CameraCharacteristics object, using the standard keys or the vendor keys that
 * SemCameraCharacteristics exposes. Each getter reads its value on the first call and keeps it in
 * a field. A value is read only once if it was found or if the getter puts a default in its place
 * (false, an empty array or an empty list). Otherwise the field stays null and the next call reads
 * it again. getRequestPartialResultAvailable builds on getRequestPartialResultCount, and
 * getAvailableSamsungSessionKeyNames builds on the private session-key list. No lock guards the
 * fields, so threads making a first call at the same time may each do the read.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class Capability {
    private static final CLog.Tag TAG = new CLog.Tag(Capability.class.getSimpleName());
    private final CameraCharacteristics mCameraCharacteristics;
    private final StreamConfigurationMap mStreamConfigurationMap;
    /**
     * Null until getAvailableSamsungSessionKeys first runs, and never null after that, because
     * that method puts an empty list in place of a missing or failed result.
     */
    private List<CaptureRequest.Key<?>> mAvailableSamsungSessionKeys;
    private List<String> mAvailableSamsungSessionKeyNames;
    /**
     * Boxed caches in which null means either not yet read or absent from the characteristics.
     * Getters with no default read these again on every call while the value stays null.
     */
    private Boolean mFlashInfoAvailable = null;
    private Integer mInfoSupportedHardwareLevel = null;
    private List<Size> mRawPictureSizes = null;
    private int[] mRawSensorInfo = null;
    private int[] mNoiseReductionAvailableNoiseReductionModes = null;
    private Integer mReprocessMaxCaptureStall = null;
    private Integer mRequestMaxNumInputStreams = null;
    private Integer mRequestMaxNumOutputProc = null;
    private Integer mRequestMaxNumOutputProcStalling = null;
    private Integer mRequestMaxNumOutputRaw = null;
    private Boolean mRequestPartialResultAvailable = null;
    private Integer mRequestPartialResultCount = null;
    private Byte mRequestPipelineMaxDepth = null;
    private byte[] mSamsungLogicalMultiCameraDualCalibration = null;
    private String mSamsungLogicalMultiCameraMainPhysicalId = null;
    private List<Size> mJpegAvailableThumbnailSizes = null;

    public Capability(CameraCharacteristics characteristics) {
        mCameraCharacteristics = characteristics;
        // Read once here because only getRawPictureSizes uses it.
        mStreamConfigurationMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Any exception from the vendor lookup is logged and then dropped. Whether the call fails or
     * returns null, the field gets an empty list, so the lookup runs at most once and callers can
     * iterate the result without a null check.
     */
    private List<CaptureRequest.Key<?>> getAvailableSamsungSessionKeys() {
        if (mAvailableSamsungSessionKeys == null) {
            try {
                mAvailableSamsungSessionKeys = SemCameraCharacteristics.getAvailableSessionKeys(
                        mCameraCharacteristics);
            } catch (Exception e) {
                CLog.e(TAG, "getAvailableSamsungSessionKeys err" + e.toString());
            }
            // This check covers a lookup that returned null as well as one that threw and left the
            // field unset.
            if (mAvailableSamsungSessionKeys == null) {
                mAvailableSamsungSessionKeys = Collections.emptyList();
            }
        }
        return mAvailableSamsungSessionKeys;
    }

    /**
     * The list is filled in a local variable and stored only when it is complete, so the field
     * never holds a half-built list. Names come out in the same order as the key list; with no
     * keys the result is an empty list, cached like any other.
     */
    public List<String> getAvailableSamsungSessionKeyNames() {
        if (mAvailableSamsungSessionKeyNames == null) {
            List<String> availableSamsungSessionKeyNames = new ArrayList<>();
            for (CaptureRequest.Key<?> key : this.getAvailableSamsungSessionKeys()) {
                availableSamsungSessionKeyNames.add(key.getName());
            }

            mAvailableSamsungSessionKeyNames = availableSamsungSessionKeyNames;
        }
        return mAvailableSamsungSessionKeyNames;
    }

    public Boolean getFlashInfoAvailable() {
        if (mFlashInfoAvailable == null) {
            // A missing key gives false, and the non-null result is cached, so later calls never
            // read the characteristics again.
            mFlashInfoAvailable = Optional.ofNullable(
                    mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)).orElse(
                    false);
        }
        return mFlashInfoAvailable;
    }

    public Integer getInfoSupportedHardwareLevel() {
        if (mInfoSupportedHardwareLevel == null) {
            // If the key is absent this stays null and each later call repeats the read.
            mInfoSupportedHardwareLevel = mCameraCharacteristics.get(
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        }
        return mInfoSupportedHardwareLevel;
    }

    public int[] getNoiseReductionAvailableNoiseReductionModes() {
        if (mNoiseReductionAvailableNoiseReductionModes == null) {
            // When the key is absent an empty array is stored in its place, which lets the result
            // be cached and lets callers loop over it without a null check.
            mNoiseReductionAvailableNoiseReductionModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)).orElse(
                    new int[0]);
        }
        return mNoiseReductionAvailableNoiseReductionModes;
    }

    public Integer getReprocessMaxCaptureStall() {
        if (mReprocessMaxCaptureStall == null) {
            mReprocessMaxCaptureStall = mCameraCharacteristics.get(
                    CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL);
        }
        return mReprocessMaxCaptureStall;
    }

    public List<Size> getRawPictureSizes() {
        if (mRawPictureSizes == null) {
            // The RAW_SENSOR sizes are sorted through ArrayUtils.sortSizeArray with argument 0.
            // Arrays.asList then wraps the sorted array in a fixed-size list, so calling add or
            // remove on the returned list throws UnsupportedOperationException.
            mRawPictureSizes = Arrays.asList(ArrayUtils.sortSizeArray(
                    mStreamConfigurationMap.getOutputSizes(ImageFormat.RAW_SENSOR), 0));
        }
        return mRawPictureSizes;
    }

    public int[] getRawSensorInfo() {
        if (mRawSensorInfo == null) {
            // Uses a vendor key; the result stays null when the key is missing, so the read is
            // repeated on the next call.
            mRawSensorInfo = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_RAW_SENSOR_INFO);
        }
        return mRawSensorInfo;
    }

    public Integer getRequestMaxNumInputStreams() {
        if (mRequestMaxNumInputStreams == null) {
            mRequestMaxNumInputStreams = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS);
        }
        return mRequestMaxNumInputStreams;
    }

    public Integer getRequestMaxNumOutputProc() {
        if (mRequestMaxNumOutputProc == null) {
            mRequestMaxNumOutputProc = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
        }
        return mRequestMaxNumOutputProc;
    }

    public Integer getRequestMaxNumOutputProcStalling() {
        if (mRequestMaxNumOutputProcStalling == null) {
            mRequestMaxNumOutputProcStalling = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);
        }
        return mRequestMaxNumOutputProcStalling;
    }

    public Integer getRequestMaxNumOutputRaw() {
        if (mRequestMaxNumOutputRaw == null) {
            mRequestMaxNumOutputRaw = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);
        }
        return mRequestMaxNumOutputRaw;
    }

    public Boolean getRequestPartialResultAvailable() {
        if (mRequestPartialResultAvailable == null) {
            // Partial results count as available only when the reported count is above one. For
            // example, a count of 3 gives true and a count of 1 gives false. The derived Boolean
            // is cached separately from the count.
            mRequestPartialResultAvailable = getRequestPartialResultCount() > 1;
        }
        return mRequestPartialResultAvailable;
    }

    public Integer getRequestPartialResultCount() {
        if (mRequestPartialResultCount == null) {
            mRequestPartialResultCount = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
        }
        return mRequestPartialResultCount;
    }

    public Byte getRequestPipelineMaxDepth() {
        if (mRequestPipelineMaxDepth == null) {
            // The type is Byte, matching the type of the characteristic key.
            mRequestPipelineMaxDepth = mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH);
        }
        return mRequestPipelineMaxDepth;
    }

    public List<Size> getJpegAvailableThumbnailSizes() {
        if (mJpegAvailableThumbnailSizes == null) {
            // The vendor thumbnail sizes take priority over the standard key, which is consulted
            // only when the vendor lookup returns null. If both are missing the result is an empty
            // list, which is cached. Whichever array is found goes through the same sort, so
            // callers see the same ordering from either source.
            Size[] sizes = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
            if (sizes == null) {
                sizes = mCameraCharacteristics.get(
                        CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
                if (sizes == null) {
                    mJpegAvailableThumbnailSizes = Collections.emptyList();
                } else {
                    mJpegAvailableThumbnailSizes = Arrays.asList(
                            ArrayUtils.sortSizeArray(sizes, 0));
                }
            } else {
                mJpegAvailableThumbnailSizes = Arrays.asList(ArrayUtils.sortSizeArray(sizes, 0));
            }
        }
        return mJpegAvailableThumbnailSizes;
    }

    public byte[] getSamsungLogicalMultiCameraDualCalibration() {
        if (mSamsungLogicalMultiCameraDualCalibration == null) {
            // The raw bytes are returned as the characteristics supply them, without being copied
            // or checked, and a missing key leaves the field null, so the read runs again on each
            // call.
            mSamsungLogicalMultiCameraDualCalibration = SemCameraCharacteristics.get(
                    mCameraCharacteristics,
                    SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
        }
        return mSamsungLogicalMultiCameraDualCalibration;
    }

    public String getSamsungLogicalMultiCameraMainPhysicalId() {
        if (mSamsungLogicalMultiCameraMainPhysicalId == null) {
            // Read through a vendor key; a null result is not cached, so every call reads again
            // until a value is present.
            mSamsungLogicalMultiCameraMainPhysicalId = SemCameraCharacteristics.get(
                    mCameraCharacteristics,
                    SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID);
        }
        return mSamsungLogicalMultiCameraMainPhysicalId;
    }
}
