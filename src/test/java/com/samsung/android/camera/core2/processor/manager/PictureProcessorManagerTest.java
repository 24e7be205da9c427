/*
 * Drives PictureProcessorManager's immediate path end to end. setUp registers a back-facing camera
 * "0" with Robolectric, initializes the manager from getInstance with its capability, and records
 * progress, completion and error callbacks into lists. It then waits until no thread whose name
 * ends in "Initializing Thread" is left. Each test feeds synthetic NV21 frames from
 * ProcessRequest.Sequence objects through process. The assertions follow with no waiting, so they
 * expect every callback to have arrived by the time process returns. tearDown deinitializes the
 * manager so the next test can initialize it again.
 */
package com.samsung.android.camera.core2.processor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Immediate processing. The test device lists mfhdr.arcsoft.v1 at memory level 3
 * (src/test/resources/floating_feature.properties), so the MF HDR chain holds a merging node that
 * the processor initializes when it is created.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureProcessorManagerTest {
    private static final Size FRAME_SIZE = new Size(64, 48);
    /**
     * Goes into the upper 16 bits of DynamicShotInfo's second argument, as in sequence below; the
     * class comment ties this mode to the MF HDR chain.
     */
    private static final int MODE_MF_HDR = 20;
    /**
     * Used by the test that expects this mode to fail only its own sequence.
     */
    private static final int MODE_SUPER_NIGHT = 80;

    /**
     * Shared by every test through getInstance, so setUp and tearDown must pair initialize with
     * deinitialize.
     */
    private final ProcessorManagerInterface mManager = PictureProcessorManager.getInstance();
    private final List<Integer> mProgress = new ArrayList<>();
    /**
     * Each entry is a finished merge, with its sequence id, process count and image.
     */
    private final List<ProcessResult<ImageBuffer>> mCompleted = new ArrayList<>();
    /**
     * Holds the sequence ids reported to onProcessError, in arrival order.
     */
    private final List<Integer> mErrors = new ArrayList<>();
    private CamCapability mCamCapability;

    @Before
    public void setUp() throws Exception {
        // CamCapability reads these characteristics back from the camera manager under id "0":
        // backward compatible and back facing.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        mCamCapability = new CamCapability(cameraManager, "0");

        mManager.initialize(mCamCapability, RuntimeEnvironment.getApplication());
        mManager.setImmediateProcessCallback(new ProcessorManagerInterface.ImmediateProcessCallback() {
            @Override
            public void onProcessCompleted(ProcessResult<ImageBuffer> result) {
                mCompleted.add(result);
            }

            @Override
            public void onProcessError(int sequenceId) {
                mErrors.add(sequenceId);
            }

            @Override
            public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
                mProgress.add(progress);
            }
        });
        // The nodes initialize on their own threads; on a device that ends long before a capture.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("Initializing Thread"))) {
            // Polls every 10 ms with no time limit, so a node that never finishes initializing
            // leaves setUp waiting for good.
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        mManager.deinitialize();
    }

    private static ProcessRequest.Sequence<ImageBuffer> sequence(int count) {
        // No output file is given; the picture count sits in the low 16 bits, so count 3 gives (20
        // << 16) | 3.
        return new ProcessRequest.Sequence<>(ImageFormat.JPEG, FRAME_SIZE, null,
                new DynamicShotInfo(MODE_MF_HDR, (MODE_MF_HDR << 16) | count, 0, 0L), new HashMap<>(), false);
    }

    /** A packed NV21 frame of the given luma, with a capture result as the camera gives one. */
    private ProcessRequest<ImageBuffer> next(ProcessRequest.Sequence<ImageBuffer> sequence, int luma) {
        // The luma plane plus half as many chroma bytes: 64 * 48 = 3072, times 3 / 2 = 4608.
        int size = FRAME_SIZE.getWidth() * FRAME_SIZE.getHeight() * 3 / 2;
        // The luma value is also passed as the frame's timestamp (ImageInfo's third argument), so
        // frames of different luma get different timestamps.
        ImageBuffer frame = ImageBuffer.allocate(size, new ImageInfo(FRAME_SIZE, ImageFormat.YUV_420_888, luma,
                TotalCaptureResultBuilder.newBuilder().build(), new ImageInfo.StrideInfo(FRAME_SIZE)));
        byte[] pixels = new byte[size];
        // The first 3072 bytes are luma; the last 1536 are set to 128, the neutral chroma value.
        Arrays.fill(pixels, 0, size * 2 / 3, (byte) luma);
        Arrays.fill(pixels, size * 2 / 3, size, (byte) 128);
        frame.put(pixels);
        // put left the position at the end; rewinding lets the processor read from byte 0.
        frame.rewind();
        return sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, frame, mCamCapability);
    }

    @Test
    public void mergesAMultiFrameSequenceThroughTheImmediateProcessor() {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(3);
        for (int luma = 40; luma <= 120; luma += 40) {
            mManager.process(next(sequence, luma));
        }

        // One progress call for each frame, as integer percent of the count: 100 * 1 / 3 = 33, 200
        // / 3 = 66, then 100.
        assertEquals(Arrays.asList(33, 66, 100), mProgress);
        assertTrue(mErrors.isEmpty());
        assertEquals(1, mCompleted.size());
        ProcessResult<ImageBuffer> result = mCompleted.get(0);
        assertEquals(sequence.getId(), result.getSequenceId());
        // All three frames went into the single merged result.
        assertEquals(3, result.getCurrentProcessCount());
        assertEquals(FRAME_SIZE, result.getData().getImageInfo().getSize());
    }

    @Test
    public void aSequenceCantStartWhileAnotherOneIsRunning() {
        ProcessRequest.Sequence<ImageBuffer> running = sequence(2);
        ProcessRequest.Sequence<ImageBuffer> newer = sequence(2);
        mManager.process(next(running, 40));
        // newer's first frame arrives while running still expects its second frame.
        mManager.process(next(newer, 80));
        mManager.process(next(running, 120));

        // Only newer is reported as failed; running still completes with its third call.
        assertEquals(Arrays.asList(newer.getId()), mErrors);
        assertEquals(1, mCompleted.size());
        assertEquals(running.getId(), mCompleted.get(0).getSequenceId());
    }

    @Test
    public void aModeWithoutAnImmediateChainFailsOnlyItsOwnSequence() {
        ProcessRequest.Sequence<ImageBuffer> superNight = new ProcessRequest.Sequence<>(ImageFormat.JPEG, FRAME_SIZE,
                null, new DynamicShotInfo(MODE_SUPER_NIGHT, (MODE_SUPER_NIGHT << 16) | 1, 0, 0L), new HashMap<>(), false);
        ProcessRequest.Sequence<ImageBuffer> hdr = sequence(2);
        // The super night sequence is processed first and fails on its own.
        mManager.process(next(superNight, 40));
        mManager.process(next(hdr, 40));
        mManager.process(next(hdr, 80));

        // The super night failure does not hold back hdr, which completes afterwards.
        assertEquals(Arrays.asList(superNight.getId()), mErrors);
        assertEquals(1, mCompleted.size());
        assertEquals(hdr.getId(), mCompleted.get(0).getSequenceId());
    }

    @Test
    public void anErrorRequestIsDroppedWhenTheModeCantMergeAnIncompleteSet() {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(3);
        mManager.process(next(sequence, 40));
        // The error request arrives with two of the three frames missing.
        mManager.process(sequence.errorRequest("capture failed"));

        // Only the first frame's progress is reported; the error request produces neither an error
        // callback nor a result.
        assertEquals(Arrays.asList(33), mProgress);
        assertTrue(mErrors.isEmpty());
        assertTrue(mCompleted.isEmpty());
    }
}
