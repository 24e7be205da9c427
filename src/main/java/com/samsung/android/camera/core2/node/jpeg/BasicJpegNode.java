/*
 * Turns an NV21 picture into a JPEG with EXIF. It repacks a strided picture, encodes it with the
 * platform YuvImage encoder, builds a size-limited JPEG thumbnail when the capture result asks for
 * one, and passes the main JPEG, thumbnail and metadata to a native write-EXIF command.
 * setCompressConfiguration must be called before processPicture, which otherwise reports error 1.
 * Java reports progress at 0, 50 and 100, and native progress events reach the same callback once
 * onInitialized registers them. Failures report error 0 or 2 and return null.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class BasicJpegNode extends JpegNodeBase {
    private static final CLog.Tag BASIC_JPEG_TAG = new CLog.Tag(BasicJpegNode.class.getSimpleName());

    private static final int JPEG_NODE_JPEG_MAX_SEGMENT_SIZE = 65535;
    private static final int JPEG_NODE_APP1_EXIF_SIZE = 1000;
    private static final int JPEG_NODE_RESERVED_EXIF_SIZE = 200;
    /**
     * 65535 - 1000 - 200 = 64335 bytes is the largest thumbnail accepted. This leaves room for the
     * rest of the EXIF data inside one JPEG segment, whose length field tops out at 65535.
     */
    private static final int JPEG_NODE_MAX_THUMBNAIL_SIZE =
            JPEG_NODE_JPEG_MAX_SEGMENT_SIZE - JPEG_NODE_APP1_EXIF_SIZE - JPEG_NODE_RESERVED_EXIF_SIZE;

    /**
     * Command id 0. The three classes match the three arguments passed in processPicture: the main
     * JPEG buffer, the thumbnail buffer (which may be null) and the metadata. It returns a
     * DirectBuffer holding the JPEG with EXIF written.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_EXIF = new NativeNode.Command<DirectBuffer>(
            0,
            DirectBuffer.class,
            DirectBuffer.class,
            JpegUtils.JpegMetadata.class) {
    };

    private final JpegNodeBase.NodeCallback mNodeCallback;
    private JpegNodeBase.CompressConfiguration mCompressConfiguration;

    /**
     * Native event id 1 carries an Integer progress value that is forwarded unchanged to
     * onProgress. It arrives only after onInitialized has registered this callback.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mEncodingProcessCallback = new NativeNode.NativeCallback<Integer, Void, Void>(
            1) {

        @Override
        public void onPostEventFromNative(final Integer integer, final Void aVoid, final Void aVoid2) {
            mNodeCallback.onProgress(integer);
        }
    };

    public BasicJpegNode(final NodeCallback callback) {
        // The true flag declares a native counterpart, which NATIVE_COMMAND_WRITE_EXIF needs.
        super(1000100, BASIC_JPEG_TAG, true);

        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, final ExtraBundle extraBundle) {
        CLog.i(BASIC_JPEG_TAG, "processPicture E");
        // With no configuration set, the node reports error code 1 and the picture is left
        // untouched.
        if (mCompressConfiguration == null) {
            CLog.e(BASIC_JPEG_TAG, "processPicture fail - compressConfiguration is null");
            mNodeCallback.onError(1);
            return null;
        }

        DirectBuffer dBuff = null;
        try {
            // compressType 0 encodes. A value of 1 returns null without an error callback. Any
            // other value skips the switch, leaves dBuff null and ends in error 2 below.
            switch (mCompressConfiguration.compressType) {
                case 0:
                    ImageInfo pictureImageInfo = picture.getImageInfo();

                    Size pictureSize = pictureImageInfo.getSize();
                    if (pictureSize == null) {
                        CLog.e(BASIC_JPEG_TAG, "pictureSize is null");
                        mNodeCallback.onError(0);
                        return null;
                    }
                    // Convert to packed NV21
                    if (!picture.getImageInfo().getStrideInfo().isPackedFormat()) {
                        // The picture is copied into a tightly packed NV21 buffer and the caller's
                        // picture is released. From here on, picture is the packed copy, rewound
                        // to position 0.
                        final ImageBuffer packedPicture = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(pictureSize),
                                pictureImageInfo);
                        ImageUtils.convertNV21ToPackedNV21(picture, packedPicture);
                        picture.release();

                        picture = packedPicture;
                        pictureImageInfo = picture.getImageInfo();
                        picture.rewind();
                    }
                    // rawSize is written into the caller's configuration object. For a packed
                    // 4000x3000 NV21 picture it is 4000 * 3000 * 3 / 2 = 18,000,000 bytes.
                    mCompressConfiguration.rawSize = picture.capacity();

                    // JPEG metadata collection
                    String physicalCameraId = SemCaptureResult.get(pictureImageInfo.getCaptureResult(),
                            SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                    CLog.i(BASIC_JPEG_TAG, "physicalCameraId : " + physicalCameraId);
                    // camCapability is optional. When it is present, the exposure-compensation
                    // step and the apertures are looked up for the physical camera id read from
                    // the capture result.
                    JpegUtils.JpegMetadata jpegMetadata = JpegUtils.loadJpegMetadata(pictureImageInfo,
                            mCompressConfiguration.camCapability != null
                                    ? new JpegUtils.CamCapability(mCompressConfiguration.camCapability.getControlAeCompensationStep(physicalCameraId),
                                    mCompressConfiguration.camCapability.getLensInfoAvailableApertures(physicalCameraId))
                                    : null,
                            mCompressConfiguration.extJpegMetadata,
                            mCompressConfiguration.addThumbnail);
                    mNodeCallback.onProgress(0);

                    // Making thumbnail data
                    // NV21 to byte array
                    byte[] yuvBuffer = new byte[picture.capacity()];
                    // The whole buffer is copied into a heap array for YuvImage, then rewound so
                    // its position is back at 0.
                    picture.get(yuvBuffer);
                    picture.rewind();
                    int pictureWidth = pictureSize.getWidth();
                    int pictureHeight = pictureSize.getHeight();
                    // NV21 to JPEG
                    YuvImage yuvImage = new YuvImage(yuvBuffer, ImageFormat.NV21, pictureWidth, pictureHeight, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The full-size image is encoded here in Java at the configured quality. These
                    // bytes become the main JPEG and also the source for the thumbnail.
                    yuvImage.compressToJpeg(new Rect(0, 0, pictureWidth, pictureHeight), mCompressConfiguration.quality, byteArrayOutputStream);
                    // JPEG to Bitmap
                    // A capture result without a thumbnail size counts as 0x0, so no thumbnail is made.
                    Size jpegThumbnailSize = pictureImageInfo.getCaptureResult().get(CaptureResult.JPEG_THUMBNAIL_SIZE);
                    int thumbnailWidth = jpegThumbnailSize != null ? jpegThumbnailSize.getWidth() : 0;
                    int thumbnailHeight = jpegThumbnailSize != null ? jpegThumbnailSize.getHeight() : 0;
                    // A thumbnail is made only when both dimensions are positive. For example,
                    // 320x0 gives none.
                    boolean hasThumbnail = thumbnailWidth > 0 && thumbnailHeight > 0;
                    ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
                    // The full-size JPEG is decoded back into a Bitmap even when no thumbnail will
                    // be made.
                    Bitmap bitmap_origin = ImageUtils.makeBitmap(byteArrayOutputStream.toByteArray());
                    // Bitmap resize
                    Bitmap bitmap_thumbnail = hasThumbnail
                            ? Bitmap.createScaledBitmap(bitmap_origin, thumbnailWidth, thumbnailHeight, true) : null;
                    // The loop tries qualities 50, 40, 30, 20 and 10, and stops at the first
                    // output that compresses and fits in 64335 bytes. If none fits, the stream
                    // holds the quality-10 attempt, and that output is what gets used.
                    for (int thumbnailQuality = 50; hasThumbnail && thumbnailQuality >= 10; thumbnailQuality = thumbnailQuality - 10) {
                        // Bitmap to JPEG, lowering the quality until it fits
                        byteArrayOutputStream1.reset();
                        if (!bitmap_thumbnail.compress(Bitmap.CompressFormat.JPEG, thumbnailQuality, byteArrayOutputStream1)
                                || !(byteArrayOutputStream1.size() <= BasicJpegNode.JPEG_NODE_MAX_THUMBNAIL_SIZE)) {
                            continue;
                        }
                        CLog.i(BASIC_JPEG_TAG, "making thumbnail for exif is success." + "(" + thumbnailQuality + ")");
                        break;
                    }

                    // Without a thumbnail the stream was never written, so this array is empty.
                    byte[] thumbnailBuffer = byteArrayOutputStream1.toByteArray();
                    mNodeCallback.onProgress(50);

                    DirectBuffer thumbnailDirectBuffer = null;
                    // thumbnailDirectBuffer stays null when there is no thumbnail. onThumbnail
                    // fires whenever a thumbnail was made, whether or not addThumbnail is set.
                    if (hasThumbnail) {
                        thumbnailDirectBuffer = DirectBuffer.allocate(thumbnailBuffer.length);
                        thumbnailDirectBuffer.put(thumbnailBuffer);
                        thumbnailDirectBuffer.rewind();
                        mNodeCallback.onThumbnail(thumbnailDirectBuffer, ImageFormat.JPEG, new Size(thumbnailWidth, thumbnailHeight));
                    }

                    // JPEG data to direct buffer
                    byte[] yuvByteArray = byteArrayOutputStream.toByteArray();
                    // The main JPEG goes into a direct buffer, rewound so the native side reads
                    // from 0. The thumbnail is passed to native only when addThumbnail is set.
                    final DirectBuffer yuvDirectBuffer = DirectBuffer.allocate(yuvByteArray.length);
                    yuvDirectBuffer.put(yuvByteArray);
                    yuvDirectBuffer.rewind();
                    // Write EXIF in native
                    dBuff = nativeCall(NATIVE_COMMAND_WRITE_EXIF,
                            yuvDirectBuffer,
                            mCompressConfiguration.addThumbnail ? thumbnailDirectBuffer : null,
                            jpegMetadata);
                    mNodeCallback.onProgress(100);
                    break;
                case 1:
                    CLog.e(BASIC_JPEG_TAG,"Decode is not supported.");
                    return null;
            }
        } catch (InvalidOperationException | NumberFormatException e) {
            // Either exception, raised anywhere during encoding, maps to error 2.
            CLog.e(BASIC_JPEG_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(2);
            return null;
        }
        // A null native result, or an unrecognised compressType, also ends in error 2.
        if (dBuff == null) {
            CLog.e(BASIC_JPEG_TAG, "processPicture fail - encoding or decoding fail");
            mNodeCallback.onError(2);
            return null;
        }
        // The output reuses the picture's ImageInfo, which belongs to the packed copy if one was
        // made, with its format switched to JPEG.
        ImageBuffer imageBuffer = ImageBuffer.wrap(dBuff, picture.getImageInfo());
        imageBuffer.getImageInfo().setFormat(ImageFormat.JPEG);
        CLog.i(BASIC_JPEG_TAG, "processPicture X");
        return imageBuffer;
    }

    @Override
    public synchronized void setCompressConfiguration(final CompressConfiguration compressConfiguration) {
        // The object is kept by reference, so processPicture's write to rawSize is visible to the
        // caller.
        ConditionChecker.checkNotNull(compressConfiguration, "compressConfiguration");

        mCompressConfiguration = compressConfiguration;
    }

    @Override
    protected synchronized void onInitialized(final Map<NativeNode.Command<?>, Object[]> initParams) {
        // The progress callback is registered here so that native progress events reach
        // mNodeCallback.
        setNativeCallback(mEncodingProcessCallback);
        super.onInitialized(initParams);
    }
}
