package com.samsung.android.camera.core2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The abstract camera device class.
 */

public abstract class CamDevice implements AutoCloseable {
    /**
     * Values for getCaptureState(). The annotation below is kept only in source and exists to mark
     * int parameters.
     */
    public static final int CAPTURE_STATE_IDLE = 0;
    public static final int CAPTURE_STATE_CAPTURING = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptureState {
    }

    /**
     * Values that select a default or a high-speed capture session.
     */
    public static final int SESSION_MODE_DEFAULT = 0;
    public static final int SESSION_MODE_HIGH_SPEED = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionMode {
    }

    /**
     * Stream options are bit flags and may be OR-ed together. Example: PREVIEW | RECORD = 1 | 64 =
     * 65.
     */
    public static final int STREAM_OPTION_NONE = 0b0;
    public static final int STREAM_OPTION_PREVIEW = 0b1; // 1
    public static final int STREAM_OPTION_PICTURE = 0b10; // 2
    public static final int STREAM_OPTION_THUMBNAIL = 0b100; // 4
    public static final int STREAM_OPTION_DEPTH = 0b1000; // 8
    public static final int STREAM_OPTION_IRIS = 0b10000; // 16
    public static final int STREAM_OPTION_STITCHING = 0b100000; // 32
    public static final int STREAM_OPTION_RECORD = 0b1000000; // 64
    public static final int STREAM_OPTION_EXTRA = 0b10000000; // 128
    public static final int STREAM_OPTION_SUB = 0b100000000; // 256
    public static final int STREAM_OPTION_SIBLING = 0b1000000000; // 512
    /**
     * Bit 30. The flip flags sit in the top two bits, away from the low stream-type flags (bits
     * 0-9), so they can be OR-ed onto any stream option value.
     */
    public static final int STREAM_OPTION_WINDOW_TRANSFORM_H_FLIP = 0b01000000000000000000000000000000; // 1073741824
    /**
     * Bit 31 is the int sign bit, so this constant is negative and any option that carries it is
     * negative too. Test it with (option & STREAM_OPTION_WINDOW_TRANSFORM_V_FLIP) != 0, never with
     * a > 0 or < comparison against other options.
     */
    public static final int STREAM_OPTION_WINDOW_TRANSFORM_V_FLIP = 0b10000000000000000000000000000000; // -2147483648

    /**
     * Shift count for a value packed into the stream option. Shifted by 16 it starts at bit 16,
     * clear of the type flags in bits 0-9. It stays clear of the flip bits only while the shifted
     * value is below 1 << 14. Example: 3 << 16 = 196608 (0x30000).
     */
    public static final int STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT = 16;

    // Define preview max image count.
    protected static final int PREVIEW_IMAGE_READER_MAX_IMAGE_CNT = 3;

    // Define picture max image count.
    protected static final int PICTURE_IMAGE_READER_MAX_IMAGE_CNT = 5;

    // Define picture max image count for raw reprocessing
    protected int mRawPictureImageReaderMaxImageCnt = 3;

    // Define picture max image count for yuv reprocessing
    protected int mYuvPictureImageReaderMaxImageCnt = 5;

    /**
     * Each output configuration is paired with a string. The pairs are kept in insertion order.
     */
    protected final List<Pair<OutputConfiguration, String>> mOutputConfigurationList = new ArrayList<>();

    /**
     * Returns true when the config is non-null, its format is not 0 and its size is set. Callers
     * treat false as "this callback stream is not requested".
     */
    public static boolean checkValidImageCbConfig(SessionConfig.ImageCbConfig imageCbConfig) {
        // Only a format of exactly 0 is rejected. A null format passes, because Objects.equals(0,
        // null) is false. A null config or null size fails. The dump below uses this to skip empty
        // placeholder configs.
        return imageCbConfig != null &&
                !Objects.equals(Integer.valueOf(0), imageCbConfig.getImageFormat()) &&
                imageCbConfig.getImageSize() != null;
    }

    /**
     * Returns the live list, not a copy. Changes made through it are seen by this device.
     */
    public List<Pair<OutputConfiguration, String>> getOutputConfigurationList() {
        return mOutputConfigurationList;
    }

    public CamDevice() {
    }

    public abstract String getId();

    public abstract CamCapability getCamCapability();

    /**
     * Ends the current capture session. SessionStateCallback.onReady reports when this has
     * happened.
     */
    public abstract void closeCaptureSession() throws CamDeviceException;

    /**
     * Overrides AutoCloseable.close without a checked exception, so try-with-resources needs no
     * catch.
     */
    @Override
    public abstract void close();

    /**
     * Create capture session.
     *
     * @param sessionConfig              The pointer to {@link SessionConfig} instance.
     * @throws CamDeviceException        When an illegal argument or an internal error in {@link android.hardware.camera2.CameraDevice}
     * @throws CamAccessException        When the {@link android.hardware.camera2.CameraAccessException#CAMERA_DISCONNECTED}
     * occurs or an internal error occurred during {@link android.hardware.camera2.CameraDevice#createCaptureSession(List, CameraCaptureSession.StateCallback, Handler)}
     */
    public abstract void createCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException;

    /**
     * Same contract as createCaptureSession, for a high-speed session.
     */
    public abstract void createHighSpeedCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException;

    /**
     * This is used to handle requests regarding capture per image buffer.
     * Drivers can design what types of buffers are needed and what kinds of
     * callbacks are required to the {@link CamDevice}.
     */
    public enum ImageReaderHandlerType {
        MAIN_PREVIEW, // YUV
        SUB_PREVIEW, // YUV
        FIRST_COMPRESSED_PICTURE, // JPEG(JPG)
        FIRST_UNCOMPRESSED_PICTURE, // YUV
        FIRST_RAW_PICTURE, // RAW10, RAW12
        SECOND_COMPRESSED_PICTURE, // JPEG(JPG)
        SECOND_UNCOMPRESSED_PICTURE, // YUV
        SECOND_RAW_PICTURE, // RAW10, RAW12
        THIRD_COMPRESSED_PICTURE, // JPEG(JPG)
        THIRD_UNCOMPRESSED_PICTURE, // YUV
        THIRD_RAW_PICTURE, // RAW10, RAW12
        PREVIEW_DEPTH, // DEPTH16
        PICTURE_DEPTH, // DEPTH16
        THUMBNAIL, // JPEG(JPG)
        UNKNOWN;

        /**
         * Maps a picture request type to its image reader handler. Any type not listed falls to
         * UNKNOWN. A null argument throws NullPointerException, because Java switches on an enum
         * dereference it.
         */
        public static ImageReaderHandlerType getImageReaderHandlerType(CamDeviceRequestOptions.PictureRequestType pictureRequestType) {
            switch (pictureRequestType) {
                case FIRST_COMP:
                    return FIRST_COMPRESSED_PICTURE;
                case FIRST_UN_COMP:
                    return FIRST_UNCOMPRESSED_PICTURE;
                case FIRST_RAW:
                    return FIRST_RAW_PICTURE;
                case SECOND_COMP:
                    return SECOND_COMPRESSED_PICTURE;
                case SECOND_UN_COMP:
                    return SECOND_UNCOMPRESSED_PICTURE;
                case SECOND_RAW:
                    return SECOND_RAW_PICTURE;
                case THIRD_COMP:
                    return THIRD_COMPRESSED_PICTURE;
                case THIRD_UN_COMP:
                    return THIRD_UNCOMPRESSED_PICTURE;
                case THIRD_RAW:
                    return THIRD_RAW_PICTURE;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * CamDevice implementation must set {@link SessionConfig.PreviewCbConfig} to make preview renderer works perfectly.
     * Each {@link SessionConfig.ImageCbConfig}'s {@link android.graphics.ImageFormat} must be set as {@link android.graphics.ImageFormat#YUV_420_888}.
     * If the sub preview callback is not required, please don't set the subPreviewCbConfig.
     */
    public static class SessionConfig {
        private final static CLog.Tag TAG = new CLog.Tag(SessionConfig.class.getSimpleName());

        public SessionConfig(SurfaceConfig surfaceConfig,
                             PreviewCbConfig previewCbConfig,
                             PicCbConfig firstPicCbConfig,
                             PicCbConfig secondPicCbConfig,
                             PicCbConfig thirdPicCbConfig,
                             ImageCbConfig thumbnailCbConfig,
                             DepthCbConfig depthCbConfig,
                             BuilderConfig builderConfig,
                             SemCameraParameter semCameraParameter,
                             SessionStateCallback sessionStateCallback)
                throws CamDeviceException {
            // ConditionChecker reports a null callback as IllegalArgumentException. It is turned
            // into the checked CamDeviceException so callers handle one exception type.
            try {
                ConditionChecker.checkNotNull(sessionStateCallback, "callback");
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "Constructor is failed : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT);
            }

            // If the main preview surface and its declared size are both set, the declared size
            // must equal the size the native surface reports. A mismatch is ILLEGAL_ARGUMENT.
            try {
                if (surfaceConfig.mainPreviewSurfaceConfig.getSurface() != null &&
                        surfaceConfig.mainPreviewSurfaceConfig.getSurfaceSize() != null &&
                        !Objects.equals(NativeUtils.getSurfaceSize(surfaceConfig.mainPreviewSurfaceConfig.getSurface()),
                                surfaceConfig.mainPreviewSurfaceConfig.getSurfaceSize())) {
                    throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT);
                }
            } catch (Exception e) {
                CLog.e(TAG, "Constructor is failed : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT);
            }

            // surfaceConfig is kept as given. The check above already required it to be non-null.
            this.surfaceConfig = surfaceConfig;

            // Null callback configs are replaced with empty placeholders. Holders that are
            // dereferenced later, as in dumpSessionConfig, are then never null; their inner
            // configs are null and fail checkValidImageCbConfig.
            if (previewCbConfig == null) {
                this.previewCbConfig = new PreviewCbConfig(null, null);
            } else {
                this.previewCbConfig = previewCbConfig;
            }

            if (firstPicCbConfig == null) {
                this.firstPicCbConfig = new PicCbConfig(null, null, null);
            } else {
                this.firstPicCbConfig = firstPicCbConfig;
            }

            if (secondPicCbConfig == null) {
                this.secondPicCbConfig = new PicCbConfig(null, null, null);
            } else {
                this.secondPicCbConfig = secondPicCbConfig;
            }

            if (thirdPicCbConfig == null) {
                this.thirdPicCbConfig = new PicCbConfig(null, null, null);
            } else {
                this.thirdPicCbConfig = thirdPicCbConfig;
            }

            // thumbnailCbConfig is stored as given and may stay null. checkValidImageCbConfig
            // accepts null, so the dump handles it.
            this.thumbnailCbConfig = thumbnailCbConfig;

            if (depthCbConfig == null) {
                this.depthCbConfig = new DepthCbConfig(null, null);
            } else {
                this.depthCbConfig = depthCbConfig;
            }
            // builderConfig may be stored as null. dumpSessionConfig dereferences it
            // unconditionally, so a null here makes dump() throw.
            this.builderConfig = builderConfig;
            this.cameraParameter = semCameraParameter;
            this.callback = sessionStateCallback;
        }

        public SessionConfig(SurfaceConfig surfaceConfig,
                             PreviewCbConfig previewCbConfig,
                             PicCbConfig firstPicCbConfig,
                             PicCbConfig secondPicCbConfig,
                             PicCbConfig thirdPicCbConfig,
                             BuilderConfig builderConfig,
                             SemCameraParameter semCameraParameter,
                             SessionStateCallback sessionStateCallback)
                throws CamDeviceException {
            // Same as the full constructor, with no thumbnail and no depth config. Depth becomes
            // an empty placeholder and the thumbnail stays null.
            this(surfaceConfig, previewCbConfig, firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig, null, null, builderConfig, semCameraParameter, sessionStateCallback);
        }

        public SessionConfig(SurfaceConfig surfaceConfig,
                             PreviewCbConfig previewCbConfig,
                             BuilderConfig builderConfig,
                             SemCameraParameter semCameraParameter,
                             SessionStateCallback sessionStateCallback)
                throws CamDeviceException {
            // Preview-only session. Every picture config becomes an empty placeholder, and the
            // same validation runs.
            this(surfaceConfig, previewCbConfig, null, null, null, null, null, builderConfig, semCameraParameter, sessionStateCallback);
        }

        /**
         * This is used to describe a surface required to handle buffer for each purpose.
         */
        public static class DefaultSurfaceConfig {
            Surface mSurface;
            Integer mStreamOption;
            String mPhysicalId;

            /**
             * Every argument may be null. Nothing is checked here.
             */
            public DefaultSurfaceConfig(Surface surface, Integer streamOption, String physicalId) {
                this.mSurface = surface;
                this.mStreamOption = streamOption;
                this.mPhysicalId = physicalId;
            }

            public String getPhysicalId() {
                return mPhysicalId;
            }

            public Integer getStreamOption() {
                return mStreamOption;
            }

            public Surface getSurface() {
                return mSurface;
            }

            @Override
            public String toString() {
                // A fixed Locale keeps number formatting in logs the same on any device locale. %d
                // prints "null" for a null option.
                return String.format(Locale.UK, "surface %s, option %d, physicalId %s", mSurface, mStreamOption, mPhysicalId);
            }
        }

        /**
         * Groups the main preview, record and extra surfaces. Only the main preview one is
         * validated by SessionConfig.
         */
        public static class SurfaceConfig {
            private final PreviewSurfaceConfig mainPreviewSurfaceConfig;
            private final DefaultSurfaceConfig recordSurfaceConfig;
            private final ExtraSurfaceConfig extraSurfaceConfig;

            public SurfaceConfig(PreviewSurfaceConfig mainPreviewSurfaceConfig,
                                 DefaultSurfaceConfig recordSurfaceConfig,
                                 ExtraSurfaceConfig extraSurfaceConfig) {
                this.mainPreviewSurfaceConfig = mainPreviewSurfaceConfig;
                this.recordSurfaceConfig = recordSurfaceConfig;
                this.extraSurfaceConfig = extraSurfaceConfig;
            }

            public PreviewSurfaceConfig getMainPreviewSurfaceConfig() {
                return mainPreviewSurfaceConfig;
            }

            public DefaultSurfaceConfig getRecordSurfaceConfig() {
                return recordSurfaceConfig;
            }

            public ExtraSurfaceConfig getExtraSurfaceConfig() {
                return extraSurfaceConfig;
            }
        }

        /**
         * This is used to describe a surface required to handle preview buffer.
         */
        public static class PreviewSurfaceConfig extends DefaultSurfaceConfig {
            private Size mSurfaceSize;
            private Class<?> mSurfaceSource;

            /**
             * surfaceSize is compared against the native surface size by the SessionConfig
             * constructor whenever both it and the surface are set.
             */
            public PreviewSurfaceConfig(Surface surface, Integer streamOption, String physicalId, Size surfaceSize, Class<?> surfaceSource) {
                super(surface, streamOption, physicalId);
                this.mSurfaceSize = surfaceSize;
                this.mSurfaceSource = surfaceSource;
            }

            public Size getSurfaceSize() {
                return mSurfaceSize;
            }

            public Class<?> getSurfaceSource() {
                return mSurfaceSource;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "surface %s, option %d, physicalId %s size %s source %s", mSurface, mStreamOption, mPhysicalId, mSurfaceSize, mSurfaceSource);
            }
        }

        /**
         * This is used to describe a surface required to handle extra buffer.
         */
        public static class ExtraSurfaceConfig extends DefaultSurfaceConfig {
            private Boolean mUseSharing;

            /**
             * useSharing is a boxed Boolean and may be null.
             */
            public ExtraSurfaceConfig(Surface surface, Integer streamOption, String physicalId, Boolean useSharing) {
                super(surface, streamOption, physicalId);
                this.mUseSharing = useSharing;
            }

            public Boolean getUseSharing() {
                return mUseSharing;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "surface %s, option %d, physicalId %s useSharing %b", mSurface, mStreamOption, mPhysicalId, mUseSharing);
            }
        }

        /**
         * This is used to describe the callback of the image reader and data of the related buffer.
         */
        public static class ImageCbConfig {
            private Integer mImageFormat;
            private Size mImageSize;
            private Integer mStreamOption;
            private String mPhysicalId;

            /**
             * @param imageFormat    format of the {@link ImageBuffer}
             * @param imageSize      size of the {@link ImageBuffer}
             * @param physicalId     physical id of bound stream
             * @param streamOption   type flag of the stream
             */
            public ImageCbConfig(Integer imageFormat, Size imageSize, Integer streamOption, String physicalId) {
                this.mImageFormat = imageFormat;
                this.mImageSize = imageSize;
                this.mStreamOption = streamOption;
                this.mPhysicalId = physicalId;
            }

            public Integer getImageFormat() {
                return mImageFormat;
            }

            public Size getImageSize() {
                return mImageSize;
            }

            public String getPhysicalId() {
                return mPhysicalId;
            }

            public Integer getStreamOption() {
                return mStreamOption;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "format %d, size %s, option %d, physicalId %s", mImageFormat, mImageSize, mStreamOption, mPhysicalId);
            }
        }

        /**
         * This is used to define the {@link ImageCbConfig} of depth buffer.
         */
        public static class DepthCbConfig {
            private final ImageCbConfig previewDepthCbConfig;
            private final ImageCbConfig pictureDepthCbConfig;

            public DepthCbConfig(ImageCbConfig previewDepthCbConfig, ImageCbConfig pictureDepthCbConfig) {
                this.previewDepthCbConfig = previewDepthCbConfig;
                this.pictureDepthCbConfig = pictureDepthCbConfig;
            }

            public ImageCbConfig getPreviewDepthCbConfig() {
                return previewDepthCbConfig;
            }

            public ImageCbConfig getPictureDepthCbConfig() {
                return pictureDepthCbConfig;
            }
        }

        /**
         * This is used to define the {@link ImageCbConfig} of preview buffers, such as main and sub.
         */
        public static class PreviewCbConfig {
            private final ImageCbConfig mainPreviewCbConfig;
            private final ImageCbConfig subPreviewCbConfig;

            public PreviewCbConfig(ImageCbConfig mainPreviewCbConfig, ImageCbConfig subPreviewCbConfig) {
                this.mainPreviewCbConfig = mainPreviewCbConfig;
                this.subPreviewCbConfig = subPreviewCbConfig;
            }

            public ImageCbConfig getMainPreviewCbConfig() {
                return mainPreviewCbConfig;
            }

            public ImageCbConfig getSubPreviewCbConfig() {
                return subPreviewCbConfig;
            }
        }

        /**
         * This is used to define the {@link ImageCbConfig} of picture buffer which format is COMP, UN_COMP, or RAW.
         */
        public static class PicCbConfig {
            private final ImageCbConfig compPicCbConfig;
            private final ImageCbConfig unCompPicCbConfig;
            private final ImageCbConfig rawPicCbConfig;

            public PicCbConfig(ImageCbConfig compPicCbConfig, ImageCbConfig unCompPicCbConfig, ImageCbConfig rawPicCbConfig) {
                this.compPicCbConfig = compPicCbConfig;
                this.unCompPicCbConfig = unCompPicCbConfig;
                this.rawPicCbConfig = rawPicCbConfig;
            }

            /**
             * Picks one of the three configs by picture format. Any value not listed is logged and
             * returns null. A configured slot that was left unset also returns null.
             */
            public ImageCbConfig getPicCbConfig(PictureDataInfo.PicFormat picFormat) {
                switch (picFormat) {
                    case COMP:
                        return compPicCbConfig;
                    case UN_COMP:
                        return unCompPicCbConfig;
                    case RAW:
                        return rawPicCbConfig;
                    default:
                        CLog.e(TAG, "getPicCbConfig - picFormat is not valid");
                        return null;
                }
            }
        }

        /**
         * This is used to define the {@link CaptureRequest.Builder} of preview, picture, and record buffer.
         */
        public static class BuilderConfig {
            /**
             * Each map is keyed by a pair of a string and a set of strings. It maps to the request
             * builder for that key.
             */
            private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> previewRequestBuilderMap, pictureRequestBuilderMap, recordRequestBuilderMap;

            public BuilderConfig(Map<Pair<String, Set<String>>, CaptureRequest.Builder> previewRequestBuilderMap, Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap, Map<Pair<String, Set<String>>, CaptureRequest.Builder> recordRequestBuilderMap) {
                this.previewRequestBuilderMap = previewRequestBuilderMap;
                this.pictureRequestBuilderMap = pictureRequestBuilderMap;
                this.recordRequestBuilderMap = recordRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPreviewRequestBuilderMap() {
                return previewRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
                return pictureRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getRecordRequestBuilderMap() {
                return recordRequestBuilderMap;
            }
        }

        public final SurfaceConfig surfaceConfig;

        public final PreviewCbConfig previewCbConfig;

        public final PicCbConfig firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig;

        public final ImageCbConfig thumbnailCbConfig;

        public final DepthCbConfig depthCbConfig;

        public final BuilderConfig builderConfig;

        public final SemCameraParameter cameraParameter;

        public final SessionStateCallback callback;

        /**
         * Logs each part of the session. Only callback configs that pass checkValidImageCbConfig
         * are printed, so empty placeholders are skipped.
         */
        static void dumpSessionConfig(SessionConfig param) {
            SurfaceConfig surfaceConfig = param.surfaceConfig;
            CLog.i(TAG, "dumpSessionConfig - mainPreviewSurfaceConfig %s", surfaceConfig.mainPreviewSurfaceConfig);
            // Record and extra surfaces are optional. They are logged only when both the config
            // and its surface are present.
            if (surfaceConfig.recordSurfaceConfig != null && surfaceConfig.recordSurfaceConfig.getSurface() != null) {
                try {
                    // Querying the native size throws if the surface's buffer queue was abandoned.
                    // Then the size is logged as unknown, and the dump goes on.
                    CLog.i(TAG, "dumpSessionConfig - recordSurfaceConfig %s size %s", surfaceConfig.recordSurfaceConfig, NativeUtils.getSurfaceSize(surfaceConfig.recordSurfaceConfig.getSurface()));
                } catch (NativeUtils.BufferQueueAbandonedException e) {
                    CLog.i(TAG, "dumpSessionConfig - recordSurfaceConfig %s size unknown", surfaceConfig.recordSurfaceConfig);
                }
            }
            if (surfaceConfig.extraSurfaceConfig != null && surfaceConfig.extraSurfaceConfig.getSurface() != null) {
                try {
                    CLog.i(TAG, "dumpSessionConfig - extraSurfaceConfig %s size %s", surfaceConfig.extraSurfaceConfig, NativeUtils.getSurfaceSize(surfaceConfig.extraSurfaceConfig.getSurface()));
                } catch (NativeUtils.BufferQueueAbandonedException e) {
                    CLog.i(TAG, "dumpSessionConfig - extraSurfaceConfig %s size unknown", surfaceConfig.extraSurfaceConfig);
                }
            }

            PreviewCbConfig previewCbConfig = param.previewCbConfig;
            if (checkValidImageCbConfig(previewCbConfig.mainPreviewCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - mainPreviewCbConfig %s", previewCbConfig.mainPreviewCbConfig);
            }
            if (checkValidImageCbConfig(previewCbConfig.subPreviewCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - subPreviewCbConfig %s", previewCbConfig.subPreviewCbConfig);
            }

            PicCbConfig firstPicCbConfig = param.firstPicCbConfig;
            if (checkValidImageCbConfig(firstPicCbConfig.compPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - first compPicCbConfig %s", firstPicCbConfig.compPicCbConfig);
            }
            if (checkValidImageCbConfig(firstPicCbConfig.unCompPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - first unCompPicCbConfig %s", firstPicCbConfig.unCompPicCbConfig);
            }
            if (checkValidImageCbConfig(firstPicCbConfig.rawPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - first rawPicCbConfig %s", firstPicCbConfig.rawPicCbConfig);
            }

            PicCbConfig secondPicCbConfig = param.secondPicCbConfig;
            if (checkValidImageCbConfig(secondPicCbConfig.compPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - second compPicCbConfig %s", secondPicCbConfig.compPicCbConfig);
            }
            if (checkValidImageCbConfig(secondPicCbConfig.unCompPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - second unCompPicCbConfig %s", secondPicCbConfig.unCompPicCbConfig);
            }
            if (checkValidImageCbConfig(secondPicCbConfig.rawPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - second rawPicCbConfig %s", secondPicCbConfig.rawPicCbConfig);
            }

            PicCbConfig thirdPicCbConfig = param.thirdPicCbConfig;
            if (checkValidImageCbConfig(thirdPicCbConfig.compPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - third compPicCbConfig %s", thirdPicCbConfig.compPicCbConfig);
            }
            if (checkValidImageCbConfig(thirdPicCbConfig.unCompPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - third unCompPicCbConfig %s", thirdPicCbConfig.unCompPicCbConfig);
            }
            if (checkValidImageCbConfig(thirdPicCbConfig.rawPicCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - third rawPicCbConfig %s", thirdPicCbConfig.rawPicCbConfig);
            }

            if (checkValidImageCbConfig(param.thumbnailCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - thumbnailCbConfig %s", param.thumbnailCbConfig);
            }

            DepthCbConfig depthCbConfig = param.depthCbConfig;
            if (checkValidImageCbConfig(depthCbConfig.previewDepthCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - previewDepthCbConfig %s", depthCbConfig.previewDepthCbConfig);
            }
            if (checkValidImageCbConfig(depthCbConfig.pictureDepthCbConfig)) {
                CLog.i(TAG, "dumpSessionConfig - pictureDepthCbConfig %s", depthCbConfig.pictureDepthCbConfig);
            }

            // These lines dereference builderConfig without a null check.
            CLog.i(TAG, "dumpSessionConfig - previewRequestBuilderMap " + param.builderConfig.previewRequestBuilderMap);
            CLog.i(TAG, "dumpSessionConfig - pictureRequestBuilderMap " + param.builderConfig.pictureRequestBuilderMap);
            CLog.i(TAG, "dumpSessionConfig - recordRequestBuilderMap " + param.builderConfig.recordRequestBuilderMap);
            CLog.i(TAG, "dumpSessionConfig - cameraParameter " + param.cameraParameter);
            CLog.i(TAG, "dumpSessionConfig - sessionStateCallback " + param.callback);
        }

        /**
         * This is used to dump the parameters of {@link SessionConfig}.
         */
        public void dump() {
            // Logging only. It changes no state.
            dumpSessionConfig(this);
        }
    }

    /**
     * Implement this class to get callback of main preview or sub preview buffer.
     */
    public interface PreviewCallback {
        /**
         * Receives a preview frame as a raw Image together with the capability of the device that
         * produced it.
         */
        void onPreviewFrame(Image image, CamCapability camCapability);
    }

    /**
     * Implement this class to get callback of preview depth buffer.
     */
    public interface PreviewDepthCallback {
        void onPreviewDepth(Image image, CamCapability camCapability);
    }

    /**
     * Implement this class to get callback of first, second, and third picture depth buffer.
     */
    public interface PictureDepthCallback {
        void onPictureDepth(ImageBuffer imageBuffer, CamCapability camCapability);
    }

    /**
     * Implement this class to get callback of first, second, and third picture buffer when calling {@link CamDevice#takePicture}.
     */
    public interface PictureCallback {
        /**
         * This is notified AF, AE trigger, and shutter related status callback
         *
         * @param exposureTimeNs Start time of exposure register value to take picture.
         */
        void onShutter(Long exposureTimeNs);

        /**
         * This is used to send {@link ImageBuffer}, {@link ExtraBundle} and {@link CamCapability} callback when an image buffer is received.
         *
         * @param imageBuffer         {@link PictureDataInfo} corresponding to the {@link CamDevice.ImageReaderHandlerType}.
         * @param extraBundle         {@link ExtraBundle} about {@link ImageBuffer}
         * @param camCapability       {@link CamCapability} about {@link ImageBuffer}
         * @param captureRequestResult pictureShot result, @see {@link TotalCaptureResult}
         */
        void onPictureTaken(ImageBuffer imageBuffer, ExtraBundle extraBundle, CamCapability camCapability, boolean captureRequestResult);

        /**
         * Notify that all picture sequence(submitCapture()) have completed
         */
        void onPictureSequenceCompleted(int sequenceId, long frameNumber);

        /**
         * Notify that taking picture may fail.
         *
         * @param captureFailure
         */
        void onError(CaptureFailure captureFailure);
    }

    /**
     * SessionStateCallback is the handler interface of {@link CamDevice}.
     */
    public interface SessionStateCallback {
        /**
         * onSurfacePrepared is called when the surface sent to {@link CamDevice#prepareSurface(Surface)} is prepared with one allocated buffer actually.
         *
         * @param surface
         */
        void onSurfacePrepared(Surface surface);

        /**
         * onConfigured is called when {@link CamDevice#createCaptureSession(SessionConfig)} is finished, successfully.
         */
        void onConfigured();

        /**
         * onConfigureFailed is called when {@link CamDevice#createCaptureSession(SessionConfig)} is finished, unsuccessfully.
         */
        void onConfigureFailed();

        /**
         * onReady is called when {@link CamDevice#closeCaptureSession()} is called, actually.
         */
        void onReady();

        /**
         * onDeviceClosed is called when the opened {@link android.hardware.camera2.CameraDevice} was closed, actually, regardless of caused by {@link CamDevice#close()}.
         */
        void onDeviceClosed();

        /**
         * onDisconnected is called when {@link android.hardware.camera2.CameraDevice} was disconnected.
         */
        void onDisconnected();
    }

    /**
     * CamDevice.StateCallback is the callback interface of this CamDevice internally.
     */
    public interface StateCallback {
        /**
         * Framework error codes are re-exported, so listeners can compare camError without
         * importing CameraDevice.
         */
        int ERROR_CODE_CAMERA_IN_USE = CameraDevice.StateCallback.ERROR_CAMERA_IN_USE;
        int ERROR_CODE_MAX_CAMERAS_IN_USE = CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE;
        int ERROR_CODE_CAMERA_DISABLED = CameraDevice.StateCallback.ERROR_CAMERA_DISABLED;
        int ERROR_CODE_CAMERA_DEVICE = CameraDevice.StateCallback.ERROR_CAMERA_DEVICE;
        int ERROR_CODE_CAMERA_SERVICE = CameraDevice.StateCallback.ERROR_CAMERA_SERVICE;
        /**
         * A code outside the framework's CameraDevice.StateCallback error constants, passed
         * through the same camError parameter.
         */
        int ERROR_CODE_VENDOR_ESD_DETECTED = 2000;

        /**
         * Called when the camera device has been opened.
         *
         * @param camDevice the related camera device
         */
        void onCameraDeviceOpened(CamDevice camDevice);

        /**
         * camError is one of the ERROR_CODE_* values above.
         */
        void onCameraDeviceError(CamDevice camDevice, int camError);

        void onCameraDeviceClosed(CamDevice camDevice);

        void onCameraDeviceDisconnected(CamDevice camDevice);
    }

    /**
     * BurstPictureCallback defines buffer callback and request status callback for burst picture.
     */
    public interface BurstPictureCallback {
        /**
         * captureRequestResult reports the capture result for the request that produced this burst
         * buffer.
         */
        void onBurstPictureTaken(ImageBuffer imageBuffer, CamCapability camCapability, boolean captureRequestResult);

        void onBurstRequestError(CaptureFailure captureFailure);

        /**
         * Applied and removed callbacks report requests by the id the framework assigned.
         */
        void onBurstRequestApplied(int requestId);

        void onBurstRequestRemoved(int requestId);
    }

    /**
     * MultiPictureCallback are handler interface of multiple picture(N picture includes first, second, third).
     */
    public interface MultiPictureCallback extends PictureDepthCallback {
        /**
         * This is notified AF, AE trigger, and shutter related status callback
         *
         * @param exposureTimeNs Start time of exposure register value to take picture.
         */
        void onShutter(Long exposureTimeNs);

        /**
         * This is used to send {@link ImageBuffer} and {@link CamCapability} callback when an image buffer is received.
         *
         * @param imageBuffer {@link PictureDataInfo} corresponding to the {@link CamDevice.ImageReaderHandlerType}.
         * @param camCapability {@link CamCapability} about {@link ImageBuffer}
         * @param captureRequestResult @see {@link TotalCaptureResult}
         * @param requestId Each request has requestId every taking picture, so it needs to check which picture is this buffer
         * @param index If sub picture(ex. unCompressed, raw) buffer request with compressed buffer request,
         * the index is incremented when requestId is same.
         */
        void onPictureTaken(ImageBuffer imageBuffer, CamCapability camCapability, boolean captureRequestResult, int requestId, int index);

        /**
         * Notify that taking picture may fail.
         */
        void onError(CaptureFailure captureFailure, int requestId, int index);

        /**
         * Notify that all picture sequence(submitCapture()) have completed
         */
        void onPictureSequenceCompleted(int sequenceId, long frameNumber);
    }

    /**
     * PreviewStateCallback define metadata result callback of preview pipeline.
     */
    public interface PreviewStateCallback {
        void onPreviewCaptureResult(TotalCaptureResult result, CamCapability camCapability);

        void onPreviewPartialCaptureResult(CaptureResult result, CamCapability camCapability);

        void onPreviewRequestError(CaptureFailure captureFailure);

        void onPreviewRequestApplied(int requestId);

        void onPreviewRequestRemoved(int requestId);
    }

    /**
     * RecordStateCallback define metadata result callback of record pipeline.
     */
    public interface RecordStateCallback {
        void onRecordCaptureResult(TotalCaptureResult result, CamCapability camCapability);

        void onRecordPartialCaptureResult(CaptureResult result, CamCapability camCapability);

        void onRecordRequestError(CaptureFailure captureFailure);

        void onRecordRequestApplied(int requestId);

        void onRecordRequestRemoved(int requestId);
    }

    /**
     * ThumbnailCallback define thumbnail buffer callback.
     */
    public interface ThumbnailCallback {
        void onThumbnailTaken(ImageBuffer imageBuffer, CamCapability camCapability);
    }

    public abstract void setMainPreviewCallback(CamDevice.PreviewCallback previewCallback);
    public abstract void setSubPreviewCallback(CamDevice.PreviewCallback subPreviewCallback);
    public abstract void setPreviewDepthCallback(CamDevice.PreviewDepthCallback previewDepthCallback);
    public abstract void setPictureDepthCallback(CamDevice.PictureDepthCallback pictureDepthCallback);
    public abstract void setPictureCallback(CamDevice.PictureCallback pictureCallback);
    public abstract void setBurstPictureCallback(BurstPictureCallback burstPictureCallback);
    public abstract void setMultiPictureCallback(MultiPictureCallback multiPictureCallback);
    public abstract void setThumbnailCallback(CamDevice.ThumbnailCallback thumbnailCallback);

    public abstract void setParameters(String packageName) throws CamDeviceException, CamAccessException;

    /**
     * Returns CAPTURE_STATE_IDLE or CAPTURE_STATE_CAPTURING.
     */
    public abstract int getCaptureState();

    public abstract void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException;

    public abstract int restartPreviewRepeating() throws CamDeviceException, CamAccessException;

    public abstract void stopRepeating() throws CamDeviceException, CamAccessException;

    public abstract CameraDevice.StateCallback getCameraDeviceStateCallback();

    public abstract void addMainPreviewSurface(Surface surface) throws CamDeviceException, CamAccessException;

    public abstract void takePicture(CamDeviceRequestOptions requests) throws CamDeviceException, CamAccessException;

    /**
     * The list holds one options entry per picture in the multi-picture sequence.
     */
    public abstract int takeMultiPicture(List<CamDeviceRequestOptions> requests) throws CamDeviceException, CamAccessException;

    public abstract int startBurstPictureRepeating(CamDeviceRequestOptions requests) throws CamDeviceException, CamAccessException;

    public abstract int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> requests) throws CamDeviceException, CamAccessException;

    public abstract int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException;

    public abstract int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException;

    /**
     * The int results of the repeating and capture calls are handed back to callers. Callbacks
     * report requests by these same ids.
     */
    public abstract int startPreviewRepeating(CamDeviceRequestCnt requestCntToNotify, PreviewStateCallback stateCallback) throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedPreviewRepeating(CamDeviceRequestCnt requestCntToNotify, PreviewStateCallback stateCallback) throws CamDeviceException, CamAccessException;

    public abstract int startRecordRepeating(CamDeviceRequestCnt requestCntToNotify, RecordStateCallback stateCallback) throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedRecordRepeating(CamDeviceRequestCnt requestCntToNotify, RecordStateCallback stateCallback) throws CamDeviceException, CamAccessException;

    /**
     * The key and the value share type T, so only a value of the key's own type can be passed.
     */
    public abstract <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamDeviceException, CamAccessException;

    public abstract void setAfTrigger(int trigger) throws CamDeviceException, CamAccessException;

    public abstract void setAePreCaptureTrigger(int trigger) throws CamDeviceException, CamAccessException;

    public abstract void setAfAndAePreCaptureTrigger(int afTrigger, int aeTrigger) throws CamDeviceException, CamAccessException;

    public abstract int applySettings() throws CamDeviceException, CamAccessException;

    public abstract SharedCamera getArCoreShareCamera();

    public abstract Session getArCoreSharedSession();

    public abstract boolean isSupportArCore();

    public abstract CamDeviceRepeatingState getRepeatingState();

    /**
     * Builds a request for the given template. The set names the streams the request targets.
     */
    public abstract CaptureRequest.Builder createRequestBuilder(int template, Set<String> streamList) throws CamDeviceException, CamAccessException;
}
