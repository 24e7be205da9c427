/*
 * Drives the auto photo maker through a freshly opened harness camera and checks four capture
 * paths: a single JPEG, a multi-frame YUV merge, a repeating JPEG burst stopped after three
 * pictures, and an animated GIF burst written to a file. setUp connects the maker before each test
 * and tearDown closes the harness after it. Each test registers its callback on the harness
 * handler, starts the preview and then triggers the capture. Results arrive on the handler thread,
 * and the test thread waits on latches before it asserts.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Auto: a picture, a processing picture (three MF HDR frames merged by the immediate
 * processor), a burst and an animated GIF burst.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPhotoMakerTest {
    /**
     * These sizes go both into the camera characteristics and into the configuration. The GIF test
     * expects 640x480, which keeps this 4:3 ratio: 640 * 600 / 800 = 480.
     */
    private static final Size PREVIEW = new Size(320, 240);
    private static final Size PICTURE = new Size(800, 600);
    private static final int MODE_MF_HDR = 20;
    private MakerHarness harness;
    private MakerInterface maker;

    /**
     * Auto on a back camera, the preview on a Surface.
     */
    @Before
    public void setUp() throws Exception {
        // Camera and maker are made anew for each test, so every test starts from a newly opened
        // camera and a maker with no callbacks set.
        harness = new MakerHarness(MakerHarness.backCamera(PREVIEW, PICTURE));
        maker = harness.connect(MakerFactory.MAKER_AUTO_PHOTO, MakerHarness.displayConfiguration(PREVIEW, PICTURE));
    }

    @After
    public void tearDown() {
        // Closes the camera and quits the harness event thread, and JUnit runs it even when a
        // test's assertion fails.
        harness.close();
    }

    @Test
    public void takenPictureReachesThePictureCallbackAndDecodesToThePictureSize() throws Exception {
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        // The callback is set before the capture so the result has somewhere to go; it runs on the
        // harness event thread.
        maker.setPictureCallback(pictures, harness.handler);
        maker.startPreviewRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        // Pictures.keep copies the buffer and fills bytes and info before it counts the latch
        // down, so both are set once await returns true.
        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        // decodedSize decodes the bytes with BitmapFactory, so this checks the encoded pixel size
        // and not just the reported info.
        assertEquals(PICTURE, pictures.decodedSize());
    }

    @Test
    public void processingPictureMergesItsFramesThroughTheImmediateProcessor() throws Exception {
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        maker.startPreviewRepeating();
        // Packs the mode into the upper 16 bits and 3 into the lower 16 bits, for the three merged
        // frames: 20 << 16 | 3 = 1310723.
        maker.takeProcessingPicture(new DynamicShotInfo(0, MODE_MF_HDR << 16 | 3, 0, 0));

        // The merged frame, uncompressed, of the picture size.
        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        // Unlike takePicture, the merged result arrives raw, not encoded.
        assertEquals(ImageFormat.YUV_420_888, pictures.info.getImageFormat());
        assertEquals(PICTURE, pictures.info.getSize());
        // Tightly packed YUV 4:2:0 holds a full-size luma plane and two quarter-size chroma
        // planes, which is 1.5 bytes per pixel: 800 * 600 * 3 / 2 = 720000 bytes.
        assertEquals(PICTURE.getWidth() * PICTURE.getHeight() * 3 / 2, pictures.bytes.length);
    }

    @Test
    public void burstGivesJpegsUntilStoppedThenCompletes() throws Exception {
        // The burst callback writes to this list on the handler thread and the test thread reads
        // it, hence a thread-safe list.
        List<byte[]> burst = new CopyOnWriteArrayList<>();
        // Only the first three pictures count the latch down; later pictures are still added to
        // the list until the stop takes effect.
        CountDownLatch threeTaken = new CountDownLatch(3);
        CountDownLatch completed = new CountDownLatch(1);
        maker.setBurstPictureCallback(new MakerInterface.BurstPictureCallback() {
            public void onBurstPictureStarted(int numImages, CamDevice camDevice) {
            }

            public void onBurstPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
                // Copies the remaining bytes into an array that the test thread decodes after the
                // burst completes.
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                burst.add(data);
                threeTaken.countDown();
            }

            public void onBurstPictureCompleted(int numImages, CamDevice camDevice) {
                completed.countDown();
            }
        }, harness.handler);
        maker.startPreviewRepeating();
        maker.startBurstPictureRepeating(new DynamicShotInfo(0, 0, 0, 0), 10);

        assertTrue(threeTaken.await(5, TimeUnit.SECONDS));
        // The test stops the burst itself once three pictures have arrived, and then expects the
        // completion callback.
        maker.stopBurstPictureRepeating();
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        // Every collected picture, not only the first three, must decode as a JPEG of the picture
        // size; if one does not decode, the null Bitmap fails the test with a
        // NullPointerException.
        for (byte[] jpeg : burst) {
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(PICTURE, new Size(decoded.getWidth(), decoded.getHeight()));
        }
    }

    @Test
    public void agifBurstIsEncodedIntoTheGivenUriWhenStopped() throws Exception {
        // The target file sits in the app's files directory, and its Uri must come back unchanged
        // in onCaptureResult.
        File gif = new File(harness.context.getFilesDir(), "burst.gif");
        CountDownLatch threeFrames = new CountDownLatch(3);
        CountDownLatch result = new CountDownLatch(1);
        // A holder array, because the anonymous callback can only capture effectively final
        // locals. It is written on the handler thread and read after result.await, and the
        // countDown/await pair makes those writes visible here.
        Object[] uriAndSize = new Object[2];
        maker.setAgifEventCallback(new MakerInterface.AgifEventCallback() {
            public void onProgress(int percent, CamDevice camDevice) {
                threeFrames.countDown();
            }

            public void onAgifBurstPictureStarted(int numImages, CamDevice camDevice) {
            }

            public void onAgifBurstPictureCompleted(int numImages, CamDevice camDevice) {
            }

            public void onCaptureResult(Uri uri, Size size, CamDevice camDevice) {
                uriAndSize[0] = uri;
                uriAndSize[1] = size;
                result.countDown();
            }

            public void onError(int error, CamDevice camDevice) {
            }
        }, harness.handler);
        maker.startPreviewRepeating();
        maker.startAgifBurstPictureRepeating(new DynamicShotInfo(0, 0, 0, 0), Uri.fromFile(gif), 10);

        // Waits for three progress reports before stopping the GIF burst.
        assertTrue(threeFrames.await(5, TimeUnit.SECONDS));
        maker.stopAgifBurstPictureRepeating();
        assertTrue(result.await(5, TimeUnit.SECONDS));
        assertEquals(Uri.fromFile(gif), uriAndSize[0]);
        // A GIF of the size reported: 640 wide, in the picture's ratio.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(gif.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("GIF89a", new String(data.array(), 0, 6));
        assertEquals(new Size(640, 480), uriAndSize[1]);
        assertEquals(uriAndSize[1], new Size(data.getShort(6), data.getShort(8)));
        // The frames show the camera's picture, whose green rises from top to bottom, and differ
        // as the camera pans.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // javax.imageio's GIF reader reads frames by index from the in-memory bytes.
        reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data.array())));
        int[][] frames = new int[2][];
        for (int i = 0; i < 2; i++) {
            BufferedImage frame = reader.read(i);
            // Samples the middle column near the top (y 10) and near the bottom (y 470) of each
            // 640x480 frame.
            assertTrue(Color.green(frame.getRGB(320, 10)) < 60 && Color.green(frame.getRGB(320, 470)) > 200);
            // Pulls all 640 * 480 pixels of the frame as ARGB ints, with a row stride of 640.
            frames[i] = frame.getRGB(0, 0, 640, 480, null, 0, 640);
        }
        // A whole-frame inequality shows the first two frames are not copies of one image.
        assertFalse(Arrays.equals(frames[0], frames[1]));
    }
}
