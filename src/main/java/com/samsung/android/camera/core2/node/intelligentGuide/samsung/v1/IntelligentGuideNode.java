/*
 * Runs a set of shot-quality checks on throttled preview frames and on captured pictures, and
 * sends the single most urgent finding to the node callback. Each frame is copied into a
 * ProcessTask and run on a single worker thread. The task turns a still into preview-sized image
 * data, then calls update on every unit in list order while holding mIntelligenceLock. Units store
 * their outcome in mResultMap, where later units read the shake and face-landmark results of
 * earlier ones, and true Boolean outcomes are queued through addUnitEvent. When all units have
 * run, the queued event with the lowest priority number is sent and the per-frame state is
 * cleared.
 */
package com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FaceInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntelligentGuideNode extends IntelligentGuideNodeBase {
    /**
     * Log tag shared by the node and every unit inside it.
     */
    private static final CLog.Tag SEC_INTELLIGENT_GUIDE_V1_TAG =
            new CLog.Tag("V1/" + IntelligentGuideNode.class.getSimpleName());
    /** Lens Facing */
    private int mLensFacing;
    /** Sensor Orientation */
    private final int mSensorOrientation;
    /** Device Orientation */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    /** Context */
    private Context mContext;

    /**
     * Runs tasks one at a time in submission order, so preview and picture analysis never overlap;
     * it is shut down in release.
     */
    private final ExecutorServiceEx mIntelligentGuideThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    /**
     * Guards mUnits, mResultMap and mUnitEventList. ProcessTask.run, addUnitEvent, onInitialized
     * and onDeinitialized reach them from different threads.
     */
    private final Object mIntelligenceLock = new Object();
    /**
     * Throttles preview analysis to one task per 150 ms. needProcessBackgroundPreview waits for
     * isElapsed, and each preview task calls checkTime when it starts to run.
     */
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    /**
     * Created the first time isFaceDetected sees faces and checked again on each later detection.
     * Until its 1000 ms have elapsed, frames without faces are still treated as having one.
     */
    private TimeChecker mFDValidDuration = null;
    /**
     * Handles of the last submitted tasks. A new frame of the same kind is accepted only once the
     * earlier one isDone.
     */
    private Future<?> mPreviewFuture = null;
    private Future<?> mPictureFuture = null;
    /**
     * Stills are resized to this size, and its width and height are handed to every unit whatever
     * the source frame was.
     */
    private final Size mPreviewSize;
    private final IntelligentGuideNodeBase.NodeCallback mNodeCallback;
    /**
     * Units in the order they run. The order matters because later units read results that earlier
     * units store in mResultMap during the same task.
     */
    private List<Unit> mUnits = new ArrayList<>();
    /**
     * Per-frame results keyed by unit id, each stored as a pair of (result, priority).
     * updateResult writes them, and each task clears them when it ends.
     */
    private SparseArray<Pair<Object, Integer>> mResultMap = new SparseArray<>();
    /**
     * Pairs of (unit id, priority) for units that reported a true result in the current task. The
     * list is emptied at the start of each task and sorted before the winner is sent.
     */
    private List<Pair<Integer, Integer>> mUnitEventList = new ArrayList<>();
    /**
     * Most recent repeating capture result. Preview tasks use it in place of a per-frame result
     * for the face check and for the units.
     */
    private CaptureResult mLatestRepeatingCaptureResult;

    /**
     * Both arguments are checked for null first. Preview size, lens facing, sensor orientation and
     * context are then taken from initParam and kept as the node's configuration.
     */
    public IntelligentGuideNode(IntelligentGuideNodeBase.IntelligentGuideInitParam initParam, IntelligentGuideNodeBase.NodeCallback callback) {
        super(2100100, SEC_INTELLIGENT_GUIDE_V1_TAG, true);
        ConditionChecker.checkNotNull(initParam, "initParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = initParam.previewSize;
        mNodeCallback = callback;
        mLensFacing = initParam.lensFacing;
        mSensorOrientation = initParam.sensorOrientation;
        mContext = initParam.context;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // A preview frame is accepted only when the base class agrees, at least 150 ms have passed
        // since the last preview task started, and no preview task is still queued or running.
        // This keeps the single worker from piling up frames.
        if (super.needProcessBackgroundPreview() && mTimeChecker.isElapsed() &&
                (mPreviewFuture == null || mPreviewFuture.isDone())) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer previewImage, ExtraBundle extra) {
        try {
            // A preview is copied and analyzed only when a face is reported, or was seen within
            // the last second. Otherwise a task still runs with a null image: lens dirt and the
            // throttle timer keep working, while the units that need pixels return early.
            if (isFaceDetected(mLatestRepeatingCaptureResult)) {
                mPreviewFuture = mIntelligentGuideThreadPool.submit(
                        new ProcessTask(previewImage, IMAGE_TYPE_PREVIEW, mLatestRepeatingCaptureResult));
            } else {
                mPreviewFuture = mIntelligentGuideThreadPool.submit(
                        new ProcessTask(null, IMAGE_TYPE_PREVIEW, mLatestRepeatingCaptureResult));
            }
            // The caller gets its frame back unchanged; the task works on its own copy.
            return previewImage;
        } catch (Exception e) {
            // Null is returned only when something above throws, and the exception is logged.
            CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "processBackgroundPreview fail - " + e);
        }
        return null;
    }

    @Override
    public boolean needProcessPicture() {
        // Pictures are not throttled by time. A new one is refused only while the previous picture
        // task is still queued or running.
        return super.needProcessPicture() && (mPictureFuture == null || mPictureFuture.isDone());
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer pictureImage, ExtraBundle extra) {
        ImageInfo pictureImageInfo = pictureImage.getImageInfo();
        // Unlike previews, the face check uses the picture's own capture result. The same result
        // is also passed on to the units.
        boolean faceDetected = isFaceDetected(pictureImageInfo.getCaptureResult());
        CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "processPicture E - faceDetected : " + faceDetected);
        if (faceDetected) {
            mPictureFuture = mIntelligentGuideThreadPool.submit(
                    new ProcessTask(pictureImage, IMAGE_TYPE_STILL, pictureImageInfo.getCaptureResult()));
        } else {
            mPictureFuture = mIntelligentGuideThreadPool.submit(
                    new ProcessTask(null, IMAGE_TYPE_STILL, pictureImageInfo.getCaptureResult()));
        }
        CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "processPicture X");

        return pictureImage;
    }

    @Override
    public void release() {
        // The worker is shut down through shutdownSafely before the base class releases.
        mIntelligentGuideThreadPool.shutdownSafely(SEC_INTELLIGENT_GUIDE_V1_TAG, 3L);
        super.release();
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.v(SEC_INTELLIGENT_GUIDE_V1_TAG, "setDeviceOrientation "+orientation);
        // Stored for detectFaceLandmark, which turns it into an image orientation. Until the first
        // call it holds Integer.MIN_VALUE.
        mDeviceOrientation = orientation;
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult result) {
        mLatestRepeatingCaptureResult = result;
    }

    /**
     * Snapshot of one frame for the worker: a private copy of the pixels, the frame kind and the
     * capture result. The caller's buffer is not read again once the constructor returns.
     */
    private class ProcessTask implements Runnable {
        private ImageBuffer imageBuffer;
        private int imageType;
        private CaptureResult captureResult;
        /**
         * Strides of the source frame. They are set only when an image is given, so the field
         * stays null for image-less tasks, and the still resize path checks for that.
         */
        private ImageInfo.StrideInfo strideInfo;
        private ProcessTask(ImageBuffer imageBuffer, int imageType, CaptureResult captureResult) {
            // A null image makes a task that feeds only capture-result data to the units.
            if (imageBuffer == null) {
                this.imageBuffer = null;
            } else {
                // Allocates the same capacity and copies every byte. Both buffers are then
                // rewound, so the copy reads from the start and the caller's buffer is back at
                // position zero.
                this.imageBuffer = ImageBuffer.allocate(imageBuffer.capacity(), imageBuffer.getImageInfo());
                this.strideInfo = imageBuffer.getImageInfo().getStrideInfo();
                this.imageBuffer.put(imageBuffer);
                this.imageBuffer.rewind();
                imageBuffer.rewind();
            }

            this.imageType = imageType;
            this.captureResult = captureResult;
        }

        /**
         * Orders queued events by priority number, smallest first.
         */
        private Ascending mAscending = new Ascending();

        @Override
        public void run() {
            // The whole frame is processed under mIntelligenceLock, so onDeinitialized cannot stop
            // units or clear the result map while a frame is in progress.
            synchronized (mIntelligenceLock) {
                // Starts from an empty event list so that only this frame's findings are reported.
                mUnitEventList.clear();

                // An unknown image type leaves EVENT_NONE. Every unit checks the event code, so
                // none of them acts and nothing is reported.
                int event = EVENT_NONE;
                switch (imageType) {
                    case IMAGE_TYPE_PREVIEW:
                        event = EVENT_PREVIEW;
                        // The throttle restarts when the task actually runs, not when the frame
                        // was offered.
                        mTimeChecker.checkTime();
                        break;

                    case IMAGE_TYPE_STILL:
                        event = EVENT_PICTURE;
                        // A still without a face has no copy, so decoding and resizing are
                        // skipped. The units still run, so the shake and back-light checks still
                        // judge the picture from its capture result.
                        if (imageBuffer == null) {
                            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Still image is null");
                            break;
                        }

                        ByteBuffer byteBuffer = null;
                        DirectBuffer pDirectBuffer = null;
                        boolean isDirectBuffer = false;
                        ImageInfo pictureImageInfo = imageBuffer.getImageInfo();
                        int imageFormat = pictureImageInfo.getFormat();
                        // Each supported format leaves byteBuffer holding the picture's pixel data
                        // for the resize helpers below. isDirectBuffer records whether that data
                        // was rented from a DirectBuffer and must be handed back.
                        switch (imageFormat) {
                            case ImageFormat.JPEG:
                                // The native side decodes the JPEG into a new DirectBuffer. Its
                                // byte view is rented here and returned after the resize.
                                DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_DECODE_JPEG,
                                        imageBuffer, pictureImageInfo.getSize(), imageBuffer.capacity());
                                byteBuffer = directBuffer.rentByteBuffer();
                                isDirectBuffer = true;
                                pDirectBuffer = directBuffer;
                                break;
                            case ImageFormat.YUV_420_888:
                                // YUV data is read in place from the task's own copy.
                                byteBuffer = imageBuffer.rentByteBuffer();
                                isDirectBuffer = true;
                                pDirectBuffer = imageBuffer;
                                break;
                            case ImageFormat.FLEX_RGBA_8888: {
                                // RGBA is read into an array and the source is rewound. It is then
                                // converted to NV21 in Java and put into a fresh direct buffer.
                                // That buffer is not rented, so isDirectBuffer stays false and it
                                // is only cleared later.
                                byte[] bRgbaData = new byte[imageBuffer.capacity()];
                                imageBuffer.get(bRgbaData);
                                imageBuffer.rewind();
                                byte[] bNv21Data = ImageUtils.convertRgbaToYuv(bRgbaData, pictureImageInfo.getSize().getWidth(),
                                        pictureImageInfo.getSize().getHeight());

                                byteBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(pictureImageInfo.getSize()));
                                byteBuffer.put(bNv21Data);
                                byteBuffer.rewind();
                            } break;
                            default: {
                                // Any other format ends the task early: no unit runs and no event
                                // is sent for this picture.
                                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "Not supported format(" + pictureImageInfo.getFormat() + ")");
                                return;
                            }
                        }
                        byteBuffer.rewind();

                        Size inYuvSize = pictureImageInfo.getSize();
                        CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG,"processPicture - make resize image");

                        // The resize target is sized by getNV21BufferSize for the preview size,
                        // whatever the size of the source.
                        ByteBuffer resizeByteBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(mPreviewSize));
                        boolean isResiseSuccess = false;
                        // The strided resize is used only for YUV_420_888 with positive strides
                        // that differ from the visible size, for example a 4000x3000 picture with
                        // row stride 4032 and height slice 3008. Tightly packed YUV, decoded JPEG
                        // and converted RGBA all take the packed resize.
                        if (pictureImageInfo.getFormat() == ImageFormat.YUV_420_888
                                && strideInfo != null
                                && strideInfo.getRowStride() > 0
                                && strideInfo.getHeightSlice() > 0
                                && (strideInfo.getRowStride() != inYuvSize.getWidth()
                                || strideInfo.getHeightSlice() != inYuvSize.getHeight())) {
                            isResiseSuccess = ImageUtils.quramResizeNV21ToPackedNV21(byteBuffer, resizeByteBuffer,
                                    inYuvSize.getWidth(), inYuvSize.getHeight(),
                                    strideInfo.getRowStride(), strideInfo.getHeightSlice(),
                                    mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        } else {
                            isResiseSuccess = ImageUtils.quramResizePackedNV21(byteBuffer, resizeByteBuffer,
                                    inYuvSize.getWidth(), inYuvSize.getHeight(),
                                    mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        }

                        // The rented view is given back to its owner and the owner is cleared, so
                        // the full-size data is not kept after the resize.
                        if (isDirectBuffer) {
                            pDirectBuffer.returnByteBuffer(byteBuffer);
                            pDirectBuffer.clear();
                        } else {
                            byteBuffer.clear();
                        }

                        // On success the task switches to the resized buffer. The image info is
                        // rewritten to the preview size with packed strides, so the units see a
                        // size and strides that match the bytes.
                        if (isResiseSuccess) {
                            imageBuffer = ImageBuffer.wrap(resizeByteBuffer, false, pictureImageInfo);
                            imageBuffer.rewind();
                            pictureImageInfo.setSize(mPreviewSize);
                            pictureImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize));
                            imageBuffer.setImageInfo(pictureImageInfo);
                        } else {
                            resizeByteBuffer.clear();
                            CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "processPicture - quramResizeNV21 failed");
                        }
                        break;
                    default:
                        CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "Not supported image type : " + imageType);
                        break;
                }

                // Each unit gets the same buffer, the preview width and height, the event code and
                // the capture result. Each one may store a result and queue an event.
                for (Unit unit : mUnits) {
                    unit.update(imageBuffer, mPreviewSize.getWidth(), mPreviewSize.getHeight(), event, captureResult);
                }

                // The lowest priority number wins, and ties keep the order in which they were
                // queued because Collections.sort is stable. Example on the back camera: closed
                // eyes (4) and back light (5) both fire, so only the closed-eye unit id is sent.
                if (!mUnitEventList.isEmpty()) {
                    Collections.sort(mUnitEventList, mAscending);
                    CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Intelligent guide event : " + mUnitEventList.get(0).first);
                    mNodeCallback.onEventResult(mUnitEventList.get(0).first);
                }

                // Results last one frame only. Clearing them here stops a shake or face result
                // from one task leaking into the next.
                mResultMap.clear();

                if (imageBuffer != null) {
                    imageBuffer.clear();
                }

                return;
            }
        }
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Drops the preview handle so needProcessBackgroundPreview does not wait on a task from
        // before deinitialization.
        mPreviewFuture = null;

        synchronized (mIntelligenceLock) {
            // stop throws for a unit that was never started, so this expects onInitialized to have
            // run first. The native side is released only after every unit has stopped.
            for (Unit unit : mUnits) {
                unit.stop();
            }
            mUnits.clear();
            mResultMap.clear();
            mUnitEventList.clear();
        }

        nativeCall(NATIVE_COMMAND_RELEASE);
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object []> activeCommandWithParams) {
        // All reporting units share this one callback, which routes into addUnitEvent.
        UnitCallback unitCallback = unit -> addUnitEvent(unit);

        synchronized (mIntelligenceLock) {
            // Priorities depend on the lens. Back camera: shake 1, blur 2, lens dirt 3, closed
            // eyes 4, back light 5. Front camera: shake 1, lens dirt 2, closed eyes 3, back light
            // 4, blur 5.
            int deviceShakenUnitPriority = BACK_PRIORITY_DEVICE_SHAKEN;
            int lensDirtUnitPriority = BACK_PRIORITY_LENS_DIRT;
            int blurredFaceUnitPriority = BACK_PRIORITY_BLURRED_FACE;
            int cloedEyeUnitPriority = BACK_PRIORITY_CLOSED_EYES;
            int backLightUnitPriority = BACK_PRIORITY_BACK_LIGHT;

            if (mLensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                deviceShakenUnitPriority = FRONT_PRIORITY_DEVICE_SHAKEN;
                lensDirtUnitPriority = FRONT_PRIORITY_LENS_DIRT;
                blurredFaceUnitPriority = FRONT_PRIORITY_BLURRED_FACE;
                cloedEyeUnitPriority = FRONT_PRIORITY_CLOSED_EYES;
                backLightUnitPriority = FRONT_PRIORITY_BACK_LIGHT;
            }

            // The order is fixed on purpose. Shake runs before the closed-eye and blurred-face
            // units, which skip their work when shake was found, and the landmark unit runs before
            // both face users. The landmark unit gets no callback because its result is a face
            // info, not the Boolean that addUnitEvent casts.
            mUnits.add(new DeviceShakenUnit(deviceShakenUnitPriority, unitCallback));
            mUnits.add(new LensDirtUnit(lensDirtUnitPriority, unitCallback));
            mUnits.add(new FaceLDDetectUnit(PRIORITY_NONE));
            mUnits.add(new BlurredFaceUnit(blurredFaceUnitPriority, unitCallback));
            mUnits.add(new ClosedEyeUnit(cloedEyeUnitPriority, unitCallback));
            mUnits.add(new BackLightUnit(backLightUnitPriority, unitCallback));

            // Each new unit is started exactly once; a second start would throw.
            for (Unit unit : mUnits) {
                unit.start();
            }

            // Native init runs after the units exist, and the base class is informed last.
            nativeCall(NATIVE_COMMAND_INIT);
        }

        super.onInitialized(activeCommandWithParams);
    }

    /**
     * Called synchronously from updateResult, after the result has been put into mResultMap. Only
     * a Boolean true result is queued; a false result, such as lens dirt clearing, leaves no
     * event.
     */
    private void addUnitEvent(Unit unit) {
        synchronized (mIntelligenceLock) {
            Pair result = mResultMap.get(unit.getId());
            if (result != null) {
                if ((boolean)result.first) {
                    mUnitEventList.add(new Pair(unit.getId(), unit.getPriority()));
                }
            }
        }
    }

    /**
     * Decides whether a frame should be analyzed for faces. A null result gives false. When the
     * face-detect mode is missing or OFF, the face list is not read and the answer is true. With
     * detection on, an empty face list gives false unless faces were seen within the last 1000 ms;
     * for example, faces at t=0 and none at t=400 ms gives true.
     */
    private boolean isFaceDetected(CaptureResult captureResult) {
        if (captureResult == null) {
            return false;
        }

        int staticFaceMode =  CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF;

        boolean faceDetected = true;
        Integer faceDetectMode = captureResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
        if (faceDetectMode != null && !Objects.equals(faceDetectMode, staticFaceMode)) {
            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces == null || faces.length == 0) {
                faceDetected = false;
            }
        }

        // Each detection creates the hold-over timer or calls checkTime on it. A later frame
        // without faces then reads isElapsed from that timer.
        if (faceDetected) {
            if (mFDValidDuration == null) {
                mFDValidDuration = new TimeChecker(CHECK_FD_INTERVAL_TIME, TimeUnit.MILLISECONDS);
            } else {
                mFDValidDuration.checkTime();
            }
        } else {
            if(mFDValidDuration != null && !mFDValidDuration.isElapsed()) {
                faceDetected = true;
            }
        }

        return faceDetected;
    }

    /**
     * When several units report in one frame, the smaller number wins. PRIORITY_NONE goes to the
     * landmark unit, which never queues an event.
     */
    private static final int PRIORITY_NONE = 99;
    private static final int BACK_PRIORITY_DEVICE_SHAKEN = 1;
    private static final int BACK_PRIORITY_LENS_DIRT = 3;
    private static final int BACK_PRIORITY_BLURRED_FACE = 2;
    private static final int BACK_PRIORITY_CLOSED_EYES = 4;
    private static final int BACK_PRIORITY_BACK_LIGHT = 5;
    private static final int FRONT_PRIORITY_DEVICE_SHAKEN = 1;
    private static final int FRONT_PRIORITY_LENS_DIRT = 2;
    private static final int FRONT_PRIORITY_BLURRED_FACE = 5;
    private static final int FRONT_PRIORITY_CLOSED_EYES = 3;
    private static final int FRONT_PRIORITY_BACK_LIGHT = 4;

    private static final long DEFAULT_INTERVAL_TIME = 150L;     // milli-seconds
    private static final long CHECK_FD_INTERVAL_TIME = 1000L;   // milli-seconds

    /**
     * Event codes passed to Unit.update; each unit reacts only to the codes it checks for.
     */
    private static final int EVENT_NONE = 0;
    private static final int EVENT_PREVIEW = 1;
    private static final int EVENT_PICTURE = 2;

    /**
     * Kinds of frame a ProcessTask carries; run maps them to the event codes above.
     */
    private static final int IMAGE_TYPE_PREVIEW = 1;
    private static final int IMAGE_TYPE_STILL = 2;

    /**
     * Compares pairs by their second element, the priority, unboxed as an Integer. It is used only
     * on mUnitEventList.
     */
    private static class Ascending implements Comparator<Pair> {
        public int compare(Pair firstCandidate, Pair secondCandidate) {
            return Integer.compare((Integer) firstCandidate.second, (Integer) secondCandidate.second);
        }
    }

    /**
     * Face info extended with the landmark indices of the four corners of each eye and the
     * orientation, in degrees, used for detection. The closed-eye and blurred-face checks read
     * both.
     */
    public static class IntelligentGuideFaceInfo extends FaceInfo {
        public static final int POINT_RIGHT_OF_LEFT_EYE = 8;
        public static final int POINT_LEFT_OF_LEFT_EYE = 6;
        public static final int POINT_TOP_OF_LEFT_EYE = 7;
        public static final int POINT_BOTTOM_OF_LEFT_EYE = 9;

        public static final int POINT_RIGHT_OF_RIGHT_EYE = 12;
        public static final int POINT_LEFT_OF_RIGHT_EYE = 10;
        public static final int POINT_TOP_OF_RIGHT_EYE = 11;
        public static final int POINT_BOTTOM_OF_RIGHT_EYE = 13;

        /**
         * Set by detectFaceLandmark. A value of 90 or 270 makes the eye checks measure width along
         * y.
         */
        public int imageOrientation = 0;

        public IntelligentGuideFaceInfo(int[] faceBuff) {
            super(faceBuff);
        }
    }

    /** @see UnitBase */
    private interface Unit {
        int getId();

        int getPriority();

        void start();

        void stop();

        /**
         * The int after height carries the EVENT_ code from ProcessTask.run.
         */
        void update(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result);
    }

    /** @see #UNIT_DEVICE_SHAKEN */
    private class DeviceShakenUnit extends UnitBase {
        /**
         * The gyro history holds at most ten samples taken more than 100 ms apart, so it covers at
         * least about the last 0.9 s.
         */
        private static final int MAX_GYRO_VALUE_COUNT = 10;
        private static final float GYRO_CHECK_INTERVAL = 100;
        private static final int MIN_EXPOSURE_TIME_FOR_DETECT_SHAKEN = 100000000;
        /**
         * Pictures whose exposure is shorter than 1/500 s are not checked for shake.
         */
        private static final int EXPOSURE_TIME_LIMIT = 500;
        /**
         * Bounds for the threshold on gyro magnitude, which is in radians per second.
         */
        private static final double MIN_SHAKEN_GYRO_VALUE_THRESHOLD = 0.3;
        private static final double MAX_SHAKEN_GYRO_VALUE_THRESHOLD = 2;
        /**
         * Guards mGyroValues between the sensor callback and the worker thread.
         */
        private final Object mGyroLock = new Object();
        private SensorManager mSensorManager = null;
        private long mLastGyroCheckTime = 0;
        /**
         * Pairs of (elapsed-realtime nanoseconds, gyro magnitude), oldest first.
         */
        private List<Pair<Long, Double>> mGyroValues = new ArrayList<>();
        private SensorEventListener mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only gyroscope events are used; the listener is registered for the default
                // gyroscope.
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    checkGyroMagnitude(event.values);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        public DeviceShakenUnit(int priority, UnitCallback unitCallback) {
            super(UNIT_DEVICE_SHAKEN, priority, unitCallback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Shake is judged only for pictures, against the gyro history around the capture time.
            if (event == EVENT_PICTURE) {
                updateResult(isImageShaken(captureResult));
            }
        }

        @Override
        protected void onStart() {
            enableSensor();
        }

        @Override
        protected void onStop() {
            disableSensor();
        }

        /**
         * Takes at most one sample per 100 ms of wall-clock time and stores the length of the
         * angular-rate vector; for example, (0.3, 0.4, 0.0) gives 0.5. Once the list passes ten
         * entries, the oldest is dropped.
         */
        private void checkGyroMagnitude(float[] gyroValues) {
            if (System.currentTimeMillis() - mLastGyroCheckTime > GYRO_CHECK_INTERVAL) {
                mLastGyroCheckTime = System.currentTimeMillis();
                float oX = gyroValues[0];
                float oY = gyroValues[1];
                float oZ = gyroValues[2];
                double currentGyroValue = Math.sqrt((oX * oX) + (oY * oY) + (oZ * oZ));
                Pair<Long, Double> pairGyroList = new Pair<>(SystemClock.elapsedRealtimeNanos(), currentGyroValue);
                synchronized (mGyroLock) {
                    mGyroValues.add(pairGyroList);
                    if (mGyroValues.size() > MAX_GYRO_VALUE_COUNT) {
                        mGyroValues.remove(0);
                    }
                }
            }
        }

        private void disableSensor() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mSensorEventListener);
                mSensorManager = null;
            }
        }

        /**
         * Registers at game rate. If no sensor service is found, nothing is registered and the
         * history stays empty.
         */
        private void enableSensor() {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mSensorManager.registerListener(mSensorEventListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
        }

        /**
         * The allowed gyro magnitude falls as exposure grows, with exposure in nanoseconds; 10
         * raised to the log10 of the exposure is the exposure itself. Examples: 1/30 s (33,333,333
         * ns) gives 0.9 - 0.3 = 0.6; 1/10 s gives 0.3 with no subtraction; 1/500 s gives 15 - 5 =
         * 10, which is clamped to 2. Results always stay within [0.3, 2].
         */
        private double getGyroValueThreshold(double exposureTime) {
            double threshold = 30000000.0 / Math.pow(10, Math.log10(exposureTime));
            if (threshold > MIN_SHAKEN_GYRO_VALUE_THRESHOLD) {
                threshold -= 10000000.0 / exposureTime;
            }
            if (threshold < MIN_SHAKEN_GYRO_VALUE_THRESHOLD) {
                threshold = MIN_SHAKEN_GYRO_VALUE_THRESHOLD;
            } else if (threshold > MAX_SHAKEN_GYRO_VALUE_THRESHOLD) {
                threshold = MAX_SHAKEN_GYRO_VALUE_THRESHOLD;
            }
            return threshold;
        }

        /**
         * Returns false when the result, exposure or timestamp is missing, when exposure is zero,
         * or when 1e9 divided by the exposure exceeds 500. Otherwise the gyro magnitude around the
         * capture is compared with the exposure-based threshold.
         */
        private boolean isImageShaken(CaptureResult captureResult) {
            if (captureResult == null) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "CaptureResult is null");
                return false;
            }
            Long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureTime == null || exposureTime == 0L) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "SENSOR_EXPOSURE_TIME is null : " + exposureTime);
                return false;
            } else {
                if(CalculationUtils.divide(1000000000L, exposureTime).intValue() > EXPOSURE_TIME_LIMIT) {
                    CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG,
                            "SENSOR_EXPOSURE_LIMIT condition is not valid : " + exposureTime);
                    return false;
                }
            }
            Long currentTime = captureResult.get(CaptureResult.SENSOR_TIMESTAMP);
            if (currentTime == null) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "SENSOR_TIMESTAMP is null");
                return false;
            }
            double currentExposureTime = exposureTime;
            double gyroValueThreshold = getGyroValueThreshold(currentExposureTime);
            double currentGyroValue = 0.0;
            synchronized (mGyroLock) {
                // An empty history leaves 0.0. That is never above the minimum threshold of 0.3,
                // so no shake is reported.
                if (mGyroValues.size() != 0) {
                    // Picks the sample closest to the frame timestamp among those taken before it.
                    // If none is earlier, the first sample stays chosen. The stored
                    // elapsed-realtime stamps are compared with SENSOR_TIMESTAMP as is.
                    int index = 0;
                    long difference1 = Math.abs(currentTime - mGyroValues.get(0).first);
                    double gyroValue1 = mGyroValues.get(0).second;
                    double gyroValue2 = gyroValue1;
                    for (Pair<Long, Double> eachGyroValue : mGyroValues) {
                        long difference2 = Math.abs(currentTime - eachGyroValue.first);
                        if (currentTime > eachGyroValue.first && difference2 < difference1) {
                            difference1 = difference2;
                            gyroValue1 = eachGyroValue.second;
                            index = mGyroValues.indexOf(eachGyroValue);
                        }
                    }

                    // The sample after the chosen one is averaged in, and when it falls inside the
                    // exposure window it replaces both values. Example: samples at 100, 200 and
                    // 300 ms and a frame at 250 ms. With 30 ms exposure, the 200 and 300 ms
                    // magnitudes are averaged; with 60 ms, 300 < 310, so the 300 ms magnitude is
                    // used alone.
                    if ((index + 1) < mGyroValues.size()) {
                        Pair<Long, Double> eachGyroValue = mGyroValues.get(index + 1);
                        long gyroTimeStamp = eachGyroValue.first;
                        double gyroValue = eachGyroValue.second;
                        gyroValue2 = gyroValue;
                        if (gyroTimeStamp < currentTime + exposureTime) {
                            gyroValue1 = gyroValue;
                        }
                    }
                    currentGyroValue = (gyroValue1 + gyroValue2) / 2.0;
                }
            }
            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG,
                    "CurrentGyroValue : " + currentGyroValue + " | Threshold : " + gyroValueThreshold + " (EXPTime : " + exposureTime + ")" + "CurrentTime : " + currentTime);

            boolean isShaken = (currentGyroValue > gyroValueThreshold);
            if (isShaken) {
                CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isImageShaken");
            }

            return isShaken;
        }
    }

    /** @see #UNIT_LENS_DIRT */
    private class LensDirtUnit extends UnitBase {
        /**
         * Dirty state as last reported; start resets it to clean.
         */
        private boolean mLensDirtyDetect = false;

        public LensDirtUnit(int priority, UnitCallback unitCallback) {
            super(UNIT_LENS_DIRT, priority, unitCallback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Only preview frames are checked. A change to dirty queues an event, while a change
            // back to clean stores false and queues nothing.
            if (event == EVENT_PREVIEW) {
                boolean isDirty = checkDirtyLens(captureResult);
                // Report only when the dirty state changes
                if (isDirty != mLensDirtyDetect) {
                    mLensDirtyDetect = isDirty;
                    updateResult(isDirty);
                }
            }
        }

        @Override
        protected void onStart() {
            mLensDirtyDetect = false;
        }

        @Override
        protected void onStop() {
        }

        private boolean checkDirtyLens(CaptureResult captureResult) {
            if (captureResult == null) {
                return false;
            }
            // Reads the vendor lens-dirt flag; a missing key counts as clean.
            Boolean lensDirtyDetect = captureResult.get(SemCaptureResult.CONTROL_LENS_DIRTY_DETECT);
            boolean isDirty = false;
            if (lensDirtyDetect != null && lensDirtyDetect) {
                isDirty = true;
            }
            return isDirty;
        }
    }

    /** @see #UNIT_BACK_LIGHT */
    private class BackLightUnit extends UnitBase {
        public BackLightUnit(int priority, UnitCallback unitCallback) {
            super(UNIT_BACK_LIGHT, priority, unitCallback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Back light is judged only for pictures.
            if (event == EVENT_PICTURE) {
                updateResult(isBackLightScene(captureResult));
            }
        }

        @Override
        protected void onStart() {
        }

        @Override
        protected void onStop() {
        }

        /**
         * A scene counts as backlit only when live HDR is not in an auto or on mode and the HDR
         * state says HDR is required while it is off.
         */
        private boolean isBackLightScene(CaptureResult captureResult) {
            boolean isBackLightScene = false;
            if (captureResult == null) {
                return isBackLightScene;
            }
            // Check HDR Mode
            if (!(validLiveHdrStatus(captureResult.get(SemCaptureResult.CONTROL_LIVE_HDR_MODE)))) {
                return isBackLightScene;
            }
            // Check HDR Condition
            if (!(validBacklightCondition(captureResult.get(SemCaptureResult.CONTROL_LIVE_HDR_STATE)))) {
                return isBackLightScene;
            }
            CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isBackLightScene");
            isBackLightScene = true;
            return isBackLightScene;
        }

        private boolean validBacklightCondition(Integer state) {
            boolean valid = false;
            if (state != null && Objects.equals(state, SemCameraMetadata.CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED)) {
                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "HDR is required");
                valid = true;
            } else {
                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "HDR is not required - " + state);
            }
            return valid;
        }

        /**
         * True only when a mode is present and it is none of AUTO, AUTO_3P and ON. A missing mode
         * gives false, so no back-light event is sent.
         */
        private boolean validLiveHdrStatus(Integer mode) {
            boolean valid = false;
            if (mode != null) {
                if (Objects.equals(mode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO) ||
                        Objects.equals(mode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO_3P) ||
                        Objects.equals(mode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_ON)) {
                    valid = false;
                } else {
                    CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Live HDR Mode Off");
                    valid = true;
                }
            }
            return valid;
        }
    }

    /** @see #UNIT_CLOSED_EYES */
    private class ClosedEyeUnit extends UnitBase {
        /**
         * When both eyes are this wide or narrower, a picture uses the native blink check instead
         * of the preview ratio history.
         */
        private static final float MINIMUM_WIDTH_OF_EYE = 40.0f;
        private static final float NORMAL_EYES_OPENED_RATIO_DIFF = 0.5f;
        private static final float SMALL_EYES_OPENED_RATIO_DIFF = 0.15f;
        /**
         * Ratios are eye height divided by eye width.
         */
        private static final float MINIMUM_OPENED_EYES_RATIO = 0.25f;
        /**
         * Each of up to three faces keeps a ring of 30 preview ratios; faces beyond the third are
         * ignored.
         */
        private static final int MAX_FACE_MONITOR_BUFFER = 30;
        private static final int CLOSED_EYE_MAX_FACE_NUM = 3;

        /**
         * Next ring slot. It is shared by all faces, so every addEyeEllipseRatio call advances it
         * by one, whichever face it records.
         */
        private int mBufferCountForMonitor = 0;
        private boolean mIsClosed = false;

        private class BlinkInfo {
            private float leftRatio = 0.0f;
            private float rightRatio = 0.0f;
        }

        private BlinkData mBlinkData = new BlinkData();

        private class BlinkData {
            private BlinkInfo[][] blinkInfo = null;
        }

        public ClosedEyeUnit(int priority, UnitCallback unitCallback) {
            super(UNIT_CLOSED_EYES, priority, unitCallback);

            // Every slot starts at ratio 0, which the max searches skip, so a fresh unit has no
            // opened-eye baseline.
            mBlinkData.blinkInfo = new BlinkInfo[CLOSED_EYE_MAX_FACE_NUM][MAX_FACE_MONITOR_BUFFER];
            for (int i = 0; i < CLOSED_EYE_MAX_FACE_NUM; i++) {
                for (int j = 0; j < MAX_FACE_MONITOR_BUFFER; j++) {
                    mBlinkData.blinkInfo[i][j] = new BlinkInfo();
                }
            }
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Preview frames only feed the history; pictures are judged, and only pictures store a
            // result.
            if (event == EVENT_PREVIEW || event == EVENT_PICTURE) {
                mIsClosed = checkClosedEye(imageData, width, height, event);
                if (event == EVENT_PICTURE) {
                    updateResult(mIsClosed);
                }
            }
        }

        @Override
        protected void onStart() {
            mIsClosed = false;
        }

        @Override
        protected void onStop() {
        }

        /**
         * Writes both ratios into the current slot, then advances the index, wrapping from 29 back
         * to 0.
         */
        private void addEyeEllipseRatio(int faceIndex, float leftRatio, float rightRatio) {
            mBlinkData.blinkInfo[faceIndex][mBufferCountForMonitor].leftRatio = leftRatio;
            mBlinkData.blinkInfo[faceIndex][mBufferCountForMonitor].rightRatio = rightRatio;

            if (mBufferCountForMonitor < MAX_FACE_MONITOR_BUFFER - 1) {
                mBufferCountForMonitor++;
            } else {
                mBufferCountForMonitor = 0;
            }
        }

        /**
         * Largest stored left ratio below 1. Ratios of 1 or more, where the eye is as tall as it
         * is wide, are ignored, and 0 is returned when none qualifies.
         */
        private float getLeftMaxRatio(int faceIndex) {
            float leftMaxRatio = 0.f;
            for (int i = 0; i < MAX_FACE_MONITOR_BUFFER; i++) {
                if (leftMaxRatio < mBlinkData.blinkInfo[faceIndex][i].leftRatio
                        && mBlinkData.blinkInfo[faceIndex][i].leftRatio < 1.f) {
                    leftMaxRatio = mBlinkData.blinkInfo[faceIndex][i].leftRatio;
                }
            }

            return leftMaxRatio;
        }

        private float getRightMaxRatio(int faceIndex) {
            float rightMaxRatio = 0.f;
            for (int i = 0; i < MAX_FACE_MONITOR_BUFFER; i++) {
                if (rightMaxRatio < mBlinkData.blinkInfo[faceIndex][i].rightRatio
                        && mBlinkData.blinkInfo[faceIndex][i].rightRatio < 1.f) {

                    rightMaxRatio = mBlinkData.blinkInfo[faceIndex][i].rightRatio;
                }
            }

            return rightMaxRatio;
        }

        /**
         * On pictures, a stored true shake result skips the eye check. This works only because the
         * shake unit runs earlier in the same task.
         */
        private boolean checkClosedEye(ImageBuffer imageData, int width, int height, int event) {
            if (event == EVENT_PICTURE) {
                Pair result = mResultMap.get(UNIT_DEVICE_SHAKEN);
                if (result != null) {
                    if ((boolean)result.first) {
                        CLog.v(SEC_INTELLIGENT_GUIDE_V1_TAG,"Return, is shaken");
                        return false;
                    }
                }
            }
            return isClosedEyeImage(imageData, width, height, event);
        }

        /**
         * Needs a landmark result in mResultMap and a non-null image. For up to three faces it
         * measures each eye's width and height from its corner landmarks. Previews only record
         * height/width ratios; pictures return true at the first face judged closed.
         */
        private boolean isClosedEyeImage(ImageBuffer imageData, int width, int height, int event) {
            boolean isClosed = false;
            Pair result = mResultMap.get(UNIT_FACE_LD_DETECTOR);
            if (result != null && result.first != null) {
                if (imageData == null) {
                    return false;
                }
                IntelligentGuideFaceInfo faceInfo = (IntelligentGuideFaceInfo)result.first;
                if(faceInfo.faceBounds != null && faceInfo.ldPoints != null) {
                    int iFaceNum = Math.min(faceInfo.faceNum, CLOSED_EYE_MAX_FACE_NUM);
                    for (int i = 0; i < iFaceNum; i++) {
                        float fLeftEyeWidth = 0, fLeftEyeHeight = 0, fRightEyeWidth = 0, fRightEyeHeight = 0;

                        // In 90 and 270 degree images the eyes lie along y, so width is taken from
                        // y and height from x.
                        if(faceInfo.imageOrientation == 90 || faceInfo.imageOrientation == 270) {
                            fLeftEyeWidth = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_RIGHT_OF_LEFT_EYE].y
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_LEFT_OF_LEFT_EYE].y);

                            fLeftEyeHeight = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_BOTTOM_OF_LEFT_EYE].x
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_TOP_OF_LEFT_EYE].x);

                            fRightEyeWidth = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_RIGHT_OF_RIGHT_EYE].y
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_LEFT_OF_RIGHT_EYE].y);

                            fRightEyeHeight = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_BOTTOM_OF_RIGHT_EYE].x
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_TOP_OF_RIGHT_EYE].x);
                        } else {
                            fLeftEyeWidth = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_RIGHT_OF_LEFT_EYE].x
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_LEFT_OF_LEFT_EYE].x);

                            fLeftEyeHeight = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_BOTTOM_OF_LEFT_EYE].y
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_TOP_OF_LEFT_EYE].y);

                            fRightEyeWidth = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_RIGHT_OF_RIGHT_EYE].x
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_LEFT_OF_RIGHT_EYE].x);

                            fRightEyeHeight = Math.abs(faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_BOTTOM_OF_RIGHT_EYE].y
                                    - faceInfo.ldPoints[i][IntelligentGuideFaceInfo.POINT_TOP_OF_RIGHT_EYE].y);
                        }

                        CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Eye ratio checking = " + fLeftEyeWidth + ", " + fLeftEyeHeight + " / " + fRightEyeWidth + ", " + fRightEyeHeight + "(" + (event == EVENT_PICTURE) + ")");

                        // A zero height becomes 0.00001, so the ratio becomes a tiny positive
                        // number instead of zero.
                        if (fLeftEyeHeight == 0) fLeftEyeHeight = 0.00001f;
                        if (fRightEyeHeight == 0) fRightEyeHeight = 0.00001f;

                        // Example: width 50 and height 15 give a ratio of 0.3.
                        float fLeftEye = CalculationUtils.floatDivide(fLeftEyeHeight, fLeftEyeWidth);
                        float fRightEye = CalculationUtils.floatDivide(fRightEyeHeight, fRightEyeWidth);

                        if (event == EVENT_PICTURE) {

                            // If either eye is wider than 40, the picture is judged against the
                            // preview history; narrower eyes go to the native blink check.
                            boolean isEyesNormalWidth = ((fLeftEyeWidth > MINIMUM_WIDTH_OF_EYE) || (fRightEyeWidth > MINIMUM_WIDTH_OF_EYE));
                            if (isEyesNormalWidth) {
                                isClosed = isClosedEyes(i, fLeftEye, fRightEye);
                                if (isClosed) {
                                    CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected Closed Eyes (" + i + ")] - EyeRatio : (" + fLeftEye + ", " + fRightEye + ")");
                                    return isClosed;
                                }

                            } else {
                                // Corner landmarks packed as x,y pairs: the right and left corners
                                // of the left eye, then the left and right corners of the right
                                // eye, following the index constants.
                                float[] eyePoints = new float[8];

                                eyePoints[0] = faceInfo.ldPoints[i][8].x;
                                eyePoints[1] = faceInfo.ldPoints[i][8].y;
                                eyePoints[2] = faceInfo.ldPoints[i][6].x;
                                eyePoints[3] = faceInfo.ldPoints[i][6].y;

                                eyePoints[4] = faceInfo.ldPoints[i][10].x;
                                eyePoints[5] = faceInfo.ldPoints[i][10].y;
                                eyePoints[6] = faceInfo.ldPoints[i][12].x;
                                eyePoints[7] = faceInfo.ldPoints[i][12].y;

                                // The native check gets the whole buffer together with its size
                                // and strides.
                                BufferInfo imageDataBufferInfo = new BufferInfo(imageData, imageData.getImageInfo().getSize(), imageData.getImageInfo().getStrideInfo());
                                isClosed = nativeCall(NATIVE_COMMAND_CHECK_BLINK, imageDataBufferInfo, eyePoints);

                                if (isClosed) {
                                    return isClosed;
                                }
                            }

                        } else {
                            // Previews only record history and leave isClosed false.
                            addEyeEllipseRatio(i, fLeftEye, fRightEye);
                        }
                    }
                }
            }
            return isClosed;
        }

        /**
         * Compares a picture's ratios with the largest open-eye ratios seen in previews for the
         * same face slot. Either rule marks the eyes closed. First rule: both baselines above
         * 0.25, and both current ratios below 0.25 and at most half their baseline. Second rule:
         * both current ratios at most 0.15 of their baseline. Example: baselines 0.4 with current
         * 0.15 meet the first rule (0.15 ≤ 0.2); baselines 0.2 with current 0.03 meet the second
         * (0.03 / 0.2 = 0.15).
         */
        private boolean isClosedEyes(int faceIndex, float leftEyesFloat, float rightEyesFloat) {
            boolean isClosed = false;

            float openedLeftRatio = getLeftMaxRatio(faceIndex);
            float openedRightRatio = getRightMaxRatio(faceIndex);

            float openedLeftRatioTemp = NORMAL_EYES_OPENED_RATIO_DIFF;
            float openedRightRatioTemp = NORMAL_EYES_OPENED_RATIO_DIFF;

            float openedLeftRatioThreshold = openedLeftRatio * openedLeftRatioTemp;
            float openedRightRatioThreshold = openedRightRatio * openedRightRatioTemp;

            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Checked Closed Eyes (" + faceIndex + ")] - EyeRatio : (" + openedLeftRatio + " -> " + leftEyesFloat + ", " + openedRightRatio + " -> " + rightEyesFloat + ")");

            if ((openedLeftRatio > MINIMUM_OPENED_EYES_RATIO)
                    && (openedRightRatio > MINIMUM_OPENED_EYES_RATIO)
                    && (leftEyesFloat < MINIMUM_OPENED_EYES_RATIO)
                    && (rightEyesFloat < MINIMUM_OPENED_EYES_RATIO)
                    && (leftEyesFloat <= openedLeftRatioThreshold)
                    && (rightEyesFloat <= openedRightRatioThreshold)) {
                isClosed = true;
            }

            // Zero baselines skip the relative rule, which also keeps the division away from zero.
            if ((openedLeftRatio > 0) && (openedRightRatio > 0)) {
                if ((CalculationUtils.floatDivide(leftEyesFloat, openedLeftRatio) <= SMALL_EYES_OPENED_RATIO_DIFF) &&
                        (CalculationUtils.floatDivide(rightEyesFloat, openedRightRatio) <= SMALL_EYES_OPENED_RATIO_DIFF)) {
                    isClosed = true;
                }
            }

            return isClosed;
        }
    }

    /** @see #UNIT_BLURRED_FACE */
    private class BlurredFaceUnit extends UnitBase {
        public BlurredFaceUnit(int priority, UnitCallback unitCallback) {
            super(UNIT_BLURRED_FACE, priority, unitCallback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Blur is judged only for pictures.
            if (event == EVENT_PICTURE) {
                updateResult(isBlurredFaceImage(imageData, width, height, captureResult));
            }
        }

        @Override
        protected void onStart() {
        }

        @Override
        protected void onStop() {
        }

        /**
         * Needs an image and a landmark result. It sends the landmark orientation to native code,
         * then for up to three faces builds three boxes from landmark subsets. Native code is
         * asked whether each face is blurred, and the search stops at the first blurred face.
         */
        private boolean detectBlurredFace(ImageBuffer imageData, int width, int height, CaptureResult captureResult) {
            boolean isBlurred = false;
            if (imageData == null) {
                return false;
            }

            Pair result = mResultMap.get(UNIT_FACE_LD_DETECTOR);
            ImageInfo pictureImageInfo = imageData.getImageInfo();

            if (result != null && result.first != null) {
                IntelligentGuideFaceInfo faceInfo = (IntelligentGuideFaceInfo)result.first;
                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG,"Image  , Width : " + width + " Height : " + height);

                int iFaceNum = Math.min(faceInfo.faceNum, 3);
                int angle = faceInfo.imageOrientation;
                nativeCall(NATIVE_COMMAND_SET_IMAGE_ORIENTATION, angle);

                // Landmark subsets for the inner face and each eye. Every index must exist in each
                // face's landmark array.
                int[] faceInnerPointsIndex = {20, 21, 22, 23, 24, 25, 16, 17, 18, 19, 14, 15};
                int[] leftEyeInnerPointsIndex = {0, 1, 2, 6, 7, 8, 9};
                int[] rightEyeInnerPointsIndex = {3, 4, 5, 10, 11, 12, 13};

                for (int i = 0; i < iFaceNum; i++) {
                    Rect[] patchFaceInnerArray = new Rect[3];
                    patchFaceInnerArray[0] = getFaceInnerRectangle(faceInfo.ldPoints[i], faceInnerPointsIndex);
                    patchFaceInnerArray[1] = getFaceInnerRectangle(faceInfo.ldPoints[i], leftEyeInnerPointsIndex);
                    patchFaceInnerArray[2] = getFaceInnerRectangle(faceInfo.ldPoints[i], rightEyeInnerPointsIndex);

                    CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG,"angle : " + angle + " / patchInnerFace : " + patchFaceInnerArray[0]);

                    // getFaceInnerRectangle yields null only for a face with no landmarks, and
                    // such a face is skipped.
                    if (patchFaceInnerArray[0] != null && patchFaceInnerArray[1] != null && patchFaceInnerArray[2] != null){
                        BufferInfo imageDataBufferInfo = new BufferInfo(imageData, pictureImageInfo.getSize(), pictureImageInfo.getStrideInfo());
                        isBlurred = nativeCall(NATIVE_COMMAND_CHECK_BLURRED_FACE, imageDataBufferInfo, patchFaceInnerArray);
                        if (isBlurred) {
                            CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isBlurredFace");
                            return isBlurred;
                        }
                    }
                }
            }

            return isBlurred;
        }

        /**
         * Builds the bounding box of the selected landmarks: the first one sets all four extremes
         * and later ones widen them. Example: (10,20), (30,5) and (25,40) give left 10, top 5,
         * right 30, bottom 40. An empty index list gives an empty Rect, and null landmarks give
         * null.
         */
        private Rect getFaceInnerRectangle(Point[] ldPoints, int[] faceInnerArray) {
            int count = faceInnerArray.length;
            // i walks through faceInnerArray in step with j.
            int i = 0;
            boolean initialized = false;

            Point leftPoint = new Point(0, 0);
            Point rightPoint = new Point(0, 0);
            Point topPoint = new Point(0, 0);
            Point bottomPoint = new Point(0, 0);
            Rect rectFace = new Rect();

            if (ldPoints != null) {
                for (int j = 0; j < count; j++) {
                    if (!initialized) {
                        leftPoint.x = ldPoints[faceInnerArray[i]].x;
                        leftPoint.y = ldPoints[faceInnerArray[i]].y;

                        rightPoint.x = ldPoints[faceInnerArray[i]].x;
                        rightPoint.y = ldPoints[faceInnerArray[i]].y;

                        topPoint.x = ldPoints[faceInnerArray[i]].x;
                        topPoint.y = ldPoints[faceInnerArray[i]].y;

                        bottomPoint.x = ldPoints[faceInnerArray[i]].x;
                        bottomPoint.y = ldPoints[faceInnerArray[i]].y;

                        initialized = true;
                        i++;
                    } else {
                        if (ldPoints[faceInnerArray[i]].x < leftPoint.x) {
                            leftPoint.x = ldPoints[faceInnerArray[i]].x;
                            leftPoint.y = ldPoints[faceInnerArray[i]].y;
                        }

                        if (ldPoints[faceInnerArray[i]].y < topPoint.y) {
                            topPoint.x = ldPoints[faceInnerArray[i]].x;
                            topPoint.y = ldPoints[faceInnerArray[i]].y;
                        }

                        if (ldPoints[faceInnerArray[i]].x > rightPoint.x) {
                            rightPoint.x = ldPoints[faceInnerArray[i]].x;
                            rightPoint.y = ldPoints[faceInnerArray[i]].y;
                        }

                        if (ldPoints[faceInnerArray[i]].y > bottomPoint.y) {
                            bottomPoint.x = ldPoints[faceInnerArray[i]].x;
                            bottomPoint.y = ldPoints[faceInnerArray[i]].y;
                        }
                        i++;
                    }
                }

                rectFace.left = leftPoint.x;
                rectFace.right = rightPoint.x;
                rectFace.top = topPoint.y;
                rectFace.bottom = bottomPoint.y;
            } else {
                return null;
            }

            return rectFace;
        }

        private boolean isBlurredFaceImage(ImageBuffer imageData, int width, int height, CaptureResult captureResult) {
            boolean isBlurred = false;
            // A shake found earlier in the same task ends the check with false.
            Pair result = mResultMap.get(UNIT_DEVICE_SHAKEN);

            if (result != null) {
                if ((boolean)result.first) {
                    CLog.v(SEC_INTELLIGENT_GUIDE_V1_TAG,"Return, is shaken");
                    return isBlurred;
                }
            }

            isBlurred = detectBlurredFace(imageData, width, height, captureResult);
            return isBlurred;
        }
    }

    /**
     * Runs face landmark detection on previews and pictures. Native code delivers the landmarks
     * through a callback, which stores the face info in mResultMap for the closed-eye and
     * blurred-face units.
     */
    private class FaceLDDetectUnit extends UnitBase {
        /**
         * One face info reused for every frame; detectFaceLandmark resets faceNum before each
         * detection.
         */
        private IntelligentGuideFaceInfo mFaceInfo = null;
        /**
         * Face count of the last reported frame. The callback uses it to decide whether to keep
         * the previous face order.
         */
        private int mPrevFaceNum = 0;

        public FaceLDDetectUnit(int priority) {
            super(UNIT_FACE_LD_DETECTOR, priority);
            // Hands mIntelligentGuideFaceDataNativeCallback to setNativeCallback, so landmark data
            // from native code reaches this unit.
            setNativeCallback(mIntelligentGuideFaceDataNativeCallback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            if (event == EVENT_PREVIEW || event == EVENT_PICTURE) {
                detectFaceLandmark(imageData, width, height, event == EVENT_PICTURE, captureResult);
            }
        }

        @Override
        protected void onStart() {
            // Starts with an empty face info built from null data and zero faces.
            mFaceInfo = new IntelligentGuideFaceInfo(null);
            mFaceInfo.faceNum = 0;
            mPrevFaceNum = 0;
        }

        @Override
        protected void onStop() {
        }

        /**
         * Euclidean distance between two centers; for example, (0,0) to (3,4) gives 5.
         */
        private float getDistance(float fPrevX, float fPrevY, float fCurrentX, float fCurrentY) {
            float fDistance = (fPrevX - fCurrentX) * (fPrevX - fCurrentX) + (fPrevY - fCurrentY)
                    * (fPrevY - fCurrentY);
            return (float)Math.sqrt(fDistance);
        }

        /**
         * Builds a face info from the native int array. When the face count matches the previous
         * non-zero count, the slots are reordered; otherwise faces are copied in native order.
         * Because the closed-eye history is kept per slot, a stable order keeps that history with
         * the same face.
         */
        private final NativeCallback<int[], Void, Void> mIntelligentGuideFaceDataNativeCallback =
                new NativeCallback<int[], Void, Void>(UNIT_FACE_LD_DETECTOR) {
                    @Override
                    public void onPostEventFromNative(int [] pData, Void arg2, Void arg3) {
                        IntelligentGuideFaceInfo intelligentFaceInfo = new IntelligentGuideFaceInfo(pData);

                        if (pData != null && pData.length > 0) {
                            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG,"getFaceLandmark : faceNum : " + pData[0]);
                            mFaceInfo.faceNum = intelligentFaceInfo.faceNum;

                            // Example: the previous slots are centered at (100,100) and (300,100),
                            // and the new list has (305,100) then (98,102). Slot 0 takes index 1
                            // and slot 1 takes index 0, so the order stays the same.
                            if (mPrevFaceNum != 0 && mPrevFaceNum == intelligentFaceInfo.faceNum) {
                                // Keep face order stable by matching each previous face with the nearest current face
                                boolean[] bFacePosUsed = new boolean[3];
                                Arrays.fill(bFacePosUsed, false);

                                for (int iPrevPos = 0; iPrevPos < mFaceInfo.faceNum; iPrevPos++) {
                                    int iNearPos = -1;
                                    float fDistance = Float.MAX_VALUE;
                                    float fPrevX = mFaceInfo.faceBounds[iPrevPos].centerX();
                                    float fPrevY = mFaceInfo.faceBounds[iPrevPos].centerY();
                                    float fTemp = fDistance;

                                    for (int iCurrPos = 0; iCurrPos < intelligentFaceInfo.faceNum; iCurrPos++) {
                                        if (!bFacePosUsed[iCurrPos]) {
                                            fTemp = getDistance(fPrevX, fPrevY, intelligentFaceInfo.faceBounds[iCurrPos].centerX(), intelligentFaceInfo.faceBounds[iCurrPos].centerY());
                                            if (fDistance > fTemp) {
                                                fDistance = fTemp;
                                                iNearPos = iCurrPos;
                                            }
                                        }
                                    }

                                    mFaceInfo.faceBounds[iPrevPos] = intelligentFaceInfo.faceBounds[iNearPos];
                                    mFaceInfo.ldPoints[iPrevPos] = intelligentFaceInfo.ldPoints[iNearPos];
                                    bFacePosUsed[iNearPos] = true;
                                }

                            } else {
                                for (int iPos = 0; iPos < intelligentFaceInfo.faceNum; iPos++) {
                                    mFaceInfo.faceBounds[iPos] = intelligentFaceInfo.faceBounds[iPos];
                                    mFaceInfo.ldPoints[iPos] = intelligentFaceInfo.ldPoints[iPos];
                                }
                            }
                        }

                        // Recorded and reported even when pData is null or empty; in that case
                        // faceNum is not updated here.
                        mPrevFaceNum = mFaceInfo.faceNum;
                        updateResult(mFaceInfo);
                    }
                };

        /**
         * Clears the face count and returns early for image-less tasks. It then computes the image
         * orientation from the device orientation, lens facing and sensor orientation, adjusts it
         * for flipped stills, and hands the buffer to native landmark detection.
         */
        private void detectFaceLandmark(ImageBuffer imageData, int width, int height, boolean isStill, CaptureResult captureResult) {
            mFaceInfo.faceNum = 0;
            if (imageData == null) {
                return;
            }
            int angle = ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
            ImageInfo pictureImageInfo = imageData.getImageInfo();

            if (isStill) {
                boolean isFlipped = false;
                if(captureResult != null) {
                    Integer mode = captureResult.get(SemCaptureResult.SCALER_FLIP_MODE);
                    // A still with flip mode 1 at 90 or 270 degrees is turned by 180, so 90
                    // becomes 270 and 270 becomes 90. Angles of 0 and 180 stay as they are.
                    if (mode != null && Objects.equals(mode, 1)) {
                        isFlipped = true;
                    }
                }

                if(isFlipped) {
                    if(angle%180 != 0) {
                        angle = (angle+180)%360;
                    }
                }
            }

            // Recorded before detection so that later units know which axes the landmarks use.
            mFaceInfo.imageOrientation = angle;

            BufferInfo imageDataBufferInfo = new BufferInfo(imageData, pictureImageInfo.getSize(), pictureImageInfo.getStrideInfo());
            nativeCall(NATIVE_COMMAND_GET_FACE_LANDMARK, imageDataBufferInfo, angle);
        }
    }

    /**
     * Shared lifecycle for all units. update does nothing until start has run, and stop throws
     * when the unit is not started, so start and stop must alternate.
     */
    private abstract class UnitBase implements Unit {
        /**
         * Ids are the keys of mResultMap and are the value the node callback receives as the
         * event.
         */
        static final int UNIT_DEVICE_SHAKEN = 1;
        static final int UNIT_LENS_DIRT = 2;
        static final int UNIT_FACE_LD_DETECTOR = 100;
        static final int UNIT_BLURRED_FACE = 4;
        static final int UNIT_CLOSED_EYES = 3;
        static final int UNIT_BACK_LIGHT = 5;

        protected int mId;
        protected int mPriority;
        protected UnitCallback mUnitCallback;
        /**
         * Atomic, so start, stop and update see one state across threads.
         */
        private AtomicBoolean mStarted = new AtomicBoolean(false);

        protected UnitBase(int id, int priority) {
            this(id, priority, null);
        }

        protected UnitBase(int id, int priority, UnitCallback unitCallback) {
            mId = id;
            mPriority = priority;
            mUnitCallback = unitCallback;
        }

        protected abstract void onStart();
        protected abstract void onStop();

        protected abstract void onEvent(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult);

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public final void start() {
            // getAndSet makes a second start throw instead of running onStart twice.
            if (mStarted.getAndSet(true)) {
                throw new IllegalStateException(String.format(Locale.getDefault(), "Unit(%d) already started.", getId()));
            }
            onStart();
        }

        @Override
        public final void stop() {
            if (!mStarted.getAndSet(false)) {
                throw new IllegalStateException(String.format(Locale.getDefault(), "Unit(%d) already stopped.", getId()));
            }
            onStop();
        }

        @Override
        public final void update(ImageBuffer imageData, int width, int height, int event, CaptureResult captureResult) {
            // Frames that reach a stopped unit are dropped silently.
            if (mStarted.get()) {
                onEvent(imageData, width, height, event, captureResult);
            }
        }

        protected final boolean isStarted() {
            return mStarted.get();
        }

        /**
         * Stores (result, priority) under the unit id, replacing any earlier result for this
         * frame, then calls the callback. addUnitEvent therefore already sees the new entry.
         */
        protected final <T> void updateResult(T result) {
            if (mResultMap != null) {
                mResultMap.put(getId(), new Pair<>(result, getPriority()));
            }
            if (mUnitCallback != null) {
                mUnitCallback.onUnitResult(this);
            }
        }
    }

    /**
     * Lets a unit tell the node that it has just stored a result.
     */
    public interface UnitCallback {
        void onUnitResult(Unit unit);
    }

    /* =========== ↓ JNI ↓ =========== */
    /** @see Command */
    private static final Command<Void> NATIVE_COMMAND_INIT =
            new Command<Void>(1) {
            };

    /**
     * Sent from onDeinitialized after every unit has stopped.
     */
    private static final Command<Void> NATIVE_COMMAND_RELEASE =
            new Command<Void>(2) {
            };

    /**
     * Takes the buffer with its size and strides plus the orientation angle. Landmarks come back
     * through the unit's native callback, and the return value is not used here.
     */
    private static final Command<Boolean> NATIVE_COMMAND_GET_FACE_LANDMARK =
            new Command<Boolean>(3, BufferInfo.class, Integer.class) {
            };

    /**
     * Takes the picture buffer and three boxes: inner face, left eye and right eye. A true result
     * means the face is blurred.
     */
    private static final Command<Boolean> NATIVE_COMMAND_CHECK_BLURRED_FACE =
            new Command<Boolean>(4, BufferInfo.class, Rect[].class) {
            };

    /**
     * Decodes a JPEG of the given size and byte count into a new DirectBuffer.
     */
    private static final Command<DirectBuffer> NATIVE_COMMAND_DECODE_JPEG =
            new Command<DirectBuffer>(5, DirectBuffer.class, Size.class, Integer.class) {
            };

    /**
     * Declared with a DirectBuffer result, which detectBlurredFace does not read.
     */
    private static final Command<DirectBuffer> NATIVE_COMMAND_SET_IMAGE_ORIENTATION =
            new Command<DirectBuffer>(6, Integer.class) {
            };

    /**
     * Takes the buffer and eight floats of eye corners; a true result means the eyes are closed.
     */
    private static final Command<Boolean> NATIVE_COMMAND_CHECK_BLINK =
            new Command<Boolean>(7, BufferInfo.class, float[].class) {
            };
    /* =========== ↑ JNI ↑ =========== */
}
