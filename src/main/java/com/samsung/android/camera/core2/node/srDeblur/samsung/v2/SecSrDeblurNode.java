/*
 * Runs SR deblur through a native command that returns a new output buffer. processPicture wraps
 * the input in a BufferInfo, works out the valid image region, and fills a SrDeblurInitParam with
 * the same base fields as v1 plus lens facing, DRC ratio, brightness, scene info, color
 * temperature, EV, crop region and gyro state. It logs the full parameter set before the native
 * call. On success the output buffer is wrapped with an ImageInfo built from the input's; on
 * failure it returns null. processPicture is synchronized, and mCapability can be replaced through
 * reconfigure.
 */
package com.samsung.android.camera.core2.node.srDeblur.samsung.v2;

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
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * SR Deblur node is responsible for processing sr deblur processing.
 *
 */
public class SecSrDeblurNode extends SrDeblurNodeBase {
    private static final CLog.Tag SEC_SRDEBLUR_V2_TAG = new CLog.Tag(SecSrDeblurNode.class.getSimpleName());

    /**
     * Command: process sr deblur and return the output buffer.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SR_DEBLUR =
            new NativeNode.Command<DirectBuffer>(
                    1, BufferInfo.class, Rect.class, SrDeblurInitParam.class) {
            };

    /**
     * Fallback capability when the extra bundle has none; the camera id is always read from it.
     */
    private CamCapability mCapability;

    /**
     * Constructs a SrDeblur node with the given capability.
     */
    public SecSrDeblurNode(CamCapability capability,
                           NodeCallback callback) {
        // Registers as a native-backed node with its own fixed node id.
        super(3100200, SEC_SRDEBLUR_V2_TAG, true);
        mCapability = capability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputPicture,
                                                   ExtraBundle extraBundle) {
        CLog.i(SEC_SRDEBLUR_V2_TAG, "processPicture E");

        ImageInfo imageInfo = inputPicture.getImageInfo();
        CaptureResult captureResult = imageInfo.getCaptureResult();

        // A capability in the extra bundle takes precedence for sensor crop, active array size,
        // flip modes and lens facing.
        CamCapability camCapability = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCapability);
        // Bundles the input buffer with its size and stride for the native command.
        BufferInfo inputBufferInfo = new BufferInfo(inputPicture, imageInfo.getSize(), imageInfo.getStrideInfo());

        // A missing capture type counts as 0, so the valid region is taken from the metadata.
        int captureType = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_CAPTURE_TYPE)).orElse(0);

        // Capture types 1 and 3 always use the whole picture as the valid region
        Rect srValidImageRegion;
        if (captureType == 1 || captureType == 3) {
            srValidImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
        } else {
            // Other capture types use the reported valid region; if ImageUtils judges it null or
            // invalid, the whole picture is used instead.
            srValidImageRegion = SemCaptureResult.get(captureResult,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            if (ImageUtils.isInvalidRect(srValidImageRegion)) {
                CLog.i(SEC_SRDEBLUR_V2_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                srValidImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
            }
        }

        SrDeblurInitParam srDeblurInitParam = new SrDeblurInitParam();
        srDeblurInitParam.pictureSize = imageInfo.getSize();
        srDeblurInitParam.runType = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);

        String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_SRDEBLUR_V2_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // Prefers the physical camera that ran, and falls back to the logical camera id.
        srDeblurInitParam.cameraType = Optional.ofNullable(runningPhysicalId).orElse(mCapability.getCameraId());
        srDeblurInitParam.iso = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_SENSITIVITY)).orElse(0);

        Integer streamType = null;
        // The stream type is queried only when sensor crop is supported; otherwise the active
        // array size is requested with null.
        if (camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect sensorSize = camCapability.getSensorInfoActiveArraySize(streamType);
        Optional<Rect> cropRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        Float capturedZoomRatio = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
        // A reported zoom ratio wins; otherwise active width / crop width, e.g. 4000 / 2000 = 2.0;
        // with neither it stays 0.
        if (capturedZoomRatio != null) {
            srDeblurInitParam.zoomRatio = capturedZoomRatio;
        } else {
            cropRegion.ifPresent(rect -> srDeblurInitParam.zoomRatio = (float) sensorSize.width() / rect.width());
        }

        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        // Faces are flipped and mapped to picture coordinates only when a crop region exists;
        // otherwise they are passed on as reported.
        if (faces != null && cropRegion.isPresent()) {
            boolean needFlip = false;
            if (camCapability.getSamsungScalerFlipAvailableModes().length > 1) {
                needFlip = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
            }
            for (Face face : faces) {
                if (needFlip) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(face.getBounds(),
                            new Size(sensorSize.width(), sensorSize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(face.getBounds(),
                        inputPicture.getImageInfo().getSize(), sensorSize, cropRegion.get());
            }
        }
        srDeblurInitParam.faces = faces;
        srDeblurInitParam.dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);

        MeteringRectangle afRegions[] = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS);
        // With no AF regions, focusRegion keeps the null left by the default constructor.
        Optional.ofNullable(afRegions)
                .filter(r -> r.length > 0)
                .ifPresent(r -> srDeblurInitParam.focusRegion = r[0].getRect());

        srDeblurInitParam.specialSceneAe = SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE);
        srDeblurInitParam.lensFacing = camCapability.getLensFacing();
        // DRC ratio defaults to 0 when not reported.
        srDeblurInitParam.drcRatio = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        Integer capturedEv = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
        // When capture EV is present, bv is that value minus 1280, e.g. 1500 gives 220; otherwise
        // the brightness value, or 0.
        if (capturedEv != null) {
            srDeblurInitParam.bv = capturedEv - 1280;
        } else {
            srDeblurInitParam.bv = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
        }

        // Uses the second element, truncated to int, only when the array has at least two entries;
        // otherwise sceneInfo stays 0.
        Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                .filter(info -> info.length > 1)
                .ifPresent(info -> srDeblurInitParam.sceneInfo = (int) info[1]);
        srDeblurInitParam.colorTemperature = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_COLOR_TEMPERATURE)).orElse(0);
        // Reads the same key as capturedEv, but stores it unadjusted, with 0 when missing.
        srDeblurInitParam.ev = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        // The crop region is read again here; when missing an empty Rect is stored so the field is
        // never null.
        srDeblurInitParam.zoomRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION)).orElse(new Rect(0, 0, 0, 0));
        srDeblurInitParam.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);

        // This log line depends on SrDeblurInitParam.toString printing array contents.
        CLog.i(SEC_SRDEBLUR_V2_TAG, "processPicture : " + srDeblurInitParam);
        // The native command returns a separate DirectBuffer, or null on failure.
        DirectBuffer output = nativeCall(NATIVE_COMMAND_PROCESS_SR_DEBLUR, inputBufferInfo, srValidImageRegion, srDeblurInitParam);

        if (output == null) {
            CLog.e(SEC_SRDEBLUR_V2_TAG, "processPicture : fail to process srDeblur");
            // Returns null on failure, unlike v1, so callers must handle a missing result.
            return null;
        }

        // The output is described by an ImageInfo built from the input's, so it is reported with
        // the input picture's properties.
        ImageInfo imageInfoOutput = new ImageInfo(inputPicture.getImageInfo());

        ImageBuffer resultImageBuffer = ImageBuffer.wrap(output, imageInfoOutput);

        CLog.i(SEC_SRDEBLUR_V2_TAG, "processPicture X");
        return resultImageBuffer;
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
