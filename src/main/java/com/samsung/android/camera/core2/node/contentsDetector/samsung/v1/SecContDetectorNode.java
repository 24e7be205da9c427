/*
 * Runs a native contents detector over one captured picture. processPicture first sends the shot's
 * context to the native node, in this order: sensor id and sensor name, noise index, then dynamic
 * shot hint and shooting mode. It then sends the picture buffer with a valid-region rectangle and
 * wraps the returned buffer as a new ImageBuffer described by the input's image info. The
 * capability kept by the constructor or by reconfigure is used only when the shared frame carries
 * none. A native failure is reported to the NodeCallback with -1, and processPicture then returns
 * null.
 */
package com.samsung.android.camera.core2.node.contentsDetector.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

/**
 * Node class that has functions about contents detector
 * @hide
 */
public class SecContDetectorNode extends ContDetectorNodeBase {
    private static final CLog.Tag SEC_CONTDETECTOR_V1_TAG =
            new CLog.Tag("V1/" + SecContDetectorNode.class.getSimpleName());

    /* private class for NativeNode Command pair with Argument Class array */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_CONT_DETECTOR =
            new NativeNode.Command<DirectBuffer>(100, BufferInfo.class, Rect.class) {};
    /**
     * The argument classes of each command match the values processPicture passes to it: sensor id
     * and name here, one Float next, two Integers after that. The type parameter is what
     * nativeCall returns, so only the process command yields a buffer.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO =
            new NativeNode.Command<Void>(101, String.class, String.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_NOISE_INDEX =
            new NativeNode.Command<Void>(102, Float.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SHOT_INFO =
            new NativeNode.Command<Void>(103, Integer.class, Integer.class) {};


    /**
     * Not final, because reconfigure replaces it between pictures.
     */
    private CamCapability mCapability;
    /**
     * It is called without a null check when native processing fails, so it must be non-null for
     * that path.
     */
    private final NodeCallback mNodeCallback;

    /**
     * Create contents detector node
     * @param capability Camera manager {@code CamCapability}
     */
    public SecContDetectorNode(CamCapability capability, NodeCallback cb) {
        // The last argument declares that this node is backed by a native node, which every
        // nativeCall in processPicture relies on.
        super(3300100, SEC_CONTDETECTOR_V1_TAG, true);

        mCapability = capability;
        mNodeCallback = cb;
    }


    @Override
    public void reconfigure(CamCapability camCapability) {
        // This only changes the fallback capability for later pictures; nothing is sent to the
        // native node here.
        mCapability = camCapability;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle sharedFrame) {
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture E");
        ImageInfo pictureInfo = picture.getImageInfo();
        // The native process command receives this wrapper of the picture with its size and
        // stride, not the ImageBuffer itself.
        BufferInfo pictureBufferInfo = new BufferInfo(picture, pictureInfo.getSize(), pictureInfo.getStrideInfo());
        CaptureResult pictureResult = pictureInfo.getCaptureResult();

        // 1. Camera Sensor Info
        CamCapability camCapability = Optional.ofNullable(sharedFrame.get(ExtraBundle.INFO_CAMCAPABILITY))
                .orElse(mCapability);
        // The physical id from the capture result comes first; the capability's camera id is used
        // only when the result lacks it, and the sensor name below is looked up for whichever id
        // won.
        String sensorId = Optional.ofNullable(SemCaptureResult.get(pictureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                .orElse(camCapability.getCameraId());
        // A missing name is sent as "UNKNOWN", so the native sensor-info command always gets two
        // non-null strings.
        String sensorName = Optional.ofNullable(camCapability.getSamsungSensorInfoSensorName(sensorId)).orElse("UNKNOWN");
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", sensorId, sensorName);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO, sensorId, sensorName);

        // 2. Noise Index
        Float ni = Optional.ofNullable(SemCaptureResult.get(pictureResult, SemCaptureResult.CONTROL_NOISE_INDEX))
                .orElse(0f);
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: noiseIndex=%f",  ni);
        // When the result has no noise index, 0f is sent instead.
        nativeCall(NATIVE_COMMAND_SET_CAMERA_NOISE_INDEX, ni);

        // 3. Shot Info
        Integer dynamicShotCondition = SemCaptureResult.get(pictureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
        Integer currentMode = SemCaptureResult.get(pictureResult, SemCaptureResult.CONTROL_SHOOTING_MODE);
        CLog.i(SEC_CONTDETECTOR_V1_TAG,"processPicture: dynamicShotCondition=0x%X, shootingMode=%d",
                dynamicShotCondition, currentMode);
        // Unlike the sensor id and noise index, no default is substituted for these two values
        // before they are sent.
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SHOT_INFO, dynamicShotCondition, currentMode);

        // 4. get Valid Image Region
        Rect validImgRegion;
        // A shared frame without a capture type counts as 0, which takes the else branch.
        Integer captureType = Optional.ofNullable(sharedFrame.get(ExtraBundle.INFO_CAPTURE_TYPE)).orElse(0);
        // For these two capture types the result's region is ignored and the whole picture is
        // used; a 4000x3000 picture gives Rect(0, 0, 4000, 3000).
        if (captureType == 1 || captureType == 3) {
            validImgRegion = new Rect(0, 0, pictureInfo.getSize().getWidth(), pictureInfo.getSize().getHeight());
        } else {
            validImgRegion = SemCaptureResult.get(pictureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // The same full-picture rectangle is the fallback whenever the reported region fails
            // ImageUtils.isInvalidRect.
            if(ImageUtils.isInvalidRect(validImgRegion)){
                CLog.i(SEC_CONTDETECTOR_V1_TAG,"processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0, pictureInfo.getSize().getWidth(), pictureInfo.getSize().getHeight());
            }
        }
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: Picture Size=%s, StrideInfo=%s, CaptureType=%d, Valid Image Region=%s",
                pictureInfo.getSize(), pictureInfo.getStrideInfo(), captureType, validImgRegion);
        // 5. Process picture for contents detector

        DirectBuffer processedBuf = nativeCall(NATIVE_COMMAND_PROCESS_CONT_DETECTOR, pictureBufferInfo, validImgRegion);

        // A null buffer from the native node means processing failed; callers of processPicture
        // must handle the null result.
        if (processedBuf == null) {
            CLog.e(SEC_CONTDETECTOR_V1_TAG,"processPicture : fail to process contents detector.");
            mNodeCallback.onError(-1);
            return null;
        }

        // The output is described by image info built from the input's, so it carries the input's
        // size and stride, not values from the native side.
        ImageInfo processedImageInfo = new ImageInfo(picture.getImageInfo());

        ImageBuffer processedPicture = ImageBuffer.wrap(processedBuf, processedImageInfo);

        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture X");

        return processedPicture;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> paramsMap) {
        // Nothing is added to the initialization parameters here; this only delegates to the base
        // class.
        super.onInitialized(paramsMap);
    }

}
