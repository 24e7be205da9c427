/*
 * Records with each video maker on a back camera built by MakerHarness, and checks the preview and
 * record state sequence and, for some makers, detection events, burst pictures or snapshots taken
 * while recording. Each test keeps its harness and Recorder in the two fields, and tearDown closes
 * the harness. The Recorder supplies the DeviceConfiguration, serves as both state callbacks and
 * keeps the state strings in arrival order, while its frames latch counts recorder frames. The
 * helpers run in a fixed order: connect sets the callbacks and the AE target rate, startPreview
 * waits for the preview, stopRecording waits for recorder frames, and backToPreview checks the
 * whole state list since the first preview.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.net.Uri;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each video maker records on the camera stand-in. Recording is on when frames reach the
 * recorder surface of the DeviceConfiguration, and starting preview again ends it: the preview
 * and record state callbacks come in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMakersTest {
    /**
     * PREVIEW and PICTURE go both to backCamera and to the configuration, so the sizes the camera
     * lists and the sizes asked for are the same.
     */
    private static final Size PREVIEW = new Size(320, 240);
    private static final Size PICTURE = new Size(800, 600);
    /**
     * Differs from PICTURE, so the decoded size of a snapshot shows which stream it came from.
     */
    private static final Size SMALL_PICTURE = new Size(640, 360);
    /**
     * Used as the recorder size and in every video configuration that camera() lists, so both
     * agree.
     */
    private static final Size VIDEO = new Size(640, 480);

    private MakerHarness mHarness;
    private MakerHarness.Recorder mRecorder;

    @After
    public void tearDown() {
        // A test can fail before it creates a harness, and close is then skipped.
        if (mHarness != null) mHarness.close();
    }

    /**
     * These tests only call record with their maker class at 30 fps; each passes if recorder
     * frames arrive and backToPreview finds the expected state sequence.
     */
    @Test
    public void videoRecords() throws Exception {
        record(MakerFactory.MAKER_VIDEO, 30);
    }

    @Test
    public void beautyVideoRecords() throws Exception {
        record(MakerFactory.MAKER_BEAUTY_VIDEO, 30);
    }

    @Test
    public void proVideoRecords() throws Exception {
        record(MakerFactory.MAKER_PRO_VIDEO, 30);
    }

    @Test
    public void bokehVideoRecords() throws Exception {
        record(MakerFactory.MAKER_BOKEH_VIDEO, 30);
    }

    @Test
    public void hyperMotionRecords() throws Exception {
        record(MakerFactory.MAKER_HYPERMOTION_VIDEO, 30);
    }

    @Test
    public void superSlowMotionRecords() throws Exception {
        record(MakerFactory.MAKER_SUPER_SLOW_MOTION_VIDEO, 30);
    }

    @Test
    public void multiViewRecords() throws Exception {
        record(MakerFactory.MAKER_MULTI_VIEW_VIDEO, 30);
    }

    /**
     * With event detection on, the preview callback frames taken while recording go through the
     * event detection node; the result asked for reports the motion found in them.
     */
    @Test
    public void slowMotionEventDetectionReportsTheMotionWhileRecording() throws Exception {
        // The camera lists 640x480 at 120 fps, and connect is given the same 120 as the AE target
        // range.
        mHarness = new MakerHarness(camera(120));
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        MakerInterface maker = connect(MakerFactory.MAKER_SLOW_MOTION_VIDEO, mRecorder.configuration(PREVIEW, PICTURE), 120);
        AtomicReference<SlowMotionEvent[]> events = new AtomicReference<>();
        CountDownLatch detected = new CountDownLatch(1);
        // The callback runs on the harness handler, so the events go through an AtomicReference
        // and the latch lets the test thread read them after the callback.
        maker.setSlowMotionEventDetectionEventCallback((event, camDevice) -> {
            events.set(event);
            detected.countDown();
        }, mHarness.handler);
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT, true);
        int preview = startPreview(maker);
        // Replaces the Recorder's latch, so recording runs for at least 12 recorder frames before
        // the result is asked for.
        mRecorder.frames = new CountDownLatch(12);
        int record = maker.startRecordRepeating();
        assertTrue(mRecorder.frames.await(5, TimeUnit.SECONDS));
        // Only this command asks for the result; without it the callback is not expected and the
        // await below times out.
        maker.setPrivateCommand(MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT);

        assertTrue(detected.await(5, TimeUnit.SECONDS));
        // One event is expected, and its start must be positive and come before its end.
        assertEquals(1, events.get().length);
        assertTrue(events.get()[0].startMillisecond > 0);
        assertTrue(events.get()[0].endMillisecond > events.get()[0].startMillisecond);
        // The frames latch is already at zero, so stopRecording goes straight to backToPreview.
        stopRecording(maker, preview, record);
    }

    /**
     * Palm detection off, the recording camera reports no palm; on, the palm node takes the
     * preview frames as time passes and its engine's palms (each frame's bright region) reach the
     * callback.
     */
    @Test
    public void videoPalmDetectionReportsPalmsOnlyWhenOn() throws Exception {
        CameraCharacteristics characteristics = camera(30);
        // A camera that gives video modes preview callback frames (feature 21).
        shadowOf(characteristics).set(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES, new int[]{21});
        mHarness = new MakerHarness(characteristics);
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        MakerInterface maker = connect(MakerFactory.MAKER_VIDEO, mRecorder.configuration(PREVIEW, PICTURE), 30);
        BlockingQueue<Rect> palms = new LinkedBlockingQueue<>();
        maker.setPalmDetectionEventCallback((timestamp, rect, camDevice) -> palms.add(rect), mHarness.handler);
        startPreview(maker);
        mRecorder.frames = new CountDownLatch(10);
        maker.startRecordRepeating();
        assertTrue(mRecorder.frames.await(5, TimeUnit.SECONDS));
        // After 10 recorder frames with palm detection off, the callback has received nothing.
        assertTrue(palms.isEmpty());

        // Detection is turned on while recording continues; preview and record are not restarted,
        // and each of the three palms must come within 5 seconds. The recording is left running
        // and ends when tearDown closes the harness.
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_PALM_DETECTION, true);
        for (int i = 0; i < 3; i++) {
            assertNotNull(palms.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void frcSlowMotionRecordsInAHighSpeedSession() throws Exception {
        record(MakerFactory.MAKER_FRC_SUPER_SLOW_MOTION_VIDEO, 240);
    }

    @Test
    public void proSlowMotionRecordsInAHighSpeedSession() throws Exception {
        record(MakerFactory.MAKER_PRO_SLOW_MOTION_VIDEO, 120);
    }

    /**
     * An 8K recorder surface is preallocated when the camera asks for it (feature 42): recording
     * started right after connecting waits for the preallocation, not for its 5 second timeout.
     * The recorder is opaque here, as an encoder's Surface is, so the stand-in makes no 8K frames.
     */
    @Test
    public void video8kRecordingWaitsOnlyForThePreallocation() throws Exception {
        Size video = new Size(7680, 4320);
        CameraCharacteristics characteristics = MakerHarness.backCamera(PREVIEW, PICTURE);
        // The 8K size is listed at 30 fps, which connect also sets as the AE target range.
        shadowOf(characteristics).set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{video.getWidth(), video.getHeight(), 30, 30, 0, 0});
        shadowOf(characteristics).set(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES, new int[]{42});
        mHarness = new MakerHarness(characteristics);
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        DeviceConfiguration configuration = mRecorder.configuration(PREVIEW, PICTURE);
        ImageReader encoder = ImageReader.newInstance(video.getWidth(), video.getHeight(), ImageFormat.PRIVATE, 2);
        // This replaces the Recorder's own surface, so the Recorder's frames latch never counts
        // down, and the test uses backToPreview rather than stopRecording.
        configuration.setRecorderSurface(encoder.getSurface());
        MakerInterface maker = connect(MakerFactory.MAKER_VIDEO, configuration, 30);
        // The clock starts before both starts, so the 4 second bound below covers preview and
        // record together, under the 5 second timeout.
        long start = System.nanoTime();
        int preview = maker.startPreviewRepeating();
        int record = maker.startRecordRepeating();

        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
        // The record state still arrives even though frames do not reach the Recorder.
        assertTrue(mRecorder.await("record applied " + record));
        backToPreview(maker, preview, record);
    }

    /**
     * The second and third pictures are JPEG too; a snapshot while recording comes from the third
     * stream, whose physical id is the running camera's.
     */
    @Test
    public void quickTakeSnapshotWhileRecordingComesFromTheThirdJpegStream() throws Exception {
        CameraCharacteristics characteristics = camera(30);
        shadowOf(characteristics).set(SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS,
                new int[]{0x21, PICTURE.getWidth(), PICTURE.getHeight(), 0,
                        0x21, SMALL_PICTURE.getWidth(), SMALL_PICTURE.getHeight(), 0});
        mHarness = new MakerHarness(characteristics);
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        DeviceConfiguration configuration = mRecorder.configuration(PREVIEW, PICTURE);
        // The second picture is at PICTURE size with physical id "2"; the third is at
        // SMALL_PICTURE with physical id "0".
        configuration.setSecondPicCbImgSizeConfig(new PicCbImgSizeConfig(PICTURE, "2"));
        configuration.setThirdPicCbImgSizeConfig(new PicCbImgSizeConfig(SMALL_PICTURE, "0"));
        MakerInterface maker = connect(MakerFactory.MAKER_QUICK_TAKE_VIDEO, configuration, 30);
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, mHarness.handler);
        int preview = startPreview(maker);
        int record = maker.startRecordRepeating();
        // takePicture is called while recording, with no wait after startRecordRepeating.
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        Bitmap decoded = BitmapFactory.decodeByteArray(pictures.bytes, 0, pictures.bytes.length);
        assertNotNull(decoded);
        // A 640x360 result rather than 800x600 shows that the snapshot came from the third stream.
        assertEquals(SMALL_PICTURE, new Size(decoded.getWidth(), decoded.getHeight()));
        stopRecording(maker, preview, record);
    }

    /**
     * ST video records as the others do, and startBurstPicRecordRepeating records while YUV
     * pictures come at the asked rate (10 of the 30 fps), until stopBurstPicRecordRepeating
     * returns to preview.
     */
    @Test
    public void stVideoRecordsAndRecordsWithBurstPictures() throws Exception {
        mHarness = new MakerHarness(camera(30));
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        MakerInterface maker = connect(MakerFactory.MAKER_ST_VIDEO, mRecorder.configuration(PREVIEW, PICTURE), 30);
        int preview = startPreview(maker);
        int record = maker.startRecordRepeating();
        // This is the plain record sequence; back is the id of the preview that ends it, and the
        // burst below starts from that preview.
        int back = stopRecording(maker, preview, record);

        // The callbacks add entries on the harness handler while the test thread reads them, so
        // the list is synchronized.
        List<String> pictures = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch twoPictures = new CountDownLatch(2);
        maker.setSTPictureCallback(new STPictures() {
            public void onShutter(Long timestamp, CamDevice camDevice) {
                pictures.add("shutter");
            }

            public void onUnProcessedPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
                pictures.add(String.format("%d %s", dataInfo.getImageFormat(), dataInfo.getSize()));
                twoPictures.countDown();
            }
        }, mHarness.handler);
        // The states are cleared so the expected list covers only the burst, and 3 recorder frames
        // are required before it stops.
        mRecorder.states.clear();
        mRecorder.frames = new CountDownLatch(3);
        int burst = maker.startBurstPicRecordRepeating(new DynamicShotInfo(0, 0, 0, 0), 10, 0);
        assertTrue(twoPictures.await(5, TimeUnit.SECONDS));
        assertTrue(mRecorder.frames.await(5, TimeUnit.SECONDS));
        int last = maker.stopBurstPicRecordRepeating();
        assertTrue(mRecorder.await("preview applied " + last));
        // The list opens with the removal of preview back, as its applied state was cleared; the
        // burst's record id is applied and removed, and the preview that
        // stopBurstPicRecordRepeating returns is applied.
        assertEquals(List.of("preview removed " + back, "record applied " + burst, "record removed " + burst,
                "preview applied " + last), mRecorder.states);
        // Each picture entry is the YUV_420_888 format number followed by the 800x600 size, as
        // formatted in onUnProcessedPictureTaken.
        String picture = String.format("%d %s", ImageFormat.YUV_420_888, PICTURE);
        // Only the first three entries are checked, since more pictures may arrive before the
        // burst stops.
        assertEquals(List.of("shutter", picture, picture), pictures.subList(0, 3));
    }

    /**
     * The common test body: connect, preview, record, then stop once frames reach the recorder.
     */
    private void record(Class makerClass, int fps) throws Exception {
        mHarness = new MakerHarness(camera(fps));
        mRecorder = new MakerHarness.Recorder(VIDEO, mHarness.handler);
        MakerInterface maker = connect(makerClass, mRecorder.configuration(PREVIEW, PICTURE), fps);
        int preview = startPreview(maker);
        stopRecording(maker, preview, maker.startRecordRepeating());
    }

    /**
     * A back camera with a video configuration of the video size at the given frame rate.
     */
    private static CameraCharacteristics camera(int fps) {
        CameraCharacteristics characteristics = MakerHarness.backCamera(PREVIEW, PICTURE);
        // Width, height and fps twice, followed by two zeros, as the array is read for the video
        // configuration.
        shadowOf(characteristics).set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{VIDEO.getWidth(), VIDEO.getHeight(), fps, fps, 0, 0});
        return characteristics;
    }

    /**
     * One Recorder serves as both state callbacks, so preview and record states land in a single
     * list in the order they arrive, which is what backToPreview compares.
     */
    private MakerInterface connect(Class makerClass, DeviceConfiguration configuration, int fps) throws Exception {
        MakerInterface maker = mHarness.connect(makerClass, configuration);
        maker.setRecordStateCallback(mRecorder, mHarness.handler);
        maker.setPreviewStateCallback(mRecorder, mHarness.handler);
        maker.setPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
        return maker;
    }

    private int startPreview(MakerInterface maker) throws Exception {
        int preview = maker.startPreviewRepeating();
        // Waits until the preview is applied, so record states never come before it in the list.
        assertTrue(mRecorder.await("preview applied " + preview));
        return preview;
    }

    /**
     * Waits for frames at the recorder and returns to preview.
     */
    private int stopRecording(MakerInterface maker, int preview, int record) throws Exception {
        // Waits on whatever latch mRecorder.frames holds at that point, either the Recorder's own
        // or one a test has set.
        assertTrue(mRecorder.frames.await(5, TimeUnit.SECONDS));
        return backToPreview(maker, preview, record);
    }

    /**
     * Starts preview again and checks the states that came since the first preview.
     */
    private int backToPreview(MakerInterface maker, int preview, int record) throws Exception {
        // The new preview replaces the recording, so this call both ends recording and yields the
        // last expected state.
        int back = maker.startPreviewRepeating();
        assertTrue(mRecorder.await("preview applied " + back));
        // The list must hold everything since the first startPreview, so states must not be
        // cleared before calling this.
        assertEquals(List.of("preview applied " + preview, "preview removed " + preview, "record applied " + record,
                "record removed " + record, "preview applied " + back), mRecorder.states);
        return back;
    }

    /**
     * Empty bodies for the callbacks the tests ignore; being abstract, it leaves onShutter and
     * onUnProcessedPictureTaken to each anonymous subclass.
     */
    private abstract static class STPictures implements MakerInterface.STPictureCallback {
        public void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
        }

        public void onPictureTakeCompleted(Uri uri, File resultFile, Integer imageId, CamDevice camDevice) {
        }

        public void onPictureTakeCanceled(CamDevice camDevice) {
        }

        public void onPictureSequenceCompleted(int result, CamDevice camDevice) {
        }

        public void onError(int error, CamDevice camDevice) {
        }
    }
}
