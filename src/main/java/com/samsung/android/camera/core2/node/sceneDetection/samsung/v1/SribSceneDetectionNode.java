/*
 * Classifies background preview frames into scene categories using one or two SceneDetector
 * instances, type 0 for normal and type 1 for lite, which are created in onInitialized according
 * to the mode set beforehand. A SceneStateManager gates the work: entering ANALYZING arms
 * mNeedProcessing, and the next background frame is then read into a reusable direct buffer and
 * paired with values from the latest repeating capture result. That frame is submitted as a
 * SceneDetectionProcessTask, which classifies it under mSceneDetectorLock and reports through
 * NodeCallback. The listeners call mSceneManager.run() once every detector that was created has
 * reported a successful init.
 */
package com.samsung.android.camera.core2.node.sceneDetection.samsung.v1;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.SceneStateManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import vizinsight.atl.vzimageclassifier.SceneDetector;
import vizinsight.atl.vzimageclassifier.SceneDetectorDestroyer;
import vizinsight.atl.vzimageclassifier.SceneDetectorParam;
import vizinsight.atl.vzimageclassifier.VZEntity;

/**
 * SceneDetection node using the SceneDetector classifier.
 */
public class SribSceneDetectionNode extends SceneDetectionNodeBase {
    private static final CLog.Tag SRIB_SCENEDETECTION_V1_TAG = new CLog.Tag(SribSceneDetectionNode.class.getSimpleName());

    /**
     * Used both to size the direct preview buffer and as the frame size handed to classify and the
     * region conversion.
     */
    private final Size mPreviewSize;
    private final Rect mActiveArraySize;
    private final NodeCallback mNodeCallback;
    /**
     * Written by onRepeatingCaptureResult and read by processBackgroundPreview; it stays null
     * until the first repeating result arrives.
     */
    private CaptureResult mLatestCaptureResult;
    /**
     * Passed back into ImageUtils.allocateDirectByteBuffer on every frame and set to null on
     * deinit.
     */
    private ByteBuffer mPreviewBuffer;
    /**
     * Set true when the state manager enters ANALYZING and false once a task is submitted, so
     * frames are requested only between those two points.
     */
    private boolean mNeedProcessing;
    private int mLensFacing;
    private int mSensorOrientation;
    private Context mContext;

    /**
     * Each of these is null unless the mode chosen at init created it, and both are reset to null
     * on deinit.
     */
    private SceneDetector mSceneDetector = null;
    private SceneDetector mSceneDetectorLite = null;
    /**
     * True means a detector was created but has not yet reported a successful init; onInitialized
     * clears both flags and each setter re-arms only its own, so an unused detector never blocks
     * the start.
     */
    private boolean mNeedWaitSceneDetectorInit = true;
    private boolean mNeedWaitSceneDetectorLiteInit = true;
    /**
     * Integer.MIN_VALUE until setDeviceOrientation is called; fed to
     * ImageUtils.getImageOrientation with the lens facing and sensor orientation.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    /**
     * Read only in onInitialized, so a change takes effect at the next initialization.
     */
    private int mMode = SceneDetectionNodeBase.SCENE_DETECTION_MODE_OFF;
    /**
     * In FUSION mode the lite setter runs first and the normal setter then overwrites this, so the
     * normal detector's categories are the ones reported.
     */
    private List<SceneDetector.SceneCategory> mSceneCategory;

    /**
     * mSceneDetectorLock guards the detectors and category list across init, deinit and task
     * processing, while mSceneDetectorInitLock guards the wait-flag check in the two init
     * listeners.
     */
    private final Object mSceneDetectorLock = new Object();
    private final Object mSceneDetectorInitLock = new Object();

    /**
     * On success, clears the normal wait flag and starts the state manager only if the lite flag
     * is already clear; a failed init leaves the flag set, so this listener then never starts it.
     */
    private SceneDetector.StatusChangeListener mSceneDetectorListener = new SceneDetector.StatusChangeListener() {
        public void onInitComplete(boolean isSuccess) {
            if (isSuccess) {
                synchronized (mSceneDetectorInitLock) {
                    mNeedWaitSceneDetectorInit = false;
                    if (!mNeedWaitSceneDetectorLiteInit) {
                        mSceneManager.run();
                    }
                }
            }
        }
    };

    /**
     * Mirror of the normal listener: in FUSION mode, if lite succeeds first its flag clears but
     * nothing starts, and when normal succeeds afterwards both flags are clear and run() is called
     * once.
     */
    private SceneDetector.StatusChangeListener mSceneDetectorLiteListener = new SceneDetector.StatusChangeListener() {
        public void onInitComplete(boolean isSuccess) {
            if (isSuccess) {
                synchronized (mSceneDetectorInitLock) {
                    mNeedWaitSceneDetectorLiteInit = false;
                    if (!mNeedWaitSceneDetectorInit) {
                        mSceneManager.run();
                    }
                }
            }
        }
    };

    /**
     * Starts with a 1500 ms break time and a 0 interval using AF_CHECK; either setter replaces the
     * break time when its detector reports a positive idle time.
     */
    private SceneStateManager mSceneManager = new SceneStateManager(SRIB_SCENEDETECTION_V1_TAG,
            DEFAULT_ANALYZING_BREAK_TIME, DEFAULT_INTERVAL_TIME, new SceneStateManager.StateChangedCallback() {
        @Override
        public void onStateChanged(SceneStateManager.State state) {
            // Arms the next background frame for classification.
            if (state == SceneStateManager.State.ANALYZING) {
                mNeedProcessing = true;
            }
            if (state == SceneStateManager.State.WAITING) {
                // Reports category -1 with seven zeros, the same length as a real result array
                // (timestamp, category, score, left, top, right, bottom).
                mNodeCallback.onDetectScene(-1, new long[]{0, 0, 0, 0, 0, 0, 0});
            }
        }
    }, SceneStateManager.AF_CHECK);


    /**
     * Constructor
     * @param initParam {@link SceneDetectionInitParam} object
     */
    public SribSceneDetectionNode(SceneDetectionInitParam initParam, NodeCallback callback) {
        // Node id 290 with useNativeNode false.
        super(290, SRIB_SCENEDETECTION_V1_TAG, false);
        ConditionChecker.checkNotNull(initParam, "param");
        ConditionChecker.checkNotNull(callback, "callback");
        CLog.v(SRIB_SCENEDETECTION_V1_TAG, "SribSceneDetectionNode - previewSize: %s, callback: %s", initParam.previewSize, callback);

        mPreviewSize = initParam.previewSize;
        mActiveArraySize = initParam.activeArraySize;
        // lensFacing and sensorOrientation are Integer and are unboxed here, so a null in either
        // throws NullPointerException from the constructor.
        mLensFacing = initParam.lensFacing;
        mSensorOrientation = initParam.sensorOrientation;
        mContext = initParam.context;
        mNodeCallback = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(SRIB_SCENEDETECTION_V1_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSceneDetectMode() {
        return mMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getSupportedSceneMode(){
        // Null before any detector has been created and again after deinit.
        if (mSceneCategory == null) {
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "getSupportedSceneMode SceneCategory is null");
            return null;
        }
        // Holds each category's getValue() in list order, so its length equals the number of
        // categories.
        int[] mList = new int[mSceneCategory.size()];
        int i = 0;
        for (SceneDetector.SceneCategory category : mSceneCategory) {
            mList[i++] = category.getValue();
        }
        return mList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSceneDetectMode(int mode) {
        // Only stored; no detector is created or destroyed until the next onInitialized.
        mMode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needProcessBackgroundPreview() {
        // Both the base condition and the state manager's arming must hold before a frame is
        // requested.
        return super.needProcessBackgroundPreview() && mNeedProcessing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRepeatingCaptureResult(CaptureResult result, boolean isBackgroundPreviewRequest) {
        // The state manager sees the result first, and the stored copy is what the next background
        // frame's parameters are built from.
        mSceneManager.onRepeatingCaptureResult(result, isBackgroundPreviewRequest);
        mLatestCaptureResult = result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer backgroundImage, ExtraBundle extra) {
        // Any exception here, including a missing capture result making mLatestCaptureResult null,
        // is logged and yields null instead of the image; being synchronized, this cannot overlap
        // onInitialized or onDeinitialized on this node.
        try {
            ImageInfo imageInfo = backgroundImage.getImageInfo();
            mPreviewBuffer = ImageUtils.allocateDirectByteBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            // The frame data goes into mPreviewBuffer, and that buffer, not the ImageBuffer, is
            // what the task later classifies.
            backgroundImage.get(mPreviewBuffer);

            // Get af mode and af state
            Integer mode = mLatestCaptureResult.get(CaptureResult.CONTROL_AF_MODE);
            Integer afState = mLatestCaptureResult.get(CaptureResult.CONTROL_AF_STATE);

            // When the AF state equals 101, the mode recorded in the parameters becomes
            // CONTROL_AF_MODE_OFF instead of the reported AF mode.
            if (Objects.equals(afState, Integer.valueOf(101))) {
                mode = CaptureResult.CONTROL_AF_MODE_OFF;
            }

            // Make param for SceneDetection
            SceneDetectionParam param = new SceneDetectionParam(mPreviewSize, imageInfo.getStrideInfo(),
                    ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation),
                    mLatestCaptureResult.get(CaptureResult.STATISTICS_FACES),
                    mActiveArraySize,
                    mLatestCaptureResult.get(CaptureResult.SCALER_CROP_REGION),
                    mode,
                    mLatestCaptureResult.get(CaptureResult.LENS_FOCUS_DISTANCE),
                    mLatestCaptureResult.get(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE),
                    0);
            // The task builds its SceneDetectorParam right away, so a null faces array or crop
            // region throws here and is caught below, leaving mNeedProcessing set.
            mSceneManager.submitTask(new SceneDetectionProcessTask(mPreviewBuffer, backgroundImage.getImageInfo().getTimestamp(), param));
            // Disarms until the state manager enters ANALYZING again.
            mNeedProcessing = false;
            return backgroundImage;
        } catch (Exception e) {
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "processBackgroundPreview fail - " + e);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // The state manager is released before the base release.
        mSceneManager.release();
        super.release();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void onDeinitialized() {
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onDeinitialized E");
        // Holding the detector lock means a running task finishes before the detectors are
        // destroyed, and later tasks find them null.
        synchronized (mSceneDetectorLock) {
            mPreviewBuffer = null;

            if (mSceneCategory != null) {
                mSceneCategory.clear();
                mSceneCategory = null;
            }

            // Both references go to the destroyer together, even when only one of them is
            // non-null.
            if (mSceneDetector != null || mSceneDetectorLite != null) {
                SceneDetectorDestroyer.instance().destroy(mSceneDetector, mSceneDetectorLite);
                mSceneDetector = null;
                mSceneDetectorLite = null;
            }
        }
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onDeinitialized X");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitialized E");
        try {
            synchronized (mSceneDetectorLock) {
                // Both flags are cleared first so that only the detectors created below are waited
                // for; OFF or an unknown mode creates none and only logs.
                mNeedWaitSceneDetectorInit = false;
                mNeedWaitSceneDetectorLiteInit = false;
                switch (mMode) {
                    case SceneDetectionNodeBase.SCENE_DETECTION_MODE_NORMAL:
                        setSceneDetector();
                        break;
                    case SceneDetectionNodeBase.SCENE_DETECTION_MODE_LITE:
                        setSceneDetectorLite();
                        break;
                    case SceneDetectionNodeBase.SCENE_DETECTION_MODE_FUSION:
                        setSceneDetectorLite();
                        setSceneDetector();
                        break;
                    default:
                        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "Wrong SceneDetection Mode value: " + mMode);
                }
            }
        } catch (Exception e) {
            // A creation failure is only logged, and the base onInitialized still runs.
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "SceneDetector creation failed!");
        }

        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitialized X");
        super.onInitialized(initParams);
    }

    /**
     * Arms the normal wait flag before creating the detector, which is constructed with type 0; a
     * positive idle time replaces the break time, while 0 keeps the 1500 ms default, and in FUSION
     * mode this runs second, so its idle time wins.
     */
    private void setSceneDetector() {
        mNeedWaitSceneDetectorInit = true;
        mSceneDetector = new SceneDetector(mContext, 0);
        mSceneDetector.setStatusChangeListener(mSceneDetectorListener);
        mSceneCategory = mSceneDetector.getSupportedSceneCategory();

        int idleTime = mSceneDetector.getIdleTime();

        if (0 < idleTime) {
            mSceneManager.setBreakTime(idleTime);
        }
    }

    /**
     * Same as setSceneDetector but for the lite detector, constructed with type 1 and tracked by
     * the lite wait flag.
     */
    private void setSceneDetectorLite() {
        mNeedWaitSceneDetectorLiteInit = true;
        mSceneDetectorLite = new SceneDetector(mContext, 1);
        mSceneDetectorLite.setStatusChangeListener(mSceneDetectorLiteListener);
        mSceneCategory = mSceneDetectorLite.getSupportedSceneCategory();

        int idleTime = mSceneDetectorLite.getIdleTime();

        if (0 < idleTime) {
            mSceneManager.setBreakTime(idleTime);
        }
    }

    /**
     * Captures, when it is submitted, every value classify needs, so later capture results do not
     * change a queued task.
     */
    private class SceneDetectionProcessTask extends SceneStateManager.Task {
        private final SceneDetectorParam sceneDetectorParam = new SceneDetectorParam();
        private final Size bufferSize;
        private final ImageInfo.StrideInfo bufferStride;
        private final int orientation;
        private final Rect cropRegion;

        SceneDetectionProcessTask(ByteBuffer previewBuffer, long timestamp, SceneDetectionParam param) {
            super(previewBuffer, timestamp);

            List<SceneDetectorParam.Face> faces = new ArrayList<>();
            // Converts each camera2 Face, and any missing eye or mouth landmark becomes (0, 0).
            for (Face f : param.faces) {
                Point leftEyePos = new Point(0, 0);
                Point rightEyePos = new Point(0, 0);
                Point mouthPos = new Point(0, 0);

                if (f.getLeftEyePosition() != null) {
                    leftEyePos.set(f.getLeftEyePosition().x, f.getLeftEyePosition().y);
                }

                if (f.getRightEyePosition() != null) {
                    rightEyePos.set(f.getRightEyePosition().x, f.getRightEyePosition().y);
                }

                if (f.getMouthPosition() != null) {
                    mouthPos.set(f.getMouthPosition().x, f.getMouthPosition().y);
                }

                // The bounds are copied as left, top, right, bottom along with the score and id.
                SceneDetectorParam.Face face = new SceneDetectorParam.Face(
                        new SceneDetectorParam.Rectangle(f.getBounds().left, f.getBounds().top, f.getBounds().right, f.getBounds().bottom),
                        f.getScore(),
                        f.getId(),
                        new SceneDetectorParam.Point(leftEyePos.x, leftEyePos.y),
                        new SceneDetectorParam.Point(rightEyePos.x, rightEyePos.y),
                        new SceneDetectorParam.Point(mouthPos.x, mouthPos.y)
                );

                faces.add(face);
            }
            sceneDetectorParam.setFaces(faces);
            // Only faces, active array size, crop region, auto mode, focus distance and brightness
            // go into the detector parameters; aweBv is not copied.
            sceneDetectorParam.setActiveArraySize(new SceneDetectorParam.Rectangle(param.activeArraySize.left, param.activeArraySize.top,
                    param.activeArraySize.right, param.activeArraySize.bottom));
            sceneDetectorParam.setCropRegion(new SceneDetectorParam.Rectangle(param.cropRegion.left, param.cropRegion.top,
                    param.cropRegion.right, param.cropRegion.bottom));
            sceneDetectorParam.autoMode = param.autoMode;
            sceneDetectorParam.lensFocusDistance = param.lensFocusDistance;
            sceneDetectorParam.brightnessValue = param.brightnessValue;

            // Kept for classify and for mapping the result region back to active-array
            // coordinates.
            bufferSize = param.imageSize;
            bufferStride = param.strideInfo;
            orientation = param.imageOrientation;
            cropRegion = param.cropRegion;
        }

        @Override
        public void process() {
            // Exceptions from classify or the conversion are logged and nothing is reported for
            // this frame.
            try {
                synchronized (mSceneDetectorLock) {
                    VZEntity latestSceneEntity = null;
                    boolean fixedModeDetected = false;
                    CLog.i(SRIB_SCENEDETECTION_V1_TAG, "process SceneDetector E");
                    CLog.v(SRIB_SCENEDETECTION_V1_TAG, "SceneDetectionProcessTask: PreviewSize(%s), StrideInfo(%s)",
                            mPreviewSize.toString(), bufferStride.toString());
                    // While the node is not activated, no classification runs and no callback is
                    // made.
                    if (isActivated()) {
                        if (mSceneDetector != null) {
                            VZEntity normalModeResult = acquireSceneEntity(mSceneDetector);
                            latestSceneEntity = normalModeResult;

                            if (normalModeResult != null) {
                                if (normalModeResult.getCategoryId() != SceneDetector.SceneCategory.SCENE_INVALID) {
                                    fixedModeDetected = true;
                                }
                            }
                        }
                        // The lite detector runs only if the normal one is absent or returned null
                        // or SCENE_INVALID, and its result replaces the normal one; so if normal
                        // returns SCENE_INVALID and lite returns null, nothing is reported.
                        if (mSceneDetectorLite != null && !fixedModeDetected) {
                            VZEntity liteModeResult = acquireSceneEntity(mSceneDetectorLite);
                            latestSceneEntity = liteModeResult;
                        }
                    }

                    if (latestSceneEntity != null) {
                        // The detector's region is relative to the frame, and here it is mapped
                        // into active-array coordinates using the frame size and crop region.
                        Rect resultRect = new Rect(latestSceneEntity.getRegion());
                        CalculationUtils.convertRectImageBaseToActiveArrayBase(resultRect, bufferSize, cropRegion);

                        // The score is truncated to long when stored in the result array.
                        mNodeCallback.onDetectScene(latestSceneEntity.getCategoryId().getValue(), new long[]{
                                timestamp,
                                latestSceneEntity.getCategoryId().getValue(),
                                (long) latestSceneEntity.getScore(),
                                resultRect.left,
                                resultRect.top,
                                resultRect.right,
                                resultRect.bottom
                        });
                    }
                }
                CLog.i(SRIB_SCENEDETECTION_V1_TAG, "process SceneDetector X");
            } catch (Exception e) {
                CLog.e(SRIB_SCENEDETECTION_V1_TAG, "SceneDetectionProcessTask fail - " + e);
            }
        }

        /**
         * Only the first entity of the returned list is used; an empty list makes get(0) throw,
         * which process() catches.
         */
        private VZEntity acquireSceneEntity(SceneDetector sceneDetector) {
            List<VZEntity> entity = sceneDetector.classify(previewBuffer, bufferSize.getWidth(),
                    bufferSize.getHeight(), bufferStride.getRowStride(), bufferStride.getHeightSlice(), 0, orientation, sceneDetectorParam);

            return entity != null ? entity.get(0) : null;
        }
    }
}
