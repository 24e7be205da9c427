/*
 * Runs captured pictures and preview frames through a beauty effect, using one BeautyNode for both
 * paths; the only node in mPictureNodeChain is a JPEG node. initialize prepares the shared
 * PictureProcessorManager and registers the analysis nodes, the BeautyNode and the JPEG node in
 * mNodeMap. processImage either hands a sequenced request to the manager or processes the frame at
 * once. The manager's finished buffer comes back through mImmediateProcessCallback. Both paths run
 * the analysis nodes, then BeautyNode.processPictureImage, then the picture chain. initialize must
 * succeed before any process method, because they all go through mPreviewProcessingNode.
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

/**
 * Beauty Processor implementation
 */
public class BeautyProcessorImpl extends BaseProcessorImpl {

    private static String TAG = BeautyProcessorImpl.class.getSimpleName();

    // Listener for immediately process image buffer
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback = new ProcessorManagerInterface.ImmediateProcessCallback() {
        // Any manager failure is reported to the client as error code 2; the id argument is not
        // used.
        @Override
        public void onProcessError(int id) {
            mServiceClientCallback.onError(2, "NodeChain Failure");
        }

        // Progress updates are ignored; only completion and error are acted on.
        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> result, int percent) {

        }

        // Finishes a buffer produced from a sequenced request the same way processImage finishes a
        // direct frame: analysis nodes first, then the beauty picture step, whose output feeds the
        // picture chain.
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
                // A chain failure is reported to the client as error 2 rather than propagated out
                // of the callback.
                mPictureNodeChain.process(mPreviewProcessingNode.processPictureImage(imageBuffer));
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }
        }
    };

    @Override
    public boolean initialize(Context context, ProcessorConfig processorConfig, ISCameraStubInternalCb stubCb) {

        // Base setup must succeed before the manager and nodes are created; a false result aborts
        // here with nothing registered.
        if (!super.initialize(context, processorConfig, stubCb)) {
            return false;
        }

        // Initialize PictureProcessorManager
        try {
            // The manager is obtained through getInstance, so it is shared. If initialize or
            // setImmediateProcessCallback throws, this method returns false before any node is
            // added to mNodeMap.
            PictureProcessorManager.getInstance().initialize(mCamCapability, mContext);
            PictureProcessorManager.getInstance().setImmediateProcessCallback(mImmediateProcessCallback);
        } catch (InvalidOperationException e) {
            Log.e(TAG, "initialize: failed" + e.getMessage());
            return false;
        }

        // Nodes for analysis
        mNodeMap.put(0, getPalmDetectionNode());
        // The segmentation node is registered only when the vendor library reports the
        // human_segmentation feature, so key 1 may be absent from mNodeMap.
        if (VendorLibFeature.getInstance().isAvailableFeature("human_segmentation")) {
            mNodeMap.put(1, getSegmentationNode());
        }

        // Initialize beauty processing node
        BeautyNode beautyNode = getBeautyNode(true);
        // The BeautyNode is stored under 101 but is not added to mPictureNodeChain; the processing
        // paths call it directly through mPreviewProcessingNode instead.
        mNodeMap.put(101, beautyNode);

        // Jpeg encoding node
        JpegNode jpegNode = getJpegNode(true);
        // Connect to picture node chain
        mPictureNodeChain.addNode(jpegNode.getNode(), JpegNode.JPEG_CLASS, Node.PORT_TYPE_PICTURE);
        // Key 100 holds the JPEG node that setProcessorParameter activates or deactivates.
        mNodeMap.put(100, jpegNode);

        // Assign reference of beauty node instance to mPreviewProcessingNode
        // to perform both preview/picture process by BeautyNode
        mPreviewProcessingNode = beautyNode;

        return true;
    }

    /**
     * deInitialize processor. Need to de-initialize {@link PictureProcessorManager}.
     */
    @Override
    public void deInitialize() {
        // Base teardown runs first, then the shared manager is released.
        super.deInitialize();

        // De-initialize PictureProcessorManager
        PictureProcessorManager.getInstance().deinitialize();

    }


    /**
     * Wraps the captured image and either sends it to PictureProcessorManager or processes it directly.
     */
    @Override
    public boolean processImage(Image image) {

        long timestamp = image.getTimestamp();
        // A timestamp of 0 or below is rejected. For example, 0 logs an error, sets
        // mIsProcessFailed and returns false without touching the capture result map.
        if (timestamp < 1) {
            Log.e(TAG, String.format(Locale.UK, "processImage - timestamp(%d) is less than 1",
                    timestamp));
            mIsProcessFailed = true;
            return false;
        }

        // Capture results are stored by timestamp, and the image's timestamp must match a key
        // exactly. An image stamped 5000 needs an entry stored under 5000.
        IndexCaptureResult indexCaptureResult = mImageCaptureResultMap.get(timestamp);
        if (indexCaptureResult == null) {
            Log.e(TAG, "processImage - can't get IndexCaptureResult with timestamp " + timestamp);
            mIsProcessFailed = true;
            return false;
        }

        // Each entry is consumed once, so a second image with the same timestamp fails the lookup
        // above.
        mImageCaptureResultMap.remove(timestamp);
        Log.d(TAG, "processImage - image timestamp " + timestamp);

        // Convert Image to ImageBuffer

        ImageBuffer imageBuffer = ImageBuffer.wrap(NativeUtils.getByteBufferfromImage(image), false,
                new ImageInfo(new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()),
                ImageFormat.YUV_420_888, timestamp, indexCaptureResult.captureResult,
                new ImageInfo.StrideInfo(image)));

        // The wrapped buffer is labelled YUV_420_888 with the configured picture size rather than
        // the Image's own size. A sequence with a non-zero mode and a non-zero total count sends
        // the frame to the manager; otherwise the frame is processed here at once.
        if (mProcessSequence != null
                && mProcessSequence.getMode() != 0
                && mProcessSequence.getTotalProcessCount() != 0) {

            ProcessRequest<ImageBuffer> processRequest =
                    mProcessSequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, imageBuffer,
                            mCamCapability);
            // When nextRequest returns null, the frame is only logged and the method still returns
            // true.
            if (processRequest != null) {
                PictureProcessorManager.getInstance().process(processRequest);
            } else {
                Log.d(TAG, "processImage: mProcessSequence.nextRequest() method returned null");
            }

        } else {

            // The direct path works on the buffer returned by ImageBuffer.copyFrom rather than the
            // wrapped one. It follows the callback's order: analysis, beauty picture step, picture
            // chain.
            ImageBuffer newImageBuffer = ImageBuffer.copyFrom(imageBuffer);

            // Process common nodes
            processImageForAnalysis(newImageBuffer);

            // Process picture specific nodes
            try {
                mPictureNodeChain.process(mPreviewProcessingNode.processPictureImage(newImageBuffer));
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }
        }

        // True only means the frame was accepted; chain errors reach the client through
        // mServiceClientCallback, not through this return value.
        return true;
    }

    /**
     * Passes the preview image buffer to the background preview node chain.
     */
    @Override
    public boolean processPreviewAnalysis(Image image) {
        // Preview frames for analysis go to the background chain with an empty ExtraBundle, and
        // the result is always true.
        mBackgroundPreviewNodeChain.execute(image, new ExtraBundle());
        return true;
    }

    /**
     * For Beauty Processor, we need to apply effect before sending it to display output
     *
     * @param image from ImageReader
     */
    @Override
    public boolean processPreviewAndRender(Image image) {
        // Process by BeautyNode
        Image outputImage = ((BeautyNode) mPreviewProcessingNode).processPreviewImage(image);

        // Queue image buffer for writing into surface
        renderPreviewFrame(outputImage);
        return true;
    }

    /**
     * Applies a processor parameter to the nodes.
     *
     * @param parameter which need assign to nodes.
     */
    @Override
    public void setProcessorParameter(ProcessParameters parameter) {
        // Only image_format is handled: JPEG activates the node under key 100, NV21 deactivates
        // it, and any other value or parameter name changes nothing. The value must be an Integer,
        // or the cast throws.
        if (parameter.getName().equals("image_format") && mNodeMap.get(101) != null) {
            if (((Integer) parameter.getValue()) == ImageFormat.JPEG) {
                mNodeMap.get(100).setActivate(true);
            } else if (((Integer) parameter.getValue()) == ImageFormat.NV21) {
                mNodeMap.get(100).setActivate(false);
            }
        }
    }
}
