/*
 * Pairs a file path with image metadata: each ImageFile owns one ImageInfo created with the
 * object, and the constructors, wrap and setImageInfo copy incoming metadata into it field by
 * field instead of keeping the caller's object. Path handling and equality come from File.
 */
package com.samsung.android.camera.core2.util;

import java.io.File;
import java.net.URI;
import java.util.Locale;

/**
 * {@link File} wrapper class that holds {@link ImageInfo}.
 */
public class ImageFile extends File {
    /**
     * Never replaced, only refilled, so a reference obtained from getImageInfo stays tied to this
     * file.
     */
    private final ImageInfo mImageInfo = new ImageInfo();

    /**
     * Wrap an existing {@link File} to {@link ImageFile}
     * @param file {@link File} to wrap
     * @param imageInfo Initial image information of {@link ImageFile}
     * @return Created {@link ImageFile}
     */
    public static ImageFile wrap(File file, ImageInfo imageInfo) {
        ConditionChecker.checkNotNull(file, "file");
        // Goes through the protected constructor, which stores the absolute path of the given
        // file.
        return new ImageFile(file, imageInfo);
    }

    /**
     * A null imageInfo keeps the default metadata, whose picture type is UNDEFINED.
     */
    public ImageFile(String pathname, ImageInfo imageInfo) {
        super(pathname);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(String parent, String child, ImageInfo imageInfo) {
        super(parent, child);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(URI uri, ImageInfo imageInfo) {
        super(uri);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(File parent, String child, ImageInfo imageInfo) {
        super(parent, child);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    protected ImageFile(File parent, ImageInfo imageInfo) {
        super(parent.getAbsolutePath());
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    /**
     * Returns the live instance, not a copy; changes made through it alter this file's metadata.
     */
    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        // Null resets every field instead of leaving the old values in place.
        if (imageInfo == null) {
            mImageInfo.clear();
        } else {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - path(%s), size(%s), format(%s), timestamp(%d)",
                getClass().getSimpleName(), super.toString(), mImageInfo.getSize(),
                mImageInfo.getFormat(), mImageInfo.getTimestamp());
    }

    /**
     * Only the path is compared through File; two files with different metadata but the same path
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
