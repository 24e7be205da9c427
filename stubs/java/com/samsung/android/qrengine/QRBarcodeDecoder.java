/*
 * Stand-in for the vendor QR and barcode engine (com.samsung.android.qrengine). It decodes for real
 * through the ZXing library: the luma plane of the NV21 frame, inside the region of interest
 * (left, top, right, bottom), is searched for the formats of the recognition target (Linear: the
 * 1D barcodes; QR; QR_DMC: QR and Data Matrix; All: every format ZXing reads). process returns the
 * number of codes found (one at most), -6 when the image size does not fit the frame, or -8 when
 * no code is found. The reported corners are those of the box around ZXing's result points, in
 * frame coordinates. Frames are decoded on the caller's thread.
 */
package com.samsung.android.qrengine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class QRBarcodeDecoder {
    private static final int ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    private static final int ERROR_NOT_DETECTED = -8;

    public enum RecognitionTarget {
        All, Linear, QR, QR_DMC
    }

    public enum ImageCaptureMode {
        StillPhoto
    }

    public enum ThreadingMode {
        SINGLE_THREAD_MODE
    }

    private final MultiFormatReader mReader = new MultiFormatReader();
    private int[] mRoi;
    private int mWidth;
    private int mHeight;
    private int mRowStride;
    private Result mResult;
    /** The region searched for the last result. */
    private int mResultLeft;
    private int mResultTop;
    private int mRegionWidth;
    private int mRegionHeight;

    /**
     * A still photo is searched thoroughly rather than fast.
     */
    public QRBarcodeDecoder(ImageCaptureMode imageCaptureMode, RecognitionTarget target) {
        EnumSet<BarcodeFormat> formats;
        switch (target) {
            case Linear:
                formats = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8,
                        BarcodeFormat.EAN_13, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR,
                        BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
                break;
            case QR:
                formats = EnumSet.of(BarcodeFormat.QR_CODE);
                break;
            case QR_DMC:
                formats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
                break;
            default:
                formats = EnumSet.allOf(BarcodeFormat.class);
                break;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, imageCaptureMode == ImageCaptureMode.StillPhoto);
        mReader.setHints(hints);
    }

    /**
     * The device engine frees its shared state here; each decoder here holds its own.
     */
    public static void release() {
    }

    public void setROI(int[] roi) {
        mRoi = roi.clone();
    }

    public void setThreadingMode(ThreadingMode threadingMode) {
    }

    public void setImageSize(int width, int height, int rowStride, int heightSlice) {
        mWidth = width;
        mHeight = height;
        mRowStride = Math.max(rowStride, width);
    }

    public int process(byte[] nv21) {
        mResult = null;
        int left = 0;
        int top = 0;
        int right = mWidth;
        int bottom = mHeight;
        if (mRoi != null && mRoi.length >= 4) {
            left = Math.max(0, mRoi[0]);
            top = Math.max(0, mRoi[1]);
            right = Math.min(mWidth, mRoi[2]);
            bottom = Math.min(mHeight, mRoi[3]);
        }
        if (right <= left || bottom <= top || nv21 == null || nv21.length < mRowStride * mHeight) {
            return ERROR_INCOMPATIBLE_IMAGE_BUFFER;
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, mRowStride, mHeight,
                left, top, right - left, bottom - top, false);
        try {
            mResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            mResultLeft = left;
            mResultTop = top;
            mRegionWidth = right - left;
            mRegionHeight = bottom - top;
            return 1;
        } catch (NotFoundException e) {
            return ERROR_NOT_DETECTED;
        } finally {
            mReader.reset();
        }
    }

    public int getRecognizedObjectCount() {
        return mResult != null ? 1 : 0;
    }

    public String getRecognizedObjectType(int index) {
        return getResult(index).getBarcodeFormat().name();
    }

    public String getRecognizedObjectText(int index) {
        return getResult(index).getText();
    }

    /**
     * Writes the four corners, clockwise from top left, as x,y pairs. A code without result
     * points is given the corners of the region searched.
     */
    public void getRecognizedObjectPoint(int index, int[] points) {
        ResultPoint[] resultPoints = getResult(index).getResultPoints();
        float left = 0;
        float top = 0;
        float right = mRegionWidth;
        float bottom = mRegionHeight;
        if (resultPoints != null && resultPoints.length > 0) {
            left = top = Float.MAX_VALUE;
            right = bottom = -Float.MAX_VALUE;
            for (ResultPoint point : resultPoints) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
        }
        int[] corners = {(int) left, (int) top, (int) right, (int) top, (int) right, (int) bottom, (int) left, (int) bottom};
        for (int i = 0; i < corners.length; i++) {
            points[i] = corners[i] + (i % 2 == 0 ? mResultLeft : mResultTop);
        }
    }

    private Result getResult(int index) {
        if (mResult == null || index != 0) {
            throw new IndexOutOfBoundsException("no recognized object " + index);
        }
        return mResult;
    }
}
