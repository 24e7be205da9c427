/*
 * Delivers one depth image to the depth callback and then releases it. run holds the image
 * reader's lock while it checks that the reader is still open and calls onPictureDepth, and skips
 * the call if the callback is null. It then logs the image's timestamp, format and size and closes
 * the image, whether or not the callback ran.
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

class CamDeviceSendPictureDepthRunnable implements Runnable {
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    private final CamDevice.PictureDepthCallback mPictureDepthCallback;

    CamDeviceSendPictureDepthRunnable(CamDeviceImpl CamDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup, CamDevice.PictureDepthCallback pictureDepthCb) {
        // The tag and capability are read from the device once, at construction, and run uses
        // those stored values.
        TAG = CamDeviceImpl.getTAG();
        mCamCapability = CamDeviceImpl.getCamCapability();
        mImageGroup = imageGroup;
        mPictureDepthCallback = pictureDepthCb;
    }

    @Override
    public void run() {
        BlockingImageReader imageReader = mImageGroup.getImageReader();
        ImageBuffer imageBuffer = mImageGroup.getImageBuffer();

        synchronized (imageReader) {
            // If the reader is already closed, delivery is skipped, but the image is still closed
            // below.
            if (!imageReader.isClosed()) {
                Optional.ofNullable(mPictureDepthCallback).ifPresent(callback -> callback.onPictureDepth(imageBuffer, mCamCapability));
            }
        }

        ImageInfo imageInfo = imageBuffer.getImageInfo();
        CLog.i(TAG, "CamDeviceSendPictureDepthRunnable closeImage - timeStamp(%d), format(%s), size(%s)",
                imageInfo.getTimestamp(), ImageUtils.toImageFormatString(imageInfo.getFormat()), imageInfo.getSize());
        // Called after the lock is released, and also when no callback ran, so each run ends by
        // releasing its image.
        mImageGroup.closeImage();
    }
}
