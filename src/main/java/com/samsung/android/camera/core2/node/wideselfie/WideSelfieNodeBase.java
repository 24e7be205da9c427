/*
 * Abstract contract for a wide selfie node that stitches captured frames. Subclasses implement the
 * flip and motion stitching switches, device orientation, and a start, stop or cancel capture
 * cycle. completeStillCapture takes a still image from outside. Results come back through
 * NodeCallback as error, notify and direction codes, preview and UI byte data, a thumbnail, the
 * final JPEG with its file and XMP, still-capture requests and stitching progress. Two parameter
 * holders carry setup values and per-capture options.
 */
package com.samsung.android.camera.core2.node.wideselfie;

import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Locale;

public abstract class WideSelfieNodeBase extends Node {
    /**
     * Error codes reuse numbers also used by the NOTIFY_ and DIRECTION_ sets (0 to 5 here, -1 for
     * unknown), so a code only has meaning together with the set it came from.
     */
    public static final int ERROR_STITCHING = 0;
    public static final int ERROR_NO_DIRECTION = 1;
    public static final int ERROR_TRACING = 2;
    public static final int ERROR_REACHED_MAX_FRAME_COUNT = 3;
    public static final int ERROR_BLURED_RESULT_IMAGE = 4;
    public static final int ERROR_NOT_ENOUGH_STORAGE = 5;
    public static final int ERROR_UNKNOWN = -1;

    /**
     * Notify codes run 0 to 4, a numbering separate from the error codes above.
     */
    public static final int NOTIFY_CAPTURED = 0;
    public static final int NOTIFY_CAPTURED_MAX_FRAMES = 1;
    public static final int NOTIFY_MOVE_SLOWLY = 2;
    public static final int NOTIFY_STILL_CAPTURED = 3;
    public static final int NOTIFY_STILL_CAPTURE_DONE = 4;

    /**
     * DIRECTION_UNKNOWN is 0, so a direction field that was never set reads as unknown.
     */
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_LEFT = 2;

    protected WideSelfieNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract void setFlipStitchingEnable(boolean enable);

    public abstract boolean getFlipStitchingEnable();

    public abstract void setMotionStitchingEnable(boolean enable);

    public abstract boolean getMotionStitchingEnable();

    public abstract void setDeviceOrientation(int orientation);

    public abstract int getDeviceOrientation();

    /**
     * The base keeps no capture state, so the allowed order of start, stop and cancel is up to
     * each subclass.
     */
    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void cancelCapture();

    public abstract void completeStillCapture(ImageBuffer src);

    /**
     * Setup values. With the empty constructor, the sizes and cacheDir are null and the numeric
     * fields are 0.
     */
    public static class WideSelfieInitParam {
        public int horizontalViewAngle;
        public int verticalViewAngle;
        public int scaleRate;
        public int cameraOrientation;
        public int lensFacing;
        public Size previewSize;
        public Size pictureSize;
        public Size thumbnailSize;
        public File cacheDir;

        public WideSelfieInitParam() {
        }

        /**
         * cacheDir is not an argument, so it stays null unless it is assigned after construction.
         */
        public WideSelfieInitParam(int horizontalViewAngle, int verticalViewAngle, int scaleRate, int cameraOrientation,
                int lensFacing, Size previewSize, Size pictureSize, Size thumbnailSize) {
            this.horizontalViewAngle = horizontalViewAngle;
            this.verticalViewAngle = verticalViewAngle;
            this.scaleRate = scaleRate;
            this.cameraOrientation = cameraOrientation;
            this.lensFacing = lensFacing;
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;
            this.thumbnailSize = thumbnailSize;
        }

        /**
         * Locale.UK keeps the %d output in ASCII digits whatever the device's default locale.
         */
        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - horizontalViewAngle %d, verticalViewAngle %d, scaleRate %d, cameraOrientation %d, previewSize %s, pictureSize %s, thumbnailSize %s, cacheDir %s", getClass().getSimpleName(), horizontalViewAngle, verticalViewAngle, scaleRate, cameraOrientation, previewSize, pictureSize, thumbnailSize, cacheDir);
        }
    }

    /**
     * Per-capture options. There is no empty constructor, so every field is given when the object
     * is created.
     */
    public static class WideSelfieCaptureParam {
        public int cameraOrientation;
        public boolean enableMotionMode;
        public boolean isFlipped;
        public String tempMp4FilePath;

        public WideSelfieCaptureParam(int cameraOrientation, boolean enableMotionMode, boolean isFlipped, String tempMp4FilePath) {
            this.cameraOrientation = cameraOrientation;
            this.enableMotionMode = enableMotionMode;
            this.isFlipped = isFlipped;
            this.tempMp4FilePath = tempMp4FilePath;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - cameraOrientation %d, enableMotionMode %b, isFlipped %b, tempMp4FilePath %s", getClass().getSimpleName(), cameraOrientation, enableMotionMode, isFlipped, tempMp4FilePath);
        }
    }

    /**
     * You can get error callback and data via this listener.
     */
    public interface NodeCallback {
        /** Receive node level errors. */
        void onWideSelfieError(int type);

        void onWideSelfieNotify(int type);

        void onWideSelfieLivePreviewData(byte[] data);

        void onWideSelfieUIImageData(byte[] data);

        void onWideSelfieThumbnailData(DirectBuffer data, Size size);

        void onWideSelfieDirectionChanged(int direction);

        void onWideSelfieRectChanged(byte[] data);

        /**
         * The final JPEG buffer comes with its size, target file and XMP bytes in a single call.
         */
        void onWideSelfieCaptureResult(DirectBuffer jpegBuffer, Size size, File outputFile, byte[] xmp);

        /**
         * The node itself is passed so the listener can call back into it, for example through
         * completeStillCapture.
         */
        void onWideSelfieNeedStillCapture(WideSelfieNodeBase node);

        void onWideSelfieStillCapturePoint(Point point);

        void onWideSelfieProgressStitching(int progress);
    }
}
