/*
 * Stand-in for the device framework's HEIF encode settings (com.samsung.android.media.heif): the
 * picture, its thumbnail and its EXIF. See SemHeifConverter.
 */
package com.samsung.android.media.heif;

import java.util.Arrays;

public class SemHeifConfig {
    final SemInputImage mImage;
    byte[] mExif;

    public SemHeifConfig(SemInputImage image) {
        mImage = image;
    }

    /**
     * The stand-in writes no thumbnail (see SemHeifConverter).
     */
    public void setThumbnailImage(SemInputImage thumbnail) {
    }

    public void setExifData(byte[] exif, int offset, int length) {
        mExif = Arrays.copyOfRange(exif, offset, offset + length);
    }
}
