/*
 * Declares the contract shared by human segmentation nodes. Subclasses keep a device orientation
 * and report each frame's result through NodeCallback. They exchange data with native code through
 * two parameter holders. HumanSegmentationInitParam reads the quality mode, lens facing and sensor
 * orientation from a CamCapability once, at construction. HumanSegmentationProcessParam bundles
 * one frame's buffer, size, stride info, detected faces and active array rectangle.
 */
package com.samsung.android.camera.core2.node.humanSegmentation;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.Locale;

public abstract class HumanSegmentationNodeBase extends Node {
    /**
     * The id, tag and hasNativeNode flag are passed to Node unchanged.
     */
    protected HumanSegmentationNodeBase(int id, CLog.Tag tag, boolean hasNativeNode) {
        super(id, tag, hasNativeNode);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    /**
     * Implementations decide, for each processed frame, whether to call onSegmentationData with
     * the result bytes or onError.
     */
    public interface NodeCallback {
        void onSegmentationData(byte[] segmentationData);

        void onError();
    }

    public enum QualityMode {
        /**
         * The ID values are not contiguous because AUTO is 10, so ID cannot serve as an array
         * index or stand in for ordinal().
         */
        LOW(0), MID(1), HIGH(2), AUTO(10);

        public final int ID;

        QualityMode(int id) {
            ID = id;
        }
    }

    public static class HumanSegmentationInitParam {
        public final QualityMode qualityMode;
        public final CamCapability camCapability;
        private final int mQualityModeInt;
        private final int mLensFacing;
        private final int mSensorOrientation;

        /**
         * The public constructor always selects AUTO, and the two-argument constructor is private,
         * so outside code cannot choose another quality mode.
         */
        public HumanSegmentationInitParam(CamCapability camCapability) {
            this(QualityMode.AUTO, camCapability);
        }

        /**
         * camCapability must be non-null because it is dereferenced here; lens facing and sensor
         * orientation are copied once and never refreshed.
         */
        private HumanSegmentationInitParam(QualityMode qualityMode, CamCapability camCapability) {
            this.qualityMode = qualityMode;
            this.camCapability = camCapability;
            mQualityModeInt = qualityMode.ID;
            mLensFacing = camCapability.getLensFacing();
            mSensorOrientation = camCapability.getSensorOrientation();
        }

        @Override
        public String toString() {
            // toString prints the cached lens facing and sensor orientation rather than querying
            // camCapability again.
            return String.format(Locale.UK, "%s - qualityMode %s, lensFacing %d, sensorOrientation %d",
                    getClass().getSimpleName(), qualityMode, mLensFacing, mSensorOrientation);
        }
    }

    public static class HumanSegmentationProcessParam {
        public final DirectBuffer buffer;
        public final Size size;
        public final ImageInfo.StrideInfo strideInfo;
        public final Face[] faceArray;
        public final Rect activeArraySize;

        /**
         * The references are stored as given, with no validation; faceArray may be null.
         */
        public HumanSegmentationProcessParam(DirectBuffer buffer, Size size, ImageInfo.StrideInfo strideInfo,
                                             Face[] faceArray, Rect activeArraySize) {
            this.buffer = buffer;
            this.size = size;
            this.strideInfo = strideInfo;
            this.faceArray = faceArray;
            this.activeArraySize = activeArraySize;
        }

        @Override
        public String toString() {
            // Arrays.deepToString prints each Face, or "null" for a null array, whereas default
            // array formatting would show only the array's identity.
            return String.format(Locale.UK, "%s - buffer %s, size %s, strideInfo %s, faceArray %s, activeArraySize %s",
                    getClass().getSimpleName(), buffer, size, strideInfo, Arrays.deepToString(faceArray),
                    activeArraySize);
        }
    }
}
