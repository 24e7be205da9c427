/*
 * Answers, for one camera, whether its characteristics list each of a set of vendor features. It
 * reads one integer array from the given CameraCharacteristics and tests it for a feature value.
 * The array is read through SemCameraCharacteristics on first demand, a null result becomes an
 * empty array, and it is kept for the life of the object. Each feature getter loads the array
 * through getSamsungControlAvailableFeatures, stores the membership result in its own Boolean
 * field and returns that field on later calls. If the lookup throws, the getter stores false
 * instead. No call order is needed, because whichever getter runs first loads the array.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

/**
 * Holds one CameraCharacteristics and keeps every answer derived from it. Nothing is ever cleared,
 * so each value reflects the characteristics as they were when it was first read. Each feature
 * getter has the same shape: a null field means not yet computed, and after the first call the
 * field holds true or false.
 */
public class FeatureCapability {
    private static final CLog.Tag TAG = new CLog.Tag(FeatureCapability.class.getSimpleName());

    /**
     * The source of every answer. It is set once in the constructor and read only by the
     * SemCameraCharacteristics.get call in getSamsungControlAvailableFeatures.
     */
    private final CameraCharacteristics mCameraCharacteristics;

    // cached info
    private int[] mSamsungControlAvailableFeatures = null; // SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES
    // Lazy initialized feature list derived from mSamsungControlAvailableFeatures
    private Boolean mSamsungFeatureAePriorityModeAvailable = null;
    /**
     * The boxed Boolean type lets null mean "not yet computed", kept apart from a cached false;
     * every field in this group follows that rule.
     */
    private Boolean mSamsungFeatureBeautyFaceAvailable = null;
    private Boolean mSamsungFeatureBodyBeautyAvailable = null;
    private Boolean mSamsungFeatureBokehAvailable = null;
    private Boolean mSamsungFeatureBokehSpecialEffectAvailable = null;
    private Boolean mSamsungFeatureDualZoomAvailable = null;
    private Boolean mSamsungFeatureDynamicFovAvailable = null;
    private Boolean mSamsungFeatureDynamicShotDeviceInfoAvailable = null;
    private Boolean mSamsungFeatureDynamicShotInfoAvailable = null;
    private Boolean mSamsungFeatureDynamicViewingAvailable = null;
    private Boolean mSamsungFeatureFaceUnlockPreOpenAvailable = null;
    private Boolean mSamsungFeatureFoldable = null;
    private Boolean mSamsungFeatureFrcSsmAvailable = null;
    private Boolean mSamsungFeatureHDR10RecordingAvailable = null;
    private Boolean mSamsungFeatureLensSuggestionAvailable = null;
    private Boolean mSamsungFeatureMaxRawSizeOnly = null;
    private Boolean mSamsungFeatureNeedRecordPreAlloc = null;
    private Boolean mSamsungFeatureNoPreviewVideoSnap = null;
    private Boolean mSamsungFeaturePersonalPreset = null;
    private Boolean mSamsungFeaturePhotoPreviewVdis = null;
    private Boolean mSamsungFeatureSceneDetectInHal = null;
    private Boolean mSamsungFeatureSecondPictureConfigAvailable = null;
    private Boolean mSamsungFeatureSensorCropAvailable = null;
    private Boolean mSamsungFeatureShutterNotificationAvailable = null;
    private Boolean mSamsungFeatureShutterNotiTimestampAvailable = null;
    private Boolean mSamsungFeatureSingleCamSupportMultiRawStream = null;
    private Boolean mSamsungFeatureSmoothZoomAvailable = null;
    private Boolean mSamsungFeatureStpSecondPictureAvailable = null;
    private Boolean mSamsungFeatureStpSupportPartialCapture = null;
    private Boolean mSamsungFeatureStpSupportYuvCaptureOnly = null;
    private Boolean mSamsungFeatureSubPreviewCbAvailable = null;
    private Boolean mSamsungFeatureSuperNightPPPAvailable = null;
    private Boolean mSamsungFeatureSuperNightShotAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionGmcAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = null;
    private Boolean mSamsungFeatureSupportLiteNightInAutoMode = null;
    private Boolean mSamsungFeatureSwSuperVideoStabilization = null;
    private Boolean mSamsungFeatureVideoBeautyFaceAvailable = null;
    private Boolean mSamsungFeatureVideoBokehAvailable = null;
    /**
     * Filled by getSamsungFeatureVideoBeautySnapNotSupport, the getter whose method name does not
     * match its field name, so search by field name to find where it is set.
     */
    private Boolean mSamsungFeatureVideoFunctionNeedYuvSnap = null;
    private Boolean mSamsungFeatureVideoPreviewCb = null;
    private Boolean mSamsungFeatureZoomInOutPhotoAvailable = null;
    private Boolean mSamsungFeatureZoomLockAvailable = null;

    /**
     * Declared apart from the group above but follows the same rule: null until the first call of
     * getSamsungFeature3aExtraInfoAvailable, then true or false for good.
     */
    private Boolean mSamsungFeature3aExtraInfoAvailable = null;

    /**
     * Nothing is queried here; the characteristics are first read when a getter asks, so building
     * an instance costs only the field store even if no feature is ever checked.
     */
    public FeatureCapability(CameraCharacteristics characteristics) {
        mCameraCharacteristics = characteristics;
    }

    /**
     * Returns the raw feature list that every feature getter searches. After the first successful
     * load the same array instance is returned each time, so a caller that writes into it changes
     * what later, not yet cached, feature checks see.
     */
    public int[] getSamsungControlAvailableFeatures() {
        // The list is loaded only while this field is null. If SemCameraCharacteristics.get
        // throws, the assignment never happens, the field stays null and the next call tries
        // again.
        if (mSamsungControlAvailableFeatures == null) {
            // If get returns null, Optional replaces it with a zero-length array, so callers never
            // receive null here and membership tests on it find no value. Example: ten feature
            // getters called in a row trigger one get call when the first one succeeds.
            mSamsungControlAvailableFeatures = Optional.ofNullable(SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES))
                    .orElse(new int[0]);
        }
        // A device reporting no list yields length 0 here, and each feature getter then caches
        // false on its first call.
        return mSamsungControlAvailableFeatures;
    }

    /**
     * The first call may load the whole feature list as a side effect. Later calls only read the
     * cached field and do not touch the characteristics again.
     */
    public Boolean getSamsungFeatureAePriorityModeAvailable() {
        // Null is the only trigger for computing. The try and the catch both assign, so after one
        // call this block is skipped for the rest of the instance's life.
        if (mSamsungFeatureAePriorityModeAvailable == null) {
            try {
                // An exception from the list load lands in the catch below, which fixes this
                // answer at false. That holds even though a later direct call to
                // getSamsungControlAvailableFeatures would retry the load and might then succeed.
                mSamsungFeatureAePriorityModeAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureAePriorityModeAvailable = false;
            }
        }
        // Never null at this point: either the try or the catch has assigned the field, so callers
        // may unbox the result.
        return mSamsungFeatureAePriorityModeAvailable;
    }

    /**
     * Example: if the list is empty or lacks the beauty-face value, the first call stores false,
     * and later calls return that stored false without searching again.
     */
    public Boolean getSamsungFeatureBeautyFaceAvailable() {
        if (mSamsungFeatureBeautyFaceAvailable == null) {
            try {
                mSamsungFeatureBeautyFaceAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE);
            } catch (Exception e) {
                mSamsungFeatureBeautyFaceAvailable = false;
            }
        }
        return mSamsungFeatureBeautyFaceAvailable;
    }

    /**
     * The answer depends only on whether the value is present, not on its position or count: a
     * value listed twice gives the same true as one listed once.
     */
    public Boolean getSamsungFeatureBodyBeautyAvailable() {
        if (mSamsungFeatureBodyBeautyAvailable == null) {
            try {
                mSamsungFeatureBodyBeautyAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureBodyBeautyAvailable = false;
            }
        }
        return mSamsungFeatureBodyBeautyAvailable;
    }

    /**
     * Bokeh and the bokeh special effect are separate values with separate cache fields; a true
     * from one getter says nothing about the other.
     */
    public Boolean getSamsungFeatureBokehAvailable() {
        if (mSamsungFeatureBokehAvailable == null) {
            try {
                mSamsungFeatureBokehAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH);
            } catch (Exception e) {
                mSamsungFeatureBokehAvailable = false;
            }
        }
        return mSamsungFeatureBokehAvailable;
    }

    /**
     * Calling this fills only its own field, never the plain bokeh field, so each of the two needs
     * its own first call before it is cached.
     */
    public Boolean getSamsungFeatureBokehSpecialEffectAvailable() {
        if (mSamsungFeatureBokehSpecialEffectAvailable == null) {
            try {
                mSamsungFeatureBokehSpecialEffectAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT);
            } catch (Exception e) {
                mSamsungFeatureBokehSpecialEffectAvailable = false;
            }
        }
        return mSamsungFeatureBokehSpecialEffectAvailable;
    }

    /**
     * The result is fixed for the instance. Seeing another camera's answer needs a new
     * FeatureCapability built from that camera's characteristics.
     */
    public Boolean getSamsungFeatureDualZoomAvailable() {
        if (mSamsungFeatureDualZoomAvailable == null) {
            try {
                mSamsungFeatureDualZoomAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM);
            } catch (Exception e) {
                mSamsungFeatureDualZoomAvailable = false;
            }
        }
        return mSamsungFeatureDualZoomAvailable;
    }

    /**
     * Any Exception is caught, including runtime ones, so this getter never throws to its caller;
     * the cost is that a failure reads as "not listed".
     */
    public Boolean getSamsungFeatureDynamicFovAvailable() {
        if (mSamsungFeatureDynamicFovAvailable == null) {
            try {
                mSamsungFeatureDynamicFovAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV);
            } catch (Exception e) {
                mSamsungFeatureDynamicFovAvailable = false;
            }
        }
        return mSamsungFeatureDynamicFovAvailable;
    }

    /**
     * The device-info value and the plain shot-info value below are distinct constants cached in
     * distinct fields, so the two getters can disagree.
     */
    public Boolean getSamsungFeatureDynamicShotDeviceInfoAvailable() {
        if (mSamsungFeatureDynamicShotDeviceInfoAvailable == null) {
            try {
                mSamsungFeatureDynamicShotDeviceInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureDynamicShotDeviceInfoAvailable = false;
            }
        }
        return mSamsungFeatureDynamicShotDeviceInfoAvailable;
    }

    /**
     * Same lookup as the device-info getter above, but against
     * CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO.
     */
    public Boolean getSamsungFeatureDynamicShotInfoAvailable() {
        if (mSamsungFeatureDynamicShotInfoAvailable == null) {
            try {
                mSamsungFeatureDynamicShotInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureDynamicShotInfoAvailable = false;
            }
        }
        return mSamsungFeatureDynamicShotInfoAvailable;
    }

    /**
     * A caller cannot tell a false caused by an absent value from one caused by a failed lookup,
     * since both paths store the same false.
     */
    public Boolean getSamsungFeatureDynamicViewingAvailable() {
        if (mSamsungFeatureDynamicViewingAvailable == null) {
            try {
                mSamsungFeatureDynamicViewingAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_VIEWING);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureDynamicViewingAvailable = false;
            }
        }
        return mSamsungFeatureDynamicViewingAvailable;
    }

    /**
     * Only the first call reads the characteristics. Calling this before any other getter also
     * fills the shared list cache that later getters reuse.
     */
    public Boolean getSamsungFeatureFaceUnlockPreOpenAvailable() {
        if (mSamsungFeatureFaceUnlockPreOpenAvailable == null) {
            try {
                mSamsungFeatureFaceUnlockPreOpenAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_FACE_UNLOCK_PRE_OPEN);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureFaceUnlockPreOpenAvailable = false;
            }
        }
        return mSamsungFeatureFaceUnlockPreOpenAvailable;
    }

    /**
     * Despite the name lacking "Available", this is the same membership test: true only when the
     * foldable value appears in the list.
     */
    public Boolean getSamsungFeatureFoldable() {
        if (mSamsungFeatureFoldable == null) {
            try {
                mSamsungFeatureFoldable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_FOLDABLE);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureFoldable = false;
            }
        }
        return mSamsungFeatureFoldable;
    }

    /**
     * The cached value stays set even if the underlying characteristics object would now report
     * something else, because nothing resets the field.
     */
    public Boolean getSamsungFeatureFrcSsmAvailable() {
        if (mSamsungFeatureFrcSsmAvailable == null) {
            try {
                mSamsungFeatureFrcSsmAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_FRC_SSM);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureFrcSsmAvailable = false;
            }
        }
        return mSamsungFeatureFrcSsmAvailable;
    }

    /**
     * Tests for CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING; the result is true only on an exact
     * match of that constant in the list.
     */
    public Boolean getSamsungFeatureHDR10RecordingAvailable() {
        if (mSamsungFeatureHDR10RecordingAvailable == null) {
            try {
                mSamsungFeatureHDR10RecordingAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureHDR10RecordingAvailable = false;
            }
        }
        return mSamsungFeatureHDR10RecordingAvailable;
    }

    /**
     * Example: after one call returns true, later calls return the same cached Boolean without
     * calling getSamsungControlAvailableFeatures.
     */
    public Boolean getSamsungFeatureLensSuggestionAvailable() {
        if (mSamsungFeatureLensSuggestionAvailable == null) {
            try {
                mSamsungFeatureLensSuggestionAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureLensSuggestionAvailable = false;
            }
        }
        return mSamsungFeatureLensSuggestionAvailable;
    }

    /**
     * The timestamp value is separate from the shutter notification value checked further down;
     * each getter answers for its own constant only.
     */
    public Boolean getSamsungFeatureShutterNotiTimestampAvailable() {
        if (mSamsungFeatureShutterNotiTimestampAvailable == null) {
            try {
                mSamsungFeatureShutterNotiTimestampAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureShutterNotiTimestampAvailable = false;
            }
        }
        return mSamsungFeatureShutterNotiTimestampAvailable;
    }

    /**
     * A list that is present but empty gives false here just as a missing list does, because both
     * end up as a zero-length array.
     */
    public Boolean getSamsungFeatureNeedRecordPreAlloc() {
        if (mSamsungFeatureNeedRecordPreAlloc == null) {
            try {
                mSamsungFeatureNeedRecordPreAlloc = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureNeedRecordPreAlloc = false;
            }
        }
        return mSamsungFeatureNeedRecordPreAlloc;
    }

    /**
     * The lookup result is cached per instance, so two FeatureCapability objects built from the
     * same characteristics each do their own first check.
     */
    public Boolean getSamsungFeatureSupportLiteNightInAutoMode() {
        if (mSamsungFeatureSupportLiteNightInAutoMode == null) {
            try {
                mSamsungFeatureSupportLiteNightInAutoMode = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSupportLiteNightInAutoMode = false;
            }
        }
        return mSamsungFeatureSupportLiteNightInAutoMode;
    }

    /**
     * Like every getter here, this reports presence of one list value; it places no limit on sizes
     * by itself.
     */
    public Boolean getSamsungFeatureMaxRawSizeOnly() {
        if (mSamsungFeatureMaxRawSizeOnly == null) {
            try {
                mSamsungFeatureMaxRawSizeOnly = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureMaxRawSizeOnly = false;
            }
        }
        return mSamsungFeatureMaxRawSizeOnly;
    }

    /**
     * Returns the cached field directly, so repeated calls are cheap after the first.
     */
    public Boolean getSamsungFeatureNoPreviewVideoSnap() {
        if (mSamsungFeatureNoPreviewVideoSnap == null) {
            try {
                mSamsungFeatureNoPreviewVideoSnap = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureNoPreviewVideoSnap = false;
            }
        }
        return mSamsungFeatureNoPreviewVideoSnap;
    }

    /**
     * The shared list is loaded at most once per successful load, however many of these getters
     * run, because each one goes through the same cached array.
     */
    public Boolean getSamsungFeaturePersonalPreset() {
        if (mSamsungFeaturePersonalPreset == null) {
            try {
                mSamsungFeaturePersonalPreset = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeaturePersonalPreset = false;
            }
        }
        return mSamsungFeaturePersonalPreset;
    }

    /**
     * Tests for CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS; it fills only
     * mSamsungFeaturePhotoPreviewVdis.
     */
    public Boolean getSamsungFeaturePhotoPreviewVdis() {
        if (mSamsungFeaturePhotoPreviewVdis == null) {
            try {
                mSamsungFeaturePhotoPreviewVdis = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeaturePhotoPreviewVdis = false;
            }
        }
        return mSamsungFeaturePhotoPreviewVdis;
    }

    /**
     * Uses CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG, a different constant from the STP
     * second-picture getter below, and a different cache field.
     */
    public Boolean getSamsungFeatureSecondPictureConfigAvailable() {
        if (mSamsungFeatureSecondPictureConfigAvailable == null) {
            try {
                mSamsungFeatureSecondPictureConfigAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG);
            } catch (Exception e) {
                mSamsungFeatureSecondPictureConfigAvailable = false;
            }
        }
        return mSamsungFeatureSecondPictureConfigAvailable;
    }

    /**
     * If the list failed to load on this getter's first call, the false stored here stays even
     * after the list loads successfully for another getter.
     */
    public Boolean getSamsungFeatureSceneDetectInHal() {
        if (mSamsungFeatureSceneDetectInHal == null) {
            try {
                mSamsungFeatureSceneDetectInHal = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSceneDetectInHal = false;
            }
        }
        return mSamsungFeatureSceneDetectInHal;
    }

    /**
     * The catch carries no comment here but behaves like the others: any exception during the
     * check leaves the answer at false.
     */
    public Boolean getSamsungFeatureSensorCropAvailable() {
        if (mSamsungFeatureSensorCropAvailable == null) {
            try {
                mSamsungFeatureSensorCropAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SENSOR_CROP);
            } catch (Exception e) {
                mSamsungFeatureSensorCropAvailable = false;
            }
        }
        return mSamsungFeatureSensorCropAvailable;
    }

    /**
     * Independent of the shutter-timestamp getter above: the two constants are tested separately
     * and cached in separate fields.
     */
    public Boolean getSamsungFeatureShutterNotificationAvailable() {
        if (mSamsungFeatureShutterNotificationAvailable == null) {
            try {
                mSamsungFeatureShutterNotificationAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION);
            } catch (Exception e) {
                mSamsungFeatureShutterNotificationAvailable = false;
            }
        }
        return mSamsungFeatureShutterNotificationAvailable;
    }

    /**
     * Example: a list holding this value once or several times gives true, and a list without it
     * gives false.
     */
    public Boolean getSamsungFeatureSingleCamSupportMultiRawStream() {
        if (mSamsungFeatureSingleCamSupportMultiRawStream == null) {
            try {
                mSamsungFeatureSingleCamSupportMultiRawStream = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM);
            } catch (Exception e) {
                mSamsungFeatureSingleCamSupportMultiRawStream = false;
            }
        }
        return mSamsungFeatureSingleCamSupportMultiRawStream;
    }

    /**
     * Fills mSamsungFeatureSubPreviewCbAvailable on first call; the video preview callback getter
     * below uses a different constant and field.
     */
    public Boolean getSamsungFeatureSubPreviewCbAvailable() {
        if (mSamsungFeatureSubPreviewCbAvailable == null) {
            try {
                mSamsungFeatureSubPreviewCbAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB);
            } catch (Exception e) {
                mSamsungFeatureSubPreviewCbAvailable = false;
            }
        }
        return mSamsungFeatureSubPreviewCbAvailable;
    }

    /**
     * Like the others, it assigns its field in both branches, so it cannot return null to a caller
     * that unboxes it.
     */
    public Boolean getSamsungFeatureSmoothZoomAvailable() {
        if (mSamsungFeatureSmoothZoomAvailable == null) {
            try {
                mSamsungFeatureSmoothZoomAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSmoothZoomAvailable = false;
            }
        }
        return mSamsungFeatureSmoothZoomAvailable;
    }

    /**
     * The method name ends in "Available", but it tests
     * CONTROL_AVAILABLE_FEATURE_STP_SECOND_PICTURE_CONFIG.
     */
    public Boolean getSamsungFeatureStpSecondPictureAvailable() {
        if (mSamsungFeatureStpSecondPictureAvailable == null) {
            try {
                mSamsungFeatureStpSecondPictureAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_STP_SECOND_PICTURE_CONFIG);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureStpSecondPictureAvailable = false;
            }
        }
        return mSamsungFeatureStpSecondPictureAvailable;
    }

    /**
     * The three STP getters here each test their own constant, so any combination of true and
     * false among them is possible.
     */
    public Boolean getSamsungFeatureStpSupportPartialCapture() {
        if (mSamsungFeatureStpSupportPartialCapture == null) {
            try {
                mSamsungFeatureStpSupportPartialCapture = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_PARTIAL_CAPTURE);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureStpSupportPartialCapture = false;
            }
        }
        return mSamsungFeatureStpSupportPartialCapture;
    }

    /**
     * Fills only mSamsungFeatureStpSupportYuvCaptureOnly; it does not read or change the
     * partial-capture answer above.
     */
    public Boolean getSamsungFeatureStpSupportYuvCaptureOnly() {
        if (mSamsungFeatureStpSupportYuvCaptureOnly == null) {
            try {
                mSamsungFeatureStpSupportYuvCaptureOnly = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureStpSupportYuvCaptureOnly = false;
            }
        }
        return mSamsungFeatureStpSupportYuvCaptureOnly;
    }

    /**
     * The PPP value and the night-shot value below are separate entries, so either may be listed
     * without the other.
     */
    public Boolean getSamsungFeatureSuperNightPPPAvailable() {
        if (mSamsungFeatureSuperNightPPPAvailable == null) {
            try {
                mSamsungFeatureSuperNightPPPAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSuperNightPPPAvailable = false;
            }
        }
        return mSamsungFeatureSuperNightPPPAvailable;
    }

    /**
     * Returns the cached result after the first call, whatever the outcome of that first call was.
     */
    public Boolean getSamsungFeatureSuperNightShotAvailable() {
        if (mSamsungFeatureSuperNightShotAvailable == null) {
            try {
                mSamsungFeatureSuperNightShotAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSuperNightShotAvailable = false;
            }
        }
        return mSamsungFeatureSuperNightShotAvailable;
    }

    /**
     * The super slow motion value and its GMC and sync-cancel variants below are separate
     * constants, each tested and cached on its own.
     */
    public Boolean getSamsungFeatureSuperSlowMotionAvailable() {
        if (mSamsungFeatureSuperSlowMotionAvailable == null) {
            try {
                mSamsungFeatureSuperSlowMotionAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSuperSlowMotionAvailable = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionAvailable;
    }

    /**
     * A true here does not imply that the plain super slow motion getter is true; the code never
     * links the two.
     */
    public Boolean getSamsungFeatureSuperSlowMotionGmcAvailable() {
        if (mSamsungFeatureSuperSlowMotionGmcAvailable == null) {
            try {
                mSamsungFeatureSuperSlowMotionGmcAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION_GMC);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSuperSlowMotionGmcAvailable = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionGmcAvailable;
    }

    /**
     * The longest constant name in the class, but the same pattern: one membership test on first
     * call, then the cached answer.
     */
    public Boolean getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode() {
        if (mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode == null) {
            try {
                mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION_NEED_SYNC_CANCEL_IN_AUTO_MODE);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode;
    }

    /**
     * The method name ends in "Available" while its field does not; it tests
     * CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION.
     */
    public Boolean getSamsungFeatureSwSuperVideoStabilizationAvailable() {
        if (mSamsungFeatureSwSuperVideoStabilization == null) {
            try {
                mSamsungFeatureSwSuperVideoStabilization = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureSwSuperVideoStabilization = false;
            }
        }
        return mSamsungFeatureSwSuperVideoStabilization;
    }

    /**
     * Separate from the still beauty-face getter near the top: each uses its own constant, so
     * photo and video answers can differ.
     */
    public Boolean getSamsungFeatureVideoBeautyFaceAvailable() {
        if (mSamsungFeatureVideoBeautyFaceAvailable == null) {
            try {
                mSamsungFeatureVideoBeautyFaceAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_VIDEO_BEAUTY_FACE);
            } catch (Exception e) {
                mSamsungFeatureVideoBeautyFaceAvailable = false;
            }
        }
        return mSamsungFeatureVideoBeautyFaceAvailable;
    }

    /**
     * Tests the list for the literal value 18 rather than a named SemCameraMetadata constant, and
     * caches the result in mSamsungFeatureVideoFunctionNeedYuvSnap. Example: a list {5, 18} gives
     * true, and {5} gives false.
     */
    public Boolean getSamsungFeatureVideoBeautySnapNotSupport() {
        if (mSamsungFeatureVideoFunctionNeedYuvSnap == null) {
            try {
                // Because the number is written inline, changes to the SemCameraMetadata constants
                // have no effect on this check.
                mSamsungFeatureVideoFunctionNeedYuvSnap = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), 18);
            } catch (Exception e) {
                mSamsungFeatureVideoFunctionNeedYuvSnap = false;
            }
        }
        return mSamsungFeatureVideoFunctionNeedYuvSnap;
    }

    /**
     * Independent of the still bokeh getters above; a device can list either value without the
     * other.
     */
    public Boolean getSamsungFeatureVideoBokehAvailable() {
        if (mSamsungFeatureVideoBokehAvailable == null) {
            try {
                mSamsungFeatureVideoBokehAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_VIDEO_BOKEH);
            } catch (Exception e) {
                mSamsungFeatureVideoBokehAvailable = false;
            }
        }
        return mSamsungFeatureVideoBokehAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB, a separate constant from the sub-preview
     * callback tested earlier.
     */
    public Boolean getSamsungFeatureVideoPreviewCb() {
        if (mSamsungFeatureVideoPreviewCb == null) {
            try {
                mSamsungFeatureVideoPreviewCb = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB);
            } catch (Exception e) {
                mSamsungFeatureVideoPreviewCb = false;
            }
        }
        return mSamsungFeatureVideoPreviewCb;
    }

    /**
     * On an empty list this caches false on the first call, like every other getter.
     */
    public Boolean getSamsungFeatureZoomInOutPhotoAvailable() {
        if (mSamsungFeatureZoomInOutPhotoAvailable == null) {
            try {
                mSamsungFeatureZoomInOutPhotoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_ZOOM_IN_OUT_PHOTO);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureZoomInOutPhotoAvailable = false;
            }
        }
        return mSamsungFeatureZoomInOutPhotoAvailable;
    }

    /**
     * The answer is cached after one call, so toggling nothing in the characteristics could change
     * it later anyway.
     */
    public Boolean getSamsungFeatureZoomLockAvailable() {
        if (mSamsungFeatureZoomLockAvailable == null) {
            try {
                mSamsungFeatureZoomLockAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_ZOOM_LOCK);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeatureZoomLockAvailable = false;
            }
        }
        return mSamsungFeatureZoomLockAvailable;
    }

    /**
     * The last getter, with the same contract: the first call searches the shared list for the 3A
     * extra info value, and later calls return the cached Boolean.
     */
    public Boolean getSamsungFeature3aExtraInfoAvailable() {
        if (mSamsungFeature3aExtraInfoAvailable == null) {
            try {
                mSamsungFeature3aExtraInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_3A_EXTRA_INFO);
            } catch (Exception e) {
                // default unsupported
                mSamsungFeature3aExtraInfoAvailable = false;
            }
        }
        return mSamsungFeature3aExtraInfoAvailable;
    }
}
