/*
 * Exercises CameraService through its binder with the ServiceClient helper, which initializes
 * processors, feeds frames and capture results, and collects callbacks by name for await. Test
 * frames are dark with one bright rectangle: PALM in preview frames, PERSON in picture frames, or
 * none at all. The tests cover binding, processors passing between clients, capture output
 * formats, multi-frame merging, preview rendering, engines, usage logs, the ways a processor ends,
 * and the onError cases. The client is destroyed after each test.
 */
package com.samsung.android.camerasdkservice.core;

import static com.samsung.android.camerasdkservice.ServiceClient.PICTURE;
import static com.samsung.android.camerasdkservice.ServiceClient.PREVIEW;
import static com.samsung.android.camerasdkservice.ServiceClient.engine;
import static com.samsung.android.camerasdkservice.ServiceClient.frame;
import static com.samsung.android.camerasdkservice.ServiceClient.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Surface;

import com.samsung.android.camera.shadows.ShadowFrameImageReader;

import com.samsung.android.camerasdkservice.ServiceClient;
import com.samsung.android.camerasdkservice.common.CameraServiceConstants;
import com.samsung.android.camerasdkservice.processorImpl.CaptureResultKey;
import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The service's jobs through CameraService's binder, and the error paths the client
 * checks. Frames are drawn dark with a bright rectangle, which the engine stand-ins find.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    /**
     * PALM spans x and y from 10 to 50. PERSON spans x 100 to 200 and y 60 to 180. So point
     * 150,120 lies inside PERSON, while 10,10 and 100,100 lie outside it.
     */
    private static final Rect PALM = new Rect(10, 10, 50, 50);
    private static final Rect PERSON = new Rect(100, 60, 200, 180);

    private final ServiceClient mClient = new ServiceClient();
    private final IBinder mBinder = mClient.asBinder();

    @After
    public void tearDown() throws Exception {
        mClient.destroy();
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void bindsOnlyWithTheServiceAction() {
        CameraService service = mClient.controller.get();
        // Only an intent that carries the service action gets a binder. Another action, or no
        // action, gets null.
        assertNotNull(service.onBind(new Intent(CameraServiceConstants.SERVICE_INTENT_ACTION)));
        assertNull(service.onBind(new Intent("com.example.OTHER")));
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void initializesEachProcessorAndEachNewClientReplacesTheLast() throws Exception {
        ServiceClient last = null;
        int lastId = -1;
        // Each processor after the first is initialized by a new client sharing the service. The
        // previous client then gets onDeinitialized with its own processor id.
        for (int processorId : new int[]{0, 2, 3, 4}) {
            ServiceClient client = last == null ? mClient : new ServiceClient(mClient);
            client.initialize(processorId, true, null);
            assertEquals(processorId, client.await("onInitialized"));
            if (last != null) assertEquals(lastId, last.await("onDeinitialized"));
            last = client;
            lastId = processorId;
        }
        // The same client again: its earlier processor ends, and the new one serves it.
        last.initialize(0, false, null);
        assertEquals(0, last.await("onInitialized"));
        assertEquals(lastId, last.await("onDeinitialized"));
        // After the switch, this client still gets a picture surface, now from the new processor.
        assertNotNull(last.service.getServicePictureSurface(last.asBinder()));
    }

    @Test
    public void refusesANullConfigOrInfo() throws Exception {
        Bundle info = new Bundle();
        info.putBinder("ClientCallback", mBinder);
        // The first call has no config and the second has no info bundle. Neither may leave a
        // processor behind, so no surface and no callback follow.
        mClient.service.initialize(0, null, info);
        mClient.service.initialize(0, new ProcessorConfig(0, "0", 160, 120, 320, 240, 1, false, null), null);

        assertNull(mClient.service.getServicePictureSurface(mBinder));
        // pending lists callbacks that have not been awaited yet. An empty list means neither call
        // reported anything.
        assertEquals(List.of(), mClient.pending());
    }

    @Test
    public void capturesAJpegOfThePictureSizeAndNv21AfterImageFormat() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");

        mClient.capture(frame(PICTURE, PERSON), 1000L);
        Bitmap jpeg = decode((byte[]) mClient.await("onProcessCompleted"));
        assertEquals(PICTURE.getWidth(), jpeg.getWidth());
        assertEquals(PICTURE.getHeight(), jpeg.getHeight());

        // Once image_format is set to NV21, the completed bytes must equal the input frame exactly
        // instead of being a JPEG.
        mClient.service.setProcessorParameter(mBinder, new ProcessParameters("image_format", ImageFormat.NV21));
        mClient.capture(frame(PICTURE, PERSON), 2000L);
        assertArrayEquals(frame(PICTURE, PERSON), (byte[]) mClient.await("onProcessCompleted"));
    }

    @Test
    public void mergesAMultiFrameCaptureIntoOneJpeg() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");
        Surface surface = mClient.service.getServicePictureSurface(mBinder);
        CaptureResultConfig mfHdr = result(1000L);
        // (20 << 16) | 3 is 1310723. The capture is prepared with this condition before any of its
        // frames arrive.
        mfHdr.getMetadataNative().set(CaptureResultKey.RESULT_DYNAMIC_SHOT_CONDITION, (20 << 16) | 3);
        mClient.service.prepareCaptureProcess(mBinder, mfHdr, 0, false);

        for (long timestamp = 1000L; timestamp <= 3000L; timestamp += 1000L) {
            // For timestamps 1000, 2000 and 3000, the result with index 1, 2 and 3 is posted
            // first. The frame with the same timestamp is then queued on the service's picture
            // surface, and settle lets the service handle it.
            mClient.service.prepareImageCaptureResult(mBinder, (int) (timestamp / 1000), result(timestamp));
            ShadowFrameImageReader.queueFrame(surface, frame(PICTURE, PERSON), PICTURE.getWidth(), PICTURE.getHeight(),
                    ImageFormat.YUV_420_888, timestamp);
            mClient.settle();
        }

        // All three frames end in a single onProcessCompleted with a JPEG of picture width, and no
        // other callback is left pending.
        assertEquals(PICTURE.getWidth(), decode((byte[]) mClient.await("onProcessCompleted")).getWidth());
        assertEquals(List.of(), mClient.pending());
    }

    @Test
    public void bokehCapturesAJpegOfThePictureSizeAndThenAnother() throws Exception {
        mClient.initialize(2, false, null);
        mClient.await("onInitialized");

        // Two captures in a row each produce an 800x600 JPEG, so the processor is ready again
        // after the first one.
        for (long timestamp : new long[]{1000L, 2000L}) {
            mClient.capture(frame(PICTURE, PERSON), timestamp);
            Bitmap jpeg = decode((byte[]) mClient.await("onProcessCompleted"));
            assertEquals(PICTURE.getWidth(), jpeg.getWidth());
            assertEquals(PICTURE.getHeight(), jpeg.getHeight());
            // At 150,120, inside PERSON, red stays near 220. At 10,10, outside it, red stays near
            // 40. Each check allows 8 for JPEG loss.
            assertEquals(220, Color.red(jpeg.getPixel(150, 120)), 8);
            assertEquals(40, Color.red(jpeg.getPixel(10, 10)), 8);
        }
    }

    @Test
    public void bokehAndBeautyRenderPreviewFramesToTheClientSurface() throws Exception {
        for (int processorId : new int[]{3, 4}) {
            ServiceClient client = new ServiceClient(mClient);
            // Processors 3 and 4 each get a fresh client whose display is a YUV ImageReader of
            // preview size.
            ImageReader display = ImageReader.newInstance(PREVIEW.getWidth(), PREVIEW.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            client.initialize(processorId, true, display.getSurface());
            client.await("onInitialized");

            Image[] shown = new Image[1];
            // Preview frames are fed until the display reader yields an image, which shown keeps
            // for the checks.
            client.feedPreviewUntil(frame(PREVIEW, PALM), () -> (shown[0] = display.acquireLatestImage()) != null);

            assertNotNull(shown[0]);
            Image.Plane luma = shown[0].getPlanes()[0];
            // Luma at row 20, column 20 lies inside PALM and must be 220; at 100,100 it lies
            // outside and must be 40. The row stride is used because a plane's rows can be wider
            // than the image.
            assertEquals(220, luma.getBuffer().get(20 * luma.getRowStride() + 20) & 0xff);
            assertEquals(40, luma.getBuffer().get(100 * luma.getRowStride() + 100) & 0xff);
            shown[0].close();
        }
    }

    @Test
    public void palmEngineReportsTheRectOfAPalmInPreview() throws Exception {
        mClient.initialize(0, true, null);
        mClient.await("onInitialized");
        mClient.service.enableEngine(mBinder, engine(0, 0));

        // Frames are fed until onEngineResult0 is pending. The reported rect must then equal PALM
        // exactly.
        mClient.feedPreviewUntil(frame(PREVIEW, PALM), () -> mClient.pending().contains("onEngineResult0"));

        assertEquals(PALM, mClient.await("onEngineResult0"));
    }

    @Test
    public void segmentationEngineSendsTheMaskOfTheCapturedPicture() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");
        mClient.service.enableEngine(mBinder, engine(1, 1));

        mClient.capture(frame(PICTURE, PERSON), 1000L);

        // The mask has one byte per picture pixel, 800 * 600 = 480000. Index 120 * 800 + 150 lies
        // inside PERSON and must be 255; index 10 * 800 + 10 lies outside and must be 0.
        byte[] mask = (byte[]) mClient.await("onEngineResult1");
        assertEquals(PICTURE.getWidth() * PICTURE.getHeight(), mask.length);
        assertEquals((byte) 255, mask[120 * PICTURE.getWidth() + 150]);
        assertEquals(0, mask[10 * PICTURE.getWidth() + 10]);
        // The capture itself still completes after the mask has been sent.
        mClient.await("onProcessCompleted");
    }

    @Test
    public void beautyParameterKeepsTheCaptureAJpeg() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");

        // Turning beauty_parameter on must still yield a JPEG of picture width.
        mClient.service.setProcessorParameter(mBinder, new ProcessParameters("beauty_parameter", true));
        mClient.capture(frame(PICTURE, PERSON), 1000L);

        assertEquals(PICTURE.getWidth(), decode((byte[]) mClient.await("onProcessCompleted")).getWidth());
    }

    @Test
    public void usageLogIsBroadcastToTheSurveyAgent() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");

        mClient.service.SALogCapture(mBinder, "CaptureCount", 3, "com.example.app");

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must carry the feature name, the package as its extra, and the count.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.sec.android.diagmonagent.intent.USE_APP_FEATURE_SURVEY", intent.getAction());
        assertEquals("com.sec.android.diagmonagent", intent.getPackage());
        assertEquals("CaptureCount", intent.getStringExtra("feature"));
        assertEquals("com.example.app", intent.getStringExtra("extra"));
        // The int 3 passed to the log call arrives as a long extra.
        assertEquals(3L, intent.getLongExtra("value", 0));
    }

    @Test
    public void deinitializeClientDeathAndServiceDestroyEachEndInOnDeinitialized() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");
        mClient.service.deInitialize(mBinder);
        mClient.await("onDeinitialized");
        assertNull(mClient.service.getServicePictureSurface(mBinder));

        ServiceClient dying = new ServiceClient(mClient);
        dying.initialize(0, false, null);
        dying.await("onInitialized");
        // Calling every death recipient registered on the client's binder acts as that client's
        // process dying, which must deinitialize its processor.
        for (IBinder.DeathRecipient recipient : shadowOf((Binder) dying.asBinder()).getDeathRecipients()) {
            recipient.binderDied();
        }
        dying.await("onDeinitialized");

        ServiceClient last = new ServiceClient(mClient);
        last.initialize(0, false, null);
        last.await("onInitialized");
        // Destroying through mClient also ends the processor that last holds on the shared
        // service, so last gets onDeinitialized.
        mClient.destroy();
        last.await("onDeinitialized");
    }

    @Test
    public void aCallInTheWrongStateReachesOnErrorOnce() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");

        // These are two capture results with no prepareCaptureProcess before them. Only one
        // onError, with code 3, arrives, and nothing else stays pending.
        mClient.service.prepareImageCaptureResult(mBinder, 0, result(1000L));
        mClient.service.prepareImageCaptureResult(mBinder, 1, result(2000L));

        assertEquals(3, mClient.await("onError"));
        assertEquals(List.of(), mClient.pending());
    }

    @Test
    public void aCaptureResultWithoutTimestampReachesOnErrorOnce() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");

        // The frame has timestamp 0 and no rectangle. settle gives the service time to reject it
        // before the check.
        mClient.capture(frame(PICTURE, null), 0L);
        mClient.settle();

        assertEquals(3, mClient.await("onError"));
        assertEquals(List.of(), mClient.pending());
    }

    @Test
    public void aFrameWithNoMatchingResultReachesOnErrorOnce() throws Exception {
        mClient.initialize(0, false, null);
        mClient.await("onInitialized");
        Surface surface = mClient.service.getServicePictureSurface(mBinder);
        mClient.service.prepareCaptureProcess(mBinder, result(1000L), 0, false);
        mClient.service.prepareImageCaptureResult(mBinder, 0, result(1000L));

        // The capture was prepared for timestamp 1000, but the frames come at 2000 and 3000.
        // Neither matches a result, and the client gets one onError with code 2.
        for (long timestamp : new long[]{2000L, 3000L}) {
            ShadowFrameImageReader.queueFrame(surface, frame(PICTURE, null),
                    PICTURE.getWidth(), PICTURE.getHeight(), ImageFormat.YUV_420_888, timestamp);
            mClient.settle();
        }

        assertEquals(2, mClient.await("onError"));
        assertEquals(List.of(), mClient.pending());
    }
}
