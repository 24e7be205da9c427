/*
 * Runs slow-motion event detection and palm detection on YUV preview frames from a high-speed
 * camera session. initializeMaker creates an event-detection node and a palm node, chains them on
 * a background-preview node chain and wraps that chain in a background executor. The preview
 * callback installed by the constructor passes each frame to that executor. releaseMaker tears it
 * all down, and both steps hold mPreviewProcessLock, the same lock the frame path uses. Private
 * keys and commands reach the two nodes through a getter map and switch statements. Node results
 * go to the registered callbacks together with the current CamDevice.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class SlowMotionVideoMaker extends SlowMotionVideoMakerBase {

    private static final CLog.Tag SLOWMOTION_VIDEO_TAG = new CLog.Tag(SlowMotionVideoMaker.class.getSimpleName());

    /**
     * Maps each readable private key to a lambda that reads the node field when it is called, not
     * when the map is built, so it sees whichever nodes initializeMaker created last. If a node is
     * null, the resulting NullPointerException becomes an UnsupportedOperationException in
     * getPrivateSettingInternal.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mSlowMotionGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
                {
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION,
                            () -> mDmcPalmNode.getDeviceOrientation());
                    put(MakerPrivateKey.ID.ENABLE_SLOWMOTION_EVENT_DETECT,
                            () -> mEventDetectionNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION,
                            () -> mDmcPalmNode.isActivated());
                    put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL,
                            () -> mDmcPalmNode.getInterval());
                    put(MakerPrivateKey.ID.PALM_DETECTION_MODE,
                            () -> mDmcPalmNode.getMode());
                }
            };

    private EventDetectionNodeBase mEventDetectionNode;
    private MakerUtils.BackgroundNodeChainExecutor mSlowMotionBgNodeChainExecutor;
    private DmcPalmNode mDmcPalmNode;

    public SlowMotionVideoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
        // The YUV format set here is what createPreviewCbConfig later hands to the session as the
        // main preview callback format.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // A frame reaches the node chain only when lockIfFlagEnabled returns true; otherwise
            // it is skipped. The unlock sits in finally so that an exception thrown inside the
            // chain cannot leave the lock held.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mSlowMotionBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig() {
        // Requests only the main image callback, built from format, size and option, and passes
        // null for the remaining slots. The base class returns null here, so without this override
        // no preview callback config is supplied.
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mMainPreviewCbImageFormat,
                        mMainPreviewCbSize,
                        mMainPreviewCbOption,
                        null),
                null);
    }

    @Override
    protected int getRecordMainPreviewCbRequestCnt() {
        // During recording, preview callback frames are requested when the app enabled the
        // callback mode, and also whenever event detection is active, because that node needs
        // frames. For example, with the mode off but the node activated, the result is 1 rather
        // than 0.
        if (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)
                || ((mEventDetectionNode != null) && mEventDetectionNode.isActivated())) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    protected void onRecordRequestApplied(int eventCount) {
        // Event detection is initialised when the record request is applied, under the frame lock
        // so it cannot overlap a frame in the chain; the step is skipped when the lock flag is
        // off.
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                mEventDetectionNode.initEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    @Override
    public void onRecordRequestRemoved(int eventCount) {
        // Mirrors onRecordRequestApplied: the event-detection state is released under the same
        // conditional lock.
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                mEventDetectionNode.releaseEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    @Override
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        return new MakerPrivateCommand[] {
                MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT
        };
    }

    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        // Stays -1 because no camera request is submitted; the detection result comes back through
        // mEventDetectionNodeCallback.
        int requestId = -1;

        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT:
                mEventDetectionNode.requestEventDetectionResult();
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateCommand: %s is not supported in %s",
                        privateCommand.toString(), this.getClass().getSimpleName()));
        }

        return requestId;
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            // An unmapped key gives null, which requireNonNull turns into a NullPointerException.
            // This, and any exception from the getter, is reported as
            // UnsupportedOperationException. The cast to T is unchecked.
            return (T) Objects.requireNonNull(mSlowMotionGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Stays -1 unless a palm case calls applyRepeatingKey and uses its result.
        int requestId = -1;
        Boolean repeatingEnable = null;

        try {
            switch (privateKey.getID()) {
                case ENABLE_SLOWMOTION_EVENT_DETECT:
                    CLog.i(SLOWMOTION_VIDEO_TAG, "ENABLE_SLOWMOTION_EVENT_DETECT: " + value);
                    // The value must be a Boolean; any other type throws ClassCastException, which
                    // is logged below and leaves the setting unchanged.
                    if ((boolean) value) {
                        mEventDetectionNode.initialize(true);
                    } else {
                        mEventDetectionNode.deinitialize();
                    }
                    break;
                case DEVICE_ORIENTATION:
                    mDmcPalmNode.setDeviceOrientation((int) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Maps enable to palm mode 2 and disable to mode 0, then switches the palm
                    // repeating key to match the flag.
                    if ((boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    requestId = applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    // The value must be a boxed Long; an Integer throws ClassCastException, which
                    // is only logged.
                    mDmcPalmNode.setInterval((long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // The boolean returned by setMode decides whether the palm repeating key is
                    // enabled.
                    repeatingEnable = mDmcPalmNode.setMode((int) value);
                    requestId = applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                            privateKey.toString(), this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(SLOWMOTION_VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return requestId;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(SLOWMOTION_VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();

        // Held for the whole setup so the preview callback cannot use the executor or the nodes
        // while they are being replaced.
        mPreviewProcessLock.lock();
        try {
            mEventDetectionNode = NodeFactory.create(EventDetectionNodeBase.class, mMainPreviewCbSize, mEventDetectionNodeCallback);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // The empty braces make an anonymous subclass of NodeChain.Key, built with id 2 and
            // the background-preview port.
            NodeChain<ImageBuffer, Void> slowMotionBgPrevNodeChain =
                    new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                            2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            slowMotionBgPrevNodeChain.addNode(mEventDetectionNode, EventDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            slowMotionBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mSlowMotionBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(
                    slowMotionBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SLOWMOTION_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SLOWMOTION_VIDEO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            // The null check lets this run before initialisation or more than once, for example on
            // the connectCamDevice failure path. After the fields are cleared, private-setting
            // reads throw UnsupportedOperationException.
            if (mSlowMotionBgNodeChainExecutor != null) {
                mSlowMotionBgNodeChainExecutor.release();
                mSlowMotionBgNodeChainExecutor = null;
            }
            mEventDetectionNode = null;
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SLOW_MOTION_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SLOWMOTION_VIDEO_TAG;
    }

    private final EventDetectionNodeBase.NodeCallback mEventDetectionNodeCallback = new EventDetectionNodeBase.NodeCallback() {
        @Override
        public void onEventDetectionResult(SlowMotionEvent[] result) {
            // Copies mCamDevice to a local so the null check and the forwarded value are the same
            // object. Results are dropped when no device is connected or no callback is
            // registered.
            CamDevice camDevice = mCamDevice;
            if(camDevice != null) {
                CLog.i(SLOWMOTION_VIDEO_TAG, "onEventDetectionResult %s", Arrays.toString(result));

                Optional.ofNullable(mSlowMotionEventDetectionEventCallback).ifPresent(
                    callback -> callback.onEventDetectionResult(result, camDevice));
            }
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // Same pattern as the event callback: palm rectangles are forwarded only when a device
            // is connected and a palm callback is set.
            CamDevice camDevice = mCamDevice;
            if(camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(
                    callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };
}
