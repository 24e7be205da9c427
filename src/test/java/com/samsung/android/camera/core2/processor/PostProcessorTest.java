/*
 * Feeds post-process requests to the PictureProcessorManager singleton and checks what they leave
 * behind: files under DCIM/Camera, MediaStore and core2 rows, the completion broadcast and the
 * service's foreground notification. setUp builds a fake back camera, reports ample memory and
 * binds PostProcessService the way the system would. It also registers a callback that records
 * intermediate events in mEvents and each sequence's end in mEnds. Processing finishes on the
 * processor's own thread, so the tests block on mEnds with timeouts rather than asserting right
 * after process. tearDown unbinds and waits for the processor's release so that one test's
 * processor cannot affect the next.
 */
package com.samsung.android.camera.core2.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.shadows.DeviceMediaProvider;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Post processing from its real entry, MakerInterface.bindMakerService, given post process
 * sequences as DualBokehPhotoMaker makes them: single mode with dual bokeh, two uncompressed frames,
 * the first with the compressed picture, which is the draft. PostProcessService is bound as the
 * system binds it, and the device's media provider takes the MediaStore rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PostProcessorTest {
    /**
     * The frame size used by every frame and draft, chosen small: its NV21 buffer is 64*48*3/2 =
     * 4608 bytes.
     */
    private static final Size FRAME_SIZE = new Size(64, 48);
    private static final int DS_EXTRA_INFO_DUAL_BOKEH = 0x10000;
    private static final int MODE_MF_HDR = 20;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton that outlives each test, which is why tearDown deinitializes it.
     */
    private final ProcessorManagerInterface mManager = PictureProcessorManager.getInstance();
    private final File mCameraDirectory = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    /**
     * Callbacks arrive on both the caller's thread and the processor's thread, so the list must
     * accept concurrent adds.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /** The end of each sequence: "completed <id>" or "error <id>". */
    private final BlockingQueue<String> mEnds = new LinkedBlockingQueue<>();
    /** The progress notification and the foreground state when a sequence completes. */
    private volatile Notification mNotificationAtCompletion;
    /**
     * Written on the callback's thread and read on the test thread after mEnds hands over the end,
     * hence volatile.
     */
    private volatile boolean mForegroundAtCompletion;
    private PostProcessService mService;
    private CamCapability mCamCapability;

    @Before
    public void setUp() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        CameraManager cameraManager = mApp.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        mCamCapability = new CamCapability(cameraManager, "0");
        // A device with memory to spare, so requests are kept in the buffer pool.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB of available memory, well above what these 4608-byte frames need.
        memoryInfo.availMem = 2L << 30;
        shadowOf(mApp.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);

        mService = Robolectric.setupService(PostProcessService.class);
        // Makes bindService for the service's component deliver this service's binder, so
        // MakerInterface reaches the instance the test inspects.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PostProcessService.class),
                mService.onBind(null));
        // Registers the media provider under the "media" authority, so MediaStore inserts and
        // queries land in it.
        Robolectric.setupContentProvider(DeviceMediaProvider.class, "media");
        mCameraDirectory.mkdirs();

        mManager.setPostProcessCallback(new ProcessorManagerInterface.PostProcessCallback() {
            public void onRequestCollectionCompleted(int sequenceId) {
                mEvents.add("collected " + sequenceId);
            }

            public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
                mEvents.add("progress " + progress);
            }

            public void onProcessCompleted(ProcessResult<ImageBuffer> result, File savePath) {
                // The notification is read inside the completion callback because assertIdle later
                // expects the notification to be removed once the service leaves the foreground.
                mNotificationAtCompletion = shadowOf(mApp.getSystemService(NotificationManager.class))
                        .getNotification(PostProcessNotification.NOTIFICATION_ID);
                // isForegroundStopped is false while the service still holds its foreground
                // notification, so true here means it was still in the foreground at completion.
                mForegroundAtCompletion = !shadowOf(mService).isForegroundStopped();
                mEvents.add("completed " + savePath.getName());
                // This is the signal each test waits for; the sequence id distinguishes sequences
                // when more than one runs.
                mEnds.add("completed " + result.getSequenceId());
            }

            public void onProcessError(int sequenceId) {
                mEnds.add("error " + sequenceId);
            }

            public void onDraftPictureSaved(int sequenceId, Uri uri, File savePath) {
                mEvents.add("draft " + uri);
            }
        });
        MakerInterface.bindMakerService(mApp);
        // Delivers the service connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws InterruptedException {
        MakerInterface.unbindMakerService();
        mManager.deinitialize();
        // The processor is released on its own thread once idle; a release left running would
        // unbind in the next test.
        for (int i = 0; i < 250 && !shadowOf(mApp).getBoundServiceConnections().isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    private ProcessRequest.Sequence<ImageBuffer> sequence(int resultFormat, String fileName) {
        // Every sequence built here carries the dual bokeh extra info and an empty map; the file
        // sits in DCIM/Camera under the given name.
        return new ProcessRequest.Sequence<>(resultFormat, FRAME_SIZE, new File(mCameraDirectory, fileName),
                new DynamicShotInfo(0, 0, DS_EXTRA_INFO_DUAL_BOKEH, 0L), new HashMap<>(), false);
    }

    /** A packed NV21 frame of one luma, with its capture result. */
    private ProcessRequest<ImageBuffer> frame(ProcessRequest.Sequence<ImageBuffer> sequence, int luma) {
        return frame(sequence, luma, new Size(160, 120));
    }

    /** As frame, with the thumbnail size the capture result asks for, or none if null. */
    private ProcessRequest<ImageBuffer> frame(ProcessRequest.Sequence<ImageBuffer> sequence, int luma,
            Size thumbnailSize) {
        // For 64x48 this gives 4608 bytes. The first two thirds (3072 = 64*48) are luma and the
        // rest is chroma.
        int size = FRAME_SIZE.getWidth() * FRAME_SIZE.getHeight() * 3 / 2;
        byte[] pixels = new byte[size];
        Arrays.fill(pixels, 0, size * 2 / 3, (byte) luma);
        // Neutral chroma, so each frame is a flat grey whose level is the luma argument; firstByte
        // later reads that level back.
        Arrays.fill(pixels, size * 2 / 3, size, (byte) 128);
        // The frame is passed with format YUV_420_888, even though its bytes are laid out as NV21.
        return sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE,
                picture(pixels, ImageFormat.YUV_420_888, thumbnailSize), mCamCapability);
    }

    private ProcessRequest<ImageBuffer> draft(ProcessRequest.Sequence<ImageBuffer> sequence) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A freshly created ARGB_8888 bitmap is all zeros; it is compressed at quality 90 only to
        // give the draft request a valid JPEG of the frame size.
        Bitmap.createBitmap(FRAME_SIZE.getWidth(), FRAME_SIZE.getHeight(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return sequence.nextRequest(ProcessRequest.Usage.DRAFT_IMAGE,
                picture(jpeg.toByteArray(), ImageFormat.JPEG), mCamCapability);
    }

    private static ImageBuffer picture(byte[] data, int format) {
        return picture(data, format, new Size(160, 120));
    }

    private static ImageBuffer picture(byte[] data, int format, Size thumbnailSize) {
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, 1000L)
                .set(CaptureResult.JPEG_ORIENTATION, 90);
        // Leaving the key out, rather than setting null, is how the no-thumbnail test gets a
        // capture result without a thumbnail size.
        if (thumbnailSize != null) {
            builder.set(CaptureResult.JPEG_THUMBNAIL_SIZE, thumbnailSize);
        }
        TotalCaptureResult captureResult = builder.build();
        // The timestamp 1000 matches SENSOR_TIMESTAMP above and the timestamp passed to
        // prepareMotionPhotoPPP in the motion photo tests.
        ImageBuffer picture = ImageBuffer.allocate(data.length, new ImageInfo(FRAME_SIZE, format, 1000L,
                captureResult, new ImageInfo.StrideInfo(FRAME_SIZE)));
        picture.put(data);
        picture.rewind();
        return picture;
    }

    private ContentValues row(Uri uri, String... columns) {
        // Every column is read as a string, so numeric columns such as _size or orientation
        // compare against string values. The assertion fails if the query finds no row.
        try (Cursor cursor = mApp.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                values.put(columns[i], cursor.getString(i));
            }
            return values;
        }
    }

    private Intent completionBroadcast() {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The shadow application is fresh in each test, so exactly one broadcast means only the
        // completion was sent.
        assertEquals(1, broadcasts.size());
        assertEquals("android.intent.action.POSTPROCESS_COMPLETE", broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    @Test
    public void aPostProcessSequenceEndsInItsFileRowsBroadcastAndNotification() throws Exception {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(ImageFormat.JPEG, "post.jpg");
        // Frame, draft, frame: the draft is the compressed picture and may arrive between the two
        // uncompressed frames.
        mManager.process(frame(sequence, 60));
        mManager.process(draft(sequence));
        mManager.process(frame(sequence, 120));
        // poll returns null after 10 s, so a sequence that never ends fails here instead of
        // hanging.
        assertEquals("completed " + sequence.getId(), mEnds.poll(10, TimeUnit.SECONDS));

        File file = new File(mCameraDirectory, "post.jpg");
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        assertEquals(FRAME_SIZE, new Size(picture.getWidth(), picture.getHeight()));
        // The draft is saved on the caller's thread, the frames on the processor's; the final
        // picture takes over the draft's rows.
        Uri mediaUri = Uri.parse("content://media/external_primary/images/media/1");
        // Compared as sets because the draft and frame events come from different threads in no
        // fixed order. Two frames give progress 50 and then 100.
        assertEquals(new HashSet<>(Arrays.asList("draft " + mediaUri, "collected " + sequence.getId(),
                "progress 50", "progress 100", "completed post.jpg")), new HashSet<>(mEvents));

        Intent broadcast = completionBroadcast();
        assertEquals(mediaUri, broadcast.getParcelableExtra("uri", Uri.class));
        assertEquals(1L, broadcast.getLongExtra("fileId", 0));
        assertEquals(file.getPath(), broadcast.getStringExtra("filePath"));
        assertEquals(file.length(), broadcast.getLongExtra("fileSize", 0));
        assertEquals("image/jpeg", broadcast.getStringExtra("mimeType"));
        assertEquals(64, broadcast.getIntExtra("width", 0));
        assertEquals(48, broadcast.getIntExtra("height", 0));
        // The core2 row is found through the id the broadcast carries, so the broadcast and the
        // core2 table must agree.
        Uri core2Uri = Uri.withAppendedPath(DatabaseHelper.CORE2_FILES_TABLE_URI,
                String.valueOf(broadcast.getLongExtra("core2Id", 0)));

        String[] columns = {"_data", "_size", "mime_type", "is_drm", "orientation"};
        ContentValues expected = new ContentValues();
        expected.put("_data", file.getPath());
        expected.put("_size", String.valueOf(file.length()));
        expected.put("mime_type", "image/jpeg");
        expected.put("is_drm", "0");
        // The 90 comes from the JPEG_ORIENTATION set on every capture result.
        expected.put("orientation", "90");
        assertEquals(expected, row(mediaUri, columns));
        assertEquals(expected, row(core2Uri, columns));
        assertEquals("1", row(core2Uri, "media_id").getAsString("media_id"));
        // A plain JPEG is stored with sef_file_type -1; the motion photo test checks the same
        // column for 2608.
        assertEquals("-1", row(core2Uri, "sef_file_type").getAsString("sef_file_type"));

        // The service held the progress notification while processing, and lets it go after.
        assertTrue(mForegroundAtCompletion);
        assertEquals(PostProcessNotification.NOTIFICATION_ID, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals("post_process_notichannel", mNotificationAtCompletion.getChannelId());
        // Progress 2 out of a maximum of 2 shows both frames were counted before completion was
        // reported.
        assertEquals(2, mNotificationAtCompletion.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, mNotificationAtCompletion.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertIdle();
    }

    private void assertIdle() throws InterruptedException {
        // Foreground is released asynchronously after completion, so this polls for up to 100 * 20
        // ms = 2 s before asserting.
        for (int i = 0; i < 100 && !shadowOf(mService).isForegroundStopped(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertNull(shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(PostProcessNotification.NOTIFICATION_ID));
    }

    @Test
    public void aMotionPhotoIsStoredAsHeifAndMarkedWithItsSefType() throws Exception {
        // The result format is -1; together with prepareMotionPhotoPPP for this sequence id, the
        // test expects a HEIF file named .heic.
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(-1, "motion.heic");
        // Called before any frame of the sequence, with the same timestamp 1000 and orientation 90
        // that the frames' capture results carry.
        mManager.prepareMotionPhotoPPP(sequence.getId(), 1000L, 90);
        mManager.process(frame(sequence, 60));
        mManager.process(frame(sequence, 120));
        assertEquals("completed " + sequence.getId(), mEnds.poll(10, TimeUnit.SECONDS));

        File file = new File(mCameraDirectory, "motion.heic");
        // 2608 is the same number the broadcast's sefType and the core2 row's sef_file_type are
        // checked against below.
        assertTrue(SemExtendedFormat.hasData(file, 2608));
        Intent broadcast = completionBroadcast();
        assertEquals("image/heic", broadcast.getStringExtra("mimeType"));
        assertEquals(2608, broadcast.getIntExtra("sefType", 0));
        Uri core2Uri = Uri.withAppendedPath(DatabaseHelper.CORE2_FILES_TABLE_URI,
                String.valueOf(broadcast.getLongExtra("core2Id", 0)));
        assertEquals("2608", row(core2Uri, "sef_file_type").getAsString("sef_file_type"));
        // The rows give the size with the motion data appended.
        assertEquals(String.valueOf(file.length()), row(core2Uri, "_size").getAsString("_size"));
        // Both the core2 row and the MediaStore row must report the final file length, read after
        // the motion data was written.
        assertEquals(String.valueOf(file.length()), row(broadcast.getParcelableExtra("uri", Uri.class), "_size")
                .getAsString("_size"));
    }

    @Test
    public void aHeifWhoseCaptureResultGivesNoThumbnailSizeIsStillStored() throws Exception {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(-1, "nothumbnail.heic");
        mManager.prepareMotionPhotoPPP(sequence.getId(), 1000L, 90);
        // The null thumbnail size leaves JPEG_THUMBNAIL_SIZE out of both capture results.
        mManager.process(frame(sequence, 60, null));
        mManager.process(frame(sequence, 120, null));
        assertEquals("completed " + sequence.getId(), mEnds.poll(10, TimeUnit.SECONDS));

        assertEquals("image/heic", completionBroadcast().getStringExtra("mimeType"));
        assertTrue(new File(mCameraDirectory, "nothumbnail.heic").length() > 0);
    }

    @Test
    public void anErrorRequestEndsItsSequenceAndFreesTheProcessor() throws Exception {
        ProcessRequest.Sequence<ImageBuffer> failed = sequence(ImageFormat.JPEG, "failed.jpg");
        mManager.process(frame(failed, 60));
        // The error request arrives after one frame, while the sequence is still waiting for its
        // second.
        mManager.process(failed.errorRequest("capture failed"));
        assertEquals("error " + failed.getId(), mEnds.poll(10, TimeUnit.SECONDS));
        // The failed sequence must leave no output file behind.
        assertFalse(new File(mCameraDirectory, "failed.jpg").exists());

        ProcessRequest.Sequence<ImageBuffer> next = sequence(ImageFormat.JPEG, "next.jpg");
        mManager.process(frame(next, 60));
        mManager.process(frame(next, 120));
        assertEquals("completed " + next.getId(), mEnds.poll(10, TimeUnit.SECONDS));
        // After the second sequence completes, nothing else may be queued, such as a late end for
        // the failed sequence.
        assertNull(mEnds.poll());
    }

    @Test
    public void aFailedSequenceDropsItsLaterFramesAndTheNextSequenceRuns() throws Exception {
        // The result chain can't produce NV21: the first frame fails the sequence.
        ProcessRequest.Sequence<ImageBuffer> failed = sequence(ImageFormat.NV21, "failed.jpg");
        mManager.process(frame(failed, 60));
        // The sequence ends with an error after its first frame alone, without its second frame
        // arriving.
        assertEquals("error " + failed.getId(), mEnds.poll(10, TimeUnit.SECONDS));
        // Its second frame still comes, as a camera delivers it.
        mManager.process(frame(failed, 120));

        ProcessRequest.Sequence<ImageBuffer> next = sequence(ImageFormat.JPEG, "next.jpg");
        mManager.process(frame(next, 60));
        mManager.process(frame(next, 120));
        assertEquals("completed " + next.getId(), mEnds.poll(10, TimeUnit.SECONDS));
        assertNull(mEnds.poll());
        File file = new File(mCameraDirectory, "next.jpg");
        Intent broadcast = completionBroadcast();
        assertEquals(file.getPath(), broadcast.getStringExtra("filePath"));
        assertEquals(file.getPath(), row(broadcast.getParcelableExtra("uri", Uri.class), "_data").getAsString("_data"));
        assertEquals(file.getPath(), row(Uri.withAppendedPath(DatabaseHelper.CORE2_FILES_TABLE_URI,
                String.valueOf(broadcast.getLongExtra("core2Id", 0))), "_data").getAsString("_data"));
        // The failed sequence writes no file, and the broadcast and both rows all point at
        // next.jpg.
        assertFalse(new File(mCameraDirectory, "failed.jpg").exists());
        assertIdle();
    }

    @Test
    public void waitsWhileAnImmediateSequenceRunsAndResumesAfterItsLastShot() throws Exception {
        // This test initializes the manager with the camera capability, which the other tests
        // never do, and then waits below for the merging nodes' initializing threads.
        mManager.initialize(mCamCapability, mApp);
        // The merging nodes initialize on their own threads, long before a capture on a device.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("Initializing Thread"))) {
            Thread.sleep(10);
        }
        // A null save file and a DynamicShotInfo whose mode is MODE_MF_HDR; the second value packs
        // the mode into the upper 16 bits with 2 below, (20 << 16) | 2 = 1310722.
        ProcessRequest.Sequence<ImageBuffer> immediate = new ProcessRequest.Sequence<>(ImageFormat.JPEG, FRAME_SIZE,
                null, new DynamicShotInfo(MODE_MF_HDR, (MODE_MF_HDR << 16) | 2, 0, 0L), new HashMap<>(), false);
        ProcessRequest.Sequence<ImageBuffer> post = sequence(ImageFormat.JPEG, "post.jpg");

        // The immediate sequence's first frame goes in before any post-process frame, so the post
        // sequence must wait behind it.
        mManager.process(frame(immediate, 60));
        mManager.process(frame(post, 60));
        mManager.process(frame(post, 120));
        // Both post frames are in, yet nothing may end within 500 ms while the immediate sequence
        // lacks its second frame.
        assertNull(mEnds.poll(500, TimeUnit.MILLISECONDS));
        mManager.process(frame(immediate, 120));
        // Post processing resumes 1.5 s after the last shot.
        assertNull(mEnds.poll(1000, TimeUnit.MILLISECONDS));
        assertEquals("completed " + post.getId(), mEnds.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aPendingProcessorIsRecycledAndAReleasedOneReplaced() throws Exception {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(ImageFormat.JPEG, "post.jpg");
        mManager.process(frame(sequence, 60));
        // The sequence waits for its second frame: the processor stays, and is taken back.
        mManager.deinitializePPP();
        mManager.initializePPP(mApp);
        mManager.deinitializePPP();
        // Still a single binding after the deinitialize, initialize, deinitialize cycle.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());

        mManager.process(frame(sequence, 120));
        assertEquals("completed " + sequence.getId(), mEnds.poll(10, TimeUnit.SECONDS));
        // Released once the stack is empty.
        for (int i = 0; i < 100 && !shadowOf(mApp).getBoundServiceConnections().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Exactly one unbind shows the recycled processor was released once, and the next
        // initializePPP must bind a fresh one.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        mManager.initializePPP(mApp);
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
    }

    @Test
    public void aRequestGoesToATempFileWhenTheBufferPoolIsFull() {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(ImageFormat.JPEG, "post.jpg");
        // Both pools are built with 1, 1. The test expects them to hold the first request's data
        // and to push the second into a temp file.
        DirectBufferPool mainPool = new DirectBufferPool(mApp, 1, 1);
        DirectBufferPool subPool = new DirectBufferPool(mApp, 1, 1);
        File tempDirectory = new File(mApp.getCacheDir(), "post_process_temp");

        PostProcessRequest inPool = PostProcessRequest.asPostProcessRequest(NodeController.NODE_CHAIN_KEY_SINGLE,
                frame(sequence, 60), mainPool, subPool, mApp.getCacheDir());
        // The temp directory is created only when a request first spills to a file.
        assertFalse(tempDirectory.exists());
        PostProcessRequest inFile = PostProcessRequest.asPostProcessRequest(NodeController.NODE_CHAIN_KEY_SINGLE,
                frame(sequence, 120), mainPool, subPool, mApp.getCacheDir());
        File[] tempFiles = tempDirectory.listFiles();
        assertEquals(1, tempFiles.length);
        assertTrue(tempFiles[0].getName().matches("pp_request_temp_data_\\d+\\.tmp"));
        // Each request must return its own frame data, whether it came from the pool or from the
        // file.
        assertEquals(60, firstByte(inPool.getData()));
        assertEquals(120, firstByte(inFile.getData()));

        inFile.releaseData();
        // Releasing a file-backed request deletes its temp file.
        assertFalse(tempFiles[0].exists());
        inPool.releaseData();
    }

    @Test
    public void clearsFinishedRowsOlderThanNinetyDaysButKeepsDrafts() {
        long now = System.currentTimeMillis();
        // The 91L makes the arithmetic long: 91 * 86400000 = 7862400000 ms, which would overflow
        // an int. 91 days is past the 90-day limit.
        long old = now - 91L * 24 * 60 * 60 * 1000;
        insertCore2Row(old, -1);
        Uri oldDraft = insertCore2Row(old, 2928);
        Uri newFinished = insertCore2Row(now, -1);

        // Of the three rows, only the old one with sef_file_type -1 should be removed; the old row
        // with 2928 and the new row stay.
        PostProcessDBHelper.clearExpiredData(mApp);

        // Sorting by _id lets the two remaining rows be checked in insertion order.
        try (Cursor cursor = mApp.getContentResolver().query(DatabaseHelper.CORE2_FILES_TABLE_URI,
                new String[]{"_id"}, null, null, "_id")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToNext();
            assertEquals(oldDraft.getLastPathSegment(), cursor.getString(0));
            cursor.moveToNext();
            assertEquals(newFinished.getLastPathSegment(), cursor.getString(0));
        }
    }

    private static int firstByte(ImageBuffer buffer) {
        byte[] first = new byte[1];
        buffer.get(first);
        // The mask turns the signed byte into 0..255, so a luma such as 200 reads back as 200
        // instead of -56.
        return first[0] & 0xFF;
    }

    private Uri insertCore2Row(long datetime, int sefFileType) {
        // Only datetime and sef_file_type are set, which are what clearExpiredData's outcome in
        // this test depends on.
        ContentValues values = new ContentValues();
        values.put("datetime", datetime);
        values.put("sef_file_type", sefFileType);
        return mApp.getContentResolver().insert(DatabaseHelper.CORE2_FILES_TABLE_URI, values);
    }
}
