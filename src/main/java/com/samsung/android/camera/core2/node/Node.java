/*
 * Runs a processing graph in which nodes pass pictures, preview frames and depth maps from port to
 * port, and can forward commands to a native counterpart of each node. Data enters through
 * InputPort.set and the port's CoreInterface either processes it or passes it on. It then moves to
 * the linked OutputPort, and from there to a data callback and the next node's input port, and the
 * last return value flows back to the caller. One ReentrantLock and its condition guard the
 * lifecycle State: DEINITIALIZED, then INITIALIZING, then INITIALIZED or ACTIVATED, and back
 * through DEINITIALIZING. Native calls and port input wait on that condition while another thread
 * initializes, and each initialize hands the commands kept by tryNativeCall to onInitialized.
 */
package com.samsung.android.camera.core2.node;

import android.media.Image;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ReflectionUtils;
import com.samsung.android.camera.core2.util.TimeoutExecutor;
import com.sec.android.app.TraceWrapper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The base class of every image processing node.
 *
 * <p>
 *     A node has typed input and output ports. Data set on an input port is processed by the
 *     port's CoreInterface when it needs processing (by default: while the node is activated),
 *     and otherwise passed on unchanged; the result goes to the linked output port, and from
 *     there to the connected input port of the next node or to the port's data callback. All of
 *     it runs synchronously on the caller's thread, and the last node's result is returned. A
 *     null result stops the chain.
 * </p>
 * <p>
 *     A node with a native node forwards its commands to a {@link NativeNode} with the node id as
 *     key. Commands sent with tryNativeCall are kept and sent again when the node initializes.
 * </p>
 */
public abstract class Node {
    /**
     * The init and picture timeout watchdogs are only created and armed while this is true.
     */
    protected static final boolean DEBUG = false;

    /**
     * Upper bound for deinitialize and waitInitializing when they wait for an initialize running
     * on another thread.
     */
    private static final long INITIALIZING_WAIT_TIME_SEC = 5;
    private static final long INIT_TIMEOUT_SEC = 5;
    private static final long PICTURE_PROCESS_TIMEOUT_SEC = 10;

    /**
     * The empty braces make an anonymous subclass, which PortType needs to read ImageBuffer from
     * its type argument; a plain PortType can't be created because the class is abstract.
     */
    public static final PortType<ImageBuffer> PORT_TYPE_PICTURE = new PortType<ImageBuffer>("PICTURE") {
    };
    public static final PortType<ImageFile> PORT_TYPE_PICTURE_FILE = new PortType<ImageFile>("PICTURE_FILE") {
    };
    public static final PortType<Image> PORT_TYPE_PREVIEW = new PortType<Image>("PREVIEW") {
    };
    public static final PortType<ImageBuffer> PORT_TYPE_BACKGROUND_PREVIEW = new PortType<ImageBuffer>("BACKGROUND_PREVIEW") {
    };
    public static final PortType<ImageBuffer> PORT_TYPE_DEPTHMAP = new PortType<ImageBuffer>("DEPTHMAP") {
    };

    /**
     * Declared before the ports, which register themselves here when they are created.
     */
    private final Map<PortType<?>, InputPort<?>> mInputPortMap = new ConcurrentHashMap<>();
    /**
     * Each map holds one port per PortType, and a later port with an equal type replaces the
     * earlier entry.
     */
    private final Map<PortType<?>, OutputPort<?>> mOutputPortMap = new ConcurrentHashMap<>();

    /**
     * The output ports come before the input ports because the input port initializers below pass
     * them by name as their linked output, which a forward reference to a later field would not
     * allow.
     */
    public final OutputPort<ImageBuffer> OUTPUTPORT_PICTURE = new OutputPort<>(PORT_TYPE_PICTURE);
    public final OutputPort<ImageFile> OUTPUTPORT_PICTURE_FILE = new OutputPort<>(PORT_TYPE_PICTURE_FILE);
    public final OutputPort<Image> OUTPUTPORT_PREVIEW = new OutputPort<>(PORT_TYPE_PREVIEW);
    public final OutputPort<ImageBuffer> OUTPUTPORT_BACKGROUND_PREVIEW = new OutputPort<>(PORT_TYPE_BACKGROUND_PREVIEW);

    /**
     * Picture buffers go through processPictureWithTimeCheck, which rewinds the input and the
     * result around processPicture; the file port below calls processPicture directly.
     */
    public final InputPort<ImageBuffer> INPUTPORT_PICTURE = new InputPort<>(PORT_TYPE_PICTURE,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessPicture();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extraBundle) {
                    return processPictureWithTimeCheck(data, extraBundle);
                }
            }, OUTPUTPORT_PICTURE);
    public final InputPort<ImageFile> INPUTPORT_PICTURE_FILE = new InputPort<>(PORT_TYPE_PICTURE_FILE,
            new CoreInterface<ImageFile>() {
                @Override
                public boolean needProcess() {
                    return needProcessPicture();
                }

                @Override
                public Object process(ImageFile data, ExtraBundle extraBundle) {
                    return processPicture(data, extraBundle);
                }
            }, OUTPUTPORT_PICTURE_FILE);
    public final InputPort<Image> INPUTPORT_PREVIEW = new InputPort<>(PORT_TYPE_PREVIEW,
            new CoreInterface<Image>() {
                @Override
                public boolean needProcess() {
                    return needProcessPreview();
                }

                @Override
                public Object process(Image data, ExtraBundle extraBundle) {
                    return processPreview(data, extraBundle);
                }
            }, OUTPUTPORT_PREVIEW);
    public final InputPort<ImageBuffer> INPUTPORT_BACKGROUND_PREVIEW = new InputPort<>(PORT_TYPE_BACKGROUND_PREVIEW,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessBackgroundPreview();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extraBundle) {
                    // Callers fill the shared preview buffer and leave its position at the end;
                    // like a picture, each node reads it from the start.
                    if (data != null) {
                        data.rewind();
                    }
                    return processBackgroundPreview(data, extraBundle);
                }
            }, OUTPUTPORT_BACKGROUND_PREVIEW);
    /**
     * The null linked output port means the depth map result is not forwarded and is returned to
     * the caller of set.
     */
    public final InputPort<ImageBuffer> INPUTPORT_DEPTHMAP = new InputPort<>(PORT_TYPE_DEPTHMAP,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessDepthMap();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extraBundle) {
                    return processDepthMap(data, extraBundle);
                }
            }, null);

    protected final int mNodeId;
    /**
     * Guards mState, the native node, the call history, mReleased and the initializing thread id;
     * mInitializedCond is signalled when an initialize ends, whether it succeeds or fails.
     */
    protected final ReentrantLock mStateLock = new ReentrantLock();
    protected final Condition mInitializedCond = mStateLock.newCondition();
    /**
     * Volatile so the is* checks can read it without the lock; every write happens with mStateLock
     * held.
     */
    protected volatile State mState = State.DEINITIALIZED;
    protected Thread mInitializingThread;
    /**
     * Compared with the current thread id to let the initializing thread call native code during
     * INITIALIZING; Java thread ids are positive, so -1 matches no thread before the first
     * initialize.
     */
    protected long mInitializingThreadId = -1;
    protected TimeoutExecutor mInitTimeoutExecutor;
    protected TimeoutExecutor mPictureProcessTimeoutExecutor;

    private final CLog.Tag mNodeTag;
    private final boolean mHasNativeNode;
    private NativeNode mNativeNode;
    /**
     * Commands sent through tryNativeCall, in order, the latest arguments of each.
     */
    private final Map<NativeNode.Command<?>, Object[]> mTryNativeCallHistory = new LinkedHashMap<>();
    /**
     * Set under mStateLock by release so that only the first release call does the work.
     */
    private boolean mReleased = false;

    protected Node(int nodeId, CLog.Tag nodeTag) {
        this(nodeId, nodeTag, true);
    }

    /**
     * The native node is loaded here, so a node whose native library is missing fails at
     * construction, where NodeFactory can fall back to another node class.
     */
    protected Node(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        mNodeId = nodeId;
        mNodeTag = nodeTag;
        mHasNativeNode = hasNativeNode;
        // Without a native node, mNativeNode stays null, nativeCall always fails and tryNativeCall
        // only records its commands.
        if (hasNativeNode) {
            mNativeNode = new NativeNode(nodeId);
        }
    }

    public CLog.Tag getNodeTag() {
        return mNodeTag;
    }

    // Lifecycle

    public void initialize(boolean activate) {
        initialize(activate, false);
    }

    public void initialize(final boolean activate, boolean asyncInit) {
        mStateLock.lock();
        try {
            CLog.i(mNodeTag, "initialize - activate %b, asyncInit %b", activate, asyncInit);

            // A second initialize during INITIALIZING returns at once without waiting for the
            // first to finish.
            if (isInitializing()) {
                CLog.w(mNodeTag, "initialize - already node is initializing, ignore");
                return;
            }

            // Initializing an already initialized node only toggles its activation, for example
            // from INITIALIZED to ACTIVATED when activate is true.
            if (isInitialized()) {
                if (isActivated() != activate) setActivate(activate);
                return;
            }

            // Only DEINITIALIZED may go to INITIALIZING; a node in DEINITIALIZING throws here and
            // the catch rethrows the error with the node tag.
            mState.checkTransitState(State.INITIALIZING);
            if (asyncInit) {
                // The thread starts while this method still holds mStateLock, and
                // initializeInternal takes that lock before onInitialized, so the thread can't run
                // its callback before mInitializingThreadId and mState are set below.
                mInitializingThread = new Thread(mNodeTag + " Initializing Thread") {
                    public void run() {
                        try {
                            initializeInternal(activate);
                            completeInitialize(activate);
                        } catch (RuntimeException e) {
                            // initializeInternal already logged it and reset the state.
                            CLog.e(mNodeTag, "initializing thread ends - " + e);
                        } finally {
                            TraceWrapper.asyncTraceEnd(mNodeTag + "-initializingThread", 0);
                        }
                    }
                };

                TraceWrapper.asyncTraceBegin(mNodeTag + "-initializingThread", 0);
                mInitializingThread.start();
                mInitializingThreadId = mInitializingThread.getId();
            } else {
                // Recording the calling thread lets native calls made from onInitialized on this
                // thread pass canCallNative and skip waitInitializing.
                mInitializingThreadId = Thread.currentThread().getId();
            }
            mState = State.INITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK,
                    "%s: initialize fail - state transition error, %s", mNodeTag, e));
        } finally {
            mStateLock.unlock();
        }

        // With asyncInit the caller returns while the node is still INITIALIZING; nativeCall,
        // tryNativeCall and InputPort.set wait for the end.
        if (asyncInit) return;

        // Both steps run outside the lock so onInitialized can make native calls, which take the
        // lock themselves; if initializeInternal throws, completeInitialize is skipped and the
        // state is already DEINITIALIZED.
        initializeInternal(activate);
        completeInitialize(activate);
    }

    private void completeInitialize(boolean activate) {
        mStateLock.lock();
        try {
            mState = activate ? State.ACTIVATED : State.INITIALIZED;
            // Wakes deinitialize and any waitInitializing caller blocked on the condition.
            mInitializedCond.signalAll();
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Loads the native node again if an earlier deinitialize released it, then lets the node
     * initialize itself with the commands kept from tryNativeCall. On failure the node goes back
     * to DEINITIALIZED and the exception is thrown on.
     */
    protected void initializeInternal(boolean activate) {
        // The watchdog only logs when initialize runs past INIT_TIMEOUT_SEC; it doesn't stop it.
        if (DEBUG) {
            if (mInitTimeoutExecutor == null) {
                mInitTimeoutExecutor = new TimeoutExecutor(() -> CLog.e(mNodeTag, "initialize timeout"),
                        INIT_TIMEOUT_SEC, TimeUnit.SECONDS);
            }
            mInitTimeoutExecutor.checkTimeout();
        }

        try {
            Map<NativeNode.Command<?>, Object[]> initParams;
            mStateLock.lock();
            try {
                // An earlier deinitialize or failed initialize nulls mNativeNode, so each new
                // initialize loads a fresh native node here.
                if (mHasNativeNode && mNativeNode == null) {
                    mNativeNode = new NativeNode(mNodeId);
                }
                // A snapshot taken under the lock, so onInitialized iterates a map that
                // tryNativeCall calls, including its own, can't change.
                initParams = new LinkedHashMap<>(mTryNativeCallHistory);
            } finally {
                mStateLock.unlock();
            }

            TraceWrapper.traceBegin(mNodeTag + "-onInitialized");
            try {
                onInitialized(initParams);
            } finally {
                TraceWrapper.traceEnd();
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from loading or onInitialized releases the native node, returns
            // the state to DEINITIALIZED and wakes the waiters, who then see the failed state
            // instead of timing out.
            CLog.e(mNodeTag, "initialize fail - " + e);
            mStateLock.lock();
            try {
                releaseNativeNode();
                mState = State.DEINITIALIZED;
                mInitializedCond.signalAll();
            } finally {
                mStateLock.unlock();
            }
            throw e;
        } finally {
            if (DEBUG && mInitTimeoutExecutor != null) {
                mInitTimeoutExecutor.cancelTimeout();
            }
        }
    }

    public void setActivate(boolean activate) {
        mStateLock.lock();
        try {
            CLog.i(mNodeTag, "setActivate - activate %b", activate);

            // From DEINITIALIZED or DEINITIALIZING the transition check fails, and the error is
            // only logged, so the state stays unchanged and the caller gets no exception.
            State nextState = activate ? State.ACTIVATED : State.INITIALIZED;
            mState.checkTransitState(nextState);

            mState = nextState;
        } catch (IllegalStateException e) {
            CLog.w(mNodeTag, "setActivate - " + e);
        } finally {
            mStateLock.unlock();
        }
    }

    public void deinitialize() {
        mStateLock.lock();
        try {
            CLog.i(mNodeTag, "deinitialize");

            if (isDeInitialized()) return;

            // Waits for a running initialize; await releases mStateLock, which lets the
            // initializing thread take it and finish.
            if (mState.compareState(State.INITIALIZING)) {
                try {
                    // A false return means five seconds passed without a signal, and deinitialize
                    // fails with the state unchanged.
                    if (!mInitializedCond.await(INITIALIZING_WAIT_TIME_SEC, TimeUnit.SECONDS))
                        throw new InvalidOperationException(String.format(Locale.UK,
                                "%s: deinitialize fail - waiting time for node initializing is expired", mNodeTag));
                } catch (InterruptedException e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "%s: deinitialize fail - get interrupt during waiting for node initializing, %s", mNodeTag, e));
                }
                // A failed initialize ends in DEINITIALIZED.
                if (isDeInitialized()) return;
            }

            // From INITIALIZED or ACTIVATED this passes; a concurrent deinitialize that already
            // set DEINITIALIZING makes this throw.
            mState.checkTransitState(State.DEINITIALIZING);
            mState = State.DEINITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK,
                    "%s: deinitialize fail - state transition error, %s", mNodeTag, e));
        } finally {
            mStateLock.unlock();
        }

        if (DEBUG) {
            shutdownTimeoutExecutors();
        }

        // Native calls still work here: DEINITIALIZING allows them.
        TraceWrapper.traceBegin(mNodeTag + "-onDeinitialized");
        // Called without the lock, so subclass cleanup can make native calls that take the lock
        // themselves.
        onDeinitialized();
        TraceWrapper.traceEnd();

        mStateLock.lock();
        try {
            // The native node is dropped only after onDeinitialized, so a later initialize loads a
            // new one.
            releaseNativeNode();
            mState = State.DEINITIALIZED;
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Deinitializes the node if needed and frees its native node and connections. A second call
     * does nothing.
     */
    public void release() {
        mStateLock.lock();
        try {
            if (mReleased) return;
            mReleased = true;
        } finally {
            mStateLock.unlock();
        }
        CLog.i(mNodeTag, "release");

        // Failures of deinitialize are only logged, so the native node is still released and the
        // ports still cleared below.
        try {
            deinitialize();
        } catch (IllegalStateException | InvalidOperationException e) {
            CLog.e(mNodeTag, "release - " + e);
        }

        // Released again in case deinitialize failed before it got that far; releaseNativeNode
        // does nothing when the node is already null.
        mStateLock.lock();
        try {
            releaseNativeNode();
        } finally {
            mStateLock.unlock();
        }

        // With no connected port and no callback, OutputPort.set returns its data unchanged, so
        // chains end at this node; links from input ports to output ports stay in place.
        for (OutputPort<?> outputPort : mOutputPortMap.values()) {
            outputPort.mConnectedInputPort = null;
            outputPort.mPortDataCallback = null;
        }
        shutdownTimeoutExecutors();
    }

    private void shutdownTimeoutExecutors() {
        if (mInitTimeoutExecutor != null) {
            mInitTimeoutExecutor.shutdown();
            mInitTimeoutExecutor = null;
        }
        if (mPictureProcessTimeoutExecutor != null) {
            mPictureProcessTimeoutExecutor.shutdown();
            mPictureProcessTimeoutExecutor = null;
        }
    }

    /**
     * Shown callers hold mStateLock here; setting the field to null makes later native calls fail
     * in canCallNative and makes initializeInternal load the node again.
     */
    protected void releaseNativeNode() {
        if (mNativeNode != null) {
            mNativeNode.releaseNode();
            mNativeNode = null;
        }
    }

    public boolean isInitializing() {
        return mState.compareState(State.INITIALIZING);
    }

    public boolean isInitialized() {
        // INITIALIZED and ACTIVATED both count as initialized; ACTIVATED only adds processing.
        return mState.compareState(State.INITIALIZED, State.ACTIVATED);
    }

    public boolean isActivated() {
        return mState.compareState(State.ACTIVATED);
    }

    public boolean isDeInitialized() {
        return mState.compareState(State.DEINITIALIZED);
    }

    // Template methods: the defaults pass data through

    /**
     * Sends the commands kept from tryNativeCall to the native node.
     */
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Replays the kept commands in the order each was first sent, each with the latest
        // arguments kept for it; a subclass that overrides this without calling it won't replay
        // them.
        if (mNativeNode == null) return;
        for (Map.Entry<NativeNode.Command<?>, Object[]> entry : initParams.entrySet()) {
            nativeCall(entry.getKey(), entry.getValue());
        }
    }

    protected void onDeinitialized() {
    }

    /**
     * By default an INITIALIZED but not ACTIVATED node passes every kind of data to its output
     * unchanged.
     */
    public boolean needProcessPicture() {
        return isActivated();
    }

    public boolean needProcessPreview() {
        return isActivated();
    }

    public boolean needProcessBackgroundPreview() {
        return isActivated();
    }

    public boolean needProcessDepthMap() {
        return isActivated();
    }

    public boolean isSupportIncompleteMerge() {
        return false;
    }

    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        return picture;
    }

    protected ImageFile processPicture(ImageFile picture, ExtraBundle extraBundle) {
        return picture;
    }

    protected Image processPreview(Image preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extraBundle) {
        return depthMap;
    }

    protected void printDummyMethodCallingMessage(String methodName) {
        CLog.w(mNodeTag, "%s is called on a dummy node", methodName);
    }

    /**
     * Times the processing: for example, a start at 1000 ms and an end at 1720 ms gives 720, which
     * is at least 500 and gets logged.
     */
    private ImageBuffer processPictureWithTimeCheck(ImageBuffer picture, ExtraBundle extraBundle) {
        long startTime = System.currentTimeMillis();
        if (DEBUG) {
            if (mPictureProcessTimeoutExecutor == null) {
                mPictureProcessTimeoutExecutor = new TimeoutExecutor(() -> CLog.e(mNodeTag, "processPicture timeout"),
                        PICTURE_PROCESS_TIMEOUT_SEC, TimeUnit.SECONDS);
            }
            mPictureProcessTimeoutExecutor.checkTimeout();
        }
        if (picture != null) {
            // Rewinds the buffer so processPicture reads it from the start even when an earlier
            // node left its position at the end.
            picture.rewind();
        }
        ImageBuffer result = processPicture(picture, extraBundle);
        long diffTime = System.currentTimeMillis() - startTime;
        if (diffTime >= 500) {
            CLog.i(mNodeTag, "processing time over 0.5sec : " + diffTime + "ms");
        }
        if (DEBUG && mPictureProcessTimeoutExecutor != null) {
            mPictureProcessTimeoutExecutor.cancelTimeout();
        }
        // Rewinds the result so the next node or data callback gets it from the start; a null
        // result is returned as is and stops the chain in InputPort.set.
        if (result != null) {
            result.rewind();
        }
        return result;
    }

    // Native forwarding

    protected <RET> RET nativeCall(NativeNode.Command<RET> command, Object... args) {
        // Throws InvalidOperationException when the node can't take native calls, unlike
        // tryNativeCall, which returns null.
        return nativeCallInternal("nativeCall", mStateLock, mInitializedCond, command, args);
    }

    /**
     * Like nativeCall, but keeps the command for the next initialize and returns null instead of
     * failing when the node can't take it now.
     */
    protected <RET> RET tryNativeCall(NativeNode.Command<RET> command, Object... args) {
        return tryNativeCallInternal("tryNativeCall", mStateLock, mInitializedCond, command, args);
    }

    /**
     * Holds the lock for the whole native call. While another thread initializes the node, the
     * call waits for the end of it.
     */
    protected <RET> RET nativeCallInternal(String caller, Lock lock, Condition cond,
                                           NativeNode.Command<RET> command, Object... args) {
        // cond must be a condition of lock, because waiting on it needs that lock held; only
        // mInitializedCond is signalled when an initialize ends, so another condition would wait
        // out the whole five seconds.
        lock.lock();
        try {
            waitInitializing(caller, cond);
            if (!canCallNative()) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "%s: %s fail - %s, state %s, native node %s", mNodeTag, caller, command, mState, mNativeNode));
            }
            // The lock stays held across the native call, so deinitialize and release can't free
            // the native node during it.
            return mNativeNode.nativeCall(command, args);
        } finally {
            lock.unlock();
        }
    }

    protected <RET> RET tryNativeCallInternal(String caller, Lock lock, Condition cond,
                                              NativeNode.Command<RET> command, Object... args) {
        lock.lock();
        try {
            // Recorded before the state check, so the command is replayed on the next initialize
            // even when it runs now; a repeated command replaces its arguments but keeps its first
            // position.
            mTryNativeCallHistory.put(command, args);
            waitInitializing(caller, cond);
            if (!canCallNative()) {
                CLog.v(mNodeTag, "%s - %s is kept for initialize, state %s", caller, command, mState);
                // For example, in DEINITIALIZED the call returns null and the command waits in the
                // history for the next initialize.
                return null;
            }
            return mNativeNode.nativeCall(command, args);
        } finally {
            lock.unlock();
        }
    }

    private void waitInitializing(String caller, Condition cond) {
        long remainNanos = TimeUnit.SECONDS.toNanos(INITIALIZING_WAIT_TIME_SEC);
        try {
            // The initializing thread itself never waits, which would block it on its own
            // completion; other threads wait until the state leaves INITIALIZING or the five
            // seconds run out.
            while (isInitializing() && Thread.currentThread().getId() != mInitializingThreadId && remainNanos > 0) {
                // awaitNanos returns the time still left, so early wakeups keep the total wait
                // near five seconds; running out returns without an error, and the caller's state
                // check then decides.
                remainNanos = cond.awaitNanos(remainNanos);
            }
        } catch (InterruptedException e) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "%s: %s fail - get interrupt during waiting for node initializing, %s", mNodeTag, caller, e));
        }
    }

    private boolean canCallNative() {
        // During INITIALIZING only the thread recorded in mInitializingThreadId may call, so
        // onInitialized can send commands before the node counts as initialized.
        boolean initThread = isInitializing() && Thread.currentThread().getId() == mInitializingThreadId;
        // DEINITIALIZING is accepted so onDeinitialized can still talk to the native node before
        // it is released.
        return mNativeNode != null
                && (initThread || mState.compareState(State.INITIALIZED, State.ACTIVATED, State.DEINITIALIZING));
    }

    @SuppressWarnings("rawtypes")
    protected void setNativeCallback(NativeNode.NativeCallback nativeCallback) {
        // Reads mNativeNode without the lock, so it must be called while the native node exists,
        // such as from onInitialized; a later deinitialize drops the node and the callback with
        // it.
        if (mNativeNode == null) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "%s: setNativeCallback fail - no native node", mNodeTag));
        }
        mNativeNode.setNativeCallback(nativeCallback);
    }

    // Ports

    @SuppressWarnings("unchecked")
    public <T> InputPort<T> getInputPort(PortType<T> portType) {
        // Lookup is by PortType equality, so any port type with the same name and data class finds
        // the port; the cast relies on each port being stored under its own type.
        return (InputPort<T>) mInputPortMap.get(portType);
    }

    @SuppressWarnings("unchecked")
    public <T> OutputPort<T> getOutputPort(PortType<T> portType) {
        return (OutputPort<T>) mOutputPortMap.get(portType);
    }

    public <T> CoreInterface<T> getCoreInterface(PortType<T> portType) {
        InputPort<T> inputPort = getInputPort(portType);
        // Returns null for a port type this node has no input port for.
        return (inputPort != null) ? inputPort.getCoreInterface() : null;
    }

    /**
     * Connects the output port to the input port, replacing its earlier connection; a null input
     * port disconnects it, a null output port does nothing.
     */
    public static void connectPort(OutputPort<?> outputPort, InputPort<?> inputPort) {
        // Nothing checks that the two ports carry the same data type.
        if (outputPort != null) {
            outputPort.mConnectedInputPort = inputPort;
        }
    }

    public static <T> void setOutputPortDataCallback(OutputPort<T> outputPort, OutputPort.PortDataCallback<T> callback) {
        // A null callback removes the current one.
        outputPort.mPortDataCallback = callback;
    }

    public static <T> Object set(InputPort<T> inputPort, T data) {
        // Each call starts with a new, empty ExtraBundle that all nodes in the chain share.
        return set(inputPort, data, new ExtraBundle());
    }

    public static <T> Object set(InputPort<T> inputPort, T data, ExtraBundle extraBundle) {
        return inputPort.set(data, extraBundle);
    }

    @SuppressWarnings("unchecked")
    public static Object set(OutputPort<?> outputPort, Object data, ExtraBundle extraBundle) {
        // The cast lets callers push data of any type into the port; a mismatch only shows when a
        // node uses the data.
        return ((OutputPort<Object>) outputPort).set(data, extraBundle);
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s(id %d, %s)", mNodeTag, mNodeId, mState);
    }

    public enum State {
        DEINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ACTIVATED,
        DEINITIALIZING;

        public boolean compareState(State... states) {
            // True when this state is any of the given ones; with no arguments it is always false.
            return Arrays.asList(states).contains(this);
        }

        /**
         * Throws IllegalStateException when this state can't go to the next one: a node
         * initializes (or falls back when that fails), toggles its activation, and deinitializes.
         */
        public void checkTransitState(State nextState) {
            boolean allowed;
            // For example, ACTIVATED to INITIALIZING is refused, while INITIALIZING to
            // DEINITIALIZED is allowed for a failed initialize.
            switch (this) {
                case DEINITIALIZED:
                    allowed = nextState == INITIALIZING;
                    break;
                case INITIALIZING:
                    allowed = nextState.compareState(INITIALIZED, ACTIVATED, DEINITIALIZED);
                    break;
                case INITIALIZED:
                case ACTIVATED:
                    allowed = nextState.compareState(INITIALIZED, ACTIVATED, DEINITIALIZING);
                    break;
                // Only DEINITIALIZING reaches the default branch, and it may only go to
                // DEINITIALIZED.
                default:
                    allowed = nextState == DEINITIALIZED;
                    break;
            }
            if (!allowed) {
                throw new IllegalStateException(String.format(Locale.UK,
                        "invalid state transition %s -> %s", this, nextState));
            }
        }
    }

    /**
     * The type of data a port carries. Made as an anonymous subclass, so that the data class can
     * be read from the type argument; two port types are equal when name and data class are.
     */
    public static abstract class PortType<T> {
        private final String mName;
        private final Class<?> mType;

        public PortType(String name) {
            mName = name;
            // getClass() is the anonymous subclass, whose generic superclass holds the data class,
            // for example ImageBuffer for PORT_TYPE_PICTURE.
            mType = ReflectionUtils.getGenericSuperParameterClass(getClass(), 0);
        }

        @SuppressWarnings("unchecked")
        public Class<T> getType() {
            return (Class<T>) mType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PortType)) return false;
            PortType<?> other = (PortType<?>) o;
            return mName.equals(other.mName) && Objects.equals(mType, other.mType);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal port types find the same map
            // entry.
            return Objects.hash(mName, mType);
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public interface CoreInterface<T> {
        boolean needProcess();

        /**
         * Returns the value passed on to the linked output port; null stops the chain and is
         * returned to the caller.
         */
        Object process(T data, ExtraBundle extraBundle);
    }

    /**
     * An inner class, so each port uses its own node's port map, lock and state.
     */
    public class InputPort<T> {
        private final PortType<T> mPortType;
        private CoreInterface<T> mCoreInterface;
        private OutputPort<?> mLinkedOutputPort;

        public InputPort(PortType<T> portType, CoreInterface<T> coreInterface, OutputPort<?> linkedOutputPort) {
            mPortType = portType;
            mCoreInterface = coreInterface;
            mLinkedOutputPort = linkedOutputPort;
            // Registering here replaces any earlier input port of an equal type on the same node.
            mInputPortMap.put(portType, this);
        }

        public void setCoreInterface(CoreInterface<T> coreInterface) {
            mCoreInterface = coreInterface;
        }

        public CoreInterface<T> getCoreInterface() {
            return mCoreInterface;
        }

        /**
         * The output port that takes this port's result; null keeps the result here.
         */
        public void connectOutputPort(OutputPort<?> outputPort) {
            mLinkedOutputPort = outputPort;
        }

        /**
         * Data that comes while the node initializes on another thread waits for the end of it,
         * as native calls do, so the first picture after an asynchronous initialize is processed.
         */
        @SuppressWarnings("unchecked")
        public Object set(T data, ExtraBundle extraBundle) {
            // The state check runs before taking the lock, so data arriving in INITIALIZED or
            // ACTIVATED never takes it.
            if (isInitializing()) {
                mStateLock.lock();
                try {
                    waitInitializing("set", mInitializedCond);
                } finally {
                    mStateLock.unlock();
                }
            }
            Object result = data;
            // Read once into a local, so setCoreInterface from another thread can't make
            // needProcess and process come from different interfaces.
            CoreInterface<T> coreInterface = mCoreInterface;
            if (coreInterface != null && coreInterface.needProcess()) {
                result = coreInterface.process(data, extraBundle);
                // A null from process ends the chain here; the linked output port and its callback
                // are not called.
                if (result == null) {
                    return null;
                }
            }
            // Without a linked output port the processed result is returned directly, as on the
            // depth map port.
            OutputPort<?> linkedOutputPort = mLinkedOutputPort;
            return (linkedOutputPort != null)
                    ? ((OutputPort<Object>) linkedOutputPort).set(result, extraBundle) : result;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s.InputPort(%s)", mNodeTag, mPortType);
        }
    }

    public class OutputPort<T> {
        private final PortType<T> mPortType;
        private volatile InputPort<?> mConnectedInputPort;
        private volatile PortDataCallback<T> mPortDataCallback;

        public OutputPort(PortType<T> portType) {
            mPortType = portType;
            mOutputPortMap.put(portType, this);
        }

        /**
         * Hands the data to the data callback, if any, and to the connected input port; returns
         * what the rest of the chain returns, or the data itself at the end of the chain.
         */
        @SuppressWarnings("unchecked")
        public Object set(T data, ExtraBundle extraBundle) {
            // The callback runs first and gets the same object the next node then receives, so
            // changes the next node makes to it in place are not seen by the callback.
            PortDataCallback<T> callback = mPortDataCallback;
            if (callback != null) {
                callback.onDataReceived(data, extraBundle);
            }
            InputPort<?> inputPort = mConnectedInputPort;
            // The call returns whatever the last node in the chain returns, for example null when
            // a later node stops the chain.
            return (inputPort != null) ? ((InputPort<Object>) inputPort).set(data, extraBundle) : data;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s.OutputPort(%s)", mNodeTag, mPortType);
        }

        public interface PortDataCallback<T> {
            /**
             * Runs synchronously on the thread that set the data, before the data moves on to the
             * connected input port.
             */
            void onDataReceived(T data, ExtraBundle extraBundle);
        }
    }
}
