/*
 * Stand-in for the vendor panorama engine (com.samsung.android.panorama). It stitches for real, in
 * a plain way, at the preview size divided by the scale rate. Each preview frame is scaled down,
 * and its shift from the previous frame is found by matching their column and row luminance
 * profiles. The summed shift gives the sweep direction, and a frame is taken each time the sweep
 * moves on by a quarter of a frame. Taken frames are laid along the sweep (the drift across it is
 * dropped) into the UI image, and on stop into the panorama. The panorama is encoded as JPEG and
 * reported, with progress, on a worker thread. Return codes: 0, -1 for a call in the wrong state or
 * with bad parameters, and 28689 when the sweep turns back by more than a step.
 */
package com.samsung.android.panorama;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Interface {
    private static final int ERR_NONE = 0;
    private static final int ERR_INVALID = -1;
    private static final int ERR_TRACE_DIRECTION_BACK = 28689;
    private static final int DIRECTION_UNKNOWN = 0;
    private static final int DIRECTION_RIGHT2LEFT = 2;
    private static final int DIRECTION_BOTTOM2TOP = 4;
    private static final int JPEG_QUALITY = 95;

    private final PanoCallbackInterface mCallback;
    private InitParam mInitParam;
    private int mScaledWidth;
    private int mScaledHeight;
    private int mMaxWidth;
    private int mMaxHeight;

    private boolean mCapturing;
    private int mOrientation;
    private int[] mPrevColumns;
    private int[] mPrevRows;
    /** Camera shift since capture started, in scaled pixels; positive is right and down. */
    private int mShiftX;
    private int mShiftY;
    private int mDirection;
    private byte[] mCandidate;
    private int mCandidatePosition;
    private final List<byte[]> mFrames = new ArrayList<>();
    private final List<Integer> mFramePositions = new ArrayList<>();
    /** Sweep position of the last taken frame. */
    private int mFurthestPosition;

    public Interface(PanoCallbackInterface callback, Context context) {
        mCallback = callback;
    }

    public synchronized int init(InitParam param) {
        if (param.horizontalScaleRate <= 0 || param.verticalScaleRate <= 0
                || param.maxHorizontalRate < 1 || param.maxVerticalRate < 1) {
            return ERR_INVALID;
        }
        mScaledWidth = alignDown2(param.previewWidth / param.horizontalScaleRate);
        mScaledHeight = alignDown2(param.previewHeight / param.verticalScaleRate);
        if (mScaledWidth < 2 || mScaledHeight < 2) {
            return ERR_INVALID;
        }
        mMaxWidth = alignDown2(param.previewWidth * param.maxHorizontalRate / param.horizontalScaleRate);
        mMaxHeight = alignDown2(param.previewHeight * param.maxVerticalRate / param.verticalScaleRate);
        mInitParam = param;
        clearCapture();
        return ERR_NONE;
    }

    public synchronized int deinit() {
        clearCapture();
        mInitParam = null;
        return ERR_NONE;
    }

    /**
     * UI pixels per degree of horizontal view.
     */
    public synchronized float getHorizontalViewAngleFactor() {
        return mInitParam == null || mInitParam.horizontalViewAngle <= 0 ? 0 : mScaledWidth / mInitParam.horizontalViewAngle;
    }

    /**
     * UI pixels per degree of vertical view.
     */
    public synchronized float getVerticalViewAngleFactor() {
        return mInitParam == null || mInitParam.verticalViewAngle <= 0 ? 0 : mScaledHeight / mInitParam.verticalViewAngle;
    }

    public synchronized int capture(CaptureParam captureParam) {
        if (mInitParam == null || mCapturing) {
            return ERR_INVALID;
        }
        clearCapture();
        mOrientation = captureParam.deviceOrientation;
        mCapturing = true;
        return ERR_NONE;
    }

    public synchronized int cancel() {
        clearCapture();
        return ERR_NONE;
    }

    public synchronized int selectFrames(SelectFrames selectFrames) {
        if (!mCapturing) {
            return ERR_INVALID;
        }

        byte[] frame = scaleDown(selectFrames.frame, selectFrames.rowStride, selectFrames.heightSlice);
        int[] columns = new int[mScaledWidth];
        int[] rows = new int[mScaledHeight];
        for (int y = 0; y < mScaledHeight; y++) {
            for (int x = 0; x < mScaledWidth; x++) {
                int luma = frame[y * mScaledWidth + x] & 0xFF;
                columns[x] += luma;
                rows[y] += luma;
            }
        }
        if (mPrevColumns != null) {
            mShiftX += findShift(mPrevColumns, columns, mScaledWidth / 4);
            mShiftY += findShift(mPrevRows, rows, mScaledHeight / 4);
        }
        mPrevColumns = columns;
        mPrevRows = rows;

        // The direction is fixed by the first clear move, of a sixteenth of the smaller side.
        if (mDirection == DIRECTION_UNKNOWN && Math.abs(mShiftX) + Math.abs(mShiftY)
                >= Math.max(2, Math.min(mScaledWidth, mScaledHeight) / 16)) {
            if (Math.abs(mShiftX) >= Math.abs(mShiftY)) {
                mDirection = mShiftX > 0 ? 1 : 2;
            } else {
                mDirection = mShiftY > 0 ? 3 : 4;
            }
        }

        int position = getSweepPosition();
        int step = (isHorizontal() ? mScaledWidth : mScaledHeight) / 4;
        boolean select = mFrames.isEmpty()
                || (mDirection != DIRECTION_UNKNOWN && position - mFurthestPosition >= step);
        if (select) {
            mCandidate = frame;
            mCandidatePosition = position & ~1;
        }

        int along = isReversed() ? mFurthestPosition - position : position;
        selectFrames.point_x = isHorizontal() ? along : mShiftX;
        selectFrames.point_y = isHorizontal() ? mShiftY : along;
        selectFrames.select = select ? 1 : 0;
        selectFrames.direction = mDirection;

        return mDirection != DIRECTION_UNKNOWN && position < mFurthestPosition - step
                ? ERR_TRACE_DIRECTION_BACK : ERR_NONE;
    }

    /**
     * Takes the frame that the last selectFrames selected.
     */
    public synchronized int addImage(AddImage addImage) {
        if (mCandidate == null) {
            return ERR_INVALID;
        }
        mFrames.add(mCandidate);
        mFramePositions.add(mCandidatePosition);
        mFurthestPosition = mCandidatePosition;
        mCandidate = null;

        int length = mFurthestPosition + (isHorizontal() ? mScaledWidth : mScaledHeight);
        addImage.stitchProgress = Math.min(100, length * 100 / (isHorizontal() ? mMaxWidth : mMaxHeight));
        return ERR_NONE;
    }

    public synchronized int updateUIImage(UpdateUIImage updateUIImage) {
        if (mFrames.isEmpty()) {
            return ERR_INVALID;
        }
        int width = getPanoramaWidth();
        int height = getPanoramaHeight();
        ByteBuffer out = updateUIImage.image.duplicate();
        out.clear();
        if (out.remaining() < width * height * 3 / 2) {
            return ERR_INVALID;
        }
        out.put(compose(width, height));
        updateUIImage.UIWidth = width;
        updateUIImage.UIHeight = height;
        return ERR_NONE;
    }

    /**
     * Ends the capture; the result always follows through onResult, with an empty JPEG when no
     * frame was taken.
     */
    public synchronized int stop() {
        if (!mCapturing) {
            return ERR_INVALID;
        }
        mCapturing = false;

        int width = getPanoramaWidth();
        int height = getPanoramaHeight();
        byte[] panorama = mFrames.isEmpty() ? null : compose(width, height);
        int sweepLength = isHorizontal() ? width : height;
        int orientation = mOrientation;
        new Thread(() -> sendResult(panorama, width, height, sweepLength, orientation), "PanoramaStitch").start();
        return ERR_NONE;
    }

    private void sendResult(byte[] panorama, int width, int height, int sweepLength, int orientation) {
        ResultParam result = new ResultParam();
        result.orientation = orientation;
        if (panorama == null) {
            result.panoramaJPEG = ByteBuffer.allocateDirect(0);
            mCallback.onResult(result);
            return;
        }

        mCallback.onProgress(0);
        Bitmap bitmap = Bitmap.createBitmap(toArgb(panorama, width, height), width, height, Bitmap.Config.ARGB_8888);
        mCallback.onProgress(50);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        mCallback.onProgress(100);

        result.panoramaJPEG = ByteBuffer.allocateDirect(jpeg.size());
        result.panoramaJPEG.put(jpeg.toByteArray());
        result.panoramaJPEG.rewind();
        result.panoramaJPEGSize = jpeg.size();
        result.width = width;
        result.height = height;
        result.croppedWidth = width;
        result.croppedHeight = height;
        result.fullPanoWidth = sweepLength;
        mCallback.onResult(result);
    }

    private void clearCapture() {
        mCapturing = false;
        mPrevColumns = null;
        mPrevRows = null;
        mShiftX = 0;
        mShiftY = 0;
        mDirection = DIRECTION_UNKNOWN;
        mCandidate = null;
        mFrames.clear();
        mFramePositions.clear();
        mFurthestPosition = 0;
    }

    private boolean isHorizontal() {
        return mDirection <= DIRECTION_RIGHT2LEFT;
    }

    private boolean isReversed() {
        return mDirection == DIRECTION_RIGHT2LEFT || mDirection == DIRECTION_BOTTOM2TOP;
    }

    /**
     * How far the camera has moved along the sweep direction since capture started.
     */
    private int getSweepPosition() {
        if (mDirection == DIRECTION_UNKNOWN) {
            return 0;
        }
        int position = isHorizontal() ? mShiftX : mShiftY;
        return isReversed() ? -position : position;
    }

    private int getPanoramaWidth() {
        return isHorizontal() ? Math.min(mFurthestPosition + mScaledWidth, mMaxWidth) : mScaledWidth;
    }

    private int getPanoramaHeight() {
        return isHorizontal() ? mScaledHeight : Math.min(mFurthestPosition + mScaledHeight, mMaxHeight);
    }

    /**
     * Lays the taken frames along the sweep as packed NV21, later frames over earlier ones; a
     * reversed sweep grows towards the origin.
     */
    private byte[] compose(int width, int height) {
        byte[] panorama = new byte[width * height * 3 / 2];
        Arrays.fill(panorama, width * height, panorama.length, (byte) 128);
        for (int i = 0; i < mFrames.size(); i++) {
            int position = mFramePositions.get(i);
            int offset = isReversed() ? mFurthestPosition - position : position;
            int left = isHorizontal() ? offset : 0;
            int top = isHorizontal() ? 0 : offset;
            int copyWidth = Math.min(mScaledWidth, width - left);
            int copyHeight = Math.min(mScaledHeight, height - top);
            byte[] frame = mFrames.get(i);
            for (int y = 0; copyWidth > 0 && y < copyHeight; y++) {
                System.arraycopy(frame, y * mScaledWidth, panorama, (top + y) * width + left, copyWidth);
            }
            for (int y = 0; copyWidth > 0 && y < copyHeight / 2; y++) {
                System.arraycopy(frame, mScaledWidth * mScaledHeight + y * mScaledWidth,
                        panorama, width * height + (top / 2 + y) * width + left, copyWidth);
            }
        }
        return panorama;
    }

    /**
     * Nearest-neighbour scaling of an NV21 frame whose chroma starts at rowStride * heightSlice.
     */
    private byte[] scaleDown(ByteBuffer source, int rowStride, int heightSlice) {
        int stride = rowStride > 0 ? rowStride : mInitParam.previewWidth;
        int slice = heightSlice > 0 ? heightSlice : mInitParam.previewHeight;
        int scaleX = mInitParam.horizontalScaleRate;
        int scaleY = mInitParam.verticalScaleRate;
        byte[] frame = new byte[mScaledWidth * mScaledHeight * 3 / 2];
        for (int y = 0; y < mScaledHeight; y++) {
            for (int x = 0; x < mScaledWidth; x++) {
                frame[y * mScaledWidth + x] = source.get(y * scaleY * stride + x * scaleX);
            }
        }
        for (int y = 0; y < mScaledHeight / 2; y++) {
            for (int x = 0; x < mScaledWidth / 2; x++) {
                int from = stride * slice + y * scaleY * stride + x * scaleX * 2;
                int to = mScaledWidth * mScaledHeight + y * mScaledWidth + x * 2;
                frame[to] = source.get(from);
                frame[to + 1] = source.get(from + 1);
            }
        }
        return frame;
    }

    /**
     * The shift s, within maxShift, for which current[i] best matches previous[i + s]: the scene
     * moved back by s, so the camera moved on by s. Smaller shifts win ties, so a flat scene gives 0.
     */
    private static int findShift(int[] previous, int[] current, int maxShift) {
        int bestShift = 0;
        double bestCost = Double.MAX_VALUE;
        for (int k = 0; k <= 2 * maxShift; k++) {
            int shift = (k % 2 == 1) ? (k + 1) / 2 : -k / 2;
            long cost = 0;
            int count = 0;
            for (int i = Math.max(0, -shift); i < current.length && i + shift < previous.length; i++) {
                cost += Math.abs(current[i] - previous[i + shift]);
                count++;
            }
            if (count > 0 && (double) cost / count < bestCost) {
                bestCost = (double) cost / count;
                bestShift = shift;
            }
        }
        return bestShift;
    }

    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                int r = clamp(luma + ((359 * v) >> 8));
                int g = clamp(luma - ((88 * u + 183 * v) >> 8));
                int b = clamp(luma + ((454 * u) >> 8));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int alignDown2(int value) {
        return value & ~1;
    }
}
