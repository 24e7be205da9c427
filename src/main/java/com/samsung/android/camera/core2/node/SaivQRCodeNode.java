/*
 * Scans camera preview frames for barcodes and QR codes on a background thread and reports the
 * first recognized object to a callback. needProcessBackgroundPreview admits a frame only when
 * detection is enabled, the interval timer has elapsed and the previous task is done.
 * processBackgroundPreview then copies the frame into a reused byte array and submits a task to a
 * single-thread executor. The decoder is built in onInitialized from the current mode, rebuilt on
 * mode changes and released in onDeinitialized, and every access to it happens under
 * mBarcodeRecognizerLock.
 */
package com.samsung.android.camera.core2.node;

import android.util.Size;
import android.util.SparseArray;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;
import com.samsung.android.qrengine.QRBarcodeDecoder;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SaivQRCodeNode extends Node {

    private static final CLog.Tag SALV_QRCODE_TAG = new CLog.Tag(SaivQRCodeNode.class.getSimpleName());

    /**
     * Each mode maps to a decoder RecognitionTarget in both setQRDetectionMode and onInitialized;
     * a value outside 0..3 is rejected with an exception.
     */
    public static final int QR_CODE_DETECTION_MODE_BARCODE_AND_QR = 0;
    public static final int QR_CODE_DETECTION_MODE_BARCODE = 1;
    public static final int QR_CODE_DETECTION_MODE_QR = 2;
    public static final int QR_CODE_DETECTION_MODE_QR_AND_DMC = 3;

    /**
     * These are compared against the return of the decoder's process(), where a positive value
     * means success; only ENGINE_FAIL reaches onError, and the other codes are only logged.
     */
    public static final int QR_CODE_DETECTION_ERROR_ENGINE_FAIL = -1;
    public static final int QR_CODE_DETECTION_ERROR_CORRECTION_FAILED = -2;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE = -3;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT = -4;
    public static final int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION = -5;
    public static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    public static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE = -7;
    /**
     * Private and used only to give this code a name in the error string map.
     */
    private static final int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_QR_NOT_DETECTED = -8;

    /**
     * The default minimum spacing between detection runs, in milliseconds, so at most about one
     * frame per second is scanned.
     */
    private static final long DEFAULT_INTERVAL_TIME = 1000;

    /**
     * Holds log names for the error codes; getQRErrorString falls back to "ERROR_UNKNOWN" for any
     * code not listed here.
     */
    private final SparseArray<String> mQRErrorStringMap = new SparseArray<String>() {{
        put(QR_CODE_DETECTION_ERROR_ENGINE_FAIL, "ERROR_ENGINE_FAIL");
        put(QR_CODE_DETECTION_ERROR_CORRECTION_FAILED, "ERROR_CORRECTION_FAILED");
        put(QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE, "ERROR_UNRECOGNIZED_MODE");
        put(QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT, "ERROR_UNRECOGNIZED_FORMAT");
        put(QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION, "ERROR_UNRECOGNIZED_VERSION");
        put(QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER, "ERROR_INCOMPATIBLE_IMAGE_BUFFER");
        put(QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE, "ERROR_INCOMPATIBLE_CANT_DECODE");
        put(QR_CODE_DETECTION_ERROR_INCOMPATIBLE_QR_NOT_DETECTED, "ERROR_INCOMPATIBLE_QR_NOT_DETECTED");
    }};

    /**
     * Both methods are invoked from the detection executor thread while mBarcodeRecognizerLock is
     * held, not on the thread that delivered the frame.
     */
    public interface NodeCallback {
        void onError(int error);
        void onQRCodeDetected(String recognizedData, int[] position);
    }

    private final Size mPreviewSize;
    private final NodeCallback mNodeCallback;
    private QRBarcodeDecoder mBarcodeRecognizer;
    /**
     * A single array is reused across frames and handed to each submitted task, so it is refilled
     * only when needProcessBackgroundPreview has admitted the next frame.
     */
    private byte[] mPreviewBuffer;
    /**
     * run calls checkTime on each detection, and needProcessBackgroundPreview calls isElapsed to
     * decide whether a new frame may be scanned.
     */
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    private int mQrDetectionMode = QR_CODE_DETECTION_MODE_BARCODE_AND_QR;
    private final ExecutorServiceEx mQRCodeThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    /**
     * The most recently submitted task, read without a lock in needProcessBackgroundPreview.
     */
    private Future<?> mQRFuture;
    /**
     * Guards the decoder instance and the mode change, so a running task never sees a decoder that
     * is being released or rebuilt.
     */
    private final Object mBarcodeRecognizerLock = new Object();
    private boolean mIsPreviewDetectionEnabled = true;

    public SaivQRCodeNode(Size previewSize, NodeCallback cb) {
        super(110, SALV_QRCODE_TAG, false);

        CLog.v(SALV_QRCODE_TAG, "SaivQRCodeNode - previewSize: %s, callback: %s", previewSize, cb);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(cb, "callback");
        mNodeCallback = cb;
        mPreviewSize = previewSize;
    }

    public long getInterval() {
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    public void setInterval(long intervalTime) {
        mTimeChecker.setElapseTime(intervalTime, TimeUnit.MILLISECONDS);
    }

    public int getQRDetectionMode() {
        return mQrDetectionMode;
    }

    /**
     * The mode is validated before the lock is taken, so an unsupported value throws without
     * changing any state. Setting the current mode again does nothing. If no decoder exists yet,
     * only the mode is stored and onInitialized builds the decoder for it later.
     */
    public void setQRDetectionMode(int qrMode) {
        QRBarcodeDecoder.RecognitionTarget target;
        switch (qrMode) {
            case QR_CODE_DETECTION_MODE_BARCODE_AND_QR:
                target = QRBarcodeDecoder.RecognitionTarget.All;
                break;
            case QR_CODE_DETECTION_MODE_BARCODE:
                target = QRBarcodeDecoder.RecognitionTarget.Linear;
                break;
            case QR_CODE_DETECTION_MODE_QR:
                target = QRBarcodeDecoder.RecognitionTarget.QR;
                break;
            case QR_CODE_DETECTION_MODE_QR_AND_DMC:
                target = QRBarcodeDecoder.RecognitionTarget.QR_DMC;
                break;
            default:
                throw new IllegalArgumentException("setQRDetectionMode fail - unsupported mode " + qrMode);
        }

        synchronized (mBarcodeRecognizerLock) {
            if (mQrDetectionMode != qrMode) {
                mQrDetectionMode = qrMode;

                if (mBarcodeRecognizer != null) {
                    // release is static on QRBarcodeDecoder and is called before a new decoder
                    // with the new target is created.
                    QRBarcodeDecoder.release();

                    createQrRecognizerEngine(target);
                }
            }
        }
    }

    public void enablePreviewDetection(boolean enable) {
        if (mIsPreviewDetectionEnabled != enable) {
            mIsPreviewDetectionEnabled = enable;
            CLog.i(getNodeTag(), "enablePreviewDetection : "
                    + mIsPreviewDetectionEnabled);
        }
    }

    /**
     * The caller must hold mBarcodeRecognizerLock. The region of interest covers the whole
     * preview; for example, a 1920x1080 preview gives {0, 0, 1920, 1080}.
     */
    private void createQrRecognizerEngine(QRBarcodeDecoder.RecognitionTarget target) {
        mBarcodeRecognizer = new QRBarcodeDecoder(QRBarcodeDecoder.ImageCaptureMode.StillPhoto, target);
        mBarcodeRecognizer.setROI(new int[]{0, 0, mPreviewSize.getWidth(), mPreviewSize.getHeight()});
        mBarcodeRecognizer.setThreadingMode(QRBarcodeDecoder.ThreadingMode.SINGLE_THREAD_MODE);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // All conditions must hold. For example, with the interval elapsed but the last task still
        // running, the frame is skipped and no second task is queued.
        if (super.needProcessBackgroundPreview() && mIsPreviewDetectionEnabled && mTimeChecker.isElapsed()) {
            Future<?> qrFuture = mQRFuture;
            // The field is copied to a local first so the null test and isDone act on the same
            // Future.
            if (qrFuture == null || qrFuture.isDone()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer buffer, ExtraBundle extra) {
        try {
            ImageInfo imageInfo = buffer.getImageInfo();
            mPreviewBuffer = ImageUtils.allocateByteBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            buffer.get(mPreviewBuffer);

            // Run QR detection in Async.
            mQRFuture = mQRCodeThreadPool.submit(
                    new QRDetectionProcessTask(mPreviewBuffer, imageInfo.getStrideInfo()));

            return buffer;
        } catch (Exception e) {
            CLog.e(SALV_QRCODE_TAG, "processBackgroundPreview fail - " + e);
        }
        return null;
    }

    @Override
    public void release() {
        // The detection executor is shut down before the base node is released.
        mQRCodeThreadPool.shutdownSafely(SALV_QRCODE_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> configs) {
        synchronized (mBarcodeRecognizerLock) {
            CLog.v(SALV_QRCODE_TAG, "onInitialized - Entry");
            QRBarcodeDecoder.RecognitionTarget target;
            switch (mQrDetectionMode) {
                case QR_CODE_DETECTION_MODE_BARCODE_AND_QR:
                    target = QRBarcodeDecoder.RecognitionTarget.All;
                    break;
                case QR_CODE_DETECTION_MODE_BARCODE:
                    target = QRBarcodeDecoder.RecognitionTarget.Linear;
                    break;
                case QR_CODE_DETECTION_MODE_QR:
                    target = QRBarcodeDecoder.RecognitionTarget.QR;
                    break;
                case QR_CODE_DETECTION_MODE_QR_AND_DMC:
                    target = QRBarcodeDecoder.RecognitionTarget.QR_DMC;
                    break;
                default:
                    throw new InvalidOperationException("onInitialized fail - unsupported mode " + mQrDetectionMode);
            }

            createQrRecognizerEngine(target);
        }

        CLog.v(SALV_QRCODE_TAG, "onInitialized - calling super.onInitialized");
        super.onInitialized(configs);
        CLog.v(SALV_QRCODE_TAG, "onInitialized - Exiting");
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Clearing the Future reopens the gate in needProcessBackgroundPreview, and clearing the
        // array makes the next frame allocate a new one.
        mPreviewBuffer = null;
        mQRFuture = null;

        synchronized (mBarcodeRecognizerLock) {
            // The null check makes a second deinitialization, or one before any initialization, a
            // no-op.
            if (mBarcodeRecognizer != null) {
                QRBarcodeDecoder.release();
                mBarcodeRecognizer = null;
            }
        }
    }

    private String getQRErrorString(int error) {
        // SparseArray.get returns null for a missing key, which Optional turns into the fallback
        // name.
        return Optional.ofNullable(mQRErrorStringMap.get(error)).orElse("ERROR_UNKNOWN");
    }

    /**
     * Captures the frame bytes and the stride layout at submission time so the decoder reads the
     * frame as it was copied.
     */
    private class QRDetectionProcessTask implements Runnable {
        private final byte[] previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;

        QRDetectionProcessTask(byte[] buffer, ImageInfo.StrideInfo info) {
            previewBuffer = buffer;
            strideInfo = info;
        }

        @Override
        public void run() {
            synchronized (mBarcodeRecognizerLock) {
                // This is called before the null check, so every run updates the timer that gates
                // the next frame, even when no decoder exists.
                mTimeChecker.checkTime();

                // The decoder is null after deinitialization, so a task that was still queued then
                // exits here without decoding.
                if (mBarcodeRecognizer == null) {
                    return;
                }

                try {
                    // The size and strides are set on every run because each task carries its own
                    // stride info, which may differ between frames.
                    mBarcodeRecognizer.setImageSize(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                            strideInfo.getRowStride(), strideInfo.getHeightSlice());

                    CLog.v(SALV_QRCODE_TAG, "QRDetectionProcessTask - PreviewSize(%s), StrideInfo(%s)",
                            mPreviewSize.toString(), strideInfo.toString());
                    int errorCode = mBarcodeRecognizer.process(previewBuffer);

                    if (errorCode > 0) {
                        // Only the object at index 0 is reported, even when the decoder recognizes
                        // several.
                        if (mBarcodeRecognizer.getRecognizedObjectCount() > 0) {
                            String objectType = mBarcodeRecognizer.getRecognizedObjectType(0);
                            String objectData = mBarcodeRecognizer.getRecognizedObjectText(0);
                            // A fixed locale keeps the "type:text" formatting independent of the
                            // device language.
                            String recognizedData = String.format(Locale.UK, "%s:%s", objectType, objectData);

                            // Eight ints hold four corner points as x,y pairs, which the log below
                            // prints in that order.
                            int[] recognizedPos = new int[8];
                            mBarcodeRecognizer.getRecognizedObjectPoint(0, recognizedPos);

                            // The corner pixel coordinates are converted in place against the
                            // preview width and height before they are passed to the callback.
                            CalculationUtils.convertRectImageBaseToNormalizeArrayBase(recognizedPos, mPreviewSize.getWidth(), mPreviewSize.getHeight());

                            // This runs on the executor thread with mBarcodeRecognizerLock still
                            // held.
                            mNodeCallback.onQRCodeDetected(recognizedData, recognizedPos);
                            CLog.v(SALV_QRCODE_TAG, "QRDetectionProcessTask - recognizedData " + recognizedData
                                    + ", QR Position: (" + recognizedPos[0] + "," + recognizedPos[1] + "), (" + recognizedPos[2] + "," + recognizedPos[3] + "), ("
                                    + recognizedPos[4] + "," + recognizedPos[5] + "), (" + recognizedPos[6] + "," + recognizedPos[7] + ") ");
                        }
                    } else if (errorCode == QR_CODE_DETECTION_ERROR_ENGINE_FAIL) {
                        CLog.w(SALV_QRCODE_TAG, "QRDetectionProcessTask fail - "
                                + getQRErrorString(errorCode));
                        mNodeCallback.onError(errorCode);
                    } else {
                        // Every other code that is not positive is only logged and never reported
                        // to the callback, including 0 and the private not-detected code.
                        CLog.w(SALV_QRCODE_TAG, "QRDetectionProcessTask fail - recognizing fail "
                                + getQRErrorString(errorCode));
                    }
                } catch (Exception e) {
                    // A decoder exception is logged, and the lock is freed when the synchronized
                    // block exits, so later tasks still run.
                    CLog.e(SALV_QRCODE_TAG, "QRDetectionProcessTask fail - " + e);
                }
            }
        }
    }
}
