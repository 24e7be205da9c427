package com.samsung.android.camera.core2.processor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureProcessorManagerTest {
    private static final Size FRAME_SIZE = new Size(64, 48);

    private final ProcessorManagerInterface mManager = PictureProcessorManager.getInstance();
    private final List<Integer> mProgress = new ArrayList<>();
    private final List<ProcessResult<ImageBuffer>> mCompleted = new ArrayList<>();
    private final List<Integer> mErrors = new ArrayList<>();
    private CamCapability mCamCapability;

    @Before
    public void setUp() throws Exception {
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
    }

    @After
    public void tearDown() {
        mManager.deinitialize();
    }

    /** A sequence of the given dynamic shot mode and picture count, as a capture would start it. */
    private static ProcessRequest.Sequence<ImageBuffer> sequence(int mode, int count) {
        return new ProcessRequest.Sequence<>(ImageFormat.JPEG, FRAME_SIZE, null,
                new DynamicShotInfo(mode, (mode << 16) | count, 0, 0L), new HashMap<>(), false);
    }

    /** A packed NV21 frame whose luma is the given level. */
    private static ImageBuffer frame(int luma, long timestamp) {
        int size = FRAME_SIZE.getWidth() * FRAME_SIZE.getHeight() * 3 / 2;
        ImageBuffer buffer = ImageBuffer.allocate(size, new ImageInfo(FRAME_SIZE, ImageFormat.YUV_420_888,
                timestamp, null, new ImageInfo.StrideInfo(FRAME_SIZE)));
        byte[] pixels = new byte[size];
        Arrays.fill(pixels, 0, size * 2 / 3, (byte) luma);
        Arrays.fill(pixels, size * 2 / 3, size, (byte) 128);
        buffer.put(pixels);
        buffer.rewind();
        return buffer;
    }

    @Test
    public void mergesAMultiFrameSequenceThroughTheImmediateProcessor() {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(20, 3);
        for (int i = 1; i <= 3; i++) {
            mManager.process(sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, frame(40 * i, i), mCamCapability));
        }

        assertEquals(Arrays.asList(33, 66, 100), mProgress);
        assertTrue(mErrors.isEmpty());
        ProcessResult<ImageBuffer> result = mCompleted.get(mCompleted.size() - 1);
        assertEquals(sequence.getId(), result.getSequenceId());
        assertEquals(3, result.getCurrentProcessCount());
        assertNotNull(result.getData());
    }
}
