/*
 * Turns a raw picture into DNG output through native commands, using metadata built from a capture
 * result and camera capability. Calls must come in order: loadDngMetadata first, then optionally
 * setThumbnailBuffer, which writes thumbnail sizes into that metadata and so needs it loaded, then
 * processPicture, which consumes and clears both. Every failure in processPicture is reported
 * through NodeCallback.onError and a null result. The stateful methods share the node's lock, so
 * these steps don't interleave with a picture in progress.
 */
package com.samsung.android.camera.core2.node;

import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.DngUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

/**
 * Dng manage node
 */

public class DngManageNode extends Node {

    private static final CLog.Tag DNG_MANAGE_TAG = new CLog.Tag(DngManageNode.class.getSimpleName());
    /**
     * Two native commands returning the output buffer: one takes the picture, the thumbnail buffer
     * and the metadata, the other only the picture and the metadata.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WITH_THUMBNAIL = new NativeNode.Command<DirectBuffer>(
            100, DirectBuffer.class, DirectBuffer.class, DngUtils.DngMetadata.class) {
    };
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WITHOUT_THUMBNAIL = new NativeNode.Command<DirectBuffer>(
            101, DirectBuffer.class, DngUtils.DngMetadata.class) {
    };
    private final NodeCallback mNodeCallback;
    /**
     * Set by loadDngMetadata, edited by setThumbnailBuffer, and nulled after each processPicture
     * and on release.
     */
    private DngUtils.DngMetadata mDngMetaData = null;
    private DirectBuffer mThumbnailBuffer = null;

    /**
     * DngManageNode constructor
     *
     * @param callback callback
     */
    public DngManageNode(NodeCallback callback) {
        super(180, DNG_MANAGE_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    /**
     * Load DNG metadata from capture result
     *
     * @param captureResult  capture result
     * @param camCapability  camera capability
     * @param pictureSize pictureSize
     */
    public synchronized void loadDngMetadata(TotalCaptureResult captureResult, CamCapability camCapability, Size pictureSize) {
        ConditionChecker.checkNotNull(captureResult, "captureResult");
        ConditionChecker.checkNotNull(camCapability, "capability");
        ConditionChecker.checkNotNull(pictureSize, "pictureSize");

        // The Samsung-specific black level pattern and white level take precedence, falling back
        // to the standard capability values when null; the transforms, illuminants, forward
        // matrices and filter arrangement are taken as they are.
        DngUtils.CamCapability dngCapability = new DngUtils.CamCapability(
                camCapability.getSamsungSensorBlackLevelPattern() != null ? camCapability.getSamsungSensorBlackLevelPattern() : camCapability.getSensorBlackLevelPattern(),
                camCapability.getSamsungSensorInfoWhiteLevel() != null ? camCapability.getSamsungSensorInfoWhiteLevel() : camCapability.getSensorInfoWhiteLevel(),
                camCapability.getSensorColorTransform1(),
                camCapability.getSensorColorTransform2(),
                camCapability.getSensorCalibrationTransform1(),
                camCapability.getSensorCalibrationTransform2(),
                camCapability.getSensorReferenceIlluminant1(),
                camCapability.getSensorReferenceIlluminant2(),
                camCapability.getSensorForwardMatrix1(),
                camCapability.getSensorForwardMatrix2(),
                camCapability.getSensorInfoColorFilterArrangement());
        // Replaces any metadata loaded before, along with any thumbnail sizes that were set into
        // it.
        mDngMetaData = DngUtils.getDngMetadataFromCaptureResult(captureResult, dngCapability, pictureSize);
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(DNG_MANAGE_TAG, "processPicture E");

        // Without loaded metadata no native call is made; the error is reported and null returned.
        if (mDngMetaData == null) {
            CLog.e(DNG_MANAGE_TAG, "processPicture fail - dngMetaData is null");
            mNodeCallback.onError();
            return null;
        }

        DirectBuffer resultBuffer;

        try {
            // The command is chosen by whether a thumbnail buffer is set, so the thumbnail is used
            // only when setThumbnailBuffer got a non-null buffer since the last picture.
            if (mThumbnailBuffer != null) {
                resultBuffer = nativeCall(NATIVE_COMMAND_WITH_THUMBNAIL, picture, mThumbnailBuffer, mDngMetaData);
            } else {
                resultBuffer = nativeCall(NATIVE_COMMAND_WITHOUT_THUMBNAIL, picture, mDngMetaData);
            }
        } catch (InvalidOperationException e) {
            CLog.e(DNG_MANAGE_TAG, "processPicture fail - " + e);
            mNodeCallback.onError();
            return null;
        } finally {
            // Cleared on success and on failure, so the next picture needs a fresh
            // loadDngMetadata. The thumbnail buffer is cleared as well, since its fields lived in that metadata.
            mDngMetaData = null;
            mThumbnailBuffer = null;
        }

        // A null buffer from the native call is handled like an exception: onError and a null
        // result.
        if (resultBuffer == null) {
            CLog.e(DNG_MANAGE_TAG, "processPicture fail - make dng fail");
            mNodeCallback.onError();
            return null;
        }

        CLog.i(DNG_MANAGE_TAG, "processPicture X");
        // The DNG buffer is wrapped with the input picture's ImageInfo, so downstream nodes
        // receive the original image info.
        return ImageBuffer.wrap(resultBuffer, picture.getImageInfo());
    }

    @Override
    public synchronized void release() {
        // Only the references are dropped; the thumbnail buffer is not released here, so it stays
        // with whoever supplied it.
        mThumbnailBuffer = null;
        mDngMetaData = null;
        super.release();
    }

    /**
     * Set DNG thumbnail buffer
     *
     * @param thumbNailBuffer    thumbnail buffer
     * @param thumbnailSize      thumbnailSize
     * @param jpegThumbnailSize jpegThumbnailSize
     */
    public synchronized void setThumbnailBuffer(DirectBuffer thumbNailBuffer, Size thumbnailSize, Size jpegThumbnailSize) {
        // A null buffer skips the size checks and the metadata requirement, and just clears any
        // thumbnail set before.
        if (thumbNailBuffer != null) {
            ConditionChecker.checkNotNull(thumbnailSize, "thumbnailSize");
            ConditionChecker.checkNotNull(jpegThumbnailSize, "jpegThumbnailSize");

            if (mDngMetaData == null) {
                throw new InvalidOperationException("setThumbnailBuffer fail - dngMetaData is not loaded");
            }

            // The raw thumbnail dimensions and their NV21 byte count are recorded alongside the
            // JPEG thumbnail dimensions, all in the currently loaded metadata.
            mDngMetaData.thumbnail_image_width = thumbnailSize.getWidth();
            mDngMetaData.thumbnail_image_height = thumbnailSize.getHeight();
            mDngMetaData.thumbnail_size = ImageUtils.getNV21BufferSize(thumbnailSize);
            mDngMetaData.thumbnail_jpeg_width = jpegThumbnailSize.getWidth();
            mDngMetaData.thumbnail_jpeg_height = jpegThumbnailSize.getHeight();
        }

        mThumbnailBuffer = thumbNailBuffer;
    }

    /**
     * Callback functions of DngManageNode
     */
    public interface NodeCallback {
        void onError();
    }
}
