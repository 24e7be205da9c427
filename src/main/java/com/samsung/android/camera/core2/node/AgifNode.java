/*
 * Collects up to a fixed number of camera NV21 frames and encodes them into an animated GIF with
 * the QuramAGIFEncoder. prepareTakePicture must run first to leave IDLE and set the target Uri,
 * temp file, play speed and RenderScript. processPicture then configures the encoder on the first
 * frame, downscales each frame into mJpegDataHashMap, and queues a Task on a single-thread
 * executor that converts, rotates and adds the frame. stopPicture waits on the last queued Task's
 * future, then makeAgif finishes the encoder, sends a JPEG thumbnail and copies the temp file to
 * the Uri.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.util.Size;

import com.quramsoft.agifEncoder.QuramAGIFEncoder;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AgifNode extends Node{

    private static final CLog.Tag AGIF_TAG = new CLog.Tag(AgifNode.class.getSimpleName());

    /**
     * IDLE means no session, CAPTURE_PREPARED follows prepareTakePicture, and CAPTURING is entered
     * once a frame has been queued; stopPicture encodes a result only from CAPTURING.
     */
    private enum STATE {
        IDLE, CAPTURE_PREPARED, CAPTURING;

        public boolean check(STATE expectedState) {
            return (this == expectedState);
        }
    }

    private final Context mContext;
    private File mTempFile;
    private Uri mResultUri;
    /**
     * Written under the node lock in processPicture and read in makeAgif.
     */
    private volatile Size mThumbnailSize;
    private final int mMaxCaptureCount;
    private int mCaptureCount;
    /**
     * Keyed by capture index, it holds the downscaled packed NV21 bytes of a frame until its Task
     * converts and removes them; it is concurrent because processPicture writes it while the
     * worker thread reads and removes entries.
     */
    private final Map<Integer, byte[]> mJpegDataHashMap = new ConcurrentHashMap<>();

    private final Size mAgifResultSize;
    private int mPlaySpeed;
    /**
     * mResultWidth and mResultHeight are mAgifResultSize with the axes swapped for orientations
     * other than 0 and 180, and are set in prepareAgifEncoder.
     */
    private int mResultWidth;
    private int mResultHeight;
    /**
     * Set by the Task for frame 0 only, before rotation; makeAgif scales it into the thumbnail.
     */
    private volatile Bitmap mLatestAgifBitmap;

    QuramAGIFEncoder mEncoder;
    /**
     * The wrapped executor is single-threaded, so Tasks run one at a time in submission order and
     * frames reach the encoder in capture order.
     */
    private ExecutorServiceEx mAgifThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private RenderScript mRenderScript;

    /**
     * JPEG orientation read from the first frame and passed to every Task of the capture.
     */
    private int mLastOrientation;

    private final NodeCallback mNodeCallback;

    private STATE mState = STATE.IDLE;

    public AgifNode(Size agifImageSize, int maxAgifCaptureCount, NodeCallback callback, Context context) {
        super(250, AGIF_TAG, false);
        ConditionChecker.checkNotNull(agifImageSize, "agifImageSize");
        ConditionChecker.checkNotNull(callback, "callback");
        ConditionChecker.checkNotNull(context, "context");

        mAgifResultSize = agifImageSize;
        mNodeCallback = callback;
        mMaxCaptureCount = maxAgifCaptureCount;
        mThumbnailSize = null;
        mContext = context;
    }

    @Override
    public void release() {
        CLog.v(AGIF_TAG, "release");

        // The executor is shut down before RenderScript is destroyed, because Tasks convert frames
        // with mRenderScript.
        mAgifThreadPool.shutdownSafely(AGIF_TAG, 3);
        if(mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
        super.release();
    }

    public synchronized int getCurrentCaptureCount() {
        return mCaptureCount;
    }

    public synchronized boolean isCapturing() {
        CLog.v(AGIF_TAG, "isCapturing");
        return (mState == STATE.CAPTURING);
    }

    public synchronized boolean prepareTakePicture(Uri resultUri, int playSpeed) {
        CLog.v(AGIF_TAG, "prepareTakePicture");
        // Returns false while a capture is prepared or running and leaves that session's state
        // untouched.
        if (!mState.check(STATE.IDLE)) {
            return false;
        }

        ConditionChecker.checkNotNull(resultUri, "resultUri");

        if (mEncoder == null) {
            // The encoder is created once and reused by later captures.
            mEncoder = new QuramAGIFEncoder();
        }

        mResultUri = resultUri;
        // A fixed file name in the app files directory, so each capture overwrites the previous
        // temp file.
        mTempFile = new File(mContext.getFilesDir(), "agif_temp.jpg");
        mJpegDataHashMap.clear();

        mState = STATE.CAPTURE_PREPARED;

        // A count of 0 makes the next processPicture configure the encoder for this capture.
        mCaptureCount = 0;
        mPlaySpeed = playSpeed;

        if(mRenderScript == null) {
            mRenderScript = RenderScript.create(mContext);
        }

        return true;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {

        CLog.i(AGIF_TAG, "processPicture E");

        // Frames arriving while IDLE pass through unchanged; in CAPTURE_PREPARED or CAPTURING they
        // are collected.
        if (mState.check(STATE.IDLE)) {
            CLog.e(AGIF_TAG, "processPicture skip - invalid state : " + mState.name());
            return picture;
        }

        final ImageInfo imageInfo = picture.getImageInfo();
        final CaptureResult captureResult = imageInfo.getCaptureResult();

        // This region is used only in the log below; the resize works on the full image size.
        Rect activeArraySize = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

        if (ImageUtils.isInvalidRect(activeArraySize)) {
            CLog.i(AGIF_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
            activeArraySize = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
        }

        CLog.i(AGIF_TAG, "processPicture: Picture Size=%s, StrideInfo=%s, Valid Image Region=%s",
                imageInfo.getSize(), imageInfo.getStrideInfo(), activeArraySize);

        // The first frame fixes the orientation, result size and thumbnail size for the whole
        // capture.
        if (mCaptureCount == 0) {
            final Integer jpegOrientation = SemCaptureResult.get(
                    captureResult,
                    CaptureResult.JPEG_ORIENTATION
            );
            final int yuvOrientation;
            if (jpegOrientation == null) {
                // Default to 0
                CLog.e(AGIF_TAG, "JPEG_ORIENTATION is null");
                yuvOrientation = 0;
            } else {
                yuvOrientation = jpegOrientation;
            }

            prepareAgifEncoder(yuvOrientation);
            mThumbnailSize = SemCaptureResult.get(captureResult, CaptureResult.JPEG_THUMBNAIL_SIZE);
        }


        // With a maximum of 20, indices 0 to 19 are queued and later frames are returned untouched
        // while the state stays CAPTURING until stopPicture or cancelPicture.
        if (mCaptureCount < mMaxCaptureCount) {
            final Size imageSize = imageInfo.getSize();
            if (imageSize == null) {
                CLog.e(AGIF_TAG, "imageSize is null");
                return picture;
            }

            final ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
            final ByteBuffer byteBuffer = picture.rentByteBuffer();

            final ByteBuffer outputBuffer = ByteBuffer.allocate(ImageUtils.getNV21BufferSize(mAgifResultSize));

            final boolean isResizeSuccess = ImageUtils.quramResizeNV21ToPackedNV21(byteBuffer, outputBuffer,
                    imageSize.getWidth(), imageSize.getHeight(),
                    strideInfo.getRowStride(), strideInfo.getHeightSlice(),
                    mAgifResultSize.getWidth(), mAgifResultSize.getHeight());

            if (!isResizeSuccess) {
                CLog.e(AGIF_TAG, "quramResizeNV21 failed");
                // The byte buffer is returned on both paths; a failed frame leaves mCaptureCount
                // unchanged, so the next frame reuses that index.
                picture.returnByteBuffer(byteBuffer);

                return picture;
            }

            picture.returnByteBuffer(byteBuffer);

            // Stored before the Task is submitted, since the Task reads the frame from the map by
            // its index.
            mJpegDataHashMap.put(mCaptureCount, outputBuffer.array());
            processAgif(mCaptureCount, mLastOrientation);

            // CAPTURING is reached only after a frame has been queued, so stopPicture before that
            // just resets to IDLE without encoding.
            mState = STATE.CAPTURING;

            mCaptureCount += 1;
            // Reports the number of frames queued so far, starting at 1.
            mNodeCallback.onProgress(mCaptureCount);
        }

        CLog.i(AGIF_TAG, "processPicture X");
        return picture;
    }

    /**
     * Future of the most recently submitted Task, replaced on every submit.
     */
    private volatile Future<Boolean> mLastFuture;

    public synchronized void stopPicture() {
        // For example, after prepareTakePicture with no accepted frame, the state is reset and
        // nothing is written or reported.
        if (!mState.check(STATE.CAPTURING)) {
            CLog.e(AGIF_TAG, "agif is not capturing : " + mState.name());
            mState = STATE.IDLE;
            return;
        }

        mState = STATE.IDLE;
        boolean res = false;
        try {
            // Waits until the queued frames are added, so the file holds all of them. On a task
            // exception the encoder is finished without writing the result, and onError is sent.
            res = mLastFuture.get();
            if(res) {
                // Task.call returns true on every path that completes, so makeAgif runs whenever
                // the last Task did not throw.
                makeAgif();
            }
        } catch (Exception e) {
            CLog.e(AGIF_TAG, "agif task future error");
            mEncoder.finish();
            mNodeCallback.onError();
        }
    }

    /**
     * Only resets the state; it does not call the encoder or any callback.
     */
    public synchronized void cancelPicture() {
        CLog.v(AGIF_TAG, "cancelPicture");

        mState = STATE.IDLE;
    }

    private void makeAgif() {
        CLog.i(AGIF_TAG, "makeAgif E");
        // A finish failure is only logged; the thumbnail and the copy to the Uri still proceed.
        if (!mEncoder.finish()) {
            CLog.e(AGIF_TAG, "QURAM : finish error");
        }

        final Size thumbnailSize = mThumbnailSize;
        // The unrotated frame 0 bitmap, scaled below to the thumbnail size taken from the first
        // capture result.
        final Bitmap bmpResizeImage = mLatestAgifBitmap;

        if (thumbnailSize != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap resize = Bitmap.createScaledBitmap(
                    bmpResizeImage,
                    thumbnailSize.getWidth(),
                    thumbnailSize.getHeight(),
                    true
            );

            resize.compress(Bitmap.CompressFormat.JPEG, 98, bos);

            // The direct buffer is rewound after the put so the receiver reads the JPEG from
            // position 0.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bos.size());
            byteBuffer.put(bos.toByteArray());
            ((Buffer) byteBuffer).rewind();

            mNodeCallback.onThumbnail(byteBuffer, thumbnailSize);
        } else {
            CLog.e(AGIF_TAG, "thumbnailSize is null");
        }

        // The temp file is copied to the Uri before onComplete, which reports the rotated result
        // size.
        if(mResultUri != null && mTempFile != null) {
            FileUtils.saveFromFileToUri(mContext, mTempFile.toPath(), mResultUri);
            mNodeCallback.onComplete(mResultUri, new Size(mResultWidth, mResultHeight));
        }

        mJpegDataHashMap.clear();

        CLog.i(AGIF_TAG, "makeAgif X");
    }

    /**
     * One Task per accepted frame, run on the worker thread.
     */
    private class Task implements Callable<Boolean> {
        private final int captureCount;
        private final int orientation;

        Task(int captureCount, int orientation) {
            this.captureCount = captureCount;
            this.orientation = orientation;
        }

        @Override
        public Boolean call() {
            CLog.i(AGIF_TAG, "processAgif E " + captureCount);
            // Converts the stored NV21 bytes at the unrotated mAgifResultSize into a bitmap.
            Bitmap bitmap = ImageUtils.convertYuvToRGB(mRenderScript, mJpegDataHashMap.get(captureCount),
                    mAgifResultSize.getWidth(), mAgifResultSize.getHeight());

            if (captureCount == 0) {
                mLatestAgifBitmap = bitmap;
            }

            // Rotates into the result size, e.g. a 640x480 frame with orientation 90 becomes
            // 480x640.
            bitmap = ImageUtils.rotateBitmap(bitmap, mResultWidth, mResultHeight, orientation);

            boolean addFrameResult = mEncoder.addFrameTP(bitmap);
            // An addFrame failure is only logged and the Task still returns true.
            if (!addFrameResult) {
                CLog.e(AGIF_TAG, "QURAM : addFrame error");
            }
            // Removing the entry drops the frame bytes once the frame has been handed to the
            // encoder.
            mJpegDataHashMap.remove(captureCount);
            CLog.i(AGIF_TAG, "processAgif X " + captureCount);
            return true;
        }
    }

    private void prepareAgifEncoder(int orientation) {
        mLastOrientation = orientation;

        // With mAgifResultSize 640x480, orientations 0 and 180 give 640x480, while 90, 270 or any
        // other value give 480x640.
        if (orientation == 0 || orientation == 180) {
            mResultWidth = mAgifResultSize.getWidth();
            mResultHeight = mAgifResultSize.getHeight();
        } else {
            mResultWidth = mAgifResultSize.getHeight();
            mResultHeight = mAgifResultSize.getWidth();
        }

        final int dispose = 0;
        final int repeat = 0;

        mEncoder.setMaxTaskTP(3);
        // The frame delay comes from the playSpeed given to prepareTakePicture.
        mEncoder.setDelay(mPlaySpeed);
        mEncoder.setDispose(dispose);
        mEncoder.setPosition(0, 0);
        mEncoder.setRepeat(repeat);
        mEncoder.setGlobalSize(mResultWidth, mResultHeight);
        mEncoder.setSize(mResultWidth, mResultHeight);
        mEncoder.setTransparent(-1);
        mEncoder.setWriteFunc(2);
        mEncoder.setDither(1);

        CLog.i(AGIF_TAG, "prepareAgifEncoder: mAgifImageSize is " + mAgifResultSize
                + ", resultUri :" + mResultUri);

        // A missing temp file or a start failure is only logged, and capture continues.
        if (mTempFile == null) {
            CLog.e(AGIF_TAG, "QURAM : start error");
        } else {
            if (!mEncoder.start(mTempFile.getAbsolutePath())) {
                CLog.e(AGIF_TAG, "QURAM : start error");
            }
        }
    }

    private void processAgif(final int captureCount, final int orientation) {
        Task task = new Task(captureCount, orientation);

        // Overwrites mLastFuture so that stopPicture waits on the newest Task.
        mLastFuture = mAgifThreadPool.submit(task);
    }

    /**
     * onProgress follows each queued frame, onThumbnail and onComplete come from makeAgif, and
     * onError comes when waiting on the last Task throws.
     */
    public interface NodeCallback {
        void onThumbnail(ByteBuffer thumbnail, Size thumbnailSize);
        void onProgress(int captureCount);
        void onComplete(Uri resultUri, Size resultSize);
        void onError();
    }
}
