/*
 * Enforces a fixed order of named steps: startSequence only accepts the step right after the
 * current one, and only once the current one has ended. A step can carry conditions from
 * addCondition; endSequence(sequence, condition) removes them one by one from a per-run copy and
 * completes the step when none remain, while endSequence(sequence) completes it at once. Ending
 * the last step calls clearSequence, which resets to before the first step so the order can run
 * again. Every public method is synchronized on the instance, and SequenceCallback hears starts
 * and completions while that lock is held.
 */
package com.samsung.android.camera.core2.util;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * concept :
 * <pre>
 * sequence order checker, completion checker
 * also has thread safety
 * </pre>
 */
public class Sequencer {

    private static final CLog.Tag TAG = new CLog.Tag(Sequencer.class.getSimpleName());

    private final String mName;
    /**
     * Fixed-size list in constructor order; a step's position is its indexOf, so a name listed
     * twice resolves to its first position.
     */
    private final List<String> mSequenceList;
    /**
     * Condition templates per step, never consumed; startSequence copies one into
     * mCurrentConditionListMap for the run in progress.
     */
    private final Map<String, List<String>> mConditionListMap = new HashMap<String, List<String>>();
    private final Map<String, List<String>> mCurrentConditionListMap = new HashMap<String, List<String>>();
    /**
     * Optional payload per step, stored by startSequence(sequence, data) and dropped when that
     * step ends or the sequence is cleared.
     */
    private final Map<String, Object> mSequenceData = new HashMap<String, Object>();

    /**
     * -1 means no step has started yet; together with mCurrentSequenceStarted it tells whether the
     * step at this index is running or has already ended.
     */
    private int mCurrentSequenceIndex = -1;
    private boolean mCurrentSequenceStarted;
    private SequenceCallback mSequenceCallback;

    public Sequencer(String name, String... sequences) {
        ConditionChecker.checkNotEmpty(name, "name");
        ConditionChecker.checkArrayLengthNotZero(sequences, "sequences");

        this.mName = name;
        this.mSequenceList = Arrays.asList(sequences);
    }

    public synchronized void addCondition(String sequence, String... conditions) {
        if (!mSequenceList.contains(sequence)) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s addSubSequence fail - sequence %s is not contained sequence list", mName, sequence));
        }
        // Replaces any earlier condition list for this step; the new list takes effect from the
        // next startSequence of that step.
        mConditionListMap.put(sequence, Arrays.asList(conditions));
    }

    public synchronized void clearSequence() {
        // A step still running when cleared is reported complete first, so a listener is not left
        // with a start that never completes; when the last step ends normally
        // mCurrentSequenceStarted is already false, so no second completion is sent.
        if (mCurrentSequenceStarted && mCurrentSequenceIndex >= 0 && mSequenceCallback != null) {
            mSequenceCallback.onSequenceComplete(mSequenceList.get(mCurrentSequenceIndex));
        }
        mCurrentSequenceIndex = -1;
        mCurrentSequenceStarted = false;
        mCurrentConditionListMap.clear();
        mSequenceData.clear();
    }

    public synchronized void endSequence(String sequence, String condition) {
        int endSequenceIndex = mSequenceList.indexOf(sequence);
        if (endSequenceIndex < 0) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s endSequence fail - sequence %s is not contained sequence list", mName, sequence));
        } else if (mCurrentSequenceIndex != endSequenceIndex) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s endSequence fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ? mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        } else {
            List<String> conditionList = mConditionListMap.get(sequence);
            // A step without registered conditions cannot be ended this way; the single-argument
            // endSequence ends those.
            if (conditionList == null || !conditionList.contains(condition)) {
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "%s endSequence fail - condition %s is not contained condition list for sequence %s", mName, condition, sequence));
            } else if (!mCurrentSequenceStarted) {
                throw new InvalidOperationException(String.format(Locale.UK, "%s endSequence fail - sequence %s is not started or ended, it must be started", mName, sequence));
            } else {
                List<String> currentConditionList = mCurrentConditionListMap.get(sequence);
                // remove returns false for a condition already ended in this run, which is logged
                // and ignored instead of thrown.
                if (!currentConditionList.remove(condition)) {
                    CLog.w(TAG, "%s endSequence - duplicated call for sequence %s and condition %s, ignore", mName, sequence, condition);
                } else {
                    // Example with conditions a and b: ending a leaves [b], ending b leaves the
                    // list empty and completes the step.
                    if (currentConditionList.isEmpty()) {
                        mCurrentSequenceStarted = false;
                        mSequenceData.remove(sequence);
                        CLog.i(TAG, "%s endSequence - sequence %s, condition %s", mName, sequence, condition);
                        if (mSequenceCallback != null) {
                            mSequenceCallback.onSequenceComplete(sequence);
                        }
                        // Ending the last listed step resets the whole order, so startSequence can
                        // begin again from the first step; with steps A, B that happens once B
                        // ends.
                        if (endSequenceIndex == mSequenceList.size() - 1) {
                            clearSequence();
                        }
                    }
                }
            }

        }
    }

    /**
     * Completes the current step without looking at its conditions, even if some are still
     * outstanding.
     */
    public synchronized void endSequence(String sequence) {
        int endSequenceIndex = mSequenceList.indexOf(sequence);
        if (endSequenceIndex < 0) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s endSequence fail - sequence %s is not contained sequence list", mName, sequence));
        } else if (mCurrentSequenceIndex != endSequenceIndex) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s endSequence fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ? mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        } else if (!mCurrentSequenceStarted) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s endSequence fail - sequence %s is not started or ended, it must be started", mName, sequence));
        } else {
            mCurrentSequenceStarted = false;
            mSequenceData.remove(sequence);
            CLog.i(TAG, "%s endSequence - sequence %s", mName, sequence);
            if (mSequenceCallback != null) {
                mSequenceCallback.onSequenceComplete(sequence);
            }
            if (endSequenceIndex == mSequenceList.size() - 1) {
                clearSequence();
            }
        }
    }

    /**
     * Unlike start and end, a wrong step or state here is logged and yields null instead of
     * throwing; null also comes back for a running step started without data.
     */
    public synchronized Object getSequenceData(String sequence) {
        int endSequenceIndex = mSequenceList.indexOf(sequence);
        if (endSequenceIndex < 0) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not contained sequence list", mName, sequence);
            return null;
        } else if (mCurrentSequenceIndex != endSequenceIndex) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ? mSequenceList.get(mCurrentSequenceIndex) : "NONE");
            return null;
        } else if (!mCurrentSequenceStarted) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not started or ended, it must be started", mName, sequence);
            return null;
        } else {
            return mSequenceData.get(sequence);
        }
    }

    public synchronized boolean isValidSequence(String sequence) {
        try {
            // With no step started the index is -1, so the list lookup throws and the answer is
            // false.
            return Objects.equals(mSequenceList.get(mCurrentSequenceIndex), sequence) && mCurrentSequenceStarted;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public synchronized boolean isValidSequence(String sequence, String condition) {
        List<String> currentConditionList = mCurrentConditionListMap.get(sequence);
        return isValidSequence(sequence) && currentConditionList != null && currentConditionList.contains(condition);
    }

    public synchronized void setSequenceCallback(SequenceCallback sequenceCallback) {
        mSequenceCallback = sequenceCallback;
    }

    public synchronized void startSequence(String sequence) {
        int startSequenceIndex = mSequenceList.indexOf(sequence);
        if (startSequenceIndex < 0) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "%s startSequence fail - sequence %s is not contained sequence list", mName, sequence));
        } else if (mCurrentSequenceIndex != startSequenceIndex - 1) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s startSequence fail - sequence %s is not next of current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ? mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        } else if (mCurrentSequenceStarted) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s startSequence fail - current sequence %s already started, it must be ended", mName, mSequenceList.get(mCurrentSequenceIndex)));
        } else {
            mCurrentSequenceIndex = startSequenceIndex;
            mCurrentSequenceStarted = true;
            List<String> conditionList = mConditionListMap.get(sequence);
            if (conditionList != null) {
                // A copy is stored so endSequence can remove conditions without emptying the
                // template for later runs.
                mCurrentConditionListMap.put(sequence, new ArrayList(conditionList));
            }
            CLog.i(TAG, "%s startSequence - sequence %s", mName, sequence);
            if (mSequenceCallback != null) {
                mSequenceCallback.onSequenceStarted(sequence);
            }
        }
    }

    public synchronized void startSequence(String sequence, Object data) {
        // Data is stored only after startSequence succeeds, so a rejected start leaves
        // mSequenceData untouched.
        startSequence(sequence);
        mSequenceData.put(sequence, data);
    }

    public interface SequenceCallback {
        void onSequenceComplete(String sequence);

        void onSequenceStarted(String sequence);
    }
}
