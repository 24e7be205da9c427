/*
 * Provides helper types that pair a capture result with the images it produced. getPhysicalId and
 * checkBlockingImageReader are standalone lookups. PictureRequestInfo records what one picture
 * request expects, and CallbackHolder records which callbacks serve it. PictureData collects the
 * ImageGroups (reader, image, buffer and type) and the capture result for one timestamp, starting
 * from whichever of the two arrives first. It then counts down the expected targets as groups are
 * drained.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class CamDeviceUtils {
    /**
     * Returns the string paired with the first configuration whose surface equals the given one.
     * It returns null when nothing matches or the list is empty. Objects.equals also lets a null
     * surface match a configuration whose surface is null.
     */
    public static String getPhysicalId(List<Pair<OutputConfiguration, String>> outputConfigList, Surface surface) {
        String physicalId = null;
        for (Pair<OutputConfiguration, String> config : outputConfigList) {
            if (Objects.equals(config.first.getSurface(), surface)) {
                physicalId = config.second;
                break;
            }
        }
        return physicalId;
    }

    public static boolean checkBlockingImageReader(BlockingImageReader blockingImageReader,
                                                   Size imageSize,
                                                   Integer imageFormat) {
        // True only when all three arguments are non-null and the reader's format, width and
        // height each equal the requested values. For example, a 1920x1080 reader checked against
        // a size of 1920x1088 gives false.
        return blockingImageReader != null
                && imageSize != null
                && imageFormat != null
                && blockingImageReader.getImageFormat() == imageFormat
                && blockingImageReader.getWidth() == imageSize.getWidth()
                && blockingImageReader.getHeight() == imageSize.getHeight();
    }

    /**
     * Describes one submitted picture request. takePicture above fills it with the requested
     * picture count, the thumbnail flag, the callbacks, and index 1 of a total of 1.
     */
    static class PictureRequestInfo {
        /**
         * The number of images expected for the request. setPictureMetaData starts PictureData's
         * countdown from this value.
         */
        private final int mTargetCount;
        private final boolean mHasThumbnailTarget;
        private final CallbackHolder mCallbackHolder;
        private final int mRequestIndex;
        private final int mTotalRequestCount;

        PictureRequestInfo(int targetCount, boolean hasThumbnailTarget, CallbackHolder callbackHolder, int requestIndex, int totalRequestCount) {
            mTargetCount = targetCount;
            mHasThumbnailTarget = hasThumbnailTarget;
            mCallbackHolder = callbackHolder;
            mRequestIndex = requestIndex;
            mTotalRequestCount = totalRequestCount;
        }

        int getTargetCount() {
            return mTargetCount;
        }

        boolean hasThumbnailTarget() {
            return mHasThumbnailTarget;
        }

        CallbackHolder getCallbackHolder() {
            return mCallbackHolder;
        }

        int getRequestIndex() {
            return mRequestIndex;
        }

        int getTotalRequestCount() {
            return mTotalRequestCount;
        }
    }

    /**
     * T is the type of the main picture callback. The thumbnail and depth callbacks may be null,
     * as takePicture passes them when those outputs were not requested.
     */
    static class CallbackHolder<T> {
        private final T mCallback;
        private final CamDevice.ThumbnailCallback mThumbnailCallback;
        private final CamDevice.PictureDepthCallback mPictureDepthCallback;

        CallbackHolder(T callback, CamDevice.ThumbnailCallback thumbnailCallback, CamDevice.PictureDepthCallback pictureDepthCallback) {
            mCallback = callback;
            mThumbnailCallback = thumbnailCallback;
            mPictureDepthCallback = pictureDepthCallback;
        }

        T getCallback() {
            return mCallback;
        }

        CamDevice.ThumbnailCallback getThumbnailCallback() {
            return mThumbnailCallback;
        }

        CamDevice.PictureDepthCallback getPictureDepthCallback() {
            return mPictureDepthCallback;
        }
    }

    static class PictureData {
        private static CLog.Tag TAG = new CLog.Tag(PictureData.class.getSimpleName());
        private final long mTimestamp;
        private final Set<ImageGroup> mImageGroups = new HashSet<>();
        /**
         * Starts at Integer.MAX_VALUE so that isDrainedAll stays false until setPictureMetaData
         * supplies the real count.
         */
        private int mRemainingTargetCount = Integer.MAX_VALUE;
        private PictureRequestInfo mPictureRequestInfo;
        private TotalCaptureResult mCaptureResult;

        /**
         * Used when the capture result arrives before any image. pictureRequestInfo must be
         * non-null, because setPictureMetaData reads its target count. A result without
         * SENSOR_TIMESTAMP gives a timestamp of 0.
         */
        PictureData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            setPictureMetaData(captureResult, pictureRequestInfo);
            mTimestamp = Optional.ofNullable(captureResult.get(CaptureResult.SENSOR_TIMESTAMP)).orElse(0L);
        }

        /**
         * Used when an image arrives first. There is no capture result yet, so the group gets a
         * null result until setPictureMetaData fills it in.
         */
        PictureData(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int imageType) {
            addImageGroup(blockingImageReader, image, imageBuffer, imageType);
            mTimestamp = image.getTimestamp();
        }

        synchronized void addImageGroup(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int imageType) {
            ImageGroup imageGroup = new ImageGroup(blockingImageReader, image, imageBuffer, imageType);
            // Copies the current result, which may be null, into the new group so that a group
            // added after the metadata still gets it.
            imageGroup.setCaptureResult(getCaptureResult());
            mImageGroups.add(imageGroup);
        }

        synchronized boolean hasThumbnailTarget() {
            return mPictureRequestInfo != null && mPictureRequestInfo.hasThumbnailTarget();
        }

        synchronized TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        synchronized CallbackHolder<?> getCallbackHolder() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getCallbackHolder() : null;
        }

        synchronized Set<ImageGroup> getImageGroups() {
            // Returns the live set rather than a copy, so later adds and drains are visible
            // through it.
            return mImageGroups;
        }

        /**
         * Not synchronized, because the timestamp is final and set in the constructor.
         */
        long getTimestamp() {
            return mTimestamp;
        }

        synchronized int getPictureIndex() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getRequestIndex() : 0;
        }

        synchronized int getTotalPictureCount() {
            return mPictureRequestInfo != null ? mPictureRequestInfo.getTotalRequestCount() : 0;
        }

        /**
         * Draining needs both a capture result and at least one image group. Both conditions are
         * always checked, so each missing piece is logged separately.
         */
        synchronized boolean isPossibleToDrainImageGroups() {
            boolean ret = true;
            if (mCaptureResult == null) {
                ret = false;
                CLog.i(TAG, "isPossibleToDrainImageGroups(timestamp %d) - Capture Result is null.", mTimestamp);
            }

            if (mImageGroups.isEmpty()) {
                ret = false;
                CLog.i(TAG, "isPossibleToDrainImageGroups(timestamp %d) - Image Group is empty.", mTimestamp);
            }

            return ret;
        }

        synchronized void drainImageGroups(boolean closeImage) {
            // Each drained group counts as one target. For example, with a target count of 2,
            // draining one group leaves 1, and draining another leaves 0, which makes isDrainedAll
            // true.
            mRemainingTargetCount -= mImageGroups.size();
            CLog.i(TAG, "drainImageGroups(%b) - timestamp(%d), remainingTargetCount(%d/%d), imageGroups size(%d)",
                    closeImage, mTimestamp, mRemainingTargetCount, mPictureRequestInfo != null ? mPictureRequestInfo.getTargetCount() : 0, mImageGroups.size());
            // When closeImage is false, the groups are only removed from the set and their images
            // stay open. The send runnables close such images after delivering them.
            if (closeImage) {
                for (ImageGroup imageGroup : mImageGroups) {
                    imageGroup.closeImage();
                }
            }
            mImageGroups.clear();
        }

        synchronized boolean isDrainedAll() {
            return mRemainingTargetCount <= 0;
        }

        /**
         * Resets the countdown to the request's target count. It also pushes the result into every
         * group already collected, so images that arrived before the metadata get it too.
         */
        synchronized void setPictureMetaData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            mCaptureResult = captureResult;
            mPictureRequestInfo = pictureRequestInfo;
            mRemainingTargetCount = pictureRequestInfo.getTargetCount();
            CLog.i(TAG, "setPictureMetaData - mRemainingTargetCount=%d", mRemainingTargetCount);

            for (ImageGroup imageGroup : mImageGroups) {
                imageGroup.setCaptureResult(captureResult);
            }
        }

        synchronized String dumpDebugString() {
            return String.format(Locale.UK,
                    "PictureData(timestamp %d, captureResult %s, remaining / origin targetCount %d / %d)",
                    mTimestamp, mCaptureResult, mRemainingTargetCount, mPictureRequestInfo != null ? mPictureRequestInfo.getTargetCount() : 0);
        }

        static class ImageGroup {
            private static CLog.Tag TAG = new CLog.Tag(ImageGroup.class.getSimpleName());
            /**
             * Marks the kind of image a group holds: the main picture, a thumbnail or depth.
             */
            static final int TYPE_PICTURE = 0, TYPE_THUMBNAIL = 1, TYPE_DEPTH = 2;
            private final BlockingImageReader mBlockingImageReader;
            private final Image mImage;
            private final ImageBuffer mImageBuffer;
            private final int mType;

            ImageGroup(BlockingImageReader blockingImageReader, Image image, ImageBuffer imageBuffer, int type) {
                mBlockingImageReader = blockingImageReader;
                mImage = image;
                mImageBuffer = imageBuffer;
                mType = type;
            }

            ImageBuffer getImageBuffer() {
                return mImageBuffer;
            }

            int getType() {
                return mType;
            }

            void setCaptureResult(TotalCaptureResult captureResult) {
                mImageBuffer.getImageInfo().setCaptureResult(captureResult);
            }

            /**
             * Closes the image through its reader. An IllegalArgumentException is logged and
             * swallowed, so a loop such as the one in drainImageGroups goes on to the next group.
             */
            void closeImage() {
                try {
                    mBlockingImageReader.closeImage(mImage);
                } catch (IllegalArgumentException e) {
                    CLog.e(TAG, "closeImage fail - " + e);
                }
            }

            BlockingImageReader getImageReader() {
                return mBlockingImageReader;
            }
        }
    }
}
