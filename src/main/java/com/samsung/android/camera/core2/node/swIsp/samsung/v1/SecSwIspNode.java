/*
 * Runs a native software ISP pass on a captured picture and wraps the output as a YUV_420_888
 * image buffer. The lens facing comes from the capability in the init parameter. It is sent as the
 * native init command after the node initializes and again on every reconfigure. For each picture,
 * processPicture reads the capture result and sends the native side the bayer type, the active
 * array, the flip mode, and then an ExtraCaptureInfo with two crop regions, in that order. Only
 * after that does it issue the process command. A null native result or an
 * InvalidOperationException notifies the callback's onError and returns null.
 */
package com.samsung.android.camera.core2.node.swIsp.samsung.v1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.swIsp.SwIspNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Optional;

public class SecSwIspNode extends SwIspNodeBase {

    private static final CLog.Tag SEC_SWISP_V1_TAG =
            new CLog.Tag("V1/" + SecSwIspNode.class.getSimpleName());

    /**
     * Fills both entries of the two-element iso array when SENSOR_WDR_SENSITIVITY is missing from
     * the capture result.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * A 3x3 color correction transform flattened to 9 entries. It sizes both the Rational and the
     * double arrays.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;

    /**
     * Each command has an id and declares its argument types in call order. Init takes the lens
     * facing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    /**
     * Takes the picture buffer, then the input size and the output size. It returns the processed
     * buffer, and processPicture treats a null return as a failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SW_ISP =
            new NativeNode.Command<DirectBuffer>(101,
                    DirectBuffer.class, Size.class, Size.class) {
            };

    /**
     * Takes the collected capture info, the capture result's crop region and the crop region
     * carried in the ExtraBundle.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(102,
                    ExtraCaptureInfo.class, Rect.class, Rect.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE =
            new NativeNode.Command<Void>(103, Integer.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ACTIVE_ARRAY =
            new NativeNode.Command<Void>(104, Rect.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE =
            new NativeNode.Command<Void>(105, Integer.class) {
            };

    /**
     * Replaced on reconfigure. Every processPicture reads it for the camera id, bayer type, sensor
     * crop support, active array and sensor name.
     */
    private CamCapability mCamCapability;
    private final SwIspNodeBase.NodeCallback mNodeCallback;
    /**
     * Cached here so the init command can resend it both from onInitialized and from reconfigure.
     */
    private int mLensFacing;

    public SecSwIspNode(SwIspNodeBase.SwIspInitParam initParams,
            SwIspNodeBase.NodeCallback nodeCallback) {
        // Passes true for the native-node flag.
        super(2800100, SEC_SWISP_V1_TAG, true);

        // Only the callback is checked. A null initParams or capability would throw on the next
        // lines.
        ConditionChecker.checkNotNull(nodeCallback, "callback");

        mCamCapability = initParams.camCapability;
        mNodeCallback = nodeCallback;
        mLensFacing = mCamCapability.getLensFacing();

    }

    @Override
    public void reconfigure(SwIspInitParam initParam) {
        CLog.i(SEC_SWISP_V1_TAG, "reconfigure - %s", initParam);
        mCamCapability = initParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
        // Re-sends init so the native side uses the new capability's lens facing. Unlike the
        // constructor, nothing here is null-checked.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(SEC_SWISP_V1_TAG, "processPicture E");

        try {
            ImageInfo imageInfo = picture.getImageInfo();
            TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();

            // Used only in the log line below.
            Rect validImgRegion =
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            CLog.i(SEC_SWISP_V1_TAG, "processPicture : ImageInfo=%s, validImgRegion=%s",
                    imageInfo.toSimpleString(), validImgRegion);

            ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

            // Holds R, G-even, G-odd and B as written by RggbChannelVector.copyTo. All four stay 0
            // when COLOR_CORRECTION_GAINS is absent.
            float[] awb_gain = new float[4];
            Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                    CaptureResult.COLOR_CORRECTION_GAINS))
                    .ifPresent(ccmData -> ccmData.copyTo(awb_gain, 0));
            extraCaptureInfo.awbGain = awb_gain;

            Rational[] ccmRational = new Rational[DEFAULT_CCM_LENGTH];
            // copyElements fills the 9 entries in row-major order.
            Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                    CaptureResult.COLOR_CORRECTION_TRANSFORM))
                    .ifPresent(ccmData -> ccmData.copyElements(ccmRational, 0));
            double[] ccm = new double[DEFAULT_CCM_LENGTH];
            for (int i = 0; i < DEFAULT_CCM_LENGTH; i++) {
                // If COLOR_CORRECTION_TRANSFORM is absent, the entries stay null and 0 is used.
                ccm[i] = (ccmRational[i] != null) ? ccmRational[i].doubleValue() : 0;
            }
            extraCaptureInfo.ccm = ccm;

            // Falls back to the capability's camera id when no running physical id is reported.
            // This id drives the bayer type and sensor name lookups.
            String runningPhysicalId = Optional.ofNullable(
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                    .orElse(mCamCapability.getCameraId());
            CLog.i(SEC_SWISP_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
            extraCaptureInfo.cameraId = runningPhysicalId;

            Integer bayerType =
                    mCamCapability.getSensorInfoColorFilterArrangement(runningPhysicalId);
            CLog.i(SEC_SWISP_V1_TAG, "processPicture : bayerType = " + bayerType);
            nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);

            // Each field below has a fallback when its key is absent. The defaults are 0 for
            // drcGain and brightnessValue and {99, 99} for iso.
            extraCaptureInfo.drcGain =
                    Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
            extraCaptureInfo.brightnessValue =
                    Optional.ofNullable(
                            SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                            .orElse(0);
            extraCaptureInfo.iso =
                    Optional.ofNullable(
                            SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                            .orElse(new int[] { DEFAULT_SENSOR_WDR_SENSITIVITY,
                                    DEFAULT_SENSOR_WDR_SENSITIVITY });

            // Stays null unless the capability reports sensor crop support, and that null is then
            // passed to the active array lookup.
            Integer streamType = null;
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType =
                        SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }

            Rect sensorInfoActiveArraySize =
                    mCamCapability.getSensorInfoActiveArraySize(streamType);
            // A missing active array is only logged. It is still sent to the native side, and it
            // makes the derived zoom ratio fall back to 1.
            if (sensorInfoActiveArraySize == null) {
                CLog.e(SEC_SWISP_V1_TAG, "processPicture: sensorInfoActiveArraySize is null");
            }
            nativeCall(NATIVE_COMMAND_SET_ACTIVE_ARRAY, sensorInfoActiveArraySize);

            Float zoomRatio =
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // A ratio in [0.5, 1.0), meaning ultra-wide zoom-out, is used as reported. Any other
            // case is derived from the crop width, e.g. active width 4000 / crop width 2000 = 2.0,
            // or is 1 when either width is unknown.
            if (zoomRatio != null && zoomRatio < 1.0 && zoomRatio >= 0.5) {
                extraCaptureInfo.zoomRatio = zoomRatio;
            } else {
                Rect cropRegion =
                        SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION);
                extraCaptureInfo.zoomRatio =
                        (cropRegion == null || sensorInfoActiveArraySize == null) ? 1f :
                                (float) sensorInfoActiveArraySize.width() / (float) cropRegion.width();
                CLog.v(SEC_SWISP_V1_TAG, "processPicture: sensorInfoActiveArraySize.width = "
                        + ((sensorInfoActiveArraySize == null) ? "null" : sensorInfoActiveArraySize.width())
                        + ", cropRegion.width = "
                        + ((cropRegion == null) ? "null" : cropRegion.width()));
            }
            // Defaults to -1 when the noise index is not reported.
            extraCaptureInfo.noiseIndex =
                    Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1.f);
            // Uses "UNKNOWN" when the capability has no sensor name for the running physical id.
            extraCaptureInfo.sensorName =
                    Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(runningPhysicalId))
                            .orElse("UNKNOWN");

            extraCaptureInfo.jpegOrientation =
                    SemCaptureResult.get(totalCaptureResult, CaptureResult.JPEG_ORIENTATION).intValue();

            Integer flipMode =
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_FLIP_MODE);
            nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);

            // Read again because the earlier cropRegion exists only inside the else branch above.
            // It goes to the native side next to the bundle's crop region.
            Rect cropRegion =
                    SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION);
            Rect crop_region_large = extraBundle.get(ExtraBundle.INFO_CROP_REGION);
            CLog.v(SEC_SWISP_V1_TAG, "processPicture: " + extraCaptureInfo);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, extraCaptureInfo, cropRegion,
                    crop_region_large);

            // When INFO_RESULT_CAPTURE_SIZE is absent, the output size equals the input size. For
            // example, a 4000x3000 input asks for a 4000x3000 output.
            Size inputSize = picture.getImageInfo().getSize();
            Size outputSize = extraBundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE);
            if (outputSize == null) {
                outputSize = inputSize;
            }
            DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_PROCESS_SW_ISP, picture,
                    inputSize, outputSize);
            // Handled like an InvalidOperationException: the callback is notified and the caller
            // receives null instead of a buffer.
            if (directBuffer == null) {
                CLog.e(SEC_SWISP_V1_TAG, "processPicture fail - swisp processing fail");
                mNodeCallback.onError();
                return null;
            }

            // Starts from a copy of the input info, then replaces stride, size and format so it
            // describes the native output buffer rather than the input.
            ImageInfo outputInfo = new ImageInfo(picture.getImageInfo());
            outputInfo.setStrideInfo(new ImageInfo.StrideInfo(outputSize));
            outputInfo.setSize(outputSize);
            // Writes capture type 3 into the caller's ExtraBundle, a change visible to anyone
            // holding that bundle.
            extraBundle.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
            outputInfo.setFormat(ImageFormat.YUV_420_888);
            CLog.i(SEC_SWISP_V1_TAG, "processPicture X");
            return ImageBuffer.wrap(directBuffer, outputInfo);
        } catch (InvalidOperationException e) {
            // Catches only InvalidOperationException; other exceptions propagate to the caller.
            CLog.e(SEC_SWISP_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError();
            return null;
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Base initialization runs first, then the native side receives the lens facing cached by
        // the constructor.
        super.onInitialized(initParams);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

}
