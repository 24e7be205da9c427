/*
 * Injects XMP metadata into an image file that is already written. It passes the file path, a
 * cropped size and a full-size value to one of two native commands, chosen by the configured image
 * type. setXMPConfiguration must be called first; without it every picture fails. Each failure
 * reports through NodeCallback.onError and returns null instead of the file, and success returns
 * the same ImageFile.
 */
package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageFile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class XMPInjectorNode extends Node {
    private static final CLog.Tag XMP_INJECTOR_TAG = new CLog.Tag(XMPInjectorNode.class.getSimpleName());

    /**
     * Command id 0, with argument types String, Size, int matching the path, croppedSize and
     * fullSize passed in processPicture; the call's argument order must match these types.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE = new NativeNode.Command<Integer>(0, String.class, Size.class, int.class) {
    };
    /**
     * Same argument layout as the horizontal command, under command id 1.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE = new NativeNode.Command<Integer>(1, String.class, Size.class, int.class) {
    };

    private final NodeCallback mNodeCallback;
    /**
     * Null until setXMPConfiguration; each call replaces the whole configuration, and it is read
     * under the node lock.
     */
    private XMPConfiguration mXMPConfiguration;

    public XMPInjectorNode(NodeCallback callback) {
        super(270, XMP_INJECTOR_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        this.mNodeCallback = callback;
    }

    @Override
    public synchronized ImageFile processPicture(ImageFile picture, ExtraBundle extraBundle) {
        CLog.i(XMP_INJECTOR_TAG, "processPicture E");

        if (mXMPConfiguration == null) {
            CLog.e(XMP_INJECTOR_TAG, "processPicture fail - XMPConfiguration is null");
            mNodeCallback.onError();
            return null;
        }

        try {
            // Only types 0 and 1 reach a native command; any other value fails in the default
            // branch.
            switch (mXMPConfiguration.imageType) {
                case XMPConfiguration.HORIZONTAL_IMAGE_TYPE:
                    int retValue1 = nativeCall(NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE, picture.getAbsolutePath(), mXMPConfiguration.croppedSize, mXMPConfiguration.fullSize);
                    // Any native result other than 0 counts as failure.
                    if (retValue1 != 0) {
                        CLog.e(XMP_INJECTOR_TAG, "processPicture fail - NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE fail(%d)", retValue1);
                        mNodeCallback.onError();
                        return null;
                    }
                    break;
                case XMPConfiguration.VERTICAL_IMAGE_TYPE:
                    int retValue2 = nativeCall(NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE, picture.getAbsolutePath(), mXMPConfiguration.croppedSize, mXMPConfiguration.fullSize);
                    if (retValue2 != 0) {
                        CLog.e(XMP_INJECTOR_TAG, "processPicture fail - NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE fail(%d)", retValue2);
                        mNodeCallback.onError();
                        return null;
                    }
                    break;
                default:
                    CLog.e(XMP_INJECTOR_TAG, "processPicture fail - unknown imageType(%d)", mXMPConfiguration.imageType);
                    mNodeCallback.onError();
                    return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(XMP_INJECTOR_TAG, "processPicture fail - " + e);
            mNodeCallback.onError();
            return null;
        }
        CLog.e(XMP_INJECTOR_TAG, "processPicture X");

        return picture;
    }

    public synchronized void setXMPConfiguration(XMPConfiguration xmpConfiguration) {
        CLog.v(XMP_INJECTOR_TAG, "setXMPConfiguration - %s", xmpConfiguration);
        ConditionChecker.checkNotNull(xmpConfiguration, "xmpConfiguration");
        this.mXMPConfiguration = xmpConfiguration;
    }

    public interface NodeCallback {
        void onError();
    }

    /**
     * Values sent to the native command; all fields are final and set once in the constructor.
     */
    public static class XMPConfiguration {
        public static final int HORIZONTAL_IMAGE_TYPE = 0;
        public static final int VERTICAL_IMAGE_TYPE = 1;

        @ImageType
        public final int imageType;
        public final Size croppedSize;
        public final int fullSize;

        public XMPConfiguration(Size croppedSize, int fullSize, @ImageType int imageType) {
            this.croppedSize = croppedSize;
            this.fullSize = fullSize;
            this.imageType = imageType;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - croppedSize(%s), fullSize(%d), imageType(%d)",
                    this.getClass().getName(), croppedSize, fullSize, imageType);
        }

        /**
         * Kept only in source, not in class files; it marks ints meant to be HORIZONTAL_IMAGE_TYPE
         * or VERTICAL_IMAGE_TYPE.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ImageType {
        }
    }
}
