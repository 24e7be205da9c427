/*
 * Runs the Local TM step on one captured picture through a native node. processPicture reads the
 * valid image region and per-capture values from the picture's capture result into a
 * LocaltmInitParam, maps face rectangles into image coordinates, and then sends the buffer, region
 * and parameters in a single native command. Debug bytes posted by the native callback, which is
 * registered in onInitialized, are attached to the picture's image info after the native call.
 * mCapability is set by the constructor and replaced by reconfigure; it is the fallback when the
 * extra bundle carries no capability.
 */
package com.samsung.android.camera.core2.node.localtm.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecLocaltmNode extends LocaltmNodeBase {

    private static final CLog.Tag SEC_LOCALTM_V1_TAG = new CLog.Tag(SecLocaltmNode.class.getSimpleName());
    /**
     * Command 1 declares its argument types as BufferInfo, Rect and LocaltmInitParam, so the
     * nativeCall in processPicture must pass its arguments in that same order.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCEE_LOCAL_TM
            = new NativeNode.Command<Integer>(1, BufferInfo.class, Rect.class, LocaltmInitParam.class) {
    };
    /**
     * processPicture dereferences this field directly for the camera id and the feature checks,
     * and it is also the fallback capability.
     */
    private CamCapability mCapability = null;

    /**
     * Class constructor for the Sec Local TM.
     *
     * @param camCapability CamCapability class that contains Vendor's extended capability
     * @param callback      The callback to inform the core about changes of the Local TM
     */
    public SecLocaltmNode(CamCapability camCapability, NodeCallback callback) {
        // processPicture compares mNodeId against this same value and skips the special-scene AE,
        // personal preset, 3A extra info and color temperature fields when they match.
        super(2400100, SEC_LOCALTM_V1_TAG, true /* has a native code */);
        mCapability = camCapability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    /**
     * Holds the bytes from the most recent native post until processPicture moves them into the
     * image info; null means nothing is pending.
     */
    private byte[] mDebugInfo = null;
    private final NativeNode.NativeCallback mNativeDebugInfoCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void ext1, Void ext2) {
            // A null post clears any pending bytes, so an older payload cannot be attached to a
            // later picture.
            if (debugInfo != null) {
                CLog.i(SEC_LOCALTM_V1_TAG, "mNativeDebugInfoCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = debugInfo;
            } else {
                CLog.i(SEC_LOCALTM_V1_TAG, "mNativeDebugInfoCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // The callback is registered before the base initialization runs.
        setNativeCallback(mNativeDebugInfoCallback);
        super.onInitialized(initParams);
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extraInfo) {
        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture E");
        ImageInfo snapInfo = imageBuffer.getImageInfo();
        BufferInfo receivedBuffer = new BufferInfo(imageBuffer, snapInfo.getSize(),
                snapInfo.getStrideInfo());
        CaptureResult snapCaptureResult = snapInfo.getCaptureResult();
        // A capability carried in the extra bundle takes precedence; the stored capability is used
        // only when the bundle has none.
        CamCapability camCapability = (CamCapability) Optional.ofNullable(extraInfo.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCapability);
        Integer snapCaptureType = (Integer) Optional.ofNullable(extraInfo.get(ExtraBundle.INFO_CAPTURE_TYPE)).orElse(0);
        Rect validImgRegion = null;
        // Capture types 1 and 3 always use the whole input picture as the valid region
        if(snapCaptureType == 1 || snapCaptureType == 3) {
            validImgRegion = new Rect(0, 0, snapInfo.getSize().getWidth(), snapInfo.getSize().getHeight());
        } else {
            // For any other capture type, including the default 0, the region comes from the
            // capture result and falls back to the full picture when it is null or invalid. For
            // example, a 4000x3000 picture gives Rect(0, 0, 4000, 3000).
            validImgRegion = SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(SEC_LOCALTM_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0, snapInfo.getSize().getWidth(), snapInfo.getSize().getHeight());
            }
        }

        CLog.i(SEC_LOCALTM_V1_TAG,
                "processPicture: Picture Size=%s, StrideInfo=%s, CaptureType=%d, Valid Image Region=%s",
                snapInfo.getSize(), snapInfo.getStrideInfo(), snapCaptureType, validImgRegion);

        LocaltmInitParam localtmParam = new LocaltmInitParam();
        localtmParam.runType = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
        // sceneIndex is taken from element 1 only when the array has at least two entries;
        // otherwise it keeps the -1 set by the default constructor.
        Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                .filter(info -> info.length > 1).ifPresent(info -> localtmParam.sceneIndex = info[1]);
        // These integer results are stored into float fields, with 0 used when a key is missing.
        localtmParam.drcRatio = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        localtmParam.gain = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);
        String runningPhysicalId = SemCaptureResult.get(snapCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // The running physical id wins, and the camera id of the stored capability is used
        // otherwise.
        localtmParam.cameraType = (String) Optional.ofNullable(runningPhysicalId)
                .orElse(mCapability.getCameraId());

        Rect activeRect = null;
        Integer streamType = null;
        // The stream type is queried only when sensor crop is supported; otherwise null is passed
        // when the active array size is looked up.
        if (camCapability.getSamsungFeatureSensorCropAvailable())
            streamType = SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        activeRect = camCapability.getSensorInfoActiveArraySize(streamType);

        Optional<Rect> scalerRect = Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, CaptureResult.SCALER_CROP_REGION));
        Float scalerRatio = SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
        // The reported zoom ratio is preferred. Without it, the ratio is active width divided by
        // crop width, so an active width of 4000 and a crop width of 2000 give 2.0. If neither is
        // present, the default of 1.0 stays.
        if (scalerRatio != null) {
            localtmParam.zoomRatio = scalerRatio;
        } else {
            // activeRect is assigned twice and so is not effectively final, which means the lambda
            // needs this copy.
            Rect finalActiveRect = activeRect;
            scalerRect.ifPresent(rect -> localtmParam.zoomRatio = (float) (finalActiveRect.width()) / rect.width());
        }
        Face[] faces = SemCaptureResult.get(snapCaptureResult, CaptureResult.STATISTICS_FACES);
        // Faces are converted only when a crop region exists; otherwise they are passed on in the
        // coordinates the capture result reports.
        if (faces != null && scalerRect.isPresent()) {
            boolean flipped = false;
            // Flip is considered only when more than one flip mode is advertised, and a face
            // counts as flipped when the mode equals 1.
            if (camCapability.getSamsungScalerFlipAvailableModes().length > 1) {
                flipped = Objects.equals(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), Integer.valueOf(1));
            }
            for (Face face : faces) {
                // Mirroring uses the active array size, so it has to happen before the bounds are
                // mapped to the image size.
                if (flipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(face.getBounds(),
                            new Size(activeRect.width(), activeRect.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(face.getBounds(),
                        snapInfo.getSize(), activeRect, scalerRect.get());
            }
        }
        localtmParam.faces = faces;

        localtmParam.ev = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        // These four fields are filled only when the node id is not 2400100, and each of the last
        // three also needs its own feature flag.
        localtmParam.specialSceneAe = mNodeId != 2400100 ? SemCaptureResult.get(snapCaptureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE) : null;
        if (mNodeId != 2400100 && mCapability.getSamsungFeaturePersonalPreset())
            localtmParam.personalPresetIndex = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.CONTROL_PERSONAL_PRESET_INDEX)).orElse(0);
        if (mNodeId != 2400100 && mCapability.getSamsungFeature3aExtraInfoAvailable())
            localtmParam.personalizeParams = SemCaptureResult.get(snapCaptureResult, SemCaptureResult.STATISTICS_3A_EXTRA_INFO);
        if (mNodeId != 2400100)
            localtmParam.colorTemperature = (Integer) Optional.ofNullable(SemCaptureResult.get(snapCaptureResult, SemCaptureResult.CONTROL_COLOR_TEMPERATURE)).orElse(0);

        nativeCall(NATIVE_COMMAND_PROCEE_LOCAL_TM, receivedBuffer, validImgRegion, localtmParam);

        // Only non-empty debug data is attached, as App4 extra debug info, and the field is then
        // cleared for the next picture.
        if (mDebugInfo != null && mDebugInfo.length > 0) {
            imageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            mDebugInfo = null;
        }
        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture X");
        // The input buffer object itself is returned; no new buffer is created here.
        return imageBuffer;
    }
}
