/*
 * Pairs still-capture frames from several readers by sensor timestamp and passes each matched
 * group to the device. Each callback acquires the next frame from its blocking reader. It wraps
 * the frame's native direct buffer in an ImageBuffer tagged with the reader's physical id and pic
 * type. It then stores it in the CamDeviceImpl timestamp-to-picture-data table. For example, if a
 * picture frame arrives at timestamp T, a new PictureData is inserted and nothing is sent. If a
 * thumbnail frame then arrives with the same T, it is added to that entry and the entry goes to
 * sendPictureCallback. Null frames, frames with a timestamp of zero or less, and runtime or
 * interrupt failures are logged and dropped.
 */
package com.samsung.android.camera.core2.device;

import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Locale;

/**
 * Receive picture, thumbnail or depth frame captured from the camera device. The picture type is
 * assigned PIC_TYPE_PICTURE, PIC_TYPE_THUMBNAIL or PIC_TYPE_DEPTH.
 */
class CamDevicePicTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    /**
     * The only values the constructor accepts; the chosen value is stored with every PictureData
     * this callback creates or extends.
     */
    static final int PIC_TYPE_PICTURE = 0;
    static final int PIC_TYPE_THUMBNAIL = 1;
    static final int PIC_TYPE_DEPTH = 2;

    /**
     * Owner of the shared timestamp table and the picture callback that this listener feeds.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    private final CLog.Tag TAG;

    private final BlockingImageReader mBlockingImageReader;

    private final int mPicType;
    /**
     * Used only in log messages.
     */
    private final String mPicTypeName;

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDevicePicTypeImgAvailableCallback(
            CamDeviceImpl camDeviceImpl,
            BlockingImageReader blockingImageReader,
            int picType
    ) throws CamDeviceException {
        // A failure here propagates as thrown, while a failure of the reader check below is
        // rewrapped as a CamDeviceException of type ILLEGAL_ARGUMENT.
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");

        try {
            ConditionChecker.checkNotNull(blockingImageReader, "blockingImageReader");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        mCamDeviceImpl = camDeviceImpl;

        // Reusing the device's tag keeps these logs grouped with that device's other logs.
        TAG = mCamDeviceImpl.getTAG();

        mBlockingImageReader = blockingImageReader;

        mPicType = picType;
        // Any value outside the three constants aborts construction, so mPicTypeName is always set
        // for a built instance.
        switch (mPicType) {
            case PIC_TYPE_PICTURE:
                mPicTypeName = "Picture";
                break;
            case PIC_TYPE_THUMBNAIL:
                mPicTypeName = "Thumbnail";
                break;
            case PIC_TYPE_DEPTH:
                mPicTypeName = "Depth";
                break;
            default:
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, new IllegalArgumentException(
                        String.format(Locale.UK, "%d is not supported picType", picType)
                ));
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // These are declared outside the try because the table insertion after it needs the image
        // and its timestamp.
        Image image = null;

        ImageBuffer imageBuffer = null;
        long timeStamp = 0;

        try {
            // Frames come from the blocking reader, not from the reader argument, and this call
            // may throw InterruptedException.
            image = mBlockingImageReader.acquireNextImage();
            if (image != null) {
                timeStamp = image.getTimestamp();

                CLog.i(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable - " +
                                "timeStamp(%d), width(%d), height(%d), format(%s)",
                        mPicTypeName,
                        timeStamp,
                        image.getWidth(),
                        image.getHeight(),
                        ImageUtils.toImageFormatString(image.getFormat())
                );

                // The timestamp is the table key, and zero is also the initial value, so only
                // positive timestamps can be paired.
                if (timeStamp > 0) {
                    ImageInfo imageInfo = new ImageInfo(image, null);
                    imageInfo.setPhysicalId(mBlockingImageReader.getPhysicalId());
                    imageInfo.setPicType(mBlockingImageReader.getPicType());
                    // The image is not closed here, because it is carried into the PictureData
                    // together with this buffer.
                    imageBuffer = ImageBuffer.wrap(NativeUtils.getDirectBufferfromImage(image), imageInfo);
                } else {
                    CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable - " +
                            "timeStamp(%d) is invalid", mPicTypeName, timeStamp
                    );
                }

            } else {
                CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable - " +
                                "no new image is available",
                        mPicTypeName
                );
            }
        } catch (RuntimeException | InterruptedException e) {
            // imageBuffer stays null on any failure before the wrap, so nothing is inserted into
            // the table.
            CLog.e(TAG, "PicTypeImgAvailableCallback(%s) onImageAvailable - %s", mPicTypeName, e);
        }

        // Image is valid and timestamp is correct
        if (imageBuffer != null) {
            // If there is no picture data object matched with timestamp, then creates it and insert it
            CamDeviceUtils.PictureData prevPictureData =
                    mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(
                            timeStamp, new CamDeviceUtils.PictureData(
                                    mBlockingImageReader, image, imageBuffer, mPicType
                            )
                    );

            // If there is a picture data object matched with timestamp, then update its picture data
            if (prevPictureData != null) {
                // Populate previous picture data
                prevPictureData.addImageGroup(mBlockingImageReader, image, imageBuffer, mPicType);

                // Send picture data
                mCamDeviceImpl.sendPictureCallback(prevPictureData);
            }
        }
    }
}
