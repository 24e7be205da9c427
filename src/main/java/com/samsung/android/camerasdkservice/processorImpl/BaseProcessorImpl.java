/*
 * Base class for camera image processors. It pairs capture metadata with images by sensor
 * timestamp, runs each captured YUV frame through a processing node and hands the result to the
 * service callback. It also manages engine nodes that are enabled for preview, for capture or for
 * both. initialize must run first, because it sets the config, callback, capability, node map,
 * chains, the optional private preview surface and the orientation listener. For each capture,
 * prepareImageCapture resets state, prepareCaptureResult stores results by timestamp, and
 * processImage takes them out again; any timestamp or lookup failure sets a shared failure flag.
 * Rounded device orientation is pushed to every node in the node map, and deInitialize releases
 * the chains and nodes.
 */
package com.samsung.android.camerasdkservice.processorImpl;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageWriter;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camerasdkservice.common.CameraSDKThreadManager;
import com.samsung.android.camerasdkservice.common.ISCameraStubInternalCb;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.camerasdkservice.node.BaseNode;
import com.samsung.android.camerasdkservice.node.BeautyNode;
import com.samsung.android.camerasdkservice.node.BokehNode;
import com.samsung.android.camerasdkservice.node.HumanSegmentationNode;
import com.samsung.android.camerasdkservice.node.JpegNode;
import com.samsung.android.camerasdkservice.node.PalmDetectionNode;
import com.samsung.android.camerasdkservice.util.BackgroundNodeChainExecutor;
import com.samsung.android.camerasdkservice.util.VendorLibFeature;
import com.samsung.android.sdk.camera.engines.SEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * [Arch] Abstract Class for Image Processing
 * 이미지 처리를 위한 추상화 클래스
 */

public abstract class BaseProcessorImpl {

    private static String TAG = BaseProcessorImpl.class.getSimpleName();

    /**
     * Pairs a capture index with its TotalCaptureResult so that processImage can recover both from
     * an image timestamp alone.
     */
    protected static class IndexCaptureResult {

        public int index;
        public TotalCaptureResult captureResult;

        public IndexCaptureResult(int index, TotalCaptureResult captureResult) {
            this.index = index;
            this.captureResult = captureResult;
        }
    }

    protected Context mContext;

    protected ProcessorConfig mConfig;

    protected ISCameraStubInternalCb mServiceClientCallback;

    /**
     * Nodes keyed by engine id. enableEngine and disableEngine look nodes up here, orientation
     * changes are pushed to every value, and deInitialize releases and clears all of them.
     */
    protected ConcurrentHashMap<Integer, BaseNode> mNodeMap;

    protected NodeChain<ImageBuffer, ImageBuffer> mPictureNodeChain;
    protected BackgroundNodeChainExecutor mBackgroundPreviewNodeChain;

    protected BaseNode mPreviewProcessingNode;

    /**
     * Built by prepareImageCapture only when the picture is at least 720x720 and the capture is
     * not single YUV; otherwise it is null.
     */
    protected ProcessRequest.Sequence<ImageBuffer> mProcessSequence;

    /**
     * Guards mPreviewOutputSurface so that createPreviewSurface cannot swap the surface while
     * renderPreviewFrame is producing a frame into it.
     */
    protected final Object mPreviewOutputLock = new Object();
    protected Surface mPreviewOutputSurface;

    public abstract void setProcessorParameter(ProcessParameters param);

    protected CameraManager mCameraManager;

    protected CamCapability mCamCapability;

    /**
     * Both maps are keyed by sensor timestamp in nanoseconds; the image map holds results waiting
     * for their matching Image.
     */
    protected final LongSparseArray<IndexCaptureResult> mImageCaptureResultMap = new LongSparseArray<>();
    protected final LongSparseArray<IndexCaptureResult> mPreviewCaptureResultMap = new LongSparseArray<>();

    protected TotalCaptureResult mLastPreviewCaptureResult;

    /**
     * Set by any timestamp or lookup failure in the capture path; cleared by initialize and
     * prepareImageCapture.
     */
    protected boolean mIsProcessFailed;

    /**
     * Using sets makes enabling idempotent: add returns false for a node already present, so that
     * node is not initialized twice.
     */
    protected Set<BaseNode> mCaptureEngineSet = new HashSet<>();
    protected Set<BaseNode> mPreviewEngineSet = new HashSet<>();
    protected OrientationEventListener mOrientationListener;
    private ImageWriter mPreviewImageWriter;
    /**
     * Starts as ORIENTATION_UNKNOWN (-1). initialize replaces it with the display rotation, and
     * the listener later replaces it with multiples of 90.
     */
    protected int mLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    /**
     * Resets per-capture state before results and images arrive, and always returns true. Missing
     * vendor keys read as 0 instead of throwing.
     */
    public boolean prepareImageCapture(CaptureResult captureResult, int gyroInfo, boolean isSingleYuv) {
        int dynamicShotCondition = (Integer) Optional.ofNullable(captureResult.get(
                CaptureResultKey.RESULT_DYNAMIC_SHOT_CONDITION)).orElse(0);
        int dynamicShotExtraInfo = (Integer) Optional.ofNullable(captureResult.get(
                CaptureResultKey.RESULT_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);

        // The mode is the upper 16 bits of the condition, as an unsigned shift. For example,
        // 0x00030005 gives mode 3, and a negative condition still gives a value from 0 to 65535.
        int dynamicShotMode = dynamicShotCondition >>> 16;

        Log.d(TAG, String.format(Locale.UK, "prepareProcess - dynamicShotCondition %d, dynamicShotExtraInfo %d, " +
                        "dynamicShotMode %d", dynamicShotCondition, dynamicShotExtraInfo, dynamicShotMode));

        if (isMultiProcessRequired() && !isSingleYuv) {
            mProcessSequence = new ProcessRequest.Sequence<>(ImageFormat.JPEG, new Size(mConfig.getPictureWidth(),
                    mConfig.getPictureHeight()), null, new DynamicShotInfo(dynamicShotMode, dynamicShotCondition,
                    dynamicShotExtraInfo, 0L), new ConcurrentHashMap<>(), false);
        } else {
            mProcessSequence = null;
        }
        // Clears results left over from an earlier capture, so they cannot match this capture's
        // images.
        mImageCaptureResultMap.clear();
        mIsProcessFailed = false;
        return true;
    }

    /**
     * Records one capture result under its sensor timestamp for processImage to find later; a
     * missing or non-positive timestamp marks the whole capture as failed.
     */
    public boolean prepareCaptureResult(int index, android.hardware.camera2.TotalCaptureResult totalCaptureResult) {
        // After one failure, every later result of the same capture is ignored but still reported
        // as handled; the flag is reset by initialize and prepareImageCapture.
        if (mIsProcessFailed) {
            Log.e(TAG, "prepareImageCaptureResult - processFailed status, ignore");
            return true;
        }
        Long timestamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null && timestamp >= 1) {
            Log.d(TAG, String.format(Locale.UK, "prepareImageCaptureResult - TotalCaptureResult index %d, " +
                    "timeStamp %s", index, timestamp));
            // A second result with the same timestamp overwrites the first, so only the last index
            // survives.
            mImageCaptureResultMap.put(timestamp, new IndexCaptureResult(index, totalCaptureResult));
            return true;
        } else {
            Log.e(TAG, String.format(Locale.UK, "prepareImageCaptureResult - timeStamp(%s) is null or less than 1",
                    timestamp));
            mIsProcessFailed = true;
            return false;
        }
    }

    /**
     * Both sides must be at least 720: 1280x720 gives true, while 1280x480 gives false.
     */
    protected boolean isMultiProcessRequired() {
        if (mConfig.getPictureWidth() >= 720 && mConfig.getPictureHeight() >= 720) {
            return true;
        }

        return false;
    }

    /**
     * Preview keeps only the most recent valid result rather than a map, and a bad timestamp here
     * does not set mIsProcessFailed.
     */
    public boolean preparePreviewCaptureResult(TotalCaptureResult totalCaptureResult) {
        Long timestamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null && timestamp >= 1) {
            Log.d(TAG, String.format(Locale.UK, "preparePreviewCaptureResult - TotalCaptureResult  timeStamp %s",
                    timestamp));
            mLastPreviewCaptureResult = totalCaptureResult;
            return true;
        } else {
            Log.e(TAG, String.format(Locale.UK, "preparePreviewCaptureResult - timeStamp(%s) is null or less than " +
                    "1", timestamp));
            return false;
        }
    }

    /**
     * Matches the image to its stored capture result by timestamp, wraps the image bytes with that
     * metadata and sends them through mPreviewProcessingNode. The node's output is passed to
     * onProcessCompleted.
     */
    public boolean processImage(Image image) {
        long timestamp = image.getTimestamp();
        if (timestamp < 1) {
            Log.e(TAG, String.format(Locale.UK, "processImage - timestamp(%d) is less than 1", timestamp));
            mIsProcessFailed = true;
            return false;
        }
        IndexCaptureResult indexCaptureResult = mImageCaptureResultMap.get(timestamp);
        if (indexCaptureResult == null) {
            Log.e(TAG, "processImage - can't get IndexCaptureResult with timestamp " + timestamp);
            mIsProcessFailed = true;
            return false;
        }
        // Removing the entry means each result matches only one image, so a second image with the
        // same timestamp fails the lookup.
        mImageCaptureResultMap.remove(timestamp);

        // The buffer is described with the configured picture size and YUV_420_888, not with the
        // Image's own size; the strides are read from the Image.
        ImageBuffer captureImageBuffer = ImageBuffer.wrap(NativeUtils.getByteBufferfromImage(image), false,
                new ImageInfo(new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()),
                        ImageFormat.YUV_420_888, timestamp, indexCaptureResult.captureResult,
                        new ImageInfo.StrideInfo(image)));

        //Actual processing step
        mServiceClientCallback.onProcessCompleted(mPreviewProcessingNode.processPictureImage(captureImageBuffer));

        return true;
    }

    public abstract boolean processPreviewAnalysis(Image image);

    public abstract boolean processPreviewAndRender(Image image);

    /**
     * Engine type 0 is preview, 1 is capture and 2 is both. Only nodes newly added to the preview
     * set are added to the background preview chain. For type 2, a node already in the capture set
     * is added to the preview set but is neither initialized nor chained.
     */
    public void enableEngine(SEngine engine) {
        BaseNode baseNode = mNodeMap.get(engine.getEngineId());
        Log.i(TAG, " enable Engine " + engine.getEngineId());

        if (baseNode == null) {
            Log.e(TAG, "enable Engine: Node is null for " + engine.getEngineId());
            return;
        }
        switch (engine.getEngineType()) {
            case 0:
                if (mPreviewEngineSet.add(baseNode)) {
                    baseNode.initialize(true);
                    mBackgroundPreviewNodeChain.addNode(baseNode);
                }
                break;
            case 1:
                if (mCaptureEngineSet.add(baseNode)) {
                    baseNode.initialize(true);
                }
                break;
            case 2:
                if (mPreviewEngineSet.add(baseNode)) {
                    if (mCaptureEngineSet.add(baseNode)) {
                        baseNode.initialize(true);
                        mBackgroundPreviewNodeChain.addNode(baseNode);
                    }
                }
                break;
            default:
                Log.e(TAG, "enableEngineError: EngineType doesn't match!");
                return;
        }
        // Runs for every known type, even when the node was already enabled, so the node always
        // gets the current orientation and the listener is switched on.
        baseNode.setOrientation(mLastOrientation);
        mOrientationListener.enable();
    }

    /**
     * Removes the node from the sets and the chain that match its engine type, then deinitializes
     * it. This happens even if the node was never enabled.
     */
    public void disableEngine(SEngine engine) {

        BaseNode baseNode = mNodeMap.get(engine.getEngineId());
        Log.i(TAG, " disable Engine " + engine.getEngineId());

        if (baseNode == null) {
            Log.e(TAG, "disableEngine: Node is null for " + engine.getEngineId());
            return;
        }

        switch (engine.getEngineType()) {
            case 0:
                mPreviewEngineSet.remove(baseNode);
                //Need to remove node from preview chain
                mBackgroundPreviewNodeChain.removeNode(baseNode);
                break;

            case 1:
                mCaptureEngineSet.remove(baseNode);

                break;
            case 2:
                mBackgroundPreviewNodeChain.removeNode(baseNode);
                mCaptureEngineSet.remove(baseNode);
                mPreviewEngineSet.remove(baseNode);
                break;
            default:
                Log.e(TAG, "disableEngineError: EngineType doesn't match!");
                return;
        }
        baseNode.deInitialize();

        /*Orientation is disabled when both the capture set and the preview
         chain are empty and the processor type doesn't need orientation itself.
         */
        if (mCaptureEngineSet.isEmpty() && mBackgroundPreviewNodeChain.getNodeChainSize() == 0) {
            if (!isProcessorNeedsOrientation(mConfig.getProcessorId())) {
                Log.i(TAG, "Orientation disabled ");
                mOrientationListener.disable();
            }
        }
    }

    /**
     * Only processor ids 3 and 4 keep the orientation listener running without any enabled engine.
     */
    private boolean isProcessorNeedsOrientation(int processorId) {

        boolean ret;
        if (processorId == 4 || processorId == 3) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Stores the arguments, reads the camera capability, builds fresh node containers and chains,
     * and sets up orientation tracking. It returns false if the context is null or the capability
     * cannot be read.
     */
    public boolean initialize(Context context, ProcessorConfig config, ISCameraStubInternalCb callback) {
        mContext = context;
        mConfig = config;
        mServiceClientCallback = callback;

        // The config and callback are already stored at this point, but nothing else is created
        // when the context is null.
        if (null == mContext) {
            return false;
        }
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // If the capability cannot be read, initialize fails, since node creation and
            // preview surface setup need it.
            mCamCapability = new CamCapability(mCameraManager, mConfig.getCameraId());
        } catch (CamAccessException e) {
            e.printStackTrace();
            return false;
        }

        // These are recreated on every call, so a node registered before a second initialize is no
        // longer reachable through mNodeMap.
        mPreviewProcessingNode = null;
        mNodeMap = new ConcurrentHashMap<>();
        mPictureNodeChain = new NodeChain<ImageBuffer, ImageBuffer>(
                new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {
                });
        mBackgroundPreviewNodeChain = new BackgroundNodeChainExecutor(new Size(config.getPreviewWidth(),
                config.getPreviewHeight()));


        // Only processor ids above 2 get a private preview output surface; for the others,
        // renderPreviewFrame does nothing.
        if (config.getProcessorId() > 2) {
            createPreviewSurface(mConfig.getPreviewOutputSurface());
        }

        // Turns raw sensor degrees into the nearest multiple of 90. When that differs from
        // mLastOrientation, it applies the new value to all nodes on the interface handler.
        mOrientationListener = new OrientationEventListener(this.mContext) {
            private static final int ORIENTATION_CHANGE_MARGIN_IN_DEGREE = 10;

            @Override
            public void onOrientationChanged(final int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    // sensor value is not valid. ignore
                    return;
                }
                // ignore, if it is same as last known orientation
                if (mLastOrientation == roundOrientation(orientation)) {
                    CameraSDKThreadManager.getInstance().getInterfaceHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // ignore, if it is same as last known orientation
                        }
                    });
                    return;
                }
                // Both the update of mLastOrientation and the loop over nodes run in the posted
                // task, so the comparison above may still see the old value until that task runs.
                CameraSDKThreadManager.getInstance().getInterfaceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mLastOrientation = roundOrientation(orientation);
                        Log.i(TAG, " Orientation changed " + mLastOrientation);
                        for (BaseNode node : mNodeMap.values()) {
                            node.setOrientation(mLastOrientation);
                        }
                    }
                });
            }

            // Rounds to the nearest multiple of 90 degrees
            private int roundOrientation(int orientation) {
                // Adding 45 before integer division rounds to the nearest multiple of 90. For
                // example, 44 gives 89 and then 0, 46 gives 91 and then 90, and 350 gives 395,
                // then 360, then 0.
                orientation = orientation + 45;
                orientation = (orientation / 90) * 90;
                orientation = orientation % 360;
                return orientation;
            }

        };

        // The initial orientation comes from the display rotation, so nodes have a value before
        // the sensor reports anything.
        mLastOrientation = getScreenRotation(mContext);
        if (isProcessorNeedsOrientation(mConfig.getProcessorId())) {
            Log.i(TAG, "Orientation enabled ");
            mOrientationListener.enable();
        }

        mIsProcessFailed = false;

        return true;
    }

    /**
     * Sized to the preview, unlike the segmentation node, which uses the picture size.
     */
    protected PalmDetectionNode getPalmDetectionNode() {

        PalmDetectionNode palmDetectionNode = new PalmDetectionNode(new Size(mConfig.getPreviewWidth(),
                mConfig.getPreviewHeight()), mCamCapability);
        palmDetectionNode.setListener(mServiceClientCallback);
        palmDetectionNode.setOrientation(mLastOrientation);
        return palmDetectionNode;
    }

    protected HumanSegmentationNode getSegmentationNode() {

        HumanSegmentationNode humanSegmentationNode = new HumanSegmentationNode(new Size(mConfig.getPictureWidth(),
                mConfig.getPictureHeight()), mCamCapability);
        humanSegmentationNode.setListener(mServiceClientCallback);
        humanSegmentationNode.setOrientation(mLastOrientation);
        return humanSegmentationNode;
    }

    /**
     * The r2r flag both initializes and activates the JPEG node; no orientation is set on it here.
     */
    protected JpegNode getJpegNode(boolean r2r) {

        JpegNode jpegNode = new JpegNode(mCamCapability, new Size(mConfig.getPictureWidth(),
                mConfig.getPictureHeight()));
        jpegNode.setListener(mServiceClientCallback);
        jpegNode.initialize(r2r);
        jpegNode.setActivate(r2r);
        return jpegNode;
    }

    /**
     * Unlike the palm and segmentation nodes, this node is initialized before its listener is
     * attached.
     */
    protected BeautyNode getBeautyNode(boolean r2r) {
        BeautyNode beautyNode = new BeautyNode(new Size(mConfig.getPreviewWidth(),
                mConfig.getPreviewHeight()), mCamCapability);
        beautyNode.initialize(r2r);
        beautyNode.setListener(mServiceClientCallback);
        beautyNode.setOrientation(mLastOrientation);
        return beautyNode;
    }

    protected BokehNode getBokehNode(boolean r2r) {
        BokehNode bokehNode = new BokehNode(new Size(mConfig.getPreviewWidth(),
                mConfig.getPreviewHeight()), mCamCapability);
        bokehNode.initialize(r2r);
        bokehNode.setListener(mServiceClientCallback);
        bokehNode.setOrientation(mLastOrientation);
        return bokehNode;
    }

    /**
     * Converts the display's Surface.ROTATION_* constant into degrees, so that it matches the
     * units the orientation listener produces.
     */
    private int getScreenRotation(Context mContext) {
        int result;
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {

            case Surface.ROTATION_0: // This is upright in portrait natural
                // orientation
                result = 0;
                break;

            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180: // This is upside down in portrait
                // natural orientation
                result = 180;
                break;
            default: // Default is ROTATION_270 or landscape right
                result = 270;
        }
        return result;
    }

    /**
     * Stops the orientation listener first, then releases the picture chain, every node, the
     * engine sets and the background preview chain. mNodeMap is cleared rather than nulled, so an
     * orientation task that is already posted iterates an empty map.
     */
    public void deInitialize() {
        Log.i(TAG, "Orientation disabled ");
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (mPictureNodeChain != null) {
            mPictureNodeChain.release();
        }

        if (mNodeMap != null) {
            for (BaseNode node : mNodeMap.values()) {
                node.release();
            }

            mNodeMap.clear();
        }
        mCaptureEngineSet.clear();
        mPreviewEngineSet.clear();

        if (mBackgroundPreviewNodeChain != null) {
            mBackgroundPreviewNodeChain.release();
            // Set to null so that a repeated deInitialize skips it; only initialize creates a new
            // one.
            mBackgroundPreviewNodeChain = null;
        }
        VendorLibFeature.getInstance().release();
    }

    /**
     * Replaces mPreviewOutputSurface under the lock. A null source leaves no output surface and
     * returns true, which turns rendering into a no-op. An invalid source, or a failure while
     * setting surface attributes, returns false with no output surface.
     */
    protected boolean createPreviewSurface(Surface sourcePreviewSurface) {
        Log.d(TAG, "createPreviewSurface");
        synchronized (mPreviewOutputLock) {
            mPreviewOutputSurface = null;
            if (sourcePreviewSurface == null) {
                Log.w(TAG, "createPrivatePreviewOutputSurface - sourcePreviewSurface is null");
                return true;
            }
            if (!sourcePreviewSurface.isValid()) {
                Log.w(TAG, "createPrivatePreviewOutputSurface - sourcePreviewSurface is invalid");
                return false;
            }

            try {
                mPreviewOutputSurface = NativeUtils.createPrivateSurface(sourcePreviewSurface);
                NativeUtils.setSurfaceFormat(mPreviewOutputSurface, ImageFormat.NV21, true);
                NativeUtils.setScalingMode(mPreviewOutputSurface, 1);
                // Missing lens facing or sensor orientation values default to 0 instead of
                // failing.
                NativeUtils.setSurfaceOrientation(mPreviewOutputSurface, (Integer) Optional.ofNullable(
                        mCamCapability.getLensFacing()).orElse(0),
                        (Integer) Optional.ofNullable(
                                mCamCapability.getSensorOrientation()).orElse(0));

            } catch (NativeUtils.BufferQueueAbandonedException e) {
                Log.e(TAG, "createPrivatePreviewOutputSurface - setting attribute is failed, " + e);
                mPreviewOutputSurface = null;
                return false;
            }

            return true;
        }
    }

    /**
     * Copies a YUV preview Image into the private output surface, if one exists. Failures are
     * logged and dropped, so one bad frame does not stop the preview.
     */
    protected void renderPreviewFrame(Image previewData) {
        if (null == previewData) {
            Log.w(TAG, "renderPreviewFrame - previewData is null");
            return;
        }

        try {
            synchronized (mPreviewOutputLock) {
                if (null != mPreviewOutputSurface) {
                    NativeUtils.produceFrameWithYuv420(mPreviewOutputSurface, previewData);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "renderPreviewFrame - produceFrameWithYuv420 is failed, " + e);
        }
    }

    /**
     * Gives the same buffer to every capture-enabled node in turn, in HashSet iteration order; the
     * nodes' return values are discarded.
     */
    protected void processImageForAnalysis(ImageBuffer inputImageBuffer) {
        Iterator<BaseNode> nodeSetIterator = mCaptureEngineSet.iterator();
        while (nodeSetIterator.hasNext()) {
            BaseNode node = nodeSetIterator.next();
            node.processPictureImage(inputImageBuffer);
        }
    }
}
