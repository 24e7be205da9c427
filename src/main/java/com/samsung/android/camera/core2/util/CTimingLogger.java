/*
 * Records named elapsed-realtime timestamps and logs the gap between each pair plus the total, but
 * only when the log.tag.SAMSUNG_CAMERA_TIME property is "T" or "t" at the latest reset.
 */
package com.samsung.android.camera.core2.util;

import android.os.SemSystemProperties;
import android.os.SystemClock;

import java.util.ArrayList;

public class CTimingLogger {
    private boolean mDisabled;
    private CLog.Tag mTag;
    private String mLabel;
    ArrayList<Long> mSplits;
    ArrayList<String> mSplitLabels;

    public CTimingLogger(CLog.Tag tag, String label) {
        reset(tag, label);
    }

    public void reset(CLog.Tag tag, String label) {
        mTag = tag;
        mLabel = label;
        reset();
    }

    /**
     * The property is read only here, so a change takes effect at the next reset; the first split
     * has a null label and marks the start.
     */
    public void reset() {
        final String dumpProp = SemSystemProperties.get("log.tag.SAMSUNG_CAMERA_TIME", "F");
        mDisabled = !(dumpProp.equals("T") || dumpProp.equals("t"));

        if (mDisabled)
            return;

        if (mSplits == null) {
            mSplits = new ArrayList<Long>();
            mSplitLabels = new ArrayList<String>();
        } else {
            mSplits.clear();
            mSplitLabels.clear();
        }
        addSplit(null);
    }

    public void addSplit(String splitLabel) {
        if (mDisabled)
            return;

        long now = SystemClock.elapsedRealtime();
        mSplits.add(now);
        mSplitLabels.add(splitLabel);
    }

    /**
     * Example: splits at 100, 130 and 175 ms labelled null, "a" and "b" log "30 ms, a", "45 ms, b"
     * and "end, 75 ms".
     */
    public void dumpToLog() {
        if (mDisabled)
            return;

        CLog.i(mTag, mLabel + ": begin");
        final long first = mSplits.get(0);
        long now = first;
        for (int i = 1; i < mSplits.size(); i++) {
            now = mSplits.get(i);
            final String splitLabel = mSplitLabels.get(i);
            final long prev = mSplits.get(i - 1);
            CLog.i(mTag, mLabel + ":      " + (now - prev) + " ms, " + splitLabel);
        }
        CLog.i(mTag, mLabel + ": end, " + (now - first) + " ms");
    }

}
