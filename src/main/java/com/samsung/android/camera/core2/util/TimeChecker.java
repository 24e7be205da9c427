/*
 * Tells whether a set duration has passed since a reference point measured with System.nanoTime:
 * construction and setElapseTime set the reference, checkTime restarts it, and isElapsed compares
 * the time since then with the duration.
 */
package com.samsung.android.camera.core2.util;

import java.util.concurrent.TimeUnit;

public class TimeChecker {

    private ElapseTimeChecker mElapseTimeChecker;

    public TimeChecker(long elapseTime, TimeUnit timeUnit) {
        setElapseTime(elapseTime, timeUnit);
    }

    public void checkTime() {
        mElapseTimeChecker.checkTime();
    }

    public long getElapseTime(TimeUnit timeUnit) {
        return mElapseTimeChecker.getElapseTime(timeUnit);
    }

    public void setElapseTime(long elapseTime, TimeUnit timeUnit) {
        // A fresh checker also resets the reference point, so changing the duration restarts the
        // wait.
        mElapseTimeChecker = new ElapseTimeChecker(elapseTime, timeUnit);
    }

    public boolean isElapsed() {
        return mElapseTimeChecker.isElapsed();
    }

    private static class ElapseTimeChecker {

        private final long mElapseTime;
        private final TimeUnit mTimeUnit;
        private long mLastCheckTime;

        ElapseTimeChecker(long elapseTime, TimeUnit timeUnit) {
            ConditionChecker.checkNonnegative(elapseTime, "elapseTime");
            ConditionChecker.checkNotNull(timeUnit, "timeUnit");

            this.mElapseTime = elapseTime;
            this.mTimeUnit = timeUnit;

            mLastCheckTime = System.nanoTime();
        }

        public void checkTime() {
            mLastCheckTime = System.nanoTime();
        }

        public long getElapseTime(TimeUnit timeUnit) {
            ConditionChecker.checkNotNull(timeUnit, "timeUnit");

            return timeUnit.convert(mElapseTime, mTimeUnit);
        }

        public boolean isElapsed() {
            long diff = System.nanoTime() - mLastCheckTime;
            // Elapsed nanoseconds are truncated to the duration's unit and must exceed it
            // strictly: with 100 ms set, 100.9 ms converts to 100 and is not yet elapsed, and a
            // duration of 0 counts as elapsed from 1 ms on.
            return mTimeUnit.convert(diff, TimeUnit.NANOSECONDS) > mElapseTime;
        }
    }
}
