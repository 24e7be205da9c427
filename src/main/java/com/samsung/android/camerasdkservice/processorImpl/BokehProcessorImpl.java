/*
 * Runs captured pictures and preview frames through a bokeh effect, using one BokehNode for both
 * paths; a JPEG node is the only entry in mPictureNodeChain. initialize prepares the shared
 * PictureProcessorManager and registers the analysis nodes, the BokehNode and the JPEG node in
 * mNodeMap. processImage either hands a sequenced request to the manager or processes the frame
 * directly; the manager's finished buffer comes back through mImmediateProcessCallback. Preview
 * frames are bokeh-processed and rendered unless the configured processor id is 2, and processor
 * parameters have no effect.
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
import com.samsung.android.camerasdkservice.node.BokehNode;
import com.samsung.android.camerasdkservice.node.JpegNode;
import com.samsung.android.camerasdkservice.util.VendorLibFeature;

import java.util.Locale;

public class BokehProcessorImpl extends BaseProcessorImpl {

    private static String TAG = BokehProcessorImpl.class.getSimpleName();

    // Listener for immediately process image buffer
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback = new ProcessorManagerInterface.ImmediateProcessCallback() {
        // Manager failures reach the client as error code 2; the id is not used.
        @Override
        public void onProcessError(int id) {
            mServiceClientCallback.onError(2, "NodeChain Failure");
        }

        // Progress is ignored.
        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> result, int percent) {

        }

        // On this manager path the analysis nodes run before the bokeh picture step; the direct
        // path in processImage runs them after it.
        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> result) {
            Log.d(TAG, "ProcessorManagerCallback - onProcessCompleted sequenceId " + result.getSequenceId());
            ImageBuffer imageBuffer = result.getData();

            Log.e(TAG, "onProcessCompleted: " + imageBuffer.getImageInfo().getFormat());
            // Process common nodes
            processImageForAnalysis(imageBuffer);

            // Process picture specific nodes after process completed.i.e. process image for entire nodes
            try {
                // result.getData() gives the same buffer that was passed to the analysis nodes
                // above; a chain failure is reported as error 2.
                mPictureNodeChain.process(mPreviewProcessingNode.processPictureImage(result.getData()));
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }
        }
    };

    @Override
    public boolean initialize(Context context, ProcessorConfig processorConfig, ISCameraStubInternalCb stubCb) {
        // Base setup must succeed first; false aborts before the manager or any node is set up.
        if (!super.initialize(context, processorConfig, stubCb)) {
            return false;
        }

        // Initialize PictureProcessorManager
        try {
            // If the shared manager fails to initialize or to accept the callback, the method
            // returns false with mNodeMap unchanged.
            PictureProcessorManager.getInstance().initialize(mCamCapability, mContext);
            PictureProcessorManager.getInstance().setImmediateProcessCallback(mImmediateProcessCallback);
        } catch (InvalidOperationException e) {
            Log.e(TAG, "initialize: failed" + e.getMessage());
            return false;
        }

        // Nodes for analysis
        mNodeMap.put(0, getPalmDetectionNode());
        // Segmentation is optional and is registered under key 1 only when the vendor library
        // reports the feature.
        if (VendorLibFeature.getInstance().isAvailableFeature("human_segmentation")) {
            mNodeMap.put(1, getSegmentationNode());
        }

        // Initialize bokeh node for processing bokeh image buffer
        BokehNode bokehNode = getBokehNode(true);
        // Key 102 holds the BokehNode. It is called through mPreviewProcessingNode and is not
        // added to the picture chain.
        mNodeMap.put(102, bokehNode);

        // Initialize Jpeg node for encoding bokeh image buffer to jpeg
        JpegNode jpegNode = getJpegNode(true);
        mPictureNodeChain.addNode(jpegNode.getNode(), JpegNode.JPEG_CLASS, Node.PORT_TYPE_PICTURE);
        // The JPEG node under key 100 stays in whatever activation state getJpegNode gave it,
        // since setProcessorParameter here does nothing.
        mNodeMap.put(100, jpegNode);

        // Assign reference of bokeh node instance to mPreviewProcessingNode to perform both preview/picture process by BokehNode
        mPreviewProcessingNode = bokehNode;

        return true;
    }

    /**
     * Passes the preview image buffer to the background preview node chain.
     * @param image from ImageReader
     */
    @Override
    public boolean processPreviewAnalysis(Image image) {
        // Analysis frames go to the background chain with an empty ExtraBundle; the result is
        // always true.
        mBackgroundPreviewNodeChain.execute(image, new ExtraBundle());
        return true;
    }

    /**
     * For Bokeh Processor, renders the processed image buffer unless the processor id is 2.
     * @param image from ImageReader
     */
    @Override
    public boolean processPreviewAndRender(Image image) {
        // With processor id 2 the frame is neither processed nor rendered, yet true is still
        // returned; any other id renders the BokehNode output.
        if(mConfig.getProcessorId()!=2) {
            // Process image buffer with bokeh node
            Image outputImage = ((BokehNode) mPreviewProcessingNode).processPreviewImage(image);

            // Process frame to queue for write into Surface
            renderPreviewFrame(outputImage);
        }
        return true;
    }


    @Override
    public boolean processImage(Image image) {

        long timestamp = image.getTimestamp();
        // A timestamp of 0 or below cannot match a capture result, so the frame is rejected and
        // mIsProcessFailed is set.
        if (timestamp < 1) {
            Log.e(TAG, String.format(Locale.UK, "processImage - timestamp(%d) is less than 1",
                    timestamp));
            mIsProcessFailed = true;
            return false;
        }

        // The image timestamp must equal a stored key exactly; a missing entry fails the frame the
        // same way.
        IndexCaptureResult indexCaptureResult = mImageCaptureResultMap.get(timestamp);
        if (indexCaptureResult == null) {
            Log.e(TAG, "processImage - can't get IndexCaptureResult with timestamp " + timestamp);
            mIsProcessFailed = true;
            return false;
        }

        // Removing the entry means each capture result serves exactly one image.
        mImageCaptureResultMap.remove(timestamp);
        Log.d(TAG, "processImage - image timestamp " + timestamp);

        // Convert Image to ImageBuffer

        ImageBuffer imageBuffer = ImageBuffer.wrap(NativeUtils.getByteBufferfromImage(image), false,
                new ImageInfo(new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()), ImageFormat.YUV_420_888, timestamp, indexCaptureResult.captureResult,
                        new ImageInfo.StrideInfo(image)));

        // The buffer uses the configured picture size and YUV_420_888. A non-zero mode and a
        // non-zero total count route the frame to the manager; otherwise it is handled here.
        if (mProcessSequence != null
                && mProcessSequence.getMode() != 0
                && mProcessSequence.getTotalProcessCount() != 0) {

            ProcessRequest<ImageBuffer> processRequest =
                    mProcessSequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, imageBuffer,
                            mCamCapability);
            // A null request is only logged, and the frame still counts as accepted.
            if (processRequest != null) {
                PictureProcessorManager.getInstance().process(processRequest);
            } else {
                Log.d(TAG, "processImage: mProcessSequence.nextRequest() method returned null");
            }

        } else {
            // Here the bokeh picture step and the picture chain run before the analysis nodes,
            // which receive newImageBuffer afterwards.
            ImageBuffer newImageBuffer = ImageBuffer.copyFrom(imageBuffer);

            // Process picture specific nodes
            try {
                mPictureNodeChain.process(mPreviewProcessingNode.processPictureImage(newImageBuffer));
            } catch (InvalidOperationException e) {
                mServiceClientCallback.onError(2, "NodeChain Failure");
            }

            // Process common nodes
            processImageForAnalysis(newImageBuffer);
        }

        // Chain errors go to the client callback; the return value only reflects the timestamp
        // checks.
        return true;
    }

    /**
     * Ignores processor parameters.
     *
     * @param parameter {@link ProcessParameters}
     */
    @Override
    public void setProcessorParameter(ProcessParameters parameter) {

    }

    /**
     * deInitialize processor.
     */
    @Override
    public void deInitialize() {
        // Base teardown first, then release of the shared manager.
        super.deInitialize();

        // De-Initialize PictureProcessorManager
        PictureProcessorManager.getInstance().deinitialize();
    }
}
