/*
 * Writes EXIF data or a maker note into a picture by calling one of two native commands, chosen by
 * the writeType of an ExifConfiguration set beforehand. The configuration is kept across pictures.
 * Each failure, whether missing configuration or metadata, an unknown type, a native exception or
 * a null result, is reported through NodeCallback.onError with a null return.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExifManageNode extends Node {

    /**
     * The two writeType values processPicture accepts; any other value is reported as an error.
     */
    public static final int WRITE_EXIF_TYPE = 100;
    public static final int WRITE_MAKERNOTE_TYPE = 101;
    private static final CLog.Tag EXIF_MANAGE_TAG = new CLog.Tag(ExifManageNode.class.getSimpleName());
    /**
     * Both commands take the same arguments: the picture buffer, an integer, and the JPEG
     * metadata; both return the output buffer.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_EXIF = new NativeNode.Command<DirectBuffer>(1
            , DirectBuffer.class, Integer.class, JpegUtils.JpegMetadata.class) {
    };
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_MAKERNOTE = new NativeNode.Command<DirectBuffer>(2
            , DirectBuffer.class, Integer.class, JpegUtils.JpegMetadata.class) {
    };
    private final NodeCallback mNodeCallback;
    private ExifConfiguration mExifConfiguration;

    /**
     * ExifManageNode constructor
     *
     * @param callback callback
     */
    public ExifManageNode(NodeCallback callback) {
        super(240, EXIF_MANAGE_TAG, true);

        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(EXIF_MANAGE_TAG, "processPicture E");

        if (mExifConfiguration == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - exifConfiguration is null");
            mNodeCallback.onError();
            return null;
        }

        // The configuration's public fields are read at processing time, so the metadata is
        // checked here rather than when the configuration was set.
        if (mExifConfiguration.jpegMetadata == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - jpegMetadata is null");
            mNodeCallback.onError();
            return null;
        }

        DirectBuffer buffer = null;

        try {
            switch (mExifConfiguration.writeType) {
                case WRITE_EXIF_TYPE:
                    // The picture's capacity is passed as the integer argument.
                    buffer = nativeCall(NATIVE_COMMAND_WRITE_EXIF, picture, picture.capacity(), mExifConfiguration.jpegMetadata);
                    break;
                case WRITE_MAKERNOTE_TYPE:
                    buffer = nativeCall(NATIVE_COMMAND_WRITE_MAKERNOTE, picture, picture.capacity(), mExifConfiguration.jpegMetadata);
                    break;
                default:
                    CLog.e(EXIF_MANAGE_TAG, "processPicture fail - unknown write type " + mExifConfiguration.writeType);
                    mNodeCallback.onError();
                    return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - " + e);
            mNodeCallback.onError();
            return null;
        }

        if (buffer == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - write exif or makerNote fail");
            mNodeCallback.onError();
            return null;
        }

        CLog.i(EXIF_MANAGE_TAG, "processPicture X");

        return ImageBuffer.wrap(buffer, picture.getImageInfo());
    }

    /**
     * Set exif configuration
     *
     * @param exifConfiguration exifConfiguration
     */
    public synchronized void setExifConfiguration(ExifConfiguration exifConfiguration) {
        ConditionChecker.checkNotNull(exifConfiguration, "exifConfiguration");
        // Only the reference is stored, so later changes to the object's fields affect the
        // following pictures; it stays in place until replaced.
        mExifConfiguration = exifConfiguration;
    }

    /**
     * Write type of ExifConfiguration
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    /**
     * processPicture needs writeType to be WRITE_EXIF_TYPE or WRITE_MAKERNOTE_TYPE and
     * jpegMetadata to be non-null.
     */
    public static class ExifConfiguration {
        /**
         * TYPE has SOURCE retention, so it is gone after compilation and checks nothing at run
         * time.
         */
        @ExifManageNode.TYPE
        public int writeType;
        public JpegUtils.JpegMetadata jpegMetadata;
    }

    /**
     * Callback functions of ExifManageNode
     */
    public interface NodeCallback {
        void onError();
    }
}
