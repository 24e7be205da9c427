/*
 * Tracks which repeating outputs are active and at what relative frame rate, and turns that into
 * per-mode repeat counts. Each RepeatingMode owns a priority queue of RepeatingKey objects,
 * ordered so that the head has the highest frame-rate ratio. enableRepeatingKey adds or removes
 * keys and reports whether the active repeating setup changed, comparing against the rate saved by
 * backUpCurMaxRepeatingFrameRate. calculateRepeatingCount scales each active mode's top ratio by
 * an AE fps and writes the reduced counts into the RepeatingMode constants, which
 * getRepeatingCount then reads. All public methods synchronize on the manager.
 */
package com.samsung.android.camera.core2.maker;

import android.util.Rational;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

public class MakerRepeatingModeManager {
    /**
     * The predefined keys are static, so every manager instance shares them. All use id 0 and
     * start at RATIO_MAX_PREVIEW_FPS, and a frame rate set on one stays until it is changed again
     * or reset.
     */
    protected static final RepeatingKey REPEATING_KEY_PREVIEW_SURFACE = new RepeatingKey(0x0,
            "PREVIEW_SURFACE", RepeatingMode.PREVIEW_SURFACE);
    protected static final RepeatingKey REPEATING_KEY_EXTRA_SURFACE = new RepeatingKey(0x0,
            "EXTRA_SURFACE", RepeatingMode.EXTRA_SURFACE);
    protected static final RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK =
            new RepeatingKey(0x0, "MAIN_PREVIEW_CALLBACK", RepeatingMode.MAIN_PREVIEW_CALLBACK);
    protected static final RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY =
            new RepeatingKey(0x0, "MAIN_PREVIEW_CALLBACK_ONLY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);
    protected static final RepeatingKey REPEATING_KEY_SUB_PREVIEW_CALLBACK =
            new RepeatingKey(0x0, "SUB_PREVIEW_CALLBACK", RepeatingMode.SUB_PREVIEW_CALLBACK);
    protected static final RepeatingKey REPEATING_KEY_PREVIEW_DEPTH =
            new RepeatingKey(0x0, "PREVIEW_DEPTH", RepeatingMode.PREVIEW_DEPTH);
    protected static final RepeatingKey REPEATING_KEY_PREVIEW_AR_CORE =
            new RepeatingKey(0x0, "PREVIEW_AR_CORE", RepeatingMode.PREVIEW_AR_CORE);
    protected static final RepeatingKey REPEATING_KEY_RECORD_SURFACE =
            new RepeatingKey(0x0, "RECORD_SURFACE", RepeatingMode.RECORD_SURFACE);

    /**
     * Holds one queue per RepeatingMode, filled for every mode in the constructor so get never
     * returns null. A non-empty queue means the mode has at least one active key.
     */
    private final Map<RepeatingMode, PriorityQueue<RepeatingKey>> mActivatedRepeatingModeMap =
            new EnumMap<>(RepeatingMode.class);
    /**
     * Head frame rate of one mode's queue as saved by backUpCurMaxRepeatingFrameRate.
     * setRepeatingKey compares against it to decide whether the top rate changed.
     */
    private FrameRate mCurrentMaxRepeatingFrameRate = FrameRate.RATIO_NONE;

    private final CLog.Tag MAKER_REPEATING_MODE_MANAGER_TAG;

    /**
     * Identifies one requester of a repeating mode. Two keys are equal when they are the same
     * instance or match on id, name, mode and frame rate, and the queues' contains and remove rely
     * on this.
     */
    protected static class RepeatingKey implements Comparable<RepeatingKey> {
        private final int mId;
        private final String mName;
        private final RepeatingMode mMode;
        /**
         * Mutable, and used both by equals and by the queue ordering.
         */
        private FrameRate mFrameRate;

        protected RepeatingKey(int id, String name, RepeatingMode mode) {
            this(id, name, mode, FrameRate.RATIO_MAX_PREVIEW_FPS);
        }

        protected RepeatingKey(int id, String name, RepeatingMode mode, FrameRate frameRate) {
            mId = id;
            mName = name;
            mMode = mode;
            mFrameRate = frameRate;
        }

        public RepeatingMode getMode() {
            return mMode;
        }

        public FrameRate getFrameRate() {
            return mFrameRate;
        }

        public float getFrameRateRatio() {
            return mFrameRate.getRationalValue();
        }

        public void setFrameRate(FrameRate frameRate) {
            this.mFrameRate = frameRate;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) ||
                    obj instanceof RepeatingKey && mId == ((RepeatingKey) obj).mId &&
                            Objects.equals(mName, ((RepeatingKey) obj).mName) &&
                            Objects.equals(mMode, ((RepeatingKey) obj).mMode) &&
                            Objects.equals(mFrameRate, ((RepeatingKey) obj).mFrameRate);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Orders by descending frame-rate ratio, so a queue's head is its fastest key. For ratios
         * 1.0 and 0.8, Float.compare(0.8, 1.0) is negative, which puts the 1.0 key first.
         */
        @Override
        public int compareTo(RepeatingKey target) {
            float currentRatio = getFrameRateRatio();
            float targetRatio = target.getFrameRateRatio();

            return Float.compare(targetRatio, currentRatio);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - id %d, name %s, repeatingMode %s, frameRate %s",
                    this.getClass().getSimpleName(), mId, mName, mMode, mFrameRate);
        }
    }

    public MakerRepeatingModeManager(CLog.Tag userTag) {
        this.MAKER_REPEATING_MODE_MANAGER_TAG = userTag;

        for (RepeatingMode mode : RepeatingMode.values()) {
            mActivatedRepeatingModeMap.put(mode, new PriorityQueue<>());
        }
    }

    /**
     * Applies a new frame rate to the key, then enables or disables it. When an already-queued key
     * is re-enabled with a different rate, it is removed first. The delegate then sees it as
     * absent and re-adds it where the new rate belongs, instead of warning and returning false.
     */
    public synchronized boolean enableRepeatingKey(RepeatingKey repeatingKey,
            FrameRate frameRate, boolean enable) {
        PriorityQueue<RepeatingKey> repeatingKeyQueue =
                mActivatedRepeatingModeMap.get(repeatingKey.getMode());
        boolean isAlreadyEnabled = repeatingKeyQueue.contains(repeatingKey);

        if (enable && isAlreadyEnabled &&
                !repeatingKey.getFrameRate().equals(frameRate)) {
            repeatingKeyQueue.remove(repeatingKey);
        }

        // Set only after the removal above, because a queued key whose ratio changed in place
        // would sit out of heap order.
        repeatingKey.setFrameRate(frameRate);

        return enableRepeatingKey(repeatingKey, enable);
    }

    /**
     * Returns true only when the change counts as a repeating-setup change. That is the case when
     * the mode's queue went between empty and non-empty or setRepeatingKey reported a new top
     * rate, filtered further for the preview modes below. A request that matches the current state
     * is logged and returns false without touching the queue.
     */
    public synchronized boolean enableRepeatingKey(RepeatingKey repeatingKey, boolean enable) {
        PriorityQueue<RepeatingKey> repeatingKeyQueue =
                mActivatedRepeatingModeMap.get(repeatingKey.getMode());

        if (enable == repeatingKeyQueue.contains(repeatingKey)) {
            CLog.w(MAKER_REPEATING_MODE_MANAGER_TAG, "enableRepeatingKey - " +
                            "this repeatingKey(%s) is in the same condition. (enable: %b)",
                    repeatingKey, enable);
            return false;
        }

        boolean isQueueInitiallyEmpty = repeatingKeyQueue.isEmpty();
        boolean isSettingChanged = setRepeatingKey(repeatingKey, enable);
        boolean afterModeChange = isQueueInitiallyEmpty != repeatingKeyQueue.isEmpty() ||
                isSettingChanged;

        // PREVIEW_SURFACE and MAIN_PREVIEW_CALLBACK changes count only while no
        // MAIN_PREVIEW_CALLBACK_ONLY key is active. A MAIN_PREVIEW_CALLBACK_ONLY change counts
        // when no MAIN_PREVIEW_CALLBACK key is active or a PREVIEW_SURFACE key is; for example,
        // toggling PREVIEW_SURFACE while an ONLY key is queued returns false.
        switch (repeatingKey.getMode()) {
            case PREVIEW_SURFACE: // fall-through
            case MAIN_PREVIEW_CALLBACK:
                return afterModeChange && mActivatedRepeatingModeMap.get(
                        RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();

            case MAIN_PREVIEW_CALLBACK_ONLY:
                return afterModeChange && (mActivatedRepeatingModeMap.get(
                        RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty() ||
                        !mActivatedRepeatingModeMap.get(RepeatingMode.PREVIEW_SURFACE).isEmpty());

            default:
                return afterModeChange;
        }
    }

    /**
     * Saves the head rate of the key's mode queue, or RATIO_NONE when that queue is empty. It is
     * called before enableRepeatingKey so that setRepeatingKey compares against the rate from
     * before the change.
     */
    public synchronized void backUpCurMaxRepeatingFrameRate(RepeatingKey repeatingKey) {
        PriorityQueue<RepeatingKey> repeatingKeyQueue =
                mActivatedRepeatingModeMap.get(repeatingKey.getMode());

        mCurrentMaxRepeatingFrameRate = FrameRate.RATIO_NONE;

        if (!repeatingKeyQueue.isEmpty()) {
            mCurrentMaxRepeatingFrameRate = repeatingKeyQueue.peek().getFrameRate();
        }
    }

    /**
     * Reads the counts written by calculateRepeatingCount and returns 0 for any mode that
     * isRepeatingModeEnabled rejects. MAIN_PREVIEW_CALLBACK takes the MAIN_PREVIEW_CALLBACK_ONLY
     * count when that count is positive.
     */
    public synchronized int getRepeatingCount(RepeatingMode repeatingMode) {
        if (!isRepeatingModeEnabled(repeatingMode)) {
            return 0;
        }

        if (repeatingMode == RepeatingMode.MAIN_PREVIEW_CALLBACK) {
            int repeatingMainOnlyModeCount =
                    RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY.getRepeatingCount();

            if (repeatingMainOnlyModeCount > 0) {
                return repeatingMainOnlyModeCount;
            }
        }

        return repeatingMode.getRepeatingCount();
    }

    /**
     * MAIN_PREVIEW_CALLBACK and MAIN_PREVIEW_CALLBACK_ONLY each count as enabled if either of
     * their queues is non-empty. PREVIEW_SURFACE is suppressed whenever a
     * MAIN_PREVIEW_CALLBACK_ONLY key is active, and every other mode checks only its own queue.
     */
    public synchronized boolean isRepeatingModeEnabled(RepeatingMode mode) {
        CLog.v(MAKER_REPEATING_MODE_MANAGER_TAG, "isRepeatingModeEnabled - " + mode);

        boolean modeEnabled = !mActivatedRepeatingModeMap.get(mode).isEmpty();

        switch (mode) {
            case PREVIEW_SURFACE:
                return modeEnabled && mActivatedRepeatingModeMap.get(
                        RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();

            case MAIN_PREVIEW_CALLBACK:
                return modeEnabled || !mActivatedRepeatingModeMap.get(
                                        RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();

            case MAIN_PREVIEW_CALLBACK_ONLY:
                return modeEnabled || !mActivatedRepeatingModeMap.get(
                                        RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty();

            default:
                return modeEnabled;
        }
    }

    /**
     * return true, if mCurrentMaxRepeatingFrameRate is changed.
     */
    private synchronized boolean setRepeatingKey(RepeatingKey repeatingKey, boolean enable) {
        PriorityQueue<RepeatingKey> repeatingKeyQueue =
                mActivatedRepeatingModeMap.get(repeatingKey.getMode());

        CLog.i(MAKER_REPEATING_MODE_MANAGER_TAG, "setRepeatingKey - " +
                repeatingKey + ", enable: " + enable);

        // On disable, the top rate changed if the queue emptied or its new head differs from the
        // saved rate. For example, with a saved rate of 1/1, removing the only 1/1 key and leaving
        // a 4/5 key returns true.
        if (!enable) {
            repeatingKeyQueue.remove(repeatingKey);

            return repeatingKeyQueue.isEmpty() ||
                    !mCurrentMaxRepeatingFrameRate.equals(repeatingKeyQueue.peek().getFrameRate());
        }

        repeatingKeyQueue.add(repeatingKey);

        // Adding counts as a change only when the new key is faster than the saved rate. A saved
        // RATIO_4_OVER_5 with an added RATIO_MAX_PREVIEW_FPS gives 4/5 < 1/1, so true; the reverse
        // gives false.
        return mCurrentMaxRepeatingFrameRate.compareFrameRate(repeatingKey.getFrameRate());
    }

    public synchronized void reset() {
        CLog.v(MAKER_REPEATING_MODE_MANAGER_TAG, "reset");

        // Restores each queued key to RATIO_MAX_PREVIEW_FPS before clearing, since the static keys
        // outlive the queues and would otherwise keep their last rate on the next enable. The
        // saved max rate and the per-mode counts are left untouched.
        mActivatedRepeatingModeMap.forEach((repeatingMode, repeatingKeyQueue) -> {
            repeatingKeyQueue.forEach(repeatingKey -> {
               repeatingKey.setFrameRate(FrameRate.RATIO_MAX_PREVIEW_FPS);
            });
            repeatingKeyQueue.clear();
        });
    }

    /**
     * Recomputes every mode's repeat count from scratch. Counts are zeroed, each active mode's
     * fastest key gives maxFps = (int)(maxAeTargetFps × ratio), and each maxFps is divided by the
     * CalculationUtils.gcd of all of them. With 30 fps, PREVIEW_SURFACE at 1/1 and
     * MAIN_PREVIEW_CALLBACK at 4/5 give 30 and 24, a divisor of 6, and counts of 5 and 4.
     * maxAeTargetFps is unboxed, so it must be non-null whenever any queue is active.
     */
    public synchronized void calculateRepeatingCount(Integer maxAeTargetFps) {
        Map<RepeatingMode, Integer> repeatingModeMaxFpsMap = new EnumMap<>(RepeatingMode.class);
        RepeatingMode.initRepeatingCount();

        mActivatedRepeatingModeMap.values().stream()
                .filter(activatedRepeatingKeyQueue -> !activatedRepeatingKeyQueue.isEmpty())
                .forEach(activatedRepeatingKeyQueue -> {
                    RepeatingKey maxFrameRateRepeatingKey = activatedRepeatingKeyQueue.peek();
                    int maxFps = (int) (maxAeTargetFps *
                            maxFrameRateRepeatingKey.getFrameRateRatio());

                    repeatingModeMaxFpsMap.put(
                            maxFrameRateRepeatingKey.getMode(), maxFps);
                });

        int gcdFps = CalculationUtils.gcd(repeatingModeMaxFpsMap.values());

        repeatingModeMaxFpsMap.forEach((repeatingMode, maxFps) -> {
            CLog.i(MAKER_REPEATING_MODE_MANAGER_TAG, "calculateRepeatingCount - " +
                    repeatingMode + ", maxFps : " + maxFps);

            repeatingMode.setRepeatingCount(maxFps / gcdFps);
        });
    }

    /**
     * The repeat count is mutable state on the enum constants. It is therefore shared by every
     * manager in the process and overwritten by each calculateRepeatingCount call.
     */
    public enum RepeatingMode {
        PREVIEW_SURFACE,
        MAIN_PREVIEW_CALLBACK,
        MAIN_PREVIEW_CALLBACK_ONLY,
        SUB_PREVIEW_CALLBACK,
        PREVIEW_DEPTH,
        PREVIEW_AR_CORE,
        RECORD_SURFACE,
        EXTRA_SURFACE ;

        private int repeatingCount;

        public static void initRepeatingCount() {
            Arrays.stream(RepeatingMode.values()).forEach(repeatingMode -> repeatingMode.setRepeatingCount(0));
        }

        public int getRepeatingCount() {
            return repeatingCount;
        }

        public void setRepeatingCount(int repeatingCount) {
            this.repeatingCount = repeatingCount;
        }
    }

    /**
     * The ratio can be replaced through setRational, which changes it for every user of that
     * constant.
     */
    public enum FrameRate {
        RATIO_NONE(new Rational(0, 1)),
        RATIO_4_OVER_5(new Rational(4, 5)),
        RATIO_MAX_PREVIEW_FPS(new Rational(1, 1)),
        ;

        Rational ratio;

        FrameRate(Rational ratio) {
            this.ratio = ratio;
        }

        /**
         * Returns the constant whose ratio has exactly this float value, else RATIO_NONE. For
         * example, 0.8f matches RATIO_4_OVER_5 and 0.5f gives RATIO_NONE.
         */
        public static FrameRate getFrameRate(float ratio) {
             return Arrays.stream(FrameRate.values())
                    .filter(frameRate -> Objects.equals(
                            frameRate.getRational().floatValue(), ratio))
                    .findAny().orElse(RATIO_NONE);
        }

        public Rational getRational() {
            return ratio;
        }

        public float getRationalValue() {
            return ratio.floatValue();
        }

        public void setRational(Rational ratio) {
            this.ratio = ratio;
        }

        /**
         * True only when this ratio is strictly less than the target's, for example RATIO_NONE
         * against any positive ratio.
         */
        public boolean compareFrameRate(FrameRate targetFrameRate) {
            return this.ratio.compareTo(targetFrameRate.getRational()) < 0;
        }
    }
}
