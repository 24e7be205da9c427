/*
 * Runs captured YUV image buffers through a node chain held by an IPP node controller and returns
 * that chain's result. The constructor creates the chain once, for YUV_420_888 input and the given
 * capability. Each process call then looks up the chain key for the request's mode and configures
 * the chain with the request's format, image info, capability and extras. It hands the work to the
 * base class and logs start and end times around it.
 */
package com.samsung.android.camera.core2.processor;

import android.content.Context;
import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.IppNodeController;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.MemoryUtils;

public class ImmediateProcessor extends ProcessorBase {

    public ImmediateProcessor(CamCapability camCapability, Context context) {
        super(new IppNodeController(context));
        int DeviceMemoryLevel = MemoryUtils.getDeviceMemoryLevel();
        CLog.i(CLog.PERFORMANCE_TAG, "ImmediateProcessor - DeviceMemoryLevel : " + DeviceMemoryLevel);
        // The chain is created here with only the input format and capability. Later calls select
        // it by mode and configure it; they do not create it.
        mNodeController.createNodeChain(null, ImageFormat.YUV_420_888, null, camCapability);
    }

    public ProcessResult<ImageBuffer> process(ProcessRequest<ImageBuffer> request) {
        NodeChain.Key<ImageBuffer, ImageBuffer> key =
                mNodeController.getNodeChainKey(request.getMode());

        // Requests marked ERROR skip configuration and go to base processing with whatever
        // configuration the chain already has.
        if (request.mUsage != ProcessRequest.Usage.ERROR) {
            mNodeController.configureNodeChain(key, request.getResultFormat(),
                    request.getData().getImageInfo(), request.getCamCapability(), request.getExtraBundle());
        }

        CLog.d(CLog.PERFORMANCE_TAG, "Capture - ImmediateProcessor Process(sequenceId %d, processCount %d/%d, mode %s) : Start[%d]",
                request.getSequenceId(), request.getCurrentProcessCount(), request.getTotalProcessCount(),
                DynamicShotInfo.DynamicShotMode.getDsModeName(request.getMode()), System.currentTimeMillis());

        final ProcessResult<ImageBuffer> result = super.process(key, request, ImageBuffer.class);
        CLog.d(CLog.PERFORMANCE_TAG, "Capture - ImmediateProcessor Process : End[%d]", System.currentTimeMillis());

        return result;
    }

}
