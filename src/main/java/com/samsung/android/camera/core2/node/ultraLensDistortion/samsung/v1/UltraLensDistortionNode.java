/*
 * Corrects ultra-wide lens distortion on still pictures through a native node, using four native
 * commands. setActivate sends INIT or DEINIT and records the state in mInit, and onDeinitialized
 * also sends DEINIT; each acts only on a state change, so repeated calls send nothing.
 * processPicture works only while mInit is set: it reads the zoom ratio, sends face and crop data
 * to native, then runs PROCESS and flags success in the bundle. mStateLock guards mInit and every
 * native call. reconfigure or a capability carried in the bundle may replace mCapability.
 */
package com.samsung.android.camera.core2.node.ultraLensDistortion.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Map;

public class UltraLensDistortionNode extends UltraLensDistortionNodeBase {
    private static final CLog.Tag SEC_ULTRA_LENS_DISTORTION_V1_TAG = new CLog.Tag(
            UltraLensDistortionNode.class.getSimpleName());
    /**
     * Command ids 1 to 4 select the native operation. PROCESS and FACE_INFO also declare the
     * argument types their nativeCall must pass, in that order, and only PROCESS returns a value
     * (a Boolean).
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(1) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_DEINIT = new NativeNode.Command<Void>(2) {};
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Boolean>(3,
            DirectBuffer.class, UltraLensDistortionParam.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_FACE_INFO = new NativeNode.Command<Void>(4,
            Face[].class, Rect.class, Rect.class) {};

    /**
     * Source of sensor-crop support and the active array size. It is replaced by reconfigure, and
     * per picture by a capability found in the bundle.
     */
    private CamCapability mCapability;

    /**
     * True between a sent INIT and the next DEINIT; it is read and written only while mStateLock
     * is held.
     */
    private boolean mInit;


    public UltraLensDistortionNode(CamCapability camCapability, NodeCallback callback) {
        // Passing true for hasNativeNode gives this node the native counterpart that nativeCall
        // reaches.
        super(2600100, SEC_ULTRA_LENS_DISTORTION_V1_TAG, true);
        mCapability = camCapability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(SEC_ULTRA_LENS_DISTORTION_V1_TAG, "processPicture E");
        // INIT and DEINIT are sent under mStateLock, so holding it here keeps them out of the
        // processing below.
        mStateLock.lock();
        try {
            // Without INIT the picture is returned untouched and only a warning is logged.
            if (mInit) {
                CaptureResult captureResult = picture.getImageInfo().getCaptureResult();
                Float zoom = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
                // A capability in the bundle overrides the stored one and stays in effect for
                // later pictures too.
                if (bundle.get(ExtraBundle.INFO_CAMCAPABILITY) != null) {
                    mCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                }
                // A missing zoom ratio skips both native calls, so the picture and the
                // processed-option bits stay as they were.
                if (zoom != null) {
                    Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
                    Integer sensorStreamType = null;
                    // The stream type is read only when sensor crop is supported; otherwise null
                    // goes to getSensorInfoActiveArraySize.
                    if (mCapability.getSamsungFeatureSensorCropAvailable()) {
                        sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                    }
                    Rect sensorSize = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
                    // Face info is sent before PROCESS, together with the active array for the
                    // stream type and the capture's crop region.
                    nativeCall(NATIVE_COMMAND_FACE_INFO, faces,
                            mCapability.getSensorInfoActiveArraySize(sensorStreamType), sensorSize);
                    UltraLensDistortionParam param = new UltraLensDistortionParam();
                    param.pictureSize = picture.getImageInfo().getSize();
                    param.strideInfo = picture.getImageInfo().getStrideInfo();
                    param.zoomRatio = zoom;
                    // The picture buffer itself goes to native, and the method returns this same
                    // ImageBuffer whether or not PROCESS succeeded.
                    Boolean result = nativeCall(NATIVE_COMMAND_PROCESS, picture, param);

                    if (result) {
                        // Existing option bits are kept. For example, an option of 4 becomes 5,
                        // and an absent option becomes 1.
                        Integer option = bundle.get(ExtraBundle.INFO_PROCESSED_OPTION);
                        // bit 1 marks the picture as lens-distortion corrected
                        bundle.put(ExtraBundle.INFO_PROCESSED_OPTION, (option != null)
                                ? (option | 1) : 1);
                    }
                }
            } else {
                CLog.w(SEC_ULTRA_LENS_DISTORTION_V1_TAG, "processPicture - need Initialize");
            }
        } finally {
            mStateLock.unlock();
        }
        CLog.i(SEC_ULTRA_LENS_DISTORTION_V1_TAG, "processPicture X");
        return picture;
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();
        // DEINIT is sent only if INIT was, so a node already turned off by setActivate(false) does
        // not send DEINIT twice.
        mStateLock.lock();
        try {
            if (mInit) {
                nativeCall(NATIVE_COMMAND_DEINIT);
                mInit = false;
            }
        } finally {
            mStateLock.unlock();
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> map) {
        super.onInitialized(map);
    }

    @Override
    public void setActivate(boolean activate) {
        // The base call runs first, outside mStateLock; the native INIT or DEINIT then follows
        // under the lock.
        super.setActivate(activate);
        // mStateLock, not this node's monitor: initialize() calls here holding mStateLock, and
        // processing takes the monitor before mStateLock.
        mStateLock.lock();
        try {
            // Each branch acts only on a state change, so repeated activate or deactivate calls
            // send no further native command.
            if (activate) {
                if (!mInit) {
                    nativeCall(NATIVE_COMMAND_INIT);
                    mInit = true;
                }
            } else {
                if (mInit) {
                    nativeCall(NATIVE_COMMAND_DEINIT);
                    mInit = false;
                }
            }
        } finally {
            mStateLock.unlock();
        }
    }
}
