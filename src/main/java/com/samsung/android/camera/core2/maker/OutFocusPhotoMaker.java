/*
 * Produces selective-focus photos by driving one or two camera captures and routing their frames
 * through a chain of processing nodes. takePicture asks the out-focus node for a bracketing value
 * derived from the latest repeating preview result. If the value is positive, it requests an
 * uncompressed capture with the lens stalled at that value, and a pool worker then waits for the
 * preview to report the lens moving, up to 700 ms, before requesting a second capture at stall
 * position 0. Uncompressed frames are JPEG-encoded as extra SEF entries and also fed to the
 * out-focus node, whose output is encoded, converted to a file and passed through the SEF node to
 * the result callback. Otherwise a single compressed capture is saved directly, with error code
 * -1; mPictureProcessLock serializes node access between camera callbacks, the worker, init and
 * release.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class OutFocusPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag OUTFOCUS_PHOTO_TAG = new CLog.Tag(OutFocusPhotoMaker.class.getSimpleName());
    /**
     * Longest time, in ms, the second-capture worker waits for onPreviewResult to report the lens
     * moving; once it elapses the second capture is requested anyway.
     */
    private static final int CAMERA_OUTFOCUS_LENS_MOVE_DELAY = 700; /* 700ms */
    /**
     * checkTakePictureTaskFuture allows a new second-capture task only while fewer than this many
     * unfinished tasks are tracked, so with 1 a takePicture issued during a pending wait skips
     * scheduling its own second shot.
     */
    private static final int MAX_CONCURRENT_TAKE_PICTURE_TASK = 1;

    /**
     * Set in initializeMaker when the capability lists at least one depth size for format 32; it
     * decides whether captures request depth data and whether takePicture insists on a depth size.
     */
    private boolean mSupportDepth;

    private OutFocusNodeBase mSribOutFocusNode;
    private JpegNodeBase mJpegNode;
    private ConverterNode mConverterNode;
    private SefNode mSefNode;
    private ExecutorService mThreadPool;
    /**
     * Lookup table for getPrivateSettingInternal, where keys missing from it end in
     * UnsupportedOperationException. The lambda reads mSribOutFocusNode at call time, so it only
     * works after initializeMaker has created the node.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mOutFocusGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
                {
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mSribOutFocusNode.getDeviceOrientation());
                }
            };
    /**
     * The worker awaits this condition for up to the lens move delay, and onPreviewResult signals
     * it when a preview result shows the lens moving.
     */
    private final ReentrantLock mTakePictureLock = new ReentrantLock();
    private final Condition mTakePictureLockCondition = mTakePictureLock.newCondition();
    /**
     * Futures of submitted second-capture tasks; checkTakePictureTaskFuture prunes finished ones,
     * and both takePicture and onPreviewResult use it to learn whether a task is still pending.
     */
    private final List<Future<?>> mTakePictureTaskFutures = new ArrayList<>();
    /**
     * Destination of the current capture, rewrapped on each takePicture; used for direct JPEG
     * saves and set as the converter's file output before the second capture.
     */
    private ImageFile mResultFile;
    /**
     * Shutter events seen in the current capture, reset by takePicture; onShutter uses it to
     * decide which shutter reaches the client.
     */
    private int mShutterCount;
    /**
     * 0 means no failure; takePicture sets -1 for the single-shot path and the out-focus node
     * stores its own error codes here. A nonzero value makes mEncodeJpeg save the next JPEG
     * directly and makes onShutter forward every shutter.
     */
    private int mErrorCode = 0;

    public OutFocusPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);

        // JPEG is the format of the compressed single shot and YUV that of the uncompressed
        // bracketing frames; 32 is the same depth format queried in initializeMaker.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mPictureDepthCbImageFormat = 32;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            // Capture failures reach the client as error -4, the same code this class reports for
            // every node failure.
            @Override
            public void onError(CaptureFailure outFocusFailure) {
                CLog.e(OUTFOCUS_PHOTO_TAG, "PictureCallback onError" +
                                " - reason %d, sequenceId %d",
                        outFocusFailure.getReason(),
                        outFocusFailure.getSequenceId());

                Optional.ofNullable(mOutFocusEventCallback)
                        .ifPresent(c -> c.onError(-4, mCamDevice));
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(OUTFOCUS_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted" +
                                " - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability camCapability,
                                       boolean hasThumbnailImage) {
                CLog.i(OUTFOCUS_PHOTO_TAG, "PictureCallback onPictureTaken" +
                                " - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);

                // A frame is processed only when lockIfFlagEnabled returns true; otherwise it is
                // dropped and error -4 is reported, and the finally block releases only a lock
                // that was actually taken.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        final ImageInfo outFocusImageInfo = pictureData.getImageInfo();
                        switch (outFocusImageInfo.getFormat()) {
                            // JPEG frames come from the single-shot compressed request: progress
                            // is reported as step 1 of the node's max input count, a thumbnail is
                            // derived from the JPEG when the device supplied none, and the bytes
                            // go straight to mResultFile.
                            case ImageFormat.JPEG:
                                Optional.ofNullable(mOutFocusEventCallback)
                                        .ifPresent(c -> c.onCaptureProgress(1,
                                                mSribOutFocusNode.getMaxInputCount(),
                                                mCamDevice));

                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                // Copies capacity bytes from the buffer into a heap array that
                                // saveAndSendJpegImage writes out.
                                final byte[] picture = new byte[pictureData.capacity()];
                                pictureData.get(picture);
                                saveAndSendJpegImage(picture);
                                break;
                            // Each uncompressed frame is used twice: first encoded on its own
                            // without a thumbnail and tagged with SEF count current+1, which
                            // mEncodeJpeg hands back to the out-focus node as SEF data; then
                            // passed to the out-focus node as an input picture. For example, with
                            // a current count of 0 the first frame's JPEG carries SEF count 1.
                            case ImageFormat.YUV_420_888: {
                                final JpegNodeBase.CompressConfiguration outFocusCompressConfiguration =
                                        new JpegNodeBase.CompressConfiguration();
                                outFocusCompressConfiguration.compressType = 0;
                                outFocusCompressConfiguration.camCapability = camCapability;
                                // for Encoding E
                                outFocusCompressConfiguration.addThumbnail = false;
                                outFocusCompressConfiguration.rowStride =
                                        pictureData.getImageInfo().getStrideInfo().getRowStride();
                                outFocusCompressConfiguration.heightSlice =
                                        pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(outFocusCompressConfiguration);
                                CLog.v(OUTFOCUS_PHOTO_TAG, "Encoding E" +
                                        " - " + mSribOutFocusNode.getCurrentCount());
                                Node.set(mJpegNode.INPUTPORT_PICTURE,
                                        pictureData,
                                        ExtraBundle.obtain()
                                                .put(ExtraBundle.OUTFOCUS_INFO_SEF_COUNT, mSribOutFocusNode.getCurrentCount() + 1));

                                // for Encoding X
                                outFocusCompressConfiguration.addThumbnail = true;
                                // The same configuration object is reused with thumbnails enabled
                                // and set on the JPEG node before the frame enters the out-focus
                                // node, so that node's output, which reaches the JPEG node over
                                // the connected port, is encoded with the configuration current at
                                // that time.
                                outFocusCompressConfiguration.rowStride =
                                        pictureData.getImageInfo().getStrideInfo().getRowStride();
                                outFocusCompressConfiguration.heightSlice =
                                        pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(outFocusCompressConfiguration);
                                CLog.v(OUTFOCUS_PHOTO_TAG, "Encoding X" +
                                        " - " + mSribOutFocusNode.getCurrentCount());
                                Node.set(mSribOutFocusNode.INPUTPORT_PICTURE,
                                        pictureData,
                                        ExtraBundle.obtain());
                                break;
                            }
                            default:
                                CLog.e(OUTFOCUS_PHOTO_TAG, "PictureCallback onPictureTaken fail" +
                                        " - unsupported pictureFormat" + outFocusImageInfo.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(OUTFOCUS_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    Optional.ofNullable(mOutFocusEventCallback)
                            .ifPresent(c -> c.onError(-4, mCamDevice));
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CLog.i(OUTFOCUS_PHOTO_TAG, "PictureCallback onShutter");
                // In bracketing mode mErrorCode is 0, so shutters before the node's max input
                // count return early and only the last reaches the client: with a max of 2,
                // shutter 1 returns and shutter 2 is forwarded. In single-shot mode mErrorCode is
                // -1, so the first shutter is forwarded.
                mShutterCount++;
                if (mShutterCount < mSribOutFocusNode.getMaxInputCount() &&
                        mErrorCode == 0) {
                    CLog.i(OUTFOCUS_PHOTO_TAG, "PictureCallback onShutter return");
                    return;
                }

                Optional.ofNullable(mOutFocusEventCallback)
                        .ifPresent(c -> c.onShutter(timeStamp, mCamDevice));
            }
        };

        // Depth maps go to the out-focus node's depth input under the same lock rule as pictures,
        // with error -4 when processing is disabled.
        mCamDevicePictureDepthCallback = (depthData, camCapability) -> {
            CLog.i(OUTFOCUS_PHOTO_TAG,
                    "PictureDepthCallback onPictureDepth" +
                            " - depthData " + depthData);
            if (mPictureProcessLock.lockIfFlagEnabled()) {
                try {
                    Node.set(mSribOutFocusNode.INPUTPORT_DEPTHMAP,
                            depthData,
                            ExtraBundle.obtain());
                } finally {
                    mPictureProcessLock.unlock();
                }
            } else {
                CLog.e(OUTFOCUS_PHOTO_TAG, "PictureDepthCallback onPictureDepth fail - pictureProcess is not enabled");
                Optional.ofNullable(mOutFocusEventCallback)
                        .ifPresent(c -> c.onError(-4, mCamDevice));
            }
        };
    }

    /**
     * Requires a CONNECTED session. It is synchronized on the maker, and the worker synchronizes
     * on the maker for its second request, so that request cannot interleave with another
     * takePicture call.
     */
    @Override
    public synchronized void takePicture(File resultFile) throws CamAccessException {
        CLog.v(OUTFOCUS_PHOTO_TAG, "takePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        final CamCapability camCapability = mCamDevice.getCamCapability();

        // Prefers the running physical camera id and falls back to the logical camera id; either
        // string is parsed as an int.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(camCapability.getCameraId()));

        // With depth support, a depth callback size must be configured; otherwise the call throws
        // before any per-capture state is reset.
        if (mSupportDepth && mPictureDepthCbImageSize == null) {
            throw new InvalidOperationException("takePicture - OutFocus is failed : no pictureDepthSize");
        }

        // bracketingValue stays 0 when the result wait times out, which selects the single-shot
        // path below.
        int bracketingValue = 0;
        mResultFile = ImageFile.wrap(resultFile, null);
        mShutterCount = 0;
        mErrorCode = 0;

        try {
            // Waits up to 3 s for the latest repeating preview result, then gets the bracketing
            // value from the out-focus node, passing the device id, the result and whether the
            // scaler flip mode equals 1.
            final CaptureResult result = mLatestRepeatingCaptureResult.get(3,
                    TimeUnit.SECONDS);
            bracketingValue = mSribOutFocusNode.prepareTakePicture(Integer.parseInt(mCamDevice.getId()),
                    result, Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE),
                            1));
            CLog.v(OUTFOCUS_PHOTO_TAG, "bracketingValue = " + bracketingValue);
        } catch (TimeoutException e) {
            CLog.e(OUTFOCUS_PHOTO_TAG, "takePicture - OutFocus is failed : " + e.toString());
        }

        // First capture: uncompressed, with the lens stalled at bracketingValue and depth
        // requested when supported. A failed request is only logged, and the second capture is
        // still scheduled.
        if (bracketingValue > 0) {
            //takePicture twice;
            try {
                final CamDeviceRequestOptions.Builder outFocusRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
                outFocusRequestOptionsBuilder.put(SemCaptureRequest.LENS_FOCUS_LENS_POS_STALL,
                        bracketingValue);
                if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                    outFocusRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
                }
                outFocusRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
                outFocusRequestOptionsBuilder.setPicDepth(mSupportDepth);
                mCamDevice.takePicture(outFocusRequestOptionsBuilder.build());
            } catch (CamDeviceException | InvalidOperationException e) {
                CLog.e(OUTFOCUS_PHOTO_TAG, "takePicture - OutFocus is failed : " + e.toString());
            }

            // The second capture runs on the pool so takePicture returns at once, and it is
            // scheduled only when no earlier second-capture task is pending; otherwise it is
            // skipped with a warning.
            if (checkTakePictureTaskFuture()) {
                try {
                    if (mThreadPool != null) {
                        mTakePictureTaskFutures.add(mThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                mTakePictureLock.lock();
                                try {
                                    CLog.v(OUTFOCUS_PHOTO_TAG, "take second picture wait: %d ms", CAMERA_OUTFOCUS_LENS_MOVE_DELAY);

                                    // await releases mTakePictureLock while waiting, which lets
                                    // onPreviewResult take the lock and signal. A timeout after
                                    // 700 ms is logged, but the capture still goes ahead.
                                    if (!mTakePictureLockCondition.await(CAMERA_OUTFOCUS_LENS_MOVE_DELAY, TimeUnit.MILLISECONDS)) {
                                        CLog.e(OUTFOCUS_PHOTO_TAG, "TakePicture normal. (lens moving failed.)");
                                    }

                                    // Under the process lock, points the converter's file output
                                    // at the result file and marks the out-focus node as
                                    // lens-moving before the second request is made.
                                    mPictureProcessLock.lock();
                                    try {
                                        mConverterNode.setOutputObj(
                                                Node.PORT_TYPE_PICTURE_FILE,
                                                mResultFile);
                                        mSribOutFocusNode.setLensMoving(true);
                                    } finally {
                                        mPictureProcessLock.unlock();
                                    }

                                    // Second request: lens stall position 0, uncompressed, with
                                    // depth as in the first, made under the maker's monitor so it
                                    // cannot overlap takePicture.
                                    synchronized (OutFocusPhotoMaker.this) {
                                        final CamDeviceRequestOptions.Builder outFocusRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
                                        outFocusRequestOptionsBuilder.put(SemCaptureRequest.LENS_FOCUS_LENS_POS_STALL, 0);
                                        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                                            outFocusRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
                                        }
                                        outFocusRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
                                        outFocusRequestOptionsBuilder.setPicDepth(mSupportDepth);
                                        mCamDevice.takePicture(outFocusRequestOptionsBuilder.build());
                                    }
                                } catch (InvalidOperationException | InterruptedException | CamAccessException | CamDeviceException e) {
                                    CLog.e(OUTFOCUS_PHOTO_TAG, "takePicture - OutFocus is failed : " + e.toString());
                                } finally {
                                    mTakePictureLock.unlock();
                                }
                            }
                        }));
                    } else {
                        CLog.e(OUTFOCUS_PHOTO_TAG, "submitting preview work is failed, threadPool is null");
                    }
                } catch (RejectedExecutionException e) {
                    CLog.e(OUTFOCUS_PHOTO_TAG, "submitting preview work is rejected");
                }
            } else {
                CLog.w(OUTFOCUS_PHOTO_TAG, "previous work is processing yet, skip preview work");
            }
        } else {
            CLog.w(OUTFOCUS_PHOTO_TAG, "takePicture normal");
            //normal takePicture
            try {
                // Single-shot path: -1 makes the JPEG handler save the picture directly and report
                // -1 as the result code, and makes onShutter forward the first shutter. A
                // thumbnail is requested only when a thumbnail callback is registered.
                mErrorCode = -1;
                final CamDeviceRequestOptions.Builder outFocusRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
                if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                    outFocusRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
                }
                outFocusRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
                outFocusRequestOptionsBuilder.setThumbnail(mThumbnailCallback != null);
                mCamDevice.takePicture(outFocusRequestOptionsBuilder.build());
            } catch (IllegalStateException | InvalidOperationException | CamDeviceException e) {
                CLog.e(OUTFOCUS_PHOTO_TAG, "takePicture is failed : " + e.toString());
            }
        }
    }

    /**
     * Removes finished futures and returns true only when no task remains in flight, given a limit
     * of 1; it is synchronized on the maker like takePicture.
     */
    private synchronized boolean checkTakePictureTaskFuture() {
        final Iterator<Future<?>> iterator = mTakePictureTaskFutures.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }

        return mTakePictureTaskFutures.size() < MAX_CONCURRENT_TAKE_PICTURE_TASK;
    }

    /**
     * Failures from the converter, JPEG and SEF nodes are all reported to the client as error -4.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            Optional.ofNullable(mOutFocusEventCallback)
                    .ifPresent(c -> c.onError(-4, mCamDevice));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            Optional.ofNullable(mOutFocusEventCallback)
                    .ifPresent(c -> c.onError(-4, mCamDevice));
        }

        @Override
        public void onProgress(int progress) {
            // not required
        }

        // Wraps the thumbnail with its size as stride info, using the width as row stride and the
        // height as height slice, and a timestamp of 0.
        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(OUTFOCUS_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(size, format, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * The file write and the progress-100 and result callbacks run only when a client event
     * callback is set; with none, nothing is saved. The result carries the current mErrorCode.
     */
    private void saveAndSendJpegImage(byte[] buffer) {
        CLog.i(OUTFOCUS_PHOTO_TAG, "saveAndSendJpegImage");

        Optional.ofNullable(mOutFocusEventCallback).ifPresent(c -> {
            FileUtils.saveToFile(buffer, mResultFile);
            c.onProgress(100, mCamDevice);
            c.onOutFocusCaptureResult(mResultFile, mErrorCode, mCamDevice);
        });
    }

    private final OutFocusNodeBase.NodeCallback mOutFocusNodeCallback = new OutFocusNodeBase.NodeCallback() {
        @Override
        public void onCaptureProgress(int progress, int maxProgress) {
            CLog.v(OUTFOCUS_PHOTO_TAG, "onCaptureProgress progress : " + progress + ", maxProgress : " + maxProgress);
            Optional.ofNullable(mOutFocusEventCallback)
                    .ifPresent(c -> c.onCaptureProgress(progress, maxProgress, mCamDevice));
        }

        // Only records the code; the effect comes later in mEncodeJpeg, which then saves the next
        // encoded JPEG directly instead of feeding the pipeline.
        @Override
        public void onError(int error) {
            mErrorCode = error;
        }

        // Scales node progress to 90% of the range, so 50 becomes 45, leaving 100 for the final
        // result callbacks.
        @Override
        public void onProgress(int progress) {
            Optional.ofNullable(mOutFocusEventCallback)
                    .ifPresent(c -> c.onProgress((int) (progress * 0.9), mCamDevice));
        }

        // SEF data gathered by the out-focus node configures the SEF node's process, which is used
        // when the converted file later reaches that node.
        @Override
        public void onSefData(List<byte[]> data) {
            CLog.v(OUTFOCUS_PHOTO_TAG, "onSefData");

            mSefNode.setSefProcess(SefNode.createOutFocusSefProcess(3, data));
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            Optional.ofNullable(mOutFocusEventCallback)
                    .ifPresent(c -> c.onError(-4, mCamDevice));
        }
    };

    /**
     * After copying, rewind restores the read position that get advanced, so the same buffer can
     * still go to the converter. Without an OUTFOCUS_INFO_DONE tag the JPEG is an auxiliary encode
     * and returns to the out-focus node as SEF data with its count; with the tag it is the final
     * image and moves on to the converter. A nonzero error code sends the JPEG straight to the
     * file and resets the code to 0 for later frames.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (data, bundle) -> {
        CLog.v(OUTFOCUS_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);

        final byte[] buffer = new byte[data.capacity()];
        data.get(buffer);
        data.rewind();

        if (mErrorCode == 0) {
            if (bundle.get(ExtraBundle.OUTFOCUS_INFO_DONE) == null) {
                mSribOutFocusNode.setSefData(buffer, bundle.get(ExtraBundle.OUTFOCUS_INFO_SEF_COUNT));
            } else {
                Node.set(mConverterNode.INPUTPORT_PICTURE, data, bundle);
            }
        } else {
            saveAndSendJpegImage(buffer);
            mErrorCode = 0;
        }
    };

    /**
     * Receives the file the SEF node produces at the end of the chain and reports progress 100
     * with the file and the current error code.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback = new Node.OutputPort.PortDataCallback<ImageFile>() {
        @Override
        public void onDataReceived(ImageFile data, ExtraBundle bundle) {
            CLog.i(OUTFOCUS_PHOTO_TAG, "onDataReceived");

            Optional.ofNullable(mOutFocusEventCallback).ifPresent(c -> {
                c.onProgress(100, mCamDevice);
                c.onOutFocusCaptureResult(data, mErrorCode, mCamDevice);
            });
        }
    };

    /**
     * Acts only while a second-capture task is pending, when the check returns false; a
     * LENS_STATE_MOVING result then wakes the worker. A signal sent before the worker starts
     * waiting has no effect, so the worker then relies on a later moving result or the timeout.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        if (!checkTakePictureTaskFuture()) {
            final Integer outFocusLensState = result.get(CaptureResult.LENS_STATE);
            if (Objects.equals(outFocusLensState, CaptureResult.LENS_STATE_MOVING)) {
                CLog.v(OUTFOCUS_PHOTO_TAG, "onPreviewResult : LENS_STATE_MOVING");
                mTakePictureLock.lock();
                try {
                    mTakePictureLockCondition.signal();
                } finally {
                    mTakePictureLock.unlock();
                }
            }
        }
    }

    /**
     * DEVICE_ORIENTATION is the only key advertised, matching both the getter table and the setter
     * switch.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.DEVICE_ORIENTATION
        };
    }

    /**
     * An unknown key fails requireNonNull, and any failure of the getter, including a node that
     * has not been created yet, is turned into UnsupportedOperationException.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            final Callable<T> executionCallable =
                    (Callable<T>) mOutFocusGetPrivateSettingExecutionMap.get(privateKey.getID());
            Objects.requireNonNull(executionCallable);

            return executionCallable.call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Only DEVICE_ORIENTATION is accepted; the value is cast to Integer, unboxed and forwarded to
     * the out-focus node, so a value of another type throws ClassCastException.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                mSribOutFocusNode.setDeviceOrientation((int) value);
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }

        return -1;
    }

    /**
     * Runs under the process lock so callbacks cannot reach a half-built node graph. The thread
     * pool is created only after the lock is released, and takePicture needs it to schedule the
     * second capture.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(OUTFOCUS_PHOTO_TAG, "initializeMaker E");

        mPictureProcessLock.lock();

        final CamCapability camCapability = mCamDevice.getCamCapability();

        try {
            // Depth is supported when at least one depth size exists for format 32; the out-focus
            // node is sized from the compressed picture configuration.
            mSupportDepth = !camCapability.getSamsungDepthAvailableDepthSizes(32)
                    .isEmpty();

            final OutFocusNodeBase.DepthOutFocusInitParam depthOutFocusInitParam =
                    new OutFocusNodeBase.DepthOutFocusInitParam();
            depthOutFocusInitParam.pictureSize = mFirstCompPicCbImgSizeConfig.getSize();
            depthOutFocusInitParam.lensFacing = camCapability.getLensFacing();
            depthOutFocusInitParam.sensorOrientation = camCapability.getSensorOrientation();
            depthOutFocusInitParam.supportDepth = mSupportDepth;

            mSribOutFocusNode = NodeFactory.create(OutFocusNodeBase.class,
                    depthOutFocusInitParam,
                    mOutFocusNodeCallback);
            mSribOutFocusNode.initialize(true);

            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);

            mConverterNode = new ConverterNode(mConverterNodeCallback);
            mConverterNode.initialize(true);
            mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

            mSefNode = new SefNode(mSefNodeCallback);
            mSefNode.initialize(true);

            // Graph: out-focus output feeds the JPEG node; JPEG output goes to mEncodeJpeg for
            // manual routing; the converter's file output feeds the SEF node; SEF output reaches
            // mOutPortPictureCallback.
            Node.connectPort(mSribOutFocusNode.OUTPUTPORT_PICTURE,
                    mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE,
                    mEncodeJpeg);
            Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE,
                    mSefNode.INPUTPORT_PICTURE_FILE);
            Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE,
                    mOutPortPictureCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        // A cached pool has no thread cap of its own; the limit of one pending task comes from
        // checkTakePictureTaskFuture.
        mThreadPool = Executors.newCachedThreadPool();

        CLog.i(OUTFOCUS_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases and nulls each node under the process lock, then shuts down the pool. It waits 2 s
     * for a pending worker, which may sit in its 700 ms lens wait, before shutdownNow interrupts
     * it; the worker's catch then logs the interrupt.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(OUTFOCUS_PHOTO_TAG, "releaseMaker");

        mPictureProcessLock.lock();

        try {
            if (mConverterNode != null) {
                mConverterNode.release();
                mConverterNode = null;
            }

            if (mJpegNode != null) {
                mJpegNode.release();
                mJpegNode = null;
            }

            if (mSefNode != null) {
                mSefNode.release();
                mSefNode = null;
            }

            if (mSribOutFocusNode != null) {
                mSribOutFocusNode.release();
                mSribOutFocusNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }

        try {
            if (mThreadPool != null) {
                mThreadPool.shutdown();
                if (!mThreadPool.awaitTermination(2, TimeUnit.SECONDS)) {
                    CLog.e(OUTFOCUS_PHOTO_TAG,
                            "release is failed, singleThreadPool can't be terminated in 2 seconds," +
                                    " try to shutdown forcefully");
                    mThreadPool.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            CLog.e(OUTFOCUS_PHOTO_TAG,
                    "release is failed, getting interrupt during wait for shutdown singleThreadPool," +
                            " try to shutdown forcefully");
            // An interrupt while waiting also forces shutdown, and the finally block clears the
            // pool reference in every case.
            mThreadPool.shutdownNow();
        } finally {
            mThreadPool = null;
        }
    }

    /**
     * Identifies this maker as the selective-focus maker.
     */
    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SELECTIVE_FOCUS;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return OUTFOCUS_PHOTO_TAG;
    }
}
