/*
 * Exercises Node and NodeChain. The tests cover the lifecycle state machine, an asynchronous
 * initialize that a picture arrives during or that fails, a chain of two converter nodes that
 * switch a picture between buffer and file, and a SecSwIspNode fed a picture whose result metadata
 * is sparse. Each node's error callback is the mErrors counter, so a test can assert how many
 * errors were reported. Pictures are always wrapped in direct buffers built by the direct helper.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.swIsp.SwIspNodeBase;
import com.samsung.android.camera.core2.node.swIsp.samsung.v1.SecSwIspNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each method, so this counter starts at zero in every
     * test; the chain test expects 1 and the SwIsp test 0.
     */
    private final AtomicInteger mErrors = new AtomicInteger();

    @Test
    public void lifecycleFollowsTheStateMachine() {
        ConverterNode node = new ConverterNode(mErrors::incrementAndGet);
        // A new node starts deinitialized.
        assertTrue(node.isDeInitialized());

        // The flag sets activation: false leaves the node initialized but inactive.
        node.initialize(false);
        assertTrue(node.isInitialized());
        assertFalse(node.isActivated());
        // a second initialize only changes the activation
        node.initialize(true);
        assertTrue(node.isActivated());

        node.deinitialize();
        assertTrue(node.isDeInitialized());
        // Calling release a second time is accepted and leaves the node deinitialized.
        node.release();
        node.release();
        assertTrue(node.isDeInitialized());

        // Transitions that the state machine does not allow throw IllegalStateException from
        // checkTransitState.
        assertThrows(IllegalStateException.class,
                () -> Node.State.DEINITIALIZED.checkTransitState(Node.State.ACTIVATED));
        assertThrows(IllegalStateException.class,
                () -> Node.State.DEINITIALIZING.checkTransitState(Node.State.INITIALIZING));
    }

    @Test
    public void pictureSetWhileTheNodeInitializesAsynchronouslyWaitsAndIsProcessed() throws Exception {
        // The latch shows that onInitialized has started, so the picture below is set while
        // initialization is still sleeping its 300 ms.
        CountDownLatch initializing = new CountDownLatch(1);
        Node node = new Node(-1, new CLog.Tag("SlowInitNode"), false) {
            @Override
            protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
                initializing.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected ImageFile processPicture(ImageFile picture, ExtraBundle extraBundle) {
                return null;
            }
        };
        // The second true runs initialization on its own thread, so this call returns before
        // onInitialized ends.
        node.initialize(true, true);
        assertTrue(initializing.await(5, TimeUnit.SECONDS));

        // processed (and so stopped by the null result), not passed through
        assertNull(Node.set(node.INPUTPORT_PICTURE_FILE, new ImageFile("picture.jpg", null)));
        // Once the set returns, initialization has finished and the node is active.
        assertTrue(node.isActivated());
        node.release();
    }

    @Test
    public void aFailedAsynchronousInitializeEndsDeinitializedWithoutKillingItsThread() throws Exception {
        Node node = new Node(-1, new CLog.Tag("FailingInitNode"), false) {
            @Override
            protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
                // The exception leaves onInitialized on the initializing thread.
                throw new IllegalStateException("engine init failed");
            }

            @Override
            protected ImageFile processPicture(ImageFile picture, ExtraBundle extraBundle) {
                return picture;
            }
        };
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // The default handler is swapped to catch anything that escapes the thread, and the
        // finally block restores it for other tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            node.initialize(true, true);
            // Waits up to 5 seconds for the initializing thread to end before the state is
            // checked.
            node.mInitializingThread.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        // On a device an exception leaving the thread ends the process.
        assertNull(uncaught.get());
        assertTrue(node.isDeInitialized());
        node.release();
    }

    @Test
    public void chainCarriesPictureThroughActiveAndInactiveNodesAndStopsOnNull() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        // A 4x2 JPEG info goes with the 8 bytes; the converters keep the bytes as they are, so any
        // length works.
        ImageInfo info = new ImageInfo(new Size(4, 2), ImageFormat.JPEG, 0L, null, null);

        ConverterNode toFile = new ConverterNode(mErrors::incrementAndGet);
        // toFile takes a buffer and writes it to the file given through setOutputObj; toBuffer
        // converts that file back.
        toFile.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
        File file = mFolder.newFile("picture.jpg");
        toFile.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(file, info));
        ConverterNode toBuffer = new ConverterNode(mErrors::incrementAndGet);
        toBuffer.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

        // The key's port type is PICTURE, the type that the first node takes.
        NodeChain<ImageBuffer, Object> chain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Object>(1, Node.PORT_TYPE_PICTURE) {
        });
        // Each node is added with the port type it takes, which matches the previous node's output
        // type.
        chain.addNode(toFile, ConverterNode.class, "toFile", Node.PORT_TYPE_PICTURE);
        chain.addNode(toBuffer, ConverterNode.class, "toBuffer", Node.PORT_TYPE_PICTURE_FILE);
        chain.initialize(true);

        // both active: the picture goes into the file and back into a buffer
        ImageBuffer result = (ImageBuffer) chain.process(ImageBuffer.wrap(direct(bytes), false, info));
        // remaining() is 8 here, and the bytes read back must equal the input.
        byte[] read = new byte[result.remaining()];
        result.get(read);
        assertArrayEquals(bytes, read);

        // an inactive node passes the file on unchanged
        toBuffer.setActivate(false);
        // With toBuffer off, the chain's result is toFile's ImageFile, at the same path.
        assertEquals(file.getPath(), ((ImageFile) chain.process(ImageBuffer.wrap(direct(bytes), false, info))).getPath());

        // a node that fails returns null, and the chain stops there
        toFile.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(new File(file, "missing/picture.jpg"), info));
        // toBuffer is active again, and a count of exactly 1 shows that only toFile ran and
        // failed; toBuffer was never given the null.
        toBuffer.setActivate(true);
        assertNull(chain.process(ImageBuffer.wrap(direct(bytes), false, info)));
        assertEquals(1, mErrors.get());
        chain.release();
    }

    @Test
    public void aSwIspPictureWithoutColorTransformOrActiveArrayIsProcessed() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera lists only the backward-compatible capability and a back facing, with no
        // active array and no color transform.
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        SecSwIspNode node = new SecSwIspNode(new SwIspNodeBase.SwIspInitParam(new CamCapability(cameraManager, "0")),
                mErrors::incrementAndGet);
        node.initialize(true);
        // A 4x2 YUV_420_888 picture needs 4*2 luma bytes plus half as many chroma bytes, 8 + 4 =
        // 12, the buffer length below.
        Size size = new Size(4, 2);
        // COLOR_CORRECTION_TRANSFORM is an optional result key; this camera lists no active array
        ImageInfo info = new ImageInfo(size, ImageFormat.YUV_420_888, 0L, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.JPEG_ORIENTATION, 0)
                .build(), new ImageInfo.StrideInfo(size));

        ImageBuffer result = (ImageBuffer) Node.set(node.INPUTPORT_PICTURE,
                ImageBuffer.wrap(direct(new byte[12]), false, info), new ExtraBundle());

        // The node returns a buffer of the input size and reports no error, although the result
        // lacks the optional keys.
        assertEquals(size, result.getImageInfo().getSize());
        assertEquals(0, mErrors.get());
        node.release();
    }

    // ImageBuffer takes direct buffers only
    private static ByteBuffer direct(byte[] bytes) {
        // flip sets the limit to the length and the position to 0, so the whole array is readable.
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }
}
