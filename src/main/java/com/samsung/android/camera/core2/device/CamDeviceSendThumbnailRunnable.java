/*
 * Delivers one thumbnail image to the thumbnail callback and then releases it. run holds the image
 * reader's lock while it checks that the reader is open and calls onThumbnailTaken, and skips the
 * call if the callback is null. It then logs the image's timestamp, format and size and closes the
 * image whether or not delivery happened.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Optional;

class CamDeviceSendThumbnailRunnable implements Runnable {
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    private final CamDevice.ThumbnailCallback mThumbnailCallback;

    CamDeviceSendThumbnailRunnable(CamDeviceImpl CamDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup, CamDevice.ThumbnailCallback thumbnailCb) {
        TAG = CamDeviceImpl.getTAG();
        mCamCapability = CamDeviceImpl.getCamCapability();
        mImageGroup = imageGroup;
        mThumbnailCallback = thumbnailCb;
    }

    @Override
    public void run() {
        BlockingImageReader imageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();

        synchronized (imageReader) {
            // If the reader is already closed, the callback is skipped, but the image below is
            // still closed.
            if (!imageReader.isClosed()) {
                Optional.ofNullable(mThumbnailCallback).ifPresent(callback -> callback.onThumbnailTaken(imageBuffer, mCamCapability));
            }
        }

        ImageInfo imageInfo = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendThumbnailRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                imageInfo.getTimestamp(), ImageUtils.toImageFormatString(imageInfo.getFormat()), imageInfo.getSize());
        // Called outside the lock on every path, so the image is released even when no callback
        // ran.
        mImageGroup.closeImage();
    }
}
