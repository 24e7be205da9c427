/*
 * Base for nodes that merge several pictures. It installs a handler on the picture input port that
 * counts each arriving frame, in total and separately for YUV_420_888, before calling
 * processPicture. The counters reset once a batch reaches its maximum. Maxima come from the
 * constructor, the setters, or per-picture values in the ExtraBundle. A null picture marks an
 * incomplete merge, allowed only when isSupportIncompleteMerge is true, and it ends the batch
 * early.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Optional;

/**
 * The base class of multi frame node
 */
public abstract class MultiFrameNodeBase extends Node {
    /**
     * Both maxima stay 0 until set by a constructor, a setter or the bundle.
     */
    private int mMaxInputCount;
    private int mCurrentCount = 0;
    private int mMaxYuvInputCount;
    private int mCurrentYuvCount = 0;

    protected MultiFrameNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
        // Every constructor chains here, so each subclass gets this counting and timing handler on
        // its picture port.
        INPUTPORT_PICTURE.setCoreInterface(new CoreInterface<ImageBuffer>() {
            @Override
            public boolean needProcess() {
                return needProcessPicture();
            }

            @Override
            public Object process(ImageBuffer data, ExtraBundle bundle) {
                boolean isIncompleteMerge = false;
                try {
                    // Bundle values override the maxima for this and later pictures; an
                    // IllegalArgumentException from either read is ignored, and the earlier maxima
                    // stay.
                    Integer newMaxInputCount = bundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_INPUT_COUNT);
                    if (newMaxInputCount != null) {
                        setMaxInputCount(newMaxInputCount);
                    }
                    Integer newMaxYuvInputCount = bundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT);
                    if (newMaxYuvInputCount != null) {
                        setMaxYuvInputCount(newMaxYuvInputCount);
                    }
                } catch (IllegalArgumentException ignore) {
                }

                if (data == null && !isSupportIncompleteMerge()) {
                    throw new IllegalArgumentException("[Error] this node dose not support incomplete merge.");
                }
                // Counting happens before processPicture, so the subclass sees the current frame
                // included: with a maximum of 3, the third frame runs with getCurrentCount() at 3
                // and isMaxInputCount() true.
                if (data != null) {
                    mCurrentCount++;
                    if (data.getImageInfo().getFormat() == ImageFormat.YUV_420_888) {
                        mCurrentYuvCount++;
                    }
                } else {
                    // A null picture adds nothing to either count, but processPicture is still
                    // called with null.
                    isIncompleteMerge = true;
                }

                long startTime = System.currentTimeMillis();
                if (DEBUG && mPictureProcessTimeoutExecutor != null) {
                    mPictureProcessTimeoutExecutor.checkTimeout();
                }
                // Input and output are rewound when present, so the subclass reads from the start
                // and downstream nodes receive the result from its start.
                Optional.ofNullable(data).ifPresent(d -> d.rewind());
                ImageBuffer buffer = processPicture(data, bundle);
                long diffTime = System.currentTimeMillis() - startTime;
                // Only logs processing that takes 500 ms or more; the result is unaffected.
                if (diffTime >= 500) {
                    CLog.i(getNodeTag(), "processing time over 0.5sec : " + diffTime + "ms");
                }
                if (DEBUG && mPictureProcessTimeoutExecutor != null) {
                    mPictureProcessTimeoutExecutor.cancelTimeout();
                }
                Optional.ofNullable(buffer).ifPresent(d -> d.rewind());

                // After the third of three frames the count returns to 0 for the next batch; an
                // incomplete merge resets both counts whatever they were.
                if (mCurrentCount == mMaxInputCount || isIncompleteMerge) {
                    mCurrentCount = 0;
                }
                if (mCurrentYuvCount == mMaxYuvInputCount || isIncompleteMerge) {
                    mCurrentYuvCount = 0;
                }
                return buffer;
            }
        });
    }

    /**
     * MultiFrameNodeBase Constructor.
     *
     * @param nodeTag        the simple name of sub class
     * @param maxInputNumber the maximum input picture number
     */
    protected MultiFrameNodeBase(int nodeId, CLog.Tag nodeTag, int maxInputNumber) {
        this(nodeId, nodeTag, true, maxInputNumber);
    }

    /**
     * MultiFrameNodeBase Constructor.
     *
     * @param nodeTag        the simple name of sub class
     * @param hasNativeNode  whether this node has a native node
     * @param maxInputNumber the maximum input picture number
     */
    protected MultiFrameNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode, int maxInputNumber) {
        this(nodeId, nodeTag, hasNativeNode);
        mMaxInputCount = maxInputNumber;
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }

    public int getCurrentYuvCount() {
        return mCurrentYuvCount;
    }

    public int getMaxInputCount() {
        return mMaxInputCount;
    }

    /**
     * Sets maximum input picture number.
     *
     * @param maxInputNumber the maximum input picture number
     */
    public void setMaxInputCount(int maxInputNumber) {
        mMaxInputCount = maxInputNumber;
    }

    public int getMaxYuvInputCount() {
        return mMaxYuvInputCount;
    }

    public void setMaxYuvInputCount(int maxYuvInputNumber) {
        mMaxYuvInputCount = maxYuvInputNumber;
    }

    /**
     * Uses >=, so it also holds when the maximum was lowered below the current count.
     */
    public boolean isMaxInputCount() {
        return mCurrentCount >= mMaxInputCount;
    }

    public boolean isMaxYuvInputCount() {
        return mCurrentYuvCount >= mMaxYuvInputCount;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Bit-mask values: NORMAL is 0 and the other three are distinct single bits 1, 2 and 4, so
     * several can be OR-ed into one mask.
     */
    public static enum EffectType {
        NORMAL(0),
        BASIC_FILTER(1 << 0),
        MY_FILTER(1 << 1),
        FACE_RETOUCHING(1 << 2);

        private int maskBit;

        EffectType(int i) {
            maskBit = i;
        }

        public int getMaskBit() {
            return maskBit;
        }

    }

}
