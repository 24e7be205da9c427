/*
 * Runs one CamDevice on a Robolectric camera through open, session setup with a YUV preview
 * callback stream, two repeating previews, session close and device close. Each step waits on a
 * CountDownLatch counted down from a callback, so a callback that never fires fails its
 * five-second assert instead of hanging the run.
 */
package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CamDeviceTest {
    @Test
    public void previewFramesReachTheMainPreviewCallbackWithTheirResults() throws Exception {
        // Camera "0" lists only the BACKWARD_COMPATIBLE capability and is added to the manager
        // from which the CamCapability below reads it.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        // Device state callbacks go to a Handler on this thread, so their latches are counted down
        // here while the test thread blocks in await.
        HandlerThread callbackThread = new HandlerThread("StateCallback");
        callbackThread.start();
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        CamDevice camDevice = CamDeviceFactory.create(context, new CamDevice.StateCallback() {
            public void onCameraDeviceOpened(CamDevice camDevice) {
                opened.countDown();
            }

            // Errors and disconnection are not recorded; if one happens, the test fails as a latch
            // timing out.
            public void onCameraDeviceError(CamDevice camDevice, int camError) {
            }

            public void onCameraDeviceClosed(CamDevice camDevice) {
                closed.countDown();
            }

            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }
        }, new CamCapability(cameraManager, "0"), new Handler(callbackThread.getLooper()), null);
        // await returns false after five seconds without onCameraDeviceOpened, and assertTrue
        // turns that into a failure before any session call is made.
        assertTrue(opened.await(5, TimeUnit.SECONDS));

        // Connect: a session with a YUV main preview callback stream, as a maker configures it.
        CountDownLatch configured = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        CamDevice.SessionStateCallback sessionCallback = new CamDevice.SessionStateCallback() {
            public void onSurfacePrepared(Surface surface) {
            }

            public void onConfigured() {
                configured.countDown();
            }

            public void onConfigureFailed() {
            }

            public void onReady() {
            }

            public void onDeviceClosed() {
            }

            public void onDisconnected() {
                disconnected.countDown();
            }
        };
        // The only request builder, made from the preview template, is keyed by the pair of camera
        // id "0" and a null set.
        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                Collections.singletonMap(new Pair<String, Set<String>>("0", null),
                        camDevice.createRequestBuilder(CameraDevice.TEMPLATE_PREVIEW, null)), null, null);
        SemCameraParameter.Builder parameter = SemCameraParameter.createBuilder();
        parameter.setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, 1);
        // The preview callback stream is YUV_420_888 at 320x240, the size the first frame is later
        // checked against; the preview surface config is all null apart from a 0.
        camDevice.createCaptureSession(new CamDevice.SessionConfig(
                new CamDevice.SessionConfig.SurfaceConfig(
                        new CamDevice.SessionConfig.PreviewSurfaceConfig(null, 0, null, null, null), null, null),
                new CamDevice.SessionConfig.PreviewCbConfig(new CamDevice.SessionConfig.ImageCbConfig(
                        ImageFormat.YUV_420_888, new Size(320, 240), 0, null), null),
                builderConfig, parameter.build(), sessionCallback));
        assertTrue(configured.await(5, TimeUnit.SECONDS));

        // Preview: frames reach the main preview callback, each with the result of its request.
        List<Long> frameTimestamps = new CopyOnWriteArrayList<>();
        // Callbacks fill these lists off the test thread, which reads them later, so each is a
        // CopyOnWriteArrayList.
        List<Long> resultTimestamps = new CopyOnWriteArrayList<>();
        // Waiting for three frames leaves at least two timestamps for the ordering check.
        CountDownLatch frames = new CountDownLatch(3);
        CountDownLatch removed = new CountDownLatch(1);
        AtomicInteger removedId = new AtomicInteger(-1);
        List<Size> frameSizes = new CopyOnWriteArrayList<>();
        // Records each frame's size and timestamp; the timestamps are later matched with capture
        // results.
        camDevice.setMainPreviewCallback((image, camCapability) -> {
            frameSizes.add(new Size(image.getWidth(), image.getHeight()));
            frameTimestamps.add(image.getTimestamp());
            frames.countDown();
        });
        CamDevice.PreviewStateCallback previewStateCallback = new CamDevice.PreviewStateCallback() {
            public void onPreviewCaptureResult(TotalCaptureResult result, CamCapability camCapability) {
                // SENSOR_TIMESTAMP of each preview result, the value a frame from the same capture
                // carries as its Image timestamp.
                resultTimestamps.add(result.get(CaptureResult.SENSOR_TIMESTAMP));
            }

            public void onPreviewPartialCaptureResult(CaptureResult result, CamCapability camCapability) {
            }

            public void onPreviewRequestError(CaptureFailure captureFailure) {
            }

            public void onPreviewRequestApplied(int requestId) {
            }

            public void onPreviewRequestRemoved(int requestId) {
                removedId.set(requestId);
                removed.countDown();
            }
        };
        // The returned sequence id must come back through onPreviewRequestRemoved once the
        // repeating request is stopped.
        int sequenceId = camDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewCbRequestCnt(1).build(),
                previewStateCallback);
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        camDevice.stopRepeating();
        assertTrue(removed.await(5, TimeUnit.SECONDS));
        assertEquals(sequenceId, removedId.get());
        assertEquals(new Size(320, 240), frameSizes.get(0));
        // Every frame timestamp must appear among the result timestamps; extra results do not fail
        // the check.
        assertTrue(resultTimestamps.containsAll(frameTimestamps));
        // Timestamps of the first two frames must strictly increase, so frames arrive in capture
        // order.
        assertTrue(frameTimestamps.get(0) < frameTimestamps.get(1));

        // A callback that throws on as many frames as the preview reader holds: the frames after
        // them still arrive.
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch laterFrames = new CountDownLatch(2);
        camDevice.setMainPreviewCallback((image, camCapability) -> {
            // Calls one to three throw, and only calls from the fourth on count down laterFrames,
            // so its reaching zero proves delivery went on after the exceptions.
            if (calls.incrementAndGet() <= 3) {
                throw new IllegalStateException("listener failure");
            }
            laterFrames.countDown();
        });
        // The same state callback is reused, so its lists keep growing, but they are not checked
        // again.
        camDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewCbRequestCnt(1).build(),
                previewStateCallback);
        assertTrue(laterFrames.await(5, TimeUnit.SECONDS));
        camDevice.stopRepeating();

        // Disconnect and close.
        camDevice.closeCaptureSession();
        // The session must report onDisconnected before the device itself is closed; each close is
        // confirmed by its own latch.
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
        camDevice.close();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // quitSafely lets the callback thread finish messages already due, then stops it.
        callbackThread.quitSafely();
    }
}
