/*
 * Turns YUV captures from a main and a sub physical camera into one bokeh picture by driving a
 * native library through numbered commands. Each processPicture call sends that frame's metadata
 * and buffer to the library. Main frames also send face, focus and optional local tone-map data.
 * Depth and confidence maps from the ExtraBundle are sent at most once per shot. When the base
 * class reports the last expected YUV input, the library renders the bokeh result, and
 * sendNextNode emits the main and sub copies and returns the result. Native callbacks fill a
 * shared metadata map that sendNextNode hands to the node callback. onInitialized must run before
 * processing, since it registers the callbacks, starts the library and loads the calibration data.
 */
package com.samsung.android.camera.core2.node.dualBokeh.samsung.v1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps per-shot state in fields between processPicture calls: the main and sub copies, their
 * ImageInfo, the skip flags and the native metadata map. The inputs that make up one shot
 * therefore have to pass through the same instance, one shot at a time.
 */
public class SecDualBokehNode extends DualBokehNodeBase {
    private static final CLog.Tag SEC_DUAL_BOKEH_V1_TAG
            = new CLog.Tag("V1/" + SecDualBokehNode.class.getSimpleName());

    /**
     * Fills both entries of the WDR exposure-time array when the capture result lacks that key. It
     * sits beside the fixed two-entry sensitivity default used in processPicture.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;

    // Native command constants
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100) {
    };
    /**
     * Each command pairs a numeric id with the classes of its arguments, and callers pass the
     * arguments in that order; this one carries a single Integer from setDeviceOrientation.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION = new NativeNode.Command<Void>(101,
            Integer.class) {
    };
    /**
     * Returns false when the library rejects the buffer. Its arguments are the picture, its size
     * and whether it came from the main camera, and processPicture reports error 2 on false.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_SET_BUFFER_INFO = new NativeNode.Command<Boolean>(
            102, DirectBuffer.class, Size.class, Boolean.class) {
    };
    /**
     * Sent for every YUV input of either camera, together with the main-camera flag, so the
     * library can tell which frame each metadata set belongs to.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAPTURE_METADATA_INFO = new NativeNode.Command<Void>(
            103, ExtraCaptureInfo.class, Boolean.class) {
    };
    /**
     * The faces array may be null. The active array and crop region go with it so the face bounds,
     * which are in sensor coordinates, can be placed in the picture.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(104,
            Face[].class, Rect.class, Rect.class) {
    };
    /**
     * Carries a focus rectangle that setFocusInfo has already converted to image coordinates, plus
     * the size of the buffer it refers to.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FOCUS_INFO = new NativeNode.Command<Void>(105,
            Rect.class, Size.class) {
    };
    /**
     * Its arguments are the output buffer, the main input copy and the output size. The Boolean
     * result decides whether sendNextNode also emits the main and sub copies.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE
            = new NativeNode.Command<Boolean>(106, DirectBuffer.class, DirectBuffer.class, Size.class) {
    };
    /**
     * Skin-soften level, sent from setSkinSoftenLevel with the value read from the capture result.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_SKIN_SOFTEN_LEVEL
            = new NativeNode.Command<Void>(107, Integer.class) {
    };
    /**
     * Face skin-colour level, sent from setFaceColorLevel.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_FACE_COLOR_LEVEL
            = new NativeNode.Command<Void>(108, Integer.class) {
    };
    /**
     * Blur strength; processPicture sends it only when the special bokeh effect is not supported.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_BLUR_LEVEL
            = new NativeNode.Command<Void>(109, Integer.class) {
    };
    /**
     * Effect type; processPicture sends it only when the special bokeh effect is supported and the
     * capture result carries effect info.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_EFFECT_TYPE
            = new NativeNode.Command<Void>(110, Integer.class) {
    };
    /**
     * Effect level, sent together with the effect type from the same result pair.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_EFFECT_LEVEL
            = new NativeNode.Command<Void>(111, Integer.class) {
    };
    /**
     * Bokeh state; processPicture reads it from the sub camera's capture result, not the main one.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BOKEH_STATE = new NativeNode.Command<Void>(112,
            Integer.class) {
    };
    /**
     * Flip mode; processPicture sends it only when the capability lists more than one flip mode.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new NativeNode.Command<Void>(113,
            Integer.class) {
    };
    /**
     * Local tone-map parameters built by setLocalTmInfo; sent only when the dynamic-shot extra
     * info asks for them.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_LOCAL_TM_INFO = new NativeNode.Command<Void>(114,
            LocaltmNodeBase.LocaltmInitParam.class) {
    };
    /**
     * Shot mode, derived by PublicMetadata.getDsMode from the dynamic-shot hint of the main frame.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOT_MODE = new NativeNode.Command<Void>(115,
            Integer.class) {
    };
    /**
     * Camera id, sent after init and again by reconfigure when the id changes.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_ID = new NativeNode.Command<Void>(116,
            Integer.class) {
    };
    /**
     * Dual-camera calibration blob, copied into a direct buffer first; sent from onInitialized and
     * from reconfigure on a camera-id change.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CALIBRATION_DATA = new NativeNode.Command<Void>(
            117, DirectBuffer.class) {
    };


    /**
     * Sensor stream type; sent only when the capability supports sensor crop and the result
     * carries the value.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SENSOR_STREAM_TYPE = new NativeNode.Command<Void>(
            118, Integer.class) {
    };

    /**
     * Autofocus mode of the main frame; skipped with an error log when the result has none.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_AF_MODE = new NativeNode.Command<Void>(119,
            Integer.class) {
    };

    /**
     * Depth calibration; sent only when the capability lists DEPTH16 depth sizes for the main
     * physical camera.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA
            = new NativeNode.Command<Void>(120, DirectBuffer.class) {
    };

    /**
     * Depth map with its size and timestamp. mSkipDepth limits it to one send per shot, and the
     * flag is reset in sendNextNode.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_SET_TOF_DATA
            = new NativeNode.Command<Boolean>(121, DirectBuffer.class,
            Size.class, Long.class) {
    };

    /**
     * Confidence map with its size and timestamp, limited to one send per shot by
     * mSkipConfidenceMap.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_SET_CONFIDENCE_DATA
            = new NativeNode.Command<Boolean>(122, DirectBuffer.class,
            Size.class, Long.class) {
    };

    /**
     * Timestamp of the current picture. It is sent immediately before SET_BUFFER_INFO so it
     * describes the buffer that follows.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BUFFER_TIMESTAMP
            = new NativeNode.Command<Void>(123, Long.class) {
    };

    /**
     * Main picture size, sent before the face and focus data of the same main frame.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_MAIN_PICTURE_SIZE
            = new NativeNode.Command<Void>(124, Size.class) {
    };

    /**
     * Preview info from the capture result, sent for main frames only when mNeedPreviewInfo is
     * set.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PREVIEW_INFO
            = new NativeNode.Command<Void>(125, DirectBuffer.class) {
    };

    /**
     * Replaced at the start of each processPicture call. setFaceInfo, setFocusInfo and
     * setLocalTmInfo all read it, so they describe the frame currently being processed.
     */
    private TotalCaptureResult mTotalCaptureResult;
    /**
     * Last orientation passed to setDeviceOrientation; the fields below cache the other levels the
     * same way, including values that processPicture reads from capture results.
     */
    private int mDeviceOrientation;
    private int mBokehFaceColorLevel;
    private int mBokehSkinSoftLevel;
    private int mBokehBlurLevel;
    private int mBokehEffectType;
    private int mBokehEffectLevel;
    /**
     * True when the capability lists more than one flip mode; with one or none, flip mode is never
     * sent.
     */
    private boolean mAvailableFlipMode;
    /**
     * Picks which controls processPicture forwards: effect type and level when true, blur strength
     * when false.
     */
    private boolean mIsBokehEffectSupport;
    /**
     * Size of the last sub frame; sendNextNode restores it onto mSubPictureImageInfo before
     * emitting the sub copy.
     */
    private Size mSubPictureSize;
    /**
     * Size of the last main frame, or of the final input when no main frame was stored. It is also
     * the fallback output size when the ExtraBundle gives none.
     */
    private Size mMainPictureSize;
    /**
     * Copy of the sub frame's ImageInfo with its capture result attached, used to describe the
     * emitted sub copy.
     */
    private ImageInfo mSubPictureImageInfo;
    /**
     * Copy of the main frame's ImageInfo. It is reused for the bokeh output, and sendNextNode
     * overwrites its size and stride; that is why the main size is set back before the main copy
     * is emitted.
     */
    private ImageInfo mPictureImageInfo;
    private CamCapability mCamCapability;

    // Buffers
    private DirectBuffer mMainResultBuffer;
    /**
     * Copy of the sub frame's pixels. It is kept across shots and reallocated only when the
     * required size changes.
     */
    private DirectBuffer mSubResultBuffer;
    /**
     * Output of the native bokeh render, sized by the NV21 size of the result size without stride
     * padding.
     */
    private DirectBuffer mBokehResultBuffer;
    /**
     * Raw calibration bytes read from the capability; copied into direct buffers before they are
     * sent, and cleared on deinitialization.
     */
    private byte[] mDualCalibration;
    private byte[] mTofCalibration;
    /**
     * Set by the native local tone-map callback and attached once as extra debug info to the bokeh
     * output, then cleared.
     */
    private byte[] mLtmDebugInfo;

    /**
     * Computed once in the constructor from whether any DEPTH16 depth sizes exist for the main
     * physical camera.
     */
    private boolean mAvailableTofData;
    /**
     * Set after the first depth or confidence map of a shot is sent and reset in sendNextNode, so
     * later inputs of the same shot do not resend their maps.
     */
    private boolean mSkipDepth;
    private boolean mSkipConfidenceMap;

    /**
     * Checked non-null in the constructor. It receives error codes and the collected metadata map.
     */
    private final NodeCallback mNodeCallback;

    /**
     * Native event 1; its value is received and ignored.
     */
    private final NativeNode.NativeCallback mDualBokehProgressNativeCallback = new NativeNode.NativeCallback<Integer,
            Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer arg1, Void obj, Void arg2) {
        }
    };

    /**
     * Native event 2 passes the library's error code straight to the node callback.
     */
    private final NativeNode.NativeCallback mDualBokehErrorNativeCallback = new NativeNode.NativeCallback<Integer,
            Void, Void>(2) {
        @Override
        public void onPostEventFromNative(Integer ret, Void obj, Void arg2) {
            if (mNodeCallback != null) {
                mNodeCallback.onError(ret);
            }
        }
    };

    /**
     * Native event 3 delivers three arrays, stored under keys 0, 1 and 2 of the metadata map until
     * sendNextNode hands the map over.
     */
    private final NativeNode.NativeCallback mDualBokehDefaultMetaDataNativeCallback
            = new NativeNode.NativeCallback<byte[], byte[], byte[]>(3) {
        @Override
        public void onPostEventFromNative(byte[] dofMetadata, byte[] depthMap, byte[] extraData) {

            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set SefData: dofMetadata, depthMap, extraData");
            if (mSefData != null) {
                mSefData.put(0, dofMetadata);
                mSefData.put(1, depthMap);
                mSefData.put(2, extraData);
            }
        }
    };

    /**
     * Native event 4 stores depth data under key 3.
     */
    private final NativeNode.NativeCallback mDualBokehTofMetaDataNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(4) {
        @Override
        public void onPostEventFromNative(byte[] tofData, Void obj, Void arg2) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set SefData: tof data");
            // Null arrays are skipped because ConcurrentHashMap rejects null values.
            if (mSefData != null && tofData != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehTofMetaDataNativeCallback: tof data size="
                        + tofData.length);
                mSefData.put(3, tofData);
            }
        }
    };

    /**
     * Native event 5 stores confidence data under key 4; a null array is skipped for the same
     * reason.
     */
    private final NativeNode.NativeCallback mDualBokehConfidenceMetaDataNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(5) {
        @Override
        public void onPostEventFromNative(byte[] confidenceData, Void arg1, Void arg2) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set confidence data");
            if (mSefData != null && confidenceData != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehConfidenceMetaDataNativeCallback: confidence "
                        + "data size=" + confidenceData.length);
                mSefData.put(4, confidenceData);
            }
        }
    };

    /**
     * Native event 6 replaces any previous debug data, so a null or empty delivery stops stale
     * data from being attached to the next bokeh output.
     */
    private final NativeNode.NativeCallback mDualBokehLocalTmDebugDataNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(6) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "get local tm debug data");
            if (debugInfo != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehLocalTmDebugDataNativeCallback: debugInfo " +
                        "size=" + debugInfo.length);
                mLtmDebugInfo = debugInfo;
            } else {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehLocalTmDebugDataNativeCallback: debugInfo " +
                        "is null.");
                mLtmDebugInfo = null;
            }
        }
    };

    /**
     * Native event 7 stores core info data under key 5.
     */
    private final NativeNode.NativeCallback mDualBokehCoreInfoMetaDataNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(7) {
        @Override
        public void onPostEventFromNative(byte[] coreInfoData, Void arg1, Void arg2) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set core info data");
            if (mSefData != null && coreInfoData != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehCoreInfoMetaDataNativeCallback: coreInfo "
                        + "size=" + coreInfoData.length);
                mSefData.put(5, coreInfoData);
            }
        }
    };


    /**
     * True from node minor version 1 upward; for example, v1.0 gives false and v1.1 gives true.
     */
    private boolean mNeedPreviewInfo;
    /**
     * Physical id that marks a frame as coming from the main camera, unless the ExtraBundle states
     * that explicitly.
     */
    private String mMainPhysicalId;
    /**
     * Keys 0 to 5 are filled by the native callbacks. The map is passed to the node callback and
     * cleared in sendNextNode, and also cleared on reconfigure and deinitialization.
     */
    private final Map<Integer, byte[]> mSefData = new ConcurrentHashMap<>();

    /**
     * Numeric form of the capability's camera id. reconfigure compares against it to decide
     * whether calibration must be resent.
     */
    private int mCameraId;

    /**
     * Reads only capability values here; nothing reaches the native library until onInitialized.
     * Integer.parseInt throws NumberFormatException if the capability's camera id is not a decimal
     * number.
     */
    public SecDualBokehNode(DualBokehInitParam dualBokehInitParam, NodeCallback callback) {
        super(2300100, SEC_DUAL_BOKEH_V1_TAG, true);
        NodeFeature.NodeVersionInfo versionInfo = NodeFeature.getNodeVersionInfo(getClass());
        CLog.v(SEC_DUAL_BOKEH_V1_TAG, "SecDualBokehNode(v%d.%d) - dualBokehInitParam %s, callback %s",
                versionInfo.majorVersion, versionInfo.minorVersion, dualBokehInitParam, callback);

        // Both arguments are checked before use, since the following lines dereference the init
        // parameter and the constructor keeps the callback.
        ConditionChecker.checkNotNull(dualBokehInitParam, "dualBokehInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mDualCalibration = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraDualCalibration();
        mMainPhysicalId = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
        mIsBokehEffectSupport = dualBokehInitParam.camCapability.getSamsungFeatureBokehSpecialEffectAvailable();
        mTofCalibration = dualBokehInitParam.camCapability.getSamsungDepthCalibration(mMainPhysicalId);
        // Depth data counts as available when the list of DEPTH16 sizes for the main physical
        // camera is non-empty.
        mAvailableTofData = !dualBokehInitParam.camCapability.getSamsungDepthAvailableDepthSizes(mMainPhysicalId,
                ImageFormat.DEPTH16).isEmpty();

        mNodeCallback = callback;
        mCameraId = Integer.parseInt(dualBokehInitParam.camCapability.getCameraId());
        mAvailableFlipMode = dualBokehInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = dualBokehInitParam.camCapability;

        // The skip flags start false so the first depth and confidence maps of the first shot are
        // sent.
        mSkipDepth = false;
        mSkipConfidenceMap = false;

        mNeedPreviewInfo = versionInfo.minorVersion >= 1;
    }

    /**
     * Refreshes the capability-derived fields and drops any collected metadata. Camera id and
     * calibration are pushed to the native side only when the numeric camera id differs from the
     * stored one; with the same id, the library keeps the calibration it already has.
     */
    @Override
    public synchronized void reconfigure(DualBokehInitParam dualBokehInitParam) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "reconfigure - %s", dualBokehInitParam);
        mMainPhysicalId = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
        mIsBokehEffectSupport = dualBokehInitParam.camCapability.getSamsungFeatureBokehSpecialEffectAvailable();
        mAvailableFlipMode = dualBokehInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = dualBokehInitParam.camCapability;
        mSefData.clear();
        int cameraId = Integer.parseInt(dualBokehInitParam.camCapability.getCameraId());
        if (mCameraId != cameraId) {
            mCameraId = cameraId;
            // setCameraId only forwards the id, so mCameraId is updated on the line above to keep
            // later comparisons correct.
            setCameraId(cameraId);
            mDualCalibration = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraDualCalibration();
            if (mDualCalibration != null) {
                // The calibration bytes are copied into a freshly allocated direct ByteBuffer, the
                // form DirectBuffer.wrap takes here, before the command is sent.
                ByteBuffer dualBuffer = ByteBuffer.allocateDirect(mDualCalibration.length);
                dualBuffer.put(mDualCalibration);
                DirectBuffer dualCalibrationBuffer = DirectBuffer.wrap(dualBuffer, false);
                nativeCall(NATIVE_COMMAND_SET_CALIBRATION_DATA, dualCalibrationBuffer);
            } else {
                CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mDualCalibration is null on reconfigure");
            }

            mTofCalibration = dualBokehInitParam.camCapability.getSamsungDepthCalibration(mMainPhysicalId);
            // Depth calibration needs both the blob and depth availability. mAvailableTofData here
            // is the value computed in the constructor.
            if (mTofCalibration != null && mAvailableTofData) {
                ByteBuffer tofBuffer = ByteBuffer.allocateDirect(mTofCalibration.length);
                tofBuffer.put(mTofCalibration);
                DirectBuffer tofCalibrationBuffer = DirectBuffer.wrap(tofBuffer, false);
                nativeCall(NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA, tofCalibrationBuffer);
            } else {
                CLog.w(SEC_DUAL_BOKEH_V1_TAG, "mTofCalibration fail on reconfigure, "
                        + "mAvailableTofData : " + mAvailableTofData
                        + ", mTofCalibration : " + (mTofCalibration == null ? "null" :
                        mTofCalibration.length));
            }
        }
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * Caches the value for the getter, then forwards it through tryNativeCall. The face-colour,
     * skin-soften, blur, effect-type and effect-level setters below follow the same
     * cache-then-forward pattern.
     */
    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, deviceOrientation);
    }

    @Override
    public int getFaceColorLevel() {
        return mBokehFaceColorLevel;
    }

    @Override
    public void setFaceColorLevel(int faceColorLevel) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFaceColorLevel " + faceColorLevel);
        mBokehFaceColorLevel = faceColorLevel;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_FACE_COLOR_LEVEL, faceColorLevel);
    }

    @Override
    public int getSkinSoftenLevel() {
        return mBokehSkinSoftLevel;
    }

    @Override
    public void setSkinSoftenLevel(int skinSoftenLevel) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setPictureSkinSoftenLevel " + skinSoftenLevel);
        mBokehSkinSoftLevel = skinSoftenLevel;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_SKIN_SOFTEN_LEVEL, skinSoftenLevel);
    }

    @Override
    public int getBokehBlurLevel() {
        return mBokehBlurLevel;
    }

    @Override
    public void setBokehBlurLevel(int bokehBlurLevel) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehBlurLevel " + bokehBlurLevel);
        mBokehBlurLevel = bokehBlurLevel;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_BLUR_LEVEL, bokehBlurLevel);
    }

    @Override
    public int getBokehEffectType() {
        return mBokehEffectType;
    }

    @Override
    public void setBokehEffectType(int bokehEffectType) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehEffectType " + bokehEffectType);
        mBokehEffectType = bokehEffectType;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_EFFECT_TYPE, bokehEffectType);
    }

    @Override
    public int getBokehEffectLevel() {
        return mBokehEffectLevel;
    }

    @Override
    public void setBokehEffectLevel(int bokehEffectLevel) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehEffectLevel " + bokehEffectLevel);
        mBokehEffectLevel = bokehEffectLevel;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_EFFECT_LEVEL, bokehEffectLevel);
    }

    /**
     * Bokeh state is forwarded without being cached; processPicture calls this with the sub
     * frame's state.
     */
    @Override
    public void setBokehState(int bokehState) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehState " + bokehState);
        tryNativeCall(NATIVE_COMMAND_SET_BOKEH_STATE, bokehState);
    }

    /**
     * Flip mode is neither cached nor logged; processPicture calls this only when more than one
     * flip mode exists.
     */
    @Override
    public void setFlipMode(int flipMode) {
        tryNativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);
    }

    /**
     * Sends the id to the library only; the mCameraId field is maintained by the constructor and
     * reconfigure.
     */
    @Override
    public void setCameraId(int cameraId) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setCameraId " + cameraId);
        tryNativeCall(NATIVE_COMMAND_SET_CAMERA_ID, cameraId);
    }

    /**
     * Preview result metadata is ignored by this node.
     */
    @Override
    public void setPreviewResultMeta(byte[] resultMeta) {
    }

    /**
     * Handles one YUV input of a multi-frame shot. Every frame sends its metadata, per-frame
     * controls and buffer to the library. Main frames are also copied and send face, focus and
     * tone-map data, while sub frames are copied and send the bokeh state. Only when
     * isMaxYuvInputCount() reports true is the bokeh rendered and its result returned; every
     * earlier input returns null. A null size reports error 1, and a rejected buffer or an
     * InvalidOperationException reports error 2; in all three cases the method returns null.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture E - picture %s", picture);
        boolean ret;
        ImageInfo pictureInfo = picture.getImageInfo();
        // Stored in a field so the helper methods called below read this frame's result.
        mTotalCaptureResult = pictureInfo.getCaptureResult();
        Size size = pictureInfo.getSize();
        if (size == null) {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "pictureSize is null");
            mNodeCallback.onError(1);
            return null;
        }

        // A depth map in the ExtraBundle is sent only while mSkipDepth is false, so it is sent at
        // most once per shot even if several inputs carry one.
        Optional.ofNullable(extraBundle.get(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH)).ifPresent(bufferTofDepth -> {
            if (!mSkipDepth) {
                nativeCall(NATIVE_COMMAND_SET_TOF_DATA, bufferTofDepth,
                        bufferTofDepth.getImageInfo().getSize(), bufferTofDepth.getImageInfo().getTimestamp());
                mSkipDepth = true;
            }
        });
        // The confidence map follows the same once-per-shot rule through mSkipConfidenceMap.
        Optional.ofNullable(extraBundle.get(ExtraBundle.MULTI_PICTURE_DATA_CONFIDENCE)).ifPresent(confidence -> {
            if (!mSkipConfidenceMap) {
                nativeCall(NATIVE_COMMAND_SET_CONFIDENCE_DATA, confidence,
                        confidence.getImageInfo().getSize(), confidence.getImageInfo().getTimestamp());
                mSkipConfidenceMap = true;
            }
        });

        ImageInfo.StrideInfo inputStrideInfo = pictureInfo.getStrideInfo();
        int width = size.getWidth();
        int height = size.getHeight();
        // Stride-aware NV21 size of this frame. It sizes the main or sub copy, so padded rows are
        // copied as they are.
        int pictureSize = ImageUtils.getNV21BufferSize(size, inputStrideInfo);
        int pictureFormat = pictureInfo.getFormat();

        // The stream type is read only when sensor crop is supported; otherwise null is passed to
        // the active-array lookup and the stream-type command is skipped.
        Integer sensorStreamType = null;
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }

        Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
        // Only YUV_420_888 is processed; any other format is logged and the method returns null
        // without sending anything further.
        switch (pictureFormat) {
            case ImageFormat.YUV_420_888: {
                try {
                    // The frame is main when its physical id equals mMainPhysicalId. An explicit
                    // main-camera flag in the ExtraBundle overrides that comparison.
                    Boolean isMainPhysicalId = false;
                    if (mMainPhysicalId != null) {
                        isMainPhysicalId = mMainPhysicalId.equals(picture.getImageInfo().getPhysicalId());
                    }
                    if (extraBundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID)
                            != null) {
                        isMainPhysicalId = extraBundle.get(ExtraBundle
                                .MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID);
                    }

                    ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
                    // Missing result keys fall back to fixed defaults, such as brightness 0, gyro
                    // state -1 and focus distance 1, so the metadata command always receives a
                    // complete set.
                    extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);

                    extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{99, 99});
                    extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                            .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

                    extraCaptureInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
                    extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
                    extraCaptureInfo.rowStride = inputStrideInfo.getRowStride();
                    extraCaptureInfo.heightSlice = inputStrideInfo.getHeightSlice();
                    Float zoomRatio = SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
                    // A reported ratio in [0.5, 1) is used as it is. Anything else, or no value,
                    // is derived from the crop region: for example, an active width of 4000 and a
                    // crop width of 2000 give 2.0, and a missing crop region gives 1.0.
                    if (zoomRatio == null || ! (zoomRatio < 1.f && zoomRatio >= 0.5f)) {
                        // Derive the zoom ratio from the crop region
                        Rect cropRegion = SemCaptureResult.get(mTotalCaptureResult,
                                CaptureResult.SCALER_CROP_REGION);
                        extraCaptureInfo.zoomRatio = (cropRegion == null) ? 1.f :
                                (float) activeArraySize.width() / cropRegion.width();
                        CLog.v(SEC_DUAL_BOKEH_V1_TAG, "processPicture: sensorInfoActiveArraySize %s" +
                                " cropRegion %s", activeArraySize, cropRegion);
                    } else {
                        // Zoom ratio within [0.5, 1) is used as reported
                        extraCaptureInfo.zoomRatio = zoomRatio;
                    }

                    extraCaptureInfo.ev = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
                    extraCaptureInfo.lensFocusDistance = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            CaptureResult.LENS_FOCUS_DISTANCE)).orElse(1.f);

                    CLog.v(SEC_DUAL_BOKEH_V1_TAG, "processPicture: " + extraCaptureInfo);
                    // Sent for every input of either camera before the branch below, with the main
                    // flag telling the library which camera it describes.
                    nativeCall(NATIVE_COMMAND_SET_CAPTURE_METADATA_INFO, extraCaptureInfo, isMainPhysicalId);
                    CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - mainPhysicalId : " + isMainPhysicalId
                            + ", getCurrentYuvCount : " + getCurrentYuvCount()
                            + " , getMaxYuvInputCount : " + getMaxYuvInputCount());
                    // The main-frame work runs only while getCurrentYuvCount() is at most 2. A
                    // main frame beyond that count takes neither branch but still sends the shared
                    // controls and its buffer.
                    if (isMainPhysicalId && getCurrentYuvCount() <= 2) {
                        // Preview info is copied into a direct buffer like the calibration data;
                        // if it is missing, only an error is logged and processing continues.
                        if (mNeedPreviewInfo) {
                            byte[] previewInfo = SemCaptureResult.get(mTotalCaptureResult,
                                    SemCaptureResult.CONTROL_BOKEH_DUAL_PREVIEW_INFO);
                            if (previewInfo != null) {
                                ByteBuffer nativePreviewInfoBuffer = ByteBuffer.allocateDirect(previewInfo.length);
                                nativePreviewInfoBuffer.put(previewInfo);
                                DirectBuffer previewInfoBuffer = DirectBuffer.wrap(nativePreviewInfoBuffer, false);
                                nativeCall(NATIVE_COMMAND_SET_PREVIEW_INFO, previewInfoBuffer);
                            } else {
                                CLog.e(SEC_DUAL_BOKEH_V1_TAG,"processPicture - Preview info is null.");
                            }
                        }

                        Integer afMode = mTotalCaptureResult.get(CaptureResult.CONTROL_AF_MODE);
                        if (afMode != null) {
                            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - af mode is " + afMode);
                            nativeCall(NATIVE_COMMAND_SET_AF_MODE, afMode);
                        } else {
                            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture - af mode is null");
                        }

                        // The dynamic-shot hint is turned into a shot mode, which is sent as the
                        // shot-mode command and logged in hex.
                        int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(mTotalCaptureResult,
                                SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - dsMode(0x%X)", dsMode);
                        nativeCall(NATIVE_COMMAND_SET_SHOT_MODE, dsMode);

                        // The main size and a copy of its ImageInfo are kept so sendNextNode can
                        // describe the main copy and the bokeh output later, possibly on a call
                        // for a different frame.
                        mMainPictureSize = new Size(width, height);
                        mPictureImageInfo = new ImageInfo(pictureInfo);
                        mPictureImageInfo.setCaptureResult(mTotalCaptureResult);
                        // The main copy buffer is reused across shots and reallocated only when
                        // the stride-aware size changes, for example when the resolution changes.
                        if (mMainResultBuffer == null || mMainResultBuffer.capacity() != pictureSize) {
                            mMainResultBuffer = DirectBuffer.allocate(pictureSize);
                        }

                        // Rewinding before the copy makes it start at offset 0, and rewinding
                        // after leaves the buffer readable from the start by the native render and
                        // by sendNextNode.
                        mMainResultBuffer.rewind();
                        picture.get(mMainResultBuffer);
                        mMainResultBuffer.rewind();

                        // The size goes first, then faces, focus and, when requested, tone-map
                        // data, all taken from this main frame's capture result.
                        nativeCall(NATIVE_COMMAND_SET_MAIN_PICTURE_SIZE, mMainPictureSize);
                        setFaceInfo(activeArraySize);
                        setFocusInfo(size, activeArraySize);
                        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                                SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0);
                        // Local tone-map data is sent only when the dynamic-shot extra info flags
                        // it; a missing value counts as 0.
                        if (PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo)) {
                            setLocalTmInfo(size, activeArraySize);
                        }
                    } else if (!isMainPhysicalId) {
                        mSubPictureSize = new Size(width, height);
                        mSubPictureImageInfo = new ImageInfo(pictureInfo);
                        mSubPictureImageInfo.setCaptureResult(mTotalCaptureResult);
                        if (mSubResultBuffer == null || mSubResultBuffer.capacity() != pictureSize) {
                            mSubResultBuffer = DirectBuffer.allocate(pictureSize);
                        }

                        mSubResultBuffer.rewind();
                        picture.get(mSubResultBuffer);
                        mSubResultBuffer.rewind();

                        setBokehState(Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                                SemCaptureResult.CONTROL_BOKEH_STATE)).orElse(0));
                    }
                    // Sent only when the stream type was read above.
                    Optional.ofNullable(sensorStreamType).ifPresent(streamType -> {
                        nativeCall(NATIVE_COMMAND_SET_SENSOR_STREAM_TYPE, streamType);
                    });

                    // With effect support, type and level come from one result pair, and each
                    // missing half defaults to 0. Without it, blur strength is sent, and a missing
                    // value defaults to 0.
                    if (mIsBokehEffectSupport) {
                        Pair<Integer, Integer> bokehEffectInfo =
                                SemCaptureResult.get(mTotalCaptureResult,
                                        SemCaptureResult.CONTROL_BOKEH_SPECIAL_EFFECT_INFO);
                        Optional.ofNullable(bokehEffectInfo).ifPresent(effectInfo -> {
                            setBokehEffectType(Optional.ofNullable(effectInfo.first).orElse(0));
                            setBokehEffectLevel(Optional.ofNullable(effectInfo.second).orElse(0));
                        });
                    } else {
                        setBokehBlurLevel(Optional.ofNullable(
                                SemCaptureResult.get(mTotalCaptureResult,
                                        SemCaptureResult.CONTROL_BOKEH_BLUR_STRENGTH)).orElse(0));
                    }

                    if (mAvailableFlipMode) {
                        setFlipMode(Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                                SemCaptureResult.SCALER_FLIP_MODE)).orElse(0));
                    }

                    // Skin-soften and skin-colour levels are forwarded for every frame, each
                    // defaulting to 0.
                    setSkinSoftenLevel(Optional.ofNullable(
                            SemCaptureResult.get(mTotalCaptureResult,
                                    SemCaptureResult.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL)).orElse(0));
                    setFaceColorLevel(Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult,
                            SemCaptureResult.CONTROL_BEAUTY_FACE_SKIN_COLOR)).orElse(0));

                    // The timestamp is sent just before the buffer so both refer to the same
                    // frame.
                    nativeCall(NATIVE_COMMAND_SET_BUFFER_TIMESTAMP, picture.getImageInfo().getTimestamp());
                    // The library receives the original picture, not the copy, together with its
                    // size and the main flag.
                    ret = nativeCall(NATIVE_COMMAND_SET_BUFFER_INFO, picture, size, isMainPhysicalId);
                    if (!ret) {
                        CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture - set buffer fail, mainPhysicalId = " +
                                isMainPhysicalId);
                        mNodeCallback.onError(2);
                        return null;
                    }

                    // Final input of the shot. A main buffer still missing here means no main
                    // frame reached the main branch, so one is allocated from this frame's
                    // ImageInfo; it is only allocated, not filled with this frame's pixels.
                    if (isMaxYuvInputCount()) {
                        if (mMainResultBuffer == null) {
                            if (mPictureImageInfo == null) {
                                mMainPictureSize = size;
                                mPictureImageInfo = new ImageInfo(pictureInfo);
                                mPictureImageInfo.setCaptureResult(mTotalCaptureResult);
                            }
                            ImageInfo.StrideInfo mainStrideInfo = mPictureImageInfo.getStrideInfo();
                            pictureSize = ImageUtils.getNV21BufferSize(mMainPictureSize,
                                    mainStrideInfo);
                            mMainResultBuffer = DirectBuffer.allocate(pictureSize);
                        }

                        // The output size comes from the ExtraBundle when present and falls back
                        // to the main size. sendNextNode repeats this choice, so both must read
                        // the same ExtraBundle.
                        Size resultSize = Optional.ofNullable(extraBundle.get(
                                ExtraBundle.INFO_RESULT_CAPTURE_SIZE)).orElse(mMainPictureSize);
                        // The result buffer uses an NV21 size without stride, unlike the input
                        // copies, and is reallocated only when that size changes.
                        if (mBokehResultBuffer == null || mBokehResultBuffer.capacity() !=
                                ImageUtils.getNV21BufferSize(resultSize)) {
                            mBokehResultBuffer = DirectBuffer.allocate(
                                    ImageUtils.getNV21BufferSize(resultSize));
                        }

                        mBokehResultBuffer.rewind();
                        mMainResultBuffer.rewind();
                        // processRet records whether the effect was applied. The result buffer is
                        // returned either way, while the main and sub copies are emitted only when
                        // it is true.
                        boolean processRet = nativeCall(NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE,
                                mBokehResultBuffer, mMainResultBuffer, resultSize);
                        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - Capture bokeh effect " +
                                "was %s", processRet ? "applied." : "not applied.");
                        // Tone-map debug data from the native callback is attached only when
                        // non-empty, then cleared so it is not attached to a later shot.
                        Optional.ofNullable(mLtmDebugInfo).filter(
                                debugInfo -> debugInfo.length > 0).ifPresent(debugInfo -> {
                                    mPictureImageInfo.setExtraDebugInfoApp4(debugInfo);
                                    mLtmDebugInfo = null;
                        });
                        return sendNextNode(picture, extraBundle, processRet);
                    }
                } catch (InvalidOperationException e) {
                    CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture fail - " + e);
                    mNodeCallback.onError(2);
                    return null;
                }
                // Non-final inputs of the shot leave here and return null after the exit log.
                break;
            }
            default: {
                CLog.e(getNodeTag(), "PictureCallbackHelper onPictureTaken - unsupported " +
                        "pictureFormat %d", pictureFormat);
            }
        }
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture X");
        return null;
    }

    /**
     * Ends a shot. It hands over the collected metadata, resets the once-per-shot flags, emits
     * copies of the main and sub frames when processing succeeded, and returns a copy of the bokeh
     * result. It returns null only when no result buffer exists.
     */
    private ImageBuffer sendNextNode(ImageBuffer picture, ExtraBundle extraBundle,
                                     boolean processRet) {
        CLog.e(SEC_DUAL_BOKEH_V1_TAG, "sendNextNode");
        // The callback gets the live map, which is cleared on the next line, so anything the
        // callback needs must be taken before it returns.
        mNodeCallback.onSefData(mSefData);
        mSefData.clear();
        // Resetting both skip flags lets the next shot send its own depth and confidence maps.
        mSkipDepth = false;
        mSkipConfidenceMap = false;
        if (mMainResultBuffer != null) {
            if (processRet) {
                ExtraBundle extraBundleMain = new ExtraBundle();
                extraBundleMain.put(
                        ExtraBundle.SEF_INFO_SAVE_DATA_TYPE, 1);
                // The main size is restored because the bokeh branch below overwrote this same
                // ImageInfo with the result size during the previous shot.
                mPictureImageInfo.setSize(mMainPictureSize);
                mMainResultBuffer.rewind();
                // Each emitted image is a fresh ImageBuffer filled from the node's buffer, so the
                // node can reuse its buffer for the next shot. Rewinding both sides leaves them
                // readable from offset 0.
                ImageBuffer mainImageBuffer = ImageBuffer.allocate(
                        mMainResultBuffer.capacity(), mPictureImageInfo);
                mainImageBuffer.put(mMainResultBuffer);
                mainImageBuffer.rewind();
                mMainResultBuffer.rewind();
                // The main copy goes to the picture output port tagged with save-data type 1; the
                // sub copy below uses type 2.
                Node.set(OUTPUTPORT_PICTURE, mainImageBuffer, extraBundleMain);
            }
        }
        if (mSubResultBuffer != null) {
            if (processRet) {
                ExtraBundle extraBundleSub = new ExtraBundle();
                extraBundleSub.put(
                        ExtraBundle.SEF_INFO_SAVE_DATA_TYPE, 2);
                mSubPictureImageInfo.setSize(mSubPictureSize);
                mSubResultBuffer.rewind();
                ImageBuffer subImageBuffer = ImageBuffer.allocate(
                        mSubResultBuffer.capacity(), mSubPictureImageInfo);
                subImageBuffer.put(mSubResultBuffer);
                subImageBuffer.rewind();
                mSubResultBuffer.rewind();
                Node.set(OUTPUTPORT_PICTURE, subImageBuffer, extraBundleSub);
            }
        }
        // The result is described by mPictureImageInfo with the result size and a stride equal to
        // its width and height, which matches the unpadded NV21 size used to allocate it.
        if (mBokehResultBuffer != null) {
            Size resultSize = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                    .orElse(mMainPictureSize);
            mBokehResultBuffer.rewind();
            mPictureImageInfo.setSize(resultSize);
            mPictureImageInfo.setStrideInfo(new ImageInfo.StrideInfo(resultSize,
                    resultSize.getWidth(), resultSize.getHeight()));
            ImageBuffer imageBuffer = ImageBuffer.allocate(mBokehResultBuffer.capacity(),
                    mPictureImageInfo);
            imageBuffer.put(mBokehResultBuffer);
            imageBuffer.rewind();
            mBokehResultBuffer.rewind();
            return imageBuffer;
        }
        return null;
    }

    /**
     * Face bounds are logged with a running index only for diagnosis. The faces, which may be
     * null, are sent with the active array and this frame's crop region.
     */
    private void setFaceInfo(Rect activeArraySize) {
        Face[] capFaces;
        Rect cameraCropRegion;
        int index = 0;

        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFaceInfo");
        capFaces = mTotalCaptureResult.get(CaptureResult.STATISTICS_FACES);
        cameraCropRegion = mTotalCaptureResult.get(CaptureResult.SCALER_CROP_REGION);

        if (capFaces != null) {
            for (Face f : capFaces) {
                Rect faceRect = f.getBounds();
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, String.format(Locale.UK, "Face[%d] rect [%d, %d, %d, %d]", index++, faceRect.left, faceRect.top, faceRect.right, faceRect.bottom));
            }
        }

        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, capFaces, activeArraySize, cameraCropRegion);
    }

    /**
     * Uses only the first AF region. Its x, y, width and height become left, top, right and
     * bottom; for example, x 100, y 200, w 50, h 60 give (100, 200, 150, 260) in sensor
     * coordinates. The rectangle is then converted in place to buffer coordinates using the crop
     * region. With no regions, an empty (0, 0, 0, 0) rectangle is converted and sent.
     */
    private void setFocusInfo(Size bufferSize, Rect activeArraySize) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFocusInfo");
        Rect focusAreaRect = new Rect();
        MeteringRectangle[] capAfRegions;
        capAfRegions = mTotalCaptureResult.get(CaptureResult.CONTROL_AF_REGIONS);
        if (capAfRegions != null) {
            focusAreaRect.left = capAfRegions[0].getX();
            focusAreaRect.top = capAfRegions[0].getY();
            focusAreaRect.right = capAfRegions[0].getX() + capAfRegions[0].getWidth();
            focusAreaRect.bottom = capAfRegions[0].getY() + capAfRegions[0].getHeight();
        }
        CalculationUtils.convertRectActiveArrayBaseToImageBase(focusAreaRect, bufferSize, activeArraySize,
                mTotalCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
        nativeCall(NATIVE_COMMAND_SET_FOCUS_INFO, focusAreaRect, bufferSize);
    }

    /**
     * Builds the tone-map parameters from the main frame's result. The scene index comes from the
     * second element of the scene info, and only when it has more than one element. The camera
     * type falls back to the capability's camera id when no running physical id is reported. The
     * zoom ratio is set only with a crop region; for example, 4000 / 1000 gives 4.0. The other
     * fields default to 0.
     */
    private void setLocalTmInfo(Size bufferSize, Rect activeArraySize) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setLocalTmInfo");
        LocaltmNodeBase.LocaltmInitParam localtmInitParam = new LocaltmNodeBase.LocaltmInitParam();
        localtmInitParam.faces = SemCaptureResult.get(mTotalCaptureResult, CaptureResult.STATISTICS_FACES);
        localtmInitParam.runType = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult
                .CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
        Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult
                .CONTROL_SCENE_DETECTION_INFO)).filter(info -> info.length > 1).ifPresent(info -> localtmInitParam.sceneIndex = info[1]);
        localtmInitParam.drcRatio = Optional.ofNullable(
                SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        localtmInitParam.gain = Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult
                .SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);
        String runningPhysicalId = SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult
                .CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        localtmInitParam.cameraType = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
        Optional.ofNullable(SemCaptureResult.get(mTotalCaptureResult, CaptureResult.SCALER_CROP_REGION)).ifPresent(cropRect ->
                localtmInitParam.zoomRatio = (float) activeArraySize.width() / cropRect.width());
        localtmInitParam.ev = Optional.ofNullable(
                SemCaptureResult.get(mTotalCaptureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        nativeCall(NATIVE_COMMAND_SET_LOCAL_TM_INFO, localtmInitParam);
    }

    /**
     * Registers all seven native callbacks before the init command. It then sends the camera id
     * and the calibration blobs, and calls the base class last. A failed init throws
     * InvalidOperationException, so nothing after it runs.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mDualBokehProgressNativeCallback);
        setNativeCallback(mDualBokehErrorNativeCallback);
        setNativeCallback(mDualBokehDefaultMetaDataNativeCallback);
        setNativeCallback(mDualBokehTofMetaDataNativeCallback);
        setNativeCallback(mDualBokehConfidenceMetaDataNativeCallback);
        setNativeCallback(mDualBokehLocalTmDebugDataNativeCallback);
        setNativeCallback(mDualBokehCoreInfoMetaDataNativeCallback);

        boolean ret = nativeCall(NATIVE_COMMAND_INIT);
        if (!ret) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        setCameraId(mCameraId);
        if (mDualCalibration != null) {
            ByteBuffer dualBuffer = ByteBuffer.allocateDirect(mDualCalibration.length);
            dualBuffer.put(mDualCalibration);
            DirectBuffer dualCalibrationBuffer = DirectBuffer.wrap(dualBuffer, false);
            nativeCall(NATIVE_COMMAND_SET_CALIBRATION_DATA, dualCalibrationBuffer);
        } else {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mDualCalibration is null on onInitialized");
        }

        // Depth calibration is sent only when both the blob and depth availability exist;
        // otherwise the reason is logged with the blob length or null.
        if (mTofCalibration != null && mAvailableTofData) {
            ByteBuffer tofBuffer = ByteBuffer.allocateDirect(mTofCalibration.length);
            tofBuffer.put(mTofCalibration);
            DirectBuffer tofCalibrationBuffer = DirectBuffer.wrap(tofBuffer, false);
            nativeCall(NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA, tofCalibrationBuffer);
        } else {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mTofCalibration is fail on onInitialized, "
                    + "mAvailableTofData : " + mAvailableTofData + ", mTofCalibration : "
                    + (mTofCalibration == null ? "null" : mTofCalibration.length));
        }

        super.onInitialized(initParams);
    }

    /**
     * Synchronized like reconfigure. It releases the three native buffers and nulls them so a
     * later processPicture allocates new ones, then drops the calibration bytes and any collected
     * metadata.
     */
    @Override
    protected synchronized void onDeinitialized() {
        if (mBokehResultBuffer != null) {
            mBokehResultBuffer.release();
            mBokehResultBuffer = null;
        }
        if (mMainResultBuffer != null) {
            mMainResultBuffer.release();
            mMainResultBuffer = null;
        }
        if (mSubResultBuffer != null) {
            mSubResultBuffer.release();
            mSubResultBuffer = null;
        }
        mDualCalibration = null;
        mTofCalibration = null;
        mSefData.clear();
    }
}
