/*
 * Drives a node's lifecycle through initializing, activated or initialized, deinitializing and
 * deinitialized states, using the inherited state plus a second lock with its own initialized
 * condition. Every state change takes mStateLock then mStateLock2 and releases them in reverse,
 * keeping one lock order across threads. initialize runs the inherited initializeInternal on a new
 * thread or on the caller's. deinitialize waits up to five seconds for a running initialization
 * before tearing down. Finishing initialization signals both conditions, waking waiters tied to
 * either lock, including the nativeCall2 and tryNativeCall2 paths.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Node2 extends Node {
    /**
     * Always taken after mStateLock and released before it.
     */
    protected final ReentrantLock mStateLock2 = new ReentrantLock();
    /**
     * Signalled together with mInitializedCond whenever initialization publishes its final state.
     */
    protected final Condition mInitializedCond2 = mStateLock2.newCondition();

    protected Node2(int key, CLog.Tag nodeTag) {
        // Defaults to having a native node.
        this(key, nodeTag, true);
    }

    protected Node2(int key, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(key, nodeTag, hasNativeNode);
    }

    public void deinitialize() {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            CLog.i(getNodeTag(), "deinitialize");

            // Returning here still runs the finally block, so both locks are released.
            if (isDeInitialized()) return;

            if (mState.compareState(State.INITIALIZING)) {
                // Dropping mStateLock2 before waiting lets the initializing thread, which takes
                // both locks to publish its final state and signal, acquire it.
                mStateLock2.unlock();

                try {
                    // Waits at most five seconds; a false result means initialization did not
                    // signal in time, and deinitialization is aborted with an exception.
                    if (!mInitializedCond.await(5, TimeUnit.SECONDS))
                        throw new InvalidOperationException(String.format(Locale.UK,
                                "%s: deinitialize fail - waiting time for node initializing is expired", getNodeTag()));
                } catch (InterruptedException e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "%s: deinitialize fail - get interrupt during waiting for node initializing, %s", getNodeTag(), e));
                } finally {
                    // Relocking here keeps the outer finally's unlock balanced; without it that
                    // unlock would throw IllegalMonitorStateException.
                    mStateLock2.lock();
                }
            }

            // An invalid transition throws IllegalStateException, which is rethrown below with the
            // node tag.
            mState.checkTransitState(State.DEINITIALIZING);
            mState = State.DEINITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK,
                    "%s: deinitialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }

        // Timeout executors are shut down only in debug builds, and outside the locks.
        if (DEBUG) {
            if (mInitTimeoutExecutor != null) {
                mInitTimeoutExecutor.shutdown();
                mInitTimeoutExecutor = null;
            }

            if (mPictureProcessTimeoutExecutor != null) {
                mPictureProcessTimeoutExecutor.shutdown();
                mPictureProcessTimeoutExecutor = null;
            }
        }

        TraceWrapper.traceBegin(getNodeTag().toString() + "-onDeinitialized");
        // Subclass teardown runs with no state lock held.
        onDeinitialized();
        TraceWrapper.traceEnd();

        mStateLock.lock();
        mStateLock2.lock();
        try {
            // The native release and the final state write happen under both locks, so no other
            // state change interleaves.
            releaseNativeNode();
            mState = State.DEINITIALIZED;
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    public void initialize(final boolean activate, boolean asyncInit) {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            CLog.i(getNodeTag(), "initialize - activate %b, asyncInit %b", activate, asyncInit);

            // A second call during initialization is ignored rather than starting another
            // initializer.
            if (isInitializing()) {
                CLog.w(getNodeTag(), "initialize - already node is initializing, ignore");
                return;
            }

            if (isInitialized()) {
                // An already initialized node only has its activation adjusted.
                if (isActivated() != activate) setActivate(activate);
                return;
            }

            // Validated before any thread is started, so an invalid transition throws without side
            // effects.
            mState.checkTransitState(State.INITIALIZING);
            if (asyncInit) {
                // The thread runs initializeInternal without locks, then takes both locks to
                // publish ACTIVATED or INITIALIZED and wake waiters on both conditions.
                mInitializingThread = new Thread(getNodeTag().toString() + " Initializing Thread") {
                    public void run() {
                        initializeInternal(activate);

                        mStateLock.lock();
                        mStateLock2.lock();
                        try {
                            mState = activate ? Node.State.ACTIVATED : Node.State.INITIALIZED;
                            mInitializedCond.signalAll();
                            mInitializedCond2.signalAll();
                        } finally {
                            mStateLock2.unlock();
                            mStateLock.unlock();
                        }

                        TraceWrapper.asyncTraceEnd(getNodeTag().toString() + "-initializingThread", 0);
                    }
                };

                // Cookie 0 matches the asyncTraceEnd at the end of the thread's run.
                TraceWrapper.asyncTraceBegin(getNodeTag().toString() + "-initializingThread", 0);
                mInitializingThread.start();
                mInitializingThreadId = mInitializingThread.getId();

                // The thread starts before INITIALIZING is written, yet this method holds both
                // locks until its finally block, so the thread's final state write always lands
                // after this one.
                mState = State.INITIALIZING;
            } else {
                // Synchronous initialization records the caller's thread id instead.
                mInitializingThreadId = Thread.currentThread().getId();
                mState = State.INITIALIZING;
            }

        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK,
                    "%s: initialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }

        // The async path returns immediately, and waiting callers rely on the condition signals.
        if (asyncInit) return;

        // Runs on the caller's thread outside the locks.
        initializeInternal(activate);

        mStateLock.lock();
        mStateLock2.lock();
        try {
            mState = activate ? State.ACTIVATED : State.INITIALIZED;
            mInitializedCond.signalAll();
            mInitializedCond2.signalAll();
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    public void setActivate(boolean activate) {
        mStateLock.lock();
        mStateLock2.lock();
        try {
            CLog.i(getNodeTag(), "setActivate - activate %b", activate);

            // Activation maps to ACTIVATED, otherwise to INITIALIZED.
            State nextState = activate ? State.ACTIVATED : State.INITIALIZED;
            mState.checkTransitState(nextState);

            mState = nextState;
        } catch (IllegalStateException e) {
            // An invalid transition is only logged; the state stays unchanged and nothing is
            // thrown.
            CLog.w(getNodeTag(), "setActivate - " + e);
        } finally {
            mStateLock2.unlock();
            mStateLock.unlock();
        }
    }

    /**
     * node 초기화가 완료된 이후 사용 가능한 native call 함수
     */
    protected <RET> RET nativeCall2(NativeNode.Command<RET> command, Object... args) throws InvalidOperationException {
        // Passes mStateLock2 and mInitializedCond2 to the inherited helper, along with a label
        // naming this method.
        return nativeCallInternal("nativeCall2", mStateLock2, mInitializedCond2, command, args);
    }

    /**
     * Null 반환이 필요한 native call 함수
     */
    protected <RET> RET tryNativeCall2(NativeNode.Command<RET> command, Object... args) {
        // Same lock and condition as nativeCall2, but through the inherited try helper used where
        // a null result is needed.
        return tryNativeCallInternal("tryNativeCall2", mStateLock2, mInitializedCond2, command, args);
    }
}
