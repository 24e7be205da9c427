package com.samsung.android.camerasdkservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.shadows.ShadowFrameImageReader;
import com.samsung.android.camerasdkservice.common.CameraSDKThreadManager;
import com.samsung.android.camerasdkservice.common.CameraServiceConstants;
import com.samsung.android.camerasdkservice.core.CameraService;
import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.camerasdkservice.data.SharedMemoryInfo;
import com.samsung.android.sdk.camera.engines.SEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays a client of CameraService and the camera that feeds it: adds camera "0", binds the
 * service with its action (asInterface gives the service's own stub, not a proxy), and records
 * what the service calls back (picture and mask bytes are copied in the callback, since the
 * service closes its memory after).
 */
public class ServiceClient extends ICameraServiceCallback.Stub {
    public static final Size PREVIEW = new Size(160, 120);
    public static final Size PICTURE = new Size(720, 720);
    /**
     * Bounds every wait here: await, settle's latch and destroy's join.
     */
    private static final long TIMEOUT_MS = 10000;

    public final ServiceController<CameraService> controller;
    public final ICameraSDKService service;
    private final List<Object[]> mEvents = new ArrayList<>();
    /**
     * One-element array so that clients built from another share the flag and the service is
     * destroyed only once.
     */
    private final boolean[] mDestroyed;

    public ServiceClient() {
        // The camera must exist before the service is created.
        addCamera();
        Intent intent = new Intent(CameraServiceConstants.SERVICE_INTENT_ACTION);
        controller = Robolectric.buildService(CameraService.class, intent).create();
        service = ICameraSDKService.Stub.asInterface(controller.get().onBind(intent));
        mDestroyed = new boolean[1];
    }

    /**
     * Another client of the same service.
     */
    public ServiceClient(ServiceClient other) {
        // Shares the service and its destroy flag but keeps its own binder and event list, so
        // callbacks reach only the client that initialized.
        controller = other.controller;
        service = other.service;
        mDestroyed = other.mDestroyed;
    }

    /**
     * Adds camera "0" (back, sensor at 90 degrees) to the camera manager.
     */
    public static void addCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, PICTURE.getWidth(), PICTURE.getHeight()));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", characteristics);
    }

    public void initialize(int processorId, boolean previewReader, Surface previewOutput) throws RemoteException {
        Bundle info = new Bundle();
        // The service calls back through the binder stored under this key.
        info.putBinder("ClientCallback", asBinder());
        // Camera "0" at the preview and picture sizes; previewReader and previewOutput are passed
        // through as given.
        service.initialize(processorId, new ProcessorConfig(processorId, "0", PREVIEW.getWidth(), PREVIEW.getHeight(),
                PICTURE.getWidth(), PICTURE.getHeight(), 1, previewReader, previewOutput), info);
    }

    public static Bundle engine(int id, int type) {
        Bundle engine = new Bundle();
        engine.putParcelable("engine", new SEngine(id, type));
        return engine;
    }

    /**
     * A capture result of the camera, with the sensor timestamp given (none for 0).
     */
    public static CaptureResultConfig result(long timestamp) {
        CameraMetadataNative metadata = new CameraMetadataNative();
        // Timestamp 0 leaves SENSOR_TIMESTAMP unset, which the error tests rely on.
        if (timestamp != 0) metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        return new CaptureResultConfig(metadata, 1);
    }

    /**
     * Prepares a capture, sends its result and queues its frame into the picture surface. It
     * first lets the service thread settle: that thread moves the client back to initialized only
     * after an earlier capture's onProcessCompleted has returned.
     */
    public void capture(byte[] nv21, long timestamp) throws RemoteException, InterruptedException {
        settle();
        Surface surface = service.getServicePictureSurface(asBinder());
        // Both results carry the same timestamp as the frame queued below, which is how they are
        // matched to it.
        service.prepareCaptureProcess(asBinder(), result(timestamp), 0, false);
        service.prepareImageCaptureResult(asBinder(), 0, result(timestamp));
        ShadowFrameImageReader.queueFrame(surface, nv21, PICTURE.getWidth(), PICTURE.getHeight(),
                ImageFormat.YUV_420_888, timestamp);
    }

    /**
     * Queues the frame into the preview surface, 50 ms of clock apart, until done says so.
     */
    public void feedPreviewUntil(byte[] nv21, BooleanSupplier done) throws Exception {
        Surface surface = service.getServicePreviewSurface(asBinder());
        // At most 100 frames; done is checked before each one.
        for (int i = 1; i <= 100 && !done.getAsBoolean(); i++) {
            // Timestamps 1000, 2000, ... keep each frame distinct.
            ShadowFrameImageReader.queueFrame(surface, nv21, PREVIEW.getWidth(), PREVIEW.getHeight(),
                    ImageFormat.YUV_420_888, i * 1000L);
            // Advances Robolectric's clock so that code reading SystemClock sees the frames 50 ms
            // apart.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            ShadowLooper.idleMainLooper();
            // Real sleep gives the service's own threads time to run between frames.
            Thread.sleep(50);
        }
    }

    /**
     * Lets the service's thread run what was posted to it so far.
     */
    public void settle() throws InterruptedException {
        // Runs main-looper work first, since it may post more to the service thread.
        ShadowLooper.idleMainLooper();
        CountDownLatch latch = new CountDownLatch(1);
        // A handler runs posts in order, so the latch opens only after everything posted before
        // it.
        CameraSDKThreadManager.getInstance().getInterfaceHandler().post(latch::countDown);
        // The result of await is ignored: after a timeout, settle returns anyway.
        latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A packed NV21 frame: dark grey, with a bright rectangle (when given) and neutral chroma.
     */
    public static byte[] frame(Size size, Rect bright) {
        int width = size.getWidth();
        // Y plane plus half as much VU: 720 * 720 * 3 / 2 = 777600 bytes for PICTURE.
        byte[] nv21 = new byte[width * size.getHeight() * 3 / 2];
        // 128 leaves the chroma neutral; the Y bytes are overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < width * size.getHeight(); i++) {
            int x = i % width;
            int y = i / width;
            // Rect.contains excludes the right and bottom edges.
            nv21[i] = (byte) (bright != null && bright.contains(x, y) ? 220 : 40);
        }
        return nv21;
    }

    /**
     * Waits for the next callback of that name and returns its value.
     */
    public Object await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Main-looper posts are idled on every pass so their callbacks can be recorded.
            ShadowLooper.idleMainLooper();
            synchronized (mEvents) {
                for (int i = 0; i < mEvents.size(); i++) {
                    // Takes the earliest event of that name only, leaving the others for later
                    // awaits and pending().
                    if (mEvents.get(i)[0].equals(name)) return mEvents.remove(i)[1];
                }
                // Releases the lock while waiting; record's notifyAll wakes it, and the 20 ms cap
                // brings the loop back to idle the looper again.
                mEvents.wait(20);
            }
        }
        throw new AssertionError("no " + name + " within " + TIMEOUT_MS + " ms");
    }

    /**
     * The names of the callbacks not yet awaited.
     */
    public List<Object> pending() {
        synchronized (mEvents) {
            List<Object> names = new ArrayList<>();
            // Returns a copy, so later callbacks don't change the returned list.
            for (Object[] event : mEvents) names.add(event[0]);
            return names;
        }
    }

    /**
     * Destroys the service and waits until its thread has run the teardown.
     */
    public void destroy() throws InterruptedException {
        // A second call, such as the @After teardown after a test has already destroyed, does
        // nothing.
        if (mDestroyed[0]) return;
        mDestroyed[0] = true;
        controller.destroy();
        // join returns when the thread ends or after TIMEOUT_MS, whichever is first, and doesn't
        // say which.
        CameraSDKThreadManager.getInstance().getInterfaceHandler().getLooper().getThread().join(TIMEOUT_MS);
    }

    private void record(String name, Object value) {
        // Callbacks may arrive on threads other than the waiting test thread.
        synchronized (mEvents) {
            mEvents.add(new Object[]{name, value});
            mEvents.notifyAll();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copies from position to limit and leaves the buffer's position at its limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Override
    public void onInitialized(int clientId) {
        record("onInitialized", clientId);
    }

    @Override
    public void onDeinitialized(int clientId) {
        record("onDeinitialized", clientId);
    }

    @Override
    public void onProcessCompleted(int clientId, SharedMemoryInfo info) {
        record("onProcessCompleted", bytes(info.getSharedMemoryMap()));
    }

    @Override
    public void onError(int clientId, int errorCode, String message) {
        // Only the code is kept; the message is dropped.
        record("onError", errorCode);
    }

    @Override
    public void onEngineResult(int clientId, Bundle result) {
        Object data = result.getParcelable("data");
        try {
            // Shared memory is mapped and copied now; any other value, such as a Rect, is recorded
            // as it is.
            if (data instanceof SharedMemory) data = bytes(((SharedMemory) data).mapReadOnly());
        } catch (android.system.ErrnoException e) {
            throw new IllegalStateException(e);
        }
        // The engine id is appended to the name, e.g. "onEngineResult0".
        record("onEngineResult" + result.getInt("engineId"), data);
    }
}
