/*
 * Base for executors that take input of one type, turn it into data a NodeChain can process and
 * return the chain's output type. Subclasses set mNodeChain through the protected constructor or
 * directly, and release frees the chain only if one was set.
 */
package com.samsung.android.camerasdkservice.util;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NodeChain;

public abstract class NodeChainExecutorBase<InputData_T, ProcessData_T, OutputData_T> {
    protected NodeChain<ProcessData_T, OutputData_T> mNodeChain;

    protected NodeChainExecutorBase(NodeChain<ProcessData_T, OutputData_T> nodeChain) {
        mNodeChain = nodeChain;
    }

    public NodeChainExecutorBase() {
    }

    public abstract OutputData_T execute(InputData_T inputData, ExtraBundle extraBundle);

    public void release() {
        if (mNodeChain != null) {
            mNodeChain.release();
        }
    }
}
