/*
 * Immutable result of one processed request, holding the node chain key, the output data, the
 * extra bundle, the sequence id and the request's position within its sequence; the constructor is
 * package-private, so results are created only inside this package.
 */
package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NodeChain;

public class ProcessResult<Data_T> {
    private final NodeChain.Key mKey;
    private final Data_T mData;
    private final ExtraBundle mBundle;
    private final int mSequenceId;
    private final int mCurrentProcessCount;
    private final int mTotalProcessCount;

    ProcessResult(NodeChain.Key key, Data_T data, ExtraBundle bundle, int multiShotId,
            int currentProcessCount, int totalProcessCount) {
        mKey = key;
        mData = data;
        mBundle = bundle;
        // The multi-shot id parameter is stored as the sequence id.
        mSequenceId = multiShotId;
        mCurrentProcessCount = currentProcessCount;
        mTotalProcessCount = totalProcessCount;
    }

    public NodeChain.Key getKey() {
        return mKey;
    }

    public Data_T getData() {
        return mData;
    }

    public ExtraBundle getExtraBundle() {
        return mBundle;
    }

    public int getSequenceId() {
        return mSequenceId;
    }

    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    /**
     * A null data value marks a result without output; PictureProcessorManager then reports
     * progress but not completion for it.
     */
    public boolean isPartialResult() {
        return (mData == null);
    }
}
