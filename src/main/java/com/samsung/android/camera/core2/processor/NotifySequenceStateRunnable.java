/*
 * Holds a post process thread, a sequence state, a time value and a Condition so a state change
 * can be delivered later by whatever runs this Runnable; run passes the state, time and Condition
 * unchanged to the thread's onSequenceStateChanged.
 */
package com.samsung.android.camera.core2.processor;

import java.util.concurrent.locks.Condition;

/**
 * Forwards a sequence state change to the given post process thread.
 */
public final class NotifySequenceStateRunnable implements Runnable {
    public final PostProcessor.PostProcessThread thread;
    public final PostProcessor.PostProcessSequenceState state;
    public final long time;
    public final Condition condition;

    public NotifySequenceStateRunnable(PostProcessor.PostProcessThread postProcessThread,
            PostProcessor.PostProcessSequenceState postProcessSequenceState, long time, Condition condition) {
        this.thread = postProcessThread;
        this.state = postProcessSequenceState;
        this.time = time;
        this.condition = condition;
    }

    @Override
    public final void run() {
        this.thread.onSequenceStateChanged(this.state, this.time, this.condition);
    }
}
