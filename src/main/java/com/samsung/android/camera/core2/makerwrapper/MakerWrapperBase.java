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
import com.samsung.android.camera.core2.maker.MakerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Maker interface wrapper base class.
 * Delegates to the wrapped maker and restricts private keys and commands to the ones the wrapper declares.
 */
abstract class MakerWrapperBase implements MakerInterface {

    /**
     * Android application context.
     */
    protected Context mContext;
    /**
     * Wrapped maker component.
     */
    protected MakerBase mMaker;

    /**
     * MakerWrapper private keys. Initialized by implementation of {@link #initMakerWrapper()}.
     */
    protected List<MakerPrivateKey> mMakerWrapperPrivateKeys = new ArrayList<>();

    /**
     * MakerWrapper private command. Initialized by implementation of {@link #initMakerWrapper()}.
     */
    protected List<MakerPrivateCommand> mMakerWrapperPrivateCommands = new ArrayList<>();


    /**
     * Leaves mContext and mMaker null; every delegating method dereferences mMaker, so a subclass
     * has to assign it before any call or that call throws NullPointerException.
     */
    protected MakerWrapperBase() {
    }


    /**
     * Fills mMakerWrapperPrivateKeys and mMakerWrapperPrivateCommands. Nothing in this class calls
     * it, and until it has run both lists are empty, so every private key and command is rejected
     * with UnsupportedOperationException.
     */
    protected abstract void initMakerWrapper();

    /**
     * Returns the maker type.
     *
     * @return the maker type
     */
    @Override
    public int getMakerType() {
        // Reports the wrapped maker's type; the wrapper has no type of its own.
        return mMaker.getMakerType();
    }

    /**
     * Connect this maker to the specified CamDevice for configuring the maker.
     * This method must be called once before making any settings.
     *
     * @param camDevice            the camDevice
     * @param deviceConfiguration  the device configuration
     * @param stateCallback        the state callback
     * @param stateCallbackHandler the callback handler just for the state callback
     * @throws CamAccessException the cam access exception
     */
    @Override
    public void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
            StateCallback stateCallback, Handler stateCallbackHandler) throws CamAccessException {
        // Exceptions from the maker, including CamAccessException, propagate unchanged. The
        // wrapper keeps no reference to the device, configuration or callback.
        mMaker.connectCamDevice(camDevice, deviceConfiguration, stateCallback, stateCallbackHandler);
    }

    /**
     * Disconnect the maker from CamDevice.
     */
    @Override
    public void disconnectCamDevice() {
        mMaker.disconnectCamDevice();
    }

    /**
     * Apply request-settings to camera device.
     * Pending requests are submitted to camera-device.
     * Settings are committed after finishing current request capturing.
     *
     * @return requestID
     */
    @Override
    public int applySettings() throws CamAccessException {
        // The request ID is the maker's own, passed back unchanged.
        return mMaker.applySettings();
    }

    /**
     * Apply unabortable request-settings to camera device.
     * Settings are committed from next frame after this is invoked.
     * Aborting this settings are not recommended.
     *
     * @return requestID
     */
    @Override
    public int applyUnabortableSettings() throws CamAccessException {
        return mMaker.applyUnabortableSettings();
    }

    /**
     * Gets the captureResult of the latest frame.
     *
     * @return captureResult
     */
    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        return mMaker.getLatestRepeatingCaptureResult();
    }

    /**
     * Request to dump current repeating capture result into log.
     */
    @Override
    public void dumpLatestRepeatingCaptureResult() {
        mMaker.dumpLatestRepeatingCaptureResult();
    }

    /**
     * Gets the main preview surface in using.
     * This method can be used only after preview-surface is specified by either addMainPreviewSurface or startPreviewRepeating.
     *
     * @return the main surface in using
     * @throws IllegalStateException when preview-surface is not specified
     */
    @Override
    public Surface getMainPreviewSurface() {
        // The IllegalStateException for a missing preview surface comes from the maker; the
        // wrapper does no check of its own.
        return mMaker.getMainPreviewSurface();
    }

    /**
     * Add preview surface to target.
     *
     * @param previewSurface surface
     * @throws CamAccessException cam access exception
     */
    @Override
    public void addMainPreviewSurface(Surface previewSurface) throws CamAccessException {
        mMaker.addMainPreviewSurface(previewSurface);
    }

    /**
     * Start preview on continuously repeating mode.
     *
     * @return request ID
     */
    @Override
    public int startPreviewRepeating() throws CamAccessException {
        // Returns the maker's request ID without translation.
        return mMaker.startPreviewRepeating();
    }

    /**
     * Restart preview on repeating mode.
     */
    @Override
    public int restartPreviewRepeating() throws CamAccessException {
        return mMaker.restartPreviewRepeating();
    }

    /**
     * Stop repeating.
     */
    @Override
    public void stopRepeating() throws CamAccessException {
        mMaker.stopRepeating();
    }

    /**
     * Set trigger to submit trigger-request.
     * Trigger request is handled by camera framework via special route in all trigger related requests.
     * But actual handling (what to do) depends on the implementation.
     * It should be handled immediately.
     *
     * @param key   the key of trigger request to submit
     * @param value the value of trigger request to submit
     */
    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamAccessException {
        // Triggers bypass the private-key gate and go to the maker unchanged.
        mMaker.setTrigger(key, value);
    }

    /**
     * Set trigger to submit AF trigger request.
     *
     * @param afTrigger the AF trigger request
     */
    @Override
    public void setAfTrigger(int afTrigger) throws CamAccessException {
        mMaker.setAfTrigger(afTrigger);
    }

    /**
     * Set trigger to submit AF and AE precapture trigger request.
     *
     * @param afTrigger         the AF trigger request
     * @param aePreCaptureTrigger the AE precapture trigger request
     */
    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) throws CamAccessException {
        mMaker.setAfAndAePreCaptureTrigger(afTrigger, aePreCaptureTrigger);
    }

    /**
     * Set AE precapture trigger.
     *
     * @param aePreCaptureTrigger the Ae precapture trigger request
     */
    @Override
    public void setAePreCaptureTrigger(int aePreCaptureTrigger) throws CamAccessException {
        mMaker.setAePreCaptureTrigger(aePreCaptureTrigger);
    }

    /**
     * Get public setting value.
     * This only reflects current request parameter.
     * Not the actual application parameter.
     *
     * @param key Key for the result value
     * @return Capture setting accepted by the application
     */
    @Override
    public <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        // Not gated: any public key is read straight from the maker.
        return mMaker.getPublicSetting(key);
    }

    /**
     * Set public setting value.
     * Parameter is reserved for next application.
     * Application timing depends on the characteristic of each setting.
     * Updating a key before calling #applySettings does not affect the current application status,
     * but consecutive calling #applySettings refers the value when it is processed for application.
     * In other words, value of a prior instruction can be changed by subsequent one even before it is applied.
     * (Instruction set is committed only when it is applied together into a same frame)
     *
     * @param key      Key for the request value
     * @param newValue Capture parameter this maker can accept
     */
    @Override
    public <T> void setPublicSetting(CaptureRequest.Key<T> key, T newValue) {
        // Public settings are not filtered by the wrapper's lists; every CaptureRequest.Key goes
        // straight to the maker.
        mMaker.setPublicSetting(key, newValue);
    }

    /**
     * Gets the available private keys.
     *
     * @return private keys
     */
    @Override
    public final List<MakerPrivateKey> getAvailableMakerPrivateKeys() {
        // Returns the live field, not a copy. A caller that edits this list changes what
        // getPrivateSetting and setPrivateSetting accept. Being final, the advertised list is
        // always the same one that the checks use.
        return mMakerWrapperPrivateKeys;
    }

    /**
     * Gets the private setting value.
     * This only reflects current request parameter.
     * Not the actual application parameter.
     *
     * @param key the private key
     * @return capture setting accepted by the application or null
     */
    @Override
    public <T> T getPrivateSetting(MakerPrivateKey<T> key) {
        // The check is a linear List.contains, so it depends on MakerPrivateKey equality. A key
        // the wrapped maker supports is still refused unless the wrapper lists it.
        if (mMakerWrapperPrivateKeys.contains(key)) {
            return mMaker.getPrivateSetting(key);
        }

        // A null key is not in the list and then fails on key.toString() with NullPointerException
        // instead. Locale.UK keeps the message text the same whatever the device locale is.
        throw new UnsupportedOperationException(
                String.format(Locale.UK, "privateKey: %s is not supported in %s",
                        key.toString(), this.getClass().getSimpleName()));
    }

    /**
     * Set the private settings.
     * Parameter is reserved for next application.
     * Application timing depends on the characteristic of each setting.
     * Updating a key before calling #applySettings does not affect the current application status,
     * but consecutive calling #applySettings refers the value when it is processed for application.
     * In other words, value of a prior instruction can be changed by subsequent one even before it is applied.
     * (Instruction set is committed only when it is applied together into a same frame)
     *
     * @param key   the setting key
     * @param value the setting value
     * @return requestID if succeed, 0 if failed or nothing is to be updated
     */
    @Override
    public <T> int setPrivateSetting(MakerPrivateKey<T> key, T value) {
        // An undeclared key throws here instead of returning 0. A 0 result only ever comes from
        // the wrapped maker.
        if (mMakerWrapperPrivateKeys.contains(key)) {
            return mMaker.setPrivateSetting(key, value);
        }

        // As in getPrivateSetting, a null key ends in NullPointerException from key.toString().
        throw new UnsupportedOperationException(
                String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(),
                        this.getClass().getSimpleName()));
    }

    /**
     * Gets the available private commands.
     *
     * @return private commands
     */
    @Override
    public final List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        // Live list, as with the keys: editing it changes what setPrivateCommand accepts.
        return mMakerWrapperPrivateCommands;
    }

    /**
     * Immediately set private command to given maker.
     * Check the status of {@link MakerPrivateCommand} after this operation to determine the result.
     * Submit locked command could fail, need to check result.
     */
    @Override
    public int setPrivateCommand(MakerPrivateCommand command) {
        // Same gate as the private keys. An undeclared command is never passed to the maker, so
        // its status is left untouched. A null command throws NullPointerException in the message
        // formatting below.
        if (mMakerWrapperPrivateCommands.contains(command)) {
            return mMaker.setPrivateCommand(command);
        }

        throw new UnsupportedOperationException(String.format(Locale.UK, "privateCommand: %s is not supported in %s",
                command.toString(), this.getClass().getSimpleName()));
    }

    /**
     * Sets the ae information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setAeInfoCallback(AeInfoCallback callback, Handler handler) {
        // This and the following callback setters forward the callback and handler as they are.
        // The wrapper stores neither, so a later call replaces or clears them only as far as the
        // maker does.
        mMaker.setAeInfoCallback(callback, handler);
    }

    /**
     * Sets the af information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setAfInfoCallback(AfInfoCallback callback, Handler handler) {
        mMaker.setAfInfoCallback(callback, handler);
    }

    /**
     * Sets the brightness value callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setBrightnessValueCallback(BrightnessValueCallback callback, Handler handler) {
        mMaker.setBrightnessValueCallback(callback, handler);
    }

    /**
     * Sets the depth information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setDepthInfoCallback(DepthInfoCallback callback, Handler handler) {
        mMaker.setDepthInfoCallback(callback, handler);
    }

    /**
     * Sets the dynamic shot capture duration callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback callback, Handler handler) {
        mMaker.setDynamicShotCaptureDurationCallback(callback, handler);
    }

    /**
     * Sets the dynamic shot information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setDynamicShotInfoCallback(DynamicShotInfoCallback callback, Handler handler) {
        mMaker.setDynamicShotInfoCallback(callback, handler);
    }

    /**
     * Sets the dynamic viewing result callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setDynamicViewingResultCallback(DynamicViewingResultCallback callback, Handler handler) {
        mMaker.setDynamicViewingResultCallback(callback, handler);
    }

    /**
     * Sets the exposure time callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setExposureTimeCallback(ExposureTimeCallback callback, Handler handler) {
        mMaker.setExposureTimeCallback(callback, handler);
    }

    /**
     * Sets the face detection information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setFaceDetectionInfoCallback(FaceDetectionInfoCallback callback, Handler handler) {
        mMaker.setFaceDetectionInfoCallback(callback, handler);
    }

    /**
     * Sets the lens dirty detect callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setLensDirtyDetectCallback(LensDirtyDetectCallback callback, Handler handler) {
        mMaker.setLensDirtyDetectCallback(callback, handler);
    }

    /**
     * Sets the light condition callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setLightConditionCallback(LightConditionCallback callback, Handler handler) {
        mMaker.setLightConditionCallback(callback, handler);
    }

    /**
     * Sets the live hdr state callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setLiveHdrStateCallback(LiveHdrStateCallback callback, Handler handler) {
        mMaker.setLiveHdrStateCallback(callback, handler);
    }

    /**
     * Sets the lens suggestion callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setLensSuggestionCallback(LensSuggestionCallback callback, Handler handler) {
        mMaker.setLensSuggestionCallback(callback, handler);
    }

    /**
     * Sets the object tracking information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback callback, Handler handler) {
        mMaker.setObjectTrackingInfoCallback(callback, handler);
    }

    /**
     * Sets the preview snap shot callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setPreviewSnapShotCallback(PreviewSnapShotCallback callback, Handler handler) {
        mMaker.setPreviewSnapShotCallback(callback, handler);
    }

    /**
     * Sets the preview state callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setPreviewStateCallback(PreviewStateCallback callback, Handler handler) {
        mMaker.setPreviewStateCallback(callback, handler);
    }

    /**
     * Sets the scene detection information callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setSceneDetectionInfoCallback(SceneDetectionInfoCallback callback, Handler handler) {
        mMaker.setSceneDetectionInfoCallback(callback, handler);
    }

    /**
     * Sets the sensor sensitivity callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setSensorSensitivityCallback(SensorSensitivityCallback callback, Handler handler) {
        mMaker.setSensorSensitivityCallback(callback, handler);
    }

    /**
     * Sets the touch AE state callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setTouchAeStateCallback(TouchAeStateCallback callback, Handler handler) {
        mMaker.setTouchAeStateCallback(callback, handler);
    }

    /**
     * Sets the zoom lock state callback.
     *
     * @param callback the callback
     * @param handler  the callback handler
     */
    @Override
    public void setZoomLockStateCallback(ZoomLockStateCallback callback, Handler handler) {
        mMaker.setZoomLockStateCallback(callback, handler);
    }

    /**
     * Takes the preview snapshot.
     */
    @Override
    public void takePreviewSnapShot() {
        // No private-command check applies here; the snapshot request always reaches the maker.
        mMaker.takePreviewSnapShot();
    }
}
