/*
 * Sets up each part in the order the test uses: camera added to the manager, device opened, maker
 * built with its preview and picture callbacks, connected with a DeviceConfiguration, preview
 * started, picture taken. One handler thread receives every callback the test registers, and the
 * test thread waits between steps with await, so each step begins only after the previous callback
 * has fired. Sizes and formats come from the constants shared by backCamera and the configuration.
 */
package com.samsung.android.camera.core2.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.maker.MakerFactory;
import com.samsung.android.camera.core2.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The core2 library as a camera app uses it: a back camera added to Robolectric's camera manager
 * (the camera device stand-in plays it), a CamDevice opened on it, an AutoPhotoMaker connected to
 * it, preview started and a picture taken. Prints the preview frame size and what the picture
 * callback hands back, then disconnects and closes. Run with:
 * mvn -B -q test -Dtest=Core2Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Core2Example {
    /**
     * Used for the preview surface, the preview callback and the vendor preview list alike, so the
     * configuration asks for a size the camera lists.
     */
    private static final Size PREVIEW_SIZE = new Size(640, 480);
    /**
     * Appears both in the vendor picture list and in the first picture callback size config.
     */
    private static final Size PICTURE_SIZE = new Size(1280, 960);
    /**
     * Only the vendor thumbnail list names this size; nothing in the configuration requests it.
     */
    private static final Size THUMBNAIL_SIZE = new Size(320, 240);
    // Vendor stream configurations: HAL format, width, height, input flag.
    private static final int HAL_FORMAT_BLOB = 0x21;
    /**
     * Each of the three constants heads the one configuration in its own vendor list in
     * backCamera.
     */
    private static final int HAL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final int HAL_FORMAT_YCBCR_420_888 = 0x23;

    @Test
    public void takeAutoPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", backCamera());
        // Device state, maker state, preview and picture callbacks all run on this one thread
        // through the shared handler.
        HandlerThread eventThread = new HandlerThread("Core2Example");
        eventThread.start();
        Handler handler = new Handler(eventThread.getLooper());

        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        CamDevice camDevice = CamDeviceFactory.create(context, new CamDevice.StateCallback() {
            public void onCameraDeviceOpened(CamDevice camDevice) {
                opened.countDown();
            }

            // Only printed; a device error shows up as a later step timing out.
            public void onCameraDeviceError(CamDevice camDevice, int camError) {
                System.out.println("camera error " + camError);
            }

            public void onCameraDeviceClosed(CamDevice camDevice) {
                closed.countDown();
            }

            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }
        }, new CamCapability(cameraManager, "0"), handler, null);
        await(opened, "open");

        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_PHOTO, handler, context);
        CountDownLatch previewFrames = new CountDownLatch(3);
        AtomicReference<Size> previewSize = new AtomicReference<>();
        // Records the size from each frame's info; the last frame seen before the print wins, and
        // the AtomicReference carries it from the handler thread to the test thread.
        maker.setMainPreviewCallback((buffer, info, device) -> {
            previewSize.set(info.getSize());
            previewFrames.countDown();
        }, handler);
        PictureCallback pictureCallback = new PictureCallback();
        maker.setPictureCallback(pictureCallback, handler);

        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        // The configuration names a SurfaceTexture preview at PREVIEW_SIZE, a preview callback of
        // the same size, a first picture callback of PICTURE_SIZE for camera "0", JPEG encoding
        // and default Parameters.
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(PREVIEW_SIZE);
        configuration.setMainPreviewSurfaceSource(SurfaceTexture.class);
        configuration.setMainPreviewCbSize(PREVIEW_SIZE);
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(PICTURE_SIZE, "0"));
        configuration.setPictureEncodeFormat(DeviceConfiguration.PICTURE_ENCODE_FORMAT_JPEG);
        configuration.setParameters(new DeviceConfiguration.Parameters());
        // Only onCamDeviceConnected counts down; a connect failure or maker error is just printed,
        // so it ends as the connect step timing out.
        maker.connectCamDevice(camDevice, configuration, new MakerInterface.StateCallback() {
            public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            }

            public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
                System.out.println("connect failed");
            }

            public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
                connected.countDown();
            }

            public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
                disconnected.countDown();
            }

            public void onMakerError(MakerInterface maker, int errorCode, CamDevice camDevice) {
                System.out.println("maker error " + errorCode);
            }
        }, handler);
        await(connected, "connect");

        // Preview starts only after connect, and the picture is taken only after three frames have
        // arrived.
        maker.startPreviewRepeating();
        await(previewFrames, "preview");
        System.out.println(String.format(Locale.UK, "%s preview: frames of %s", maker.getClass().getSimpleName(),
                previewSize.get()));
        // The result comes back through onPictureTaken, which releases mTaken.
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));
        await(pictureCallback.mTaken, "picture");
        // The fields are written before mTaken is counted down on the handler thread, so after
        // await they hold the picture's values.
        PictureDataInfo picture = pictureCallback.mDataInfo;
        // toImageFormatString turns the format int into a readable name for the print.
        System.out.println(String.format(Locale.UK, "%s picture: %s %s, %d bytes", maker.getClass().getSimpleName(),
                ImageUtils.toImageFormatString(picture.getImageFormat()), picture.getSize(), pictureCallback.mByteCount));

        // The maker is disconnected before the device is closed, each confirmed by its own latch.
        maker.disconnectCamDevice();
        await(disconnected, "disconnect");
        camDevice.close();
        await(closed, "close");
        System.out.println("disconnected and closed");
        // quitSafely lets the thread finish messages already due, then stops it.
        eventThread.quitSafely();
    }

    /**
     * A back camera with the vendor lists of preview, picture and thumbnail sizes.
     */
    private static CameraCharacteristics backCamera() {
        // Sets only these keys: capability, back facing, 90 degree sensor orientation, one partial
        // result, and one vendor configuration per stream kind.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // A partial result count of 1 means each capture result arrives whole, with no partial
        // results before it.
        shadow.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        // Each array holds one four-int configuration ending in a 0 input flag, so every entry is
        // an output stream.
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS, new int[]{
                HAL_FORMAT_IMPLEMENTATION_DEFINED, PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight(), 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS, new int[]{
                HAL_FORMAT_BLOB, PICTURE_SIZE.getWidth(), PICTURE_SIZE.getHeight(), 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS, new int[]{
                HAL_FORMAT_YCBCR_420_888, THUMBNAIL_SIZE.getWidth(), THUMBNAIL_SIZE.getHeight(), 0});
        return characteristics;
    }

    /**
     * Turns a timeout after ten seconds into an AssertionError naming the step, rather than a
     * plain false.
     */
    private static void await(CountDownLatch latch, String step) throws InterruptedException {
        if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError(step + " timed out");
    }

    /**
     * Keeps what the picture callback hands back: the picture's data info and byte count.
     */
    private static final class PictureCallback implements MakerInterface.PictureCallback {
        /**
         * Counts to one, so only the first onPictureTaken releases the waiting test thread.
         */
        private final CountDownLatch mTaken = new CountDownLatch(1);
        /**
         * Written on the handler thread and read on the test thread.
         */
        private volatile PictureDataInfo mDataInfo;
        private volatile int mByteCount;

        public void onShutter(Long timestamp, CamDevice camDevice) {
            System.out.println("shutter at " + timestamp + " ns");
        }

        public void onProgress(int progress, CamDevice camDevice) {
        }

        public void onError(int errorReason, CamDevice camDevice) {
            System.out.println("picture error " + errorReason);
        }

        public void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            mDataInfo = dataInfo;
            // remaining counts bytes from the buffer's position to its limit; the buffer itself is
            // not kept.
            mByteCount = buffer.remaining();
            mTaken.countDown();
        }

        /**
         * The processing callbacks are empty and do not touch mTaken, so a picture delivered only
         * through them would end as a timeout.
         */
        public void onProcessingPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
        }

        public void onPostProcessingPictureTaken(File file, CamDevice camDevice) {
        }

        public void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice) {
        }

        public void onProcessingFrameCollected(int numFrames, CamDevice camDevice) {
        }

        public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) {
        }
    }
}
