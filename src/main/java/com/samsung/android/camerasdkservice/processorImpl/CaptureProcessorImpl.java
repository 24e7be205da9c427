/*
 * Processes still captures without preview rendering: frames go through a picture chain holding a
 * BeautyNode and a JPEG node. initialize prepares the shared PictureProcessorManager, builds that
 * chain and registers analysis nodes in mNodeMap according to the configuration. processImage
 * either hands a sequenced request to the manager or processes the frame at once; the manager's
 * finished buffer comes back through mImmediateProcessCallback. Both paths run the analysis nodes
 * and then the whole picture chain. setProcessorParameter switches the beauty and JPEG nodes on or
 * off.
 */
package com.samsung.android.camerasdkservice.processorImpl;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camerasdkservice.common.ISCameraStubInternalCb;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.camerasdkservice.node.BeautyNode;
import com.samsung.android.camerasdkservice.node.JpegNode;
import com.samsung.android.camerasdkservice.util.VendorLibFeature;

import java.util.Locale;

public class CaptureProcessorImpl extends BaseProcessorImpl {

    private static String TAG = CaptureProcessorImpl.class.getSimpleName();

    // Listener for immediately process image buffer
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback = new ProcessorManagerInterface.ImmediateProcessCallback() {
        // Manager failures are reported as error code 2, ignoring the id.
        @Override
        public void onProcessError(int id) {
            mServiceClientCallback.onError(2, "NodeChain Failure");
        }

        // Progress updates are not used.
        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> result, int percent) {

        }

        // Finishes a sequenced request's output: analysis nodes first, then the full picture
        // chain.
        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> result) {
            Log.d(TAG, "ProcessorManagerCallback - onProcessCompleted sequenceId " + result.getSequenceId());
            ImageBuffer imageBuffer = result.getData();

            Log.e(TAG, "onProcessCompleted: " + imageBuffer.getImageInfo().getFormat());
            // Process common nodes
            processImageForAnalysis(imageBuffer);

            // Process picture specific nodes after process completed.
            // i.e. process image for entire nodes
            try {
                // The buffer goes straight into the chain, which already holds the beauty node,
                // instead of through a separate processing node.
                mPictureNodeChain.process(imageBuffer);
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }
        }
    };

    @Override
    public boolean initialize(Context context, ProcessorConfig processorConfig, ISCameraStubInternalCb stubCb) {
        // Base setup must succeed; otherwise nothing else is initialized.
        if (!super.initialize(context, processorConfig, stubCb)) {
            return false;
        }

        // Initialize PictureProcessorManager
        try {
            // Failure of the shared manager returns false before the picture chain is built.
            PictureProcessorManager.getInstance().initialize(mCamCapability, mContext);
            PictureProcessorManager.getInstance().setImmediateProcessCallback(mImmediateProcessCallback);
        } catch (InvalidOperationException e) {
            Log.e(TAG, "initialize: failed" + e.getMessage());
            return false;
        }

        // From capture processor, no need to process preview output.

        // Picture nodes
        // 1. Beauty node for processing image buffer
        BeautyNode beautyNode = getBeautyNode(false);
        // The beauty node is added before the JPEG node and is also kept under 101 so
        // setProcessorParameter can toggle it.
        mPictureNodeChain.addNode(beautyNode.getNode(), BeautyNode.BEAUTY_CLASS, Node.PORT_TYPE_PICTURE);
        mNodeMap.put(101, beautyNode);

        // 2. Jpeg node for encoding image buffer
        JpegNode jpegNode = getJpegNode(true);
        mPictureNodeChain.addNode(jpegNode.getNode(), JpegNode.JPEG_CLASS, Node.PORT_TYPE_PICTURE);
        // Key 100 holds the JPEG node toggled by the image_format parameter.
        mNodeMap.put(100, jpegNode);

        // Requested configurations

        // -> Palm Detection Node
        if (processorConfig.isPreviewReaderRequired()) {
            // Palm detection under key 0 is registered only when the config requires a preview
            // reader, so key 0 may be absent.
            mNodeMap.put(0, getPalmDetectionNode());
        }

        // Segmentation under key 1 depends on the vendor library reporting human_segmentation.
        if (VendorLibFeature.getInstance().isAvailableFeature("human_segmentation")) {
            mNodeMap.put(1, getSegmentationNode());
        }

        return true;
    }

    /**
     * deInitialize processor. Need to deinitialize {@link PictureProcessorManager}.
     */
    @Override
    public void deInitialize() {
        // Base teardown runs before the shared manager is released.
        super.deInitialize();

        // De-Initialize PictureProcessorManager
        PictureProcessorManager.getInstance().deinitialize();
    }


    /**
     * Write preview image buffer to background preview node chain.
     *
     * @param image {@link Image} buffer from ImageReader
     */
    @Override
    public boolean processPreviewAnalysis(Image image) {
        // Analysis frames go to the background chain with an empty ExtraBundle; the result is
        // always true.
        mBackgroundPreviewNodeChain.execute(image, new ExtraBundle());
        return true;
    }


    /**
     * Wraps the captured image and either sends it to PictureProcessorManager or processes it directly.
     */
    @Override
    public boolean processImage(Image image) {

        long timestamp = image.getTimestamp();
        // A timestamp of 0 or below is rejected with mIsProcessFailed set and false returned.
        if (timestamp < 1) {
            Log.e(TAG, String.format(Locale.UK, "processImage - timestamp(%d) is less than 1",
                    timestamp));
            mIsProcessFailed = true;
            return false;
        }

        // The image timestamp must exactly match a stored capture result key.
        IndexCaptureResult indexCaptureResult = mImageCaptureResultMap.get(timestamp);
        if (indexCaptureResult == null) {
            Log.e(TAG, "processImage - can't get IndexCaptureResult with timestamp " + timestamp);
            mIsProcessFailed = true;
            return false;
        }

        // The entry is consumed, so a repeated timestamp fails the lookup on the next image.
        mImageCaptureResultMap.remove(timestamp);
        Log.d(TAG, "processImage - image timestamp " + timestamp);

        // Convert Image to ImageBuffer

        ImageBuffer imageBuffer = ImageBuffer.wrap(NativeUtils.getByteBufferfromImage(image), false,
                new ImageInfo(new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()), ImageFormat.YUV_420_888, timestamp, indexCaptureResult.captureResult,
                        new ImageInfo.StrideInfo(image)));

        // The buffer carries the configured picture size and YUV_420_888. A non-zero mode and a
        // non-zero total count route the frame to the manager; otherwise it is processed directly.
        if (mProcessSequence != null
                && mProcessSequence.getMode() != 0
                && mProcessSequence.getTotalProcessCount() != 0) {

            ProcessRequest<ImageBuffer> processRequest =
                    mProcessSequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, imageBuffer,
                            mCamCapability);
            // A null request is only logged; the method still returns true.
            if (processRequest != null) {
                PictureProcessorManager.getInstance().process(processRequest);
            } else {
                Log.d(TAG, "processImage: mProcessSequence.nextRequest() method returned null");
            }

        } else {
            // Works on the buffer from ImageBuffer.copyFrom, running analysis before the picture
            // chain, the same order as the callback.
            ImageBuffer newImageBuffer = ImageBuffer.copyFrom(imageBuffer);

            // Process common nodes
            processImageForAnalysis(newImageBuffer);

            // Process picture specific nodes
            try {
                mPictureNodeChain.process(newImageBuffer);
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }

        }

        // True means the frame passed the timestamp checks; chain errors are reported separately
        // as error 2.
        return true;
    }


    /**
     * For Capture Processor, we don't need to render image buffer.
     *
     * @param image {@link Image}
     */
    @Override
    public boolean processPreviewAndRender(Image image) {
        // Always returns true without using the image, because this processor renders nothing.
        return true;
    }

    /**
     * Applies a processor parameter to the nodes.
     *
     * @param parameter {@link ProcessParameters}
     */
    @Override
    public void setProcessorParameter(ProcessParameters parameter) {
        // beauty_parameter must carry a Boolean: true activates the beauty node and false
        // deactivates it. In both cases the orientation listener is enabled. A null value or a
        // value of another type makes the cast throw.
        if (parameter.getName().equals("beauty_parameter") &&
                mNodeMap.get(101) != null) {
            mNodeMap.get(101).setActivate((boolean) parameter.getValue());
            mOrientationListener.enable();
        }else if (parameter.getName().equals("image_format") && mNodeMap.get(101) != null) {
            if (((Integer)parameter.getValue())==ImageFormat.JPEG){
                mNodeMap.get(100).setActivate(true);
            }else if (((Integer)parameter.getValue())==ImageFormat.NV21){
                mNodeMap.get(100).setActivate(false);
            }
        }
    }
}
