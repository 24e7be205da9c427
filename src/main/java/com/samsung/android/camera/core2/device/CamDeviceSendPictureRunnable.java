/*
 * Delivers one picture image to the callback it was given and then releases the image. The
 * callback is stored as Object and chosen at run time by its type. PictureCallback gets a fresh
 * ExtraBundle and the thumbnail flag, BurstPictureCallback gets the thumbnail flag, and
 * MultiPictureCallback also gets the picture index and total count. Delivery happens under the
 * image reader's lock and only while the reader is open. The image is closed afterwards in every
 * case, including when the callback is null or of another type.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

class CamDeviceSendPictureRunnable implements Runnable {
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    /**
     * Declared as Object because it may be any one of three callback interfaces. run picks one
     * with instanceof checks.
     */
    private final Object mPictureCallback;
    private final boolean mHasThumbnailImage;
    /**
     * Passed only to MultiPictureCallback. The other callback kinds ignore them.
     */
    private final int mPictureIndex, mTotalPictureCount;

    CamDeviceSendPictureRunnable(
            CamDeviceImpl CamDeviceImpl,
            CamDeviceUtils.PictureData.ImageGroup imageGroup,
            Object pictureCallback,
            boolean hasThumbnailImage,
            int pictureIndex,
            int totalPictureCount) {
        TAG = CamDeviceImpl.getTAG();
        mCamCapability = CamDeviceImpl.getCamCapability();
        mImageGroup = imageGroup;
        mPictureCallback = pictureCallback;
        mHasThumbnailImage = hasThumbnailImage;
        mPictureIndex = pictureIndex;
        mTotalPictureCount = totalPictureCount;
    }

    @Override
    public void run() {
        BlockingImageReader imageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();

        synchronized (imageReader) {
            if (!imageReader.isClosed()) {
                // The checks run in order, so an object that implements more than one interface is
                // treated as a PictureCallback first, then as a burst callback, then as a
                // multi-picture callback.
                if (mPictureCallback instanceof CamDevice.PictureCallback) {
                    ((CamDevice.PictureCallback) mPictureCallback).onPictureTaken(imageBuffer, ExtraBundle.obtain(), mCamCapability, mHasThumbnailImage);
                } else if (mPictureCallback instanceof CamDevice.BurstPictureCallback) {
                    ((CamDevice.BurstPictureCallback) mPictureCallback).onBurstPictureTaken(imageBuffer, mCamCapability, mHasThumbnailImage);
                } else if (mPictureCallback instanceof CamDevice.MultiPictureCallback) {
                    ((CamDevice.MultiPictureCallback) mPictureCallback).onPictureTaken(imageBuffer, mCamCapability, mHasThumbnailImage, mPictureIndex, mTotalPictureCount);
                }
            }
        }

        ImageInfo imageInfo = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendPictureRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                imageInfo.getTimestamp(), ImageUtils.toImageFormatString(imageInfo.getFormat()), imageInfo.getSize());
        // Runs after the lock is released, even when nothing was delivered, so the image is always
        // released.
        mImageGroup.closeImage();
    }
}
