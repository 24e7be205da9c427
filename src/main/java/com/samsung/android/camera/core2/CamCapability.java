/*
 * Wraps one camera's static characteristics and answers capability queries about it. The
 * constructor reads the camera's characteristics and, for a logical multi-camera, those of each
 * physical camera. It then builds the Capability, FeatureCapability, ControlCapability,
 * ScalerCapability, SensorCapability, LensCapability and DepthCapability helpers, handing the same
 * physical-camera map to the last five. Most public getters forward straight to one helper. A few
 * do more: they cache vendor-key lookups on first use, or choose between full and crop sizes based
 * on a stream type and fall back to the general value.
 */
package com.samsung.android.camera.core2;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.camera.core2.capability.Capability;
import com.samsung.android.camera.core2.capability.ControlCapability;
import com.samsung.android.camera.core2.capability.DepthCapability;
import com.samsung.android.camera.core2.capability.DumpUtils;
import com.samsung.android.camera.core2.capability.FeatureCapability;
import com.samsung.android.camera.core2.capability.LensCapability;
import com.samsung.android.camera.core2.capability.ScalerCapability;
import com.samsung.android.camera.core2.capability.SensorCapability;
import com.samsung.android.camera.core2.container.HighSpeedVideoStreamConfig;
import com.samsung.android.camera.core2.container.SsmCapability;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CamCapability implements PublicMetadata {
    /**
     * Log tag that carries the camera ID as a suffix, so log lines from several open cameras can
     * be told apart.
     */
    private final CLog.Tag TAG;
    private final String mCameraId;
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Physical camera IDs reported by the logical camera's characteristics; the getter returns
     * this same Set object.
     */
    private final Set<String> mPhysicalCameraIds;
    /**
     * Filled in the constructor with one entry per physical ID, but only when the camera is a
     * logical multi-camera; otherwise it stays empty. The same map instance is shared with five
     * capability helpers.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap = new ConcurrentHashMap<>();
    /**
     * Dual-calibration bytes read from the camera with ID "23"; stays null unless the
     * constructor's conditions hold and the read succeeds.
     */
    private byte[] mSamsung23LogicalMultiCameraDualCalibration = null;
    /**
     * Lazy cache; null means not yet computed, after which it holds the result of the
     * capability-array lookup.
     */
    private Boolean mCapabilityLogicalMultiCamera = null;
    /**
     * Lazy cache of the sensor-name key for this camera; set to an empty array when the key is
     * absent, so null only means not yet read.
     */
    private String[] mSamsungSensorInfoSensorName = null;
    /**
     * Physical or camera ID to sensor name, built once on the first name lookup and never rebuilt.
     */
    private Map<String, String> mSamsungSensorInfoSensorNameMap = null;
    /**
     * Lazy cache of REQUEST_AVAILABLE_CAPABILITIES; an empty array stands for an absent key.
     */
    private int[] mRequestAvailableCapabilities = null;

    /**
     * Helpers built from the logical characteristics; all seven are assigned in the constructor,
     * and every forwarding getter depends on them being non-null.
     */
    private Capability mCapability;
    private FeatureCapability mFeatureCapability;
    private ControlCapability mControlCapability;
    private ScalerCapability mScalerCapability;
    private SensorCapability mSensorCapability;
    private LensCapability mLensCapability;
    private DepthCapability mDepthCapability;

    /**
     * Throws CamAccessException if the camera service denies access or the camera cannot be
     * reached, so no half-built instance escapes. The order of steps matters. The characteristics
     * must be loaded before getCapabilityLogicalMultiCamera reads them. The physical map must be
     * filled before the helpers receive it. The dual-calibration check comes last because it reads
     * feature flags through mFeatureCapability.
     */
    public CamCapability(CameraManager cameraManager, String cameraId) throws CamAccessException {
        // Built before the null checks, so a null cameraId still yields a tag; the checks below
        // then reject it.
        TAG = new CLog.Tag(CamCapability.class.getSimpleName() + "-" + cameraId);

        CLog.i(TAG, "CamCapability ID : " + cameraId);

        // ConditionChecker validates both arguments before any camera call is made.
        ConditionChecker.checkNotNull(cameraManager, "cameraManager");
        ConditionChecker.checkNotNull(cameraId, "cameraId");

        mCameraId = cameraId;
        try {
            mCameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Read once here and reused by the physical loop, the sensor-name map and
            // getPhysicalCameraIds.
            mPhysicalCameraIds = mCameraCharacteristics.getPhysicalCameraIds();

            // This first call also primes the mCapabilityLogicalMultiCamera and
            // mRequestAvailableCapabilities caches, which later calls reuse.
            if (getCapabilityLogicalMultiCamera()) {
                for (String physicalId : mPhysicalCameraIds) {
                    // Each physical camera's characteristics are fetched separately from the
                    // camera manager; an access failure here aborts the whole constructor through
                    // the catch blocks below.
                    CameraCharacteristics physicalCameraCharacteristic = cameraManager.getCameraCharacteristics(physicalId);
                    mPhysicalCameraCharacteristicsMap.put(physicalId, physicalCameraCharacteristic);
                }
            }

            mCapability = new Capability(mCameraCharacteristics);
            mFeatureCapability = new FeatureCapability(mCameraCharacteristics);
            // ControlCapability and the next four helpers get the physical map so their
            // per-physical-ID overloads can look up physical characteristics; Capability and
            // FeatureCapability see only the logical characteristics.
            mControlCapability = new ControlCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mScalerCapability = new ScalerCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mSensorCapability = new SensorCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mLensCapability = new LensCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mDepthCapability = new DepthCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }

        // The camera "23" data is only fetched for a logical multi-camera that reports dual zoom
        // and does not report bokeh; in every other case
        // mSamsung23LogicalMultiCameraDualCalibration stays null.
        if (getCapabilityLogicalMultiCamera() && getSamsungFeatureDualZoomAvailable() &&
                !getSamsungFeatureBokehAvailable()) {
            // Get the dual calibration data of camera '23'; failures are ignored
            try {
                // Any exception, including a missing camera ID or an absent key, is swallowed, so
                // construction still succeeds and the field simply remains null.
                mSamsung23LogicalMultiCameraDualCalibration = SemCameraCharacteristics.get(
                        cameraManager.getCameraCharacteristics("23"), SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
            } catch(Exception e) {
            }

            // Logs only the byte count as confirmation that the data was found.
            if (mSamsung23LogicalMultiCameraDualCalibration != null) {
                CLog.i(TAG, "23LogicalMultiCal %s %d", mCameraId, mSamsung23LogicalMultiCameraDualCalibration.length);
            }
        }
    }

    /**
     * Static bridge that passes the numeric ID and characteristics to DumpUtils.
     */
    private static void dumpCameraCharacteristics(int cameraID, CameraCharacteristics cameraCharacteristics) {
        DumpUtils.dumpCameraCharacteristics(cameraID, cameraCharacteristics);
    }

    public void dumpCameraCharacteristics() {
        // Integer.parseInt requires mCameraId to be a plain decimal string; any other ID makes
        // this throw NumberFormatException.
        dumpCameraCharacteristics(Integer.parseInt(mCameraId), mCameraCharacteristics);
    }

    /**
     * Session key names come from the Capability helper built on the logical characteristics.
     */
    public List<String> getAvailableSamsungSessionKeyNames() {
        return mCapability.getAvailableSamsungSessionKeyNames();
    }

    public String getCameraId() {
        // Logged at verbose level on every call.
        CLog.v(TAG, "getCameraId : " + mCameraId);
        return mCameraId;
    }

    /**
     * Computed on first call from the cached capability array and reused afterwards. When the
     * characteristics lack REQUEST_AVAILABLE_CAPABILITIES, that array is empty and the result is
     * false, so callers never see null from here.
     */
    public Boolean getCapabilityLogicalMultiCamera() {
        if (mCapabilityLogicalMultiCamera == null) {
            mCapabilityLogicalMultiCamera = ArrayUtils.contains(getRequestAvailableCapabilities(),
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
        }
        return mCapabilityLogicalMultiCamera;
    }

    /**
     * The control getters from here on forward unchanged to ControlCapability, which was built
     * with both the logical characteristics and the physical map.
     */
    public int[] getControlAeAvailableAntibandingModes() {
        return mControlCapability.getControlAeAvailableAntibandingModes();
    }

    public List<Range<Integer>> getControlAeAvailableTargetFpsRanges() {
        return mControlCapability.getControlAeAvailableTargetFpsRanges();
    }

    public Range<Integer> getControlAeCompensationRange() {
        return mControlCapability.getControlAeCompensationRange();
    }

    public Rational getControlAeCompensationStep() {
        return mControlCapability.getControlAeCompensationStep();
    }

    /**
     * Overload that hands the physical camera ID to ControlCapability, which was given the
     * physical map for such lookups.
     */
    public Rational getControlAeCompensationStep(String physicalCameraId) {
        return mControlCapability.getControlAeCompensationStep(physicalCameraId);
    }

    /**
     * Unlike the Rational getters above, this returns a primitive int produced by
     * ControlCapability.
     */
    public int getControlAeCompensationStepReciprocal() {
        return mControlCapability.getControlAeCompensationStepReciprocal();
    }

    public Boolean getControlAeLockAvailable() {
        return mControlCapability.getControlAeLockAvailable();
    }

    public int[] getControlAvailableModes() {
        return mControlCapability.getControlAvailableModes();
    }

    public int[] getControlAvailableSceneModes() {
        return mControlCapability.getControlAvailableSceneModes();
    }

    public int[] getControlAvailableVideoStabilizationModes() {
        return mControlCapability.getControlAvailableVideoStabilizationModes();
    }

    public Boolean getControlAwbLockAvailable() {
        return mControlCapability.getControlAwbLockAvailable();
    }

    public Integer getControlMaxRegionsAe() {
        return mControlCapability.getControlMaxRegionsAe();
    }

    public Integer getControlMaxRegionsAf() {
        return mControlCapability.getControlMaxRegionsAf();
    }

    public Integer getControlMaxRegionsAwb() {
        return mControlCapability.getControlMaxRegionsAwb();
    }

    /**
     * Depth queries go to DepthCapability.
     */
    public Boolean getDepthDepthIsExclusive() {
        return mDepthCapability.getDepthDepthIsExclusive();
    }

    /**
     * Flash, hardware level, noise reduction, reprocess, raw and request limits come from the
     * Capability helper, which holds only the logical characteristics.
     */
    public Boolean getFlashInfoAvailable() {
        return mCapability.getFlashInfoAvailable();
    }

    public Integer getInfoSupportedHardwareLevel() {
        return mCapability.getInfoSupportedHardwareLevel();
    }

    /**
     * The lens getters forward to LensCapability; overloads that take a physical camera ID pass it
     * through unchanged.
     */
    public Integer getLensFacing() {
        return mLensCapability.getLensFacing();
    }

    public float[] getLensInfoAvailableApertures() {
        return mLensCapability.getLensInfoAvailableApertures();
    }

    public float[] getLensInfoAvailableApertures(String physicalCameraId) {
        return mLensCapability.getLensInfoAvailableApertures(physicalCameraId);
    }

    public float[] getLensInfoAvailableFocalLengths() {
        return mLensCapability.getLensInfoAvailableFocalLengths();
    }

    public int[] getLensInfoAvailableOpticalStabilization() {
        return mLensCapability.getLensInfoAvailableOpticalStabilization();
    }

    public Float getLensInfoMinimumFocusDistance() {
        return mLensCapability.getLensInfoMinimumFocusDistance();
    }

    public Boolean getLensInfoVariableLensApertureAvailable() {
        return mLensCapability.getLensInfoVariableLensApertureAvailable();
    }

    public float[] getLensPoseRotation() {
        return mLensCapability.getLensPoseRotation();
    }

    public float[] getLensPoseTranslation() {
        return mLensCapability.getLensPoseTranslation();
    }

    public int[] getNoiseReductionAvailableNoiseReductionModes() {
        return mCapability.getNoiseReductionAvailableNoiseReductionModes();
    }

    /**
     * Returns the Set captured in the constructor, after a verbose log line; no copy is made here.
     */
    public Set<String> getPhysicalCameraIds() {
        CLog.v(TAG, "getPhysicalCameraIds : " + mPhysicalCameraIds);
        return mPhysicalCameraIds;
    }

    public Integer getReprocessMaxCaptureStall() {
        return mCapability.getReprocessMaxCaptureStall();
    }

    public List<Size> getRawPictureSizes() {
        return mCapability.getRawPictureSizes();
    }

    public int[] getRawSensorInfo() {
        return mCapability.getRawSensorInfo();
    }

    /**
     * On first call, reads the key and substitutes an empty array when it is absent, then caches
     * the result. Every later call returns the same array object, so a caller that writes into it
     * changes what getCapabilityLogicalMultiCamera sees only if that flag has not yet been cached.
     */
    public int[] getRequestAvailableCapabilities() {
        if (mRequestAvailableCapabilities == null) {
            // Optional.ofNullable(...).orElse(new int[0]) replaces a null lookup with an empty
            // array; the empty array is allocated even when the key is present.
            mRequestAvailableCapabilities = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)).orElse(new int[0]);
        }
        return mRequestAvailableCapabilities;
    }

    public Integer getRequestMaxNumInputStreams() {
        return mCapability.getRequestMaxNumInputStreams();
    }

    public Integer getRequestMaxNumOutputProc() {
        return mCapability.getRequestMaxNumOutputProc();
    }

    public Integer getRequestMaxNumOutputProcStalling() {
        return mCapability.getRequestMaxNumOutputProcStalling();
    }

    public Integer getRequestMaxNumOutputRaw() {
        return mCapability.getRequestMaxNumOutputRaw();
    }

    public Boolean getRequestPartialResultAvailable() {
        return mCapability.getRequestPartialResultAvailable();
    }

    public Integer getRequestPartialResultCount() {
        return mCapability.getRequestPartialResultCount();
    }

    public Byte getRequestPipelineMaxDepth() {
        return mCapability.getRequestPipelineMaxDepth();
    }

    /**
     * AE and AF mode lists, and the vendor control values that follow, also come from
     * ControlCapability.
     */
    public int[] getControlAeAvailableModes() {
        return mControlCapability.getControlAeAvailableModes();
    }

    public int[] getControlAfAvailableModes() {
        return mControlCapability.getControlAfAvailableModes();
    }

    public int[] getSamsungControlAvailableBurstShotFps() {
        return mControlCapability.getSamsungControlAvailableBurstShotFps();
    }

    /**
     * Returns a primitive int, unlike the array getter above it.
     */
    public int getSamsungControlMaxBurstShotFps() {
        return mControlCapability.getSamsungControlMaxBurstShotFps();
    }

    public int[] getControlAvailableEffects() {
        return mControlCapability.getControlAvailableEffects();
    }

    public int[] getControlAwbAvailableModes() {
        return mControlCapability.getControlAwbAvailableModes();
    }

    public Range<Integer> getSamsungControlColorTemperatureRange() {
        return mControlCapability.getSamsungControlColorTemperatureRange();
    }

    public List<Range<Integer>> getSamsungControlEffectAeAvailableTargetFpsRanges() {
        return mControlCapability.getSamsungControlEffectAeAvailableTargetFpsRanges();
    }

    public int[] getSamsungControlLensDistortionCorrectionAvailableModes() {
        return mControlCapability.getSamsungControlLensDistortionCorrectionAvailableModes();
    }

    public Boolean getSamsungControlLiveHdrAvailable() {
        return mControlCapability.getSamsungControlLiveHdrAvailable();
    }

    public int[] getSamsungControlLiveHdrAvailableModes() {
        return mControlCapability.getSamsungControlLiveHdrAvailableModes();
    }

    public float[] getSamsungControlLlHdrEvCompensationList() {
        return mControlCapability.getSamsungControlLlHdrEvCompensationList();
    }

    public int[] getSamsungControlMeteringAvailableModes() {
        return mControlCapability.getSamsungControlMeteringAvailableModes();
    }

    public float[] getSamsungControlMfHdrEvCompensationList() {
        return mControlCapability.getSamsungControlMfHdrEvCompensationList();
    }

    public int[] getSamsungControlMultiAfAvailableModes() {
        return mControlCapability.getSamsungControlMultiAfAvailableModes();
    }

    public Boolean getSamsungControlPafAvailable() {
        return mControlCapability.getSamsungControlPafAvailable();
    }

    /**
     * Returns SsmCapability container objects built by ControlCapability.
     */
    public List<SsmCapability> getSamsungControlSsmRecordableImageCount() {
        return mControlCapability.getSamsungControlSsmRecordableImageCount();
    }

    public Range<Integer> getSamsungControlWbLevelRange() {
        return mControlCapability.getSamsungControlWbLevelRange();
    }

    /**
     * The format argument is passed through untouched; the physical-ID overload below adds a
     * camera ID.
     */
    public List<Size> getSamsungDepthAvailableDepthSizes(int format) {
        return mDepthCapability.getSamsungDepthAvailableDepthSizes(format);
    }

    public List<Size> getSamsungDepthAvailableDepthSizes(String physicalCameraId, int format) {
        return mDepthCapability.getSamsungDepthAvailableDepthSizes(physicalCameraId, format);
    }

    /**
     * Calibration bytes for a given physical camera; the no-argument overload asks for the logical
     * camera's value.
     */
    public byte[] getSamsungDepthCalibration(String physicalCameraId) {
        return mDepthCapability.getSamsungDepthCalibration(physicalCameraId);
    }

    public byte[] getSamsungDepthCalibration() {
        return mDepthCapability.getSamsungDepthCalibration();
    }

    /**
     * The feature-flag getters from here to getSamsungFeature3aExtraInfoAvailable all forward to
     * FeatureCapability and return boxed Booleans. Several of them also drive logic in this class:
     * dual zoom and bokeh in the constructor, sensor crop and dynamic FOV in the streamType
     * overloads.
     */
    public Boolean getSamsungFeatureAePriorityModeAvailable() {
        return mFeatureCapability.getSamsungFeatureAePriorityModeAvailable();
    }

    public Boolean getSamsungFeatureBeautyFaceAvailable() {
        return mFeatureCapability.getSamsungFeatureBeautyFaceAvailable();
    }

    public Boolean getSamsungFeatureBodyBeautyAvailable() {
        return mFeatureCapability.getSamsungFeatureBodyBeautyAvailable();
    }

    /**
     * Read by the constructor; a true value here skips fetching the camera "23" calibration.
     */
    public Boolean getSamsungFeatureBokehAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehAvailable();
    }

    public Boolean getSamsungFeatureBokehSpecialEffectAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehSpecialEffectAvailable();
    }

    /**
     * Read by the constructor as one of the three conditions for fetching the camera "23"
     * calibration.
     */
    public Boolean getSamsungFeatureDualZoomAvailable() {
        return mFeatureCapability.getSamsungFeatureDualZoomAvailable();
    }

    public Boolean getSamsungFeatureDynamicFovAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicFovAvailable();
    }

    public Boolean getSamsungFeatureDynamicShotDeviceInfoAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable();
    }

    public Boolean getSamsungFeatureDynamicShotInfoAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicShotInfoAvailable();
    }

    public Boolean getSamsungFeatureDynamicViewingAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicViewingAvailable();
    }

    public Boolean getSamsungFeatureFaceUnlockPreOpenAvailable() {
        return mFeatureCapability.getSamsungFeatureFaceUnlockPreOpenAvailable();
    }

    public Boolean getSamsungFeatureFoldable() {
        return mFeatureCapability.getSamsungFeatureFoldable();
    }

    public Boolean getSamsungFeatureFrcSsmAvailable() {
        return mFeatureCapability.getSamsungFeatureFrcSsmAvailable();
    }

    public Boolean getSamsungFeatureHDR10RecordingAvailable() {
        return mFeatureCapability.getSamsungFeatureHDR10RecordingAvailable();
    }

    public Boolean getSamsungFeatureLensSuggestionAvailable() {
        return mFeatureCapability.getSamsungFeatureLensSuggestionAvailable();
    }

    public Boolean getSamsungFeatureSupportLiteNightInAutoMode() {
        return mFeatureCapability.getSamsungFeatureSupportLiteNightInAutoMode();
    }

    public Boolean getSamsungFeatureMaxRawSizeOnly() {
        return mFeatureCapability.getSamsungFeatureMaxRawSizeOnly();
    }

    public Boolean getSamsungFeatureNeedRecordPreAlloc() {
        return mFeatureCapability.getSamsungFeatureNeedRecordPreAlloc();
    }

    public Boolean getSamsungFeatureNoPreviewVideoSnap() {
        return mFeatureCapability.getSamsungFeatureNoPreviewVideoSnap();
    }

    public Boolean getSamsungFeaturePersonalPreset() {
        return mFeatureCapability.getSamsungFeaturePersonalPreset();
    }

    public Boolean getSamsungFeaturePhotoPreviewVdis() {
        return mFeatureCapability.getSamsungFeaturePhotoPreviewVdis();
    }

    public Boolean getSamsungFeatureSecondPictureConfigAvailable() {
        return mFeatureCapability.getSamsungFeatureSecondPictureConfigAvailable();
    }

    public Boolean getSamsungFeatureSceneDetectInHal() {
        return mFeatureCapability.getSamsungFeatureSceneDetectInHal();
    }

    /**
     * Together with getSamsungFeatureDynamicFovAvailable, this decides whether the streamType
     * overloads consult the full or crop tables at all.
     */
    public Boolean getSamsungFeatureSensorCropAvailable() {
        return mFeatureCapability.getSamsungFeatureSensorCropAvailable();
    }

    public Boolean getSamsungFeatureShutterNotificationAvailable() {
        return mFeatureCapability.getSamsungFeatureShutterNotificationAvailable();
    }

    public Boolean getSamsungFeatureShutterNotiTimestampAvailable() {
        return mFeatureCapability.getSamsungFeatureShutterNotiTimestampAvailable();
    }

    public Boolean getSamsungFeatureSingleCamSupportMultiRawStream() {
        return mFeatureCapability.getSamsungFeatureSingleCamSupportMultiRawStream();
    }

    public Boolean getSamsungFeatureSubPreviewCbAvailable() {
        return mFeatureCapability.getSamsungFeatureSubPreviewCbAvailable();
    }

    public Boolean getSamsungFeatureSmoothZoomAvailable() {
        return mFeatureCapability.getSamsungFeatureSmoothZoomAvailable();
    }

    public Boolean getSamsungFeatureStpSecondPictureAvailable() {
        return mFeatureCapability.getSamsungFeatureStpSecondPictureAvailable();
    }

    public Boolean getSamsungFeatureStpSupportPartialCapture() {
        return mFeatureCapability.getSamsungFeatureStpSupportPartialCapture();
    }

    public Boolean getSamsungFeatureStpSupportYuvCaptureOnly() {
        return mFeatureCapability.getSamsungFeatureStpSupportYuvCaptureOnly();
    }

    public Boolean getSamsungFeatureSuperNightPPPAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperNightPPPAvailable();
    }

    public Boolean getSamsungFeatureSuperNightShotAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperNightShotAvailable();
    }

    public Boolean getSamsungFeatureSuperSlowMotionAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionAvailable();
    }

    public Boolean getSamsungFeatureSuperSlowMotionGmcAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionGmcAvailable();
    }

    public Boolean getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode();
    }

    public Boolean getSamsungFeatureSwSuperVideoStabilizationAvailable() {
        return mFeatureCapability.getSamsungFeatureSwSuperVideoStabilizationAvailable();
    }

    public Boolean getSamsungFeatureVideoBeautyFaceAvailable() {
        return mFeatureCapability.getSamsungFeatureVideoBeautyFaceAvailable();
    }

    public Boolean getSamsungFeatureVideoBeautySnapNotSupport() {
        return mFeatureCapability.getSamsungFeatureVideoBeautySnapNotSupport();
    }

    public Boolean getSamsungFeatureVideoBokehAvailable() {
        return mFeatureCapability.getSamsungFeatureVideoBokehAvailable();
    }

    public Boolean getSamsungFeatureVideoPreviewCb() {
        return mFeatureCapability.getSamsungFeatureVideoPreviewCb();
    }

    public Boolean getSamsungFeatureZoomInOutPhotoAvailable() {
        return mFeatureCapability.getSamsungFeatureZoomInOutPhotoAvailable();
    }

    public Boolean getSamsungFeatureZoomLockAvailable() {
        return mFeatureCapability.getSamsungFeatureZoomLockAvailable();
    }

    public Boolean getSamsungFeature3aExtraInfoAvailable() {
        return mFeatureCapability.getSamsungFeature3aExtraInfoAvailable();
    }

    /**
     * Thumbnail sizes come from Capability, while getSamsungScalerAvailableThumbnailSizes further
     * down asks ScalerCapability.
     */
    public List<Size> getJpegAvailableThumbnailSizes() {
        return mCapability.getJpegAvailableThumbnailSizes();
    }

    public int[] getSamsungLensInfoAvailableOpticalStabilizationOperationModes() {
        return mLensCapability.getSamsungLensInfoAvailableOpticalStabilizationOperationModes();
    }

    /**
     * The image ratio is handed to LensCapability, which computes the angle; the vertical variant
     * below works the same way.
     */
    public float getSamsungLensInfoHorizontalViewAngle(float imageRatio) {
        return mLensCapability.getSamsungLensInfoHorizontalViewAngle(imageRatio);
    }

    public float getSamsungLensInfoVerticalViewAngle(float imageRatio) {
        return mLensCapability.getSamsungLensInfoVerticalViewAngle(imageRatio);
    }

    public float getSamsungLensInfoFoV() {
        return mLensCapability.getSamsungLensInfoFoV();
    }

    public float getSamsungLensInfoFoV(String physicalCameraId) {
        return mLensCapability.getSamsungLensInfoFoV(physicalCameraId);
    }

    /**
     * This camera's own dual-calibration value from Capability, as distinct from the camera "23"
     * value below.
     */
    public byte[] getSamsungLogicalMultiCameraDualCalibration() {
        return mCapability.getSamsungLogicalMultiCameraDualCalibration();
    }

    /**
     * Returns what the constructor read from camera "23", or null when the conditions were not met
     * or the read failed.
     */
    public byte[] getSamsung23LogicalMultiCameraDualCalibration() {
        return mSamsung23LogicalMultiCameraDualCalibration;
    }

    public String getSamsungLogicalMultiCameraMainPhysicalId() {
        return mCapability.getSamsungLogicalMultiCameraMainPhysicalId();
    }

    /**
     * Scaler queries from here forward to ScalerCapability, except for the two streamType
     * overloads, which choose between tables first.
     */
    public List<HighSpeedVideoStreamConfig> getSamsungScalerAvailableHighSpeedVideoConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableHighSpeedVideoConfigurations();
    }

    public Float getScalerAvailableMaxDigitalZoom() {
        return mScalerCapability.getScalerAvailableMaxDigitalZoom();
    }

    public float[] getSamsungScalerAvailableMaxDigitalZoomList() {
        return mScalerCapability.getSamsungScalerAvailableMaxDigitalZoomList();
    }

    public Float getSamsungScalerAvailableMinDigitalZoom() {
        return mScalerCapability.getSamsungScalerAvailableMinDigitalZoom();
    }

    public float[] getSamsungScalerAvailableMinDigitalZoomList() {
        return mScalerCapability.getSamsungScalerAvailableMinDigitalZoomList();
    }

    /**
     * The four private size getters below exist only to feed the streamType overloads of the JPEG
     * and preview size queries.
     */
    private List<Size> getSamsungScalerAvailableCropJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableCropJpegPictureSizes();
    }

    private List<Size> getSamsungScalerAvailableCropPreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailableCropPreviewSizes();
    }

    private List<Size> getSamsungScalerAvailableFullJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableFullJpegPictureSizes();
    }

    private List<Size> getSamsungScalerAvailableFullPreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailableFullPreviewSizes();
    }

    /**
     * Chooses a table only when sensor crop or dynamic FOV is reported: stream type 0 selects the
     * full list and 1 selects the crop list. Objects.equals treats a null streamType as matching
     * neither. For example, if streamType is 1 and the crop list is empty, the empty list is
     * discarded and the general list is returned instead.
     */
    public List<Size> getSamsungScalerAvailableJpegPictureSizes(Integer streamType) {
        List<Size> jpegPictureSizeList = null;
        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            if (Objects.equals(streamType, 0)) {
                jpegPictureSizeList = getSamsungScalerAvailableFullJpegPictureSizes();
            } else if (Objects.equals(streamType, 1)) {
                jpegPictureSizeList = getSamsungScalerAvailableCropJpegPictureSizes();
            }
        }

        // Also reached when neither feature flag is set or streamType is any value other than 0 or
        // 1, so the method never hands back the null it starts with, unless the general list is
        // null itself.
        if (jpegPictureSizeList == null || jpegPictureSizeList.isEmpty()) {
            /* FALLBACK if the requested streamType list has no size or streamType is not given */
            jpegPictureSizeList = getSamsungScalerAvailableJpegPictureSizes();
        }

        return jpegPictureSizeList;
    }

    public List<Size> getSamsungScalerAvailableJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableJpegPictureSizes();
    }

    /**
     * Same selection and fallback rules as the JPEG variant, applied to preview sizes: 0 selects
     * full, 1 selects crop, and a null or empty result falls back.
     */
    public List<Size> getSamsungScalerAvailablePreviewSizes(Integer streamType) {
        List<Size> previewSizeList = null;
        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            if (Objects.equals(streamType, 0)) {
                previewSizeList = getSamsungScalerAvailableFullPreviewSizes();
            } else if (Objects.equals(streamType, 1)) {
                previewSizeList = getSamsungScalerAvailableCropPreviewSizes();
            }
        }

        if (previewSizeList == null || previewSizeList.isEmpty()) {
            /* FALLBACK if the requested streamType list has no size or streamType is not given */
            previewSizeList = getSamsungScalerAvailablePreviewSizes();
        }

        return previewSizeList;
    }

    /**
     * The general preview list that serves as the fallback for the overload above.
     */
    public List<Size> getSamsungScalerAvailablePreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailablePreviewSizes();
    }

    public List<SuperNightRawStreamConfig> getSamsungScalerAvailableSuperNightRawStreamConfigs() {
        return mScalerCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs();
    }

    /**
     * Unlike the other streamType methods, this passes the physical ID and streamType to
     * ScalerCapability without any local fallback.
     */
    public List<Size> getSamsungScalerAvailableTetraFirstJpegPictureSizes(String physicalCameraId, Integer streamType) {
        return mScalerCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(physicalCameraId, streamType);
    }

    public List<Size> getSamsungScalerAvailableThumbnailSizes() {
        return mScalerCapability.getSamsungScalerAvailableThumbnailSizes();
    }

    public List<VideoStreamConfig> getSamsungScalerAvailableVideoConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableVideoConfigurations();
    }

    public List<VideoStreamConfig> getSamsungScalerAvailableVideoBeautyConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableVideoBeautyConfigurations();
    }

    public int[] getSamsungScalerFlipAvailableModes() {
        return mScalerCapability.getSamsungScalerFlipAvailableModes();
    }

    /**
     * Zoom map ratio and flip modes come from ScalerCapability, as the zoom getters above do.
     */
    public Float getSamsungScalerZoomMapRatio() {
        return mScalerCapability.getSamsungScalerZoomMapRatio();
    }

    /**
     * Sensor queries from here forward to SensorCapability, apart from getSensorInfoPhysicalSize.
     */
    public BlackLevelPattern getSamsungSensorBlackLevelPattern() {
        return mSensorCapability.getSamsungSensorBlackLevelPattern();
    }

    /**
     * The two private active-array getters feed only getSensorInfoActiveArraySize(Integer).
     */
    private Rect getSamsungSensorInfoCropActiveArraySize() {
        return mSensorCapability.getSamsungSensorInfoCropActiveArraySize();
    }

    private Rect getSamsungSensorInfoFullActiveArraySize() {
        return mSensorCapability.getSamsungSensorInfoFullActiveArraySize();
    }

    /**
     * Private array form of the sensor-name key, read from the logical characteristics. It is
     * cached as an empty array when absent, so the caller only has to check the length.
     */
    private String[] getSamsungSensorInfoSensorName() {
        if (mSamsungSensorInfoSensorName == null) {
            mSamsungSensorInfoSensorName = Optional.ofNullable(SemCameraCharacteristics
                    .get(mCameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME)).orElse(new String[0]);
        }
        return mSamsungSensorInfoSensorName;
    }

    /**
     * Builds the name map on first call, then looks names up in it. For a logical multi-camera the
     * map is keyed by physical IDs; otherwise it holds a single entry keyed by this camera's ID.
     * For example, with physical IDs "2" and "3" where only "2" reports a name, the map is {"2":
     * name}, and querying "3" or the logical ID returns null.
     */
    public String getSamsungSensorInfoSensorName(String deviceId) {

        if (mSamsungSensorInfoSensorNameMap == null) {
            Map<String, String> samsungSensorInfoSensorNameMapTemp = new HashMap<>();
            if (getCapabilityLogicalMultiCamera()) {
                for (String physicalId : mPhysicalCameraIds) {
                    // Each physical ID has an entry in mPhysicalCameraCharacteristicsMap because
                    // the constructor fills it under the same logical-multi-camera condition.
                    String[] sensorName = SemCameraCharacteristics
                            .get(mPhysicalCameraCharacteristicsMap.get(physicalId), SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME);
                    // Only the first element of a non-empty name array is kept; a physical camera
                    // with a null or empty array gets no entry.
                    if ((sensorName != null) && (sensorName.length > 0)) {
                        samsungSensorInfoSensorNameMapTemp.put(physicalId, sensorName[0]);
                    }
                }
            } else {
                String[] sensorNames = getSamsungSensorInfoSensorName();
                if ((sensorNames.length > 0)) {
                    samsungSensorInfoSensorNameMapTemp.put(mCameraId, sensorNames[0]);
                }
            }
            // The map is assigned only after it is fully built, so a lookup never sees a partly
            // filled map through this field.
            mSamsungSensorInfoSensorNameMap = samsungSensorInfoSensorNameMapTemp;
        }

        return mSamsungSensorInfoSensorNameMap.get(deviceId);
    }

    /**
     * Output, input and high-speed size queries forward to ScalerCapability with the format, size
     * or FPS range unchanged.
     */
    public List<Size> getScalerAvailableHighResolutionOutputSizes(int format) {
        return mScalerCapability.getScalerAvailableHighResolutionOutputSizes(format);
    }

    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRanges() {
        return mScalerCapability.getScalerAvailableHighSpeedVideoFpsRanges();
    }

    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRangesFor(Size size) {
        return mScalerCapability.getScalerAvailableHighSpeedVideoFpsRangesFor(size);
    }

    public List<Size> getScalerAvailableHighSpeedVideoSizes() {
        return mScalerCapability.getScalerAvailableHighSpeedVideoSizes();
    }

    public List<Size> getScalerAvailableHighSpeedVideoSizesFor(Range<Integer> fpsRange) {
        return mScalerCapability.getScalerAvailableHighSpeedVideoSizesFor(fpsRange);
    }

    public int[] getScalerAvailableInputFormats() {
        return mScalerCapability.getScalerAvailableInputFormats();
    }

    public Size[] getScalerAvailableInputSizes(int format) {
        return mScalerCapability.getScalerAvailableInputSizes(format);
    }

    public int[] getScalerAvailableOutputFormats() {
        return mScalerCapability.getScalerAvailableOutputFormats();
    }

    public List<Size> getScalerAvailableOutputSizes(int format) {
        return mScalerCapability.getScalerAvailableOutputSizes(format);
    }

    /**
     * Generic overload that selects output sizes by consumer class rather than by image format.
     */
    public <T> List<Size> getScalerAvailableOutputSizes(Class<T> klass) {
        return mScalerCapability.getScalerAvailableOutputSizes(klass);
    }

    public Integer getScalerCroppingType() {
        return mScalerCapability.getScalerCroppingType();
    }

    public BlackLevelPattern getSensorBlackLevelPattern() {
        return mSensorCapability.getSensorBlackLevelPattern();
    }

    public ColorSpaceTransform getSensorCalibrationTransform1() {
        return mSensorCapability.getSensorCalibrationTransform1();
    }

    public ColorSpaceTransform getSensorCalibrationTransform2() {
        return mSensorCapability.getSensorCalibrationTransform2();
    }

    public ColorSpaceTransform getSensorColorTransform1() {
        return mSensorCapability.getSensorColorTransform1();
    }

    public ColorSpaceTransform getSensorColorTransform2() {
        return mSensorCapability.getSensorColorTransform2();
    }

    public ColorSpaceTransform getSensorForwardMatrix1() {
        return mSensorCapability.getSensorForwardMatrix1();
    }

    public ColorSpaceTransform getSensorForwardMatrix2() {
        return mSensorCapability.getSensorForwardMatrix2();
    }

    public Rect getSensorInfoActiveArraySize() {
        return mSensorCapability.getSensorInfoActiveArraySize();
    }

    /**
     * Same stream-type choice as the size overloads, but only a null rectangle triggers the
     * fallback, since a Rect has no empty state here. For example, streamType 0 with sensor crop
     * available and a null full-array result returns the standard active array size.
     */
    public Rect getSensorInfoActiveArraySize(Integer streamType) {
        Rect activeArraySize = null;
        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            if (Objects.equals(streamType, 0)) {
                activeArraySize = getSamsungSensorInfoFullActiveArraySize();
            } else if (Objects.equals(streamType, 1)) {
                activeArraySize = getSamsungSensorInfoCropActiveArraySize();
            }
        }

        if (activeArraySize == null) {
            /* FALLBACK if the requested streamType's active array size is null or streamType is not given */
            activeArraySize = getSensorInfoActiveArraySize();
        }
        return activeArraySize;
    }

    public Integer getSensorInfoColorFilterArrangement() {
        return mSensorCapability.getSensorInfoColorFilterArrangement();
    }

    /**
     * Per-physical-camera color filter arrangement, using the physical map held by
     * SensorCapability.
     */
    public Integer getSensorInfoColorFilterArrangement(String physicalCameraId) {
        return mSensorCapability.getSensorInfoColorFilterArrangement(physicalCameraId);
    }

    /**
     * Vendor-key exposure range, beside the standard-key range that follows.
     */
    public Range<Long> getSamsungSensorInfoExposureTimeRange() {
        return mSensorCapability.getSamsungSensorInfoExposureTimeRange();
    }

    public Range<Long> getSensorInfoExposureTimeRange() {
        return mSensorCapability.getSensorInfoExposureTimeRange();
    }

    public Long getSensorInfoMaxFrameDuration() {
        return mSensorCapability.getSensorInfoMaxFrameDuration();
    }

    /**
     * Physical sensor size is answered by LensCapability, not SensorCapability.
     */
    public SizeF getSensorInfoPhysicalSize() {
        return mLensCapability.getSensorInfoPhysicalSize();
    }

    public Integer getSamsungSensorInfoPhysicalType() {
        return mSensorCapability.getSamsungSensorInfoPhysicalType();
    }

    public Size getSensorInfoPixelArraySize() {
        return mSensorCapability.getSensorInfoPixelArraySize();
    }

    public Range<Integer> getSamsungSensorInfoSensitivityRange() {
        return mSensorCapability.getSamsungSensorInfoSensitivityRange();
    }

    public Integer getSensorInfoWhiteLevel() {
        return mSensorCapability.getSensorInfoWhiteLevel();
    }

    /**
     * Vendor-key white level, next to the standard-key getter above.
     */
    public Integer getSamsungSensorInfoWhiteLevel() {
        return mSensorCapability.getSamsungSensorInfoWhiteLevel();
    }

    public Integer getSensorOrientation() {
        return mSensorCapability.getSensorOrientation();
    }

    public Integer getSensorReferenceIlluminant1() {
        return mSensorCapability.getSensorReferenceIlluminant1();
    }

    public Byte getSensorReferenceIlluminant2() {
        return mSensorCapability.getSensorReferenceIlluminant2();
    }

    /**
     * Face-detect modes and the maximum face count also come from SensorCapability.
     */
    public int[] getStatisticsInfoAvailableFaceDetectModes() {
        return mSensorCapability.getStatisticsInfoAvailableFaceDetectModes();
    }

    public Integer getStatisticsInfoMaxFaceCount() {
        return mSensorCapability.getStatisticsInfoMaxFaceCount();
    }
}
