/*
 * Drives a four-state cycle from repeating camera capture results: MONITORING watches AF/AE state,
 * brightness and an interval timer for a reason to re-analyze, WAITING holds until a break time
 * has passed and AF/AE have settled, and ANALYZING lasts until a submitted Task has started and
 * finished, then returns to MONITORING. onRepeatingCaptureResult copies each result's AF mode, AF
 * state, AE state and brightness into the current State constant, then runs that state's handler.
 * Tasks run one at a time on a single-thread pool, and each task start resets both timers from the
 * worker thread. run() enters WAITING and release() goes back to IDLE.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SceneStateManager {

    /**
     * Brightness difference above which MONITORING treats the scene as changed; for example, 100
     * against an analyzed 20 differs by 80 and triggers WAITING.
     */
    private static final int BRIGHTNESS_VALUE_THRESHOLD = 75;
    /**
     * Bit flags for mCheckFlag; when both are set only the AF check runs in MONITORING, because
     * the AE check sits in the else branch.
     */
    public static int AF_CHECK = 0x0001;
    public static int AE_CHECK =  0x0002;

    private final Object mStateLock = new Object();
    private final TimeChecker mBreakTimeChecker;
    private final TimeChecker mIntervalTimeChecker;
    private final CLog.Tag TAG;

    private StateChangedCallback mStateChangedCallback;
    private final ExecutorServiceEx mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    private final Object mFutureLock = new Object();
    private Future<?> mFuture;
    private TaskCallback mTaskCallback;
    /**
     * Written on the worker thread in onTaskStarted and read under mFutureLock while ANALYZING;
     * cleared when ANALYZING ends.
     */
    private boolean mIsTaskStarted;
    private State mCurrentState = State.IDLE;
    private int mCheckFlag;
    /**
     * Brightness captured when WAITING hands over to ANALYZING, which MONITORING compares later
     * frames against; starts at Integer.MIN_VALUE and release() puts it back there.
     */
    private int mAnalyzedBrightnessValue = Integer.MIN_VALUE;

    public SceneStateManager(CLog.Tag tag, long breakTime, long intervalTime, StateChangedCallback listener, int checkFlag) {
        this.mBreakTimeChecker = new TimeChecker(breakTime, TimeUnit.MILLISECONDS);
        this.mIntervalTimeChecker = new TimeChecker(intervalTime, TimeUnit.MILLISECONDS);
        this.TAG = new CLog.Tag(tag + "/" + SceneStateManager.class.getSimpleName());
        this.mStateChangedCallback = listener;
        this.mCheckFlag = checkFlag;
        this.mTaskCallback = new TaskCallback() {
            @Override
            public void onTaskFinished() {
                CLog.i(TAG, "TaskCallback onTaskFinished");
            }

            @Override
            public void onTaskStarted() {
                CLog.i(TAG, "TaskCallback onTaskStarted");
                // Restarting both timers here means the interval and the break time are measured
                // from the start of the latest task, not from when it was submitted.
                mIsTaskStarted = true;
                mIntervalTimeChecker.checkTime();
                mBreakTimeChecker.checkTime();
            }
        };
    }

    public State getCurrentState() {
        synchronized (mStateLock) {
            return mCurrentState;
        }
    }

    public long getInterval() {
        return mIntervalTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    public void setInterval(long interval) {
        mIntervalTimeChecker.setElapseTime(interval, TimeUnit.MILLISECONDS);
    }

    public void setBreakTime(long breakTime) {
        mBreakTimeChecker.setElapseTime(breakTime, TimeUnit.MILLISECONDS);
    }

    public void onRepeatingCaptureResult(CaptureResult result, boolean needAnalysis) {
        synchronized (mStateLock) {
            // The readings are stored on the current enum constant itself, so the handlers below
            // read this frame's values through mCurrentState.
            mCurrentState.setAfMode(result.get(CaptureResult.CONTROL_AF_MODE));
            mCurrentState.setAfState(result.get(CaptureResult.CONTROL_AF_STATE));
            mCurrentState.setAeState(result.get(CaptureResult.CONTROL_AE_STATE));
            // A result without the vendor brightness key counts as brightness 0.
            mCurrentState.setBrightnessValue(Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0));

            switch (mCurrentState) {
                case IDLE:
                    break;
                case MONITORING:
                    processMonitoringState();
                    break;
                case WAITING:
                    processWaitingState(needAnalysis);
                    break;
                case ANALYZING:
                    processAnalyzingState();
                    break;
                default:
                    CLog.e(TAG, "unknown State!!");
                    break;
            }
        }
    }

    private void processMonitoringState() {
        synchronized (mFutureLock) {
            // An interval of 0 turns this periodic trigger off; otherwise, once the interval has
            // passed since the last task start (or construction or setInterval) and no task is
            // pending or running, MONITORING moves to WAITING regardless of AF/AE.
            if (mIntervalTimeChecker.getElapseTime(TimeUnit.MILLISECONDS) != 0 && mIntervalTimeChecker.isElapsed() && (mFuture == null || mFuture.isDone())) {
                CLog.i(TAG, "MONITORING - max time");
                stateChange(State.WAITING);
                return;
            }
        }

        // With AF checking, a disabled or fixed focus falls back to brightness: a change of more
        // than BRIGHTNESS_VALUE_THRESHOLD from the last analyzed value triggers WAITING; otherwise
        // an active or passive AF scan does.
        if ((AF_CHECK & mCheckFlag) == (AF_CHECK)) {
            if (mCurrentState.isInactiveAfStatus()) {
                if (mCurrentState.isBrightnessValueChanged(mAnalyzedBrightnessValue)) {
                    CLog.i(TAG, "MONITORING - change brightness Value");
                    stateChange(State.WAITING);
                }
            } else if (mCurrentState.isAfScanStarted()) {
                CLog.i(TAG, "MONITORING - af scan");
                stateChange(State.WAITING);
            }
        } else if ((AE_CHECK & mCheckFlag) == (AE_CHECK)) {
            if(mCurrentState.isAeSearchingStarted()) {
                CLog.i(TAG, "MONITORING - ae searching");
                stateChange(State.WAITING);
            }
        }
    }

    private void processWaitingState(boolean needAnalysis) {
        // A break time of 0 skips this wait; otherwise nothing happens until the break time has
        // passed since the last task start, even if AF and AE have already settled.
        if (mBreakTimeChecker.getElapseTime(TimeUnit.MILLISECONDS) != 0 && !mBreakTimeChecker.isElapsed()) {
            return;
        }

        // needAnalysis comes from the caller per frame; the scene counts as ready when focus is
        // inactive or has finished scanning and AE is converged or asks for flash.
        if (needAnalysis && (mCurrentState.isInactiveAfStatus() || mCurrentState.isAfScanCompleted()) && mCurrentState.isAeConverged()) {
            CLog.i(TAG, "WAITING - converged and focused");
            // Saved before the state change so the next MONITORING pass compares brightness
            // against this frame.
            mAnalyzedBrightnessValue = mCurrentState.getBrightnessValue();
            stateChange(State.ANALYZING);
        }
    }

    private void processAnalyzingState() {
        synchronized (mFutureLock) {
            // Requiring mIsTaskStarted keeps a future from an earlier cycle, already done, from
            // ending ANALYZING before a new task has begun.
            if (mIsTaskStarted && mFuture != null && mFuture.isDone()) {
                CLog.i(TAG, "ANALYZING - done");
                stateChange(State.MONITORING);
                mIsTaskStarted = false;
            }
        }
    }

    public void run() {
        synchronized (mStateLock) {
            // Sets WAITING directly, without calling mStateChangedCallback as stateChange does.
            mCurrentState = State.WAITING;
        }
    }

    public void release() {
        // The task pool is shut down before the state resets; clearing mCheckFlag turns off both
        // the AF and AE checks for any later MONITORING pass.
        mThreadPool.shutdownSafely(TAG, 3);
        synchronized (mStateLock) {
            mCurrentState = State.IDLE;
        }
        mCheckFlag = 0;
        mAnalyzedBrightnessValue = Integer.MIN_VALUE;
    }

    public void submitTask(Task task) {
        synchronized (mFutureLock) {
            // A task offered while another is pending or running is not submitted, so at most one
            // analysis runs at a time.
            if (mFuture == null || mFuture.isDone()) {
                task.setTaskCallback(this.mTaskCallback);
                mFuture = mThreadPool.submit(task);
            }
        }
    }
    private void stateChange(State nextState) {
        synchronized (mStateLock) {
            // Repeated requests for the same state are ignored, so the callback fires only on real
            // transitions; it runs while mStateLock is held, on the thread that delivered the
            // capture result.
            if (mCurrentState == nextState) {
                return;
            }

            CLog.i(TAG, "stateChange(" + mCurrentState + " -> " + nextState + ")");
            mCurrentState = nextState;

            if (mStateChangedCallback != null) {
                mStateChangedCallback.onStateChanged(nextState);
            }
        }
    }

    /**
     * run() brackets process() with the onTaskStarted and onTaskFinished callbacks; process() does
     * nothing here, so a Task used as is only triggers the callbacks.
     */
    public static class Task implements Runnable {

        protected final ByteBuffer previewBuffer;
        protected long timestamp;
        protected TaskCallback mCallback;

        public Task(ByteBuffer previewBuffer, long timestamp) {
            this.previewBuffer = previewBuffer;
            this.timestamp = timestamp;
        }

        public void process() {
        }

        @Override
        public void run() {
            if (mCallback != null) {
                mCallback.onTaskStarted();
            }

            process();

            if (mCallback != null) {
                mCallback.onTaskFinished();
            }
        }

        protected void setTaskCallback(TaskCallback callback) {
            this.mCallback = callback;
        }
    }
    /**
     * Each constant also holds the latest AF mode, AF state, AE state and brightness written to
     * it; values written while another state was current stay on that other constant.
     */
    public enum State {
        IDLE, MONITORING, WAITING, ANALYZING;
        private Integer afMode;
        private Integer afState;
        private Integer aeState;
        private Integer brightnessValue;

        public boolean isInactiveAfStatus() {
            // Focus counts as inactive when AF is off or the vendor fixed-focus-inactive state is
            // reported; a null value matches neither.
            return Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_OFF) || Objects.equals(afState, SemCameraMetadata.CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE);
        }


        public boolean isBrightnessValueChanged(int analyzedBrightnessValue) {
            return Math.abs(brightnessValue - analyzedBrightnessValue) > BRIGHTNESS_VALUE_THRESHOLD;
        }
        public boolean isAfScanStarted() {
            return Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) || Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        }

        public boolean isAeSearchingStarted() {
            return Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_SEARCHING);
        }

        public boolean isAfScanCompleted() {
            return Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) || Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        }

        public boolean isAeConverged() {
            // FLASH_REQUIRED counts as converged, since AE has settled there even though it asks
            // for flash.
            return Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_CONVERGED) || Objects.equals(aeState, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
        }

        public void setAfMode(Integer afMode) {
            this.afMode = afMode;
        }

        public void setAfState(Integer afState) {
            this.afState = afState;
        }

        public void setAeState(Integer aeState) {
            this.aeState = aeState;
        }

        public Integer getBrightnessValue() {
            return brightnessValue;
        }

        public void setBrightnessValue(Integer brightnessValue) {
            this.brightnessValue = brightnessValue;
        }
    }

    public interface TaskCallback {
        void onTaskStarted();
        void onTaskFinished();
    }

    public interface StateChangedCallback {
        void onStateChanged(State nextState);
    }
}
