/*
 * Declares the contract a caller uses to drive camera capture through a maker. The caller binds
 * the shared picture post-processor, connects one or several camera devices, stages public and
 * private request settings, commits them with the apply or repeating calls, takes pictures of
 * several kinds and registers result and event listeners, each paired with an Android Handler.
 * Abstract methods are the operations every implementation must provide. Default methods throw
 * UnsupportedOperationException until an implementation overrides them, so callers must know which
 * variant they hold before using a feature. The nested interfaces are the listener types; each of
 * their methods takes a CamDevice, and several nest plain holder classes that keep the references
 * they are given and return them unchanged.
 */
package com.samsung.android.camera.core2;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public interface MakerInterface {

    /**
     * The two maker kinds are the ints 1 and 2. Nothing in this interface checks that getMakerType
     * returns one of them.
     */
    int MAKER_TYPE_PHOTO = 1;
    int MAKER_TYPE_VIDEO = 2;

    /**
     * Source retention drops this marker from class files, and its body declares no elements, so
     * it documents the allowed values but restricts nothing at compile or run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MakerType {}

    /**
     * Bind the picture post-processor service.
     *
     * @param context The context used to initialize the post-processor.
     */
    static void bindMakerService(Context context) {
        // The context is checked before the post-processor manager is reached, so initialization
        // is never started with an unchecked argument.
        ConditionChecker.checkNotNull(context, "context");

        // Initialization goes through the instance returned by
        // PictureProcessorManager.getInstance, not through any maker, so this is a static call and
        // its effect is shared by every maker. Pair each bind with unbindMakerService.
        PictureProcessorManager.getInstance().initializePPP(context);
    }

    /**
     * Unbind the picture post-processor service.
     */
    static void unbindMakerService() {
        // Needs no context because it only tears down what initializePPP set up on the same
        // manager instance. Call it after the makers that depend on post-processing are done.
        PictureProcessorManager.getInstance().deinitializePPP();
    }

    /**
     * Get available maker private keys.
     *
     * @return The list of available maker private keys.
     */
    List<MakerPrivateKey> getAvailableMakerPrivateKeys();

    /**
     * Get available maker private commands.
     *
     * @return The list of available maker private commands.
     */
    List<MakerPrivateCommand> getAvailableMakerPrivateCommands();

    /**
     * Bind the camera device associated with this maker.
     *
     * @param camDevice The camera device to be bound.
     * @param deviceConfiguration The device configuration.
     * @param stateCallback The callback which will be executed when connection state changes.
     * @param handler The handler which will be notified when the state callback is executed.
     * @throws CamAccessException If there is an error during connection.
     */
    void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration, StateCallback stateCallback, Handler handler) throws CamAccessException;

    /**
     * Takes an array for each argument the single-device overload takes once. Unlike that overload
     * it declares no CamAccessException, so it cannot throw that checked exception; connection
     * failures have to reach the caller another way, for example through
     * StateCallback.onCamDeviceConnectFailed or an unchecked exception.
     */
    void connectCamDevice(CamDevice[] camDevices, DeviceConfiguration[] deviceConfigurations, StateCallback[] stateCallbacks,
            Handler[] handlers);

    /**
     * Looks up the maker that belongs to one of the connected devices. The default throws
     * UnsupportedOperationException, so call it only on an implementation that overrides it.
     */
    default MakerInterface getLinkedMaker(CamDevice camDevice) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getMaker");
    }

    /**
     * Unbind the camera device associated with this maker.
     */
    void disconnectCamDevice();

    /**
     * Dump the latest camera device's repeating capture result stored on this maker.
     */
    void dumpLatestRepeatingCaptureResult();

    /**
     * API to get type of this maker
     */
    int getMakerType();

    /**
     * Get latest camera device's repeating capture result of this maker.
     *
     * @return Latest camera device's repeating capture result.
     */
    CaptureResult getLatestRepeatingCaptureResult();

    /**
     * Get maker's main preview surface.
     *
     * @return Maker's main preview surface.
     */
    Surface getMainPreviewSurface();

    /**
     * Adds a surface rather than returning one like getMainPreviewSurface. It declares
     * CamAccessException because changing the outputs involves the camera device.
     */
    void addMainPreviewSurface(Surface surface) throws CamAccessException;

    /**
     * Get maker private setting reported from the current camera device's archived capture result.
     *
     * @param key Maker private key to look up.
     * @param <T> Data type of the private setting.
     * @return The current value of the setting reported form the camera device's archived capture result.
     */
    <T> T getPrivateSetting(MakerPrivateKey<T> key);

    /**
     * Get maker public setting reported from the current camera device's archived capture result.
     *
     * @param key Maker public key to look up.
     * @param <T> Data type of the public setting.
     * @return The current value of the setting reported form the camera device's archived capture result.
     */
    <T> T getPublicSetting(CaptureRequest.Key<T> key);

    /**
     * Returns an int sequence id, the same kind of value restartPreviewRepeating documents.
     * PreviewStateCallback reports each preview request's outcome by sequence id, so keep the
     * value to match those events.
     */
    int startPreviewRepeating() throws CamAccessException;

    /**
     * Multi-device form of startPreviewRepeating that returns an int array of sequence ids rather
     * than a single id.
     */
    int[] startMultiPreviewRepeating() throws CamAccessException;

    /**
     * Commit the requested repeating settings to the camera device.
     *
     * @return The sequence id for the configuration.
     * @throws CamAccessException If there is an error during committing.
     */
    int restartPreviewRepeating() throws CamAccessException;

    /**
     * Multi-device form of restartPreviewRepeating and returns an int array instead of one
     * sequence id.
     */
    int[] restartMultiPreviewRepeating() throws CamAccessException;

    /**
     * Set the callback for lens info changed event.
     *
     * @param callback The callback to be notified when the event occurs.
     * @param handler The handler where the callback will be notified.
     */
    default void setLensInfoCallback(LensInfoCallback callback, Handler handler) {
        // The default throws UnsupportedOperationException. setLensSuggestionCallback just below
        // is abstract, so every implementation must accept that listener but not this one.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setLensInfoCallback");
    }

    /**
     * Abstract, so every implementation must accept this listener. The Handler argument says where
     * LensSuggestionCallback.onLensSuggestionChanged is delivered.
     */
    void setLensSuggestionCallback(LensSuggestionCallback callback, Handler handler);

    /**
     * Set a public key and its value to the setting repository.
     *
     * @param key The public key.
     * @param value The value of the specified key.
     * @see #setTrigger
     */
    <T> void setPublicSetting(CaptureRequest.Key<T> key, T value);

    /**
     * Set a maker private key and its value to the setting repository.
     *
     * @param key The maker private key.
     * @param value The value of the specified key.
     * @see #setTrigger
     */
    <T> int setPrivateSetting(MakerPrivateKey<T> key, T value);

    /**
     * Like setPrivateSetting, and unlike the void setPublicSetting, this returns an int. Callers
     * that ignore it lose whatever status the implementation reports.
     */
    int setPrivateCommand(MakerPrivateCommand command);

    /**
     * Set the triggers and the repeating request.
     *
     * @param key The trigger key.
     * @param value The value of the specified trigger.
     * @see #setPublicSetting
     */
    <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamAccessException;

    /**
     * Set AF trigger and AE trigger.
     *
     * @param afTrigger     The AF trigger.
     * @param aeTrigger     The AE precapture trigger.
     */
    default void setAfAndAePreCaptureTrigger(int afTrigger, int aeTrigger) throws CamAccessException {
        // The default throws UnsupportedOperationException. Of the three trigger setters only
        // setAfTrigger is abstract, so the combined trigger and the AE precapture trigger are
        // optional features.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAfAndAePrecaptureTrigger");
    }

    /**
     * Set AF trigger.
     *
     * @param afTrigger     The AF trigger.
     */
    void setAfTrigger(int afTrigger) throws CamAccessException;

    /**
     * Set the AE precapture trigger.
     *
     * @param aeTrigger      The AE precapture trigger.
     */
    default void setAePreCaptureTrigger(int aeTrigger) throws CamAccessException {
        // The default throws UnsupportedOperationException. Check that the maker supports it
        // before starting a precapture sequence; setAfTrigger is the only trigger every
        // implementation must accept.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAePreCaptureTrigger");
    }

    /**
     * Issues a capture request to a camera device to take a picture.
     *
     * @throws CamAccessException If there is an error during the picture processing.
     */
    default void takePicture(File file) throws CamAccessException {
        // The File overload names a destination for the result. PictureCallback declares the
        // points where picture data and post-processed files can be delivered.
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture with resultFile");
    }

    /**
     * The DynamicShotInfo overload is separate from the File overload, and each throws
     * UnsupportedOperationException on its own, so an implementation may support either one, both
     * or neither.
     */
    default void takePicture(DynamicShotInfo dynaicShotInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture");
    }

    /**
     * Start the burst picture.
     *
     * @param dynamicShotInfo Dynamic shot result information.
     * @param burstFps Burst fps.
     */
    default int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps) throws CamAccessException {
        // Returns an int. The burst stays active until stopBurstPictureRepeating is called, and
        // BurstPictureCallback declares the start, per-image and completion notifications for the
        // run.
        throw new UnsupportedOperationException("MakerInterface variants cannot support startBurstPictureRepeating");
    }
    /**
     * The default throws UnsupportedOperationException. This belongs to the video side of the
     * interface, next to setRecordStateCallback, whose listener reports record requests by
     * sequence id.
     */
    default int startRecordRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startRecordRepeating");
    }
    /**
     * Takes two frame rates, firstPicFps and secondPicFps, where the plain burst takes one. Stop
     * it with stopBurstPicRecordRepeating, not with stopBurstPictureRepeating.
     */
    default int startBurstPicRecordRepeating(DynamicShotInfo dynamicShotInfo, int firstPicFps, int secondPicFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startBurstPicRecordRepeating");
    }
    /**
     * Two overloads differ only in where the result goes, a File here and a Uri in the next one.
     * AgifEventCallback.onCaptureResult reports a Uri and Size when the result is ready.
     */
    default int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, File resultFile, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startAgifBurstPictureRepeating");
    }
    /**
     * Uri destination form of the animated burst. Stop it with stopAgifBurstPictureRepeating.
     */
    default int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startAgifBurstPictureRepeating");
    }
    /**
     * Ends a burst started with startBurstPictureRepeating. Each start method has its own stop
     * method, so use the one that matches the start.
     */
    default int stopBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopBurstPictureRepeating");
    }
    /**
     * Counterpart of startBurstPicRecordRepeating.
     */
    default int stopBurstPicRecordRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopBurstPicRecordRepeating");
    }
    /**
     * Counterpart of both startAgifBurstPictureRepeating overloads.
     */
    default int stopAgifBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopAgifBurstPictureRepeating");
    }
    /**
     * Abstract and void, unlike the feature-specific stop methods, which default to throwing and
     * return int.
     */
    void stopRepeating() throws CamAccessException;
    /**
     * Requests a picture meant for further processing. PictureCallback.onProcessingPictureTaken
     * and onProcessingFrameCollected are the matching delivery points.
     */
    default void takeProcessingPicture(DynamicShotInfo dynaicShotInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }
    /**
     * Takes a File for the finished result. PictureCallback.onPostProcessingPictureTaken also
     * receives a File, and onPostProcessingFrameCollectionCompleted marks the end of frame
     * collection.
     */
    default void takePostProcessingPicture(DynamicShotInfo dynaicShotInfo, File file) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }
    /**
     * Returns an int. PanoramaEventCallback declares the stitching progress, direction and result
     * notifications that go with a stitched capture.
     */
    default int takeStitchingPicture(File file) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeStitchingPicture with resultFile");
    }
    /**
     * Uri destination form of takeStitchingPicture. The File form is a separate override, so a
     * maker may support only one of the two.
     */
    default int takeStitchingPicture(Uri uri) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeStitchingPicture with resultFile");
    }

    /**
     * Take an ST picture.
     *
     * @param dynamicShotInfo Dynamic shot result information.
     * @param resultFile The file to store the result.
     * @param extraInfo Extra information for the capture.
     * @param captureMode The capture mode.
     * @throws CamAccessException If there is an error during the picture processing.
     */
    default void takeSTPicture(DynamicShotInfo dynamicShotInfo, File resultFile, int extraInfo, int captureMode) throws CamAccessException {
        // The File receives the result. STPictureCallback, registered with setSTPictureCallback,
        // declares the unprocessed picture, processed picture, completion, cancel and sequence
        // events for this capture.
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeSTPicture");
    }

    /**
     * Register this before calling takeSTPicture so its events have a receiver. The default throws
     * UnsupportedOperationException like takeSTPicture.
     */
    default void setSTPictureCallback(STPictureCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSTPictureCallback");
    }

    /**
     * Cancels the currently processed picture.
     */
    default void cancelTakePicture() throws CamAccessException {
        // Cancels the picture being processed, while stopTakePicture ends a picture sequence.
        // STPictureCallback.onPictureTakeCanceled is the listener method that matches a cancel.
        throw new UnsupportedOperationException("MakerInterface variants cannot support cancelTakePicture");
    }

    /**
     * Stops the picture sequence.
     */
    default void stopTakePicture() throws CamAccessException {
        // Stops a multi-picture sequence rather than cancelling one picture.
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopTakePicture");
    }

    /**
     * Bind a picture callback to get the picture when completed.
     *
     * @param callback The callback to be notified when the event occurs.
     * @param handler The handler where the callback will be notified.
     */
    default void setPictureCallback(PictureCallback callback, Handler handler) {
        // Pictures are delivered on the given Handler. Register the listener before taking a
        // picture so that onShutter and onPictureTaken have somewhere to go.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPictureCallback");
    }

    /**
     * Burst images arrive through this listener rather than through PictureCallback, so a burst
     * needs its own registration.
     */
    default void setBurstPictureCallback(BurstPictureCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstPictureCallback");
    }

    /**
     * Abstract, so every implementation must accept it. DynamicShotCaptureDurationCallback reports
     * an Integer duration with a timestamp.
     */
    void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback callback, Handler handler);

    default void setAgifEventCallback(AgifEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAgifEventCallback");
    }
    default void setPostProcessorStatusCallback(PostProcessorStatusCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPostProcessorStatusCallback");
    }
    /**
     * The next three setters are abstract, so every implementation must accept face detection,
     * object tracking and scene detection info listeners.
     */
    void setFaceDetectionInfoCallback(FaceDetectionInfoCallback callback, Handler handler);
    void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback callback, Handler handler);
    void setSceneDetectionInfoCallback(SceneDetectionInfoCallback callback, Handler handler);
    /**
     * Scene detection events are optional. SceneDetectionEventCallback takes no timestamp
     * argument, while SceneDetectionInfoCallback takes a Long timestamp.
     */
    default void setSceneDetectionEventCallback(SceneDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSceneDetectionEventCallback");
    }
    default void setIntelligentGuideEventCallback(IntelligentGuideEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setIntelligentGuideEventCallback");
    }
    /**
     * The next four setters are abstract: light condition, AF info, AE info and lens-dirty
     * listeners must be accepted by every implementation.
     */
    void setLightConditionCallback(LightConditionCallback callback, Handler handler);
    void setAfInfoCallback(AfInfoCallback callback, Handler handler);
    void setAeInfoCallback(AeInfoCallback callback, Handler handler);
    void setLensDirtyDetectCallback(LensDirtyDetectCallback callback, Handler handler);

    /**
     * Set the callback to get the depth info.
     */
    void setDepthInfoCallback(DepthInfoCallback callback, Handler handler);

    /**
     * Single-point DOF info is optional. DofSingleInfo.isDofSingleInfoCallbackRequired shows which
     * AF mode and state combinations this data is gated on.
     */
    default void setDofSingleInfoCallback(DofSingleInfoCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setDofSingleInfoCallback");
    }
    /**
     * Multi-point DOF info is optional. DofMultiInfo.isDofMultiInfoCallbackRequired shows the
     * matching gate for continuous AF modes.
     */
    default void setDofMultiInfoCallback(DofMultiInfoCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setDofMultiInfoCallback");
    }
    default void setPanoramaEventCallback(PanoramaEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPanoramaEventCallback");
    }
    default void setFacialAttributeEventCallback(FacialAttributeEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFacialAttributeEventCallback");
    }
    default void setFoodEventCallback(FoodEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFoodEventCallback");
    }
    default void setHumanTrackingEventCallback(HumanTrackingEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHumanTrackingEventCallback");
    }
    default void setGestureAttributeEventCallback(GestureAttributeEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setGestureAttributeEventCallback");
    }
    default void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSwFaceDetectionEventCallback");
    }
    default void setFaceRecognitionEventCallback(FaceRecognitionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceRecognitionEventCallback");
    }
    default void setFaceLandmarkEventCallback(FaceLandmarkEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceLandmarkEventCallback");
    }
    default void setFaceAlignmentEventCallback(FaceAlignmentEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceAlignmentEventCallback");
    }
    default void setHandGestureEventCallback(HandGestureEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHandGestureEventCallback");
    }
    default void setBeautyEventCallback(BeautyEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBeautyEventCallback");
    }
    default void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setQRCodeDetectionEventCallback");
    }
    default void setSmartScanEventCallback(SmartScanEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSmartScanEventCallback");
    }
    default void setThumbnailCallback(ThumbnailCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setThumbnailCallback");
    }
    default void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSuperSlowMotionInfoCallback");
    }
    default void setSlowMotionEventDetectionEventCallback(SlowMotionEventDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSlowMotionEventDetectionEventCallback");
    }
    default void setDistanceMeasureEventCallback(DistanceMeasureCallback callback, Handler handler) {
        // Registers DistanceMeasureCallback, whose result is a boolean with a primitive long
        // timestamp.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setCompositionGuideEventCallback");
    }
    default void setSingleBokehEventCallback(SingleBokehEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSingleBokehEventCallback");
    }

    /**
     * API to set callback to receive wide selfie event
     * @param callback the callback which will be executed when event is fired
     * @param handler the handler which will be notified when the callback is executed.
     */
    default void setWideSelfieEventCallback(WideSelfieEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setWideSelfieEventCallback");
    }
    default void setStarEffectEventCallback(StarEffectEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStarEffectEventCallback");
    }
    default void setPalmDetectionEventCallback(PalmDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPalmDetectionEventCallback");
    }
    default void setOutFocusEventCallback(OutFocusEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setOutFocusEventCallback");
    }

    /**
     * Set the callback to get the raw picture.
     */
    default void setRawPictureCallback(RawPictureCallback callback, Handler handler) {
        // Raw pictures arrive through RawPictureCallback, not PictureCallback, so register this
        // before takeRawPicture.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRawPictureCallback");
    }

    /**
     * API to take raw picture
     */
    default void takeRawPicture() throws CamAccessException {
        // Delivers through the listener set by setRawPictureCallback.
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeRawPicture");
    }

    /**
     * Abstract, so every implementation must accept live HDR state listeners, as it must for zoom
     * lock and touch AE state below.
     */
    void setLiveHdrStateCallback(LiveHdrStateCallback callback, Handler handler);
    default void setColorTemperatureCallback(ColorTemperatureCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setColorTemperatureCallback");
    }
    void setZoomLockStateCallback(ZoomLockStateCallback callback, Handler handler);
    void setTouchAeStateCallback(TouchAeStateCallback callback, Handler handler);
    default void setEvCompensationValueCallback(EvCompensationValueCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setEvCompensationValueCallback");
    }
    /**
     * Abstract. DynamicShotInfoCallback delivers the DynamicShotInfo that takePicture, the burst
     * methods and the processing picture methods accept.
     */
    void setDynamicShotInfoCallback(DynamicShotInfoCallback callback, Handler handler);
    
    /**
     * Set the callback to get the brightness value.
     *
     * The brightness value is defined for use in an auto-exposure algorithm.
     *
     * @param callback Callback to obtain the value.
     * @param handler Handler for the callback.
     */
    void setBrightnessValueCallback(BrightnessValueCallback callback, Handler handler);

    /**
     * Set the callback to get the body beauty info.
     */
    default void setBodyBeautyCallback(BodyBeautyCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBodyBeautyCallback");
    }

    /**
     * Set the callback to get the composition guide events.
     */
    default void setCompositionGuideEventCallback(CompositionGuideEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setCompositionGuideEventCallback");
    }
    /**
     * The snapshot pair is abstract: takePreviewSnapShot returns nothing and reports only through
     * PreviewSnapShotCallback, which has an onError for failures. Set the listener first.
     */
    void setPreviewSnapShotCallback(PreviewSnapShotCallback callback, Handler handler);
    void takePreviewSnapShot();
    void setDynamicViewingResultCallback(DynamicViewingResultCallback callback, Handler handler);

    /**
     * Unlike most setters this one returns an int and declares CamAccessException, so registering
     * a preview frame listener reaches the camera device rather than only storing a reference.
     */
    default int setMainPreviewCallback(PreviewCallback callback, Handler handler) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMainPreviewCallback");
    }
    /**
     * Sub-preview counterpart of setMainPreviewCallback, with the same int return and exception.
     */
    default int setSubPreviewCallback(PreviewCallback callback, Handler handler) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSubPreviewCallback");
    }

    /**
     * Sets PreviewStateCallback
     */
    void setPreviewStateCallback(PreviewStateCallback callback, Handler handler);
    /**
     * Commits the staged public and private settings and returns an int, the same return type the
     * repeating-request methods use for sequence ids.
     */
    int applySettings() throws CamAccessException;

    /**
     * Separate from applySettings. It commits settings whose request is meant not to be aborted.
     */
    int applyUnabortableSettings() throws CamAccessException;

    /**
     * StillCaptureProgressCallback reports an Integer progress value with a timestamp.
     */
    default void setStillCaptureProgressCallback(StillCaptureProgressCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStillCaptureProgressCallback");
    }

    /**
     * @see RecordStateCallback
     */
    default void setRecordStateCallback(RecordStateCallback callback, Handler handler) {
        // Record request events are reported by sequence id, in the same way PreviewStateCallback
        // reports preview requests.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRecordStateCallback");
    }
    /**
     * Both sensor sensitivity and exposure time listeners are abstract, so every implementation
     * must accept them.
     */
    void setSensorSensitivityCallback(SensorSensitivityCallback callback, Handler handler);
    void setExposureTimeCallback(ExposureTimeCallback callback, Handler handler);
    default void setMultiViewInfoCallback(MultiViewInfoCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMultiViewInfoCallback");
    }

    /**
     * The three image size config getters default to throwing. Each returns a PicCbImgSizeConfig
     * for one of the picture callback outputs, first, second or third.
     */
    default PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getFirstPicCbImgSizeConfig");
    }
    default PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getSecondPicCbImgSizeConfig");
    }
    default PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getThirdPicCbImgSizeConfig");
    }
    /**
     * BokehInfo carries the bokeh state, the focused rectangles and the crop region.
     */
    default void setBokehInfoCallback(BokehInfoCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBokehInfoCallback");
    }

    /**
     * BurstShotFpsCallback reports an Integer fps with a timestamp while a burst is running.
     */
    default void setBurstShotFpsCallback(BurstShotFpsCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstShotFpsCallback");
    }

    /**
     * Multi-device form of applySettings and returns an int array.
     */
    int[] applyMultiSettings() throws CamAccessException;

    /**
     * Every method takes the CamDevice the event came from, so one listener can serve several
     * connected devices.
     */
    interface PictureCallback {

        /**
         * The two reasons are 0 for a plain error and 1 for flushed. ErrorReason below has source
         * retention and no elements, so onError's int is not checked against these values.
         */
        int ERROR_REASON_ERROR = 0;
        int ERROR_REASON_FLUSHED = 1;

        @Retention(RetentionPolicy.SOURCE)
        @interface ErrorReason {}

        /**
         * Notify when picture taking operation is started.
         *
         * @param timestamp The timestamp of the shutter event.
         * @param camDevice
         */
        void onShutter(Long timestamp, CamDevice camDevice);

        /**
         * Notify the picture processing progress.
         *
         * @param progress Progress in percentage.
         * @param camDevice
         */
        void onProgress(int progress, CamDevice camDevice);

        /**
         * Notify the error occurs during the picture processing.
         *
         * @param errorReason
         * @param camDevice
         */
        void onError(int errorReason, CamDevice camDevice);

        /**
         * Notify when picture data is available.
         *
         * @param buffer The byte buffer of the picture data.
         * @param dataInfo DataInfo of the picture data
         * @param camDevice
         */
        void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice);

        // Callbacks to allow further post-processing

        void onProcessingPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice);
        /**
         * Receives a File instead of a ByteBuffer because post-processing writes its result to a
         * file.
         */
        void onPostProcessingPictureTaken(File file, CamDevice camDevice);
        /**
         * A draft result can carry both a Uri and a File.
         */
        void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice);
        /**
         * Reports how many frames have been collected so far for a processing capture.
         * onPostProcessingFrameCollectionCompleted marks the end of collection.
         */
        void onProcessingFrameCollected(int numFrames, CamDevice camDevice);
        void onPostProcessingFrameCollectionCompleted(CamDevice camDevice);
    }

    /**
     * A burst reports its image count when it starts, once for each image taken and again when it
     * completes.
     */
    interface BurstPictureCallback {
        void onBurstPictureStarted(int numImages, CamDevice camDevice);
        void onBurstPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice);
        void onBurstPictureCompleted(int numImages, CamDevice camDevice);
    }

    /**
     * Timestamp and fps are boxed, so either may be null.
     */
    interface BurstShotFpsCallback {
        void onBurstShotFpsChanged(Long timestamp, Integer burstShotFps, CamDevice camDevice);
    }

    /**
     * Takes the same parameter types as PictureCallback.onPictureTaken, but is registered
     * separately through setRawPictureCallback.
     */
    interface RawPictureCallback {

        void onPictureTaken(ByteBuffer buffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);
    }

    interface ThumbnailCallback {

        /**
         * Pairs a thumbnail's int format code with its Size.
         */
        class DataInfo {

            private int mFormat;
            private Size mSize;

            /**
             * Stores the arguments without checking them, so a null size is returned as null by
             * getSize.
             */
            public DataInfo(int format, Size size) {
                mFormat = format;
                mSize = size;
            }

            public int getFormat() {
                return mFormat;
            }

            public Size getSize() {
                return mSize;
            }

            /**
             * Source-retention marker with no elements, so the format int is not checked against
             * it.
             */
            @Retention(RetentionPolicy.SOURCE)
            public @interface ThumbnailImageFormat {}
        }

        /**
         * A draft thumbnail and a final thumbnail are reported through separate methods with the
         * same arguments.
         */
        void onDraftThumbnailTaken(ByteBuffer buffer, DataInfo dataInfo, CamDevice camDevice);
        void onThumbnailTaken(ByteBuffer buffer, DataInfo dataInfo, CamDevice camDevice);
    }

    /**
     * Callback for face detection
     */
    interface FaceDetectionInfoCallback {

        /**
         * Container for contents of the face detection event.
         */
        class FaceDetectionInfo {

            /**
             * Keeps the caller's array and rectangle as given. getFaces returns that same array
             * object, so changes made by any holder of it are visible to all of them.
             */
            private Face[] mFaces;
            private Rect mCropRegion;

            /**
             * No copying and no null check. An empty Face array and a null one are both stored as
             * passed.
             */
            public FaceDetectionInfo(Face[] faces, Rect cropRegion) {
                mFaces = faces;
                mCropRegion = cropRegion;
            }

            public Face[] getFaces() {
                return mFaces;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }
        }

        void onFaceDetection(Long timestamp, FaceDetectionInfo faceInfo, CamDevice camDevice);
    }

    /**
     * Gets only a Face array, with no crop region or timestamp, unlike FaceDetectionInfoCallback.
     */
    interface SwFaceDetectionEventCallback {
        void onSwFaceDetection(Face[] faces, CamDevice camDevice);
    }

    interface ObjectTrackingInfoCallback {

        /**
         * Container for contents of the object tracking event.
         */
        class ObjectTrackingInfo {

            /**
             * All four fields are boxed or reference types, so each may be null. Check before
             * unboxing afState or objectTrackingState.
             */
            private Integer mAfState;
            private MeteringRectangle[] mAfRegions;
            private Integer mObjectTrackingState;
            private Rect mCropRegion;

            /**
             * Stores the references exactly as passed. The regions array is shared with the
             * caller, not copied.
             */
            public ObjectTrackingInfo(Integer afState,
                                      MeteringRectangle[] afRegions,
                                      Integer objectTrackingState,
                                      Rect cropRegion) {
                mAfState = afState;
                mAfRegions = afRegions;
                mObjectTrackingState = objectTrackingState;
                mCropRegion = cropRegion;
            }

            public MeteringRectangle[] getAfRegions() {
               return mAfRegions;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public Integer getObjectTrackingState() {
                return mObjectTrackingState;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }
        }

        /**
         * Source-retention marker with no elements, so it does not restrict the Integer state.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ObjectTrackingState {}

        void onObjectTrackingInfoChanged(Long timestamp, ObjectTrackingInfo objectTrackingInfo, CamDevice camDevice);
    }

    /**
     * Callback for AF information
     */
    interface AfInfoCallback {

        /**
         * Container for contents of the AF information event.
         */
        class AfInfo {

            /**
             * Mode, state and trigger are Integer and may be null. Unboxing a null value into an
             * int throws NullPointerException.
             */
            private Integer mAfMode;
            private Integer mAfState;
            private Integer mAfTrigger;
            private MeteringRectangle[] mAfRegions;

            /**
             * Keeps the regions array reference exactly as passed.
             */
            public AfInfo(Integer afMode, Integer afState, Integer afTrigger, MeteringRectangle[] afRegions) {
                mAfMode = afMode;
                mAfState = afState;
                mAfTrigger = afTrigger;
                mAfRegions = afRegions;
            }

            public Integer getAfMode() {
                return mAfMode;
            }

            public MeteringRectangle[] getAfRegions() {
                return mAfRegions;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public Integer getAfTrigger() {
                return mAfTrigger;
            }
        }

        /**
         * These three markers have source retention and no elements, so they only document which
         * ints are meant.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AfState {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface AfTrigger {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface AfMode {}

        void onAfInfoChanged(Long timestamp, AfInfo afInfo, CamDevice camDevice);
    }

    /**
     * Callback for AE(auto-exposure) information.
     */
    interface AeInfoCallback {

        /**
         * Container for contents of the AE information event.
         */
        class AeInfo {

            /**
             * Mode, state and extra mode are boxed and may be null.
             */
            private Integer mAeMode;
            private Integer mAeState;
            private MeteringRectangle[] mAeRegions;
            private Integer mAeExtraMode;

            /**
             * Stores the arguments as given, including the shared regions array.
             */
            public AeInfo(Integer aeMode, Integer aeState, MeteringRectangle[] aeRegions, Integer aeExtraMode) {
                mAeMode = aeMode;
                mAeState = aeState;
                mAeRegions = aeRegions;
                mAeExtraMode = aeExtraMode;
            }

            public Integer getAeMode() {
                return mAeMode;
            }

            public Integer getAeState() {
                return mAeState;
            }

            public MeteringRectangle[] getAeRegions() {
                return mAeRegions;
            }

            public Integer getAeExtraMode() {
                return mAeExtraMode;
            }
        }

        /**
         * Source-retention markers with no elements; they name value sets but check nothing.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AeExtraMode {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface AeState {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface AeMode {}

        void onAeInfoChanged(Long timestamp, AeInfo aeInfo, CamDevice camDevice);
    }

    /**
     * Callback for preview frames
     */
    interface PreviewCallback {

        /**
         * The three fields are final, so an instance cannot change after construction, but the
         * Size and Long references are the ones passed in.
         */
        class DataInfo {

            private final Size mSize;
            private final Long mTimeStamp;
            private final int mFormat;

            /**
             * The format arrives as an Integer and is unboxed into the int field, so a null format
             * throws NullPointerException here, while a null size or timestamp is stored and only
             * fails later in serialize.
             */
            public DataInfo(Size size, Long timestamp, Integer format) {
                mSize = size;
                mTimeStamp = timestamp;
                mFormat = format;
            }

            public Size getSize() {
                return mSize;
            }

            public Long getTimeStamp() {
                return mTimeStamp;
            }

            /**
             * Packs the frame info into 20 little-endian bytes, 8 for the long and 4 for each of
             * three ints, using absolute offsets: timestamp at 0, format at 8, width at 12, height
             * at 16. For a timestamp of 1000 and width 1920, bytes 0 to 7 are E8 03 00 00 00 00 00
             * 00 and bytes 12 to 15 are 80 07 00 00.
             */
            public byte[] serialize() {
                ByteBuffer arrayInfo = ByteBuffer.allocate(4*3 + 8).order(ByteOrder.LITTLE_ENDIAN);

                // Unboxes mTimeStamp, so a null timestamp throws NullPointerException, and a null
                // mSize fails two steps later.
                arrayInfo.putLong(0, mTimeStamp);
                arrayInfo.putInt(8, mFormat);

                arrayInfo.putInt(12, mSize.getWidth());
                arrayInfo.putInt(16, mSize.getHeight());

                arrayInfo.rewind();
                // allocate gives a heap buffer, so array() returns its full 20-byte backing array
                // whatever the position is.
                return arrayInfo.array();
            }
        }

        /**
         * The DataInfo passed here is what serialize turns into the 20-byte layout.
         */
        void onPreviewFrame(ByteBuffer buffer, DataInfo imageInfo, CamDevice camDevice);
    }

    /**
     * Callback for lens dirty detection
     */
    interface LensDirtyDetectCallback {

        /**
         * The flag is a Boolean and may be null, so check it before unboxing.
         */
        void onLensDirtyDetectChanged(Long timestamp, Boolean lensDirtyDetectExposureTimeReached, CamDevice camDevice);
    }

    /**
     * Callback for DOF single auto-focus
     */
    interface DofSingleInfoCallback {

        /**
         * Container for contents of the DOF single auto-focus information event.
         */
        class DofSingleInfo {

            /**
             * Positions in the int array returned by getDofSingleData: mode at 0, goal position at
             * 1, reliability at 2 and a filler value at 3. A length of at least 4 is needed to
             * read them all.
             */
            public static final int DOF_SINGLE_DATA_INDEX_MODE = 0;
            public static final int DOF_SINGLE_DATA_INDEX_GOAL_POS = 1;
            public static final int DOF_SINGLE_DATA_INDEX_RELIABILITY = 2;
            public static final int DOF_SINGLE_DATA_INDEX_DUMMY_VALUE = 3;

            /**
             * Positions in the int array returned by getLensInfo, from 0 to 3. Reading the current
             * position needs a length of at least 4.
             */
            public static final int LENS_INFO_INDEX_DRIVER_RESOLUTION = 0;
            public static final int LENS_INFO_INDEX_PAN_POS = 1;
            public static final int LENS_INFO_INDEX_MACRO_POS = 2;
            public static final int LENS_INFO_INDEX_CURRENT_POS = 3;

            private Integer mAfMode;
            private Integer mAfState;
            private int[] mLensInfo;
            private int[] mDofSingleData;

            /**
             * True only when the AF mode is AUTO or MACRO, the state is not null and the state is
             * neither FOCUSED_LOCKED nor NOT_FOCUSED_LOCKED. A null state would pass both
             * not-equals tests, so the explicit null check is what rejects it. Example: AUTO with
             * ACTIVE_SCAN gives true, AUTO with FOCUSED_LOCKED gives false, and CONTINUOUS_PICTURE
             * gives false whatever the state.
             */
            public static boolean isDofSingleInfoCallbackRequired(Integer afMode, Integer afState) {
                return (Objects.equals(afMode, CaptureResult.CONTROL_AF_MODE_AUTO)
                        || Objects.equals(afMode, CaptureResult.CONTROL_AF_MODE_MACRO))
                        && afState != null
                        && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                        && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
            }

            /**
             * Stores both arrays as given, so the index constants above apply only if the arrays
             * passed in are long enough.
             */
            public DofSingleInfo(Integer afMode, Integer afState, int[] lensInfo, int[] singleDofData) {
                this.mAfMode = afMode;
                this.mAfState = afState;
                this.mLensInfo = lensInfo;
                this.mDofSingleData = singleDofData;
            }

            public Integer getAfMode() {

                return mAfMode;
            }

            public Integer getAfState() {

                return mAfState;
            }

            public int[] getDofSingleData() {

                return mDofSingleData;
            }

            public int[] getLensInfo() {

                return mLensInfo;
            }
        }

        void onDofSingleInfoChanged(Long timestamp, DofSingleInfo singleDofInfo, CamDevice camDevice);
    }

    /**
     * Callback for DOF multi auto-focus
     */
    interface DofMultiInfoCallback {

        class DofMultiInfo {

            /**
             * Positions in the array from getDofMultiData. FOCUSED at 3 means reading every field
             * needs a length of at least 4.
             */
            public static final int DOF_MULTI_DATA_INDEX_MODE = 0;
            public static final int DOF_MULTI_DATA_INDEX_GOAL_POS = 1;
            public static final int DOF_MULTI_DATA_INDEX_RELIABILITY = 2;
            public static final int DOF_MULTI_DATA_INDEX_FOCUSED = 3;

            /**
             * Positions in the array from getDofMultiInfo: column at 0, row at 1, usage at 2. The
             * callback gate reads the usage position.
             */
            public static final int DOF_MULTI_INFO_INDEX_COLUMN = 0;
            public static final int DOF_MULTI_INFO_INDEX_ROW = 1;
            public static final int DOF_MULTI_INFO_INDEX_USAGE = 2;

            private Integer mAfState;
            private int[] mDofMultiInfo;
            private int[] mDofMultiData;

            /**
             * True only when the info array is not null, the AF mode is CONTINUOUS_PICTURE or
             * CONTINUOUS_VIDEO, and element 2, the usage position, equals 1. The null test comes
             * first, and because && short-circuits, the array is indexed only after the mode
             * matches. In that case an array shorter than 3 throws ArrayIndexOutOfBoundsException.
             * Example: CONTINUOUS_VIDEO with {4, 3, 1} gives true, with {4, 3, 0} gives false, and
             * any mode with null gives false.
             */
            public static boolean isDofMultiInfoCallbackRequired(Integer afMode, int[] dofMultiInfo) {
                return (dofMultiInfo != null)
                        && (Objects.equals(afMode, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        || Objects.equals(afMode, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
                        && dofMultiInfo[0x02] == 0x01;
            }

            /**
             * Has no AF mode field, unlike DofSingleInfo. The mode is only used by the static gate
             * above.
             */
            public DofMultiInfo(Integer afState, int[] dofMultiInfo, int[] dofMultiData) {
                this.mAfState = afState;
                this.mDofMultiInfo = dofMultiInfo;
                this.mDofMultiData = dofMultiData;
            }

            public Integer getAfState() {

                return mAfState;
            }

            public int[] getDofMultiData() {

                return mDofMultiData;
            }

            public int[] getDofMultiInfo() {
                return mDofMultiInfo;
            }
        }

        void onDofMultiInfoChanged(Long timestamp, DofMultiInfo multiDofInfo, CamDevice camDevice);
    }

    interface FacialAttributeEventCallback {

        /**
         * Notify when the facial attribute data is available.
         *
         * @param data The facial attribute data.
         */
        void onFacialAttributeResult(long timestamp, byte[] data, CamDevice camDevice);
        /**
         * Reports errors as a bare int. Several other listeners in this interface declare an
         * onError with the same shape.
         */
        void onError(int error, CamDevice camDevice);
    }

    interface FoodEventCallback {
        /**
         * The result is a flat int array of regions with no timestamp.
         */
        void onFoodResultRegion(int[] result, CamDevice camDevice);
    }

    interface GestureAttributeEventCallback {
        void onGestureDetected(byte[] data, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    /**
     * onExtractFeatureData delivers an array of FaceRecognitionFeatureData, one holder type for
     * the data this listener reports.
     */
    interface FaceRecognitionEventCallback {
        void onExtractFeatureData(FaceRecognitionFeatureData[] data, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    interface FaceLandmarkEventCallback {
        void onFaceLandmarkData(byte[] data, CamDevice camDevice);
    }

    interface FaceAlignmentEventCallback {
        void onFaceAlignmentData(byte[] data, CamDevice camDevice);
    }

    /**
     * Two state notifications, active and ready, for the picture post-processor bound through
     * bindMakerService.
     */
    interface PostProcessorStatusCallback {
        void onPostProcessorActive(CamDevice camDevice);
        void onPostProcessorReady(CamDevice camDevice);
    }

    /**
     * Stitching progress, capture, live preview data, rectangle changes, direction changes, frame
     * limit and final Uri all arrive on this one listener. onRectChanged gives the last left and
     * right edges as two ints.
     */
    interface PanoramaEventCallback {
        void onProgressStitching(int progress, CamDevice camDevice);
        void onCaptured(CamDevice camDevice);
        void onLivePreviewData(byte[] data, CamDevice camDevice);
        void onRectChanged(int lastLeft, int lastRight, CamDevice camDevice);
        void onCaptureResult(Uri uri, CamDevice camDevice);
        void onCapturedMaxFrames(CamDevice camDevice);
        void onDirectionChanged(int direction, CamDevice camDevice);
        void onMoveSlowly(CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
        void onUIImageData(byte[] data, CamDevice camDevice);
    }

    /**
     * Callback for picture taking status.
     */
    interface StillCaptureProgressCallback {

        /**
         * The progress value is boxed and may be null.
         */
        void onStillCaptureProgressChanged(Long timestamp, Integer StillCaptureProgress, CamDevice camDevice);
    }

    /**
     * Callback for intelligent event
     */
    interface IntelligentGuideEventCallback {

        /**
         * Source-retention marker with no elements that annotates the onIntelligentEvent index.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface IntelligentGuideEventIndex{}

        void onIntelligentEvent(@IntelligentGuideEventIndex int index, CamDevice camDevice);
    }

    interface SceneDetectionEventCallback {

        /**
         * Positions in the long array passed to onSceneDetectionEvent. The region is left, top,
         * width and height at 3 to 6, so its right edge is info[3] + info[5]: left 100 and width
         * 200 give 300. A full record needs a length of at least 7.
         */
        int SCENE_DETECTION_INFO_INDEX_TIMESTAMP = 0;
        int SCENE_DETECTION_INFO_INDEX_SCENE_INDEX = 1;
        int SCENE_DETECTION_INFO_INDEX_CONFIDENCE_SCORE = 2;
        int SCENE_DETECTION_INFO_INDEX_ROI_LEFT = 3;
        int SCENE_DETECTION_INFO_INDEX_ROI_TOP = 4;
        int SCENE_DETECTION_INFO_INDEX_ROI_WIDTH = 5;
        int SCENE_DETECTION_INFO_INDEX_ROI_HEIGHT = 6;

        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionEventSceneIndex{}

        /**
         * @param sceneDetectionInfo the array of long will have following structure
         *                           See {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_TIMESTAMP}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_SCENE_INDEX}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_CONFIDENCE_SCORE}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_ROI_LEFT}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_ROI_TOP}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_ROI_WIDTH}
         *                           {@link SceneDetectionEventCallback#SCENE_DETECTION_INFO_INDEX_ROI_HEIGHT}
         */
        void onSceneDetectionEvent(@SceneDetectionEventSceneIndex int sceneIndex, long[] sceneDetectionInfo, CamDevice camDevice);
    }
    
    /**
     * Unlike SceneDetectionEventCallback, this adds a Long timestamp argument next to the scene
     * index and the long array.
     */
    interface SceneDetectionInfoCallback {

        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionInfoSceneIndex{}

        void onSceneDetectionInfo(Long timestamp, @SceneDetectionInfoSceneIndex int sceneIndex, long[] sceneDetectionInfo, CamDevice camDevice);
    }

    interface SmartScanEventCallback {
        /**
         * The boolean tells whether anything was detected, and the float array carries the result
         * values.
         */
        void onSmartScanResult(boolean detected, float[] result, CamDevice camDevice);
    }

    interface ZoomLockStateCallback {
        /**
         * Timestamp and state are boxed, so both may be null.
         */
        void onZoomLockStateChanged(Long timestamp, Integer state, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        public @interface ZoomLockStates {}
    }

    /**
     * Same shape as ZoomLockStateCallback, a boxed state with a timestamp.
     */
    interface TouchAeStateCallback {

        void onTouchAeStateChanged(Long timeStamp, Integer state, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        public @interface TouchAeState {}
    }

    interface ColorTemperatureCallback {

        void onColorTemperatureChanged(Long timeStamp, Integer colorTemperature, CamDevice camDevice);
    }

    interface LightConditionCallback {

        /**
         * The lowercase marker annotates the Integer parameter below. It has source retention and
         * no elements, so it checks nothing.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface lightCondition{}

        void onLightConditionChanged(Long timeStamp, @lightCondition Integer lightCondition, CamDevice camDevice);
    }

    interface LiveHdrStateCallback {
        /**
         * Like the other state listeners, passes a boxed state that may be null.
         */
        void onLiveHdrStateChanged(Long timestamp, Integer state, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        public @interface LiveHdrStates {}
    }

    interface EvCompensationValueCallback {

        /**
         * The EV compensation value is a boxed Integer.
         */
        void onEvCompensationValueChanged(Long timeStamp, Integer evCompensation, CamDevice camDevice);
    }

    interface ExposureTimeCallback {

        /**
         * Exposure time is a boxed Long, distinct from the timestamp that comes before it.
         */
        void onExposureTimeChanged(Long timeStamp, Long exposureTime, CamDevice camDevice);
    }

    interface LensInfoCallback {

        /**
         * Container for contents of the lens info event.
         */
        class LensInfo {

            /**
             * All three are boxed and may be null. Aperture and focus distance are Float values.
             */
            private Integer mLensState;
            private Float mLensAperture;
            private Float mLensFocusDistance;

            /**
             * Stores the three values as passed, with no range checks.
             */
            public LensInfo(Integer lensState, Float lensAperture, Float lensFocusDistance) {
                mLensState = lensState;
                mLensAperture = lensAperture;
                mLensFocusDistance = lensFocusDistance;
            }

            public Float getLensAperture() {
                return mLensAperture;
            }

            public Float getLensFocusDistance() {
                return mLensFocusDistance;
            }

            public Integer getLensState() {
                return mLensState;
            }
        }

        /**
         * Source-retention marker with no elements for the lens state Integer.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface LensState {}

        void onLensInfoChanged(Long timestamp, LensInfo lensInfo, CamDevice camDevice);
    }

    interface LensSuggestionCallback {
        /**
         * The only listener of these state listeners with no timestamp argument.
         */
        void onLensSuggestionChanged(Integer lensSuggestion, CamDevice camDevice);
    }

    interface DynamicShotCaptureDurationCallback {

        /**
         * Paired with the abstract setDynamicShotCaptureDurationCallback.
         */
        void onDynamicShotCaptureDurationChanged(Long timestamp, Integer captureDuration, CamDevice camDevice);
    }

    interface DynamicShotInfoCallback {
        /**
         * Only one mode constant, 0, is named here.
         */
        int DYNAMIC_SHOT_MODE_SINGLE = 0;
        void onDynamicShotInfoChanged(Long timeStamp, DynamicShotInfo dynamicShotInfo, CamDevice camDevice);
    }

    interface DynamicViewingResultCallback {

        /**
         * Delivers raw bytes in a parameter named debugInfo, together with a timestamp.
         */
        void onDynamicViewingResult(Long timestamp, byte[] debugInfo, CamDevice camDevice);
    }

    interface HumanTrackingEventCallback {
        /**
         * Passes parallel data as raw bytes plus two Rect arrays, the human rectangles and the
         * tracking rectangles.
         */
        void onHumanTrackingData(byte[] humanInfo, Rect[] humanRects, Rect[] trackingRects, CamDevice camDevice);
    }

    /**
     * A callback for brightness value result.
     */
    interface BrightnessValueCallback {

        /**
         * Called when the brightness value is changed.
         *
         * @param timestamp
         * @param brightnessValue The brightness value.
         * @param camDevice
         */
        void onBrightnessValueChanged(Long timestamp, Integer brightnessValue, CamDevice camDevice);
    }

    /**
     * Callback for body beauty
     */
    interface BodyBeautyCallback {

        /**
         * The body count is a boxed Integer and may be null.
         */
        void onBodyBeautyBodyCountChanged(Long timestamp, Integer bodyCount, CamDevice camDevice);
    }

    /**
     * Callback for animated GIF burst capture events.
     */
    interface AgifEventCallback {
        /**
         * Reports percentage progress, start and completion counts, the finished Uri with its
         * Size, and errors as an int.
         */
        void onProgress(int percent, CamDevice camDevice);
        void onAgifBurstPictureStarted(int numImages, CamDevice camDevice);
        void onAgifBurstPictureCompleted(int numImages, CamDevice camDevice);
        void onCaptureResult(Uri uri, Size size, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    interface CompositionGuideEventCallback {

        /**
         * The status codes are not in numeric order and skip values, so compare against the exact
         * constants rather than testing ranges. For example, 4 is TARGET_FOUND, 5 is
         * TARGET_REACHED and 16 is TARGET_REACHED_AF_FOCUSED.
         */
        class CompositionGuideInfo {

            public static final int STATUS_NOT_STABLE_SENSOR_AND_BV = 1;
            public static final int STATUS_TARGET_FOUND = 4;
            public static final int STATUS_TARGET_REACHED = 5;
            public static final int STATUS_MOVEMENT_REACHED = 6;
            public static final int STATUS_ROTATION_REACHED = 7;
            public static final int STATUS_NEED_RESET = 10;
            public static final int STATUS_NO_TARGET_FOUND = 9;
            public static final int STATUS_TARGET_LOST = 8;
            public static final int STATUS_TARGET_TRACKING = 18;
            public static final int STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING = 12;
            public static final int STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING = 11;
            public static final int STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION = 19;
            public static final int STATUS_NOT_STABLE_AF = 14;
            public static final int STATUS_START_PROCESSING_NEXT_FRAME = 13;
            public static final int STATUS_TARGET_REACHED_AF_FOCUSED = 16;
            public static final int STATUS_CHECK_STOP_MOVING_TO_RESET = 22;
            public static final int STATUS_IN_PROCESSING = 20;

            /**
             * Public mutable fields, unlike the other holders in this interface, so any holder of
             * an instance can change it after it is delivered.
             */
            public float moveX, moveY, angle;
            public int status;

            /**
             * Leaves every field at zero, so status starts at 0, which none of the named status
             * constants uses.
             */
            public CompositionGuideInfo() {

            }

            /**
             * Sets all four fields at once. A status outside the constant list is stored without
             * checking.
             */
            public CompositionGuideInfo(float moveX, float moveY, float angle, int status) {
                this.moveX = moveX;
                this.moveY = moveY;
                this.angle = angle;
                this.status = status;
            }
        }

        void onCompositionGuideEvent(CompositionGuideInfo compositionGuideInfo, CamDevice camDevice);
    }

    interface PreviewSnapShotCallback {

        /**
         * A successful snapshot delivers a buffer and its Size. A failure calls onError with only
         * the device, with no error code.
         */
        void onPreviewSnapShotTaken(ByteBuffer buffer, Size size, CamDevice camDevice);
        void onError(CamDevice camDevice);
    }

    interface StateCallback {

        /**
         * Error codes for onMakerError: 0 names a node error, and 10000 to 10005 form a contiguous
         * block of wrapper codes, so errorCode minus 10000 gives a position from 0 to 5 within
         * that block.
         */
        int MAKER_ERROR_NODE = 0;
        int MAKER_WRAPPER_ERROR_STP_SERVICE = 10000;
        int MAKER_WRAPPER_ERROR_STP_STORAGE = 10001;
        int MAKER_WRAPPER_ERROR_STP_PERMISSION = 10002;
        int MAKER_WRAPPER_ERROR_STP_PROCESS_STARTED = 10003;
        int MAKER_WRAPPER_ERROR_STP_RECORDING_STARTED = 10004;
        int MAKER_WRAPPER_ERROR_STP_USING_RECORDING_STARTED_EVENT = 10005;

        /**
         * Source-retention marker with no elements that annotates onMakerError's errorCode; it
         * does not enforce the listed values.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface MakerError {}


        /**
         * This method is called after the camera device is connected to this maker and it is ready to receive control commands.
         *
         * @param maker The maker whose camera device is the target.
         * @param camDevice
         */
        void onCamDeviceReady(MakerInterface maker, CamDevice camDevice);

        /**
         * This method is called after camera connect fails.
         *
         * @param maker The maker whose camera device is the target.
         * @param camDevice
         */
        void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice);

        /**
         * This method is called after camera connect succeeds.
         *
         * @param maker The maker whose camera device is the target.
         * @param camDevice
         */
        void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice);

        /**
         * This method is called when the camera device has been disconnected.
         *
         * @param maker The maker which was bound to the disconnected camera device.
         * @param camDevice
         */
        void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice);

        /**
         * This method is called when an error has occurred.
         *
         * @param errorCode The error code of the occurrence. For details, see {@link MakerError}.
         * @param camDevice
         */
        void onMakerError(MakerInterface maker, @MakerError int errorCode, CamDevice camDevice);
    }

    /**
     * Each preview request is reported as applied, removed or failed by its sequence id, the kind
     * of int the preview repeating methods return.
     */
    interface PreviewStateCallback {
        void onPreviewRequestApplied(int sequenceId, CamDevice camDevice);
        void onPreviewRequestRemoved(int sequenceId, CamDevice camDevice);
        void onPreviewRequestError(int sequenceId, CamDevice camDevice);
    }

    /**
     * Same three outcomes as PreviewStateCallback, but for record requests.
     */
    interface RecordStateCallback {
        void onRecordRequestApplied(int sequenceId, CamDevice camDevice);
        void onRecordRequestRemoved(int sequenceId, CamDevice camDevice);
        void onRecordRequestError(int sequenceId, CamDevice camDevice);
    }

    interface SensorSensitivityCallback {
        /**
         * Sensitivity is a boxed Integer with a timestamp.
         */
        void onSensorSensitivityChanged(Long timestamp, Integer sensitivity, CamDevice camDevice);
    }

    interface HandGestureEventCallback {
        /**
         * Each gesture type is a distinct single bit, so types can be combined with OR and tested
         * with AND. For example, PALM | VSIGN is 0x0A, and (mask & 0x08) != 0 tests for VSIGN. No
         * constant uses 0x01 or 0x04.
         */
        int HAND_GESTURE_TYPE_PALM = 0x02;
        int HAND_GESTURE_TYPE_VSIGN = 0x08;
        int HAND_GESTURE_TYPE_MUTE = 0x10;
        int HAND_GESTURE_TYPE_THUMBUP = 0x20;
        int HAND_GESTURE_TYPE_SINGLEFINGER = 0x40;
        int HAND_GESTURE_TYPE_HEARTONE = 0x80;
        int HAND_GESTURE_TYPE_HEARTDOWN = 0x100;

        void onGestureDetected(byte[] gestureInfo, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    interface BeautyEventCallback {
        /**
         * Delivers an array of RelightTransformData objects for beauty relighting.
         */
        void onRelightData(RelightTransformData[] data, CamDevice camDevice);
    }

    interface QRCodeDetectionEventCallback {
        /**
         * A detected code arrives as a String with an int array for its location, and errors are
         * reported separately as an int.
         */
        void onQRCodeDetected(String result, int[] location, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    interface MultiViewInfoCallback {
        /**
         * Positions in the crop rectangle array: 0 to 2 are the three camera views, and 3 to 8 are
         * three regions, each followed by its UI counterpart. ROI2 is at 5 and ROI2_UI at 6, so
         * reading every entry needs a length of at least 9.
         */
        int MULTIVIEW_CROP_ROI_INDEX_ULTRA_WIDE = 0;
        int MULTIVIEW_CROP_ROI_INDEX_WIDE = 1;
        int MULTIVIEW_CROP_ROI_INDEX_TELE = 2;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1 = 3;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1_UI = 4;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2 = 5;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2_UI = 6;
        int MULTIVIEW_CROP_ROI_INDEX_ROI3 = 7;
        int MULTIVIEW_CROP_ROI_INDEX_ROI3_UI = 8;

        @Retention(RetentionPolicy.SOURCE)
        @interface MultiViewCropRoiStates{}

        /**
         * Crop ROI rectangles, indexed by the MULTIVIEW_CROP_ROI_INDEX_* constants.
         */
        class MultiViewInfo {
            /**
             * Keeps the caller's array. getMultiViewCropRoiRects returns the same object, not a
             * copy.
             */
            private MeteringRectangle[] mMultiViewCropRoiRects;

            public MultiViewInfo(MeteringRectangle[] multiViewCropRoiRects) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;
            }

            public MeteringRectangle[] getMultiViewCropRoiRects() {
               return mMultiViewCropRoiRects;
            }
        }
        void onMultiViewInfoChanged(Long timestamp, MultiViewInfo multiViewInfo, CamDevice camDevice);
    }

    interface BokehInfoCallback {

        /**
         * Container for contents of the bokeh information event.
         */
        class BokehInfo {

            /**
             * The state is boxed and may be null. The rectangle array and crop region are stored
             * as given.
             */
            private Integer mBokehState;

            private MeteringRectangle[] mBokehFocusedRects;

            private Rect mBokehCropRegion;

            public BokehInfo(Integer bokehState,
                             MeteringRectangle[] bokehFocusedRects,
                             Rect bokehCropRegion) {
                mBokehState = bokehState;
                mBokehFocusedRects = bokehFocusedRects;
                mBokehCropRegion = bokehCropRegion;
            }

            public Integer getBokehState() {
                return mBokehState;
            }

            public MeteringRectangle[] getBokehFocusedRects() {
                return mBokehFocusedRects;
            }

            public Rect getBokehCropRegion() {
                return mBokehCropRegion;
            }

            @Override
            public String toString() {
                // Formats with a fixed UK locale, so the output does not change with the device
                // locale. deepToString renders the elements of the rectangle array, and a null
                // state or crop region prints as the word null.
                return String.format(Locale.UK,
                        "BokehState : %s BokehFocusedRects : %s BokehCropRegion : %s",
                        mBokehState,
                        StringUtils.deepToString(mBokehFocusedRects),
                        mBokehCropRegion);
            }
        }

        /**
         * Source-retention marker with no elements for the bokeh state Integer.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BokehState {
        }

        void onBokehInfoChanged(Long timeStamp, BokehInfo bokehInfo, CamDevice camDevice);
    }

    interface StarEffectEventCallback {
        /**
         * Reports a single int state with no timestamp.
         */
        void onLightDetected(int state, CamDevice camDevice);
    }

    interface SingleBokehEventCallback {
        /**
         * The state comes with an array of focus rectangles, and errors are reported separately as
         * an int.
         */
        void onSingleBokehInfoChanged(int state, Rect[] focusRect, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
    }

    interface SuperSlowMotionInfoCallback {
        class SuperSlowMotionInfo {

            /**
             * Mode, state and trigger are boxed and may be null.
             */
            private Integer mSuperSlowMotionMode;
            private Integer mSuperSlowMotionState;
            private Integer mSuperSlowMotionTrigger;

            /**
             * Stores the three values as passed, with no validation.
             */
            public SuperSlowMotionInfo(Integer superSlowMotionMode,
                                       Integer superSlowMotionState,
                                       Integer superSlowMotionTrigger) {
                mSuperSlowMotionMode = superSlowMotionMode;
                mSuperSlowMotionState = superSlowMotionState;
                mSuperSlowMotionTrigger = superSlowMotionTrigger;
            }

            public Integer getSuperSlowMotionMode() {
                return mSuperSlowMotionMode;
            }

            public Integer getSuperSlowMotionState() {
                return mSuperSlowMotionState;
            }

            public Integer getSuperSlowMotionTrigger() {
                return mSuperSlowMotionTrigger;
            }
        }

        /**
         * These three markers have source retention and no elements; they document the Integer
         * fields but check nothing.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface SuperSlowMotionMode {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface SuperSlowMotionState {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface SuperSlowMotionTrigger {}

        void onSuperSlowMotionInfoChanged(Long timeStamp, SuperSlowMotionInfo superSlowMotionInfo, CamDevice camDevice);
    }

    interface SlowMotionEventDetectionEventCallback {
        /**
         * Delivers an array of SlowMotionEvent results with no timestamp.
         */
        void onEventDetectionResult(SlowMotionEvent[] event, CamDevice camDevice);
    }

    interface WideSelfieEventCallback {
        /**
         * Wide selfie events mirror PanoramaEventCallback. Here onRectChanged receives raw bytes
         * instead of two ints, and onCaptureResult receives a File instead of a Uri.
         */
        void onCaptured(CamDevice camDevice);
        void onProgressStitching(int stitchingJpegCount, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
        void onCaptureResult(File result, CamDevice camDevice);
        void onMoveSlowly(CamDevice camDevice);
        void onLivePreviewData(byte[] previewImageData, CamDevice camDevice);
        void onRectChanged(byte[] rect, CamDevice camDevice);
        void onDirectionChanged(int direction, CamDevice camDevice);
        void onCapturedMaxFrames(CamDevice camDevice);
        void onUIImageData(byte[] uiImageData, CamDevice camDevice);
    }

    interface DistanceMeasureCallback {
        /**
         * Uses a primitive long timestamp and boolean result, so neither can be null, unlike the
         * boxed values in most listeners here.
         */
        void onDistanceMeasureResult(long timestamp, boolean distanceMeasureResult, CamDevice camDevice);
    }

    interface DepthInfoCallback {
        /**
         * The depth value is a boxed Integer with a timestamp.
         */
        void onDepthInfoChanged(Long timeStamp, Integer depthInfo, CamDevice camDevice);
    }

    interface OutFocusEventCallback {
        /**
         * Reports capture progress as images taken and images remaining, and each result file with
         * its index.
         */
        void onCaptureProgress(int numImages, int numRemain, CamDevice camDevice);
        void onOutFocusCaptureResult(File file, int index, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
        void onShutter(Long timestamp, CamDevice camDevice);
        void onProgress(int numImages, CamDevice camDevice);
    }

    interface PalmDetectionEventCallback {
        /**
         * A palm region arrives as one Rect with a timestamp.
         */
        void onPalmDetection(Long timeStamp, Rect rect, CamDevice camDevice);
    }

    interface STPictureCallback {
        /**
         * The unprocessed and processed pictures arrive separately. onPictureTakeCompleted adds
         * the Uri, File and a boxed image id, and onPictureSequenceCompleted reports an int result
         * for the whole sequence.
         */
        void onUnProcessedPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice);
        void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice);
        void onPictureTakeCompleted(Uri uri, File resultFile, Integer imageId, CamDevice camDevice);
        void onPictureTakeCanceled(CamDevice camDevice);
        void onPictureSequenceCompleted(int result, CamDevice camDevice);
        void onError(int error, CamDevice camDevice);
        void onShutter(Long timestamp, CamDevice camDevice);
    }
}
