/*
 * Stand-in for the vendor highlight engine (com.samsung.srcb.highlight), which finds the moments
 * of action in a preview stream. Here an event is a run of frames that each differ from the frame
 * before by more than a threshold: the mean absolute difference of luma samples on a grid (64 per
 * side). Frame timestamps are in microseconds; event times are in milliseconds, from the frame
 * before the first changed one to the last changed one.
 */
package com.samsung.srcb.highlight;

import java.util.ArrayList;
import java.util.List;

public class EventFinder {
    private static final int SAMPLES_PER_SIDE = 64;
    private static final int MOTION_THRESHOLD = 12;

    public static class EventResult {
        public long startTime;
        public long endTime;
    }

    private final List<EventResult> mEvents = new ArrayList<>();
    private boolean mInEvent;
    private int[] mPrevLuma;
    private long mPrevTimeMs;

    public synchronized void init(int width, int height, int format) {
        release();
    }

    public synchronized void release() {
        mEvents.clear();
        mInEvent = false;
        mPrevLuma = null;
    }

    public synchronized void processFrame(byte[] nv21, int width, int height, int rowStride, int heightSlice,
            int orientation, long timestampUs) {
        int stride = Math.max(rowStride, width);
        int stepX = Math.max(1, width / SAMPLES_PER_SIDE);
        int stepY = Math.max(1, height / SAMPLES_PER_SIDE);
        int[] luma = new int[((width + stepX - 1) / stepX) * ((height + stepY - 1) / stepY)];
        int i = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                luma[i++] = nv21[y * stride + x] & 0xFF;
            }
        }

        long timeMs = timestampUs / 1000;
        if (mPrevLuma != null && mPrevLuma.length == luma.length) {
            long difference = 0;
            for (i = 0; i < luma.length; i++) {
                difference += Math.abs(luma[i] - mPrevLuma[i]);
            }
            if (difference > (long) MOTION_THRESHOLD * luma.length) {
                if (!mInEvent) {
                    EventResult event = new EventResult();
                    event.startTime = mPrevTimeMs;
                    mEvents.add(event);
                    mInEvent = true;
                }
                mEvents.get(mEvents.size() - 1).endTime = timeMs;
            } else {
                mInEvent = false;
            }
        }
        mPrevLuma = luma;
        mPrevTimeMs = timeMs;
    }

    /**
     * The events so far, the one still going included.
     */
    public synchronized EventResult[] getEventList() {
        EventResult[] events = new EventResult[mEvents.size()];
        for (int i = 0; i < events.length; i++) {
            events[i] = new EventResult();
            events[i].startTime = mEvents.get(i).startTime;
            events[i].endTime = mEvents.get(i).endTime;
        }
        return events;
    }
}
