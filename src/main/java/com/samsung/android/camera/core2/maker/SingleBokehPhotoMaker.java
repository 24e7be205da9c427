/*
 * Runs single-camera bokeh photo capture. Preview frames pass through a bokeh node chain and a
 * background palm-detection chain. Captured YUV pictures go through pre-JPEG, bokeh and
 * result-JPEG nodes, and results whose bundle marks preview bokeh state 0 take an extra round trip
 * through a temporary SEF file. Node callbacks keep the latest preview bokeh state, focused rects,
 * faces and landmarks; the three capture entry points copy these into capture fields, which the
 * picture callbacks later attach to the picture's bundle or processing sequence. Repeating preview
 * results feed light, scene, AF-region and face data into the bokeh node. Private settings are
 * read through a map of getters and written through a switch, and releaseMaker tears down what
 * initializeMaker builds, taking the same two locks in the same order.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adds bokeh-specific nodes and callbacks to the processing photo maker base. The instance
 * initializer blocks at the end assign the base class's camera device callback fields.
 */
class SingleBokehPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag SINGLE_BOKEH_PHOTO_TAG = new CLog.Tag(SingleBokehPhotoMaker.class.getSimpleName());

    /**
     * Does the bokeh work on both paths: it is the only node added to mPreviewNodeChain, and in
     * the picture path it sits between mPreJpegNode and mResultJpegNode. It is null until
     * initializeMaker creates it and again after releaseMaker, which is why onPreviewResult checks
     * it before each use.
     */
    private SingleBokehNodeBase mSingleBokehNode;
    /**
     * Carries preview Images through mSingleBokehNode; its output is what producePreviewFrame
     * receives in the main preview callback.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * Palm detector that only the background preview chain feeds; palm rects come back through
     * mPalmNodeCallback, and private settings read and write its mode, interval and orientation.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Runs the background preview chain that holds mDmcPalmNode on each preview frame before the
     * foreground chain processes it.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSingleBokehBgNodeChainExecutor;

    /**
     * Temporary file in the app files directory that mBufferToFileConverterNode writes each JPEG
     * into before mSefNode works on it; the same file is reused for every capture until
     * releaseMaker deletes it.
     */
    private ImageFile mTempSef;
    private SefNode mSefNode;
    private JpegNodeBase mPreJpegNode;
    private JpegNodeBase mResultJpegNode;
    private ConverterNode mBufferToFileConverterNode;
    private ConverterNode mFileToBufferConverterNode;

    /**
     * Bokeh state copied from mLatestPreviewBokehState when a capture starts. It is volatile
     * because the picture callbacks read it on the thread that delivers the picture. A value of 0
     * selects the pre-JPEG path and adds the crop and keep-origin markers.
     */
    private volatile int mCaptureBokehState;
    /**
     * Landmark snapshots taken at capture time from mLatestLandmarkX and mLatestLandmarkY; they
     * are attached to the picture only when both are non-null.
     */
    private int[][] mLandmarkX;
    private int[][] mLandmarkY;
    /**
     * Focused rects from the previous bokeh info report, compared element by element with the next
     * report to suppress repeated events.
     */
    private Rect[] mLatestFocusedRects;
    private Face[] mLatestPreviewFaces;
    private int[][] mLatestLandmarkX;
    private int[][] mLatestLandmarkY;
    /**
     * Starts at -1, so the first report with any other state counts as a change. It is volatile
     * because the bokeh node callback writes it and the capture methods read it.
     */
    private volatile int mLatestPreviewBokehState = -1;
    /**
     * Face snapshot taken at capture time from mLatestPreviewFaces, which the software face
     * detection callback keeps current.
     */
    private Face[] mPreviewFaces;
    /**
     * Size of the compressed picture type chosen when the capture began; mOutPortPictureCallback
     * stamps it on the final JPEG, reading it at delivery time.
     */
    private Size mResultCaptureSize;

    /**
     * Built with double-brace initialization, so each lambda captures this and reads
     * mSingleBokehNode or mDmcPalmNode when it is called, not when the map is built. When the map
     * is filled during construction those fields are still null. A call before initializeMaker
     * therefore throws, and getPrivateSettingInternal turns that into
     * UnsupportedOperationException. The keys match the twelve this class adds in
     * getAvailableMakerPrivateKeysInternal.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mSingleBokehGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mSingleBokehNode.getEyeEnlargementLevel());
            put(MakerPrivateKey.ID.BEAUTY_FACE_COLOR_LEVEL, () -> mSingleBokehNode.getFaceColorLevel());
            put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mSingleBokehNode.getBokehFaceRetouchLevel());
            put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mSingleBokehNode.getSlimFaceLevel());
            put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE, () -> mSingleBokehNode.getSelfieToneMode());
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mSingleBokehNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mSingleBokehNode.getFaceDetectionEnable());
            put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
            put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
            put(MakerPrivateKey.ID.SET_SENSOR_LANDSCAPE, () -> mSingleBokehNode.getSensorCameraLandscape());
            put(MakerPrivateKey.ID.SINGLE_BOKEH_SPECIAL_EFFECT_INFO, () -> mSingleBokehNode.getSpecialEffectType());
        }
    };

    /**
     * Both converter nodes share this callback, so a failure on either side of the SEF file round
     * trip reports a picture error with reason 0.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Receives each finished JPEG from mResultJpegNode and decides whether it still needs the SEF
     * file round trip or can go straight to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortJpegCallback = (fileBuffer, bundle) -> {
        CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + fileBuffer);

        // Objects.equals against a boxed 0 is false both for another state and for a bundle
        // without the key, so only pictures marked with preview status 0 go to the converter;
        // everything else is delivered here.
        if (Objects.equals(bundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS), Integer.valueOf(0))) {
            Node.set(mBufferToFileConverterNode.INPUTPORT_PICTURE, fileBuffer, bundle);  // then to mSefNode
        } else {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, fileBuffer, bundle, mCamDevice);
        }
    };

    /**
     * End of the SEF path: mFileToBufferConverterNode reads mTempSef back into a buffer after
     * mSefNode has processed it.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback = (pictureData, bundle) -> {  // from mFileToBufferConverterNode
        CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + pictureData);
        // Overwrites the format and size in the buffer's ImageInfo, so the caller sees a JPEG at
        // mResultCaptureSize, the size chosen by the most recent capture call.
        pictureData.getImageInfo().setFormat(ImageFormat.JPEG);
        pictureData.getImageInfo().setSize(mResultCaptureSize);

        CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, pictureData, bundle, mCamDevice);
    };


    /**
     * Forwards palm rects from mDmcPalmNode to the palm event callback, if one is set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // Reads mCamDevice once into a local, so the null check and the callback see the same
            // device even if the field changes meanwhile.
            final CamDevice camDevice = mCamDevice;

            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    /**
     * Only errors from the pre-JPEG stage are reported; its progress and thumbnail are dropped, so
     * the caller gets progress and the thumbnail only from mResultJpegNode.
     */
    private final JpegNodeBase.NodeCallback mPreJpegNodeCallback = new JpegNodeBase.NodeCallback() {

        @Override
        public void onError(int reason) {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // NOP
        }

        @Override
        public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
            // NOP
        }
    };

    /**
     * Reports result-JPEG errors, progress and the thumbnail to the caller.
     */
    private final JpegNodeBase.NodeCallback mResultJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int reason) {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress into the last tenth of the overall range using integer
            // division: 0 becomes 90, 45 becomes 94, and 100 becomes 100.
            CallbackHelper.PictureCallbackHelper.onProgress(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
            // Wraps the encoder's thumbnail buffer in an ImageBuffer. The ImageInfo takes the
            // given size and format, 0L and null for two more fields, and stride info built only
            // from the thumbnail's width and height.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SINGLE_BOKEH_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(directBuffer,
                            new ImageInfo(
                                    size,
                                    format,
                                    0L,
                                    null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight())
                            )), mCamDevice);
        }
    };

    /**
     * Reports any SEF processing failure as a picture error with reason 0.
     */
    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0,
                    mCamDevice);
        }
    };

    /**
     * Receives events from mSingleBokehNode: errors, bokeh state changes, preview landmarks, SEF
     * data and software face results. Its latest-value fields feed the next capture.
     */
    private final SingleBokehNodeBase.NodeCallback mSingleBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            // Codes 1 and 3 end the picture with a generic error, code 2 goes to the bokeh event
            // callback with the code unchanged, and any other code is ignored.
            switch (error) {
                case 1:
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    break;
                case 2:
                    // Local copies of the callback and the device, so both null checks and the
                    // call see the same objects.
                    final MakerInterface.SingleBokehEventCallback callback = mSingleBokehEventCallback;
                    final CamDevice camDevice = mCamDevice;

                    if (callback != null && camDevice != null) {
                        callback.onError(error, camDevice);
                    }
                    break;
                case 3:
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    break;
            }
        }

        // The bokeh event callback fires only when the state or the focused rects differ from the
        // last report. The latest fields are updated afterwards whether or not a callback or
        // device is present.
        @Override
        public void onSingleBokehInfoChanged(int bokehState, Rect[] bokehFocusedRects) {
            Optional.ofNullable(mSingleBokehEventCallback)
                    .ifPresent(callback -> {
                        final CamDevice camDevice = mCamDevice;

                        if (camDevice != null) {
                            // Objects.equals compares the boxed ints by value and Arrays.equals
                            // compares rects element by element. For example, a repeat of state 1
                            // with equal rects is skipped, while state 1 followed by state 2 fires
                            // and is logged.
                            if (!Objects.equals(mLatestPreviewBokehState, bokehState) ||
                                    !Arrays.equals(mLatestFocusedRects, bokehFocusedRects)) {
                                callback.onSingleBokehInfoChanged(bokehState, bokehFocusedRects, camDevice);

                                if (!Objects.equals(mLatestPreviewBokehState, bokehState)) {
                                    CLog.i(SINGLE_BOKEH_PHOTO_TAG, "onSingleBokehInfoChanged %d, camDevice %s", bokehState, camDevice);
                                }
                            }
                        }
                    });

            // Stored after the comparison, so the next report is checked against this one;
            // takePicture and the other capture methods copy the state from here.
            mLatestFocusedRects = bokehFocusedRects;
            mLatestPreviewBokehState = bokehState;
        }

        @Override
        public void onPreviewLandmark(int[][] previewLandmarkX, int[][] previewLandmarkY) {
            // Only stored here; the capture methods copy these arrays into mLandmarkX and
            // mLandmarkY.
            mLatestLandmarkX = previewLandmarkX;
            mLatestLandmarkY = previewLandmarkY;
        }

        @Override
        public void onSefData(List<byte[]> sefData) {
            // Replaces the SefNode's process with a bokeh special one built from the node's data,
            // which applies to the next file that passes through mSefNode.
            mSefNode.setSefProcess(SefNode.createBokehSpecialSefProcess(4, sefData));
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Stored before the device check, so the face snapshot taken at capture time stays
            // current even while mCamDevice is null.
            mLatestPreviewFaces = faces;

            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback)
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }
    };

    /**
     * Sets the image formats the base class uses for preview and picture streams: YUV for preview,
     * thumbnails and every uncompressed picture type, and JPEG for every compressed picture type.
     */
    public SingleBokehPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        // Preview frames are instead pushed by the maker itself through producePreviewFrame in the
        // main preview callback.
        mPreviewUpdateByHal = false;
    }

    /**
     * Prepares the bokeh node for a processing capture and then lets the base class issue it.
     */
    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        // The preview bokeh state, faces and landmarks are copied before the wait below, so they
        // reflect the preview at the moment of the call.
        mCaptureBokehState = mLatestPreviewBokehState;
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;
        CaptureResult currentRepeatingResult;
        try {
            // Waits at most three seconds for the latest repeating result, which supplies the flip
            // mode.
            currentRepeatingResult = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            // On timeout the picture callback gets an error with reason 0, and the base class is
            // never asked to capture.
            return;
        }
        // A missing flip mode counts as 0. Any set bit in the low two bits marks save-as-flip: 1,
        // 2 and 3 give true, while 0 and 4 give false.
        int flipMode = (int) Optional.ofNullable(SemCaptureResult.get(currentRepeatingResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
        mSingleBokehNode.setSaveAsFlipProperty((flipMode & 3) != 0);

        // Picks the compressed size config matching the current compressed picture type: THIRD
        // uses the third config, SECOND the second, and any other type the first.
        mResultCaptureSize =
                (Objects.equals(PictureDataInfo.PicType.THIRD, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                        mThirdCompPicCbImgSizeConfig.getSize() :
                        (Objects.equals(PictureDataInfo.PicType.SECOND, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                                mSecondCompPicCbImgSizeConfig.getSize() : mFirstCompPicCbImgSizeConfig.getSize())
                );
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takeProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        // Called before the capture is issued, so the node already knows the result size and bokeh
        // state when frames from this capture reach it.
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        super.takeProcessingPicture(dynamicShotInfo);
    }

    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File sourceFile) throws CamAccessException {
        mCaptureBokehState = mLatestPreviewBokehState;
        mResultCaptureSize =
                (Objects.equals(PictureDataInfo.PicType.THIRD, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                        mThirdCompPicCbImgSizeConfig.getSize() :
                        (Objects.equals(PictureDataInfo.PicType.SECOND, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                                mSecondCompPicCbImgSizeConfig.getSize() : mFirstCompPicCbImgSizeConfig.getSize())
                );
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePostProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        super.takePostProcessingPicture(dynamicShotInfo, sourceFile);
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Fails before anything is captured unless the device session is in the CONNECTED state.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Prefers the running physical id and otherwise uses the camera id from the capabilities;
        // either string must parse as an int, or Integer.parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        CaptureResult currentRepeatingResult;
        try {
            // Same three-second wait as in takeProcessingPicture; a timeout reports reason 0 and
            // returns without capturing.
            currentRepeatingResult = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            return;
        }

        int flipMode = (int) Optional.ofNullable(SemCaptureResult.get(currentRepeatingResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
        mSingleBokehNode.setSaveAsFlipProperty((flipMode & 3) != 0);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();

        // The dynamic shot hint, extra info and physical id are only put into the request when the
        // capability reports the feature; the device info needs its own second capability.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview target joins the capture request is derived from the dynamic
            // shot extra info.
            requestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        // Requests the uncompressed picture type, so the picture callback receives YUV for the
        // bokeh and JPEG nodes to encode.
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);


        // Unlike takeProcessingPicture, this snapshot is taken after the timeout wait and option
        // building, so a state change during the wait is included.
        mCaptureBokehState = mLatestPreviewBokehState;

        mResultCaptureSize =
                (Objects.equals(PictureDataInfo.PicType.THIRD, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                        mThirdCompPicCbImgSizeConfig.getSize() :
                        (Objects.equals(PictureDataInfo.PicType.SECOND, getPicType(PictureDataInfo.PicFormat.COMP)) ?
                                mSecondCompPicCbImgSizeConfig.getSize() : mFirstCompPicCbImgSizeConfig.getSize())
                );
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        // Must precede mCamDevice.takePicture for the same reason as in takeProcessingPicture.
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        try {
            mCamDevice.takePicture(requestOptionsBuilder.build());

        } catch (CamDeviceException e) {
            // Wraps the device failure, so callers get the unchecked InvalidOperationException
            // instead of CamDeviceException.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
        if (lightCondition != null && mSingleBokehNode != null) {
            // A light condition of 16 or more sets the LLS property: 15 gives false, and 16 or 20
            // gives true.
            mSingleBokehNode.setLLSProperty(16 <= lightCondition);
        }

        Integer sceneBrightness = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
        if (sceneBrightness != null && mSingleBokehNode != null) {
            mSingleBokehNode.setSceneBvProperty(sceneBrightness);
        }
        
        /** Update AF Rect information, Face rectangle information to SingleBokehNode **/
        Integer sensorStreamType = null;
        // The sensor stream type is read only when sensor crop is supported; otherwise null is
        // passed to the active array lookup.
        if (camCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
        // The crop region and active array size are shared by the AF region and face updates
        // below, which map both into the same coordinates.
        Rect arraySize = camCapability.getSensorInfoActiveArraySize(sensorStreamType);

        MeteringRectangle[] afRegion = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);
        if(afRegion != null && mSingleBokehNode != null) {
            mSingleBokehNode.setAfRegion(afRegion, cropRegion, arraySize);
        }
        Face[] hwFaces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        if (hwFaces != null && mSingleBokehNode != null) {
            mSingleBokehNode.setPreviewHwFaceInfo(hwFaces, arraySize, cropRegion);
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();

            MakerPrivateKey[] privateKeys = {
                    MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SET_SENSOR_LANDSCAPE,
                    MakerPrivateKey.SINGLE_BOKEH_SPECIAL_EFFECT_INFO
            };
            // Parent keys come first and this class's twelve follow. With five parent keys, for
            // example, the array holds 17 entries and this class's keys fill indices 5 to 16.
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];

            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected int getDsExtraInfo(CaptureResult result) {
        int extraInfo = super.getDsExtraInfo(result);
        // Bitwise OR leaves other bits unchanged: a parent value of 0x1 becomes 0x20001, and a
        // value already holding 0x20000 stays the same.
        extraInfo |= 0x20000;
        return extraInfo;
    }


    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            // For a key missing from the map, getOrDefault returns null and calling it throws,
            // which the catch below turns into the unsupported-key exception.
            return (T) mSingleBokehGetPrivateSettingExecutionMap.getOrDefault(privateKey.getID(), null).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s",
                    privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T setting) {
        int result = super.setPrivateSettingInternal(privateKey, setting);

        // check maker's own privateSetting
        try {
            switch (privateKey.getID()) {
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mSingleBokehNode.setEyeEnlargementLevel((Integer) setting);
                    break;

                case BEAUTY_FACE_COLOR_LEVEL:
                    mSingleBokehNode.setFaceColorLevel((Integer) setting);
                    break;

                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mSingleBokehNode.setBokehFaceRetouchLevel((Integer) setting);
                    break;

                case BEAUTY_SLIM_FACE_LEVEL:
                    mSingleBokehNode.setSlimFaceLevel((Integer) setting);
                    break;

                case BEAUTY_SELFIE_TONE_MODE:
                    mSingleBokehNode.setSelfieToneMode((Integer) setting);
                    break;

                case DEVICE_ORIENTATION:
                    mSingleBokehNode.setDeviceOrientation((Integer) setting);
                    mDmcPalmNode.setDeviceOrientation((Integer) setting);
                    break;

                case ENABLE_PALM_DETECTION:
                    // Enabling sets palm mode 2 and disabling sets mode 0; the same boolean then
                    // switches the palm detection repeating key.
                    if ((Boolean) setting) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }

                    // Overwrites the parent's result with the repeating key outcome.
                    result = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) setting);
                    break;

                case ENABLE_SW_FACE_DETECTION:
                    mSingleBokehNode.setFaceDetectionEnable((Boolean) setting);

                    result = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) setting);
                    break;

                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) setting);
                    break;

                case PALM_DETECTION_MODE:
                    // Unlike ENABLE_PALM_DETECTION, the repeating key follows the boolean that
                    // setMode returns for the requested mode.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) setting);
                    result = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;

                case SET_SENSOR_LANDSCAPE:
                    mSingleBokehNode.setSensorCameraLandscape((Boolean) setting);
                    break;

                case SINGLE_BOKEH_SPECIAL_EFFECT_INFO:
                    // Raw Pair cast: with the wrong element types, the ClassCastException is
                    // raised when first or second is unboxed, and the catch below logs it.
                    Pair<Integer, Integer> typeAndInstanceId = (Pair) setting;
                    mSingleBokehNode.setSpecialEffectInfo(typeAndInstanceId.first, typeAndInstanceId.second);
                    break;

                default:
                    // A key unknown here is accepted only if the parent lists it; otherwise the
                    // method throws even though the parent call has already run.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s",
                                privateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A wrong setting type or a node in the wrong state is only logged, and the parent's
            // result is still returned.
            CLog.w(SINGLE_BOKEH_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // A CamAccessException from the switch is rethrown as the unchecked
            // InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return result;
    }


    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker E");

        // The picture lock is released once the picture nodes are wired, while the preview lock
        // stays held until the preview and background chains exist.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // create temp sef file
                mTempSef = ImageFile.wrap(FileUtils.createFile(new File(mContext.getFilesDir(), "single_bokeh_temp.jpg")), null);

                // create Nodes
                mSingleBokehNode = NodeFactory.create(SingleBokehNodeBase.class, new SingleBokehNodeBase.SingleBokehInitParam(
                                mMainPreviewCbSize,
                                mPreviewDepthCbImageSize,
                                Integer.valueOf(4),
                                camCapability),
                        mSingleBokehNodeCallback);
                // Only an IllegalStateException from initialize is swallowed here; other
                // exceptions leave initializeMaker.
                try {
                    mSingleBokehNode.initialize(true, true);
                } catch (IllegalStateException e) {
                    // some Nodes can be initialized once
                }

                // Two JPEG nodes are created: mPreJpegNode encodes the original YUV before bokeh
                // processing, and mResultJpegNode encodes the bokeh output.
                mPreJpegNode = NodeFactory.create(JpegNodeBase.class, mPreJpegNodeCallback);
                mPreJpegNode.initialize(true, true);

                mResultJpegNode = NodeFactory.create(JpegNodeBase.class, mResultJpegNodeCallback);
                mResultJpegNode.initialize(true, true);

                // Converts each picture buffer into a file, always the same mTempSef.
                mBufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
                mBufferToFileConverterNode.initialize(true);
                mBufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
                mBufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, mTempSef);

                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // Reads the processed file back into a buffer for mOutPortPictureCallback.
                mFileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
                mFileToBufferConverterNode.initialize(true);
                mFileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

                // Connect Nodes
                Node.connectPort(mPreJpegNode.OUTPUTPORT_PICTURE, mSingleBokehNode.INPUTPORT_PICTURE);
                Node.connectPort(mSingleBokehNode.OUTPUTPORT_PICTURE, mResultJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mResultJpegNode.OUTPUTPORT_PICTURE, mOutPortJpegCallback); // Deliver Callback

                // sef process
                Node.connectPort(mBufferToFileConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE_FILE, mFileToBufferConverterNode.INPUTPORT_PICTURE_FILE);
                Node.setOutputPortDataCallback(mFileToBufferConverterNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback); // Deliver Callback
            } finally {
                mPictureProcessLock.unlock();
            }

            // Foreground preview chain with key 1 on the preview port; the empty anonymous
            // subclass is needed to construct the Key.
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(
                    1,
                    Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mSingleBokehNode, SingleBokehNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Enable live beauty mode & Enable producing preview frame
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            // Initialize background preview node chain
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            NodeChain<ImageBuffer, Void> SingleBokehBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(
                    2,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });

            SingleBokehBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor feeds preview frames of mMainPreviewCbSize to the background chain.
            mSingleBokehBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(SingleBokehBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each release is null-guarded and the field cleared, so a second call, or a call
                // after a partial initialize, skips work already done.
                if (mBufferToFileConverterNode != null) {
                    mBufferToFileConverterNode.release();
                    mBufferToFileConverterNode = null;
                }

                if (mFileToBufferConverterNode != null) {
                    mFileToBufferConverterNode.release();
                    mFileToBufferConverterNode = null;
                }

                if (mPreJpegNode != null) {
                    mPreJpegNode.release();
                    mPreJpegNode = null;
                }

                if (mResultJpegNode != null) {
                    mResultJpegNode.release();
                    mResultJpegNode = null;
                }

                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }

                if (mSingleBokehNode != null) {
                    mSingleBokehNode.release();
                    mSingleBokehNode = null;
                }

                // The reference is cleared only when delete succeeds, so a failed delete keeps the
                // file reachable for a later release.
                if (mTempSef != null) {
                    boolean result = mTempSef.delete();
                    if (result) {
                        mTempSef = null;
                    }
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The preview chain and the background executor are released outside the picture lock
            // but inside the preview lock, so no preview frame is processed while they are torn
            // down.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mSingleBokehBgNodeChainExecutor != null) {
                mSingleBokehBgNodeChainExecutor.release();
                mSingleBokehBgNodeChainExecutor = null;
            }

            // mDmcPalmNode is only dropped here, after its executor has been released.
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SINGLE_BOKEH;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SINGLE_BOKEH_PHOTO_TAG;
    }

    // assigns the camera device callbacks declared in the base class
    {
        // Runs for each preview frame only when the preview lock can be taken; otherwise the frame
        // is skipped.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background chain gets the raw frame first, then the bokeh chain
                    // processes it. Only the processed Image becomes the preview frame, while the
                    // extra preview frame and the app callback receive the raw previewData.
                    mSingleBokehBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    Image imageExecRes = mPreviewNodeChain.process(previewData);
                    producePreviewFrame(imageExecRes);
                    produceExtraPreviewFrame(previewData);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SINGLE_BOKEH_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }



    {
        // Handles multi-picture captures by feeding each frame into the current processing
        // sequence instead of the node graph.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {

        @Override
        public void onError(CaptureFailure captureFailure, int requestListIndex, int requestListSize) {
            // Failures from any sequence other than the current one are logged and ignored.
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onError - reason %d", captureFailure.getReason());

            ProcessRequest.Sequence<ImageBuffer> sequence;
            synchronized (mCurrentPictureProcessLock) {
                if (captureFailure.getSequenceId() != mCurrentPictureSequenceId) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onError - sequenceId is not equal with current sequence");
                    return;
                }

                sequence = mCurrentPictureProcessSequence;
            }

            // errorRequest may return null, in which case nothing is processed and no error is
            // reported; otherwise the error request is processed and the failure reason is passed
            // to the caller.
            Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK,
                    "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                    SingleBokehPhotoMaker.this.getMakerTag(),
                    captureFailure.getSequenceId(), captureFailure.getFrameNumber(),
                    requestListIndex, requestListSize, captureFailure.getReason())))
                    .ifPresent((request) -> {
                        PictureProcessorManager.getInstance().process(request);
                        CallbackHelper.PictureCallbackHelper
                                .onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
                    });
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage, int requestIndex, int requestListSize) {
            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, requestIndex %d, requestListSize %d",
                    pictureData, hasThumbnailImage, requestIndex, requestListSize);

            ProcessRequest.Sequence<ImageBuffer> sequence;
            synchronized (mCurrentPictureProcessLock) {
                // A frame from a stale sequence reports an error with reason 0, while a stale
                // failure in onError is only logged.
                if (pictureData.getImageInfo().getCaptureResult().getSequenceId() != mCurrentPictureSequenceId) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - sequenceId is not equal with current sequence");
                    CallbackHelper.PictureCallbackHelper
                            .onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                sequence = mCurrentPictureProcessSequence;
            }

            // A null or already failed sequence ends the callback silently, but a finished
            // sequence reports an error below.
            if (sequence == null || sequence.isError()) {
                CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - %s, ignore callback",
                        sequence == null ? "sequence is null" : "sequence got error");
                return;
            }

            if (sequence.isDone()) {
                CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - already sequence is done");
                CallbackHelper.PictureCallbackHelper
                        .onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                return;
            }

            int format = pictureData.getImageInfo().getFormat();
            switch (format) {
                case ImageFormat.YUV_420_888: {
                    TotalCaptureResult result = pictureData.getImageInfo().getCaptureResult();
                    Rect activeDataSize = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

                    // Without a valid-region tag the whole picture counts as valid, so no crop
                    // marker is set later.
                    if (activeDataSize == null) {
                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken: Valid Image Region is null or invalid. so, it made by input picture size.");
                        activeDataSize = new Rect(0, 0, pictureData.getImageInfo().getSize().getWidth(), pictureData.getImageInfo().getSize().getHeight());
                    }

                    CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s", pictureData.getImageInfo().getSize(), activeDataSize);

                    // An invalid rect also falls back to the picture size. For example, a
                    // 4032x3024 picture with a valid region of (0,0,4000,3000) gives 4000x3000,
                    // which differs from the picture size and triggers the crop marker when the
                    // state is 0.
                    Size globalPictureSize = ImageUtils.isInvalidRect(activeDataSize) ? pictureData.getImageInfo().getSize() : new Size(activeDataSize.width(), activeDataSize.height());

                    // Reports collection progress as a percentage truncated to an int: request 1
                    // of 3 gives 33. With a list size of 0 the float division yields NaN or
                    // Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
                    CallbackHelper.PictureCallbackHelper.onProcessingFrameCollected(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, (int) ((float) requestIndex / requestListSize * 100), mCamDevice);

                    // With picture processing disabled, the sequence is marked failed and, if an
                    // error request comes back, it is processed and an error reported.
                    if (!mPictureProcessLock.lockIfFlagEnabled()) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");
                        Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK,
                                "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                SingleBokehPhotoMaker.this.getMakerTag(), format)))
                                .ifPresent((request) -> {
                                    PictureProcessorManager.getInstance().process(request);
                                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                });
                        return;
                    }

                    try {
                        // State 0 asks to keep the original image, and to crop when the valid size
                        // differs from the picture size.
                        if (Objects.equals(mCaptureBokehState, 0)) {
                            sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
                            if (!Objects.equals(globalPictureSize, pictureData.getImageInfo().getSize())) {
                                sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, true);
                            }
                        }

                        // The preview status is always set here, while faces, landmarks and
                        // preview size are added only when present; landmarks need both arrays.
                        sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);
                        Optional.ofNullable(mPreviewFaces).ifPresent((faces) -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, faces));
                        Optional.ofNullable(mLandmarkX)
                                .ifPresent((landmarkX) ->
                                        Optional.ofNullable(mLandmarkY)
                                                .ifPresent((landmarkY) -> {
                                                    sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, landmarkX);
                                                    sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, landmarkY);
                                                }));
                        Optional.ofNullable(mMainPreviewCbSize).ifPresent((previewSize) -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, previewSize));
                        // Each frame advances the sequence by one request, which the processor
                        // manager runs.
                        PictureProcessorManager.getInstance().process(sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability));
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                    break;
                }
                // JPEG frames skip the bokeh metadata and go in as draft images under the same
                // lock rule.
                case ImageFormat.JPEG: {
                    if (!mPictureProcessLock.lockIfFlagEnabled()) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");
                        Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK,
                                "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                SingleBokehPhotoMaker.this.getMakerTag(), format)))
                                .ifPresent((request) -> {
                                    PictureProcessorManager.getInstance().process(request);
                                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                });
                        return;
                    }

                    try {
                        PictureProcessorManager.getInstance().process(sequence.nextRequest(ProcessRequest.Usage.DRAFT_IMAGE, pictureData, camCapability));
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                    break;
                }
                // Frames in any other format are only logged and never advance the sequence.
                default:
                    CLog.w(SINGLE_BOKEH_PHOTO_TAG, "unsupported format(" + format + ").");
            }
        }

        @Override
        public void onPictureDepth(ImageBuffer depthData, CamCapability camCap) {
            // NOP
        }


        @Override
        public void onShutter(Long timestamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                    sequenceId, frameNumber);
        }
        };
    }

    {
        // Handles single-picture captures from takePicture by feeding the YUV frame into the node
        // graph built in initializeMaker.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {

        @Override
        public void onError(CaptureFailure captureFailure) {
            // Passes the device's failure reason straight to the caller.
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

            // When picture processing is disabled, the frame is not processed and an error with
            // reason 0 is reported.
            if (mPictureProcessLock.lockIfFlagEnabled()) {
                try {
                    ImageInfo pictureDataImageInfo = pictureData.getImageInfo();

                    TotalCaptureResult result = pictureDataImageInfo.getCaptureResult();
                    Rect activeDataSize = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

                    if (activeDataSize == null) {
                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken: Valid Image Region is null or invalid. so, it made by input picture size.");
                        activeDataSize = new Rect(0, 0, pictureData.getImageInfo().getSize().getWidth(), pictureData.getImageInfo().getSize().getHeight());
                    }

                    CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s", pictureData.getImageInfo().getSize(), activeDataSize);

                    Size globalPictureSize = ImageUtils.isInvalidRect(activeDataSize) ? pictureDataImageInfo.getSize() : new Size(activeDataSize.width(), activeDataSize.height());
                    // Only YUV frames are encoded; any other format is logged and dropped.
                    if (pictureDataImageInfo.getFormat() == ImageFormat.YUV_420_888) {
                        // The result encoder embeds a thumbnail, and its thumbnail callback
                        // reports it to the caller. Both encoders take the row stride and height
                        // slice of this frame.
                        JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                        compressConfiguration.compressType = 0;
                        compressConfiguration.camCapability = camCapability;
                        compressConfiguration.addThumbnail = true;
                        compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                        compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                        mResultJpegNode.setCompressConfiguration(compressConfiguration);

                        // The pre-encoder skips the thumbnail, which its callback would ignore
                        // anyway.
                        JpegNodeBase.CompressConfiguration preJpegCompressConfiguration = new JpegNodeBase.CompressConfiguration();
                        preJpegCompressConfiguration.compressType = 0;
                        preJpegCompressConfiguration.camCapability = camCapability;
                        preJpegCompressConfiguration.addThumbnail = false;
                        preJpegCompressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                        preJpegCompressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                        mPreJpegNode.setCompressConfiguration(preJpegCompressConfiguration);

                        // Three routes: state 0 goes through pre-JPEG, then bokeh, then result
                        // JPEG, then the SEF path. Another state whose valid size equals
                        // mResultCaptureSize goes straight to the result JPEG. Any other state
                        // starts at the bokeh node.
                        if (Objects.equals(mCaptureBokehState, 0)) {
                            if (!Objects.equals(globalPictureSize, pictureDataImageInfo.getSize())) {
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, true);
                            }
                            extraBundle.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
                            // The preview status is put in the bundle only on this route;
                            // mOutPortJpegCallback keys off it to choose the SEF path.
                            extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);
                            if (mPreviewFaces != null)
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, mPreviewFaces);
                            if (mLandmarkX != null && mLandmarkY != null)
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, mLandmarkX);
                            if (mLandmarkX != null && mLandmarkY != null)
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, mLandmarkY);
                            if (mMainPreviewCbSize != null)
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, mMainPreviewCbSize);

                            // Only this route passes extraBundle along, so the crop, keep-origin
                            // and preview markers reach the later nodes.
                            Node.set(mPreJpegNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                        } else if (Objects.equals(globalPictureSize, mResultCaptureSize)) {
                            Node.set(mResultJpegNode.INPUTPORT_PICTURE, pictureData);
                        } else {
                            Node.set(mSingleBokehNode.INPUTPORT_PICTURE, pictureData);
                        }
                    } else {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + pictureDataImageInfo.getFormat());
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            } else {
                // The caller gets reason 0, because no device failure caused this error.
                CLog.e(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            }
        }

        @Override
        public void onShutter(Long timestamp) {
            // Forwards the shutter timestamp unchanged.
            CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                    sequenceId, frameNumber);
        }
        };
    }
}
