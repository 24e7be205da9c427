/*
 * Forwards camera events and captured image data from the framework side to application callbacks,
 * one static nested helper per callback interface. Each helper method logs the event, drops it
 * when the callback or the data is null, checks the image format against the formats that event
 * accepts, and then calls the matching callback method. Image payloads held in an ImageBuffer are
 * copied into a new direct ByteBuffer by the two private methods at the end: createByteBuffer
 * copies the bytes as they are, and createPackedByteBuffer packs YUV data into a compact NV21
 * layout. The helpers keep no state, so calls from different threads share nothing here beyond the
 * objects passed in.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface.PictureCallback;
import com.samsung.android.camera.core2.MakerInterface.PostProcessorStatusCallback;
import com.samsung.android.camera.core2.MakerInterface.RawPictureCallback;
import com.samsung.android.camera.core2.MakerInterface.STPictureCallback;
import com.samsung.android.camera.core2.MakerInterface.ThumbnailCallback;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * CallbackHelper
 * 1. helper functions for forwarding callback from framework to upper application
 * 2. conversion from ImageBuffer to app buffer
 */
public class CallbackHelper {

    /**
     * Helpers for PictureCallback. Picture events pass YUV_420_888, JPEG and format -1, and
     * deliver a straight byte copy for all of them, so YUV data reaches this callback with any
     * stride padding still in place.
     */
    public static class PictureCallbackHelper {

        /**
         * The callback is logged by identity hash in hex rather than by toString, which tells
         * instances apart across log lines and prints "0" when the callback is null. The Optional
         * wrapper turns a null callback into a no-op after logging.
         */
        public static void onShutter(CLog.Tag tag, PictureCallback pictureCallback, Long timeStamp, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                    "onShutter - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);
            Optional.ofNullable(pictureCallback).ifPresent(callback->callback.onShutter(timeStamp, camDevice));
        }

        /**
         * Forwards an error code unchanged; the values of reason are set by the caller and not
         * checked here.
         */
        public static void onError(CLog.Tag tag, PictureCallback pictureCallback, int reason, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                    "onError - pictureCallback(%s), reason %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), reason, camDevice);
            Optional.ofNullable(pictureCallback).ifPresent(callback->callback.onError(reason, camDevice));
        }

        /**
         * Forwards the progress value unchanged, with no range check, so any int the caller passes
         * reaches the app.
         */
        public static void onProgress(CLog.Tag tag, PictureCallback pictureCallback, int progress, CamDevice camDevice){
            CLog.i(tag, "PictureCallbackHelper " +
                            "onProgress - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), progress, camDevice);
            Optional.ofNullable(pictureCallback).ifPresent(callback->callback.onProgress(progress, camDevice));
        }

        /**
         * Delivers a finished picture. A null callback or null pictureData ends the call after the
         * log line, and an unsupported format ends it after an error log, so the app never sees
         * those frames.
         */
        public static void onPictureTaken(CLog.Tag tag, PictureCallback pictureCallback, ImageBuffer pictureData, ExtraBundle extra, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onPictureTaken - pictureCallback(%s), pictureData %s, camDevice: %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), pictureData, camDevice);

            if (pictureCallback == null || pictureData == null) {
                return;
            }

            // Format, size and capture result all come from this one ImageInfo, so the
            // PictureDataInfo built below describes the same buffer that gets copied.
            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();

            // Only these three formats continue; for example a RAW_SENSOR buffer sent here is
            // logged and dropped, because raw frames go through RawPictureCallbackHelper.
            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                case ImageFormat.JPEG:
                case -1:
                    break;
                default: {
                    CLog.e(tag, "PictureCallbackHelper " +
                            "onPictureTaken - unsupported pictureFormat %d", pictureDataImageInfo.getFormat());
                    return;
                }
            }
            // The app receives its own direct copy, not the framework buffer. When extra has no
            // INFO_PROCESSED_OPTION entry, get returns null and the processed option passed on is
            // 0; otherwise the stored value is passed as is.
            pictureCallback.onPictureTaken(createByteBuffer(pictureData),
                    new PictureDataInfo(
                            pictureDataImageInfo.getFormat(),
                            pictureDataImageInfo.getSize(),
                            pictureDataImageInfo.getCaptureResult(),
                            extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0), camDevice);
        }

        /**
         * Same null checks, format filter and copy as onPictureTaken, but delivered through
         * onProcessingPictureTaken, so the app can tell an intermediate processing picture from
         * the final one.
         */
        public static void onProcessingPictureTaken(CLog.Tag tag, PictureCallback pictureCallback, ImageBuffer pictureData, ExtraBundle extra, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onProcessingPictureTaken - pictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), pictureData, camDevice);

            if (pictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();

            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                case ImageFormat.JPEG:
                case -1:
                    break;
                default: {
                    CLog.e(tag, "PictureCallbackHelper " +
                            "onProcessingPictureTaken - unsupported pictureFormat %d", pictureDataImageInfo.getFormat());
                    return;
                }
            }
            pictureCallback.onProcessingPictureTaken(createByteBuffer(pictureData),
                    new PictureDataInfo(
                            pictureDataImageInfo.getFormat(),
                            pictureDataImageInfo.getSize(),
                            pictureDataImageInfo.getCaptureResult(),
                            extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0), camDevice);
        }

        /**
         * Only resultUri is required; resultFile may be null and is passed through to the callback
         * as given.
         */
        public static void onDraftPostProcessingPictureTaken(CLog.Tag tag, PictureCallback pictureCallback, Uri resultUri, File resultFile,  CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onDraftPostProcessingPictureTaken - pictureCallback(%s), resultUri %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), resultUri, camDevice);

            // A null callback or a null URI ends the call, so the app gets no draft result without
            // a URI.
            if (pictureCallback == null || resultUri == null) {
                return;
            }

            pictureCallback.onDraftPostProcessingPictureTaken(resultUri, resultFile,  camDevice);
        }

        /**
         * Unlike the draft variant this one takes no URI, and a null resultFile ends the call
         * without notifying the app.
         */
        public static void onPostProcessingPictureTaken(CLog.Tag tag, PictureCallback pictureCallback, File resultFile, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onPostProcessingPictureTaken - pictureCallback(%s), resultFile %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), resultFile, camDevice);

            if (pictureCallback == null || resultFile == null) {
                return;
            }

            pictureCallback.onPostProcessingPictureTaken(resultFile, camDevice);
        }

        /**
         * Passes sequenceId straight through; the log labels it as progress, but it is the same
         * value the callback receives.
         */
        public static void onProcessingFrameCollected(CLog.Tag tag, PictureCallback pictureCallback, int sequenceId, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onProcessingFrameCollected - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), sequenceId, camDevice);
            Optional.ofNullable(pictureCallback).ifPresent(callback->callback.onProcessingFrameCollected(sequenceId, camDevice));
        }

        /**
         * Signals the end of frame collection; a null callback makes it a logged no-op like the
         * other Optional-based forwards.
         */
        public static void onPostProcessingFrameCollectionCompleted(CLog.Tag tag, PictureCallback pictureCallback, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper " +
                            "onPostProcessingFrameCollectionCompleted - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);
            Optional.ofNullable(pictureCallback).ifPresent(callback->callback.onPostProcessingFrameCollectionCompleted(camDevice));        }
    }

    /**
     * Helpers for STPictureCallback. Unlike PictureCallbackHelper, YUV_420_888 pictures are packed
     * with createPackedByteBuffer before delivery, so this callback receives NV21 data without row
     * padding, while JPEG and -1 are copied byte for byte.
     */
    public static class STPictureCallbackHelper {

        public static void onShutter(CLog.Tag tag, STPictureCallback sTPictureCallback, Long timeStamp, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                    "onShutter - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            Optional.ofNullable(sTPictureCallback).ifPresent(callback->callback.onShutter(timeStamp, camDevice));
        }

        public static void onError(CLog.Tag tag, STPictureCallback sTPictureCallback, int reason, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallback " +
                    "onError - sTPictureCallback(%s), error %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), reason, camDevice);
            Optional.ofNullable(sTPictureCallback).ifPresent(callback->callback.onError(reason, camDevice));
        }

        /**
         * The format switch both filters and picks the copy method, so each accepted format leads
         * to exactly one callback call and any other format leads to none.
         */
        public static void onPictureTaken(CLog.Tag tag, STPictureCallback sTPictureCallback, ImageBuffer pictureData, ExtraBundle extra, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                            "onPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);

            if (sTPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();
            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // YUV data goes through createPackedByteBuffer, whose output size depends only
                    // on the image size and not on the source stride.
                    sTPictureCallback.onPictureTaken(createPackedByteBuffer(pictureData),
                            new PictureDataInfo(
                                    pictureDataImageInfo.getFormat(),
                                    pictureDataImageInfo.getSize(),
                                    pictureDataImageInfo.getCaptureResult(),
                                    extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0), camDevice);
                    break;
                case ImageFormat.JPEG:
                case -1:
                    // JPEG and format -1 share the plain copy; with no row structure assumed, the
                    // copy has the same capacity as pictureData.
                    sTPictureCallback.onPictureTaken(createByteBuffer(pictureData),
                            new PictureDataInfo(
                                    pictureDataImageInfo.getFormat(),
                                    pictureDataImageInfo.getSize(),
                                    pictureDataImageInfo.getCaptureResult(),
                                    extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0), camDevice);
                    break;
                // No return is needed after the error log because the switch is the last
                // statement, so unsupported formats fall out of the method with no callback.
                default: {
                    CLog.e(tag, "STPictureCallbackHelper " +
                            "onPictureTaken - unsupported pictureFormat %d", pictureDataImageInfo.getFormat());
                }
            }
        }

        /**
         * Same flow as onPictureTaken but through onUnProcessedPictureTaken, and the
         * PictureDataInfo here also carries the picture type from ImageInfo.
         */
        public static void onUnProcessedPictureTaken(CLog.Tag tag, STPictureCallback sTPictureCallback, ImageBuffer pictureData, ExtraBundle extra, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                            "onUnProcessedPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);

            if (sTPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();
            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // The extra picType argument is the only difference from the onPictureTaken
                    // YUV branch, so a change to one branch usually needs the same change in the
                    // other.
                    sTPictureCallback.onUnProcessedPictureTaken(createPackedByteBuffer(pictureData),
                            new PictureDataInfo(
                                    pictureDataImageInfo.getFormat(),
                                    pictureDataImageInfo.getSize(),
                                    pictureDataImageInfo.getCaptureResult(),
                                    extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0, pictureDataImageInfo.getPicType()), camDevice);
                    break;
                case ImageFormat.JPEG:
                case -1:
                    sTPictureCallback.onUnProcessedPictureTaken(createByteBuffer(pictureData),
                            new PictureDataInfo(
                                    pictureDataImageInfo.getFormat(),
                                    pictureDataImageInfo.getSize(),
                                    pictureDataImageInfo.getCaptureResult(),
                                    extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0, pictureDataImageInfo.getPicType()), camDevice);
                    break;
                default: {
                    CLog.e(tag, "STPictureCallbackHelper " +
                            "onUnProcessedPictureTaken - unsupported pictureFormat %d", pictureDataImageInfo.getFormat());
                }
            }
        }

        /**
         * No null checks on resultUri, resultPath or sequenceId; any of them reaches the callback
         * as given, and only a null callback suppresses the call.
         */
        public static void onPictureTakeCompleted(CLog.Tag tag, STPictureCallback sTPictureCallback, Uri resultUri, File resultPath, Integer sequenceId, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                            "onPictureTakeCompleted - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            Optional.ofNullable(sTPictureCallback).ifPresent(callback->callback.onPictureTakeCompleted(resultUri, resultPath, sequenceId, camDevice));
        }

        /**
         * framenumber appears only in the log line; the callback receives just sequenceId and the
         * device.
         */
        public static void onPictureSequenceCompleted(CLog.Tag tag, STPictureCallback sTPictureCallback, int sequenceId, long framenumber, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                            "onPictureSequenceCompleted - sTPictureCallback(%s), sequenceId %d, framenumber %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), sequenceId, framenumber, camDevice);
            Optional.ofNullable(sTPictureCallback).ifPresent(callback->callback.onPictureSequenceCompleted(sequenceId, camDevice));
        }

        /**
         * Cancellation carries no data, so the only condition is a non-null callback.
         */
        public static void onPictureTakeCanceled(CLog.Tag tag, STPictureCallback sTPictureCallback, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper " +
                            "onPictureTakeCanceled - sTPictureCallback(%s), camDevice : %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            Optional.ofNullable(sTPictureCallback).ifPresent(callback->callback.onPictureTakeCanceled(camDevice));
        }
    }

    /**
     * Forwards post-processor state changes. There is no format or data check, only the
     * null-callback guard, and the callback is logged through its own toString.
     */
    public static class PostProcessorStatusCallbackHelper {

        public static void onPostProcessorReady(CLog.Tag tag, PostProcessorStatusCallback postProcessorStatusCallback, CamDevice camDevice) {
            CLog.i(tag, "PostProcessorCallbackHelper " +
                            "onPostProcessorReady - PostProcessorCallbackHelper %s, camDevice %s",
                    postProcessorStatusCallback, camDevice);
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> callback.onPostProcessorReady(camDevice));
        }

        public static void onPostProcessorActive(CLog.Tag tag, PostProcessorStatusCallback postProcessorStatusCallback, CamDevice camDevice) {
            CLog.i(tag, "PostProcessorCallbackHelper " +
                            "onPostProcessorActive - PostProcessorCallbackHelper %s, camDevice %s",
                    postProcessorStatusCallback, camDevice);
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> callback.onPostProcessorActive(camDevice));
        }
    }

    /**
     * Helpers for burst capture, driven through a BurstPictureBufferCallbackForwarder. When the
     * forwarder has a buffer forwarder, frames and completion go to the forwarder itself;
     * otherwise they go straight to its target callback.
     */
    public static final class BurstPictureCallbackHelper {

        /**
         * The start event always goes to the target directly, whether or not a buffer forwarder is
         * present, unlike the taken and completed events.
         */
        public static void onBurstPictureStarted(CLog.Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder burstPictureCallbackForwarder, int sequenceId, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper " +
                            "onBurstPictureStarted - burstPictureCallbackForwarder %s sequenceId %d camDevice %s",
                    burstPictureCallbackForwarder, sequenceId, camDevice);
            Optional.ofNullable(burstPictureCallbackForwarder)
                    .ifPresent(callback->callback.getTarget().onBurstPictureStarted(sequenceId, camDevice));
        }

        public static void onBurstPictureTaken(CLog.Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder burstPictureCallbackForwarder, ImageBuffer pictureData, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper " +
                            "onBurstPictureTaken - burstPictureCallbackForwarder %s, pictureData %s, camDevice %s",
                    burstPictureCallbackForwarder, pictureData, camDevice);

            // A null forwarder or null frame ends the call after logging.
            if (burstPictureCallbackForwarder == null || pictureData == null) {
                return;
            }

            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();
            // Burst frames pass only as JPEG; YUV and -1, accepted by the single-picture helpers,
            // are logged and dropped here.
            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.JPEG:
                    break;
                default: {
                    CLog.e(tag, "BurstPictureCallbackHelper " +
                            "onBurstPictureTaken - unsupported pictureFormat %d", pictureDataImageInfo.getFormat());
                    return;
                }
            }
            // With a buffer forwarder the original ImageBuffer is handed over uncopied, so the
            // forwarder decides when and how it reaches the app.
            if (burstPictureCallbackForwarder.getBufferForwarder() != null ) {
                // Forward buffer to bufferForwarder if needed
                burstPictureCallbackForwarder.onBurstPictureTaken(pictureData, camDevice);
            } else {
                // Forward image directly to app
                CLog.i(tag,"direct forward without bufferForwarder E");
                // Without a buffer forwarder the target gets a fresh direct copy and a
                // PictureDataInfo built from format, size and capture result only, with no
                // processed option.
                burstPictureCallbackForwarder.getTarget().onBurstPictureTaken(createByteBuffer(pictureData),
                        new PictureDataInfo(
                                pictureDataImageInfo.getFormat(),
                                pictureDataImageInfo.getSize(),
                                pictureDataImageInfo.getCaptureResult()), camDevice);
                CLog.i(tag,"direct forward without bufferForwarder  X");
            }
        }

        public static void onBurstPictureCompleted(CLog.Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder burstPictureCallbackForwarder, int sequenceId, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper " +
                            "onBurstPictureCompleted - burstPictureCallbackForwarder %s sequenceId %d camDevice %s",
                    burstPictureCallbackForwarder, sequenceId, camDevice);
            // Completion follows the same branching as onBurstPictureTaken, so a frame and its
            // sequence's completion go through the same route for a given forwarder.
            if (burstPictureCallbackForwarder != null) {
                if (burstPictureCallbackForwarder.getBufferForwarder() != null) {
                    // Forward buffer to bufferForwarder if needed
                    burstPictureCallbackForwarder.onBurstPictureCompleted(sequenceId);
                } else {
                    // Forward image directly to app
                    burstPictureCallbackForwarder.getTarget().onBurstPictureCompleted(sequenceId, camDevice);
                }
            }
        }
    }

    /**
     * Forwards raw sensor frames to a RawPictureCallback; only RAW_SENSOR passes the format check.
     */
    public static final class RawPictureCallbackHelper {

        public static void onPictureTaken(CLog.Tag tag, RawPictureCallback rawPictureCallback, ImageBuffer pictureData, ExtraBundle extra, CamDevice camDevice) {
            CLog.i(tag, "RawPictureCallbackHelper " +
                            "onPictureTaken - rawPictureCallback %s, pictureData %s, camDevice %s",
                    rawPictureCallback, pictureData, camDevice);

            if (rawPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo pictureDataImageInfo = pictureData.getImageInfo();
            switch (pictureDataImageInfo.getFormat()) {
                case ImageFormat.RAW_SENSOR:
                    break;
                default: {
                    CLog.e(tag, "RawPictureCallbackHelper " +
                            "onPictureTaken - unsupported pictureFormat: %d", pictureDataImageInfo.getFormat());
                    return;
                }
            }
            // The copy is done inline with the same steps as createByteBuffer: allocate a direct
            // buffer of pictureData's capacity, copy from the start, then rewind both so each side
            // can be read from position 0.
            ByteBuffer copiedBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
            pictureData.rewind();
            pictureData.get(copiedBuffer);
            pictureData.rewind();
            copiedBuffer.rewind();
            // The format in PictureDataInfo is written as RAW_SENSOR rather than read from
            // ImageInfo; after the switch above the two are equal.
            rawPictureCallback.onPictureTaken(copiedBuffer,
                    new PictureDataInfo(
                            ImageFormat.RAW_SENSOR,
                            pictureDataImageInfo.getSize(),
                            pictureDataImageInfo.getCaptureResult(),
                            extra.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extra.get(ExtraBundle.INFO_PROCESSED_OPTION) : 0), camDevice);
        }
    }

    /**
     * Forwards preview frames to a PreviewBufferCallbackForwarder.
     */
    public static class PreviewCallbackHelper {

        /**
         * Unlike the other helpers this one writes no log on entry, only on an unsupported format,
         * so every frame that arrives is handled without logging.
         */
        public static void onPreviewFrame(CLog.Tag tag, BufferCallbackForwarder.PreviewBufferCallbackForwarder previewBufferCallbackForwarder, Image previewData, CamDevice camDevice){
                if(previewBufferCallbackForwarder == null || previewData == null){
                    return;
                }
                // The format is read from the Image itself, not from an ImageInfo, and only
                // YUV_420_888 continues.
                switch(previewData.getFormat()) {
                    case ImageFormat.YUV_420_888:
                        break;
                    default: {
                        CLog.e(tag, "PreviewCallbackHelper " +
                                "onPreviewFrame - unsupported previewFormat %d", previewData.getFormat());
                        return;
                    }
                }
                // The Image is passed to the forwarder as is, with no copy made here.
                previewBufferCallbackForwarder.onPreviewFrame(previewData, camDevice);
        }

    }

    /**
     * Thumbnail helpers, each event in two overloads: the ByteBuffer form passes the caller's
     * buffer through with the format and size given separately, and the ImageBuffer form copies
     * the data and reads format and size from its ImageInfo.
     */
    public static final class ThumbnailCallbackHelper {

        /**
         * The caller's ByteBuffer reaches the app uncopied, so its position and contents are
         * whatever the caller left. A null buffer or null size ends the call.
         */
        public static void onDraftThumbnailTaken(CLog.Tag tag, ThumbnailCallback thumbnailCallback, ByteBuffer draftThumbnailData, int thumbnailFormat, Size thumbnailSize, CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper " +
                            "onDraftThumbnailTaken - thumbnailCallback(%s), camDevice: %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            if (thumbnailCallback == null || draftThumbnailData == null || thumbnailSize == null) {
                return;
            }
            // Draft thumbnails pass only as YUV_420_888; the given format is not compared with the
            // buffer's actual content.
            switch(thumbnailFormat){
                case ImageFormat.YUV_420_888:
                    break;
                default:{
                    CLog.e(tag, "ThumbnailCallbackHelper " +
                            "onDraftThumbnailTaken - unsupported thumbnailFormat %d", thumbnailFormat);
                    return;
                }
            }
            thumbnailCallback.onDraftThumbnailTaken(draftThumbnailData, new ThumbnailCallback.DataInfo(thumbnailFormat, thumbnailSize), camDevice);
        }

        /**
         * ImageBuffer form of the draft thumbnail; the data is packed to NV21 before delivery, so
         * the app gets the same layout as from STPictureCallbackHelper YUV pictures.
         */
        public static void onDraftThumbnailTaken(CLog.Tag tag, ThumbnailCallback thumbnailCallback, ImageBuffer draftThumbnailData, CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper " +
                            "onDraftThumbnailTaken - ThumbnailCallback(%s), draftThumbnailData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), draftThumbnailData, camDevice);

            if (thumbnailCallback == null || draftThumbnailData == null) {
                return;
            }

            ImageInfo draftThumbnailDataImageInfo = draftThumbnailData.getImageInfo();
            switch (draftThumbnailDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    break;
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper " +
                            "onDraftThumbnailTaken - unsupported thumbnailFormat %d", draftThumbnailDataImageInfo.getFormat());
                    return;
            }
            // Format and size in DataInfo come from the buffer's own ImageInfo, so they always
            // match the copied data.
            thumbnailCallback.onDraftThumbnailTaken(createPackedByteBuffer(draftThumbnailData),
                    new ThumbnailCallback.DataInfo(draftThumbnailDataImageInfo.getFormat(), draftThumbnailDataImageInfo.getSize()), camDevice);
        }

        /**
         * ByteBuffer form of the final thumbnail; like the draft overload, the buffer passes
         * uncopied and a null buffer or null size ends the call.
         */
        public static void onThumbnailTaken(CLog.Tag tag, ThumbnailCallback thumbnailCallback, ByteBuffer thumbnailData, int thumbnailFormat, Size thumbnailSize, CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper " +
                            "onThumbnailTaken - thumbnailCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            if (thumbnailCallback == null || thumbnailData == null || thumbnailSize == null) {
                return;
            }
            // Final thumbnails accept four formats, unlike drafts which accept only YUV_420_888;
            // for example a JPEG thumbnail passes here but would be dropped by
            // onDraftThumbnailTaken.
            switch(thumbnailFormat){
                case ImageFormat.JPEG:
                case ImageFormat.YUV_420_888:
                case ImageFormat.FLEX_RGBA_8888:
                case -1:
                    break;
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper " +
                            "onThumbnailTaken - unsupported thumbnailFormat %d", thumbnailFormat);
                    return;
            }
            thumbnailCallback.onThumbnailTaken(thumbnailData, new ThumbnailCallback.DataInfo(thumbnailFormat, thumbnailSize), camDevice);
        }

        /**
         * ImageBuffer form of the final thumbnail; the format switch picks the copy method as in
         * STPictureCallbackHelper.
         */
        public static void onThumbnailTaken(CLog.Tag tag, ThumbnailCallback thumbnailCallback, ImageBuffer thumbnailData, CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper " +
                            "onThumbnailTaken - ThumbnailCallback(%s), thumbnailData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), thumbnailData, camDevice);

            if (thumbnailCallback == null || thumbnailData == null) {
                return;
            }

            ImageInfo thumbnailDataImageInfo = thumbnailData.getImageInfo();
            switch (thumbnailDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // YUV thumbnails are packed so the app receives NV21 data without stride
                    // padding.
                    thumbnailCallback.onThumbnailTaken(createPackedByteBuffer(thumbnailData),
                            new ThumbnailCallback.DataInfo(thumbnailDataImageInfo.getFormat(), thumbnailDataImageInfo.getSize()), camDevice);
                    break;
                case ImageFormat.JPEG:
                case ImageFormat.FLEX_RGBA_8888:
                case -1:
                    // The other accepted formats are copied byte for byte, including
                    // FLEX_RGBA_8888, which is not repacked.
                    thumbnailCallback.onThumbnailTaken(createByteBuffer(thumbnailData),
                            new ThumbnailCallback.DataInfo(thumbnailDataImageInfo.getFormat(), thumbnailDataImageInfo.getSize()), camDevice);
                    break;
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper " +
                            "onThumbnailTaken - unsupported thumbnailFormat %d", thumbnailDataImageInfo.getFormat());
                    return;
            }
        }

    }

    /**
     * Copies a YUV ImageBuffer into a new direct buffer sized for packed NV21 at the image's size.
     * The size depends only on width and height, so a padded source yields the same output size as
     * a packed one.
     */
    private static ByteBuffer createPackedByteBuffer(ImageBuffer pictureData) {
        ImageInfo pictureDataImageInfo = pictureData.getImageInfo();

        // Sizing by getNV21BufferSize rather than by pictureData.capacity() is what lets the
        // padded and unpadded sources produce the same compact result.
        ByteBuffer copiedBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(pictureDataImageInfo.getSize()));
        // The copy must begin at the start of the source, whatever position earlier reads left it
        // at.
        pictureData.rewind();

        // copy as is when already packed, otherwise remove the stride padding
        if (pictureDataImageInfo.getStrideInfo().isPackedFormat()) {
            // When the stride info reports a packed layout, the bytes are copied directly with no
            // per-row work.
            pictureData.get(copiedBuffer);
        }
        else {
            // Otherwise each row is copied without its padding; for example rows of width 4000
            // stored with a stride of 4032 lose 32 bytes each. The destination is wrapped as an
            // ImageBuffer to fit the conversion's parameter type.
            ImageUtils.convertNV21ToPackedNV21(pictureData, ImageBuffer.wrap(copiedBuffer, false, null));
        }
        // The copy leaves the buffer's position at the end of the written data; rewinding puts it
        // back at 0 so the app reads from the first byte.
        copiedBuffer.rewind();
        copiedBuffer.rewind();

        return copiedBuffer;
    }

    /**
     * Copies an ImageBuffer as is into a new direct buffer of the same capacity, with no change of
     * layout; used for JPEG, format -1, FLEX_RGBA_8888 and, in PictureCallbackHelper, YUV.
     */
    private static ByteBuffer createByteBuffer(ImageBuffer pictureData) {
        // Allocating a new buffer gives the receiver its own memory, separate from pictureData, so
        // reads on one side do not move the other's position.
        ByteBuffer copiedBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
        pictureData.rewind();
        pictureData.get(copiedBuffer);
        // Both buffers are rewound after the copy, the source so later readers start at 0 and the
        // copy so the app reads it from its first byte.
        pictureData.rewind();
        copiedBuffer.rewind();

        return copiedBuffer;
    }


}
