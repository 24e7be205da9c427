/*
 * Holds a direct image buffer together with its pixel size and stride layout, as plain public
 * fields with no checks.
 */
package com.samsung.android.camera.core2.util;

import android.util.Size;

import java.util.Locale;

public class BufferInfo {
    public DirectBuffer imageBuffer;
    public Size imageSize;
    public ImageInfo.StrideInfo strideInfo;

    private BufferInfo() {
        this.imageBuffer = null;
        this.imageSize = null;
        this.strideInfo = null;
    }

    public BufferInfo(DirectBuffer buffer, Size size, ImageInfo.StrideInfo strideInfo) {
        this.imageBuffer = buffer;
        this.imageSize = size;
        this.strideInfo = strideInfo;
    }

    /**
     * imageSize and strideInfo must be non-null here because toString is called on them, while a
     * null imageBuffer just prints as "null".
     */
    public String toString() {
        return String.format(Locale.UK, "buffer(%s), size(%s), strideInfo(%s)",
                this.imageBuffer, this.imageSize.toString(), this.strideInfo.toString());
    }
}
