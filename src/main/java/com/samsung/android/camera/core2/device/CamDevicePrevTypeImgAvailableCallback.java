/*
 * Delivers preview and depth frames from an ImageReader to the client callback registered for that
 * reader. Each new frame is acquired as the latest image. Main and sub preview frames are looked
 * up in the device's preview callback table, and depth frames in its depth callback table, both
 * keyed by the reader. The image is closed right after dispatch, so a callback can use it only
 * during its own call. Frames with a non-positive timestamp, missing frames and runtime errors are
 * logged and dropped.
 */
package com.samsung.android.camera.core2.device;

import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Locale;
import java.util.Optional;

/**
 * Receive preview frame captured from the camera device. The preview type is assigned among:
 * PREV_TYPE_MAIN_PREVIEW, PREV_TYPE_SUB_PREVIEW, PREV_TYPE_DEPTH
 */
class CamDevicePrevTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    /**
     * The only values the constructor accepts; main and sub preview share one dispatch path.
     */
    static final int PREV_TYPE_MAIN_PREVIEW = 0;
    static final int PREV_TYPE_SUB_PREVIEW = 1;
    static final int PREV_TYPE_DEPTH = 10;

    private final CamDeviceImpl mCamDeviceImpl;

    private final CamCapability mCamCapability;

    private final CLog.Tag TAG;

    private final int mPrevType;
    private final String mPrevTypeName;

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDevicePrevTypeImgAvailableCallback(CamDeviceImpl camDeviceImpl, int prevType)
            throws CamDeviceException {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");

        mCamDeviceImpl = camDeviceImpl;

        // The capability is cached once and passed along with every frame.
        mCamCapability = mCamDeviceImpl.getCamCapability();

        TAG = mCamDeviceImpl.getTAG();

        mPrevType = prevType;
        // The name is used only in logs; an unknown type aborts construction with
        // ILLEGAL_ARGUMENT.
        switch (mPrevType) {
            case PREV_TYPE_MAIN_PREVIEW:
                mPrevTypeName = "MainPreview";
                break;
            case PREV_TYPE_DEPTH:
                mPrevTypeName = "Depth";
                break;
            case PREV_TYPE_SUB_PREVIEW:
                mPrevTypeName = "SubPreview";
                break;
            default:
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, new IllegalArgumentException(
                        String.format(Locale.UK, "%d is not supported prevType", prevType)
                ));
        }
    }

    // Image handling is synchronized on the reader
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Holding the reader's monitor across acquire, dispatch and close keeps other code that
        // locks the same reader from interleaving with this frame.
        synchronized (reader) {
            try {
                // Older queued frames are discarded in favour of the newest; the result is null
                // when nothing is queued.
                final Image image = reader.acquireLatestImage();

                if (image != null) {
                    try {
                    // Frames with a timestamp of zero or less are not dispatched, but they are
                    // still closed in the finally block.
                    if (image.getTimestamp() > 0) {
                        // Send preview response to outside
                        switch (mPrevType) {
                            case PREV_TYPE_MAIN_PREVIEW:
                            case PREV_TYPE_SUB_PREVIEW:
                                // If no callback is registered for this reader, the frame is
                                // dropped silently and closed.
                                Optional.ofNullable(mCamDeviceImpl.getPreviewCbMappingTable()
                                        .get(reader)).ifPresent(callback ->
                                        callback.onPreviewFrame(image, mCamCapability)
                                );
                                break;
                            case PREV_TYPE_DEPTH:
                                Optional.ofNullable(mCamDeviceImpl.getPreviewDepthCbMappingTable()
                                        .get(reader)).ifPresent(callback ->
                                        callback.onPreviewDepth(image, mCamCapability)
                                );
                                break;
                            // This is never reached, because the constructor only accepts the
                            // three known types.
                            default:
                                break;
                        }
                    } else {
                        CLog.w(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable - " +
                                        "timeStamp(%d) is invalid",
                                mPrevTypeName, image.getTimestamp()
                        );
                    }

                    } finally {
                    // Closing in finally releases the buffer even when a callback throws; that
                    // exception is then logged by the catch below.
                    image.close();
                    }
                } else {
                    CLog.w(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable - " +
                                    "no new image is available",
                            mPrevTypeName
                    );
                }
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught, and the synchronized block is left normally
                // after logging.
                CLog.e(TAG, "PrevTypeImgAvailableCallback(%s) onImageAvailable - %s",
                        mPrevTypeName, e
                );
            }
        }
    }
}
