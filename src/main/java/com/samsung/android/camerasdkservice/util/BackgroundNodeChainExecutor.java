/*
 * Copies camera Images into one reusable NV21-sized ImageBuffer and runs a node chain on it on a
 * single background thread. A frame is dropped when no node needs work or the previous frame is
 * still being processed. The object's monitor guards the buffer, the chain and the core-interface
 * list: execute fills the buffer under the lock and the submitted task processes it under the same
 * lock. Node additions and removals are queued on that same thread, so they take effect between
 * frames in the order they were submitted, and release stops the thread before releasing the
 * chain.
 */
package com.samsung.android.camerasdkservice.util;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camerasdkservice.node.BaseNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BackgroundNodeChainExecutor extends NodeChainExecutorBase<Image, ImageBuffer, Void> {
    private static final String TAG = BackgroundNodeChainExecutor.class.getSimpleName();

    /**
     * Core interfaces of the chain's nodes for the background-preview port; checkAvailableNode
     * polls them before each frame is accepted.
     */
    private final List<Node.CoreInterface<ImageBuffer>> mNodeCoreInterfaceList;
    private final ExecutorService mThreadPool;
    /**
     * Last submitted task; while it is non-null and not done, a frame is in flight and execute
     * skips new input.
     */
    private Future<?> mFuture;
    private Size mImageSize;
    private ImageBuffer mImageBuffer;

    /**
     * Starts with an empty chain, so execute does nothing until addNode has run; the buffer is
     * sized for NV21 at imageSize and tagged YUV_420_888 with timestamp 0.
     */
    public BackgroundNodeChainExecutor(Size imageSize) {
        mNodeCoreInterfaceList = new ArrayList<>();
        mThreadPool = Executors.newSingleThreadExecutor();
        mImageSize = imageSize;
        mNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                0, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
        });
        ImageInfo imageInfo;
        imageInfo = new ImageInfo();
        imageInfo.setFormat(ImageFormat.YUV_420_888);
        imageInfo.setSize(imageSize);
        imageInfo.setTimestamp(0);
        mImageBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(imageSize), imageInfo);
    }

    /**
     * Wraps an existing chain and collects each of its nodes' core interfaces for the port type
     * held in the chain's key.
     */
    public BackgroundNodeChainExecutor(NodeChain<ImageBuffer, Void> nodeChain, Size imageSize) {
        super(nodeChain);
        mNodeCoreInterfaceList = new ArrayList<>();
        mThreadPool = Executors.newSingleThreadExecutor();
        ImageInfo imageInfo;
        imageInfo = new ImageInfo();
        imageInfo.setFormat(ImageFormat.YUV_420_888);
        imageInfo.setSize(imageSize);
        imageInfo.setTimestamp(0);
        mImageBuffer = ImageBuffer
                .allocate(ImageUtils.getNV21BufferSize(imageSize), imageInfo);
        Node.PortType<ImageBuffer> inputPort = nodeChain.getKey().getPortType();
        for (Node node : nodeChain.getNodeList()) {
            mNodeCoreInterfaceList.add(node.getCoreInterface(inputPort));
        }
    }

    @Override
    public synchronized Void execute(Image inputData, ExtraBundle extraBundle) {
        // Returns null without work if no node needs processing or the previous task hasn't
        // finished.
        if (checkAvailableNode() && (mFuture == null || mFuture.isDone())) {
            try {
                if (!mThreadPool.isShutdown()) {
                    // allocate image buffer for image info
                    if (mImageBuffer == null) {
                        mImageBuffer = ImageBuffer.allocate(
                                ImageUtils.getNV21BufferSize(mImageSize),
                                new ImageInfo(inputData, null));
                    }
                    // Rewinds the reused buffer so this frame is written from position 0.
                    mImageBuffer.rewind();

                    ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(inputData);
                    // Packed strides are copied straight in; otherwise the flexible YUV planes are
                    // converted to packed NV21.
                    if (strideInfo.isPackedFormat()) {
                        mImageBuffer.putAndUpdateImageInfo(inputData, null);
                    } else {
                        ImageUtils.convertFlexibleYuvToPackedNV21(inputData, mImageBuffer);
                    }
                    // The task reads only mImageBuffer and the bundle, not the Image.
                    mFuture = mThreadPool.submit(new BackgroundNodeChainTask(extraBundle));
                }
            } catch (Exception e) {
                // Any failure here, such as a rejected submit after the pool has been shut down,
                // is logged and the frame is skipped.
                Log.e(TAG, "execute fail - " + e);
            }
        }
        return null;
    }

    /**
     * The change is queued on the worker thread, so it is not applied when this returns, and
     * getNodeChainSize called right after may not count the node yet.
     */
    public synchronized void addNode(BaseNode node) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (BackgroundNodeChainExecutor.this) {
                    mNodeChain.addNode(node.getNode(), node.getClassType(), Node.PORT_TYPE_BACKGROUND_PREVIEW);
                    mNodeCoreInterfaceList.add(node.getNode().getCoreInterface(Node.PORT_TYPE_BACKGROUND_PREVIEW));
                }
            }
        });
    }

    public synchronized void removeNode(BaseNode node) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (BackgroundNodeChainExecutor.this) {
                    mNodeChain.removeNode(node.getNode());
                    // List.remove matches by equals, so this relies on getCoreInterface giving
                    // back an object equal to the one stored by addNode.
                    mNodeCoreInterfaceList.remove(node.getNode().getCoreInterface(Node.PORT_TYPE_BACKGROUND_PREVIEW));
                }
            }
        });
    }

    public synchronized int getNodeChainSize() {
        return mNodeChain.getNodeList().size();
    }

    @Override
    public void release() {
        if (!mThreadPool.isTerminated()) {
            try {
                mThreadPool.shutdown();
                if (!mThreadPool.awaitTermination(3, TimeUnit.SECONDS)) {
                    Log.e(TAG, "release fail - ThreadPool can't be terminated in 3 seconds, " +
                            "try to shutdown forcefully");
                    mThreadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "release fail - getting interrupt during wait for shutdown ThreadPool, " +
                        "try to shutdown forcefully");
                // Keeps the caller's interrupt status before forcing the shutdown.
                Thread.currentThread().interrupt();
                mThreadPool.shutdownNow();
            }
        }
        mNodeCoreInterfaceList.clear();

        super.release();
    }

    /**
     * True as soon as one node needs processing; an empty list gives false.
     */
    private boolean checkAvailableNode() {
        for (Node.CoreInterface<ImageBuffer> nodeCore : mNodeCoreInterfaceList) {
            if (nodeCore.needProcess()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries one frame's bundle to the worker thread.
     */
    private class BackgroundNodeChainTask implements Runnable {
        private final ExtraBundle mBundle;

        private BackgroundNodeChainTask(ExtraBundle extraBundle) {
            mBundle = extraBundle;
        }

        @Override
        public void run() {
            // Holds the executor's lock for the whole pass, so execute, addNode's queued change
            // and getNodeChainSize wait until it ends.
            synchronized (BackgroundNodeChainExecutor.this) {
                try {
                    Log.d(TAG, "Node chain:" + mNodeChain.getNodeList().size());
                    mNodeChain.process(mImageBuffer, mBundle);
                } catch (InvalidOperationException e) {
                    Log.e(TAG, "BackgroundNodeChainTask fail - " + e);
                }
            }
        }
    }
}
