/*
 * Reads the camera's control-related characteristics on demand and keeps each answer in a field,
 * so later calls skip the lookup. Every getter follows the same pattern. A null field, or
 * Integer.MIN_VALUE for the reciprocal, means the value has not been read yet. The value is then
 * fetched from the logical CameraCharacteristics, for some keys from a vendor key first via
 * SemCameraCharacteristics, and most keys substitute a default such as an empty array or false. A
 * few getters derive their value from another getter, and the physical-camera map is consulted
 * only by the per-camera overload of the compensation-step getter, whose result is not cached.
 */
package com.samsung.android.camera.core2.capability;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AF;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AWB;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Rational;

import com.samsung.android.camera.core2.container.SsmCapability;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Construction only stores the two characteristics sources; no key is read until its getter is
 * first called, so a missing key shows up only at call time.
 */
@SuppressWarnings("WeakerAccess")
public class ControlCapability {

    private static final CLog.Tag TAG = new CLog.Tag(ControlCapability.class.getSimpleName());

    /**
     * Logical-camera characteristics, the source for every cached field below.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Maps a physical camera id to its characteristics; only the overload taking a physical id
     * reads it, and it looks the id up on every call.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    // CameraCharacteristics.CONTROL_***
    private int[] mControlAeAvailableAntibandingModes = null;
    /**
     * Fixed-size list view over the sorted array, built once; null means not loaded yet.
     */
    private List<Range<Integer>> mControlAeAvailableTargetFpsRanges = null;
    private Range<Integer> mControlAeCompensationRange = null;
    private Rational mControlAeCompensationStep = null;
    /**
     * Integer.MIN_VALUE marks not yet computed, because 0 is a real stored result when the
     * compensation step is absent.
     */
    private int mControlAeCompensationStepReciprocal = Integer.MIN_VALUE;
    private Boolean mControlAeLockAvailable = null;
    private int[] mControlAvailableModes = null;
    private int[] mControlAvailableSceneModes = null;
    private int[] mControlAvailableVideoStabilizationModes = null;
    private Boolean mControlAwbLockAvailable = null;
    private Integer mControlMaxRegionsAe = null;
    private Integer mControlMaxRegionsAf = null;
    private Integer mControlMaxRegionsAwb = null;

    // SemCameraCharacteristics.CONTROL_***
    private int[] mControlAeAvailableModes = null;
    private int[] mControlAfAvailableModes = null;
    private int[] mControlAvailableEffects = null;
    private int[] mControlAwbAvailableModes = null;

    private int[] mSamsungControlAvailableBurstShotFps = null;

    /**
     * Boxed so that null can mean not yet computed; 0 is stored when no burst rates are listed.
     */
    private Integer mSamsungControlMaxBurstShotFps = null;

    private Range<Integer> mSamsungControlColorTemperatureRange = null;
    private List<Range<Integer>> mSamsungControlEffectAeAvailableTargetFpsRanges = null;
    private int[] mSamsungControlLensDistortionCorrectionAvailableModes = null;
    /**
     * Derived from the live HDR modes rather than read from a key of its own.
     */
    private Boolean mSamsungControlLiveHdrAvailable = null;
    private int[] mSamsungControlLiveHdrAvailableModes = null;
    private float[] mSamsungControlLlHdrEvCompensationList = null;
    private int[] mSamsungControlMeteringAvailableModes = null;
    private float[] mSamsungControlMfHdrEvCompensationList = null;
    private int[] mSamsungControlMultiAfAvailableModes = null;
    private Boolean mSamsungControlPafAvailable = null;
    /**
     * Once loaded, holds an unmodifiable list sorted by SsmCapability's natural ordering, or an
     * empty list.
     */
    private List<SsmCapability> mSamsungControlSsmRecordableImageCount = null;
    private Range<Integer> mSamsungControlWbLevelRange = null;

    public ControlCapability(CameraCharacteristics characteristics,
            Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = characteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    public int[] getControlAeAvailableAntibandingModes() {
        if (null == mControlAeAvailableAntibandingModes) {
            // A missing key becomes an empty array, which is non-null and so is cached. Callers
            // receive the same array instance each time, so any change a caller makes to it is
            // seen by later callers.
            mControlAeAvailableAntibandingModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AE_AVAILABLE_ANTIBANDING_MODES))
                    .orElse(new int[0]);
        }
        return mControlAeAvailableAntibandingModes;
    }

    public List<Range<Integer>> getControlAeAvailableTargetFpsRanges() {
        if (null == mControlAeAvailableTargetFpsRanges) {
            // Arrays.asList wraps the sorted array in a fixed-size list backed by that array; the
            // order is whatever ArrayUtils.sortIntegerRangeArray applies for argument 0.
            mControlAeAvailableTargetFpsRanges = Arrays.asList(ArrayUtils.sortIntegerRangeArray(mCameraCharacteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES), 0));
        }
        return mControlAeAvailableTargetFpsRanges;
    }

    public Range<Integer> getControlAeCompensationRange() {
        if (null == mControlAeCompensationRange) {
            // No default here: if the key is absent the field stays null, callers receive null,
            // and the lookup is repeated on each call.
            mControlAeCompensationRange = mCameraCharacteristics.get(CONTROL_AE_COMPENSATION_RANGE);
        }
        return mControlAeCompensationRange;
    }

    public Rational getControlAeCompensationStep() {
        if (null == mControlAeCompensationStep) {
            mControlAeCompensationStep = mCameraCharacteristics.get(CONTROL_AE_COMPENSATION_STEP);
        }
        return mControlAeCompensationStep;
    }

    /**
     * Prefers the named physical camera's step. A null id, or an id missing from the map, falls
     * back to the cached logical step. The physical value is read fresh each time and may itself
     * be null if that camera lacks the key.
     */
    public Rational getControlAeCompensationStep(String physicalCameraId) {
        CameraCharacteristics physicalCameraCharacteristics = null;
        if (physicalCameraId != null) {
            physicalCameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(physicalCameraId);
        }

        if (physicalCameraCharacteristics != null) {
            return physicalCameraCharacteristics.get(CONTROL_AE_COMPENSATION_STEP);
        } else {
            return getControlAeCompensationStep();
        }
    }

    public int getControlAeCompensationStepReciprocal() {
        if (Integer.MIN_VALUE == mControlAeCompensationStepReciprocal) {
            Rational controlAeCompensationStep = getControlAeCompensationStep();
            if (controlAeCompensationStep != null) {
                // Integer division of the denominator by the numerator drops any remainder. A step
                // of 1/3 gives 3/1 = 3, 1/2 gives 2, and 2/3 gives 3/2 = 1.
                mControlAeCompensationStepReciprocal = controlAeCompensationStep.getDenominator() / controlAeCompensationStep.getNumerator();
            } else {
                // An absent step stores 0, which differs from the sentinel and therefore stays
                // cached.
                mControlAeCompensationStepReciprocal = 0;
            }
        }
        return mControlAeCompensationStepReciprocal;
    }

    public Boolean getControlAeLockAvailable() {
        if (null == mControlAeLockAvailable) {
            // An absent key is treated as not lockable; because false is non-null, it is cached.
            mControlAeLockAvailable = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AE_LOCK_AVAILABLE))
                    .orElse(false);
        }
        return mControlAeLockAvailable;
    }

    public int[] getControlAvailableModes() {
        if (null == mControlAvailableModes) {
            mControlAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AVAILABLE_MODES))
                    .orElse(new int[0]);
        }
        return mControlAvailableModes;
    }

    public int[] getControlAvailableSceneModes() {
        if (null == mControlAvailableSceneModes) {
            mControlAvailableSceneModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AVAILABLE_SCENE_MODES))
                    .orElse(new int[0]);
        }
        return mControlAvailableSceneModes;
    }

    public int[] getControlAvailableVideoStabilizationModes() {
        if (null == mControlAvailableVideoStabilizationModes) {
            mControlAvailableVideoStabilizationModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES))
                    .orElse(new int[0]);
        }
        return mControlAvailableVideoStabilizationModes;
    }

    public Boolean getControlAwbLockAvailable() {
        if (null == mControlAwbLockAvailable) {
            mControlAwbLockAvailable = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AWB_LOCK_AVAILABLE))
                    .orElse(false);
        }
        return mControlAwbLockAvailable;
    }

    public Integer getControlMaxRegionsAe() {
        if (null == mControlMaxRegionsAe) {
            // As with the compensation range, an absent key leaves the field null, so the
            // characteristics are queried again on the next call; the AF and AWB region counts
            // below behave the same way.
            mControlMaxRegionsAe = mCameraCharacteristics.get(CONTROL_MAX_REGIONS_AE);
        }
        return mControlMaxRegionsAe;
    }

    public Integer getControlMaxRegionsAf() {
        if (null == mControlMaxRegionsAf) {
            mControlMaxRegionsAf = mCameraCharacteristics.get(CONTROL_MAX_REGIONS_AF);
        }
        return mControlMaxRegionsAf;
    }

    public Integer getControlMaxRegionsAwb() {
        if (null == mControlMaxRegionsAwb) {
            mControlMaxRegionsAwb = mCameraCharacteristics.get(CONTROL_MAX_REGIONS_AWB);
        }
        return mControlMaxRegionsAwb;
    }

    public int[] getControlAeAvailableModes() {
        if (null == mControlAeAvailableModes) {
            // The vendor key is tried first. Only if it yields null is the standard key read, and
            // only if both are missing is an empty array cached. The AF mode, effect and AWB mode
            // getters below use the same two-stage lookup.
            mControlAeAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (null == mControlAeAvailableModes) {
                mControlAeAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AE_AVAILABLE_MODES))
                        .orElse(new int[0]);
            }
        }
        return mControlAeAvailableModes;
    }

    public int[] getControlAfAvailableModes() {
        if (null == mControlAfAvailableModes) {
            mControlAfAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (null == mControlAfAvailableModes) {
                mControlAfAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AF_AVAILABLE_MODES))
                        .orElse(new int[0]);
            }
        }
        return mControlAfAvailableModes;
    }

    public int[] getSamsungControlAvailableBurstShotFps() {
        if (null == mSamsungControlAvailableBurstShotFps) {
            // Vendor-only key with no standard fallback; an absent key gives an empty array, which
            // getSamsungControlMaxBurstShotFps turns into 0.
            mSamsungControlAvailableBurstShotFps = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AVAILABLE_BURST_SHOT_FPS)).orElse(new int[0]);
        }
        return mSamsungControlAvailableBurstShotFps;
    }

    public int getSamsungControlMaxBurstShotFps() {
        if (null == mSamsungControlMaxBurstShotFps) {
            // Goes through the getter so that the array is loaded and cached if it has not been
            // already.
            int[] availableBurstShotFps = getSamsungControlAvailableBurstShotFps();
            if (availableBurstShotFps.length > 0) {
                // Takes the largest listed rate, for example {10, 30, 15} gives 30; the length
                // check above guarantees that getAsInt has a value.
                mSamsungControlMaxBurstShotFps = Arrays.stream(availableBurstShotFps).max().getAsInt();
            } else {
                mSamsungControlMaxBurstShotFps = 0;
            }
        }
        // Auto-unboxed; both branches above assign, so the field is non-null here.
        return mSamsungControlMaxBurstShotFps;
    }

    public int[] getControlAvailableEffects() {
        if (null == mControlAvailableEffects) {
            mControlAvailableEffects = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            if (null == mControlAvailableEffects) {
                mControlAvailableEffects = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AVAILABLE_EFFECTS))
                        .orElse(new int[0]);
            }
        }
        return mControlAvailableEffects;
    }

    public int[] getControlAwbAvailableModes() {
        if (null == mControlAwbAvailableModes) {
            mControlAwbAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            if (null == mControlAwbAvailableModes) {
                mControlAwbAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CONTROL_AWB_AVAILABLE_MODES))
                        .orElse(new int[0]);
            }
        }
        return mControlAwbAvailableModes;
    }

    public Range<Integer> getSamsungControlColorTemperatureRange() {
        if (null == mSamsungControlColorTemperatureRange) {
            // Returns null when the vendor key is absent, and that lookup is repeated on later
            // calls.
            mSamsungControlColorTemperatureRange = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_COLOR_TEMPERATURE_RANGE);
        }
        return mSamsungControlColorTemperatureRange;
    }

    public List<Range<Integer>> getSamsungControlEffectAeAvailableTargetFpsRanges() {
        if (null == mSamsungControlEffectAeAvailableTargetFpsRanges) {
            Range<Integer>[] ranges = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null) {
                // Uses the same sorting as the standard target FPS ranges; an absent key caches an
                // immutable empty list instead.
                mSamsungControlEffectAeAvailableTargetFpsRanges = Arrays.asList(ArrayUtils.sortIntegerRangeArray(ranges, 0));
            } else {
                mSamsungControlEffectAeAvailableTargetFpsRanges = Collections.emptyList();
            }
        }
        return mSamsungControlEffectAeAvailableTargetFpsRanges;
    }

    public int[] getSamsungControlLensDistortionCorrectionAvailableModes() {
        if (null == mSamsungControlLensDistortionCorrectionAvailableModes) {
            mSamsungControlLensDistortionCorrectionAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlLensDistortionCorrectionAvailableModes;
    }

    public Boolean getSamsungControlLiveHdrAvailable() {
        if (null == mSamsungControlLiveHdrAvailable) {
            try {
                // Reads through the modes getter, so both methods share one cached array.
                int[] availableModes = getSamsungControlLiveHdrAvailableModes();
                // True when mode 1, 2 or 3 is listed: {0, 2} gives true, while {0} or an empty
                // array gives false.
                mSamsungControlLiveHdrAvailable =
                        ArrayUtils.contains(availableModes, 1) ||
                                ArrayUtils.contains(availableModes, 2) ||
                                ArrayUtils.contains(availableModes, 3);
            } catch (Exception e) {
                // Any exception from reading or searching the modes is treated as unavailable and
                // cached, so the read is not retried.
                mSamsungControlLiveHdrAvailable = false;
            }
        }
        return mSamsungControlLiveHdrAvailable;
    }

    public int[] getSamsungControlLiveHdrAvailableModes() {
        if (null == mSamsungControlLiveHdrAvailableModes) {
            mSamsungControlLiveHdrAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LIVE_HDR_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlLiveHdrAvailableModes;
    }

    public float[] getSamsungControlLlHdrEvCompensationList() {
        if (null == mSamsungControlLlHdrEvCompensationList) {
            mSamsungControlLlHdrEvCompensationList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LL_HDR_EV_COMPENSATION_LIST)).orElse(new float[]{0, 0, 0, -3.0f});
        }
        return mSamsungControlLlHdrEvCompensationList;
    }

    public int[] getSamsungControlMeteringAvailableModes() {
        if (null == mSamsungControlMeteringAvailableModes) {
            mSamsungControlMeteringAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_METERING_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlMeteringAvailableModes;
    }

    public float[] getSamsungControlMfHdrEvCompensationList() {
        if (null == mSamsungControlMfHdrEvCompensationList) {
            mSamsungControlMfHdrEvCompensationList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_MF_HDR_EV_COMPENSATION_LIST)).orElse(new float[]{0, -2.0f, 1.0f});
        }
        return mSamsungControlMfHdrEvCompensationList;
    }

    public int[] getSamsungControlMultiAfAvailableModes() {
        if (null == mSamsungControlMultiAfAvailableModes) {
            mSamsungControlMultiAfAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_MULTI_AF_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlMultiAfAvailableModes;
    }

    public Boolean getSamsungControlPafAvailable() {
        if (null == mSamsungControlPafAvailable) {
            // An absent vendor key is read as false and cached.
            mSamsungControlPafAvailable = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_PAF_AVAILABLE)).orElse(false);
        }
        return mSamsungControlPafAvailable;
    }

    public List<SsmCapability> getSamsungControlSsmRecordableImageCount() {
        if (null == mSamsungControlSsmRecordableImageCount) {
            int[] ssmRecordableCountList = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_SSM_RECORDABLE_IMAGE_COUNT);
            if (ssmRecordableCountList != null) {
                // SsmCapability.unMarshal decodes the flat int array into entries, which are then
                // sorted by their natural ordering.
                List<SsmCapability> capabilityList = SsmCapability.unMarshal(ssmRecordableCountList);
                Collections.sort(capabilityList);
                // Wrapped as unmodifiable so callers cannot reorder or alter the cached sorted
                // list.
                mSamsungControlSsmRecordableImageCount = Collections.unmodifiableList(capabilityList);
            } else {
                // An absent key caches an immutable empty list, so the key is not read again.
                mSamsungControlSsmRecordableImageCount = Collections.emptyList();
            }
        }

        return mSamsungControlSsmRecordableImageCount;
    }

    public Range<Integer> getSamsungControlWbLevelRange() {
        if (null == mSamsungControlWbLevelRange) {
            // No default: when the key is absent, null is returned and the key is read again on
            // each call.
            mSamsungControlWbLevelRange = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_WB_LEVEL_RANGE);
        }
        return mSamsungControlWbLevelRange;
    }
}
