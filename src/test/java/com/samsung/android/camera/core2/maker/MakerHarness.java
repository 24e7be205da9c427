package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the camera app around a maker: a back camera "0" added to Robolectric's camera manager
 * (the camera device stand-in runs it), a CamDevice opened through CamDeviceFactory, makers made by
 * MakerFactory and connected with a DeviceConfiguration.
 */
public class MakerHarness {
    public final Context context = RuntimeEnvironment.getApplication();
    public final CameraManager cameraManager = context.getSystemService(CameraManager.class);
    public final Handler handler;
    public final CamDevice camDevice;
    private final HandlerThread mEventThread = new HandlerThread("MakerHarness");

    /**
     * The characteristics of a plain back camera with the given preview and picture sizes; a test
     * adds what its mode needs with shadowOf(characteristics).set(...).
     */
    public static CameraCharacteristics backCamera(Size preview, Size picture) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Vendor stream configurations: HAL format (preview 0x22, JPEG 0x21), width, height, input.
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS,
                new int[]{0x22, preview.getWidth(), preview.getHeight(), 0});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS,
                new int[]{0x21, picture.getWidth(), picture.getHeight(), 0});
        return characteristics;
    }

    /**
     * A configuration with a SurfaceTexture preview, a YUV preview callback of the preview size and
     * a JPEG picture of the picture size.
     */
    public static DeviceConfiguration configuration(Size preview, Size picture) {
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.setMainPreviewSurfaceSize(preview);
        configuration.setMainPreviewSurfaceSource(SurfaceTexture.class);
        configuration.setMainPreviewCbSize(preview);
        configuration.setFirstPicCbImgSizeConfig(new PicCbImgSizeConfig(picture, "0"));
        configuration.setPictureEncodeFormat(DeviceConfiguration.PICTURE_ENCODE_FORMAT_JPEG);
        configuration.setParameters(new DeviceConfiguration.Parameters());
        return configuration;
    }

    public MakerHarness(CameraCharacteristics characteristics) throws Exception {
        this("0", characteristics);
    }

    /**
     * Adds the camera under the given id and opens it.
     */
    public MakerHarness(String cameraId, CameraCharacteristics characteristics) throws Exception {
        shadowOf(cameraManager).addCamera(cameraId, characteristics);
        mEventThread.start();
        handler = new Handler(mEventThread.getLooper());
        CountDownLatch opened = new CountDownLatch(1);
        camDevice = CamDeviceFactory.create(context, new CamDevice.StateCallback() {
            public void onCameraDeviceOpened(CamDevice camDevice) {
                opened.countDown();
            }

            public void onCameraDeviceError(CamDevice camDevice, int camError) {
            }

            public void onCameraDeviceClosed(CamDevice camDevice) {
            }

            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }
        }, new CamCapability(cameraManager, cameraId), handler, null);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
    }

    /**
     * Makes the maker with MakerFactory and connects it to the camera.
     */
    public MakerInterface connect(Class makerClass, DeviceConfiguration configuration) throws Exception {
        MakerInterface maker = MakerFactory.create(makerClass, handler, context);
        CountDownLatch connected = new CountDownLatch(1);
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
        return maker;
    }

    public void close() {
        camDevice.close();
        mEventThread.quitSafely();
    }

    /**
     * Keeps what reaches a maker's picture callback: the last picture's bytes and info, errors.
     */
    public static class Pictures implements MakerInterface.PictureCallback {
        public final CountDownLatch taken = new CountDownLatch(1);
        public volatile byte[] bytes;
        public volatile PictureDataInfo info;
        public volatile File postProcessingFile;
        public volatile int error = -1;

        public void onShutter(Long timestamp, CamDevice camDevice) {
        }

        public void onProgress(int progress, CamDevice camDevice) {
        }

        public void onError(int errorReason, CamDevice camDevice) {
            error = errorReason;
        }

        public void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            keep(buffer, dataInfo);
        }

        public void onProcessingPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            keep(buffer, dataInfo);
        }

        public void onPostProcessingPictureTaken(File file, CamDevice camDevice) {
            postProcessingFile = file;
            taken.countDown();
        }

        public void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice) {
        }

        public void onProcessingFrameCollected(int numFrames, CamDevice camDevice) {
        }

        public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) {
        }

        private void keep(ByteBuffer buffer, PictureDataInfo dataInfo) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            bytes = data;
            info = dataInfo;
            taken.countDown();
        }
    }

    /**
     * Plays the video recorder: an ImageReader whose Surface goes into the configuration as the
     * recorder surface, counting the frames that reach it; and the record and preview state
     * callbacks, keeping the states ("record applied 5", "preview removed 4", ...) in the order
     * they came.
     */
    public static class Recorder implements MakerInterface.RecordStateCallback, MakerInterface.PreviewStateCallback {
        private final ImageReader mReader;
        public volatile CountDownLatch frames = new CountDownLatch(3);
        public final List<String> states = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, CountDownLatch> mReached = new ConcurrentHashMap<>();
        private ImageReader mPreview;

        public Recorder(Size size, Handler handler) {
            mReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            mReader.setOnImageAvailableListener(imageReader -> {
                try (Image image = imageReader.acquireNextImage()) {
                    if (image != null) frames.countDown();
                }
            }, handler);
        }

        /**
         * A configuration as configuration(preview, picture) gives, with a preview Surface of
         * the preview size and this recorder's Surface.
         */
        public DeviceConfiguration configuration(Size preview, Size picture) {
            DeviceConfiguration configuration = MakerHarness.configuration(preview, picture);
            mPreview = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.PRIVATE, 2);
            configuration.setMainPreviewSurface(mPreview.getSurface());
            configuration.setRecorderSurface(mReader.getSurface());
            return configuration;
        }

        /**
         * Waits up to 5 seconds for the state to come.
         */
        public boolean await(String state) throws InterruptedException {
            return reached(state).await(5, TimeUnit.SECONDS);
        }

        private CountDownLatch reached(String state) {
            return mReached.computeIfAbsent(state, key -> new CountDownLatch(1));
        }

        private void add(String state) {
            states.add(state);
            reached(state).countDown();
        }

        public void onRecordRequestApplied(int sequenceId, CamDevice camDevice) {
            add("record applied " + sequenceId);
        }

        public void onRecordRequestRemoved(int sequenceId, CamDevice camDevice) {
            add("record removed " + sequenceId);
        }

        public void onRecordRequestError(int sequenceId, CamDevice camDevice) {
            add("record error " + sequenceId);
        }

        public void onPreviewRequestApplied(int sequenceId, CamDevice camDevice) {
            add("preview applied " + sequenceId);
        }

        public void onPreviewRequestRemoved(int sequenceId, CamDevice camDevice) {
            add("preview removed " + sequenceId);
        }

        public void onPreviewRequestError(int sequenceId, CamDevice camDevice) {
            add("preview error " + sequenceId);
        }
    }
}
