/*
 * Converts a picture between raw YUV or RGBA data and JPEG by issuing commands to a native node,
 * choosing the direction from a CompressConfiguration set beforehand. setCompressConfiguration
 * must run before processPicture, or processPicture reports CONFIGURATION_FAIL and returns null.
 * For encoding, processPicture may first crop the input to the valid image region from the capture
 * result, writes stride, size and format into the shared configuration, builds JPEG metadata and
 * sends the encode command; decoding sends the input size and byte count instead. onInitialized
 * registers two native callbacks that forward progress and thumbnail events to the NodeCallback
 * given at construction, and both public entry points are synchronized on the node.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ExternalJpegNode extends JpegNodeBase {

    private static final CLog.Tag EXTERNAL_JPEG_TAG = new CLog.Tag(ExternalJpegNode.class.getSimpleName());

    /**
     * Format codes exchanged with the native encoder; convertImageFormatToNativeFormat produces
     * only 0, RGBA8888 or NV21, and convertNativeFormatToImageFormat maps RGBA8888, NV21 and
     * YUV420 back.
     */
    private static final int OUTPUT_TYPE_RGBA8888 = 7;   /*! RGBA with 888 bits per channel & 8 bit alpha channel*/
    private static final int OUTPUT_TYPE_BGRA8888 = 8;   /*! BGRA with 888 bits per channel & 8 bit alpha channel*/
    private static final int OUTPUT_TYPE_YUV420 = 2;     /*! YUV with 420 sub-sampling */
    private static final int OUTPUT_TYPE_NV21 = 18;      /*! NV21 = Y + interleaved CrCb, 420 subsampling*/
    private static final int OUTPUT_TYPE_NV12 = 19;      /*! NV12 = Y + interleaved CbCr, 420 subsampling*/
    private static final int OUTPUT_TYPE_YUYV = 17;      /*! YUYV = YCbCr 422, packed format*/

    /**
     * Command 0 takes the configuration, the input buffer and the JPEG metadata, in that order,
     * and returns the encoded buffer.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_START_ENCODING =
            new NativeNode.Command<DirectBuffer>(0, CompressConfiguration.class,
                    DirectBuffer.class /* input */, JpegUtils.JpegMetadata.class) {
            };

    /**
     * Command 1 takes the JPEG buffer, its size and its byte count (the buffer capacity, as passed
     * in processPicture) and returns the decoded buffer.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_START_DECODING =
            new NativeNode.Command<DirectBuffer>(1, DirectBuffer.class,
                    Size.class, Integer.class) {
            };

    /**
     * Written by processPicture on every encode (rowStride, heightSlice, rawSize, format), so the
     * object the caller passed in is changed in place.
     */
    private CompressConfiguration mCompressConfiguration;
    /**
     * Native event id 1 carries an Integer progress value, which is handed straight to onProgress.
     */
    private final NativeNode.NativeCallback mJpegEncodingProcessNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(
            1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void unused1, Void unused2) {
            mNodeCallback.onProgress(progress);
        }
    };
    /**
     * Native event id 2 carries a thumbnail buffer, its size and a native format code; codes other
     * than RGBA8888, NV21 or YUV420 reach onThumbnail as 0.
     */
    private final NativeNode.NativeCallback mJpegThumbnailNativeCallback = new NativeNode.NativeCallback<DirectBuffer, Size, Integer>(
            2) {
        @Override
        public void onPostEventFromNative(DirectBuffer thumbnail, Size thumbnailSize, Integer nativeFormat) {
            mNodeCallback.onThumbnail(thumbnail, convertNativeFormatToImageFormat(nativeFormat), thumbnailSize);
        }
    };

    private final NodeCallback mNodeCallback;

    public ExternalJpegNode(NodeCallback callback) {
        // 900100 is the node type passed to the base class, and true marks that this node has a
        // native counterpart.
        super(900100, EXTERNAL_JPEG_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(EXTERNAL_JPEG_TAG, "processPicture E - picture %s, strideInfo %s", picture, picture.getImageInfo().getStrideInfo().toString());
        // Without a configuration there is no direction or stride to use, so the error is reported
        // and no result is produced.
        if (mCompressConfiguration == null) {
            CLog.e(EXTERNAL_JPEG_TAG, "processPicture fail - compressConfiguration is null");
            mNodeCallback.onError(CONFIGURATION_FAIL);
            return null;
        }

        try {
            DirectBuffer newDirectBuffer = null;
            ImageInfo inputImageInfo = picture.getImageInfo();
            switch (mCompressConfiguration.compressType) {
                case ENCODE:
                    // A picture that is already JPEG is returned unchanged, with no error
                    // callback.
                    if (picture.getImageInfo().getFormat() == ImageFormat.JPEG) {
                        CLog.w(EXTERNAL_JPEG_TAG, "processPicture skip - already Jpeg");
                        return picture;
                    } else {
                        ImageBuffer inputPicture = picture;
                        // The flag is checked for null first because the condition unboxes it.
                        if (bundle.get(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE) != null && bundle.get(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE)) {
                            CLog.i(EXTERNAL_JPEG_TAG, "Crop Input Image to Valid Image Region");
                            Size validCropImageSize;
                            final TotalCaptureResult captureResult = inputImageInfo.getCaptureResult();
                            Rect validImageRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                            // With no usable region the whole picture is treated as the region, so
                            // validCropImageSize equals the input size and the copy below is
                            // skipped.
                            if (ImageUtils.isInvalidRect(validImageRegion)) {
                                CLog.i(EXTERNAL_JPEG_TAG,
                                        "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                                validImageRegion = new Rect(0, 0, inputImageInfo.getSize().getWidth(),
                                        inputImageInfo.getSize().getHeight());
                                validCropImageSize = inputImageInfo.getSize();
                                mCompressConfiguration.rowStride = inputImageInfo.getStrideInfo().getRowStride();
                                mCompressConfiguration.heightSlice = inputImageInfo.getStrideInfo().getHeightSlice();
                            } else {
                                // Strides become the region size, for example a 4000x3000 picture
                                // with a 4000x2250 region gives rowStride 4000 and heightSlice
                                // 2250.
                                validCropImageSize = new Size(validImageRegion.width(), validImageRegion.height());
                                mCompressConfiguration.rowStride = validImageRegion.width();
                                mCompressConfiguration.heightSlice = validImageRegion.height();
                            }
                            CLog.i(EXTERNAL_JPEG_TAG, "processPicture: Picture Size=%s, Valid Image Region=%s",
                                    inputImageInfo.getSize(), validImageRegion);

                            // Only when the region differs from the picture size is a new buffer
                            // built; otherwise the original picture is encoded as is.
                            if (!Objects.equals(validCropImageSize, inputImageInfo.getSize())) {
                                int inputPictureCapacity = ImageUtils.getNV21BufferSize(validCropImageSize);

                                // The first inputPictureCapacity bytes of the source are copied as
                                // they lie, without per-row offsets, by narrowing the limit for
                                // the put.
                                ByteBuffer srcBuffer = picture.rentByteBuffer();
                                ByteBuffer newBuffer = ByteBuffer.allocateDirect(inputPictureCapacity);
                                int org_limit = srcBuffer.limit();
                                srcBuffer.limit(inputPictureCapacity);
                                newBuffer.put(srcBuffer);
                                // Restoring the limit and rewinding leaves the source buffer's
                                // limit and position as other users of the picture expect before
                                // it is returned.
                                srcBuffer.limit(org_limit);
                                srcBuffer.rewind();
                                picture.returnByteBuffer(srcBuffer);

                                // The cropped copy gets its own ImageInfo with the region size as
                                // both size and stride, so later steps read the cropped layout.
                                ImageInfo newInputImageInfo = new ImageInfo(picture.getImageInfo());
                                newInputImageInfo.setSize(validCropImageSize);
                                newInputImageInfo.setStrideInfo(new ImageInfo.StrideInfo(new Size(validImageRegion.width(), validImageRegion.height())));
                                inputPicture = ImageBuffer.wrap(newBuffer, false, newInputImageInfo);
                                inputPicture.rewind();
                            }
                        } else {
                            mCompressConfiguration.rowStride = inputImageInfo.getStrideInfo().getRowStride();
                            mCompressConfiguration.heightSlice = inputImageInfo.getStrideInfo().getHeightSlice();
                        }

                        // The image about to be encoded, cropped if cropping happened, is kept in
                        // the bundle under DATA_EXTRA_IMAGE_BUFFER.
                        if (bundle.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE) != null && bundle.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE)) {
                            CLog.i(EXTERNAL_JPEG_TAG, "Store original image");
                            bundle.put(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER, inputPicture);
                        }

                        // Refreshed so metadata and format come from the cropped picture; rawSize
                        // is the full capacity of the buffer handed to native code.
                        inputImageInfo = inputPicture.getImageInfo();
                        mCompressConfiguration.rawSize = inputPicture.capacity();
                        // NV21 and YUV_420_888 both become the native NV21 code; JPEG, UNKNOWN and
                        // any other format become 0.
                        mCompressConfiguration.format =
                                convertImageFormatToNativeFormat(inputImageInfo.getFormat());

                        // Defaults to 0; a thumbnail is requested in the metadata only when this
                        // stays 0 and addThumbnail is set.
                        Integer saveDataType = 0;
                        if (bundle.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE) != null) {
                            saveDataType = bundle.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE);
                        }

                        // The physical camera id selects which camera's exposure compensation step
                        // and apertures go into the metadata; with no camCapability, null is
                        // passed instead.
                        String physicalCameraId = SemCaptureResult.get(picture.getImageInfo().getCaptureResult(), SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                        CLog.i(EXTERNAL_JPEG_TAG, "physicalCameraId : " + physicalCameraId);

                        JpegUtils.JpegMetadata jpegMetadata = JpegUtils.loadJpegMetadata(inputImageInfo,
                                mCompressConfiguration.camCapability == null ? null : new JpegUtils.CamCapability(
                                        mCompressConfiguration.camCapability.getControlAeCompensationStep(physicalCameraId),
                                        mCompressConfiguration.camCapability.getLensInfoAvailableApertures(physicalCameraId)),
                                mCompressConfiguration.extJpegMetadata,
                                Objects.equals(saveDataType, 0) && mCompressConfiguration.addThumbnail);
                        if (FileUtils.isDumpCaptureImageEnabled()) {
                            String fileName = String.format(Locale.UK, "EncodeBeforeAppliedImage_%dx%d_%d.nv21",
                                    inputPicture.getImageInfo().getSize().getWidth(), inputPicture.getImageInfo().getSize().getHeight(), inputPicture.getImageInfo().getTimestamp());
                            FileUtils.dumpToFile(inputPicture, fileName);
                        }
                        // A null result here falls through to the PROCESSING_FAIL check after the
                        // switch.
                        newDirectBuffer = nativeCall(NATIVE_COMMAND_START_ENCODING, mCompressConfiguration, inputPicture, jpegMetadata);
                        if (FileUtils.isDumpCaptureImageEnabled()) {
                            String fileName = String.format(Locale.UK, "EncodeAfterAppliedImage_%dx%d_%d.jpg",
                                    inputPicture.getImageInfo().getSize().getWidth(), inputPicture.getImageInfo().getSize().getHeight(), inputPicture.getImageInfo().getTimestamp());
                            FileUtils.dumpToFile(newDirectBuffer, fileName);
                        }
                    }
                    break;
                case DECODE:
                    // Input already in YUV_420_888 or NV21 is returned unchanged, with no error
                    // callback.
                    if (picture.getImageInfo().getFormat() == ImageFormat.YUV_420_888 || picture.getImageInfo().getFormat() == ImageFormat.NV21) {
                        CLog.w(EXTERNAL_JPEG_TAG, "processPicture skip - already yuv");
                        return picture;
                    } else {
                        if (FileUtils.isDumpCaptureImageEnabled()) {
                            String fileName = String.format(Locale.UK, "DecodeBeforeAppliedImage_%dx%d_%d.jpg",
                                    inputImageInfo.getSize().getWidth(), inputImageInfo.getSize().getHeight(), inputImageInfo.getTimestamp());
                            FileUtils.dumpToFile(picture, fileName);
                        }
                        // The whole buffer capacity is passed as the JPEG byte count.
                        newDirectBuffer = nativeCall(NATIVE_COMMAND_START_DECODING, picture, inputImageInfo.getSize(), picture.capacity());
                        if (FileUtils.isDumpCaptureImageEnabled()) {
                            String fileName = String.format(Locale.UK, "DecodeAfterAppliedImage_%dx%d_%d.nv21",
                                    inputImageInfo.getSize().getWidth(), inputImageInfo.getSize().getHeight(), inputImageInfo.getTimestamp());
                            FileUtils.dumpToFile(newDirectBuffer, fileName);
                        }
                    }
                    break;
                // Any compressType other than ENCODE or DECODE is rejected with ERROR_UNKNOWN.
                default:
                    CLog.e(EXTERNAL_JPEG_TAG, "processPicture fail - unknown compress type " + mCompressConfiguration.compressType);
                    mNodeCallback.onError(ERROR_UNKNOWN);
                    return null;
            }
            if (newDirectBuffer == null) {
                CLog.e(EXTERNAL_JPEG_TAG, "processPicture fail - encoding or decoding fail");
                mNodeCallback.onError(PROCESSING_FAIL);
                return null;
            }
            // The result is wrapped with the original picture's ImageInfo, not the cropped copy's,
            // and then its format is set by the direction.
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(newDirectBuffer, picture.getImageInfo());
            resultImageBuffer.getImageInfo().setFormat(mCompressConfiguration.compressType == ENCODE ?
                    ImageFormat.JPEG : ImageFormat.YUV_420_888);
            CLog.i(EXTERNAL_JPEG_TAG, "processPicture X");
            return resultImageBuffer;
        } catch (InvalidOperationException | NumberFormatException e) {
            CLog.e(EXTERNAL_JPEG_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(PROCESSING_FAIL);
            return null;
        }
    }

    /**
     * Converts a framework ImageFormat into the native code stored in CompressConfiguration.format
     * before encoding.
     */
    private int convertImageFormatToNativeFormat(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.UNKNOWN:
            case ImageFormat.JPEG:
                return 0;
            case ImageFormat.FLEX_RGBA_8888:
                return OUTPUT_TYPE_RGBA8888;
            case ImageFormat.NV21:
            case ImageFormat.YUV_420_888:
                return OUTPUT_TYPE_NV21;
            default:
                return 0;
        }
    }

    /**
     * Reverses the mapping for thumbnails from native code; unmapped codes give 0, the value of
     * ImageFormat.UNKNOWN.
     */
    private int convertNativeFormatToImageFormat(int nativeFormat) {
        switch (nativeFormat) {
            case OUTPUT_TYPE_RGBA8888:
                return ImageFormat.FLEX_RGBA_8888;
            case OUTPUT_TYPE_NV21:
            case OUTPUT_TYPE_YUV420:
                return ImageFormat.YUV_420_888;
            default:
                return 0;
        }
    }

    @Override
    public synchronized void setCompressConfiguration(CompressConfiguration compressConfiguration) {
        ConditionChecker.checkNotNull(compressConfiguration, "compressConfiguration");
        mCompressConfiguration = compressConfiguration;
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Both native callbacks are registered before the base class initialization runs with the
        // given parameters.
        setNativeCallback(mJpegEncodingProcessNativeCallback);  // add progress nativeCallback
        setNativeCallback(mJpegThumbnailNativeCallback); // add thumbnail nativeCallback
        super.onInitialized(initParams);
    }
}
