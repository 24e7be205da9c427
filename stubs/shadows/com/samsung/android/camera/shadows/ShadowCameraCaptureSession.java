package com.samsung.android.camera.shadows;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Rational;
import android.view.Surface;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the camera device behind a capture session (Robolectric's session shadow fires
 * no capture callbacks). A frame clock on a thread of its own takes one request per frame
 * interval: the next single request (capture, captureBurst) if any, else the next request of the
 * repeating burst. Each request gets one sensor timestamp; on the callback's handler it sends
 * onCaptureStarted, queues a frame into every ImageReader target (a test pattern of the reader's
 * size, packed NV21 for YUV_420_888, a JPEG of it for JPEG, an RGGB mosaic of it for
 * RAW_SENSOR), then onCaptureCompleted with a result holding the request's keys, the timestamp,
 * the AE, AF and lens states, the lens position and the exposure (see exposure(); on a RAW-capable
 * camera also the white point and noise model a DNG needs), and onCaptureSequenceCompleted after
 * a burst's last request. Other targets (a SurfaceTexture's) get the callbacks only.
 * stopRepeating, abortCaptures, closing the session or the device stop it. prepare allocates a
 * Surface's buffers in a time that grows with its size. Time passes with the frames, as on a
 * device while its camera runs: each request moves Robolectric's clock (SystemClock, and
 * System.nanoTime in instrumented code) on by the frame interval.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraCaptureSession {
    private static final long FRAME_INTERVAL_MS = 33;
    private static final AtomicInteger sNextSequenceId = new AtomicInteger();
    private static final AtomicLong sNextFrameNumber = new AtomicLong();
    private static final AtomicLong sLastTimestamp = new AtomicLong();

    @RealObject
    private CameraCaptureSessionImpl mRealSession;
    private final Object mLock = new Object();
    private final ArrayDeque<Single> mSingles = new ArrayDeque<>();
    private Sequence mRepeating;
    private int mRepeatingIndex;
    private ScheduledExecutorService mFrameClock;

    /**
     * A submitted request list, its callback and its handler.
     */
    private static final class Sequence {
        final int id = sNextSequenceId.incrementAndGet();
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        long lastFrameNumber = -1;

        Sequence(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            this.requests = requests;
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * One pending request of a single (non-repeating) sequence.
     */
    private static final class Single {
        final Sequence sequence;
        final int index;

        Single(Sequence sequence, int index) {
            this.sequence = sequence;
            this.index = index;
        }
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    /**
     * Unlike the real session, captureBurst and setRepeatingBurst here accept an empty list,
     * targets the session was not configured with, and calls after close, where the real session
     * throws. A null handler or callback ends in a NullPointerException here. The real session
     * would use the caller's looper, or send no callbacks.
     */
    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        Sequence sequence = new Sequence(requests, callback, handler);
        synchronized (mLock) {
            for (int i = 0; i < requests.size(); i++) {
                mSingles.add(new Single(sequence, i));
            }
            startFrameClock();
        }
        return sequence.id;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        Sequence sequence = new Sequence(requests, callback, handler);
        synchronized (mLock) {
            endRepeating();
            mRepeating = sequence;
            mRepeatingIndex = 0;
            startFrameClock();
        }
        return sequence.id;
    }

    @Implementation
    protected void stopRepeating() {
        synchronized (mLock) {
            endRepeating();
        }
    }

    /**
     * Ends the repeating sequence and drops the single requests not yet taken; a sequence that
     * loses requests this way ends aborted.
     */
    @Implementation
    protected void abortCaptures() {
        synchronized (mLock) {
            endRepeating();
            Sequence aborted = null;
            for (Single single : mSingles) {
                if (single.sequence != aborted) {
                    aborted = single.sequence;
                    Sequence sequence = aborted;
                    sequence.handler.post(() ->
                            sequence.callback.onCaptureSequenceAborted(mRealSession, sequence.id));
                }
            }
            mSingles.clear();
        }
    }

    /**
     * Allocates the Surface's buffers: onSurfacePrepared comes when they would be, a frame
     * interval per megapixel of an ImageReader's Surface later.
     */
    @Implementation
    protected void prepare(Surface surface) {
        ImageReader reader = ShadowFrameImageReader.readerOf(surface);
        long delayMs = reader == null ? 0 : FRAME_INTERVAL_MS * reader.getWidth() * reader.getHeight() / 1000000;
        CameraCaptureSession.StateCallback stateCallback = ReflectionHelpers.getField(mRealSession, "mStateCallback");
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS)
                .execute(() -> stateCallback.onSurfacePrepared(mRealSession, surface));
    }

    /**
     * The real close lets submitted requests finish and sends onClosed later on the session's
     * handler. Here pending requests are dropped and onClosed comes at once on the caller's
     * thread.
     */
    @Implementation
    protected void close() {
        synchronized (mLock) {
            endRepeating();
            mSingles.clear();
            stopFrameClock();
        }
        CameraCaptureSession.StateCallback stateCallback = ReflectionHelpers.getField(mRealSession, "mStateCallback");
        stateCallback.onClosed(mRealSession);
    }

    /**
     * The repeating sequence ends completed when it produced a frame, else aborted.
     */
    private void endRepeating() {
        Sequence sequence = mRepeating;
        if (sequence == null) return;
        mRepeating = null;
        long lastFrameNumber = sequence.lastFrameNumber;
        sequence.handler.post(() -> {
            if (lastFrameNumber < 0) {
                sequence.callback.onCaptureSequenceAborted(mRealSession, sequence.id);
            } else {
                sequence.callback.onCaptureSequenceCompleted(mRealSession, sequence.id, lastFrameNumber);
            }
        });
    }

    private void startFrameClock() {
        if (mFrameClock != null) return;
        mFrameClock = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CameraFrameClock");
            thread.setDaemon(true);
            return thread;
        });
        mFrameClock.scheduleAtFixedRate(this::nextFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopFrameClock() {
        if (mFrameClock == null) return;
        mFrameClock.shutdown();
        mFrameClock = null;
    }

    /**
     * Takes the next request and posts its callbacks, in order, to the sequence's handler.
     */
    private void nextFrame() {
        synchronized (mLock) {
            CameraDeviceImpl device = ReflectionHelpers.getField(mRealSession, "mDeviceImpl");
            AtomicBoolean deviceClosing = ReflectionHelpers.getField(device, "mClosing");
            if (deviceClosing.get()) {
                mRepeating = null;
                mSingles.clear();
            }
            Sequence sequence;
            int index;
            Single single = mSingles.poll();
            if (single != null) {
                sequence = single.sequence;
                index = single.index;
            } else if (mRepeating != null) {
                sequence = mRepeating;
                index = mRepeatingIndex;
                mRepeatingIndex = (mRepeatingIndex + 1) % sequence.requests.size();
            } else {
                stopFrameClock();
                return;
            }
            CaptureRequest request = sequence.requests.get(index);
            boolean lastOfBurst = single != null && index == sequence.requests.size() - 1;
            long frameNumber = sNextFrameNumber.getAndIncrement();
            ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_INTERVAL_MS));
            long timestamp = sLastTimestamp.updateAndGet(last ->
                    Math.max(last + TimeUnit.MILLISECONDS.toNanos(FRAME_INTERVAL_MS), SystemClock.elapsedRealtimeNanos()));
            sequence.lastFrameNumber = frameNumber;
            String cameraId = device.getId();
            sequence.handler.post(() -> {
                sequence.callback.onCaptureStarted(mRealSession, request, timestamp, frameNumber);
                for (Surface target : request.getTargets()) {
                    queueTestPattern(target, frameNumber, timestamp);
                }
                sequence.callback.onCaptureCompleted(mRealSession, request,
                        result(cameraId, request, sequence.id, frameNumber, timestamp));
                if (lastOfBurst) {
                    sequence.callback.onCaptureSequenceCompleted(mRealSession, sequence.id, frameNumber);
                }
            });
        }
    }

    /**
     * A colour test pattern that pans with the frame number (each frame shows the last one moved 4
     * pixels to the left, wrapping round, as a camera turning right sees it), queued into the
     * ImageReader behind the Surface when it reads YUV_420_888 or JPEG.
     */
    private static void queueTestPattern(Surface surface, long frameNumber, long timestamp) {
        ImageReader reader = ShadowFrameImageReader.readerOf(surface);
        if (reader == null) return;
        int format = reader.getImageFormat();
        if (format != ImageFormat.YUV_420_888 && format != ImageFormat.JPEG
                && format != ImageFormat.RAW_SENSOR) return;
        int width = reader.getWidth();
        int height = reader.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u = (int) ((x + frameNumber * 4) % width);
                argb[y * width + x] = 0xff000000 | (u * 255 / width) << 16 | (y * 255 / height) << 8 | (u & 0xff);
            }
        }
        byte[] data;
        if (format == ImageFormat.RAW_SENSOR) {
            data = bayer(argb, width, height);
        } else if (format == ImageFormat.JPEG) {
            data = Pixels.encodeJpeg(argb, width, height, 95);
        } else {
            ByteBuffer nv21 = ByteBuffer.allocate(Pixels.nv21Size(width, height));
            Pixels.argbToNV21(argb, width, height, nv21);
            data = nv21.array();
        }
        ShadowFrameImageReader.queueFrame(surface, data, width, height, format, timestamp);
    }

    /**
     * The pattern as a sensor gives it raw: one 10-bit sample a pixel (16 bits, little endian)
     * through an RGGB colour filter.
     */
    private static byte[] bayer(int[] argb, int width, int height) {
        ByteBuffer raw = ByteBuffer.allocate(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int shift = (y & 1) == 0 ? ((x & 1) == 0 ? 16 : 8) : ((x & 1) == 0 ? 8 : 0);
                raw.putShort((short) (((argb[y * width + x] >> shift) & 0xff) << 2));
            }
        }
        return raw.array();
    }

    /**
     * What a RAW-capable sensor reports besides: a grey-world white point (the test pattern's
     * channels average alike) and its noise model at the result's sensitivity for each colour
     * channel.
     */
    private static void rawSensorState(CameraMetadataNative metadata) {
        Rational one = new Rational(1, 1);
        metadata.set(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT, new Rational[]{one, one, one});
        double gain = metadata.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0;
        Pair<Double, Double> noise = new Pair<>(2e-6 * gain, 1e-8 * gain * gain);
        @SuppressWarnings("unchecked")
        Pair<Double, Double>[] profile = new Pair[]{noise, noise, noise, noise};
        metadata.set(CaptureResult.SENSOR_NOISE_PROFILE, profile);
    }

    /**
     * What the sensor reports of each exposure, as asked or as the camera runs it: exposure time
     * (the frame interval), sensitivity (ISO 100), the lens (the first aperture and focal length
     * the camera lists), the AWB mode (auto) and the flash state (unavailable without a flash) as
     * every capture result has them, the JPEG orientation of the request (else 0), and the
     * brightness value the vendor result carries: the APEX Bv (Av + Tv - Sv) of the exposure.
     */
    private void exposure(CaptureRequest request, CameraMetadataNative metadata) {
        CameraDeviceImpl device = ReflectionHelpers.getField(mRealSession, "mDeviceImpl");
        CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
        long exposureTime = Objects.requireNonNullElse(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME),
                TimeUnit.MILLISECONDS.toNanos(FRAME_INTERVAL_MS));
        int sensitivity = Objects.requireNonNullElse(request.get(CaptureRequest.SENSOR_SENSITIVITY), 100);
        metadata.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureTime);
        metadata.set(CaptureResult.SENSOR_SENSITIVITY, sensitivity);
        metadata.set(CaptureResult.CONTROL_AWB_MODE, Objects.requireNonNullElse(
                request.get(CaptureRequest.CONTROL_AWB_MODE), CaptureResult.CONTROL_AWB_MODE_AUTO));
        metadata.set(CaptureResult.FLASH_STATE,
                Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                        ? CaptureResult.FLASH_STATE_READY : CaptureResult.FLASH_STATE_UNAVAILABLE);
        metadata.set(CaptureResult.JPEG_ORIENTATION,
                Objects.requireNonNullElse(request.get(CaptureRequest.JPEG_ORIENTATION), 0));
        float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            metadata.set(CaptureResult.LENS_FOCAL_LENGTH, focalLengths[0]);
        }
        if (apertures != null && apertures.length > 0) {
            metadata.set(CaptureResult.LENS_APERTURE, apertures[0]);
            double apex = 2 * log2(apertures[0]) - log2(exposureTime / 1e9) - log2(sensitivity / 3.125);
            metadata.set(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE, (int) Math.round(apex));
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * The request's keys, the sensor timestamp, and the states the makers read: AE converged, the
     * lens still, AF locked on a trigger and otherwise passively focused in the continuous modes.
     */
    private TotalCaptureResult result(String cameraId, CaptureRequest request, int sequenceId, long frameNumber,
            long timestamp) {
        CameraMetadataNative metadata = request.getNativeCopy();
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        metadata.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        metadata.set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY);
        // The lens on its 10-bit focus driver (resolution, max, min, current): held where a
        // stall request puts it, else in the middle of its range, where focus settles.
        Integer stall = request.get(SemCaptureRequest.LENS_FOCUS_LENS_POS_STALL);
        metadata.set(SemCaptureResult.LENS_INFO_CURRENT_INFO,
                new int[]{1023, 1023, 0, stall != null && stall > 0 ? stall : 512});
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        int afState = Objects.equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER), CaptureRequest.CONTROL_AF_TRIGGER_START)
                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                : Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        || Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                        ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_INACTIVE;
        metadata.set(CaptureResult.CONTROL_AF_STATE, afState);
        exposure(request, metadata);
        CameraDeviceImpl device = ReflectionHelpers.getField(mRealSession, "mDeviceImpl");
        CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null && Arrays.stream(capabilities)
                .anyMatch(c -> c == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)) {
            rawSensorState(metadata);
        }
        return new TotalCaptureResult(cameraId, metadata, request, sequenceId, frameNumber, null, -1,
                new PhysicalCaptureResultInfo[0]);
    }
}
