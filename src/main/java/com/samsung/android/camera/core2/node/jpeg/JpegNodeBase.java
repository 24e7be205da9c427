/*
 * Declares what JPEG nodes share: the error codes passed to NodeCallback.onError, the ENCODE and
 * DECODE direction values, a mutable CompressConfiguration and the callback interface. Subclasses
 * supply setCompressConfiguration and the actual processing.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

abstract public class JpegNodeBase extends Node {
    public static final int ERROR_UNKNOWN = 0;
    public static final int CONFIGURATION_FAIL = 1;
    public static final int PROCESSING_FAIL = 2;

    /**
     * Values stored in CompressConfiguration.compressType to choose the direction.
     */
    public static final int ENCODE = 0;
    public static final int DECODE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    protected JpegNodeBase(int nodeType, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeType, nodeTag, hasNativeNode);
    }

    abstract public void setCompressConfiguration(CompressConfiguration compressConfiguration);

    /**
     * Defaults are YUV_420_888 format and quality 96; a node may overwrite rawSize, rowStride,
     * heightSlice and format while encoding.
     */
    public static class CompressConfiguration {
        public int compressType;
        public int format = ImageFormat.YUV_420_888;
        public int quality = 96;
        public int rawSize;
        public int rowStride;
        public int heightSlice;
        public CamCapability camCapability;
        public JpegUtils.ExternalJpegMetadata extJpegMetadata;
        public boolean addThumbnail;
    }

    /**
     * Progress and thumbnail events come from native callbacks; onError receives one of the error
     * codes above.
     */
    public interface NodeCallback {
        void onProgress(int progress);

        void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size size);

        void onError(int error);
    }
}
