/*
 * Queues process requests per sequence id and hands them out one sequence at a time. add files
 * each request into its sequence, creating one on the first request of a new id. poll drains a
 * single current sequence until it has been fully added and fully polled before moving on. Each
 * Sequence counts adds and polls against its total so completion can be detected, and all access
 * goes through synchronized methods.
 */
package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps pending process requests grouped by sequence id.
 * The most recently added sequence is served first.
 */
public class ProcessSequenceStack<E extends ProcessRequest> {
    private static final CLog.Tag TAG = new CLog.Tag(ProcessSequenceStack.class.getSimpleName());
    /**
     * Iteration order is the order in which sequences were created, because adding to an existing
     * key does not move it; poll relies on this to take the newest sequence as the last value.
     */
    private final Map<Integer, Sequence<E>> mSequenceStackMap = new LinkedHashMap<>();
    /**
     * Sequence being drained by poll; null until poll picks one, and null again after it completes
     * or is forced complete.
     */
    private Sequence<E> mCurrentSequence;

    public static class Sequence<E extends ProcessRequest> extends LinkedList<E> {
        private final int mSequenceId;
        private final int mTotalProcessCount;
        private int mAddCount;
        private int mPollCount;

        private Sequence(int sequenceId, int totalProcessCount) {
            mSequenceId = sequenceId;
            mTotalProcessCount = totalProcessCount;
        }

        @Override
        public boolean add(E processRequest) {
            // Caps adds at the total count: with a total of 3, the fourth add throws before the
            // list changes.
            if (mAddCount >= mTotalProcessCount) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "element(sequenceId %d) can't be added over Sequence's totalProcessCount(%d)",
                        processRequest.getSequenceId(), mTotalProcessCount));
            }
            mAddCount++;
            return super.add(processRequest);
        }

        @Override
        public E poll() {
            E element = super.poll();
            if (element != null) {
                // Only real elements count, so polling an empty sequence that is still waiting for
                // requests does not advance completion.
                mPollCount++;
            }
            return element;
        }

        /**
         * Complete only when all expected requests were added, all were polled and none remain
         * queued.
         */
        private boolean isComplete() {
            return (mAddCount >= mTotalProcessCount) && (mPollCount >= mTotalProcessCount) && isEmpty();
        }
    }

    synchronized void add(E processRequest) {
        Sequence<E> foundSequence = mSequenceStackMap.get(processRequest.getSequenceId());
        if (foundSequence == null) {
            foundSequence = new Sequence<>(processRequest.getSequenceId(), processRequest.getTotalProcessCount());
            mSequenceStackMap.put(processRequest.getSequenceId(), foundSequence);
        }
        foundSequence.add(processRequest);
        CLog.i(TAG, "PostProcessThread add - element(sequenceId %d, add/total count %d/%d)",
                foundSequence.mSequenceId, foundSequence.mAddCount, foundSequence.mTotalProcessCount);
    }

    /**
     * Drops the current sequence together with any requests still queued in it, so the next poll
     * picks the newest remaining sequence.
     */
    synchronized void setForcedCurrentSequenceComplete() {
        if (mCurrentSequence != null) {
            mSequenceStackMap.remove(mCurrentSequence.mSequenceId);
            mCurrentSequence = null;
        }
    }

    /**
     * Returns the next request of the current sequence, choosing the most recently added
     * sequence when none is current.
     *
     * @return E null if no sequence is stored
     */
    synchronized E poll() {
        // Once chosen, a sequence stays current until complete; while it waits for more requests,
        // poll returns null even if other sequences hold requests.
        if (mCurrentSequence == null) {
            if (mSequenceStackMap.isEmpty()) {
                return null;
            }
            // Example: with sequences 5 and then 7 created, size is 2 and index 1 selects sequence
            // 7.
            int lastElementIndex = mSequenceStackMap.size() - 1;
            mCurrentSequence = (Sequence<E>) mSequenceStackMap.values().toArray()[lastElementIndex];
        }

        E postProcessRequest = mCurrentSequence.poll();
        CLog.i(TAG, "PostProcessThread poll - element(sequenceId %d, add %d, poll %d, total %d)",
                mCurrentSequence.mSequenceId, mCurrentSequence.mAddCount, mCurrentSequence.mPollCount,
                mCurrentSequence.mTotalProcessCount);
        // Removing the completed sequence lets the next poll choose again; the request just polled
        // is still returned.
        if (mCurrentSequence.isComplete()) {
            mSequenceStackMap.remove(mCurrentSequence.mSequenceId);
            mCurrentSequence = null;
        }
        return postProcessRequest;
    }


    synchronized boolean isEmpty() {
        return mSequenceStackMap.isEmpty();
    }

    /**
     * Counts queued requests across all sequences, not the number of sequences.
     */
    synchronized int size() {
        int size = 0;
        for (Sequence<E> sequence : mSequenceStackMap.values()) {
            size += sequence.size();
        }
        return size;
    }
}
