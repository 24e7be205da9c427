/*
 * Declares the shared contract for panorama capture nodes built on Node: integer codes for sweep
 * direction, errors and notifications, plain holders for setup and per-capture parameters and for
 * the stitched output, and a callback interface that reports those codes and data back to a
 * listener. Subclasses supply start, stop and cancel of a capture plus the motion-stitching and
 * device-orientation accessors, while the two view-angle factor getters default to zero unless
 * overridden.
 */
package com.samsung.android.camera.core2.node.panorama;

import android.content.Context;
import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public abstract class PanoramaNodeBase extends Node {
    /**
     * Each direction value is a distinct single bit (1, 2, 4, 8), so directions can be OR-ed into
     * a mask and tested with AND; for example RIGHT | UP gives 5, and 5 & DIRECTION_LEFT is 0.
     */
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_UP = 4;
    public static final int DIRECTION_DOWN = 8;

    /**
     * Error codes passed to NodeCallback.onPanoramaError; ERROR_UNKNOWN is the only negative one,
     * so it never collides with the specific reasons numbered from zero.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_STITCHING = 0;
    public static final int ERROR_NO_DIRECTION = 1;
    public static final int ERROR_TRACING = 2;
    public static final int ERROR_REACHED_MAX_FRAME_COUNT = 3;
    public static final int ERROR_NOT_ENOUGH_STORAGE = 4;

    /**
     * Notification codes passed to NodeCallback.onPanoramaNotify; they are a separate numbering
     * from the error codes, so the value 0 means different things in the two callbacks.
     */
    public static final int NOTIFY_CAPTURED = 0;
    public static final int NOTIFY_CAPTURED_MAX_FRAMES = 1;
    public static final int NOTIFY_MOVE_SLOWLY = 2;


    /**
     * Mutable bag of setup values; every field is public and may be assigned directly after
     * construction.
     */
    public static class PanoramaInitParam {

        public int maxHorizontalRate;
        public int maxVerticalRate;
        public int scaleRate;

        public int cameraOrientation;
        public int lensFacing;
        public int maxFrameCount;

        public float verticalViewAngle;
        public float horizontalViewAngle;

        public Context context;
        public Size previewSize;
        public Size thumbnailSize;
        public File cacheDir;

        /**
         * Leaves every field at its Java default, so numeric fields are 0 and context,
         * previewSize, thumbnailSize and cacheDir are null until assigned.
         */
        public PanoramaInitParam() {

        }

        /**
         * Context and cacheDir are not among the arguments and stay null after this constructor
         * unless set afterwards.
         */
        public PanoramaInitParam(int maxHorizontalRate, int maxVerticalRate, int scaleRate, int cameraOrientation, int lensFacing, int maxFrameCount, float verticalViewAngle, float horizontalViewAngle, Size previewSize, Size thumbnailSize) {
            this.maxHorizontalRate = maxHorizontalRate;
            this.maxVerticalRate = maxVerticalRate;
            this.scaleRate = scaleRate;
            this.cameraOrientation = cameraOrientation;
            this.lensFacing = lensFacing;
            this.maxFrameCount = maxFrameCount;
            this.verticalViewAngle = verticalViewAngle;
            this.horizontalViewAngle = horizontalViewAngle;
            this.previewSize = previewSize;
            this.thumbnailSize = thumbnailSize;
        }

        @Override
        public String toString() {
            // Locale.UK pins the decimal point to '.' in the %f angles regardless of device
            // locale; null sizes or cacheDir print as "null".
            return String.format(Locale.UK, "%s - maxHorizontalRate %d, maxVerticalRate %d, scaleRate %d, cameraOrientation %d, lensFacing %d, maxFrameCount %d, " +
                            "verticalViewAngle %f, horizontalViewAngle %f, previewSize %s, thumbnailSize %s, cacheDir %s",
                    this.getClass().getSimpleName(), maxHorizontalRate, maxVerticalRate, scaleRate, cameraOrientation, lensFacing, maxFrameCount,
                    verticalViewAngle, horizontalViewAngle, previewSize, thumbnailSize, cacheDir);
        }
    }

    /**
     * Fields are private with no getters, so outside this class the values are only visible
     * through toString.
     */
    public static class PanoramaCaptureParam {

        private int cameraOrientation;
        private boolean enableMotionMode;
        private String tempMp4FilePath;

        public PanoramaCaptureParam(int cameraOrientation, boolean enableMotionMode, String tempMp4FilePath) {
            this.cameraOrientation = cameraOrientation;
            this.enableMotionMode = enableMotionMode;
            this.tempMp4FilePath = tempMp4FilePath;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - cameraOrientation %d, enableMotionMode %b, tempMp4FilePath %s",
                    this.getClass().getSimpleName(), cameraOrientation, enableMotionMode, tempMp4FilePath);
        }
    }

    /**
     * Everything except tempMp4 is final and fixed at construction.
     */
    public static class PanoramaCaptureResult {

        public final DirectBuffer jpegData;
        public final Size jpegSize;
        public final Size croppedSize;
        public final int fullSize;
        public final int jpegOrientation;
        public final boolean isVertical;
        public final byte[] sefInfo;

        /**
         * Not final and not set by the constructor, so it stays null until assigned after the
         * result is built.
         */
        public File tempMp4;

        public PanoramaCaptureResult(DirectBuffer jpegData, Size jpegSize, Size croppedSize, int fullSize, int jpegOrientation, boolean isVertical, byte[] sefInfo) {
            this.jpegData = jpegData;
            this.jpegSize = jpegSize;
            this.croppedSize = croppedSize;
            this.fullSize = fullSize;
            this.jpegOrientation = jpegOrientation;
            this.isVertical = isVertical;
            this.sefInfo = sefInfo;
        }

        @Override
        public String toString() {
            // Arrays.toString prints each sefInfo byte, or "null" when the array is null.
            return String.format(Locale.UK, "%s - jpegData %s, jpegSize %s, croppedSize %s, fullSize %d, jpegOrientation %d, isVertical %b, sefInfo %s, tempMp4 %s",
                    this.getClass().getSimpleName(), jpegData, jpegSize, croppedSize, fullSize, jpegOrientation, isVertical, Arrays.toString(sefInfo), tempMp4);
        }
    }

    protected PanoramaNodeBase(int nodeId, CLog.Tag tag, boolean enableTrace) {
        super(nodeId, tag, enableTrace);
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void cancelCapture();

    public abstract void setMotionStitchingEnable(boolean enable);

    public abstract boolean getMotionStitchingEnable();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getDeviceOrientation();

    /**
     * Default of 0 applies to any subclass that does not override it; the vertical getter below
     * behaves the same way.
     */
    public float getHorizontalViewAngleFactor() {
        return 0.f;
    }

    public float getVerticalViewAngleFactor() {
        return 0.f;
    }

    /**
     * Listener for a panorama node: integer arguments carry the DIRECTION_, ERROR_ and NOTIFY_
     * constants above, and image data arrives either as byte arrays or as DirectBuffer with its
     * Size.
     */
    public interface NodeCallback {

        void onPanoramaNotify(int notifyCode);

        void onPanoramaRectChanged(Point trackingFov);

        void onPanoramaCaptureResult(PanoramaCaptureResult result);

        void onPanoramaProgressStitching(int progress);

        void onPanoramaDirectionChanged(int direction);

        void onPanoramaUIImageData(byte[] uiScaledImage);

        void onPanoramaError(int errorCode);

        void onPanoramaThumbnailData(DirectBuffer thumbnail, Size thumbnailSize);

        void onPanoramaLivePreviewData(byte[] livePreviewData);
    }
}
