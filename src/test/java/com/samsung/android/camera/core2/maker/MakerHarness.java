package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.util.Size;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.processor.PostProcessService;
import com.samsung.android.camera.shadows.DeviceMediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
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
    /** The error codes (events, for the maker wrappers) that reach the maker's state callback. */
    public final BlockingQueue<Integer> makerErrors = new LinkedBlockingQueue<>();
    /** Counted down when a connected maker reports its device disconnected. */
    public final CountDownLatch disconnected = new CountDownLatch(1);
    private final HandlerThread mEventThread = new HandlerThread("MakerHarness");
    private boolean mPostProcessorBound;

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
        // As every camera lists them: the EV step, the lens, the active array, the EXIF thumbnails.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{5.4f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, picture.getWidth(), picture.getHeight()));
        shadow.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES,
                new Size[]{new Size(0, 0), new Size(160, 120), new Size(320, 240)});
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

    /**
     * The same with the preview on a Surface from the start, an ImageReader's standing in for the
     * display: for modes whose requests target the preview surface (bursts, recording).
     */
    public static DeviceConfiguration displayConfiguration(Size preview, Size picture) {
        DeviceConfiguration configuration = configuration(preview, picture);
        configuration.setMainPreviewSurfaceSize(null);
        configuration.setMainPreviewSurfaceSource(null);
        configuration.setMainPreviewSurface(ImageReader.newInstance(preview.getWidth(), preview.getHeight(),
                ImageFormat.YUV_420_888, 2).getSurface());
        return configuration;
    }

    public MakerHarness(CameraCharacteristics characteristics) throws Exception {
        this("0", characteristics, null);
    }

    /**
     * With a SharedCamera, the CamDevice is made for a camera shared with ARCore.
     */
    public MakerHarness(CameraCharacteristics characteristics, SharedCamera sharedCamera) throws Exception {
        this("0", characteristics, sharedCamera);
    }

    /**
     * Adds the camera under the given id and opens it.
     */
    public MakerHarness(String cameraId, CameraCharacteristics characteristics) throws Exception {
        this(cameraId, characteristics, null);
    }

    private MakerHarness(String cameraId, CameraCharacteristics characteristics, SharedCamera sharedCamera)
            throws Exception {
        shadowOf(cameraManager).addCamera(cameraId, characteristics);
        mEventThread.start();
        handler = new Handler(mEventThread.getLooper());
        CountDownLatch opened = new CountDownLatch(1);
        CamDevice.StateCallback stateCallback = new CamDevice.StateCallback() {
            public void onCameraDeviceOpened(CamDevice camDevice) {
                opened.countDown();
            }

            public void onCameraDeviceError(CamDevice camDevice, int camError) {
            }

            public void onCameraDeviceClosed(CamDevice camDevice) {
            }

            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }
        };
        CamCapability camCapability = new CamCapability(cameraManager, cameraId);
        camDevice = sharedCamera == null
                ? CamDeviceFactory.create(context, stateCallback, camCapability, handler, null)
                : CamDeviceFactory.create(context, new Session(), sharedCamera, stateCallback, camCapability, handler);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
    }

    /**
     * Makes the maker with MakerFactory and connects it to the camera.
     */
    public MakerInterface connect(Class makerClass, DeviceConfiguration configuration) throws Exception {
        return connect(MakerFactory.create(makerClass, handler, context), configuration);
    }

    /**
     * Connects a maker made otherwise (a maker wrapper) to the camera.
     */
    public MakerInterface connect(MakerInterface maker, DeviceConfiguration configuration) throws Exception {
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
                disconnected.countDown();
            }

            public void onMakerError(MakerInterface maker, int errorCode, CamDevice camDevice) {
                makerErrors.add(errorCode);
            }
        }, handler);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        return maker;
    }

    /**
     * Binds the post-processor as a camera app does, with MakerInterface.bindMakerService:
     * PostProcessService is bound as the system binds it, and the device's media provider takes
     * the rows of the files it writes.
     */
    public void bindPostProcessor() {
        // A device with memory to spare, so the frames are kept in the buffer pool.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 2L << 30;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, PostProcessService.class),
                Robolectric.setupService(PostProcessService.class).onBind(null));
        Robolectric.setupContentProvider(DeviceMediaProvider.class, "media");
        MakerInterface.bindMakerService(context);
        // Delivers the service connection.
        shadowOf(Looper.getMainLooper()).idle();
        mPostProcessorBound = true;
    }

    public void close() {
        camDevice.close();
        if (mPostProcessorBound) {
            MakerInterface.unbindMakerService();
            // The post-processor releases itself on its own thread, once the maker is released;
            // that ends before the test's application does.
            for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().equals("PostProcessThread")); i++) {
                SystemClock.sleep(20);
            }
        }
        mEventThread.quitSafely();
    }

    /**
     * Keeps what reaches a maker's picture callback: the last picture's bytes and info, errors.
     */
    public static class Pictures implements MakerInterface.PictureCallback {
        public final CountDownLatch taken = new CountDownLatch(1);
        /** Counted down when a post-processing picture's frames are all collected. */
        public final CountDownLatch collected = new CountDownLatch(1);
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
            collected.countDown();
        }

        /**
         * The size of the last picture, decoded as an image (a JPEG).
         */
        public Size decodedSize() {
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull("the picture does not decode", decoded);
            return new Size(decoded.getWidth(), decoded.getHeight());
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
