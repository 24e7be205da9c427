/*
 * Groups one camera maker per camera device so a multi-record session can drive several devices
 * through a single wrapper. connectCamDevice creates a beauty-video maker for each device, records
 * it in a device-keyed map and hands its connection to a two-thread pool. The multi-preview
 * methods and the callback setters then loop over that map under one lock. disconnectCamDevice
 * queues a disconnect for every maker, empties the map, shuts the pool down and marks the wrapper
 * released, after which no new connection is accepted. Single-device operations that have no
 * multi-device meaning throw UnsupportedOperationException.
 */
package com.samsung.android.camera.core2.makerwrapper;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.maker.MakerFactory;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The map, the released flag and the pool are shared by every method here, and each read or write
 * of the map happens while mLock is held.
 */
public class MultiRecordMakerWrapper
        extends MakerWrapperBase {

    private static final CLog.Tag TAG = new CLog.Tag(MultiRecordMakerWrapper.class.getSimpleName());
    /**
     * Per instance, so each instance of this class reads and writes only its own device-to-maker
     * map, guarded by its own lock.
     */
    private final Map<CamDevice, MakerInterface> mMultiMakerMap = new HashMap<>();
    /**
     * Caps how many connect or disconnect tasks run at once; with three devices, two connect
     * concurrently and the third waits for a free thread.
     */
    private static final int MAX_THREAD_SIZE = 2;

    /**
     * Guards mMultiMakerMap and mIsReleased. Every method that reads or changes them takes this
     * lock and releases it in a finally block, so an exception from a maker never leaves it held.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Context and handler are not used directly; they are passed to MakerFactory.create for every
     * new maker, while each device's state callback gets its own handler from the handlers array.
     */
    private Context mContext;
    private Handler mHandler;
    /**
     * Created once in the constructor and shut down in disconnectCamDevice; it is never recreated,
     * so one instance supports one connect and disconnect cycle.
     */
    private final ExecutorServiceEx mThreadPool;

    /**
     * Becomes true at the end of disconnectCamDevice and is never reset, so both connectCamDevice
     * and a second disconnectCamDevice return early after that.
     */
    private boolean mIsReleased = false;

    public MultiRecordMakerWrapper(Handler handler, Context context) {
        mContext = context;
        mHandler = handler;
        mThreadPool = new ExecutorServiceEx(Executors.newFixedThreadPool(MAX_THREAD_SIZE));
        // initMakerWrapper has an empty body here, so construction does no work beyond storing the
        // arguments and creating the pool.
        initMakerWrapper();
    }

    @Override
    protected void initMakerWrapper() {
    }

    @Override
    public MakerInterface getLinkedMaker(CamDevice camDevice) {
        // The lock keeps the containsKey check and the get consistent with a concurrent connect or
        // disconnect.
        mLock.lock();
        try {
            // Returns null for a device that was never connected and for every device once
            // disconnectCamDevice has cleared the map.
            if (!mMultiMakerMap.containsKey(camDevice)) {
                CLog.w(TAG, "No maker for the camDevice");
                return null;
            }
            return mMultiMakerMap.get(camDevice);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The four arrays are matched by index, so each must be at least as long as camDevices or an
     * ArrayIndexOutOfBoundsException is thrown partway through the loop, leaving earlier devices
     * already registered. An empty camDevices array does nothing.
     */
    @Override
    public void connectCamDevice(CamDevice[] camDevices, DeviceConfiguration[] deviceConfigurations, MakerInterface.StateCallback[] stateCallbacks, Handler[] handlers) {
        mLock.lock();
        try {
            if (mIsReleased) {
                CLog.e(TAG, "connectCamDevice failed. Already released.");
                return;
            }

            // For two devices this creates two makers, adds two map entries and submits two
            // ConnectRunnable tasks. If the same device appears twice, its map entry ends up
            // holding the second maker.
            for (int i = 0; i < camDevices.length; i++) {
                MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_BEAUTY_VIDEO, mHandler, mContext);
                // The maker is put in the map before its connection has run, so getLinkedMaker and
                // the setters below can already reach a maker whose connect is still in progress.
                mMultiMakerMap.put(camDevices[i], maker);
                // Connecting is handed to the pool instead of done inline, so this method returns
                // while mLock is released and the connects proceed on the pool threads.
                mThreadPool.submit(new ConnectRunnable(maker, camDevices[i], deviceConfigurations[i], stateCallbacks[i], handlers[i]));
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void disconnectCamDevice() {
        mLock.lock();
        try {
            if (mIsReleased) {
                CLog.e(TAG, "Thread pool is already released");
                return;
            }
            // Each lambda captures its maker, so clearing the map right after submitting does not
            // affect the queued disconnects.
            for (MakerInterface maker : mMultiMakerMap.values()) {
                mThreadPool.submit(() -> maker.disconnectCamDevice());
            }

            // The map belongs to this instance, so only this instance's makers are dropped.
            mMultiMakerMap.clear();
            // The disconnects are submitted before the pool is shut down; reversing these steps
            // would shut the pool before any disconnect had been handed to it.
            mThreadPool.shutdownSafely(TAG, 3L);
            mIsReleased = true;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The single-device connect is refused; callers must use the array overload so every device
     * gets its own maker.
     */
    @Override
    public void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration, MakerInterface.StateCallback stateCallback, Handler handler) {
        throw new UnsupportedOperationException("connectCamDevice() is unsupported.");
    }

    /**
     * Starting preview on one maker has no meaning here; startMultiPreviewRepeating is the
     * supported path.
     */
    @Override
    public int startPreviewRepeating() {
        throw new UnsupportedOperationException("Not support startPreviewRepeating");
    }

    /**
     * Returns one result per maker, in the map's iteration order rather than the order the devices
     * were connected, so an index cannot be matched to a device. An empty map yields an empty
     * array.
     */
    @Override
    public int[] startMultiPreviewRepeating() throws CamAccessException {
        mLock.lock();
        try {
            int[] takeRet = new int[mMultiMakerMap.size()];
            int i = 0;
            // If a maker throws CamAccessException, the exception leaves the method, makers
            // earlier in the loop have already started and later ones have not.
            for (MakerInterface maker : mMultiMakerMap.values()) {
                takeRet[i] = maker.startPreviewRepeating();
                i++;
            }
            return takeRet;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same shape as startMultiPreviewRepeating: one applySettings result per maker, ordered by map
     * iteration, and an exception stops the loop midway.
     */
    @Override
    public int[] applyMultiSettings() throws CamAccessException {
        mLock.lock();
        try {
            int[] applyRet = new int[mMultiMakerMap.size()];
            int i = 0;
            for (MakerInterface maker : mMultiMakerMap.values()) {
                applyRet[i] = maker.applySettings();
                i++;
            }
            return applyRet;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Restarts each maker in turn and collects their results; after disconnectCamDevice the map is
     * empty, so this returns an empty array without error.
     */
    @Override
    public int[] restartMultiPreviewRepeating() throws CamAccessException {
        mLock.lock();
        try {
            int[] restartRet = new int[mMultiMakerMap.size()];
            int i = 0;
            for (MakerInterface maker : mMultiMakerMap.values()) {
                restartRet[i] = maker.restartPreviewRepeating();
                i++;
            }
            return restartRet;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The key and value go only to makers already in the map, and the wrapper keeps no copy, so a
     * setting made before connectCamDevice reaches no maker.
     */
    @Override
    public <T> void setPublicSetting(CaptureRequest.Key<T> key, T value) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setPublicSetting(key, value);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The multi-device wrapper has no single main preview surface, so the surface getters and
     * setters throw instead.
     */
    @Override
    public void addMainPreviewSurface(Surface mainPreviewSurface) {
        throw new UnsupportedOperationException("addMainPreviewSurface is not supported");
    }

    /**
     * Refused because one int cannot report several makers; applyMultiSettings returns one result
     * per maker.
     */
    @Override
    public int applySettings() {
        throw new UnsupportedOperationException("applySettings is not supported");
    }

    @Override
    public void dumpLatestRepeatingCaptureResult() {
        throw new UnsupportedOperationException("dumpLatestRepeatingCaptureResult is not supported");
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        throw new UnsupportedOperationException("getLatestRepeatingCaptureResult is not supported");
    }

    /**
     * No single maker type is reported even though every maker here is created with
     * MAKER_BEAUTY_VIDEO.
     */
    @Override
    public int getMakerType() {
        throw new UnsupportedOperationException("getMakerType is not supported");
    }

    /**
     * The two setting getters are final and throw, so subclasses cannot turn them into a per-maker
     * read.
     */
    @Override
    public final <T> T getPrivateSetting(MakerPrivateKey<T> makerPrivateKey) {
        throw new UnsupportedOperationException("getPrivateSetting is not supported");
    }

    @Override
    public final <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        throw new UnsupportedOperationException("getPublicSetting is not supported");
    }

    @Override
    public Surface getMainPreviewSurface() {
        throw new UnsupportedOperationException("getMainPreviewSurface is not supported");
    }

    @Override
    public int restartPreviewRepeating() {
        throw new UnsupportedOperationException("restartPreviewRepeating is not supported");
    }

    /**
     * Like every callback setter below, this registers the same callback and handler on each maker
     * currently in the map. Makers added by a later connectCamDevice do not receive it, so
     * callbacks must be set after connecting.
     */
    @Override
    public void setAfInfoCallback(MakerInterface.AfInfoCallback afInfoCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setAfInfoCallback(afInfoCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * With two connected makers, the one callback is registered twice and can be invoked from
     * either device.
     */
    @Override
    public void setBrightnessValueCallback(MakerInterface.BrightnessValueCallback brightnessValueCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setBrightnessValueCallback(brightnessValueCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setDynamicShotCaptureDurationCallback(MakerInterface.DynamicShotCaptureDurationCallback dynamicShotCaptureDurationCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setDynamicShotCaptureDurationCallback(dynamicShotCaptureDurationCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setDynamicShotInfoCallback(MakerInterface.DynamicShotInfoCallback dynamicShotInfoCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setDynamicShotInfoCallback(dynamicShotInfoCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setExposureTimeCallback(MakerInterface.ExposureTimeCallback exposureTimeCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setExposureTimeCallback(exposureTimeCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setFaceDetectionInfoCallback(MakerInterface.FaceDetectionInfoCallback faceDetectionInfoCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setFaceDetectionInfoCallback(faceDetectionInfoCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setLensDirtyDetectCallback(MakerInterface.LensDirtyDetectCallback lensDirtyDetectCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setLensDirtyDetectCallback(lensDirtyDetectCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Nothing here records which maker invoked the callback, so the callback itself cannot tell
     * the two devices apart through this wrapper.
     */
    @Override
    public void setLightConditionCallback(MakerInterface.LightConditionCallback lightConditionCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setLightConditionCallback(lightConditionCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setLiveHdrStateCallback(MakerInterface.LiveHdrStateCallback liveHdrStateCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setLiveHdrStateCallback(liveHdrStateCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setLensSuggestionCallback(MakerInterface.LensSuggestionCallback lensSuggestionCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setLensSuggestionCallback(lensSuggestionCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setObjectTrackingInfoCallback(MakerInterface.ObjectTrackingInfoCallback objectTrackingInfoCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setObjectTrackingInfoCallback(objectTrackingInfoCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setPreviewSnapShotCallback(MakerInterface.PreviewSnapShotCallback previewSnapShotCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setPreviewSnapShotCallback(previewSnapShotCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setPreviewStateCallback(MakerInterface.PreviewStateCallback previewStateCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setPreviewStateCallback(previewStateCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setSceneDetectionInfoCallback(MakerInterface.SceneDetectionInfoCallback sceneDetectionInfoCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setSceneDetectionInfoCallback(sceneDetectionInfoCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setSensorSensitivityCallback(MakerInterface.SensorSensitivityCallback sensorSensitivityCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setSensorSensitivityCallback(sensorSensitivityCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * After disconnectCamDevice the map is empty and the loop does nothing, so this setter and the
     * ones above return silently instead of reporting the released state.
     */
    @Override
    public void setTouchAeStateCallback(MakerInterface.TouchAeStateCallback touchAeStateCallback, Handler handler) {
        mLock.lock();
        try {
            for (MakerInterface maker : mMultiMakerMap.values()) {
                maker.setTouchAeStateCallback(touchAeStateCallback, handler);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Private commands and settings are refused outright instead of being broadcast to every
     * maker.
     */
    @Override
    public final int setPrivateCommand(MakerPrivateCommand makerPrivateCommand) {
        throw new UnsupportedOperationException("setPrivateCommand is not supported");
    }

    @Override
    public <T> int setPrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        throw new UnsupportedOperationException("setPrivateSetting is not supported");
    }

    /**
     * Triggers are refused outright; the wrapper gives no way to send them to one device or to all
     * of them.
     */
    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> triggerKey, T triggerValue) {
        throw new UnsupportedOperationException("setTrigger is not supported");
    }

    @Override
    public void setAfTrigger(int afTrigger) {
        throw new UnsupportedOperationException("setAfTrigger is not supported");
    }

    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) {
        throw new UnsupportedOperationException("setAfAndAePreCaptureTrigger is not supported");
    }

    @Override
    public void setAePreCaptureTrigger(int aePreCaptureTrigger) {
        throw new UnsupportedOperationException("setAePreCaptureTrigger is not supported");
    }

    /**
     * Record and repeating control are single-maker operations with no broadcast form here, so
     * each throws.
     */
    @Override
    public int startRecordRepeating() {
        throw new UnsupportedOperationException("startRecordRepeating is not supported");
    }

    @Override
    public void stopRepeating() {
        throw new UnsupportedOperationException("stopRepeating is not supported");
    }

    @Override
    public void takePreviewSnapShot() {
        throw new UnsupportedOperationException("takePreviewSnapShot is not supported");
    }

    /**
     * Carries one maker's connection arguments onto a pool thread. It is static, so it holds only
     * these five references and none of the wrapper's state.
     */
    private static class ConnectRunnable implements Runnable {
        private MakerInterface mMaker;
        private CamDevice mCamDevice;
        private DeviceConfiguration mDeviceConfiguration;
        private MakerInterface.StateCallback mCallback;
        private Handler mHandler;

        private ConnectRunnable(
                MakerInterface maker,
                CamDevice camDevice,
                DeviceConfiguration deviceConfiguration,
                MakerInterface.StateCallback stateCallback,
                Handler handler) {
            mMaker = maker;
            mCamDevice = camDevice;
            mDeviceConfiguration = deviceConfiguration;
            mCallback = stateCallback;
            mHandler = handler;
        }

        /**
         * Runs on a pool thread without mLock, so the connection happens outside the wrapper's
         * lock.
         */
        @Override
        public void run() {
            try {
                mMaker.connectCamDevice(mCamDevice, mDeviceConfiguration, mCallback, mHandler);
            } catch (CamAccessException camAccessException) {
                camAccessException.printStackTrace();
                CLog.e(TAG, camAccessException.getMessage());
            }
        }
    }
}
