/*
 * Runs SR deblur on a picture in place through a single native command. processPicture reads the
 * capture result attached to the picture and fills a SrDeblurInitParam with size, run type, camera
 * id, ISO, zoom, faces, focus region, AE data, preset index and 3A extra info. It then passes the
 * picture buffer, the parameters and the stride info to native code. The same input buffer is
 * returned whether or not native processing succeeds; a failure is only logged. processPicture is
 * synchronized, and mCapability can be replaced through reconfigure.
 */
package com.samsung.android.camera.core2.node.srDeblur.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * SR Deblur node is responsible for processing sr deblur processing.
 *
 */
public class SecSrDeblurNode extends SrDeblurNodeBase {
    private static final CLog.Tag SEC_SRDEBLUR_V1_TAG = new CLog.Tag(SecSrDeblurNode.class.getSimpleName());

    /**
     * Command: process sr deblur on the picture in place.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_SR_DEBLUR =
            new NativeNode.Command<Boolean>(
                    1, DirectBuffer.class, SrDeblurInitParam.class, ImageInfo.StrideInfo.class) {
            };

    /**
     * Fallback capability when the extra bundle carries none; it is also always the source of the
     * camera id and of the personal preset and 3A extra info flags.
     */
    private CamCapability mCapability;

    /**
     * Constructs a SrDeblur node with the given capability.
     */
    public SecSrDeblurNode(CamCapability capability,
                        NodeCallback callback) {
        // Registers as a native-backed node with a fixed node id.
        super(3100100, SEC_SRDEBLUR_V1_TAG, true);
        mCapability = capability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputPicture,
                                                   ExtraBundle extraBundle) {
        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture E");

        CaptureResult captureResult = inputPicture.getImageInfo().getCaptureResult();

        // A capability in the extra bundle wins over the stored one for sensor crop support,
        // active array size and flip modes.
        CamCapability camCapability = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCapability);

        SrDeblurInitParam srDeblurInitParam = new SrDeblurInitParam();
        srDeblurInitParam.pictureSize = inputPicture.getImageInfo().getSize();
        // Run type falls back to 0 when no dynamic shot hint was reported.
        srDeblurInitParam.runType = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);

        String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // Prefers the physical camera that actually ran, and falls back to the logical camera id.
        srDeblurInitParam.cameraType = Optional.ofNullable(runningPhysicalId).orElse(mCapability.getCameraId());
        srDeblurInitParam.iso = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_SENSITIVITY)).orElse(0);

        Integer streamType = null;
        // The stream type is read only when sensor crop is supported; otherwise null is passed
        // when asking for the active array size.
        if (camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect sensorSize = camCapability.getSensorInfoActiveArraySize(streamType);
        Optional<Rect> cropRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        Float capturedZoomRatio = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
        // A reported zoom ratio is used as is; otherwise it is active width divided by crop width,
        // e.g. 4000 / 2000 = 2.0. With neither available it stays 0.
        if (capturedZoomRatio != null) {
            srDeblurInitParam.zoomRatio = capturedZoomRatio;
        } else {
            cropRegion.ifPresent(rect -> srDeblurInitParam.zoomRatio = (float) sensorSize.width() / rect.width());
        }

        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        // Faces are converted only when a crop region exists; without one they are passed through
        // as reported.
        if (faces != null && cropRegion.isPresent()) {
            boolean needFlip = false;
            // Flipping is considered only when more than one flip mode is offered and the result
            // reports a horizontal flip.
            if (camCapability.getSamsungScalerFlipAvailableModes().length > 1) {
                needFlip = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
            }
            for (Face face : faces) {
                if (needFlip) {
                    // The flip is done in active-array space, using the sensor width and height,
                    // before the box is mapped to image space.
                    CalculationUtils.convertRectToHorizontalFlippedRect(face.getBounds(),
                            new Size(sensorSize.width(), sensorSize.height()));
                }
                // Maps each face box from active-array coordinates, through the crop region, to
                // the picture's size.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(face.getBounds(),
                        inputPicture.getImageInfo().getSize(), sensorSize, cropRegion.get());
            }
        }
        srDeblurInitParam.faces = faces;
        srDeblurInitParam.dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        MeteringRectangle[] afRegions = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS);
        // Only the first AF region is used; an absent or empty array leaves the focus region null.
        if (afRegions != null && afRegions.length > 0) {
            srDeblurInitParam.focusRegion = afRegions[0].getRect();
        } else {
            srDeblurInitParam.focusRegion = null;
        }
        srDeblurInitParam.specialSceneAe = SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE);

        int personalPresetValue = 0;
        // The preset index stays 0 unless the capability supports personal presets and the result
        // reports one.
        if (mCapability.getSamsungFeaturePersonalPreset()) {
            personalPresetValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_PERSONAL_PRESET_INDEX)).orElse(0);
        }
        srDeblurInitParam.personalPresetIndex = personalPresetValue;
        // Without 3A extra info support, personalizeParams remains null.
        if (mCapability.getSamsungFeature3aExtraInfoAvailable()) {
            srDeblurInitParam.personalizeParams = SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_3A_EXTRA_INFO);
        }
        // The Boolean result only decides whether an error is logged.
        if (!nativeCall(NATIVE_COMMAND_PROCESS_SR_DEBLUR, inputPicture, srDeblurInitParam,
                inputPicture.getImageInfo().getStrideInfo())) {
            CLog.e(SEC_SRDEBLUR_V1_TAG, "processPicture: Sr deblur processing was failed.");
        }
        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture X");
        // The same buffer is returned on success and failure alike, so callers cannot tell from
        // the return value whether deblur ran.
        return inputPicture;
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> map) {
        super.onInitialized(map);
    }
}
