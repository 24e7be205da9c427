/*
 * Encodes one NV21, YUV_420_888 or RGBA capture into HEIF inside the synchronized processPicture.
 * It first works out a thumbnail size from the capture result and scales the picture into a new
 * direct buffer. That buffer goes to the caller through onThumbnail and is also embedded in the
 * HEIF config. It then sends the capture metadata to the native side, whose Exif bytes arrive
 * through the callback registered in onInitialized and are kept in mExifBuffer. A SemHeifConverter
 * is created, initialized, run and deinitialized for each picture, and its output, read back from
 * the source byte buffer, is copied into a new ImageBuffer; failures are reported through onError
 * and the input is returned.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.util.Size;
import android.util.TimingLogger;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;
import com.samsung.android.media.heif.SemHeifConfig;
import com.samsung.android.media.heif.SemHeifConverter;
import com.samsung.android.media.heif.SemInputImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

/**
 * A {@link Node} that process heif data
 */
public class SecHeifNode extends Node {

    private static final CLog.Tag SEC_HEIF_TAG = new CLog.Tag(SecHeifNode.class.getSimpleName());

    /**
     * Native command sent once per picture with a JpegMetadata argument; its result type is Void,
     * so the Exif bytes come back through mHeifExifDataNativeCallback instead of as a return
     * value.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_MAKE_EXIF
            = new NativeNode.Command<Void>(
            1, JpegUtils.JpegMetadata.class) {
    };
    /**
     * Largest allowed gap between the width/height ratios of the picture and the requested
     * thumbnail; e.g. 4000x3000 (1.333) against 640x360 (1.778) differs by 0.444, so the thumbnail
     * size is recomputed.
     */
    private static final float THUMBNAIL_RATIO_TOLERANCE = 0.1f;
    /**
     * Long-edge length in pixels of a recomputed thumbnail, and also the smallest width a
     * requested thumbnail may have before it is replaced.
     */
    private static final int DEFAULT_JPEG_THUMBNAIL_WIDTH = 512;
    /**
     * Error code given to onError when the picture size is missing; encoder failures pass the
     * converter's own non-positive result instead.
     */
    private static final int ERROR_UNKNOWN = 0;

    private CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    /**
     * Format of the last picture, refreshed together with mPictureSize whenever either one
     * changes.
     */
    private int mInputFormat;

    /**
     * Last Exif bytes delivered by the native callback; kept across pictures until deinitialize
     * clears the reference.
     */
    private byte[] mExifBuffer;
    private final NativeNode.NativeCallback mHeifExifDataNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
            // Stores the delivered array reference; processPicture later attaches its full length
            // to the HEIF config.
            mExifBuffer = arg1;
        }
    };
    /**
     * Written by a synchronized setter and read inside the synchronized processPicture, so a
     * change takes effect from the next picture.
     */
    private boolean mEnableThumbnailCallback = true;
    /**
     * Size of the last processed picture, null before the first one; the thumbnail ratio and
     * fallback size are computed from it.
     */
    private Size mPictureSize = null;

    /**
     * Callback function to notify caller
     */
    public interface NodeCallback {
        /**
         * Callback function to notify to caller of thumbnail image
         *
         * @param thumbnailDirectBuffer The DirectBuffer of thumbnail image data
         * @param pictureFormat         The image data format
         * @param thumbnailSize         The size of thumbnail image data
         */
        void onThumbnail(DirectBuffer thumbnailDirectBuffer,
                         int pictureFormat,
                         Size thumbnailSize);

        /**
         * Callback function to notify to caller of progress of process node.
         *
         * @param percent The integer value of progress percent.
         */
        void onProgress(int percent);

        /**
         * Callback function to notify to caller that heif creating failed.
         *
         * @param error The error code.
         */
        void onError(int error);
    }

    /**
     * Constructor
     *
     * @param camCapability The CamCapability
     * @param callback      The NodeCallback
     */
    public SecHeifNode(CamCapability camCapability,
                       NodeCallback callback) {
        super(300, SEC_HEIF_TAG, true);
        // The callback is required because processPicture calls onThumbnail and onError on it
        // without a null check.
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mCamCapability = camCapability;
    }

    /**
     * reconfigure all available camera info
     *
     * @param camCapability The CamCapability
     */
    public void reconfigure(CamCapability camCapability) {
        // Used only when a capture's ExtraBundle carries no INFO_CAMCAPABILITY of its own.
        mCamCapability = camCapability;
    }

    /**
     * Enable or disable thumbnail callback.
     *
     * @param isEnabled set true to send the thumbnail through the callback
     */
    public synchronized void enableThumbnailCallback(boolean isEnabled) {
        mEnableThumbnailCallback = isEnabled;
    }

    /**
     * Process the YUV or RGBA image buffer
     *
     * @param imageBuffer The result of camera capture data
     * @param bundle      The ExtraBundle that is result of captured data
     * @return The ImageBuffer that is result of process result
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer imageBuffer,
                                                   ExtraBundle bundle) {

        CLog.i(SEC_HEIF_TAG, "processPicture E");

        ImageInfo imageInfo = imageBuffer.getImageInfo();
        int pictureFormat = imageInfo.getFormat();

        // Other formats are passed through untouched and, unlike a missing size, do not trigger
        // onError.
        if (pictureFormat != ImageFormat.NV21
                && pictureFormat != ImageFormat.YUV_420_888
                && pictureFormat != ImageFormat.FLEX_RGBA_8888) {
            CLog.e(SEC_HEIF_TAG, "processPicture fail - unsupported pictureFormat" + pictureFormat);
            return imageBuffer;
        }

        Size pictureSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
        int rowStride = strideInfo.getRowStride();
        int heightSlice = strideInfo.getHeightSlice();
        CLog.i(SEC_HEIF_TAG, "processPicture size : " + pictureSize
                + ", stride:" + rowStride + ", height slice:"+heightSlice);
        // Checked before the byte buffer is rented, so this early return leaves imageBuffer as it
        // came in.
        if (pictureSize == null) {
            CLog.e(SEC_HEIF_TAG, "imageSize is null");
            mNodeCallback.onError(ERROR_UNKNOWN);
            return imageBuffer;
        }
        TimingLogger heifTimeLogger = new TimingLogger("SecHeifNodeTiming", "process heif");

        // After this block mPictureSize is always this picture's size object, which the ratio and
        // fallback math below rely on.
        if ((mPictureSize == null) || (mPictureSize != imageInfo.getSize())
                || (mInputFormat != pictureFormat)) {
            mPictureSize = imageInfo.getSize();
            mInputFormat = pictureFormat;
        }

        // A capability attached to the capture wins over the one from the constructor or
        // reconfigure; it supplies the AE compensation step and apertures for the Exif metadata.
        CamCapability usedCam = Optional.ofNullable(bundle.get(ExtraBundle.INFO_CAMCAPABILITY))
                .orElse(mCamCapability);

        // set picture buffer
        ByteBuffer imageBufferByteBuffer = imageBuffer.rentByteBuffer();
        heifTimeLogger.addSplit("get picture buffer");

        // set thumbnail
        ByteBuffer thumbnailBuffer = null;

        //set Orientation
        Integer orientation = imageInfo.getCaptureResult().get(CaptureResult.JPEG_ORIENTATION);
        // A missing orientation falls back to 0 degrees, which is then set as the rotation of both
        // the main image and the thumbnail.
        if (orientation == null) {
            orientation = 0;
            CLog.e(SEC_HEIF_TAG, "[ERROR] CaptureResult.JPEG_ORIENTATION is null.");
        }

        // A null size here means no thumbnail at all: the ratio check is skipped and
        // thumbnailBuffer stays null.
        Size thumbnailSize = imageInfo.getCaptureResult().get(CaptureResult.JPEG_THUMBNAIL_SIZE);
        float pictureRatio = (float) mPictureSize.getWidth() / mPictureSize.getHeight();
        // Without a requested size the thumbnail ratio equals the picture ratio, so only a
        // non-null size can be replaced below.
        float thumbnailRatio = thumbnailSize == null ? pictureRatio
                : (float) thumbnailSize.getWidth() / thumbnailSize.getHeight();
        // A requested size is replaced if its ratio is off or it is too narrow; e.g. 320x240 on a
        // 4000x3000 picture has the same ratio but is below 512 wide.
        if (thumbnailSize != null && (Math.abs(pictureRatio - thumbnailRatio) > THUMBNAIL_RATIO_TOLERANCE
                || thumbnailSize.getWidth() < DEFAULT_JPEG_THUMBNAIL_WIDTH)) {
            CLog.e(SEC_HEIF_TAG, "processPicture - Original picture ratio is different with"
                    + " thumbnail ratio or Too small");
            // Landscape or square pictures get width 512 and an integer-divided height, e.g.
            // 4000x3000 gives 512*3000/4000 = 384, so 512x384.
            if (mPictureSize.getWidth() >= mPictureSize.getHeight()) {
                int thumbnailHeight = DEFAULT_JPEG_THUMBNAIL_WIDTH * mPictureSize.getHeight() / mPictureSize.getWidth();
                // An odd result is rounded down to even, e.g. 1000x999 gives 512*999/1000 = 511,
                // which becomes 510.
                if (thumbnailHeight % 2 == 1) {
                    thumbnailHeight -= 1;
                }
                thumbnailSize = new Size(DEFAULT_JPEG_THUMBNAIL_WIDTH, thumbnailHeight);
            } else {
                // Portrait pictures fix the height at 512 instead, e.g. 3000x4000 gives a width of
                // 384, so 384x512.
                int thumbnailWidth = DEFAULT_JPEG_THUMBNAIL_WIDTH * mPictureSize.getWidth() / mPictureSize.getHeight();
                if (thumbnailWidth % 2 == 1) {
                    thumbnailWidth -= 1;
                }
                thumbnailSize = new Size(thumbnailWidth, DEFAULT_JPEG_THUMBNAIL_WIDTH);
            }
            CLog.i(SEC_HEIF_TAG, "processPicture - Thumbnail size is changed to " + thumbnailSize);
        }
        // input format code passed to SemInputImage and SemHeifConverter
        int inputFormat;
        // The thumbnail is scaled in the same pixel layout as the picture, so both can share one
        // format code.
        if (pictureFormat == ImageFormat.FLEX_RGBA_8888) {
            inputFormat = 5;
            if (thumbnailSize != null) {
                int thumbnailBufferSize = ImageUtils.getBufferSize(
                        thumbnailSize, ImageFormat.FLEX_RGBA_8888, null);
                // A new direct buffer is allocated on every call; it is never reused across
                // pictures.
                thumbnailBuffer = ByteBuffer.allocateDirect(thumbnailBufferSize);
                heifTimeLogger.addSplit("allocate thumbnailBuffer");

                // resize original picture
                boolean result = ImageUtils.quramResizeRGBA(imageBufferByteBuffer, thumbnailBuffer,
                        pictureSize.getWidth(), pictureSize.getHeight(),
                        thumbnailSize.getWidth(), thumbnailSize.getHeight(), false);
                heifTimeLogger.addSplit("quramResizeRGBA for thumbnail");
                // If scaling fails or the callback is disabled, the buffer is dropped, so the HEIF
                // is then also written without an embedded thumbnail.
                if (result && mEnableThumbnailCallback) {
                    DirectBuffer thumbnailDirectBuffer = DirectBuffer.wrap(thumbnailBuffer, false);
                    // Rewinding puts the wrapper at position 0 before the caller reads it; the
                    // same thumbnailBuffer is later handed to the HEIF config.
                    thumbnailDirectBuffer.rewind();
                    mNodeCallback.onThumbnail(thumbnailDirectBuffer, ImageFormat.FLEX_RGBA_8888, thumbnailSize);
                } else {
                    ((Buffer) thumbnailBuffer).clear();
                    thumbnailBuffer = null;
                }
            }
        } else {
            inputFormat = 2;
            if (thumbnailSize != null) {
                // Sized from the thumbnail dimensions alone, while the source below is read with
                // its own rowStride and heightSlice.
                int thumbnailBufferSize = ImageUtils.getNV21BufferSize(thumbnailSize);
                thumbnailBuffer = ByteBuffer.allocateDirect(thumbnailBufferSize);
                heifTimeLogger.addSplit("allocate thumbnailBuffer");

                // resize original picture
                DirectBuffer inputDirectBuffer = DirectBuffer.wrap(imageBufferByteBuffer, false);
                DirectBuffer outputDirectBuffer = DirectBuffer.wrap(thumbnailBuffer, false);
                boolean result =
                        ImageUtils.quramResizeNV21ToPackedNV21(inputDirectBuffer,
                                outputDirectBuffer,
                                pictureSize.getWidth(), pictureSize.getHeight(),
                                rowStride, heightSlice,
                                thumbnailSize.getWidth(), thumbnailSize.getHeight(),
                                new ImageUtils.QuramResizeType[0]);
                heifTimeLogger.addSplit("quramResizeNV21 for thumbnail");
                // Same rule as the RGBA path: a failed resize or a disabled callback leaves no
                // thumbnail in the HEIF.
                if (result && mEnableThumbnailCallback) {
                    DirectBuffer thumbnailDirectBuffer = DirectBuffer.wrap(thumbnailBuffer, false);
                    thumbnailDirectBuffer.rewind();
                    mNodeCallback.onThumbnail(thumbnailDirectBuffer, ImageFormat.YUV_420_888, thumbnailSize);
                } else {
                    ((Buffer) thumbnailBuffer).clear();
                    thumbnailBuffer = null;
                }
            }
        }
        heifTimeLogger.addSplit("send thumbnail to app");
        // add metadata
        SemInputImage inputImage = new SemInputImage(
                imageBufferByteBuffer,
                pictureSize.getWidth(),
                pictureSize.getHeight(),
                inputFormat);
        // Stride and slice height describe the main picture's layout; the thumbnail image below
        // sets neither, since its buffer was sized from the thumbnail dimensions alone.
        inputImage.setStride(rowStride);
        inputImage.setSliceHeight(heightSlice);
        inputImage.setRotationDegree(orientation);
        SemHeifConfig heifConfig = new SemHeifConfig(inputImage);
        // thumbnailSize is non-null whenever thumbnailBuffer is, because the buffer is only
        // allocated inside a branch that checks thumbnailSize.
        if (thumbnailBuffer != null) {
            CLog.i(SEC_HEIF_TAG, "processPicture - add thumbnail");
            SemInputImage thumbnailImage = new SemInputImage(
                    thumbnailBuffer,
                    thumbnailSize.getWidth(),
                    thumbnailSize.getHeight(),
                    inputFormat
            );
            thumbnailImage.setRotationDegree(orientation);
            heifConfig.setThumbnailImage(thumbnailImage);
        }
        heifTimeLogger.addSplit("make HeifImage.Builder and set thumbnail");

        // Built from the capture result plus usedCam's AE step and apertures, then sent to the
        // native side, which returns Exif bytes through the callback.
        JpegUtils.JpegMetadata metadata = JpegUtils.loadJpegMetadata(
                imageInfo,
                new JpegUtils.CamCapability(usedCam.getControlAeCompensationStep(),
                        usedCam.getLensInfoAvailableApertures()),
                null,
                false);
        //add Exif data
        nativeCall(NATIVE_COMMAND_MAKE_EXIF, metadata);
        // If no Exif has been delivered since the last deinitialize, the HEIF is written without
        // Exif; otherwise the whole stored array is attached.
        if (mExifBuffer != null) {
            CLog.i(SEC_HEIF_TAG, "processPicture - add exif");
            heifConfig.setExifData(mExifBuffer,
                    0,
                    mExifBuffer.length);
        }
        heifTimeLogger.addSplit("make & set Exif data");
        // output size
        int outputBytesCnt;

        // convert input image
        SemHeifConverter converter = SemHeifConverter.Factory.create(inputFormat, 100);
        heifTimeLogger.addSplit("HeifCapture create");
        // A new converter is used for each picture in a fixed order: initialize, one convert, then
        // deinitialize.
        converter.initialize();
        heifTimeLogger.addSplit("HeifCapture start");
        // The same byte buffer is the source inside the config and the destination here; a
        // positive count means success, and the encoded bytes are then read from it up to its
        // limit.
        outputBytesCnt = converter.convert(heifConfig, imageBufferByteBuffer);
        heifTimeLogger.addSplit("HeifCapture stop");

        converter.deinitialize();

        imageBuffer.returnByteBuffer(imageBufferByteBuffer);

        if (outputBytesCnt > 0) {
            CLog.i(SEC_HEIF_TAG, "processPicture - HEIF , size = " + imageBufferByteBuffer.limit());
            // The output keeps size, timestamp and capture result but carries -1 as its format and
            // empty stride info, because it now holds encoded bytes, not pixel rows.
            ImageInfo outputImageInfo = new ImageInfo(
                    imageInfo.getSize()
                    , -1
                    , imageInfo.getTimestamp()
                    , imageInfo.getCaptureResult()
                    , ImageInfo.StrideInfo.EMPTY_STRIDE_INFO
            );
            // The new buffer is exactly limit() bytes long; put copies from the source's current
            // position, and rewind makes the result readable from byte 0.
            ImageBuffer heifData = ImageBuffer.allocate(imageBufferByteBuffer.limit(), outputImageInfo);
            heifData.put(imageBufferByteBuffer);
            heifData.rewind();
            heifTimeLogger.addSplit("return heif");

            heifTimeLogger.dumpToLog();
            CLog.i(SEC_HEIF_TAG, "processPicture X");
            return heifData;
        } else {
            CLog.e(SEC_HEIF_TAG, "encode HEIF failed");
            // The converter's non-positive count is passed on as the error code, and the caller
            // gets the input buffer back.
            mNodeCallback.onError(outputBytesCnt);
            return imageBuffer;
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> onInitializingResult) {
        super.onInitialized(onInitializingResult);
        // Registered after the base initialization so that native Exif events from
        // NATIVE_COMMAND_MAKE_EXIF land in mExifBuffer.
        setNativeCallback(mHeifExifDataNativeCallback);
    }

    /**
     * deinitialize to release resources.
     */
    @Override
    public void deinitialize() {
        // Clearing the Exif bytes means a picture processed after reinitialization carries no Exif
        // until the native side delivers new bytes.
        super.deinitialize();
        if (mExifBuffer != null) {
            mExifBuffer = null;
        }
    }
}
