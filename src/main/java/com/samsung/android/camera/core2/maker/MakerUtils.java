/*
 * Helpers for running a node chain on camera frames and for tracking device-session state.
 * BackgroundNodeChainExecutor copies each incoming Image into one reused NV21 buffer and hands it
 * to the chain on a single background thread. It drops frames while a previous run is still going
 * or while no node wants input. NodeChainExecutorBase holds the chain and releases it, and
 * CamDeviceSessionState checks the current state and allowed transitions by throwing
 * IllegalStateException on a mismatch.
 */
package com.samsung.android.camera.core2.maker;

import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MakerUtils {

    public static class BackgroundNodeChainExecutor extends NodeChainExecutorBase<Image, ImageBuffer, Void> {
        private static final CLog.Tag TAG = new CLog.Tag(BackgroundNodeChainExecutor.class.getSimpleName());
        private final Size mImageSize;
        /**
         * Resolved once at construction for the chain key's port type, then polled by
         * checkAvailableNode on every frame.
         */
        private final List<Node.CoreInterface<ImageBuffer>> mNodeCoreInterfaceList = new ArrayList<>();
        /**
         * A single thread, so at most one chain run is in progress at a time.
         */
        private final ExecutorServiceEx mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        private Future<?> mFuture;
        /**
         * Written by execute on the caller's thread and read by the background task. execute
         * rewrites it only after the previous task's future is done.
         */
        private ImageBuffer mImageBuffer;

        public BackgroundNodeChainExecutor(NodeChain<ImageBuffer, Void> nodeChain, Size size) {
            super(nodeChain);

            this.mImageSize = size;

            Node.PortType<ImageBuffer> portType = nodeChain.getKey().getPortType();
            for (Node node : nodeChain.getNodeList()) {
                mNodeCoreInterfaceList.add(node.getCoreInterface(portType));
            }
        }

        @Override
        public synchronized Void execute(Image inputData, ExtraBundle extraBundle) {
            // Frames are dropped, not queued, while the last submitted run is unfinished or no
            // node needs processing, which keeps the shared buffer from being overwritten during a
            // run.
            if (checkAvailableNode() && (mFuture == null || mFuture.isDone())) {
                try {
                    if (!mThreadPool.isShutdown()) {
                        // Allocated on the first accepted frame and sized from the constructor's
                        // Size rather than from the Image. It is reused for all later frames until
                        // release.
                        if (mImageBuffer == null) {
                            mImageBuffer = ImageBuffer
                                    .allocate(ImageUtils.getNV21BufferSize(mImageSize), new ImageInfo(inputData, null));
                        }

                        // Rewound so that each frame is written from the start of the reused
                        // buffer.
                        mImageBuffer.rewind();

                        ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(inputData);

                        // Packed layouts are copied as they are; other strides are converted to
                        // packed NV21 first.
                        if (strideInfo.isPackedFormat()) {
                            mImageBuffer.putAndUpdateImageInfo(inputData, null);
                        } else {
                            ImageUtils.convertFlexibleYuvToPackedNV21(inputData, mImageBuffer);
                        }

                        mFuture = mThreadPool.submit(new BackgroundNodeChainTask(extraBundle));
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "execute fail - " + e);
                }
            }
            return null;
        }

        @Override
        public void release() {
            // Shutting the pool down first makes execute stop submitting work before the buffer is
            // freed. The buffer is then released under the same lock that execute holds.
            mThreadPool.shutdownSafely(TAG, 3L);

            synchronized (this) {
                if (mImageBuffer != null) {
                    mImageBuffer.release();
                    mImageBuffer = null;
                }
            }

            super.release();
        }

        /**
         * True if any node reports needProcess, so a chain with no nodes never runs.
         */
        private boolean checkAvailableNode() {
            for (Node.CoreInterface<ImageBuffer> coreInterface : mNodeCoreInterfaceList) {
                if (coreInterface.needProcess()) {
                    return true;
                }
            }
            return false;
        }

        private class BackgroundNodeChainTask implements Runnable {
            private final ExtraBundle mBundle;

            private BackgroundNodeChainTask(ExtraBundle extraBundle) {
                this.mBundle = extraBundle;
            }

            @Override
            public void run() {
                // Reads mImageBuffer when it runs, not when the task is created, and catches only
                // InvalidOperationException.
                try {
                    mNodeChain.process(mImageBuffer, mBundle);
                } catch (InvalidOperationException e) {
                    CLog.e(TAG, "BackgroundNodeChainTask fail - " + e);
                }
            }
        }
    }

    public abstract static class NodeChainExecutorBase<InputData_T, ProcessData_T, OutputData_T> {
        protected final NodeChain<ProcessData_T, OutputData_T> mNodeChain;

        public NodeChainExecutorBase(NodeChain<ProcessData_T, OutputData_T> nodeChain) {
            this.mNodeChain = nodeChain;
        }

        public void release() {
            mNodeChain.release();
        }

        public abstract OutputData_T execute(InputData_T inputDataT, ExtraBundle extraBundle);
    }

    public enum CamDeviceSessionState {
        DISCONNECTING, DISCONNECTED, CONNECTING, RECONNECTING, CONNECTED, CONNECT_FAILED, DEVICE_CLOSED;

        /**
         * Returns this so that checks can be chained, and throws IllegalStateException when the
         * state differs.
         */
        public CamDeviceSessionState checkState(CamDeviceSessionState state) {
            if (this != state) {
                throw new IllegalStateException(String.format(Locale.UK,
                        "checkState is fail - current %s state is not %s state", this.name(), state.name()));
            }
            return this;
        }

        public CamDeviceSessionState checkState(List<CamDeviceSessionState> states) {
            if (!states.contains(this)) {
                throw new IllegalStateException(String
                        .format(Locale.UK, "checkState is fail - current %s state is not in %s states", this.name(),
                                Arrays.deepToString(states.toArray())));
            }
            return this;
        }

        /**
         * Never returns false: a transition not listed in Rule for the current state throws, for
         * example CONNECTED to CONNECTING.
         */
        public boolean checkTransitState(CamDeviceSessionState newState) {
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(newState)) {
                throw new IllegalStateException(String.format(Locale.UK,
                        "checkTransitState is fail - invalid state transition: current %s state -> next %s state",
                        this.name(), newState.name()));
            }
            return true;
        }

        public boolean compareState(CamDeviceSessionState state) {
            return this == state;
        }

        /**
         * The transition table is built once in a static block and gives every state a list.
         * DISCONNECTED, CONNECT_FAILED and DEVICE_CLOSED may move only to CONNECTING.
         */
        private static class Rule {
            private static final Map<CamDeviceSessionState, List<CamDeviceSessionState>> POSSIBLE_NEXT_STATES = new HashMap<>();

            static {
                for (CamDeviceSessionState currentState : CamDeviceSessionState.values()) {
                    List<CamDeviceSessionState> possibleNextStates = null;
                    switch (currentState) {
                        case DISCONNECTING:
                            possibleNextStates = Arrays
                                    .asList(DISCONNECTED, DEVICE_CLOSED);
                            break;
                        case DISCONNECTED:
                        case CONNECT_FAILED:
                        case DEVICE_CLOSED:
                            possibleNextStates = Collections.singletonList(CONNECTING);
                            break;
                        case CONNECTING:
                        case RECONNECTING:
                            possibleNextStates = Arrays
                                    .asList(DISCONNECTED, CONNECTED, CONNECT_FAILED, DEVICE_CLOSED);
                            break;
                        case CONNECTED:
                            possibleNextStates = Arrays
                                    .asList(RECONNECTING, DISCONNECTING, DISCONNECTED, DEVICE_CLOSED);
                            break;
                    }
                    POSSIBLE_NEXT_STATES.put(currentState, possibleNextStates);
                }
            }
        }
    }
}
