/*
 * Drives document-corner detection through a native library for both preview frames and captured
 * pictures. A preview frame is scanned only when the timer, initialization, the enable flag and
 * the previous task allow it; the frame is copied into a reusable direct buffer and scanned on a
 * single-thread executor by native command 2. Results come back through native callback 100, which
 * rescales the corners and reports them to the NodeCallback. Corners passed to setCorners are
 * normalized into mScanCorners and may mark text as detected, which lets processPicture run native
 * command 3 to produce a resized image. onInitialized enables processing and onDeinitialized
 * releases the native and buffer state.
 */
package com.samsung.android.camera.core2.node.smartScan.samsung;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * SmartScanNode
 */
public abstract class SrcbSmartScanNodeBase extends SmartScanNodeBase {
    private static final long DEFAULT_INTERVAL_TIME = 0;
    /**
     * Eight floats, read as four x,y pairs.
     */
    private static final int NUMBER_OF_CORNER = 8;

    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(
            1) {
    };

    /**
     * Picture command, id 3: input info, output info and the normalized corners. Its integer
     * result is used only when positive.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_PICTURE = new NativeNode.Command<Integer>(
            3,
            BufferInfo.class, BufferInfo.class, float[].class) {
    };

    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_RUN_PREVIEW =
            new NativeNode.Command<Boolean>(2, BufferInfo.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE = new NativeNode.Command<Void>(
            4) {
    };

    /**
     * Native event 100 delivers the detection flag and normalized corners, and each value is
     * mapped back by x*2000-1000. A value in 0..1 lands in -1000..1000; for example, 0.25 becomes
     * -500. params must hold at least eight values.
     */
    private final NativeNode.NativeCallback mSmartScanDataNativeCallback =
            new NativeNode.NativeCallback<Boolean, float[], Void>(100) {
                @Override
                public void onPostEventFromNative(Boolean isTextDetected, float[] params,
                        Void noData) {
                    float[] scanedCorners = new float[NUMBER_OF_CORNER];
                    for (int i = 0; i < NUMBER_OF_CORNER; i++) {
                        scanedCorners[i] = params[i] * 2000 - 1000;
                    }

                    mNodeCallback.onSmartScanResult(isTextDetected, scanedCorners);
                }
            };
    private final Size mPreviewSize;

    private final NodeCallback mNodeCallback;

    private DirectBuffer mPreviewBuffer;

    private boolean mIsInitialized;

    private float[] mScanCorners = new float[NUMBER_OF_CORNER];
    private boolean mIsTextDetected = false;

    /**
     * Handle of the last submitted preview task; a new frame is accepted only once this task is
     * done.
     */
    private Future<?> mPreviewFuture = null;
    private boolean mIsPreviewScanEnabled = true;
    private final ExecutorServiceEx mSmartScanThreadPool = new ExecutorServiceEx(
            Executors.newSingleThreadExecutor());

    /**
     * Replaced as a whole by setInterval; each preview task calls checkTime on it when it starts.
     */
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);

    public SrcbSmartScanNodeBase(int id, CLog.Tag nodeTag, Size previewSize,
            NodeCallback callback) {
        super(id, nodeTag, true);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = previewSize;
        mNodeCallback = callback;
        mPreviewBuffer = null;
        mIsInitialized = false;
    }

    @Override
    public long getInterval() {
        // Read from the current TimeChecker, which setInterval replaces.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long intervalMillis) {
        // Builds a new timer instead of adjusting the current one, so any timing state of the old
        // timer is discarded.
        mTimeChecker = new TimeChecker(intervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public float[] getCorners() {
        // Returns null whenever no corner marks text, so callers must handle a missing result.
        if (!mIsTextDetected) {
            return null;
        }

        return mScanCorners;
    }

    @Override
    public void setCorners(float[] point) {
        int length = point.length;
        // Cleared before the loop, so input whose values are all 0 or below leaves detection off.
        mIsTextDetected = false;
        for (int i = 0; i < length; i++) {
            // Maps -1000..1000 to 0..1; for example, 500 gives (500+1000)/2000 = 0.75. point must
            // hold at most eight values, and slots beyond its length keep their earlier values.
            mScanCorners[i] = (point[i] + 1000.f) / 2000.f;
            if (point[i] > 0) {
                mIsTextDetected = true;
            }
        }
    }

    @Override
    public boolean isTextDetected() {
        return mIsTextDetected;
    }

    @Override
    public void enablePreviewScan(boolean enable) {
        if (mIsPreviewScanEnabled != enable) {
            mIsPreviewScanEnabled = enable;
            CLog.i(getNodeTag(), "enablePreviewScan : " + mIsPreviewScanEnabled);
        }
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // All must hold: base permission, elapsed interval, successful native init, scan enabled,
        // and no unfinished earlier task.
        return super.needProcessBackgroundPreview()
                && mTimeChecker.isElapsed() && mIsInitialized
                && mIsPreviewScanEnabled
                && (mPreviewFuture == null || mPreviewFuture.isDone());
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer buffer,
            ExtraBundle extras) {
        ImageBuffer outputBuffer = null;
        try {
            ImageInfo bufferInfo = buffer.getImageInfo();
            // The frame is copied into mPreviewBuffer, so the background task reads this copy and
            // not the incoming frame.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, bufferInfo,
                    mPreviewSize);
            buffer.get(mPreviewBuffer);

            // needProcessBackgroundPreview admits a frame only after the earlier task is done,
            // which keeps one shared buffer from feeding two tasks at once.
            mPreviewFuture = mSmartScanThreadPool.submit(
                    new SmartScanProcessTask(mPreviewBuffer, bufferInfo.getStrideInfo()));
            // The input frame is returned as-is; null is returned only when copying or submission
            // fails.
            outputBuffer = buffer;
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processBackgroundPreview fail - " + e);
        }

        return outputBuffer;
    }

    @Override
    public boolean needProcessPicture() {
        // Pictures are processed only after setCorners has marked text as detected.
        return super.needProcessPicture() && mIsInitialized && isTextDetected();
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture,
            ExtraBundle extras) {
        CLog.i(getNodeTag(), "processPicture E - picture %s", picture);
        ImageInfo pictureInfo = picture.getImageInfo();

        BufferInfo bufferInfoIn = new BufferInfo(
                picture, pictureInfo.getSize(), pictureInfo.getStrideInfo());
        // Input and output describe the same picture, so the native command writes its result over
        // the input.
        BufferInfo bufferInfoOut = new BufferInfo(
                picture, pictureInfo.getSize(), pictureInfo.getStrideInfo());
        try {
            int retSize = nativeCall(NATIVE_COMMAND_RUN_PICTURE, bufferInfoIn, bufferInfoOut,
                    mScanCorners);
            if (retSize > 0) {
                // width in the upper 16 bits, height in the lower 16 bits
                final Size outputImageSize = new Size((retSize >> 16) & 0x0000FFFF,
                        retSize & 0x0000FFFF);

                pictureInfo.setSize(outputImageSize);
                // The stride is derived from the new size, replacing the layout of the original
                // picture.
                pictureInfo.setStrideInfo(new ImageInfo.StrideInfo(outputImageSize));
                picture.setImageInfo(pictureInfo);

                if (FileUtils.isDumpCaptureImageEnabled()) {
                    String name = String.format(Locale.UK, "SmartScan_Output_%dx%d.nv21",
                            outputImageSize.getWidth(), outputImageSize.getHeight());
                    FileUtils.dumpToFile(picture, name);
                }
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture fail - " + e);
        } finally {
            // Detection is cleared whether or not processing succeeded, so the next picture needs
            // fresh corners from setCorners.
            mIsTextDetected = false;
        }

        CLog.i(getNodeTag(), "processPicture X");
        return picture;
    }

    @Override
    public void release() {
        // Shuts down the preview executor before the node itself is released.
        mSmartScanThreadPool.shutdownSafely(getNodeTag(), 3);
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Releases native state first, then drops the task handle and buffer; setting
        // mIsInitialized to false stops further preview and picture processing.
        nativeCall(NATIVE_COMMAND_RELEASE);
        mPreviewFuture = null;
        if (null != mPreviewBuffer) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
        mIsInitialized = false;
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> activeParams) {
        // Processing is enabled only if native init returns true; a false result leaves both the
        // preview and picture paths disabled.
        mIsInitialized = nativeCall(NATIVE_COMMAND_INIT);

        setNativeCallback(mSmartScanDataNativeCallback);

        // Clears any detection left from before, so a picture is not processed on stale corners.
        mIsTextDetected = false;
        super.onInitialized(activeParams);
    }

    /**
     * Runs one native preview scan on the executor thread and logs any InvalidOperationException.
     * Results arrive through the registered native callback, not through a return value.
     */
    private class SmartScanProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;

        private SmartScanProcessTask(DirectBuffer previewBuffer, ImageInfo.StrideInfo strideInfo) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
        }

        @Override
        public void run() {
            // Marks the shared timer at the start of the task; needProcessBackgroundPreview
            // consults the same timer.
            mTimeChecker.checkTime();

            try {
                BufferInfo bufferInfoInput = new BufferInfo(
                        previewBuffer, mPreviewSize, strideInfo);

                CLog.v(getNodeTag(),
                        "SmartScanProcessTask - PreviewSize(%s), BufferInfo(%s)",
                        mPreviewSize.toString(), bufferInfoInput);

                // The Boolean result is not used; detection is reported through
                // mSmartScanDataNativeCallback.
                nativeCall(NATIVE_COMMAND_RUN_PREVIEW, bufferInfoInput);
            } catch (InvalidOperationException e) {
                CLog.e(getNodeTag(), "SmartScanProcessTask fail - " + e);
            }
        }
    }
}
