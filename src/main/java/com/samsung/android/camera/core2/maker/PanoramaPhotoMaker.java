/*
 * Runs panorama capture: each preview YUV frame goes through a one-node chain into a panorama node
 * that tracks and stitches frames, and the node's callbacks report progress, thumbnails and errors
 * to the panorama event callback. When the node delivers a stitched result, processPicture builds
 * EXIF, XMP and SEF settings and pushes the JPEG through a picture chain: Exif, then Converter
 * (writes a temp file), then XMP injector, then SEF. The chain's last output is copied to the URI
 * given to takeStitchingPicture. initializeMaker must run before capture, cancel, stop or
 * private-setting calls, since those use the nodes it creates. Node access is guarded by a preview
 * lock and a picture lock, and releaseMaker clears the nodes under those same locks.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.ExifManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.XMPInjectorNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class PanoramaPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag PANORAMA_PHOTO_TAG = new CLog.Tag(PanoramaPhotoMaker.class.getSimpleName());

    /**
     * Rate used for the stitching repeating key in setRepeatingKey, so the panorama node is fed at
     * this fraction of the preview rate rather than every frame.
     */
    private static final MakerRepeatingModeManager.FrameRate PREVIEW_CB_FRAME_RATE = MakerRepeatingModeManager.FrameRate.RATIO_4_OVER_5;
    /**
     * Passed to the panorama node as its maxFrameCount at initialization.
     */
    private static final int MAX_FRAME_COUNT = 5000;
    /**
     * Divisors for getImageScaleRate: 16:9 picture widths are divided by 256, and 4:3 widths by
     * 320.
     */
    private static final int BASE_SCALED_WIDTH_RATIO_16_9 = 256;
    private static final int BASE_SCALED_WIDTH_RATIO_4_3 = 320;

    /**
     * Created in initializeMaker and set to null in releaseMaker; capture controls, private
     * settings and the getter map all dereference it, so they need an initialized maker.
     */
    private PanoramaNodeBase mPanoramaNode;
    /**
     * Holds only mPanoramaNode and is fed by mCamDeviceMainPreviewCallback for every preview frame
     * that passes the preview lock.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private ConverterNode mConverterNode;
    private ExifManageNode mExifManageNode;
    private XMPInjectorNode mXMPInjectorNode;
    private SefNode mSefNode;

    /**
     * Written by takeStitchingPicture and read later, on another callback, by
     * mOutPortPictureCallback when the final file arrives; a second capture before that point
     * replaces it.
     */
    private Uri mResultUri;

    /**
     * Maps each readable private key ID to a getter. The lambdas read mPanoramaNode when called
     * rather than when the map is built, so they follow whichever node initializeMaker last
     * created.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mPanoramaGetPrivateSettingExecutionMap;

    public PanoramaPhotoMaker(Handler thumbnailHandler, Context context) {
        super(thumbnailHandler, context);

        // Both the preview callback and the first uncompressed picture callback use YUV_420_888,
        // the format the panorama node consumes.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        // The four keys here match getAvailableMakerPrivateKeysInternal; a key missing from the
        // map makes getPrivateSettingInternal throw.
        mPanoramaGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mPanoramaNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_MOTION_STITCHING, () -> mPanoramaNode.getMotionStitchingEnable());
            put(MakerPrivateKey.ID.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR, () -> mPanoramaNode.getHorizontalViewAngleFactor());
            put(MakerPrivateKey.ID.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR, () -> mPanoramaNode.getVerticalViewAngleFactor());
        }};

        // AE mode from public settings is ignored because createMakerRequestBuilder forces
        // CONTROL_AE_MODE_ON on the preview builders.
        mIgnoredPublicSettingList.add(MakerPublicKey.REQUEST_CONTROL_AE_MODE);

        // A frame is processed only while the preview lock's flag is enabled; otherwise it is
        // dropped both for the stitcher and for the client. The node chain sees the frame before
        // it is forwarded to mMainPreviewCallback. The unlock in finally keeps an exception in
        // either step from leaving the lock held.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mPreviewNodeChain.process(previewData);

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PANORAMA_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mMainPreviewCbOption = 34;
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        // The preview callback stream is sized from the first compressed picture size config
        // rather than the preview surface, so the stitcher works at picture resolution; the same
        // size drives the buffer sizes, scale rate and view angles below.
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mMainPreviewCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mMainPreviewCbOption,
                        null
                        ),
                null
        );
    }

    /**
     * No picture, depth or extra picture streams are configured, because the stitched JPEG comes
     * from the panorama node rather than from a still capture.
     */
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // The preview and extra surface keys are enabled only when those surfaces exist, while the
        // stitching key is always enabled at PREVIEW_CB_FRAME_RATE.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_STITCHING_MAKER, PREVIEW_CB_FRAME_RATE, true);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
    }

    @Override
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            // Forwarder buffers are sized for padded NV21 at the same size as the preview callback
            // stream; an IllegalArgumentException is rethrown as InvalidOperationException so
            // callers see one failure type.
            prepareBufferCallbackForwarder(
                    mMainPreviewCallback,
                    mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()),
                    2,
                    0
            );
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    /**
     * Requires a non-null URI and a CONNECTED session. Under the picture lock it applies settings,
     * records the URI, starts capture on the panorama node and points the converter at a temp
     * file. A StorageNotEnoughException is reported through the panorama error callback instead of
     * being thrown, and the method then returns sequenceId as last assigned: -1 if applySettings
     * did not return. A CamDeviceException is rethrown as InvalidOperationException.
     */
    @Override
    public synchronized int takeStitchingPicture(Uri resultPath) throws CamAccessException {
        CLog.v(PANORAMA_PHOTO_TAG, "takeStitchingPicture");

        int sequenceId = -1;

        ConditionChecker.checkNotNull(resultPath, "resultUri");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPictureProcessLock.lock();
        try {
            sequenceId = mCamDevice.applySettings();
            mResultUri = resultPath;
            mPanoramaNode.startCapture();

            // Every capture converts into this same file in the app files directory;
            // mOutPortPictureCallback later copies it to mResultUri.
            File tempJpeg = new File(mContext.getFilesDir(), "panorama_temp.jpg");
            mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(tempJpeg, null));
        } catch (StorageNotEnoughException e) {
            postErrorCallback(4);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeStitchingPicture fail", e);
        } finally {
            mPictureProcessLock.unlock();
        }

        return sequenceId;
    }

    /**
     * Aborts capture on the panorama node, while stopTakePicture ends it; both only need a
     * CONNECTED session and delegate entirely to the node.
     */
    @Override
    public synchronized void cancelTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "cancelTakePicture");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPanoramaNode.cancelCapture();
    }

    @Override
    public synchronized void stopTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "stopTakePicture");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPanoramaNode.stopCapture();
    }

    /**
     * Called from mPanoramaNodeCallback when the node finishes stitching. If the picture lock's
     * flag is disabled, it posts error -1 and nothing is processed. Otherwise it sets up each
     * picture node and then injects the JPEG into the Exif node, which drives the rest of the
     * chain.
     */
    private void processPicture(PanoramaNodeBase.PanoramaCaptureResult panoramaCaptureResult) {
        if (mPictureProcessLock.lockIfFlagEnabled()) {
            try {
                TotalCaptureResult latestCaptureResult;
                try {
                    // Waits at most 3 seconds for a repeating capture result to base the metadata
                    // on; on timeout it posts -1 and returns, and the finally block still releases
                    // the lock.
                    latestCaptureResult = mLatestRepeatingCaptureResult.get(3L, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
                    postErrorCallback(-1);
                    return;
                }

                // Orientation comes from the stitch result rather than the device, since the
                // panorama node computed it for the stitched image.
                JpegUtils.ExternalJpegMetadata externalJpegMeta = new JpegUtils.ExternalJpegMetadata();
                externalJpegMeta.extOrientation = panoramaCaptureResult.jpegOrientation;
                externalJpegMeta.shotType = 1;

                final ExifManageNode.ExifConfiguration exifConfiguration = new ExifManageNode.ExifConfiguration();
                exifConfiguration.writeType = 100;
                // Metadata is derived from an ImageInfo with the stitched JPEG size and the latest
                // repeating result, plus the camera's AE compensation step and available
                // apertures.
                exifConfiguration.jpegMetadata = JpegUtils.loadJpegMetadata(
                        new ImageInfo(
                                panoramaCaptureResult.jpegSize,
                                ImageFormat.JPEG,
                                0,
                                latestCaptureResult,
                                ImageInfo.StrideInfo.EMPTY_STRIDE_INFO
                        ),
                        new JpegUtils.CamCapability(
                                mCamDevice.getCamCapability().getControlAeCompensationStep(),
                                mCamDevice.getCamCapability().getLensInfoAvailableApertures()
                        ),
                        externalJpegMeta,
                        false
                );

                mExifManageNode.setExifConfiguration(exifConfiguration);

                // XMP data is written only when the result has a cropped size, with isVertical
                // mapped to 1 or 0. Both branches set activation, so each picture decides it from
                // its own result.
                if (panoramaCaptureResult.croppedSize != null) {
                    final XMPInjectorNode.XMPConfiguration xmpConfiguration =
                            new XMPInjectorNode.XMPConfiguration(
                                    panoramaCaptureResult.croppedSize,
                                    panoramaCaptureResult.fullSize,
                                    panoramaCaptureResult.isVertical ? 1 : 0
                            );

                    mXMPInjectorNode.setXMPConfiguration(xmpConfiguration);
                    mXMPInjectorNode.setActivate(true);
                } else {
                    mXMPInjectorNode.setActivate(false);
                }

                // A null tempMp4 passes a null path into the SEF motion process, together with the
                // result's sefInfo.
                mSefNode.setSefProcess(SefNode.createMotionSefProcess(
                        1,
                        panoramaCaptureResult.tempMp4 != null ? panoramaCaptureResult.tempMp4.getAbsolutePath() : null,
                        panoramaCaptureResult.sefInfo
                ));

                // Setting the Exif input starts the chain linked in initializeMaker; the final
                // file reaches mOutPortPictureCallback from the SEF node.
                Node.set(
                        mExifManageNode.INPUTPORT_PICTURE,
                        ImageBuffer.wrap(
                                panoramaCaptureResult.jpegData,
                                new ImageInfo(
                                        panoramaCaptureResult.jpegSize,
                                        ImageFormat.JPEG,
                                        0,
                                        latestCaptureResult,
                                        ImageInfo.StrideInfo.EMPTY_STRIDE_INFO
                                )
                        ),
                        ExtraBundle.obtain()
                );
            } finally {
                mPictureProcessLock.unlock();
            }
        } else {
            // Reached when the picture lock's flag is off; the result is dropped and the client is
            // told through error -1.
            CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(-1);
        }
    }

    /**
     * Does nothing when no panorama event callback is set, so errors are silently lost in that
     * case.
     */
    private void postErrorCallback(int error) {
        Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onError(error, mCamDevice));
    }

    /**
     * Divides the picture width by a base width chosen by aspect ratio. For example, 4:3 at 1280
     * wide gives 1280 / 320 = 4, and 16:9 at 1024 wide gives 1024 / 256 = 4. Integer division
     * truncates, so widths below the base give 0.
     */
    private int getImageScaleRate() {
        float ratio = ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize());
        if (ImageUtils.compareRatio(ratio, 1.3333334F)) {
            return mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_4_3;
        } else {
            return mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_16_9;
        }
    }

    /**
     * Derives how many frames span 360 degrees with a 1.5 margin from the lens view angles for the
     * picture ratio. For example, 60 degrees horizontal gives (int)(360 / 60 * 1.5) = 9, and 45
     * degrees vertical gives (int)(8 * 1.5) = 12. Non-positive angles yield 0x0, which
     * initializeMaker rejects.
     */
    private Size getMaxImageRate() {
        CamCapability sensorManager = mCamDevice.getCamCapability();
        float pictureRatio = (float) mFirstCompPicCbImgSizeConfig.getSize().getWidth() /
                mFirstCompPicCbImgSizeConfig.getSize().getHeight();

        SizeF viewAngle = new SizeF(
                sensorManager.getSamsungLensInfoHorizontalViewAngle(pictureRatio),
                sensorManager.getSamsungLensInfoVerticalViewAngle(pictureRatio)
        );

        Size maxImageRate;
        if (viewAngle.getWidth() > 0 && viewAngle.getHeight() > 0) {
            maxImageRate = new Size(
                    (int) (360f / viewAngle.getWidth() * 1.5f),
                    (int) (360f / viewAngle.getHeight() * 1.5f)
            );
        } else {
            maxImageRate = new Size(0, 0);
        }

        CLog.v(PANORAMA_PHOTO_TAG,
                "horizontal max rate: %d, vertical max rate: %d",
                maxImageRate.getWidth(),
                maxImageRate.getHeight());

        return maxImageRate;
    }

    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) throws CamAccessException {
        // The callback is always wrapped, using the given handler or mEventHandler. While
        // CONNECTED it prepares buffers and applies the repeating key at once, returning that
        // call's result. Otherwise it only records the key state and returns -1, so the key takes
        // effect when the session starts. A null callback disables the key.
        CLog.v(PANORAMA_PHOTO_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(callback)));

        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(callback, Optional.ofNullable(handler).orElse(mEventHandler))
        );

        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(
                        mMainPreviewCallback,
                        mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()),
                        2,
                        0
                );
            } catch (IllegalArgumentException e) {
                CLog.e(PANORAMA_PHOTO_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }

            return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, callback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, callback != null);

            return -1;
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Both builder maps use the still-capture template; only the preview builders get AE mode
        // ON, the counterpart of ignoring public AE mode. With no device it only logs, leaving the
        // maps untouched.
        if (mCamDevice != null) {
            createRequestBuilder(
                    mCamDevice,
                    mPreviewRequestBuilderMap,
                    CameraDevice.TEMPLATE_STILL_CAPTURE,
                    null
            );

            SemCaptureRequest.set(
                    mPreviewRequestBuilderMap,
                    mCamDevice.getId(),
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                    );

            createRequestBuilder(
                    mCamDevice,
                    mPictureRequestBuilderMap,
                    CameraDevice.TEMPLATE_STILL_CAPTURE,
                    null
            );
        } else {
            CLog.e(PANORAMA_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[] {
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_MOTION_STITCHING,
                MakerPrivateKey.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR,
                MakerPrivateKey.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // An unknown key makes requireNonNull throw, and so does any getter failure, including a
        // NullPointerException when mPanoramaNode has not been created; all of these become the
        // same UnsupportedOperationException, without the cause attached.
        @SuppressWarnings("unchecked")
        T settingValue = null;

        try {
            settingValue = (T) Objects.requireNonNull(mPanoramaGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(
                    String.format(Locale.UK, "privateKey: %s is not supported in %s",
                            privateKey.toString(), this.getClass().getSimpleName()
                    )
            );
        }

        return settingValue;
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Values are cast to the key's expected type, so a mismatched value throws
        // ClassCastException, which is not converted. Each handled key returns -1, and unknown
        // keys throw UnsupportedOperationException.
        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                mPanoramaNode.setDeviceOrientation((Integer) value);
                break;

            case ENABLE_MOTION_STITCHING:
                mPanoramaNode.setMotionStitchingEnable((Boolean) value);
                break;

            case PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR:
            case PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR:
                break;

            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                privateKey.toString(), this.getClass().getSimpleName()
                        )
                );
        }

        return -1;
    }

    /**
     * Validates the inputs derived from the picture size first, so a bad size fails before any
     * node is built. It then creates the panorama node and preview chain under the preview lock,
     * and the four picture nodes and their links under the picture lock.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker E");

        CamCapability camCapability = mCamDevice.getCamCapability();
        int sensorOrientation = camCapability.getSensorOrientation();
        int lensFacing = camCapability.getLensFacing();

        Size maxImageRate = getMaxImageRate();
        // A zero rate means a view angle was not positive, so the panorama node cannot be
        // configured.
        if (maxImageRate.getWidth() <= 0 || maxImageRate.getHeight() <= 0) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "initializeMaker is failed - get invalid max imageRate with pictureSize %s",
                    mFirstCompPicCbImgSizeConfig.getSize()));
        }

        int imageScaleRate = getImageScaleRate();

        Size jpegThumbSize;
        List<Size> thumbnailList = camCapability.getJpegAvailableThumbnailSizes();
        // The thumbnail must share the picture's aspect ratio; a null result or a zero dimension
        // aborts initialization.
        jpegThumbSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(), thumbnailList);

        if (jpegThumbSize == null || jpegThumbSize.getWidth() < 1 || jpegThumbSize.getHeight() < 1) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "initializeMaker is failed - can't find thumbnailSize which corresponds with pictureSize %s",
                    mFirstCompPicCbImgSizeConfig.getSize()));
        }

        final PanoramaNodeBase.PanoramaInitParam panoramaInitParam = new PanoramaNodeBase.PanoramaInitParam();
        panoramaInitParam.context = mContext;
        panoramaInitParam.maxHorizontalRate = maxImageRate.getWidth();
        panoramaInitParam.maxVerticalRate = maxImageRate.getHeight();
        panoramaInitParam.scaleRate = imageScaleRate;
        panoramaInitParam.cameraOrientation = sensorOrientation;
        panoramaInitParam.lensFacing = lensFacing;
        panoramaInitParam.maxFrameCount = MAX_FRAME_COUNT;
        panoramaInitParam.verticalViewAngle =
                camCapability.getSamsungLensInfoVerticalViewAngle(ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        panoramaInitParam.horizontalViewAngle =
                camCapability.getSamsungLensInfoHorizontalViewAngle(ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        panoramaInitParam.previewSize = mFirstCompPicCbImgSizeConfig.getSize();
        panoramaInitParam.thumbnailSize = jpegThumbSize;
        panoramaInitParam.cacheDir = mContext.getFilesDir();

        // Holding the preview lock while swapping the node keeps mCamDeviceMainPreviewCallback
        // from running the chain with a half-built node.
        mPreviewProcessLock.lock();
        try {
            mPanoramaNode = NodeFactory.create(PanoramaNodeBase.class, panoramaInitParam, mPanoramaNodeCallback);
            // The panorama node is initialized before being added, so the chain never holds an
            // uninitialized node.
            mPanoramaNode.initialize(true);

            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW){});
            mPreviewNodeChain.addNode(mPanoramaNode, PanoramaNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            mExifManageNode = new ExifManageNode(mExifManageNodeCallback);
            mExifManageNode.initialize(true);

            mConverterNode = new ConverterNode(mConverterNodeCallback);
            mConverterNode.initialize(true);
            // The converter reads picture buffers and writes picture files; its target file is
            // chosen per capture in takeStitchingPicture.
            mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

            mXMPInjectorNode = new XMPInjectorNode(mXMPInjectorNodeCallback);
            mXMPInjectorNode.initialize(true);

            mSefNode = new SefNode(mSefNodeCallback);
            mSefNode.initialize(true);

            // Links Exif to Converter to XMP injector to SEF; only the SEF output has a data
            // callback, so the client sees just the finished file.
            Node.connectPort(mExifManageNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
            Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE, mXMPInjectorNode.INPUTPORT_PICTURE_FILE);
            Node.connectPort(mXMPInjectorNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
            Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Each node is released and set to null under the lock that guards it, and the null checks let
     * this run after a partial initialization or twice in a row.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            if (mPanoramaNode != null) {
                mPanoramaNode.release();
                mPanoramaNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            if (mExifManageNode != null) {
                mExifManageNode.release();
                mExifManageNode = null;
            }

            if (mConverterNode != null) {
                mConverterNode.release();
                mConverterNode = null;
            }

            if (mXMPInjectorNode != null) {
                mXMPInjectorNode.release();
                mXMPInjectorNode = null;
            }

            if (mSefNode != null) {
                mSefNode.release();
                mSefNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PANORAMA;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PANORAMA_PHOTO_TAG;
    }

    /**
     * Each picture node error is reported as -1, with no detail about which node failed.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    private final ExifManageNode.NodeCallback mExifManageNodeCallback = new ExifManageNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Forwards panorama node events to the panorama event callback, adding mCamDevice; stitch
     * results go to processPicture and thumbnails to the thumbnail callback.
     */
    private final PanoramaNodeBase.NodeCallback mPanoramaNodeCallback = new PanoramaNodeBase.NodeCallback() {
        @Override
        public void onPanoramaCaptureResult(PanoramaNodeBase.PanoramaCaptureResult result) {
            processPicture(result);
        }

        @Override
        public void onPanoramaLivePreviewData(byte[] jpegData) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onLivePreviewData(jpegData, mCamDevice));
        }

        @Override
        public void onPanoramaUIImageData(byte[] rgbaData) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onUIImageData(rgbaData, mCamDevice));
        }

        @Override
        public void onPanoramaThumbnailData(DirectBuffer data, Size size) {
            // Wraps the node's thumbnail buffer as YUV_420_888 with strides equal to its width and
            // height, and no capture result.
            ImageInfo imageInfo = new ImageInfo(
                    size, ImageFormat.YUV_420_888, 0, null, new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight())
            );

            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    PANORAMA_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(data, imageInfo),
                    mCamDevice
            );
        }

        @Override
        public void onPanoramaError(int error) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onError(error, mCamDevice));
        }

        @Override
        public void onPanoramaNotify(int event) {
            // Only events 0, 1 and 2 are mapped to callbacks; any other event is ignored.
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> {
                switch (event) {
                    case 0:
                        it.onCaptured(mCamDevice);
                        break;
                    case 1:
                        it.onCapturedMaxFrames(mCamDevice);
                        break;
                    case 2:
                        it.onMoveSlowly(mCamDevice);
                        break;
                }
            });
        }

        @Override
        public void onPanoramaDirectionChanged(int direction) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onDirectionChanged(direction, mCamDevice));
        }

        @Override
        public void onPanoramaRectChanged(Point uiResolution) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> it.onRectChanged(uiResolution.x, uiResolution.y, mCamDevice));
        }

        // Example: node progress 50 gives (int)(0.5 * 95) = (int)47.5 = 47, so stitching can only
        // reach 95.
        @Override
        public void onPanoramaProgressStitching(int progress) {
            // Stitching is scaled to 95; 100 is reported once the result file has been saved
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(
                    it -> it.onProgressStitching(
                            (int)(((float) progress / 100f) * 95f),
                            mCamDevice
                    )
            );
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    private final XMPInjectorNode.NodeCallback mXMPInjectorNodeCallback = new XMPInjectorNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * The whole step runs only when a panorama event callback is set, including copying the temp
     * file to mResultUri. It reports 100, saves the file, then reports the result URI, in that
     * order.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback = (data, extra) -> {
        Optional.ofNullable(mPanoramaEventCallback).ifPresent(it -> {
            it.onProgressStitching(100, mCamDevice);

            FileUtils.saveFromFileToUri(mContext, data.toPath(), mResultUri);

            it.onCaptureResult(mResultUri, mCamDevice);
        });
    };
}
