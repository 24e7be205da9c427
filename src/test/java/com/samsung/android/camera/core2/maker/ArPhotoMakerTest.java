/*
 * Connects AR makers through MakerHarness to a back camera with a 320x240 preview and an 800x600
 * picture. Each test starts the repeating preview and waits on latches that the maker's callbacks
 * count down on the harness handler. A shared helper checks preview frames and software face
 * detection for ArPhoto and ArCorePlus. Separate tests check ArPhoto's palm detection, and check
 * that ArCoreBasic's preview request is applied and its AE results arrive. Passing a SharedCamera
 * makes the harness open the device for sharing with ARCore; passing null opens a camera of its
 * own.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The preview-only AR modes: ArPhoto on a camera of its own, ArCoreBasic and ArCorePlus on a
 * camera shared with ARCore.
 */
@RunWith(RobolectricTestRunner.class)
public class ArPhotoMakerTest {
    private static final Size PREVIEW = new Size(320, 240);
    private static final Size PICTURE = new Size(800, 600);

    /**
     * Runs the maker's beauty preview with software face detection on, or turned on and off again;
     * ten preview frames of the preview size must reach the app, and the faces the beauty node
     * finds in the frames (the node-jni stand-in's bright region) must lie in the frame, or, off,
     * none be reported.
     */
    private static void assertPreviewReachesAppAndBeautyNode(Class makerClass, SharedCamera sharedCamera,
            boolean faceDetection) throws Exception {
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(PREVIEW, PICTURE), sharedCamera);
        MakerInterface maker = harness.connect(makerClass, MakerHarness.configuration(PREVIEW, PICTURE));
        // Ten frames must arrive within the wait. compareAndSet keeps only the first frame's size,
        // and later frames just count down.
        CountDownLatch framed = new CountDownLatch(10);
        AtomicReference<Size> frameSize = new AtomicReference<>();
        CountDownLatch detected = new CountDownLatch(1);
        AtomicReference<Face[]> faces = new AtomicReference<>();
        maker.setMainPreviewCallback((buffer, info, device) -> {
            frameSize.compareAndSet(null, info.getSize());
            framed.countDown();
        }, harness.handler);
        maker.setSwFaceDetectionEventCallback((found, device) -> {
            // Only the first face array reported is kept. With detection off, nothing may ever set
            // it.
            faces.compareAndSet(null, found);
            detected.countDown();
        }, harness.handler);
        maker.setPrivateSetting(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, 5);
        // Detection is first switched on and then set to the test's value. So with false, the test
        // covers turning detection off after it was on.
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, true);
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, faceDetection);
        // All callbacks and settings are in place before the preview starts, so the first frames
        // already reach them.
        maker.startPreviewRepeating();

        assertTrue(framed.await(5, TimeUnit.SECONDS));
        assertEquals(PREVIEW, frameSize.get());
        // With detection off, no faces must have been reported by the time ten frames have
        // arrived. The harness is closed before the early return.
        if (!faceDetection) {
            assertNull(faces.get());
            harness.close();
            return;
        }
        assertTrue(detected.await(5, TimeUnit.SECONDS));
        assertEquals(1, faces.get().length);
        // The single face's bounds must fit inside the frame, from 0,0 to 320,240.
        assertTrue(new Rect(0, 0, PREVIEW.getWidth(), PREVIEW.getHeight()).contains(faces.get()[0].getBounds()));
        harness.close();
    }

    @Test
    public void arPhotoPreviewReachesTheAppAndTheBeautyNodesFaceDetection() throws Exception {
        assertPreviewReachesAppAndBeautyNode(MakerFactory.MAKER_AR_PHOTO, null, true);
    }

    @Test
    public void arPhotoWithFaceDetectionOffReportsNoFaces() throws Exception {
        assertPreviewReachesAppAndBeautyNode(MakerFactory.MAKER_AR_PHOTO, null, false);
    }

    @Test
    public void arCorePlusPreviewReachesTheAppAndTheBeautyNodesFaceDetection() throws Exception {
        // ArCorePlus gets a new SharedCamera, so its device is opened for sharing, unlike
        // ArPhoto's.
        assertPreviewReachesAppAndBeautyNode(MakerFactory.MAKER_ARCORE_PLUS_PHOTO, new SharedCamera(), true);
    }

    /**
     * ArPhoto's advertised palm detection: turned on, the palms its engine finds in the preview
     * frames (each frame's bright region) reach the app.
     */
    @Test
    public void arPhotoReportsPalmsInPreviewWhenPalmDetectionIsOn() throws Exception {
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(PREVIEW, PICTURE));
        MakerInterface maker = harness.connect(MakerFactory.MAKER_AR_PHOTO, MakerHarness.configuration(PREVIEW, PICTURE));
        CountDownLatch palmed = new CountDownLatch(1);
        AtomicReference<Rect> palm = new AtomicReference<>();
        maker.setPalmDetectionEventCallback((timestamp, rect, device) -> {
            // Only the first palm rect is kept, and it must lie within the 320x240 preview frame.
            palm.compareAndSet(null, rect);
            palmed.countDown();
        }, harness.handler);
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_PALM_DETECTION, true);
        maker.startPreviewRepeating();

        assertTrue(palmed.await(5, TimeUnit.SECONDS));
        assertTrue(new Rect(0, 0, PREVIEW.getWidth(), PREVIEW.getHeight()).contains(palm.get()));
        harness.close();
    }

    /**
     * ArCoreBasic streams to ARCore's surface only: its preview request is applied and the
     * results of those frames reach the app.
     */
    @Test
    public void arCoreBasicPreviewIsAppliedAndItsFrameResultsReachTheApp() throws Exception {
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(PREVIEW, PICTURE), new SharedCamera());
        MakerInterface maker = harness.connect(MakerFactory.MAKER_ARCORE_BASIC_PHOTO,
                MakerHarness.configuration(PREVIEW, PICTURE));
        CountDownLatch applied = new CountDownLatch(1);
        AtomicReference<Integer> appliedSequenceId = new AtomicReference<>();
        CountDownLatch frameResult = new CountDownLatch(1);
        AtomicReference<MakerInterface.AeInfoCallback.AeInfo> aeInfo = new AtomicReference<>();
        // Only onPreviewRequestApplied records anything; the removed and error callbacks are left
        // empty.
        maker.setPreviewStateCallback(new MakerInterface.PreviewStateCallback() {
            public void onPreviewRequestApplied(int sequenceId, CamDevice camDevice) {
                appliedSequenceId.set(sequenceId);
                applied.countDown();
            }

            public void onPreviewRequestRemoved(int sequenceId, CamDevice camDevice) {
            }

            public void onPreviewRequestError(int sequenceId, CamDevice camDevice) {
            }
        }, harness.handler);
        maker.setAeInfoCallback((timestamp, info, camDevice) -> {
            aeInfo.compareAndSet(null, info);
            frameResult.countDown();
        }, harness.handler);
        // The sequence id returned here must match the one later reported to
        // onPreviewRequestApplied.
        int sequenceId = maker.startPreviewRepeating();

        assertTrue(applied.await(5, TimeUnit.SECONDS));
        assertEquals(sequenceId, (int) appliedSequenceId.get());
        assertTrue(frameResult.await(5, TimeUnit.SECONDS));
        // The first AE info delivered must report the converged AE state.
        assertEquals(CaptureResult.CONTROL_AE_STATE_CONVERGED, (int) aeInfo.get().getAeState());
        harness.close();
    }
}
