/*
 * Applies single-camera bokeh (background blur) to preview frames and still pictures through a
 * native library, and passes the results to the next node. The constructor records the preview and
 * capture enable flags, and onInitialized sends them to the native side before the base class
 * initializes. reconfigure swaps in new sizes and re-initializes the library when the lens
 * direction changes. Preview frames go through processPreview, which can use the depth data that
 * processDepthMap last stored. Pictures go through processPicture, which gathers the valid region,
 * strides, focus area and face data from the capture result and the extras, then runs the capture
 * command.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung.v2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.samsung.SecSingleBokehNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecSingleBokehNode extends SecSingleBokehNodeBase {

    /**
     * Log tag for this class; its prefix keeps these log lines apart from the base class's.
     */
    private static final CLog.Tag SEC_SINGLE_BOKEH_V2_TAG = new CLog.Tag("V2/" + SecSingleBokehNode.class.getSimpleName());

    /**
     * Takes two Boolean arguments, the preview and capture enable flags. It is sent before the
     * library's init command, both at first initialization and on re-initialization.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT_ENABLE =
            new NativeNode.Command<Void>(0x2710, Boolean.class, Boolean.class) {
            };
    /**
     * Takes the face array, in the same form the camera reports it, for preview frames.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PREVIEW_HW_FACE_INFO =
            new NativeNode.Command<Void>(0x2711, Face[].class) {
            };
    /**
     * Same argument shape as the preview face command, but used on the still capture path.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PICTURE_HW_FACE_INFO =
            new NativeNode.Command<Void>(0x2712, Face[].class) {
            };

    /**
     * Static, so these flags belong to the class rather than to one node. Each constructor
     * overwrites them, and both are read whenever NATIVE_COMMAND_INIT_ENABLE is sent.
     */
    private static boolean mEnablePreview;
    private static boolean mEnableCapture;

    public SecSingleBokehNode(final SingleBokehNodeBase.SingleBokehInitParam initParam, final SingleBokehNodeBase.NodeCallback callback) {
        super(1500200, SEC_SINGLE_BOKEH_V2_TAG, initParam, callback);

        // Copied before any native call, because onInitialized and reconfigure read these fields
        // rather than the init parameter.
        mEnablePreview = initParam.enablePreview;
        mEnableCapture = initParam.enableCapture;
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Must come before super.onInitialized, so the library knows which paths are enabled
        // before its own init runs.
        nativeCall(NATIVE_COMMAND_INIT_ENABLE, mEnablePreview, mEnableCapture);

        super.onInitialized(initParams);
    }

    @Override
    synchronized public void reconfigure(final SingleBokehNodeBase.SingleBokehInitParam initParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);
        // Clearing the depth buffer makes processDepthMap and processPreview skip depth handling
        // until a new buffer is assigned.
        mDepthBuffer = null;

        mPreviewSize = initParam.previewSize;
        mSefProcessId = initParam.sefProcessId;
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        mResultImageInfo = new ImageInfo();
        // Drops any SEF payload, such as the origin image stored by processPicture, left over from
        // the old configuration.
        mSefData.clear();

        // mLensFacing still holds the old value here, so the library is re-initialized only on a
        // real front/back switch, and only if it was already initialized. A first-time configure
        // leaves initialization to onInitialized.
        if (isInitialized() && !Objects.equals(mLensFacing, initParam.camCapability.getLensFacing())) {
            // Enable flags are resent before the init command, in the same order onInitialized
            // uses.
            nativeCall(NATIVE_COMMAND_INIT_ENABLE, mEnablePreview, mEnableCapture);

            if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, initParam.camCapability.getLensFacing())) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        }

        // Updated after the check above, so the next reconfigure compares against this
        // configuration.
        mLensFacing = initParam.camCapability.getLensFacing();
    }

    @Override
    public void setPreviewHwFaceInfo(Face[] hwFaces, Rect sensorActiveArraySize, Rect cropRegion) {
        // A null face array sends nothing, so the native side keeps whatever it last received.
        if (hwFaces != null) {
            Rect[] previewHwFaces = new Rect[hwFaces.length];
            int i;

            for (i = 0; i < previewHwFaces.length; ++i) {
                previewHwFaces[i] = hwFaces[i].getBounds();
                // Each rectangle is a copy from getBounds, moved from active-array coordinates
                // into preview-image coordinates using the current preview size and crop region.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(previewHwFaces[i], mPreviewSize, sensorActiveArraySize, cropRegion);
            }

            nativeCall(NATIVE_COMMAND_SET_PREVIEW_HW_FACE_INFO, hwFaces);
        }
    }

    /**
     * Called from processPicture with the valid input region size, so the face rectangles are
     * mapped onto the picture rather than the preview.
     */
    public void setPictureHwFaceInfo(Size inputPictureSize, Face[] hwFaces, Rect sensorActiveArraySize, Rect cropRegion) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "setPictureHwFaceInfo");
        if (hwFaces != null) {
            Rect[] pictureFacesInfo = new Rect[hwFaces.length];
            int[] scores = new int[hwFaces.length];

            CLog.i(getNodeTag(), "setPictureHwFaceInfo: face num=" + hwFaces.length);
            int i = 0;

            for (int length = pictureFacesInfo.length; i < length; ++i) {
                scores[i] = hwFaces[i].getScore();
                pictureFacesInfo[i] = hwFaces[i].getBounds();
                // Maps each bound into picture coordinates; for a valid region of 3968x2976 the
                // rectangles are scaled against that size, not the full buffer size.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(pictureFacesInfo[i], inputPictureSize, sensorActiveArraySize, cropRegion);
            }

            nativeCall(NATIVE_COMMAND_SET_PICTURE_HW_FACE_INFO, hwFaces);
        }
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer inputBuffer, ExtraBundle extra) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture E - picture %s", inputBuffer);
        // Locks on mPictureLock, not on this, so a picture can be processed while the synchronized
        // preview and depth methods run on the node's monitor.
        synchronized (mPictureLock) {
            ImageBuffer resultBuffer = null;

            // When an extra image buffer is supplied, the incoming buffer's bytes are kept as the
            // SEF origin image (key 1), and the extra buffer becomes the input actually processed.
            if (extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) != null) {
                byte[] data = new byte[inputBuffer.capacity()];
                inputBuffer.get(data);
                // Rewinds after the bulk read so the buffer can be read again from position zero.
                inputBuffer.rewind();
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "set SefData - origin image");
                mSefData.put(1, data);

                // Set to false because the origin image now travels in the SEF data.
                extra.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);
                inputBuffer = extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
                inputBuffer.rewind();
            }
            ImageInfo inputImageInfo = inputBuffer.getImageInfo();
            Rect imgRegionRect;
            switch (inputImageInfo.getFormat()) {
                // A JPEG input is not blurred. Its bytes are stored as the SEF origin image under
                // key 1, replacing any earlier entry, and the buffer goes to the next node
                // unchanged.
                case ImageFormat.JPEG:
                    byte[] data = new byte[inputBuffer.capacity()];
                    inputBuffer.get(data);
                    inputBuffer.rewind();
                    CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "set SefData - origin image");
                    mSefData.put(1, data);
                    CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                    return sendNextNode(inputBuffer, extra);
                case ImageFormat.YUV_420_888: {
                    try {
                        TotalCaptureResult totalCaptureResult = inputImageInfo.getCaptureResult();
                        imgRegionRect = SemCaptureResult.get(totalCaptureResult,
                                SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                        Size inputRegion;
                        Size strideRegion;
                        // With no usable valid-region rectangle, the whole picture is treated as
                        // valid and the buffer's real row stride and height slice describe the
                        // input layout.
                        if (ImageUtils.isInvalidRect(imgRegionRect)) {
                            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                            imgRegionRect = new Rect(0, 0, inputImageInfo.getSize().getWidth(), inputImageInfo.getSize().getHeight());
                            inputRegion = inputImageInfo.getSize();
                            strideRegion = new Size(inputImageInfo.getStrideInfo().getRowStride(), inputImageInfo.getStrideInfo().getHeightSlice());
                        } else {
                            inputRegion = new Size(imgRegionRect.width(), imgRegionRect.height());
                            // When the valid region is smaller than the picture, for example
                            // 3968x2976 inside 4000x3000, the region's own size is used as the
                            // stride. When the sizes match, the real row stride and height slice
                            // are kept.
                            if (inputImageInfo.getSize().getWidth() != imgRegionRect.width() ||
                                    inputImageInfo.getSize().getHeight() != imgRegionRect.height()) {
                                strideRegion = inputRegion;
                            } else {
                                strideRegion = new Size(inputImageInfo.getStrideInfo().getRowStride(),
                                        inputImageInfo.getStrideInfo().getHeightSlice());
                            }
                        }

                        CLog.i(SEC_SINGLE_BOKEH_V2_TAG,
                                "processPicture: Picture Size %s, Valid Image Region %s, input strideInfo %s",
                                inputImageInfo.getSize(), imgRegionRect, strideRegion
                        );

                        // The native call produces the output size directly, so later nodes are
                        // told not to crop.
                        extra.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, false);

                        ImageInfo.StrideInfo outStrideInfo = inputImageInfo.getStrideInfo();
                        // Grows the output stride in each dimension to fit the output size. For
                        // example, a 4096x3072 output against a 4032 row stride and 3024 height
                        // slice gives a 4096x3072 stride.
                        if (mOutputPictureSize.getWidth() > inputImageInfo.getStrideInfo().getRowStride() ||
                                mOutputPictureSize.getHeight() > inputImageInfo.getStrideInfo().getHeightSlice()) {
                            outStrideInfo = new ImageInfo.StrideInfo(
                                    new Size(Math.max(mOutputPictureSize.getWidth(), inputImageInfo.getStrideInfo().getRowStride()),
                                            Math.max(mOutputPictureSize.getHeight(), inputImageInfo.getStrideInfo().getHeightSlice())));
                        }

                        int cropResultBufferSize = ImageUtils.getNV21BufferSize(mOutputPictureSize, outStrideInfo);
                        // The direct result buffer is reused across pictures and reallocated only
                        // when the required NV21 size changes.
                        if (mResultBuffer == null || mResultBuffer.capacity() != cropResultBufferSize) {
                            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: allocate resultBuffer - " + cropResultBufferSize);
                            mResultBuffer = DirectBuffer.allocate(cropResultBufferSize);
                        }
                        mResultBuffer.rewind();

                        // The scene BV property is set only when the capture result carries a
                        // beauty scene index.
                        Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                                        SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX))
                                .ifPresent(this::setSceneBvProperty);

                        // The input's image info takes the enlarged output stride, so that stride
                        // travels with inputBuffer when it goes to the next node.
                        if (!Objects.equals(outStrideInfo, inputImageInfo.getStrideInfo())) {
                            inputBuffer.getImageInfo().setStrideInfo(outStrideInfo);
                        }
                        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: output strideInfo %s",
                                inputBuffer.getImageInfo().getStrideInfo());

                        Rect focusRegionRect = null;
                        MeteringRectangle[] meterRegionRect =
                                SemCaptureResult.get(totalCaptureResult, CaptureResult.CONTROL_AF_REGIONS);
                        // Only the first AF metering region is used as the focus point; with no
                        // regions the focus rectangle stays null.
                        if (meterRegionRect != null && meterRegionRect.length > 0) {
                            focusRegionRect = meterRegionRect[0].getRect();
                        }

                        Integer sensorStreamType = null;
                        // The sensor stream type is read only on devices with sensor-crop support;
                        // otherwise null is passed when looking up the active array size.
                        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                            sensorStreamType = SemCaptureResult.get(totalCaptureResult,
                                    SemCaptureResult.SENSOR_STREAM_TYPE);
                        }
                        Rect sensorActiveArray = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
                        Rect cropRegion = SemCaptureResult.get(totalCaptureResult,
                                CaptureResult.SCALER_CROP_REGION);
                        CalculationUtils.convertRectActiveArrayBaseToImageBase(focusRegionRect,
                                inputBuffer.getImageInfo().getSize(), sensorActiveArray, cropRegion);

                        // Uses the configured preview size when it has a positive width, and
                        // otherwise the preview size sent in the extras. The preview faces are
                        // normalized against whichever size is chosen.
                        Size previewSize = mPreviewSize != null && mPreviewSize.getWidth() > 0 ?
                                mPreviewSize : extra.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE);

                        Face[] faces = extra.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES);
                        convertDataImageBaseToNormalizeArrayBase(faces, previewSize);

                        Face[] hwPictureFaces = SemCaptureResult.get(totalCaptureResult, CaptureResult.STATISTICS_FACES);
                        // Hardware faces from this capture result are sent before the capture
                        // command so the library can use them.
                        setPictureHwFaceInfo(inputRegion, hwPictureFaces, sensorActiveArray, cropRegion);

                        int[][] landmarkX = extra.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X);
                        int[][] landmarkY = extra.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y);
                        // nativeCall2 returns false when processing fails. The capture parameters
                        // pair the valid region and its stride with the output stride chosen
                        // above.
                        if (!nativeCall2(NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE,
                                inputBuffer,
                                mResultBuffer,
                                new SingleBokehNodeBase.SingleBokehCaptureParam(inputRegion,
                                        new ImageInfo.StrideInfo(strideRegion),
                                        outStrideInfo,
                                        faces,
                                        focusRegionRect,
                                        landmarkX,
                                        landmarkY
                                )
                        )) {
                            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPicture fail - process SingleBokeh for capture fail");

                            // Sends the SEF process id with a null payload on failure.
                            extra.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(mSefProcessId, null));
                            // When the valid region already equals the output size, the input
                            // buffer is returned directly.
                            if (Objects.equals(inputRegion, mOutputPictureSize)) {
                                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                                return inputBuffer;
                            }

                            mResultBuffer.rewind();
                            // Otherwise the result buffer's contents are copied into a new
                            // ImageBuffer sized to the output picture, and the direct buffer is
                            // rewound again for the next capture.
                            mResultImageInfo.copyFrom(inputBuffer.getImageInfo());
                            mResultImageInfo.setSize(mOutputPictureSize);
                            resultBuffer = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
                            resultBuffer.put(mResultBuffer);
                            resultBuffer.rewind();
                            mResultBuffer.rewind();
                            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                            return resultBuffer;
                        }
                        // On success the result image info is set to the output size, but
                        // inputBuffer, carrying its updated stride info, is what goes to the next
                        // node.
                        mResultBuffer.rewind();
                        mResultImageInfo.copyFrom(inputBuffer.getImageInfo());
                        mResultImageInfo.setSize(mOutputPictureSize);
                        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                        return sendNextNode(inputBuffer, extra);
                    } catch (InvalidOperationException e) {
                        CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPicture fail - " + e);
                        // Reports error code 3 through the node callback; execution then breaks
                        // out and returns resultBuffer, which is still null.
                        mNodeCallback.onError(3);
                    }
                    break;
                }
                // Any format other than JPEG or YUV_420_888 produces no output.
                default: {
                    CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                    return null;
                }
            }
            return resultBuffer;
        }
    }

    @Override
    synchronized public ImageBuffer processDepthMap(ImageBuffer inputBuffer, ExtraBundle extra) {
        try {
            // Depth data is read into the stored buffer only when one exists; the input buffer is
            // returned either way, and null is returned if the read throws.
            if (mDepthBuffer != null) {
                // Rewound first so the read starts at position zero.
                mDepthBuffer.rewind();
                inputBuffer.get(mDepthBuffer);
            }
            return inputBuffer;
        } catch (Exception e) {
            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processDepthMap fail - " + e);
        }
        return null;
    }

    @Override
    synchronized public Image processPreview(Image inputPreview, ExtraBundle extra) {
        try {
            // Sends the preview image's native context, the current depth buffer (which may be
            // null) and the image's stride layout to the preview bokeh command.
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(inputPreview),
                    mDepthBuffer,
                    new ImageInfo.StrideInfo(inputPreview));
            if (mDepthBuffer != null) {
                // Rewound after native use so the next processDepthMap call writes from the start.
                mDepthBuffer.rewind();
            }
            // Returns the same Image object that was passed in; null is returned only if the
            // native call throws InvalidOperationException.
            return inputPreview;
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPreview fail - " + e);
        }
        return null;
    }
}
