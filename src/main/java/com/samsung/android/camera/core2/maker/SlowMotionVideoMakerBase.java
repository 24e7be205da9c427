/*
 * Drives a constrained high-speed capture session for slow-motion makers. connectCamDevice
 * validates the request and stores the device and configuration; on reconnect it releases the old
 * maker. It then starts maker initialisation on a separate thread while the high-speed session is
 * created. The preview and record start methods require the CONNECTED state and turn the upper AE
 * target FPS bound into request counts per burst. Subclasses supply the preview callback config
 * and the preview callback count used while recording.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;
import android.util.Range;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.Optional;

abstract class SlowMotionVideoMakerBase extends VideoMakerBase {
    /**
     * getMakerTag is called during base construction, before the subclass constructor body runs,
     * so an override must not depend on subclass instance fields.
     */
    private final CLog.Tag SLOW_MOTION_VIDEO_BASE_TAG = getMakerTag();

    public SlowMotionVideoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
    }

    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig() {
        return null;
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // Each repeating key is enabled only if its surface was configured, which is why this runs
        // after the session is created.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_RECORD_SURFACE, mRecorderSurface != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback stateCallback, Handler stateCallbackHandler) throws CamAccessException {
        CLog.i(SLOW_MOTION_VIDEO_BASE_TAG, "connectCamDevice - %s, %s, %s",
                camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));
        checkValidConnection(camDevice, deviceConfiguration);
        ConditionChecker.checkNotNull(stateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Calling again with the same device counts as a reconnect. The state transition is
        // checked before any field changes, so a rejected call leaves the maker as it was.
        final boolean isReconnecting = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState((isReconnecting) ?
                MakerUtils.CamDeviceSessionState.RECONNECTING : MakerUtils.CamDeviceSessionState.CONNECTING);

        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback,
                Optional.ofNullable(stateCallbackHandler).orElse(mEventHandler));
        mCamDevice = camDevice;
        prepareSurfaceConfig(deviceConfiguration);
        preparePreviewCbConfig(deviceConfiguration);
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        createMakerRequestBuilder();
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        if (isReconnecting) {
            // On reconnect, processing is disabled and the previous maker is released before a new
            // initialisation starts.
            enableProcesses(false);
            TraceWrapper.traceBegin(SLOW_MOTION_VIDEO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialisation runs alongside session creation. Each failure path joins the thread
        // before releaseMaker so the release cannot race the setup.
        startInitializeMakerThread();
        try {
            camDevice.createHighSpeedCaptureSession(new CamDevice.SessionConfig(
                    createSurfaceConfig(deviceConfiguration),
                    createPreviewCbConfig(),
                    createBuilderConfig(),
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createHighSpeedCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }
        setRepeatingKey(camDevice.getCamCapability());
        // The session state is recorded only after the session was created and the repeating keys
        // were set.
        setCamDeviceSessionState((isReconnecting) ?
                MakerUtils.CamDeviceSessionState.RECONNECTING : MakerUtils.CamDeviceSessionState.CONNECTING);
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(SLOW_MOTION_VIDEO_BASE_TAG, "startPreviewRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        preparePreviewBufferCallbackForwarder();

        Range<Integer> aeTargetFpsRange = Optional.ofNullable((Range<Integer>) getPublicSetting(
                MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        // One request per 60 fps: 240 gives 4 requests per burst and 120 gives 2.
        int previewRepeatingCount = maxAeTargetFps / 60;

        int extraRequestCnt = 0;

        // Accepts only multiples of 60 from 120 up; 150 is rejected because 150 % 60 is 30.
        if ((maxAeTargetFps < 120) || (maxAeTargetFps % 60 != 0)) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "startPreviewRepeating fail - wrong maxAeTargetFps(%d)",
                            maxAeTargetFps));
        }

        try {
            // Each enabled stream gets the full burst count; for example, at 240 fps with preview
            // and callback enabled, both get 4.
            return mCamDevice.startHighSpeedPreviewRepeating(
                    CamDeviceRequestCnt.create()
                            .setMainPreviewCbRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)) ?
                                            previewRepeatingCount : 0)
                            .setMainPreviewRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE)) ?
                                            previewRepeatingCount : 0)
                            .setExtraRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.EXTRA_SURFACE)) ?
                                            previewRepeatingCount : extraRequestCnt)
                            .build(),
                    getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            CLog.e(SLOW_MOTION_VIDEO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(SLOW_MOTION_VIDEO_BASE_TAG, "startRecordRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Waits for the record surface buffers to be pre-allocated before recording requests are
        // built.
        waitRecordSurfacePreAlloc();

        preparePreviewBufferCallbackForwarder();

        Range<Integer> aeTargetFpsRange = Optional.ofNullable((Range<Integer>) getPublicSetting(
                MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        // Only the record surface gets the full burst count, for example 4 at 240 fps. Preview and
        // extra surfaces get at most 1 per burst.
        int recordRepeatingCount = maxAeTargetFps / 60;
        int extraRequestCnt = 1;

        if ((maxAeTargetFps < 120) || (maxAeTargetFps % 60 != 0)) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "startRecordRepeating fail - wrong maxAeTargetFps(%d)",
                            maxAeTargetFps));
        }

        try {
            return mCamDevice.startHighSpeedRecordRepeating(
                    CamDeviceRequestCnt.create()
                            .setRecordRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.RECORD_SURFACE)) ?
                                            recordRepeatingCount : 0)
                            .setMainPreviewCbRequestCnt(getRecordMainPreviewCbRequestCnt())
                            .setMainPreviewRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE)) ?
                                            1 : 0)
                            .setExtraRequestCnt(
                                    (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.EXTRA_SURFACE)) ?
                                            extraRequestCnt : 0)
                            .build(),
                    getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            CLog.e(SLOW_MOTION_VIDEO_BASE_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    /**
     * By default, recording gets one preview callback request per burst only when the callback
     * repeating mode is enabled.
     */
    protected int getRecordMainPreviewCbRequestCnt() {
        return (mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)) ? 1 : 0;
    }
}
