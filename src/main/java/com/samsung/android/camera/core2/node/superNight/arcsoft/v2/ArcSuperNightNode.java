/*
 * Collects a burst of night-mode frames, turns each frame's capture metadata into an
 * ExtraCaptureInfo, and hands the frame and that info to native code. When the base class reports
 * the maximum input count, it asks native code to merge the burst and wraps the returned buffer as
 * a YUV_420_888 image at the result capture size. The first frame of a burst also does one-time
 * setup: input and output sizes, flip mode, active array and bayer type. Two native callbacks feed
 * back into the node: debug info is stored and attached to the result, and progress is forwarded
 * to the node callback with the last frame's bundle. onInitialized registers the callbacks and
 * sends INIT; reconfigure refreshes the capability fields and sends INIT again.
 */
package com.samsung.android.camera.core2.node.superNight.arcsoft.v2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ArcSuperNightNode extends SuperNightNodeBase {
    private static final CLog.Tag ARC_SUPER_NIGHT_V2_TAG = new CLog.Tag("V2/" + ArcSuperNightNode.class.getSimpleName());

    /**
     * Used for both entries of shutterSpeed when the capture result has no WDR exposure time list.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    /**
     * Used for both entries of iso when the capture result has no WDR sensitivity pair.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Length of both the Rational copy of the color transform and the double array handed to
     * native code.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;

    /**
     * Each command pairs a numeric id with the argument classes passed through nativeCall, and its
     * type argument is what nativeCall returns. INIT carries the lens facing and is sent from both
     * onInitialized and reconfigure.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class)
    {
    };
    /**
     * Takes the max input count, a two-element size array of {input size, output size}, and the
     * first frame's ExtraCaptureInfo. It is sent only when the current count is 1.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Size[].class, ExtraCaptureInfo.class)
    {
    };
    /**
     * Sent once per frame with the picture and its metadata. A negative result aborts the burst
     * through onError.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, DirectBuffer.class, ExtraCaptureInfo.class)
    {
    };
    /**
     * The rects are already flipped if needed and mapped to image coordinates. They go along with
     * the JPEG orientation of the same frame.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class, Integer.class)
    {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new NativeNode.Command<Void>(104, Integer.class)
    {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ACTIVE_ARRAY = new NativeNode.Command<Void>(105, Rect.class)
    {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE = new NativeNode.Command<Void>(106, Integer.class)
    {
    };
    /**
     * Takes no arguments and returns the merged output buffer. A null return is treated as
     * failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT = new NativeNode.Command<DirectBuffer>(107)
    {
    };

    private final NodeCallback mNodeCallback;
    /**
     * Bundle of the most recently queued frame. Progress events are reported against it rather
     * than against the frame that produced them.
     */
    private ExtraBundle mLastBundle;
    /**
     * Set on the first frame of each burst and used for the output size, stride and format of the
     * merged image.
     */
    private Size mResultCaptureSize;
    /**
     * True only when the capability lists more than one flip mode. setFaceInfo reads the per-frame
     * flip mode only in that case.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    private int mLensFacing;

    /**
     * Written by the debug-info native callback. It is attached to the result image only when
     * non-null and non-empty.
     */
    private byte[] mDebugInfo = null;
    /**
     * Registered as native callback id 1. It copies the incoming bytes into a fresh array, and a
     * null event clears the stored info.
     */
    private final NativeCallback<byte[], Void, Void> mArcSuperNightDebugInfoNativeCallback = new NativeCallback<byte[], Void, Void>(1)
    {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void ignore1, Void ignore2)
        {
            if (debugInfo != null)
            {
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            }
            else
            {
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    /**
     * Registered as native callback id 2. mLastBundle is still null if progress arrives before any
     * frame has been processed.
     */
    private final NativeCallback<Integer, Void, Void> mArcSuperNightProgressNativeCallback = new NativeCallback<Integer, Void, Void>(2)
    {
        @Override
        public void onPostEventFromNative(Integer progress, Void ignore1, Void ignore2)
        {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };

    /**
     * Reads the capability fields but sends no native command. INIT is issued from onInitialized
     * once the native side is ready.
     */
    public ArcSuperNightNode(SuperNightInitParam param, NodeCallback callback)
    {
        super(2700200, ARC_SUPER_NIGHT_V2_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");

        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();

        mNodeCallback = callback;
    }

    /**
     * Unlike the constructor, this also re-sends INIT so the native side picks up the possibly
     * changed lens facing. Callbacks are not registered again here.
     */
    @Override
    public void reconfigure(SuperNightInitParam param)
    {
        CLog.i(ARC_SUPER_NIGHT_V2_TAG, "reconfigure - %s", param);
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();

        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Returns null for every frame except the last of the burst, and also returns null after
     * reporting onError on any failure. Only the final call returns the merged image.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle)
    {
        ImageInfo imageInfo = picture.getImageInfo();
        TotalCaptureResult captureResult = imageInfo.getCaptureResult();
        try
        {
            // Only logged; it does not influence processing.
            Rect validImgRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture E : Current Count=%d/%d, ImageInfo=%s, validImgRegion=%s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.toSimpleString(), validImgRegion);

            Integer jpegOrientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
            // Stays null unless the sensor-crop feature is available. The null then goes to
            // getSensorInfoActiveArraySize.
            Integer takenStreamType = null;
            if (mCamCapability.getSamsungFeatureSensorCropAvailable())
            {
                takenStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            Rect activeArray = mCamCapability.getSensorInfoActiveArraySize(takenStreamType);
            // One-time setup runs when the base class count is 1. Later frames skip it and their
            // ExtraCaptureInfo carries no cameraId or sensorName.
            if (getCurrentCount() == 1)
            {
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture: 1st capture");
                // The bundle's requested size wins; otherwise the output matches the input. For
                // example, with no bundle entry and a 4000x3000 input, the merged output is
                // 4000x3000.
                mResultCaptureSize = Optional.ofNullable(bundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE)).orElse(picture.getImageInfo().getSize());
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture: ResultCaptureSize = " + mResultCaptureSize);

                String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);

                // Falls back to the logical camera id when no running physical id is reported. The
                // sensor name then falls back to "UNKNOWN".
                extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture: physicalId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

                // prepare capture - inputSize, outputSize
                Size[] size = new Size[2];
                size[0] = imageInfo.getSize();
                size[1] = mResultCaptureSize;
                // Sent before the flip, active array and bayer settings and before the first
                // SET_INPUT_DATA of the burst.
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), size, extraCaptureInfo);

                Integer flipMode = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE);
                if (flipMode != null)
                {
                    nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);
                }
                nativeCall(NATIVE_COMMAND_SET_ACTIVE_ARRAY, activeArray);
                // Looked up with runningPhysicalId, which may be null. The command is skipped when
                // no arrangement is known.
                Integer bayerType = mCamCapability.getSensorInfoColorFilterArrangement(runningPhysicalId);
                CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture : bayerType = " + bayerType);
                if (bayerType != null)
                {
                    nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);
                }
            }
            // Runs for every frame, before its input data is sent, so each frame's faces reach
            // native code ahead of the frame itself.
            setFaceInfo(captureResult, new Size(
                    imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight()), activeArray, jpegOrientation);

            // fill awb
            float[] awbGain = new float[4];
            // copyTo writes the four channel gains. Without a gains entry, awbGain stays all
            // zeros.
            Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.COLOR_CORRECTION_GAINS))
                    .ifPresent(gains -> gains.copyTo(awbGain, 0));
            extraCaptureInfo.awbGain = awbGain;

            // fill ccm
            Rational[] ccm_matrix = new Rational[DEFAULT_CCM_LENGTH];
            Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.COLOR_CORRECTION_TRANSFORM))
                    .ifPresent(ccm -> ccm.copyElements(ccm_matrix, 0));
            double[] ccm = new double[DEFAULT_CCM_LENGTH];
            for (int i = 0; i < DEFAULT_CCM_LENGTH; i++)
            {
                // COLOR_CORRECTION_TRANSFORM is a 3x3 matrix, so copyElements fills all nine slots
                // when it is present; when it is absent every slot stays null and zero is used,
                // as with the AWB gains above.
                ccm[i] = ccm_matrix[i] != null ? ccm_matrix[i].doubleValue() : 0;
            }
            extraCaptureInfo.ccm = ccm;

            // fill drc gain
            extraCaptureInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO))
                    .orElse(0);
            // fill iso
            extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            // fill BV
            extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                    .orElse(0);
            // fill exposure time
            extraCaptureInfo.exposureTime = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME))
                    .orElse(0L);
            // fill exposure time list
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            // fill ae comp(EV)
            Rational aeCompStep = mCamCapability.getControlAeCompensationStep();
            // A missing compensation value counts as 0 steps.
            Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                    .orElse(0);
            // Compensation in EV equals steps times step size, computed in float left to right so
            // no integer truncation happens. For example, 2 steps with a 1/3 step give 2 * 1 / 3 =
            // 0.6667.
            extraCaptureInfo.exposureCompensation = (float) evCompVal * aeCompStep.getNumerator() / aeCompStep.getDenominator();
            CLog.v(ARC_SUPER_NIGHT_V2_TAG, "processPicture: evCompVal=" + evCompVal + ", exposureCompensation=" + extraCaptureInfo.exposureCompensation);

            // fill zoomRatio
            Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
            CLog.v(ARC_SUPER_NIGHT_V2_TAG, "processPicture: cropRegion=" + cropRegion);
            if (cropRegion != null)
            {
                extraCaptureInfo.cropRegion = cropRegion;
            }
            // A face-tracking ratio is used only in [0.5, 1.0). A value such as 2.0 or 0.4 falls
            // through to the crop-based ratio.
            Float faceTrackingZoomRatio = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // if scaler.zoomRatio is exist, use zoomRatio. (select these value are between 0.5 to 1.0)
            if (faceTrackingZoomRatio != null && faceTrackingZoomRatio < 1.0f && faceTrackingZoomRatio >= 0.5f)
            {
                extraCaptureInfo.zoomRatio = faceTrackingZoomRatio;
            }
            else
            {
                // With an active array 4000 wide and a crop region 2000 wide, the ratio is 2.0.
                // With no crop region it is 1.0.
                extraCaptureInfo.zoomRatio = cropRegion != null ? (float) activeArray.width() / (float) cropRegion.width() : 1.0f;
                CLog.v(ARC_SUPER_NIGHT_V2_TAG, "processPicture: sensorInfoActiveArraySize.width = " + activeArray.width() + ", " +
                        "cropRegion.width = " + ((cropRegion == null) ? "null" : cropRegion.width()));
            }

            extraCaptureInfo.jpegOrientation = jpegOrientation;
            // Both gyro state and noise index use -1 when absent.
            extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE))
                    .orElse(-1);
            extraCaptureInfo.noiseIndex = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_NOISE_INDEX))
                    .orElse(-1f);
            // Set only after the metadata has been gathered, just before the frame goes to native
            // code.
            mLastBundle = bundle;

            CLog.v(ARC_SUPER_NIGHT_V2_TAG, "processPicture: " + extraCaptureInfo);

            int ret = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, extraCaptureInfo);
            // A negative native result ends this frame with onError and null, and the merge step
            // is not reached.
            if (ret < 0)
            {
                CLog.e(ARC_SUPER_NIGHT_V2_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        }
        catch (InvalidOperationException e)
        {
            CLog.e(ARC_SUPER_NIGHT_V2_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Merging happens only once the base class reports that the maximum number of inputs has
        // been received.
        if (isMaxInputCount())
        {
            DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
            if (directBuffer == null)
            {
                CLog.e(ARC_SUPER_NIGHT_V2_TAG, "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Starts from the last frame's info, then replaces stride, size and format to describe
            // the merged buffer rather than the input.
            ImageInfo resultImageInfo = new ImageInfo(imageInfo);
            resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));
            resultImageInfo.setSize(mResultCaptureSize);
            resultImageInfo.setFormat(ImageFormat.YUV_420_888);
            if (mDebugInfo != null && mDebugInfo.length > 0)
            {
                resultImageInfo.setExtraDebugInfoApp4(mDebugInfo);
            }

            ImageBuffer resultImageBuffer = ImageBuffer.wrap(directBuffer, resultImageInfo);

            // Tags the bundle with capture type 3 only on the merged result, never on intermediate
            // frames.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
            CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture X");
            return resultImageBuffer;
        }

        // Intermediate frames that were queued successfully end here without an error.
        CLog.i(ARC_SUPER_NIGHT_V2_TAG, "processPicture X");
        return null;
    }

    /**
     * When horizontal flip is active, each face rect is first mirrored within the active array
     * size and then mapped from active-array coordinates to image coordinates using the crop
     * region. If STATISTICS_FACES is null, no command is sent; an empty face array still sends an
     * empty rect array.
     */
    public void setFaceInfo(TotalCaptureResult captureResult, Size imgSize, Rect activeArray, Integer jpegOrientation)
    {
        CLog.i(ARC_SUPER_NIGHT_V2_TAG, "setFaceInfo");
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        boolean hasFlipMode = false;
        if (mAvailableFlipMode)
        {
            // The flip mode is read per frame, but only when the capability allows more than one
            // flip mode.
            hasFlipMode = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }
        if (faces != null)
        {
            Rect[] faceRects = new Rect[faces.length];
            CLog.i(ARC_SUPER_NIGHT_V2_TAG, "setFaceInfo: face num=" + faces.length);

            int size = faceRects.length;
            for (int i = 0; i < size; i++)
            {
                faceRects[i] = faces[i].getBounds();
                if (hasFlipMode)
                {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i], new Size(activeArray.width(), activeArray.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], imgSize, activeArray,
                        captureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceRects, jpegOrientation);
        }
    }

    /**
     * Both callbacks are registered before INIT so that native events raised during or after init
     * are received, and then base initialization runs.
     */
    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initData)
    {
        setNativeCallback(mArcSuperNightDebugInfoNativeCallback);
        setNativeCallback(mArcSuperNightProgressNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initData);
    }
}
