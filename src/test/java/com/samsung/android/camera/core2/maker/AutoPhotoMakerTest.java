package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AutoPhotoMakerTest {
    @Test
    public void takenPictureReachesThePictureCallbackAndDecodesToThePictureSize() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Vendor stream configurations: HAL format (preview 0x22, JPEG 0x21), width, height, input.
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS, new int[]{0x22, 320, 240, 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS, new int[]{0x21, 800, 600, 0});
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        HandlerThread eventThread = new HandlerThread("AutoPhotoMakerTest");
        eventThread.start();
        Handler handler = new Handler(eventThread.getLooper());
        CountDownLatch opened = new CountDownLatch(1);
        CamDevice camDevice = CamDeviceFactory.create(context, new CamDevice.StateCallback() {
            public void onCameraDeviceOpened(CamDevice camDevice) {
                opened.countDown();
            }

            public void onCameraDeviceError(CamDevice camDevice, int camError) {
            }

            public void onCameraDeviceClosed(CamDevice camDevice) {
            }

            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }
        }, new CamCapability(cameraManager, "0"), handler, null);
        assertTrue(opened.await(5, TimeUnit.SECONDS));

        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_PHOTO, handler, context);
        AtomicReference<byte[]> picture = new AtomicReference<>();
        AtomicReference<PictureDataInfo> pictureInfo = new AtomicReference<>();
        CountDownLatch pictureTaken = new CountDownLatch(1);
        maker.setPictureCallback(new MakerInterface.PictureCallback() {
            public void onShutter(Long timestamp, CamDevice camDevice) {
            }

            public void onProgress(int progress, CamDevice camDevice) {
            }

            public void onError(int errorReason, CamDevice camDevice) {
            }

            public void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                picture.set(bytes);
                pictureInfo.set(dataInfo);
                pictureTaken.countDown();
            }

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
        }, handler);
        CountDownLatch connected = new CountDownLatch(1);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(new Size(320, 240));
        configuration.setMainPreviewSurfaceSource(SurfaceTexture.class);
        configuration.setMainPreviewCbSize(new Size(320, 240));
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(new Size(800, 600), "0"));
        configuration.setPictureEncodeFormat(DeviceConfiguration.PICTURE_ENCODE_FORMAT_JPEG);
        configuration.setParameters(new DeviceConfiguration.Parameters());
        maker.connectCamDevice(camDevice, configuration, new MakerInterface.StateCallback() {
            public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            }

            public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            }

            public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
                connected.countDown();
            }

            public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            }

            public void onMakerError(MakerInterface maker, int errorCode, CamDevice camDevice) {
            }
        }, handler);
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        maker.setMainPreviewCallback((buffer, info, device) -> {
        }, handler);
        maker.startPreviewRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictureTaken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictureInfo.get().getImageFormat());
        Bitmap decoded = BitmapFactory.decodeByteArray(picture.get(), 0, picture.get().length);
        assertNotNull(decoded);
        assertEquals(new Size(800, 600), new Size(decoded.getWidth(), decoded.getHeight()));
        camDevice.close();
        eventThread.quitSafely();
    }
}
