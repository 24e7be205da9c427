/*
 * Re-delivers camera callbacks on a chosen Android Handler. Each nested forwarder implements one
 * callback interface, and each method it overrides posts a Runnable that calls the same method,
 * with the same arguments, on a wrapped target, so the target runs on the handler's Looper thread
 * rather than on the caller's. The base class holds the target, the handler and a per-instance
 * token. The nested forwarders are built only through static newInstance factories, which turn a
 * null target into a null forwarder. The panorama and wide-selfie forwarders tag their posts with
 * the token so cancelForwardedCallbacksWithToken can drop the ones still queued, while the others
 * post untagged; no forwarder copies, filters, merges or reorders arguments.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * This is a base class for callback forwarder. You can add specific forwarder extending this unit class.
 * Callback forwarder is useful when you forward a callback toward another thread or before/behind another callback-forwarding action. You can add some necessary API if you need
 */
@SuppressWarnings("ALL")
public class CallbackForwarder<Callback_T> {
    /**
     * Callback that receives every forwarded call. It is final, so each Runnable a subclass posts
     * reads the same target that was set in the constructor, however long the Runnable waits in
     * the queue.
     */
    final protected Callback_T mTarget;
    /**
     * Handler whose Looper thread runs the posted Runnables. The target is called only from that
     * thread, never from the thread that invoked a forwarding method, and each forwarding method
     * returns as soon as its Runnable is queued, before the target has run.
     */
    final protected Handler mHandler;
    /**
     * Token that tags posts made with the three-argument postDelayed in the subclasses that use
     * it. A fresh Object is made for each forwarder, and Handler.removeCallbacksAndMessages
     * matches tokens by identity. Two forwarders sharing one handler can therefore each cancel
     * only their own tagged posts and never touch the other's.
     */
    protected final Object mForwardToken = new Object();

    /**
     * Protected, so forwarders are built only through subclasses. For the forwarders in this
     * class, a null target never reaches this constructor, because each newInstance returns null
     * first. A null handler is not filtered by newInstance and does reach the checks below, before
     * any field is assigned.
     */
    protected CallbackForwarder(Callback_T target, Handler handler) {
        ConditionChecker.checkNotNull(target, "target");
        ConditionChecker.checkNotNull(handler, "handler");
        // Both fields are assigned only after both checks, so a constructed forwarder always holds
        // the references that passed them.
        mTarget = target;
        mHandler = handler;
    }

    /**
     * Removes from mHandler's queue every pending message or Runnable whose token is
     * mForwardToken. Only posts made with postDelayed(..., mForwardToken, 0) carry that token,
     * which here means the panorama and wide-selfie forwarders; Runnables queued with plain post
     * have no token and stay queued. A Runnable already running on the handler thread is not
     * stopped, and calls forwarded after this one are queued as usual. For example, if onCaptured
     * and then onCaptureResult were posted and the handler thread has not reached them yet, both
     * are dropped and the target sees neither.
     */
    public void cancelForwardedCallbacksWithToken() {
        // mForwardToken is never null, so this call never takes the
        // removeCallbacksAndMessages(null) path, which would clear every pending message and
        // Runnable on the handler, including ones that other code posted.
        mHandler.removeCallbacksAndMessages(mForwardToken);
    }

    /**
     * Forwards onAeInfoChanged to the target on mHandler's thread. Like most forwarders here, it
     * uses plain post, so its queued calls are not removed by cancelForwardedCallbacksWithToken
     * and run even if that method is called first.
     */
    @SuppressWarnings("ConstantConditions")
    public static class AeInfoCallbackForwarder extends CallbackForwarder<MakerInterface.AeInfoCallback> implements MakerInterface.AeInfoCallback {

        /**
         * Factory that stands in for the private constructor. It returns null for a null target,
         * so a caller can pass an optional callback straight through but must null-check the
         * result before registering it. The handler is not checked here; the base constructor
         * receives it as given.
         */
        public static AeInfoCallbackForwarder newInstance(MakerInterface.AeInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new AeInfoCallbackForwarder(target, handler);
        }

        private AeInfoCallbackForwarder(MakerInterface.AeInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onAeInfoChanged(Long timeStamp, MakerInterface.AeInfoCallback.AeInfo aeInfo, CamDevice camDevice) {
            // timeStamp and aeInfo are captured as references and no copy is made, so the target
            // sees those objects as they are when the Runnable runs, not as they were at this
            // call. A null timeStamp is passed through unchanged.
            mHandler.post(() -> mTarget.onAeInfoChanged(timeStamp, aeInfo, camDevice));
        }
    }

    /**
     * Forwards onAfInfoChanged in the same way as AeInfoCallbackForwarder: one post per call,
     * arguments passed through as given, and the target invoked later on the handler's Looper
     * thread.
     */
    @SuppressWarnings("ConstantConditions")
    public static class AfInfoCallbackForwarder extends CallbackForwarder<MakerInterface.AfInfoCallback> implements MakerInterface.AfInfoCallback {

        public static AfInfoCallbackForwarder newInstance(MakerInterface.AfInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new AfInfoCallbackForwarder(target, handler);
        }

        private AfInfoCallbackForwarder(MakerInterface.AfInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onAfInfoChanged(Long timeStamp, MakerInterface.AfInfoCallback.AfInfo afInfo, CamDevice camDevice) {
            // Returns before the target runs. Two calls in a row are each queued at the current
            // uptime with no delay, so they reach the target in the order they were made.
            mHandler.post(() -> mTarget.onAfInfoChanged(timeStamp, afInfo, camDevice));
        }
    }

    /**
     * Forwards all five of its callback methods through the one handler, each as its own post
     * without delay. A sequence made from one thread, such as onAgifBurstPictureStarted, several
     * onProgress calls and then onCaptureResult, therefore reaches the target in that same order.
     */
    @SuppressWarnings("ConstantConditions")
    public static class AgifEventCallbackForwarder extends CallbackForwarder<MakerInterface.AgifEventCallback> implements MakerInterface.AgifEventCallback {

        public static AgifEventCallbackForwarder newInstance(MakerInterface.AgifEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new AgifEventCallbackForwarder(target, handler);
        }

        private AgifEventCallbackForwarder(MakerInterface.AgifEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onAgifBurstPictureCompleted(int sequenceId, CamDevice camDevice) {
            // sequenceId is a primitive int, so its value is captured at call time and cannot
            // change before delivery.
            mHandler.post(() -> mTarget.onAgifBurstPictureCompleted(sequenceId, camDevice));
        }

        @Override
        public void onAgifBurstPictureStarted(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAgifBurstPictureStarted(sequenceId, camDevice));
        }

        @Override
        public void onCaptureResult(Uri result, Size imageSize, CamDevice camDevice) {
            // result and imageSize are delivered as the same references. Uri and Size are
            // immutable Android types, so the time they spend in the queue does not change what
            // the target reads.
            mHandler.post(() -> mTarget.onCaptureResult(result, imageSize, camDevice));
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            // error is forwarded as a plain int with no mapping or filtering, so any code the
            // caller passes reaches the target.
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
            // Each progress value becomes its own queued Runnable. If progress goes 10, 50, 100
            // before the handler thread runs, the target receives three calls with 10, 50 and 100,
            // not just the last value.
            mHandler.post(() -> mTarget.onProgress(progress, camDevice));
        }
    }

    /**
     * Forwards onRelightData. The RelightTransformData array is handed over as the same array
     * object, so if the caller refills or reuses it before the handler thread runs the post, the
     * target reads the newer contents.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BeautyEventCallbackForwarder extends CallbackForwarder<MakerInterface.BeautyEventCallback> implements MakerInterface.BeautyEventCallback {

        public static BeautyEventCallbackForwarder newInstance(MakerInterface.BeautyEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BeautyEventCallbackForwarder(target, handler);
        }

        private BeautyEventCallbackForwarder(MakerInterface.BeautyEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRelightData(relightData, camDevice));
        }
    }

    /**
     * Forwards onBodyBeautyBodyCountChanged with the boxed Long and Integer exactly as given. A
     * null count or time stamp arrives at the target as null, because nothing is unboxed here.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BodyBeautyCallbackForwarder extends CallbackForwarder<MakerInterface.BodyBeautyCallback> implements MakerInterface.BodyBeautyCallback {

        public static BodyBeautyCallbackForwarder newInstance(MakerInterface.BodyBeautyCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BodyBeautyCallbackForwarder(target, handler);
        }

        private BodyBeautyCallbackForwarder(MakerInterface.BodyBeautyCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onBodyBeautyBodyCountChanged(Long timeStamp, Integer bodyBeautyBodyCount, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBodyBeautyBodyCountChanged(timeStamp, bodyBeautyBodyCount, camDevice));
        }
    }

    /**
     * Forwards onBokehInfoChanged as a single post. bokehInfo is the caller's own object,
     * delivered uncopied together with its time stamp.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BokehInfoCallbackForwarder extends CallbackForwarder<MakerInterface.BokehInfoCallback> implements MakerInterface.BokehInfoCallback {

        public static BokehInfoCallbackForwarder newInstance(MakerInterface.BokehInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BokehInfoCallbackForwarder(target, handler);
        }

        private BokehInfoCallbackForwarder(MakerInterface.BokehInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onBokehInfoChanged(Long timeStamp, BokehInfo bokehInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBokehInfoChanged(timeStamp, bokehInfo, camDevice));
        }
    }

    /**
     * Forwards onBrightnessValueChanged. Each call becomes one queued Runnable, so a burst of
     * changes that arrives faster than the handler thread drains them is delivered in full, one
     * call at a time. For example, values 10, 20 and 30 posted before the handler runs give three
     * target calls, not one call with 30.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BrightnessValueCallbackForwarder extends CallbackForwarder<MakerInterface.BrightnessValueCallback> implements MakerInterface.BrightnessValueCallback {

        public static BrightnessValueCallbackForwarder newInstance(MakerInterface.BrightnessValueCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BrightnessValueCallbackForwarder(target, handler);
        }

        private BrightnessValueCallbackForwarder(MakerInterface.BrightnessValueCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onBrightnessValueChanged(Long timeStamp, Integer brightnessValue, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBrightnessValueChanged(timeStamp, brightnessValue, camDevice));
        }
    }

    /**
     * Forwards the started, taken and completed events of a burst, in the order they are called.
     * The ByteBuffer passed to onBurstPictureTaken is not duplicated, so its position, limit and
     * contents at delivery time are whatever the producer left there. A producer that recycles the
     * buffer after this method returns can change what the target reads.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BurstPictureCallbackForwarder extends CallbackForwarder<MakerInterface.BurstPictureCallback> implements MakerInterface.BurstPictureCallback {

        public static BurstPictureCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BurstPictureCallbackForwarder(target, handler);
        }

        private BurstPictureCallbackForwarder(MakerInterface.BurstPictureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onBurstPictureCompleted(int sequenceId, CamDevice context) {
            mHandler.post(() -> mTarget.onBurstPictureCompleted(sequenceId, context));
        }

        @Override
        public void onBurstPictureStarted(int sequenceId, CamDevice context) {
            mHandler.post(() -> mTarget.onBurstPictureStarted(sequenceId, context));
        }

        @Override
        public void onBurstPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice context) {
            // Passes the ByteBuffer itself rather than a duplicate or slice, so the target reads
            // from the same buffer object the producer passed in.
            mHandler.post(() -> mTarget.onBurstPictureTaken(dataBuffer, dataInfo, context));
        }
    }

    /**
     * Forwards onBurstShotFpsChanged, passing the Integer burstFps and its time stamp through
     * unchanged, null included.
     */
    @SuppressWarnings("ConstantConditions")
    public static class BurstShotFpsCallbackForwarder extends CallbackForwarder<MakerInterface.BurstShotFpsCallback> implements MakerInterface.BurstShotFpsCallback {

        public static BurstShotFpsCallbackForwarder newInstance(MakerInterface.BurstShotFpsCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new BurstShotFpsCallbackForwarder(target, handler);
        }

        private BurstShotFpsCallbackForwarder(MakerInterface.BurstShotFpsCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onBurstShotFpsChanged(Long timeStamp, Integer burstFps, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBurstShotFpsChanged(timeStamp, burstFps, camDevice));
        }
    }

    /**
     * Wraps CamDevice.StateCallback rather than a MakerInterface type. Opened, closed,
     * disconnected and error events take the same post path, so the target learns of a device
     * state only when the handler thread reaches the queued Runnable, which may be after the
     * device has already moved on to a later state.
     */
    @SuppressWarnings("ConstantConditions")
    public static class CamDeviceStateCallbackForwarder extends CallbackForwarder<CamDevice.StateCallback> implements CamDevice.StateCallback {

        public static CamDeviceStateCallbackForwarder newInstance(CamDevice.StateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new CamDeviceStateCallbackForwarder(target, handler);
        }

        private CamDeviceStateCallbackForwarder(CamDevice.StateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCameraDeviceClosed(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceClosed(camDevice));
        }

        @Override
        public void onCameraDeviceDisconnected(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceDisconnected(camDevice));
        }

        /**
         * The argument order here is camDevice then error, matching this interface, and the
         * forwarder keeps that order in the call it posts.
         */
        @Override
        public void onCameraDeviceError(CamDevice camDevice, int error) {
            mHandler.post(() -> mTarget.onCameraDeviceError(camDevice, error));
        }

        @Override
        public void onCameraDeviceOpened(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceOpened(camDevice));
        }
    }

    /**
     * Forwards onColorTemperatureChanged; the Integer value and the Long time stamp are captured
     * as given and delivered together in one call.
     */
    @SuppressWarnings("ConstantConditions")
    public static class ColorTemperatureCallbackForwarder extends CallbackForwarder<MakerInterface.ColorTemperatureCallback> implements MakerInterface.ColorTemperatureCallback {

        public static ColorTemperatureCallbackForwarder newInstance(MakerInterface.ColorTemperatureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new ColorTemperatureCallbackForwarder(target, handler);
        }

        private ColorTemperatureCallbackForwarder(MakerInterface.ColorTemperatureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onColorTemperatureChanged(Long timeStamp, Integer colorTemperature, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onColorTemperatureChanged(timeStamp, colorTemperature, camDevice));
        }
    }

    /**
     * The class name drops the word Event that appears in the interface name
     * MakerInterface.CompositionGuideEventCallback; the interface is the type callers need to
     * register with.
     */
    @SuppressWarnings("ConstantConditions")
    public static class CompositionGuideCallbackForwarder extends CallbackForwarder<MakerInterface.CompositionGuideEventCallback> implements MakerInterface.CompositionGuideEventCallback {

        public static CompositionGuideCallbackForwarder newInstance(MakerInterface.CompositionGuideEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new CompositionGuideCallbackForwarder(target, handler);
        }

        private CompositionGuideCallbackForwarder(MakerInterface.CompositionGuideEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCompositionGuideEvent(CompositionGuideInfo event, CamDevice camDevice) {
            // event is passed on as the same CompositionGuideInfo reference, uncopied.
            mHandler.post(() -> mTarget.onCompositionGuideEvent(event, camDevice));
        }
    }

    /**
     * Forwards onDepthInfoChanged. In this forwarder depthInfo is a boxed Integer, and it is
     * handed on as the same object with no conversion.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DepthInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DepthInfoCallback> implements MakerInterface.DepthInfoCallback {

        public static DepthInfoCallbackForwarder newInstance(MakerInterface.DepthInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DepthInfoCallbackForwarder(target, handler);
        }

        private DepthInfoCallbackForwarder(MakerInterface.DepthInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDepthInfoChanged(Long timeStamp, Integer depthInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDepthInfoChanged(timeStamp, depthInfo, camDevice));
        }
    }

    /**
     * Forwards onDistanceMeasureResult. Both timeStamp and isShortDistance are primitives here, so
     * their values are fixed at call time and a null time stamp is not possible on this path.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DistanceMeasureCallbackForwarder extends CallbackForwarder<MakerInterface.DistanceMeasureCallback> implements MakerInterface.DistanceMeasureCallback {

        public static DistanceMeasureCallbackForwarder newInstance(MakerInterface.DistanceMeasureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DistanceMeasureCallbackForwarder(target, handler);
        }

        private DistanceMeasureCallbackForwarder(MakerInterface.DistanceMeasureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDistanceMeasureResult(long timeStamp, boolean isShortDistance, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDistanceMeasureResult(timeStamp, isShortDistance, camDevice));
        }
    }

    /**
     * Forwards onDofMultiInfoChanged, passing the info object typed as
     * MakerInterface.DofMultiInfoCallback.DofMultiInfo through uncopied.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DofMultiInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DofMultiInfoCallback> implements MakerInterface.DofMultiInfoCallback {

        public static DofMultiInfoCallbackForwarder newInstance(MakerInterface.DofMultiInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DofMultiInfoCallbackForwarder(target, handler);
        }

        private DofMultiInfoCallbackForwarder(MakerInterface.DofMultiInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDofMultiInfoChanged(Long timeStamp, MakerInterface.DofMultiInfoCallback.DofMultiInfo dofMultiInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDofMultiInfoChanged(timeStamp, dofMultiInfo, camDevice));
        }
    }

    /**
     * Forwards onDofSingleInfoChanged in the same way as the forwarder above, using its own
     * DofSingleInfo type and target.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DofSingleInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DofSingleInfoCallback> implements MakerInterface.DofSingleInfoCallback {

        public static DofSingleInfoCallbackForwarder newInstance(MakerInterface.DofSingleInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DofSingleInfoCallbackForwarder(target, handler);
        }

        private DofSingleInfoCallbackForwarder(MakerInterface.DofSingleInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDofSingleInfoChanged(Long timeStamp, MakerInterface.DofSingleInfoCallback.DofSingleInfo dofSingleInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDofSingleInfoChanged(timeStamp, dofSingleInfo, camDevice));
        }
    }

    /**
     * Forwards onDynamicShotCaptureDurationChanged, delivering the boxed duration and time stamp
     * in one posted call.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DynamicShotCaptureDurationCallbackForwarder extends CallbackForwarder<MakerInterface.DynamicShotCaptureDurationCallback>
            implements MakerInterface.DynamicShotCaptureDurationCallback {

        public static DynamicShotCaptureDurationCallbackForwarder newInstance(MakerInterface.DynamicShotCaptureDurationCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DynamicShotCaptureDurationCallbackForwarder(target, handler);
        }

        private DynamicShotCaptureDurationCallbackForwarder(MakerInterface.DynamicShotCaptureDurationCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDynamicShotCaptureDurationChanged(Long timeStamp, Integer dynamicShotCaptureDuration, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDynamicShotCaptureDurationChanged(timeStamp, dynamicShotCaptureDuration, camDevice));
        }
    }

    /**
     * Forwards onDynamicShotInfoChanged. dynamicShotInfo is an object of the container package and
     * is delivered as the same reference, so changes the caller makes to it before delivery are
     * visible to the target.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DynamicShotInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DynamicShotInfoCallback> implements MakerInterface.DynamicShotInfoCallback {

        public static DynamicShotInfoCallbackForwarder newInstance(MakerInterface.DynamicShotInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DynamicShotInfoCallbackForwarder(target, handler);
        }

        private DynamicShotInfoCallbackForwarder(MakerInterface.DynamicShotInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDynamicShotInfoChanged(Long timeStamp, DynamicShotInfo dynamicShotInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDynamicShotInfoChanged(timeStamp, dynamicShotInfo, camDevice));
        }
    }

    /**
     * Forwards onDynamicViewingResult. The byte array is shared with the caller, not cloned, so
     * its contents at delivery time are what the target reads.
     */
    @SuppressWarnings("ConstantConditions")
    public static class DynamicViewingResultCallbackForwarder extends CallbackForwarder<MakerInterface.DynamicViewingResultCallback>
            implements MakerInterface.DynamicViewingResultCallback {

        public static DynamicViewingResultCallbackForwarder newInstance(MakerInterface.DynamicViewingResultCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new DynamicViewingResultCallbackForwarder(target, handler);
        }

        private DynamicViewingResultCallbackForwarder(MakerInterface.DynamicViewingResultCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDynamicViewingResult(Long timeStamp, byte[] dynamicViewingData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDynamicViewingResult(timeStamp, dynamicViewingData, camDevice));
        }
    }

    /**
     * Forwards onEvCompensationValueChanged, passing the Integer value and the time stamp through
     * without range checks or conversion.
     */
    @SuppressWarnings("ConstantConditions")
    public static class EvCompensationValueCallbackForwarder extends CallbackForwarder<MakerInterface.EvCompensationValueCallback>
            implements MakerInterface.EvCompensationValueCallback {

        public static EvCompensationValueCallbackForwarder newInstance(MakerInterface.EvCompensationValueCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new EvCompensationValueCallbackForwarder(target, handler);
        }

        private EvCompensationValueCallbackForwarder(MakerInterface.EvCompensationValueCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onEvCompensationValueChanged(Long timeStamp, Integer evCompensationValue, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onEvCompensationValueChanged(timeStamp, evCompensationValue, camDevice));
        }
    }

    /**
     * Forwards onExposureTimeChanged. Both the time stamp and exposureTime are boxed Long values
     * here, and either may be null when it reaches the target.
     */
    @SuppressWarnings("ConstantConditions")
    public static class ExposureTimeCallbackForwarder extends CallbackForwarder<MakerInterface.ExposureTimeCallback> implements MakerInterface.ExposureTimeCallback {

        public static ExposureTimeCallbackForwarder newInstance(MakerInterface.ExposureTimeCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new ExposureTimeCallbackForwarder(target, handler);
        }

        private ExposureTimeCallbackForwarder(MakerInterface.ExposureTimeCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onExposureTimeChanged(Long timeStamp, Long exposureTime, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onExposureTimeChanged(timeStamp, exposureTime, camDevice));
        }
    }

    /**
     * Forwards onFaceAlignmentData. The CamDevice parameter is named context, but it is passed to
     * the target exactly like camDevice in the other forwarders; metaBuffer is shared, not cloned.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FaceAlignmentEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceAlignmentEventCallback> implements MakerInterface.FaceAlignmentEventCallback {

        public static FaceAlignmentEventCallbackForwarder newInstance(MakerInterface.FaceAlignmentEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FaceAlignmentEventCallbackForwarder(target, handler);
        }

        private FaceAlignmentEventCallbackForwarder(MakerInterface.FaceAlignmentEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onFaceAlignmentData(byte[] metaBuffer, CamDevice context) {
            mHandler.post(() -> mTarget.onFaceAlignmentData(metaBuffer, context));
        }
    }

    /**
     * Forwards onFaceLandmarkData with the same shape as the face alignment forwarder: one byte
     * array and the device, delivered in a single post.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FaceLandmarkEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceLandmarkEventCallback> implements MakerInterface.FaceLandmarkEventCallback {

        public static FaceLandmarkEventCallbackForwarder newInstance(MakerInterface.FaceLandmarkEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FaceLandmarkEventCallbackForwarder(target, handler);
        }

        private FaceLandmarkEventCallbackForwarder(MakerInterface.FaceLandmarkEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onFaceLandmarkData(byte[] metaBuffer, CamDevice context) {
            mHandler.post(() -> mTarget.onFaceLandmarkData(metaBuffer, context));
        }
    }

    /**
     * Forwards both onError and onExtractFeatureData through the same handler. An error reported
     * after a feature result is delivered after it, and the reverse also holds, since both are
     * queued with no delay.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FaceRecognitionEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceRecognitionEventCallback>
            implements MakerInterface.FaceRecognitionEventCallback {

        public static FaceRecognitionEventCallbackForwarder newInstance(MakerInterface.FaceRecognitionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FaceRecognitionEventCallbackForwarder(target, handler);
        }

        private FaceRecognitionEventCallbackForwarder(MakerInterface.FaceRecognitionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice context) {
            mHandler.post(() -> mTarget.onError(error, context));
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] features, CamDevice context) {
            // The FaceRecognitionFeatureData array is the caller's array, passed by reference, so
            // its elements are read by the target only when the Runnable runs.
            mHandler.post(() -> mTarget.onExtractFeatureData(features, context));
        }
    }

    /**
     * Forwards onHumanTrackingData, which carries a byte buffer and two Rect arrays. None of the
     * three arrays is copied, and android.graphics.Rect is mutable, so a caller that changes the
     * rectangles after this returns changes what the target later reads.
     */
    @SuppressWarnings("ConstantConditions")
    public static class HumanTrackingEventCallbackForwarder extends CallbackForwarder<MakerInterface.HumanTrackingEventCallback>
            implements MakerInterface.HumanTrackingEventCallback {

        public static HumanTrackingEventCallbackForwarder newInstance(MakerInterface.HumanTrackingEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new HumanTrackingEventCallbackForwarder(target, handler);
        }

        private HumanTrackingEventCallbackForwarder(MakerInterface.HumanTrackingEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onHumanTrackingData(byte[] buffer, Rect[] objects, Rect[] bodies, CamDevice context) {
            mHandler.post(() -> mTarget.onHumanTrackingData(buffer, objects, bodies, context));
        }
    }

    /**
     * Forwards onFaceDetection, pairing each FaceDetectionInfo with its time stamp in the same
     * posted call so the two cannot be split.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FaceDetectionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.FaceDetectionInfoCallback> implements MakerInterface.FaceDetectionInfoCallback {

        public static FaceDetectionInfoCallbackForwarder newInstance(MakerInterface.FaceDetectionInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FaceDetectionInfoCallbackForwarder(target, handler);
        }

        private FaceDetectionInfoCallbackForwarder(MakerInterface.FaceDetectionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onFaceDetection(Long timeStamp, FaceDetectionInfo faceDetectionInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFaceDetection(timeStamp, faceDetectionInfo, camDevice));
        }
    }

    /**
     * Forwards onError and onFacialAttributeResult. In the result method the time stamp is a
     * primitive long, unlike the boxed Long used in many other forwarders, so a null time stamp
     * cannot occur here.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FacialAttributeEventCallbackForwarder extends CallbackForwarder<MakerInterface.FacialAttributeEventCallback>
            implements MakerInterface.FacialAttributeEventCallback {

        public static FacialAttributeEventCallbackForwarder newInstance(MakerInterface.FacialAttributeEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FacialAttributeEventCallbackForwarder(target, handler);
        }

        private FacialAttributeEventCallbackForwarder(MakerInterface.FacialAttributeEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice context) {
            mHandler.post(() -> mTarget.onError(error, context));
        }

        @Override
        public void onFacialAttributeResult(long timeStamp, byte[] featureData, CamDevice context) {
            mHandler.post(() -> mTarget.onFacialAttributeResult(timeStamp, featureData, context));
        }
    }

    /**
     * Forwards onFoodResultRegion. resultRegion is an int array shared with the caller; its length
     * and values are not checked here, and the target reads them at delivery time.
     */
    @SuppressWarnings("ConstantConditions")
    public static class FoodEventCallbackForwarder extends CallbackForwarder<MakerInterface.FoodEventCallback> implements MakerInterface.FoodEventCallback {

        public static FoodEventCallbackForwarder newInstance(MakerInterface.FoodEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new FoodEventCallbackForwarder(target, handler);
        }

        private FoodEventCallbackForwarder(MakerInterface.FoodEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onFoodResultRegion(int[] resultRegion, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFoodResultRegion(resultRegion, camDevice));
        }
    }

    /**
     * Forwards onError and onGestureDetected for MakerInterface.GestureAttributeEventCallback. The
     * same method names appear in the hand gesture forwarder below, but each forwarder calls only
     * its own target.
     */
    @SuppressWarnings("ConstantConditions")
    public static class GestureAttributeEventCallbackForwarder extends CallbackForwarder<MakerInterface.GestureAttributeEventCallback>
            implements MakerInterface.GestureAttributeEventCallback {

        public static GestureAttributeEventCallbackForwarder newInstance(MakerInterface.GestureAttributeEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new GestureAttributeEventCallbackForwarder(target, handler);
        }

        private GestureAttributeEventCallbackForwarder(MakerInterface.GestureAttributeEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice context) {
            mHandler.post(() -> mTarget.onError(error, context));
        }

        @Override
        public void onGestureDetected(byte[] gestureBuffer, CamDevice context) {
            mHandler.post(() -> mTarget.onGestureDetected(gestureBuffer, context));
        }
    }

    /**
     * Forwards onError and onGestureDetected for MakerInterface.HandGestureEventCallback.
     * gestureBuffer is delivered as the same array object, with no copy made.
     */
    @SuppressWarnings("ConstantConditions")
    public static class HandGestureEventCallbackForwarder extends CallbackForwarder<MakerInterface.HandGestureEventCallback>
            implements MakerInterface.HandGestureEventCallback {

        public static HandGestureEventCallbackForwarder newInstance(MakerInterface.HandGestureEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new HandGestureEventCallbackForwarder(target, handler);
        }

        private HandGestureEventCallbackForwarder(MakerInterface.HandGestureEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice context) {
            mHandler.post(() -> mTarget.onError(error, context));
        }

        @Override
        public void onGestureDetected(byte[] gestureBuffer, CamDevice context) {
            mHandler.post(() -> mTarget.onGestureDetected(gestureBuffer, context));
        }
    }

    /**
     * Forwards onIntelligentEvent. event is a primitive int, so it is fixed at call time and
     * passed on unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    public static class IntelligentGuideEventCallbackForwarder extends CallbackForwarder<MakerInterface.IntelligentGuideEventCallback>
            implements MakerInterface.IntelligentGuideEventCallback {

        public static IntelligentGuideEventCallbackForwarder newInstance(MakerInterface.IntelligentGuideEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new IntelligentGuideEventCallbackForwarder(target, handler);
        }

        private IntelligentGuideEventCallbackForwarder(MakerInterface.IntelligentGuideEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onIntelligentEvent(int event, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onIntelligentEvent(event, camDevice));
        }
    }

    /**
     * Forwards onLensDirtyDetectChanged. lensDirtyDetect is a boxed Boolean, so the target can
     * receive true, false or null, as the caller passed.
     */
    @SuppressWarnings("ConstantConditions")
    public static class LensDirtyDetectCallbackForwarder extends CallbackForwarder<MakerInterface.LensDirtyDetectCallback> implements MakerInterface.LensDirtyDetectCallback {

        public static LensDirtyDetectCallbackForwarder newInstance(MakerInterface.LensDirtyDetectCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new LensDirtyDetectCallbackForwarder(target, handler);
        }

        private LensDirtyDetectCallbackForwarder(MakerInterface.LensDirtyDetectCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLensDirtyDetectChanged(Long timeStamp, Boolean lensDirtyDetect, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensDirtyDetectChanged(timeStamp, lensDirtyDetect, camDevice));
        }
    }

    /**
     * Forwards onLensInfoChanged with its time stamp and LensInfo object, in one post per change.
     */
    @SuppressWarnings("ConstantConditions")
    public static class LensInfoCallbackForwarder extends CallbackForwarder<MakerInterface.LensInfoCallback> implements MakerInterface.LensInfoCallback {

        public static LensInfoCallbackForwarder newInstance(MakerInterface.LensInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new LensInfoCallbackForwarder(target, handler);
        }

        private LensInfoCallbackForwarder(MakerInterface.LensInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLensInfoChanged(Long timeStamp, LensInfo lensInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensInfoChanged(timeStamp, lensInfo, camDevice));
        }
    }

    /**
     * Forwards onLensSuggestionChanged. Unlike most value forwarders here, this method carries no
     * time stamp, only the Integer suggestion and the device.
     */
    @SuppressWarnings("ConstantConditions")
    public static class LensSuggestionCallbackForwarder extends CallbackForwarder<MakerInterface.LensSuggestionCallback> implements MakerInterface.LensSuggestionCallback {

        public static LensSuggestionCallbackForwarder newInstance(MakerInterface.LensSuggestionCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new LensSuggestionCallbackForwarder(target, handler);
        }

        private LensSuggestionCallbackForwarder(MakerInterface.LensSuggestionCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLensSuggestionChanged(Integer lensSuggestion, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensSuggestionChanged(lensSuggestion, camDevice));
        }
    }

    /**
     * Forwards onLightConditionChanged; each change is queued separately, so the target sees every
     * reported condition in order.
     */
    @SuppressWarnings("ConstantConditions")
    public static class LightConditionCallbackForwarder extends CallbackForwarder<MakerInterface.LightConditionCallback> implements MakerInterface.LightConditionCallback {

        public static LightConditionCallbackForwarder newInstance(MakerInterface.LightConditionCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new LightConditionCallbackForwarder(target, handler);
        }

        private LightConditionCallbackForwarder(MakerInterface.LightConditionCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLightConditionChanged(Long timeStamp, Integer lightCondition, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLightConditionChanged(timeStamp, lightCondition, camDevice));
        }
    }

    /**
     * Forwards onLiveHdrStateChanged, passing the boxed state and time stamp through unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    public static class LiveHdrStateCallbackForwarder extends CallbackForwarder<MakerInterface.LiveHdrStateCallback> implements MakerInterface.LiveHdrStateCallback {

        public static LiveHdrStateCallbackForwarder newInstance(MakerInterface.LiveHdrStateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new LiveHdrStateCallbackForwarder(target, handler);
        }

        private LiveHdrStateCallbackForwarder(MakerInterface.LiveHdrStateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLiveHdrStateChanged(Long timeStamp, Integer liveHdrState, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLiveHdrStateChanged(timeStamp, liveHdrState, camDevice));
        }
    }

    /**
     * Forwards onMultiViewInfoChanged with the caller's MultiViewInfo object, not a copy.
     */
    @SuppressWarnings("ConstantConditions")
    public static class MultiViewInfoCallbackForwarder extends CallbackForwarder<MakerInterface.MultiViewInfoCallback> implements MakerInterface.MultiViewInfoCallback {

        public static MultiViewInfoCallbackForwarder newInstance(MakerInterface.MultiViewInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new MultiViewInfoCallbackForwarder(target, handler);
        }

        private MultiViewInfoCallbackForwarder(MakerInterface.MultiViewInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onMultiViewInfoChanged(Long timeStamp, MultiViewInfo multiViewInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onMultiViewInfoChanged(timeStamp, multiViewInfo, camDevice));
        }
    }

    /**
     * Forwards onObjectTrackingInfoChanged, delivering the
     * MakerInterface.ObjectTrackingInfoCallback.ObjectTrackingInfo object and its time stamp
     * together.
     */
    @SuppressWarnings("ConstantConditions")
    public static class ObjectTrackingInfoCallbackForwarder extends CallbackForwarder<MakerInterface.ObjectTrackingInfoCallback> implements MakerInterface.ObjectTrackingInfoCallback {

        public static ObjectTrackingInfoCallbackForwarder newInstance(MakerInterface.ObjectTrackingInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new ObjectTrackingInfoCallbackForwarder(target, handler);
        }

        private ObjectTrackingInfoCallbackForwarder(MakerInterface.ObjectTrackingInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onObjectTrackingInfoChanged(Long timeStamp, MakerInterface.ObjectTrackingInfoCallback.ObjectTrackingInfo objectTrackingInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onObjectTrackingInfoChanged(timeStamp, objectTrackingInfo, camDevice));
        }
    }

    /**
     * Forwards all five of its events through one handler in call order. For example, onShutter,
     * onCaptureProgress(1, 3), onCaptureProgress(2, 3), onCaptureProgress(3, 3) and then
     * onOutFocusCaptureResult, made from one thread, reach the target in exactly that sequence.
     */
    @SuppressWarnings("ConstantConditions")
    public static class OutFocusEventCallbackForwarder extends CallbackForwarder<MakerInterface.OutFocusEventCallback> implements MakerInterface.OutFocusEventCallback {

        public static OutFocusEventCallbackForwarder newInstance(MakerInterface.OutFocusEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new OutFocusEventCallbackForwarder(target, handler);
        }

        private OutFocusEventCallbackForwarder(MakerInterface.OutFocusEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCaptureProgress(int imageCount, int maxImageCount, CamDevice camDevice) {
            // imageCount and maxImageCount are forwarded as given, without checks such as
            // imageCount not exceeding maxImageCount.
            mHandler.post(() -> mTarget.onCaptureProgress(imageCount, maxImageCount, camDevice));
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onOutFocusCaptureResult(File picture, int dngFileCount, CamDevice camDevice) {
            // picture is a java.io.File, which is immutable, so only the file on disk, not the
            // reference, can change before the target runs.
            mHandler.post(() -> mTarget.onOutFocusCaptureResult(picture, dngFileCount, camDevice));
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProgress(progress, camDevice));
        }

        @Override
        public void onShutter(Long timeStamp, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onShutter(timeStamp, camDevice));
        }
    }

    /**
     * Forwards onPalmDetection. palmRect is a mutable android.graphics.Rect passed by reference,
     * so the target reads its fields as they are at delivery time.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PalmDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.PalmDetectionEventCallback> implements MakerInterface.PalmDetectionEventCallback {

        public static PalmDetectionEventCallbackForwarder newInstance(MakerInterface.PalmDetectionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PalmDetectionEventCallbackForwarder(target, handler);
        }

        private PalmDetectionEventCallbackForwarder(MakerInterface.PalmDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onPalmDetection(Long timeStamp, Rect palmRect, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPalmDetection(timeStamp, palmRect, camDevice));
        }
    }

    /**
     * Forwards panorama events, and unlike most forwarders here it tags every post with
     * mForwardToken. This means cancelForwardedCallbacksWithToken can remove whatever is still
     * queued, for example pending onLivePreviewData or onProgressStitching calls, so the target
     * stops receiving them. Calls made after the cancel are queued again as usual.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PanoramaCallbackForwarder extends CallbackForwarder<MakerInterface.PanoramaEventCallback> implements MakerInterface.PanoramaEventCallback {

        public static PanoramaCallbackForwarder newInstance(MakerInterface.PanoramaEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PanoramaCallbackForwarder(target, handler);
        }

        private PanoramaCallbackForwarder(MakerInterface.PanoramaEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCaptureResult(Uri picture, CamDevice camDevice) {
            // A delay of 0 makes the Runnable due at once, just like post; the only difference is
            // the token, which lets cancelForwardedCallbacksWithToken remove it while it is still
            // queued.
            mHandler.postDelayed(() -> {
                mTarget.onCaptureResult(picture, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onCaptured(CamDevice camDevice) {
            // Uses the same token-tagged post as onCaptureResult. Both are due at the moment they
            // are queued, so calls made in order are still delivered in order.
            mHandler.postDelayed(() -> {
                mTarget.onCaptured(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onCapturedMaxFrames(CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onCapturedMaxFrames(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onDirectionChanged(int direction, CamDevice camDevice) {
            // direction is a primitive int, captured by value before the Runnable is queued.
            mHandler.postDelayed(() -> {
                mTarget.onDirectionChanged(direction, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            // Errors are tagged with the token too, so a cancel also drops an error report that
            // has not yet been delivered.
            mHandler.postDelayed(() -> {
                mTarget.onError(error, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onLivePreviewData(byte[] data, CamDevice camDevice) {
            // data is delivered as the caller's byte array; if that array is reused for the next
            // frame before this Runnable runs, the target reads the newer frame.
            mHandler.postDelayed(() -> {
                mTarget.onLivePreviewData(data, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onMoveSlowly(CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onMoveSlowly(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onProgressStitching(int progress, CamDevice camDevice) {
            // Each stitching progress value is a separate tagged post, so after a cancel none of
            // the undelivered values reach the target.
            mHandler.postDelayed(() -> {
                mTarget.onProgressStitching(progress, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onRectChanged(int rect, int direction, CamDevice camDevice) {
            // rect and direction are two plain ints here, which differs from the wide-selfie
            // onRectChanged that takes a byte array.
            mHandler.postDelayed(() -> {
                mTarget.onRectChanged(rect, direction, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onUIImageData(byte[] data, CamDevice camDevice) {
            // Like onLivePreviewData, this passes the array reference unchanged and relies on the
            // token for cancellation.
            mHandler.postDelayed(() -> {
                mTarget.onUIImageData(data, camDevice);
            }, mForwardToken, 0);
        }
    }

    /**
     * Forwards nine picture and processing events through one handler, each as an untagged post.
     * Calls made from one thread keep their order at the target, for example onShutter, then
     * onPictureTaken, then onPostProcessingPictureTaken; cancelForwardedCallbacksWithToken has no
     * effect on them.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PictureCallbackForwarder extends CallbackForwarder<MakerInterface.PictureCallback> implements MakerInterface.PictureCallback {

        public static PictureCallbackForwarder newInstance(MakerInterface.PictureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PictureCallbackForwarder(target, handler);
        }

        private PictureCallbackForwarder(MakerInterface.PictureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDraftPostProcessingPictureTaken(Uri dataUri, File picture, CamDevice camDevice) {
            // dataUri and picture are passed together in one call, so the target always receives
            // both from the same invocation.
            mHandler.post(() -> mTarget.onDraftPostProcessingPictureTaken(dataUri, picture, camDevice));
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            // The ByteBuffer is not duplicated; its position and contents when the target reads it
            // depend on what the producer does after this returns.
            mHandler.post(() -> mTarget.onPictureTaken(dataBuffer, dataInfo, camDevice));
        }

        @Override
        public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingFrameCollectionCompleted(camDevice));
        }

        @Override
        public void onPostProcessingPictureTaken(File picture, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingPictureTaken(picture, camDevice));
        }

        @Override
        public void onProcessingFrameCollected(int imageCount, CamDevice camDevice) {
            // imageCount is an int captured at call time, so a later increment by the caller does
            // not alter the value already queued.
            mHandler.post(() -> mTarget.onProcessingFrameCollected(imageCount, camDevice));
        }

        @Override
        public void onProcessingPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            // Like onPictureTaken, this hands over the caller's buffer and data info without
            // copying either of them.
            mHandler.post(() -> mTarget.onProcessingPictureTaken(dataBuffer, dataInfo, camDevice));
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProgress(progress, camDevice));
        }

        @Override
        public void onShutter(Long timeStamp, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onShutter(timeStamp, camDevice));
        }
    }

    /**
     * Forwards onPostProcessorActive and onPostProcessorReady. Both take only the device, and
     * their relative order at the target matches the order of the calls.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PostProcessorCallbackForwarder extends CallbackForwarder<MakerInterface.PostProcessorStatusCallback> implements MakerInterface.PostProcessorStatusCallback {

        public static PostProcessorCallbackForwarder newInstance(MakerInterface.PostProcessorStatusCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PostProcessorCallbackForwarder(target, handler);
        }

        private PostProcessorCallbackForwarder(MakerInterface.PostProcessorStatusCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onPostProcessorActive(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessorActive(camDevice));
        }

        @Override
        public void onPostProcessorReady(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessorReady(camDevice));
        }
    }

    /**
     * Forwards onPreviewFrame. Each frame's ByteBuffer is queued by reference, so when the handler
     * thread falls behind, several frames can be waiting at once, and each still points at
     * whatever buffer memory the producer used.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PreviewCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewCallback> implements MakerInterface.PreviewCallback {

        public static PreviewCallbackForwarder newInstance(MakerInterface.PreviewCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PreviewCallbackForwarder(target, handler);
        }

        private PreviewCallbackForwarder(MakerInterface.PreviewCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onPreviewFrame(ByteBuffer uncompressedData, DataInfo dataInfo, CamDevice camDevice) {
            // No frame is dropped or merged here; every call results in one target call, however
            // slow the handler thread is.
            mHandler.post(() -> mTarget.onPreviewFrame(uncompressedData, dataInfo, camDevice));
        }
    }

    /**
     * Forwards onError and onPreviewSnapShotTaken. onError here carries only the device, with no
     * error code.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PreviewSnapShotCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewSnapShotCallback> implements MakerInterface.PreviewSnapShotCallback {

        public static PreviewSnapShotCallbackForwarder newInstance(MakerInterface.PreviewSnapShotCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PreviewSnapShotCallbackForwarder(target, handler);
        }

        private PreviewSnapShotCallbackForwarder(MakerInterface.PreviewSnapShotCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(camDevice));
        }

        @Override
        public void onPreviewSnapShotTaken(ByteBuffer dataBuffer, Size pictureSize, CamDevice camDevice) {
            // pictureSize is an immutable Size, and dataBuffer is the caller's buffer, passed on
            // without a copy.
            mHandler.post(() -> mTarget.onPreviewSnapShotTaken(dataBuffer, pictureSize, camDevice));
        }
    }

    /**
     * Forwards applied, error and removed notices for preview requests, each keyed by an int
     * sequenceId captured at call time.
     */
    @SuppressWarnings("ConstantConditions")
    public static class PreviewStateCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewStateCallback> implements MakerInterface.PreviewStateCallback {

        public static PreviewStateCallbackForwarder newInstance(MakerInterface.PreviewStateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new PreviewStateCallbackForwarder(target, handler);
        }

        private PreviewStateCallbackForwarder(MakerInterface.PreviewStateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onPreviewRequestApplied(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestApplied(sequenceId, camDevice));
        }

        @Override
        public void onPreviewRequestError(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestError(sequenceId, camDevice));
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestRemoved(sequenceId, camDevice));
        }
    }

    /**
     * Forwards onError and onQRCodeDetected. qrData is an immutable String, but result is an int
     * array shared with the caller.
     */
    @SuppressWarnings("ConstantConditions")
    public static class QRCodeDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.QRCodeDetectionEventCallback>
            implements MakerInterface.QRCodeDetectionEventCallback {

        public static QRCodeDetectionEventCallbackForwarder newInstance(MakerInterface.QRCodeDetectionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new QRCodeDetectionEventCallbackForwarder(target, handler);
        }

        private QRCodeDetectionEventCallbackForwarder(MakerInterface.QRCodeDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onQRCodeDetected(String qrData, int[] result, CamDevice camDevice) {
            // Both the String and the int array are passed in the same posted call, so they always
            // reach the target as a pair.
            mHandler.post(() -> mTarget.onQRCodeDetected(qrData, result, camDevice));
        }
    }

    /**
     * Forwards onPictureTaken for raw pictures, with the same buffer-sharing rule as
     * PictureCallbackForwarder: no copy of dataBuffer or dataInfo is made.
     */
    @SuppressWarnings("ConstantConditions")
    public static class RawPictureCallbackForwarder extends CallbackForwarder<MakerInterface.RawPictureCallback> implements MakerInterface.RawPictureCallback {

        public static RawPictureCallbackForwarder newInstance(MakerInterface.RawPictureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new RawPictureCallbackForwarder(target, handler);
        }

        private RawPictureCallbackForwarder(MakerInterface.RawPictureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTaken(dataBuffer, dataInfo, camDevice));
        }
    }

    /**
     * Forwards applied, error and removed notices for record requests, in the same shape as the
     * preview state forwarder.
     */
    @SuppressWarnings("ConstantConditions")
    public static class RecordStateCallbackForwarder extends CallbackForwarder<MakerInterface.RecordStateCallback> implements MakerInterface.RecordStateCallback {

        public static RecordStateCallbackForwarder newInstance(MakerInterface.RecordStateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new RecordStateCallbackForwarder(target, handler);
        }

        private RecordStateCallbackForwarder(MakerInterface.RecordStateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onRecordRequestApplied(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestApplied(sequenceId, camDevice));
        }

        @Override
        public void onRecordRequestError(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestError(sequenceId, camDevice));
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestRemoved(sequenceId, camDevice));
        }
    }

    /**
     * Forwards onSensorSensitivityChanged, passing the boxed sensitivity and time stamp through
     * unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SensorSensitivityCallbackForwarder extends CallbackForwarder<MakerInterface.SensorSensitivityCallback>
            implements MakerInterface.SensorSensitivityCallback {

        public static SensorSensitivityCallbackForwarder newInstance(MakerInterface.SensorSensitivityCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SensorSensitivityCallbackForwarder(target, handler);
        }

        private SensorSensitivityCallbackForwarder(MakerInterface.SensorSensitivityCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSensorSensitivityChanged(Long timeStamp, Integer sensorSensitivity, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSensorSensitivityChanged(timeStamp, sensorSensitivity, camDevice));
        }
    }

    /**
     * Forwards onEventDetectionResult. The SlowMotionEvent array is the caller's array, delivered
     * as is and possibly empty or null if the caller passes that.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SlowMotionEventDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SlowMotionEventDetectionEventCallback>
            implements MakerInterface.SlowMotionEventDetectionEventCallback {

        public static SlowMotionEventDetectionEventCallbackForwarder newInstance(MakerInterface.SlowMotionEventDetectionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SlowMotionEventDetectionEventCallbackForwarder(target, handler);
        }

        private SlowMotionEventDetectionEventCallbackForwarder(MakerInterface.SlowMotionEventDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onEventDetectionResult(SlowMotionEvent[] result, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onEventDetectionResult(result, camDevice));
        }
    }

    /**
     * Forwards onSmartScanResult. isSuccess is a primitive captured at call time, while the float
     * array scanResult is shared with the caller.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SmartScanEventCallbackForwarder extends CallbackForwarder<MakerInterface.SmartScanEventCallback>
            implements MakerInterface.SmartScanEventCallback {

        public static SmartScanEventCallbackForwarder newInstance(MakerInterface.SmartScanEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SmartScanEventCallbackForwarder(target, handler);
        }

        private SmartScanEventCallbackForwarder(MakerInterface.SmartScanEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSmartScanResult(boolean isSuccess, float[] scanResult, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSmartScanResult(isSuccess, scanResult, camDevice));
        }
    }

    /**
     * Wraps MakerInterface.StateCallback. Each of its five methods passes the MakerInterface
     * instance along with the device, so the target can tell which maker raised the event even
     * though it runs on the handler's thread.
     */
    @SuppressWarnings("ConstantConditions")
    public static class StateCallbackForwarder extends CallbackForwarder<MakerInterface.StateCallback> implements MakerInterface.StateCallback {

        public static StateCallbackForwarder newInstance(MakerInterface.StateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new StateCallbackForwarder(target, handler);
        }

        private StateCallbackForwarder(MakerInterface.StateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            // A connect failure is delivered only through the queue, so code that waits on the
            // handler thread for this result must not block that same thread.
            mHandler.post(() -> mTarget.onCamDeviceConnectFailed(maker, camDevice));
        }

        @Override
        public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceConnected(maker, camDevice));
        }

        @Override
        public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceDisconnected(maker, camDevice));
        }

        @Override
        public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceReady(maker, camDevice));
        }

        @Override
        public void onMakerError(MakerInterface maker, int error, CamDevice camDevice) {
            // error is passed as an int between maker and camDevice, the same order as the
            // interface method.
            mHandler.post(() -> mTarget.onMakerError(maker, error, camDevice));
        }
    }

    /**
     * Forwards onLightDetected. lightCount is an int captured by value and forwarded without range
     * checks.
     */
    @SuppressWarnings("ConstantConditions")
    public static class StarEffectEventCallbackForwarder extends CallbackForwarder<MakerInterface.StarEffectEventCallback> implements MakerInterface.StarEffectEventCallback {

        public static StarEffectEventCallbackForwarder newInstance(MakerInterface.StarEffectEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new StarEffectEventCallbackForwarder(target, handler);
        }

        private StarEffectEventCallbackForwarder(MakerInterface.StarEffectEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onLightDetected(int lightCount, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLightDetected(lightCount, camDevice));
        }
    }

    /**
     * Forwards onError and onSingleBokehInfoChanged. bokehInfo is a primitive int here, and rect
     * is a Rect array whose elements stay mutable by the caller until delivery.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SingleBokehEventCallbackForwarder extends CallbackForwarder<MakerInterface.SingleBokehEventCallback> implements MakerInterface.SingleBokehEventCallback {

        public static SingleBokehEventCallbackForwarder newInstance(MakerInterface.SingleBokehEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SingleBokehEventCallbackForwarder(target, handler);
        }

        private SingleBokehEventCallbackForwarder(MakerInterface.SingleBokehEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onSingleBokehInfoChanged(int bokehInfo, Rect[] rect, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSingleBokehInfoChanged(bokehInfo, rect, camDevice));
        }
    }

    /**
     * Forwards onSceneDetectionEvent with the scene value and a long array of features. The array
     * is not copied, so its contents at delivery time are what the target reads.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SceneDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SceneDetectionEventCallback> implements MakerInterface.SceneDetectionEventCallback {

        public static SceneDetectionEventCallbackForwarder newInstance(MakerInterface.SceneDetectionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SceneDetectionEventCallbackForwarder(target, handler);
        }

        private SceneDetectionEventCallbackForwarder(MakerInterface.SceneDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSceneDetectionEvent(int scene, long[] features, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSceneDetectionEvent(scene, features, camDevice));
        }
    }

    /**
     * Forwards onSceneDetectionInfo, which adds a Long time stamp in front of the scene and
     * features, and keeps all four arguments together in one call.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SceneDetectionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.SceneDetectionInfoCallback>
            implements MakerInterface.SceneDetectionInfoCallback {

        public static SceneDetectionInfoCallbackForwarder newInstance(MakerInterface.SceneDetectionInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SceneDetectionInfoCallbackForwarder(target, handler);
        }

        private SceneDetectionInfoCallbackForwarder(MakerInterface.SceneDetectionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSceneDetectionInfo(Long timeStamp, int scene, long[] features, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSceneDetectionInfo(timeStamp, scene, features, camDevice));
        }
    }

    /**
     * Forwards onStillCaptureProgressChanged. Every progress report is queued on its own, so the
     * target sees each one in order rather than only the latest.
     */
    @SuppressWarnings("ConstantConditions")
    public static class StillCaptureProgressCallbackForwarder extends CallbackForwarder<MakerInterface.StillCaptureProgressCallback>
            implements MakerInterface.StillCaptureProgressCallback {

        public static StillCaptureProgressCallbackForwarder newInstance(MakerInterface.StillCaptureProgressCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new StillCaptureProgressCallbackForwarder(target, handler);
        }

        private StillCaptureProgressCallbackForwarder(MakerInterface.StillCaptureProgressCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onStillCaptureProgressChanged(Long timeStamp, Integer progress, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onStillCaptureProgressChanged(timeStamp, progress, camDevice));
        }
    }

    /**
     * Forwards seven events through one handler, untagged. Calls made from one thread keep their
     * order at the target, for example onShutter, then onPictureTaken or
     * onUnProcessedPictureTaken, then onPictureTakeCompleted or onPictureTakeCanceled.
     */
    @SuppressWarnings("ConstantConditions")
    public static class STPictureCallbackForwarder extends CallbackForwarder<MakerInterface.STPictureCallback> implements MakerInterface.STPictureCallback {

        public static STPictureCallbackForwarder newInstance(MakerInterface.STPictureCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new STPictureCallbackForwarder(target, handler);
        }

        private STPictureCallbackForwarder(MakerInterface.STPictureCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureSequenceCompleted(sequenceId, camDevice));
        }

        @Override
        public void onPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTaken(dataBuffer, dataInfo, camDevice));
        }

        @Override
        public void onPictureTakeCompleted(Uri dataUri, File picture, Integer fileCount, CamDevice camDevice) {
            // fileCount is a boxed Integer and may arrive as null. dataUri, picture and fileCount
            // all come from the same invocation.
            mHandler.post(() -> mTarget.onPictureTakeCompleted(dataUri, picture, fileCount, camDevice));
        }

        @Override
        public void onPictureTakeCanceled(CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTakeCanceled(camDevice));
        }

        @Override
        public void onShutter(Long timeStamp, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onShutter(timeStamp, camDevice));
        }

        @Override
        public void onUnProcessedPictureTaken(ByteBuffer dataBuffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            // Shares the caller's buffer and data info like onPictureTaken; the two methods are
            // separate so the target can tell which kind of picture arrived.
            mHandler.post(() -> mTarget.onUnProcessedPictureTaken(dataBuffer, dataInfo, camDevice));
        }
    }

    /**
     * Forwards onSuperSlowMotionInfoChanged with its SuperSlowMotionInfo object and time stamp,
     * uncopied.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SuperSlowMotionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.SuperSlowMotionInfoCallback>
            implements MakerInterface.SuperSlowMotionInfoCallback {

        public static SuperSlowMotionInfoCallbackForwarder newInstance(MakerInterface.SuperSlowMotionInfoCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SuperSlowMotionInfoCallbackForwarder(target, handler);
        }

        private SuperSlowMotionInfoCallbackForwarder(MakerInterface.SuperSlowMotionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSuperSlowMotionInfoChanged(Long timeStamp, SuperSlowMotionInfo superSlowMotionInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSuperSlowMotionInfoChanged(timeStamp, superSlowMotionInfo, camDevice));
        }
    }

    /**
     * Forwards onSwFaceDetection. faces is the caller's Face array; the array itself is passed by
     * reference, so replacing its elements before delivery changes what the target gets.
     */
    @SuppressWarnings("ConstantConditions")
    public static class SwFaceDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SwFaceDetectionEventCallback>
            implements MakerInterface.SwFaceDetectionEventCallback {

        public static SwFaceDetectionEventCallbackForwarder newInstance(MakerInterface.SwFaceDetectionEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new SwFaceDetectionEventCallbackForwarder(target, handler);
        }

        private SwFaceDetectionEventCallbackForwarder(MakerInterface.SwFaceDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onSwFaceDetection(Face[] faces, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSwFaceDetection(faces, camDevice));
        }
    }

    /**
     * Forwards wide-selfie events and, like the panorama forwarder, tags every post with
     * mForwardToken, so cancelForwardedCallbacksWithToken can remove any of them that are still
     * queued. Because the token belongs to this instance, cancelling here does not touch a
     * panorama forwarder's posts, even on the same handler.
     */
    @SuppressWarnings("ConstantConditions")
    public static class WideSelfieEventCallbackForwarder extends CallbackForwarder<MakerInterface.WideSelfieEventCallback> implements MakerInterface.WideSelfieEventCallback {

        public static WideSelfieEventCallbackForwarder newInstance(MakerInterface.WideSelfieEventCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new WideSelfieEventCallbackForwarder(target, handler);
        }

        private WideSelfieEventCallbackForwarder(MakerInterface.WideSelfieEventCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onCaptureResult(File picture, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                // Delay 0 with the token means the call is due at once but can still be cancelled
                // while it waits. picture here is a File, whereas the panorama result is a Uri.
                mTarget.onCaptureResult(picture, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onCaptured(CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onCaptured(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onCapturedMaxFrames(CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onCapturedMaxFrames(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onDirectionChanged(int direction, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onDirectionChanged(direction, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                // A queued error report is dropped by a cancel just like the other tagged events,
                // so after cancelling, the target may never learn of an error that was still
                // pending.
                mTarget.onError(error, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onLivePreviewData(byte[] data, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                // data is shared with the caller, so a reused preview array shows its newest
                // contents when the Runnable runs.
                mTarget.onLivePreviewData(data, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onMoveSlowly(CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onMoveSlowly(camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onProgressStitching(int progress, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                mTarget.onProgressStitching(progress, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onRectChanged(byte[] data, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                // This onRectChanged takes a byte array, not the int rect and direction used by
                // the panorama forwarder, and forwards that array by reference.
                mTarget.onRectChanged(data, camDevice);
            }, mForwardToken, 0);
        }

        @Override
        public void onUIImageData(byte[] data, CamDevice camDevice) {
            mHandler.postDelayed(() -> {
                // The last tagged post in this forwarder; like every method here, it enqueues the
                // call and returns at once.
                mTarget.onUIImageData(data, camDevice);
            }, mForwardToken, 0);
        }
    }

    /**
     * Forwards onDraftThumbnailTaken and onThumbnailTaken, both with a YUV ByteBuffer and
     * DataInfo. If a draft and then a final thumbnail are reported in that order, the target
     * receives them in that order, and each buffer is delivered without being copied.
     */
    @SuppressWarnings("ConstantConditions")
    public static class ThumbnailCallbackForwarder extends CallbackForwarder<MakerInterface.ThumbnailCallback> implements MakerInterface.ThumbnailCallback {

        public static ThumbnailCallbackForwarder newInstance(MakerInterface.ThumbnailCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new ThumbnailCallbackForwarder(target, handler);
        }

        private ThumbnailCallbackForwarder(MakerInterface.ThumbnailCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onDraftThumbnailTaken(ByteBuffer yuvBuffer, DataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDraftThumbnailTaken(yuvBuffer, dataInfo, camDevice));
        }

        @Override
        public void onThumbnailTaken(ByteBuffer yuvBuffer, DataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onThumbnailTaken(yuvBuffer, dataInfo, camDevice));
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static class TouchAeStateCallbackForwarder extends CallbackForwarder<MakerInterface.TouchAeStateCallback> implements MakerInterface.TouchAeStateCallback {

        public static TouchAeStateCallbackForwarder newInstance(MakerInterface.TouchAeStateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new TouchAeStateCallbackForwarder(target, handler);
        }

        private TouchAeStateCallbackForwarder(MakerInterface.TouchAeStateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onTouchAeStateChanged(Long timeStamp, Integer zoomState, CamDevice camDevice) {
            // The Integer named zoomState is passed to onTouchAeStateChanged in the same position
            // it arrived, with no conversion.
            mHandler.post(() -> mTarget.onTouchAeStateChanged(timeStamp, zoomState, camDevice));
        }
    }

    /**
     * Forwards onZoomLockStateChanged. Like the other value forwarders, it delivers every change
     * as a separate, untagged post that cancelForwardedCallbacksWithToken does not remove.
     */
    @SuppressWarnings("ConstantConditions")
    public static class ZoomLockStateCallbackForwarder extends CallbackForwarder<MakerInterface.ZoomLockStateCallback> implements MakerInterface.ZoomLockStateCallback {

        public static ZoomLockStateCallbackForwarder newInstance(MakerInterface.ZoomLockStateCallback target, Handler handler) {
            if (target == null) {
                return null;
            }
            return new ZoomLockStateCallbackForwarder(target, handler);
        }

        private ZoomLockStateCallbackForwarder(MakerInterface.ZoomLockStateCallback target, Handler handler) {
            super(target, handler);
        }

        @Override
        public void onZoomLockStateChanged(Long timeStamp, Integer zoomLockState, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onZoomLockStateChanged(timeStamp, zoomLockState, camDevice));
        }
    }
}
