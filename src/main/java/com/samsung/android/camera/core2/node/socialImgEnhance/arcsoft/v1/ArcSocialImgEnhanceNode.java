/*
 * Runs a multi-frame social image enhancement through a native node. On the first frame of a
 * burst, processPicture gathers capture metadata into an ExtraCaptureInfo, prepares the native
 * side with the maximum input count and result size, and sends face rectangles mapped into image
 * coordinates. Every frame then sends its exposure data and image. When the maximum input count is
 * reached, the native result is wrapped as the output buffer. State taken from the first frame
 * (the representing capture result and the result size) is reused for later frames and the final
 * buffer. Callbacks registered in onInitialized forward native progress to the caller and collect
 * debug info for the output.
 */
package com.samsung.android.camera.core2.node.socialImgEnhance.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ArcSocialImgEnhanceNode extends SocialImgEnhanceNodeBase {
    private static final CLog.Tag ARC_SIE_V1_TAG = new CLog.Tag("V1/" + ArcSocialImgEnhanceNode.class.getSimpleName());

    private static final int NATIVE_CALLBACK_PROGRESS = 1;
    /**
     * Used for both array entries when a frame carries no WDR sensitivity, giving {222, 222}.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;
    private static final int NATIVE_CALLBACK_DEBUG_INFO = 2;


    /**
     * For each command, the type parameter is what nativeCall returns, and the listed classes
     * match, in order, the arguments passed at its call sites.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {
            };
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_IMG_ENHANCE =
            new NativeNode.Command<DirectBuffer>(105) {
            };

    /**
     * Filled by the debug-info native callback; it is copied into the final image only when it is
     * non-null and non-empty.
     */
    private byte[] mDebugInfo = null;
    /**
     * True only when the capability lists more than one scaler flip mode; only then does
     * setFaceInfo read the flip mode from the capture result.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    private int mLensFacing;
    /**
     * Capture result of the first frame; it supplies faces and the crop region to setFaceInfo and
     * becomes the capture result of the output image.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    /**
     * Set on the first frame: the valid-region size for single-bokeh captures, otherwise the full
     * picture size; it sizes the output image.
     */
    private Size mResultSize;
    /**
     * Bundle of the most recent frame; progress events from native code are reported against it.
     */
    private ExtraBundle mLastBundle;

    /**
     * Derives the flip flag, capability and lens facing the same way reconfigure does, but sends
     * no native INIT here; that happens in onInitialized. A null callback is rejected by the
     * checker.
     */
    public ArcSocialImgEnhanceNode(SocialImgEnhanceParam socialImgEnhanceParam, NodeCallback nodeCallback) {
        super(3600100,
                ARC_SIE_V1_TAG,
                true);
        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mAvailableFlipMode = socialImgEnhanceParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = socialImgEnhanceParam.camCapability;
        mLensFacing = socialImgEnhanceParam.camCapability.getLensFacing();
        mNodeCallback = nodeCallback;
    }


    @Override
    public void reconfigure(SocialImgEnhanceParam socialImgEnhanceParam) {
        CLog.i(ARC_SIE_V1_TAG, "reconfigure - %s", socialImgEnhanceParam);
        mAvailableFlipMode = socialImgEnhanceParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = socialImgEnhanceParam.camCapability;
        mLensFacing = socialImgEnhanceParam.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Hands the native side the frame count and output size before any face info or frame data for
     * the burst is sent.
     */
    private void prepareCapture(int maxImageCount, Size pictureSize, ExtraCaptureInfo extraCaptureInfo) {
        CLog.i(ARC_SIE_V1_TAG, "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxImageCount, pictureSize, extraCaptureInfo);
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle bundle) {
        try {
            ImageInfo pictureImageInfo = imageBuffer.getImageInfo();
            TotalCaptureResult totalCaptureResult = pictureImageInfo.getCaptureResult();

            Rect validImageRegion = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // With no usable valid region, the whole picture is used, e.g. a 4000x3000 picture
            // gives Rect(0, 0, 4000, 3000).
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(ARC_SIE_V1_TAG, "processPicture : Valid Image Region is null or invalid. so it made by input picture size");
                Size pictureSize = pictureImageInfo.getSize();
                if (pictureSize == null) {
                    return null;
                }
                validImageRegion = new Rect(0, 0, pictureSize.getWidth(), pictureSize.getHeight());
            }
            CLog.i(ARC_SIE_V1_TAG, "processPicture E : Current Count = %d/%d, Picture Size = %s, Valid Image Region = %s", getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize(), validImageRegion);

            // First frame of the burst: all per-burst setup happens only here, so later frames
            // rely on the state it stores.
            if (getCurrentCount() == 1) {
                CLog.i(ARC_SIE_V1_TAG, "processPicture : 1st capture");
                mRepresentingCaptureResult = totalCaptureResult;
                // The capability used for the burst comes from the bundle, replacing the
                // constructor's; mAvailableFlipMode and mLensFacing are not recomputed from it.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo extraInfo = new ExtraCaptureInfo();
                String runningPhysicalId = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_SIE_V1_TAG, "processPicture : runningPhysicalId = %s", runningPhysicalId);
                // Falls back to the logical camera id when the result reports no running physical
                // id, and to "UNKNOWN" when the sensor has no name.
                extraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                extraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_SIE_V1_TAG, "processPicture : cameraId = %s, sensorName = %s", extraInfo.cameraId, extraInfo.sensorName);

                // Only the second element is used, and only when the array has more than one
                // element; otherwise sceneDetectionInfo keeps its default.
                Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(info -> info.length > 1)
                        .ifPresent(info -> extraInfo.sceneDetectionInfo = info[1]);

                if (pictureImageInfo.getSize() == null) {
                    return null;
                }
                // captureType is 0 when the valid region covers the whole picture and 1 when it is
                // cropped; single bokeh below overrides it to 2. For example, a 4000x3000 picture
                // with a 4000x2250 region gives 1; with the bokeh flag set it gives 2 and a
                // 4000x2250 result size.
                boolean isCaptureTypeNormal = validImageRegion.width() == pictureImageInfo.getSize().getWidth() && validImageRegion.height() == pictureImageInfo.getSize().getHeight();
                extraInfo.captureType = isCaptureTypeNormal ? 0 : 1;
                // A missing dynamic-shot extra info counts as 0 before the single-bokeh flag is
                // tested.
                int dsExtraInfoNeedSingleBokeh = Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(ARC_SIE_V1_TAG, "processPicture : dsExtraInfo = 0x%X", dsExtraInfoNeedSingleBokeh);
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfoNeedSingleBokeh)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    extraInfo.captureType = 2;
                } else {
                    mResultSize = imageBuffer.getImageInfo().getSize();
                }
                ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
                extraInfo.rowStride = strideInfo.getRowStride();
                extraInfo.heightSlice = strideInfo.getHeightSlice();
                extraInfo.processType = PublicMetadata.getDsMode(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                CLog.i(ARC_SIE_V1_TAG, "processPicture : rowStride = %d, heightSlice = %d", extraInfo.rowStride, extraInfo.heightSlice);
                CLog.v(ARC_SIE_V1_TAG, "processPicture : " + extraInfo);

                prepareCapture(getMaxInputCount(), mResultSize, extraInfo);

                // The stream type is read only when sensor crop is supported; otherwise null is
                // passed to the active-array lookup.
                Integer sensorStreamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    sensorStreamType = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                final Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
                // Faces are mapped into valid-region coordinates, not into mResultSize.
                final Size picSize = new Size(validImageRegion.width(), validImageRegion.height());
                setFaceInfo(picSize, activeArraySize);
            }

            // Runs for every frame; jpegOrientation and captureEv may be null and are sent as they
            // are.
            int[] iso = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new
                    int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer jpegOrientation = SemCaptureResult.get(totalCaptureResult, TotalCaptureResult.JPEG_ORIENTATION);
            Integer captureEv = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
            CLog.i(ARC_SIE_V1_TAG, "captureEv = %d", captureEv);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, iso, jpegOrientation, captureEv);

            // Stored before the input is sent, so progress from this point on is reported with
            // this frame's bundle.
            mLastBundle = bundle;
            // A positive code means the frame was rejected; zero or a negative code lets
            // processing continue.
            int errorCode = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, imageBuffer, validImageRegion);
            if (errorCode > 0) {
                CLog.e(ARC_SIE_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }

        } catch (InvalidOperationException e) {
            CLog.e(ARC_SIE_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Only the frame that fills the input count triggers the native merge.
        if (isMaxInputCount()) {
            DirectBuffer buffer = nativeCall(NATIVE_COMMAND_MAKE_IMG_ENHANCE);
            if (buffer == null) {
                CLog.e(ARC_SIE_V1_TAG, "processPicture fail - make socialImgEnhance fail");
                mNodeCallback.onError(bundle);
                return null;
            }
            // Copies the last frame's image info but replaces its size and capture result with the
            // first frame's values, so the output describes the representing capture.
            ImageInfo imageInfo = new ImageInfo(imageBuffer.getImageInfo());
            imageInfo.setSize(mResultSize);
            ImageBuffer completeBuffer = ImageBuffer.wrap(buffer, imageInfo);
            completeBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
            if ((mDebugInfo != null) && (mDebugInfo.length > 0)) {
                completeBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            CLog.i(ARC_SIE_V1_TAG, "lastPicture processPicture X");
            return completeBuffer;
        }
        CLog.i(ARC_SIE_V1_TAG, "processPicture X");
        return null;
    }

    /**
     * Requires mRepresentingCaptureResult to be set, which only the first-frame path of
     * processPicture does. A null face list returns without a native call, while an empty list
     * sends an empty array. Each face is first flipped horizontally in active-array space when the
     * result reports flip mode 1, then converted to image coordinates using the crop region; the
     * flip runs first because it uses active-array dimensions.
     */
    public void setFaceInfo(Size pictureSize, Rect activeArraySize) {
        CLog.i(ARC_SIE_V1_TAG, "setFaceInfo");
        boolean flipped = false;

        if (mAvailableFlipMode) {
            flipped = Objects.equals(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SCALER_FLIP_MODE),
                    Integer.valueOf(1));
        }
        Face[] rawFaces = mRepresentingCaptureResult.get(CaptureResult.STATISTICS_FACES);
        if (rawFaces == null) {
            return;
        }
        Rect[] faces = new Rect[rawFaces.length];
        CLog.i(ARC_SIE_V1_TAG, "setFaceInfo : face num = " + rawFaces.length);
        int activeArrayWidth = activeArraySize.width();
        int activeArrayHeight = activeArraySize.height();
        for (int i = 0, faceLength = faces.length; i < faceLength; i++) {
            faces[i] = rawFaces[i].getBounds();
            if (flipped) {
                CalculationUtils.convertRectToHorizontalFlippedRect(faces[i], new Size(activeArrayWidth, activeArrayHeight));
            }
            //convert active array coordinate to image coordinate
            CalculationUtils.convertRectActiveArrayBaseToImageBase(faces[i], pictureSize, activeArraySize, mRepresentingCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
        }
        // The cast to Object makes the Rect array one vararg argument instead of being spread into
        // separate arguments.
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) faces);
    }

    /**
     * Forwards native progress values to the caller using the bundle of the latest frame.
     */
    private final NativeNode.NativeCallback mArcSocialImgEnhanceProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(NATIVE_CALLBACK_PROGRESS) {
                @Override
                public void onPostEventFromNative(Integer progress, Void unused1, Void unused2) {
                    mNodeCallback.onProgress(mLastBundle, progress);
                }
            };

    /**
     * Keeps its own copy of the native debug bytes; a null payload clears any earlier value.
     */
    private final NativeNode.NativeCallback mArcSocialImgEnhanceDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(NATIVE_CALLBACK_DEBUG_INFO) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void unused1, Void unused2) {
                    if (null != debugInfo) {
                        int debugInfoSize = debugInfo.length;
                        CLog.i(ARC_SIE_V1_TAG, "mArcSocialImgEnhanceDebugInfoNativeCallback: debugInfo size = " + debugInfoSize);
                        mDebugInfo = new byte[debugInfoSize];
                        System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfoSize);
                    } else {
                        CLog.i(ARC_SIE_V1_TAG, "mArcSocialImgEnhanceDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParamList) {
        setNativeCallback(mArcSocialImgEnhanceProgressNativeCallback);
        setNativeCallback(mArcSocialImgEnhanceDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParamList);
    }
}
