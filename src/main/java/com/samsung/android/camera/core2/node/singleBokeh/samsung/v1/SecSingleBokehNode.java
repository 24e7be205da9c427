/*
 * Applies single-camera bokeh through native commands. Depth map bytes are copied into
 * mDepthBuffer, preview frames are processed in place with that buffer, and captured pictures are
 * rendered into mResultBuffer at the output picture size. Picture handling depends on the format:
 * YUV pictures go through native capture processing with faces, the AF rectangle and landmarks,
 * while JPEG pictures only record their original bytes as SEF data before being forwarded. The
 * depth and preview methods lock on the instance, but picture processing locks only mPictureLock,
 * so a capture does not block preview work.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung.v1;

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

import java.util.Objects;
import java.util.Optional;

public class SecSingleBokehNode extends SecSingleBokehNodeBase {
    /**
     * The log tag is the simple class name prefixed with "V1/".
     */
    private static final CLog.Tag SEC_SINGLE_BOKEH_V1_TAG = new CLog.Tag("V1/" + SecSingleBokehNode.class.getSimpleName());

    public SecSingleBokehNode(SingleBokehNodeBase.SingleBokehInitParam param, SingleBokehNodeBase.NodeCallback nodeCallback) {
        // Passes the init param and callback unchanged to the base constructor.
        super(1500100, SEC_SINGLE_BOKEH_V1_TAG, param, nodeCallback);
    }

    /**
     * Left empty, so preview face info is ignored here. Capture reads its faces from the extra
     * bundle instead.
     */
    @Override
    public void setPreviewHwFaceInfo(Face[] faces, Rect sensorActiveArraySize, Rect cropRegion) {

    }

    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extra) {
        // Copies the depth map into mDepthBuffer and returns the input unchanged. Without a depth
        // buffer the map only passes through. Any exception is logged and turned into a null
        // result.
        try {
            if (mDepthBuffer != null) {
                // Rewinding first makes the copy start at position 0, whatever an earlier preview
                // call left behind.
                mDepthBuffer.rewind();
                depthMap.get(mDepthBuffer);
            }
            return depthMap;
        } catch (Exception e) {
            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processDepthMap fail - " + e);
            return null;
        }
    }

    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extra) {
        try {
            // The frame is processed in place through its native context, using the current depth
            // buffer and the frame's own strides. That is why the same Image object is returned.
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(preview), mDepthBuffer, new ImageInfo.StrideInfo(preview));
            if (mDepthBuffer != null) {
                // Rewinds after the native call so the next depth copy or preview pass starts at
                // position 0.
                mDepthBuffer.rewind();
            }
            return preview;
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPreview fail - " + e);
            return null;
        }
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extra) {
        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture E - picture %s", picture);
        synchronized (mPictureLock) {
            // When the extra bundle carries a separate image buffer, the incoming picture's bytes
            // are saved as the origin image in SEF slot 1. The keep-origin flag is cleared, and
            // the bundled buffer becomes the picture that is processed.
            if (extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) != null) {
                byte[] originImageData = new byte[picture.capacity()];
                picture.get(originImageData);
                picture.rewind();
                CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "set SefData - origin image");
                mSefData.put(1, originImageData);
                extra.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);
                picture = extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
                picture.rewind();
            }

            ImageInfo imageInfo = picture.getImageInfo();
            switch (imageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    try {
                        TotalCaptureResult result = imageInfo.getCaptureResult();
                        Size inputPictureSize;
                        Size inputStrideSize;
                        Rect validImgRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                        // Valid Image Region is null or invalid :
                        if (ImageUtils.isInvalidRect(validImgRegion)) {
                            CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                            validImgRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
                            inputPictureSize = imageInfo.getSize();
                            inputStrideSize = new Size(imageInfo.getStrideInfo().getRowStride(), imageInfo.getStrideInfo().getHeightSlice());
                        } else {
                            inputPictureSize = new Size(validImgRegion.width(), validImgRegion.height());
                            // The real strides are used only when the region covers the whole
                            // picture. For a 4000x2250 region inside a 4000x3000 picture, the
                            // input size and stride are both 4000x2250.
                            if (imageInfo.getSize().getWidth() == validImgRegion.width() &&
                                    imageInfo.getSize().getHeight() == validImgRegion.height()) {
                                inputStrideSize = new Size(imageInfo.getStrideInfo().getRowStride(), imageInfo.getStrideInfo().getHeightSlice());
                            } else {
                                inputStrideSize = inputPictureSize;
                            }
                        }

                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: Picture Size %s, Valid Image Region %s, input strideInfo %s",
                                imageInfo.getSize(), validImgRegion, inputStrideSize);
                        // Tells later stages that this picture needs no crop.
                        extra.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, false);

                        ImageInfo.StrideInfo outputStrideInfo = imageInfo.getStrideInfo();
                        // Widens the output stride to at least the output size in each dimension.
                        // For an output of 4032x3024 and a stride of 4000x3000 it becomes
                        // 4032x3024. A stride of 4096x3072 is kept as it is.
                        if (mOutputPictureSize.getWidth() > imageInfo.getStrideInfo().getRowStride() ||
                                mOutputPictureSize.getHeight() > imageInfo.getStrideInfo().getHeightSlice()) {
                            outputStrideInfo = new ImageInfo.StrideInfo(new Size(Math.max(mOutputPictureSize.getWidth(), imageInfo.getStrideInfo().getRowStride()),
                                    Math.max(mOutputPictureSize.getHeight(), imageInfo.getStrideInfo().getHeightSlice())));
                        }
                        int outBufferSize = ImageUtils.getNV21BufferSize(mOutputPictureSize, outputStrideInfo);
                        // The result buffer is reallocated only when the NV21 size changes, so
                        // captures of the same size reuse one buffer.
                        if (mResultBuffer == null || mResultBuffer.capacity() != outBufferSize) {
                            CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: allocate resultBuffer - " + outBufferSize);
                            mResultBuffer = DirectBuffer.allocate(outBufferSize);
                        }
                        mResultBuffer.rewind();

                        // The beauty scene index is applied only when the capture result provides
                        // one.
                        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX))
                                .ifPresent(this::setSceneBvProperty);

                        // Writes the widened stride back into the picture only when it changed, so
                        // the native call and the next node see the enlarged layout.
                        if (!Objects.equals(outputStrideInfo, imageInfo.getStrideInfo())) {
                            picture.getImageInfo().setStrideInfo(outputStrideInfo);
                        }
                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: output strideInfo %s", picture.getImageInfo().getStrideInfo());

                        Face[] capturedFaces = extra.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES);

                        // AF Regions
                        MeteringRectangle[] afRegion = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);
                        // Only the first AF region is used. With no regions afRect stays null.
                        Rect afRect = (afRegion != null && afRegion.length > 0) ? afRegion[0].getRect() : null;
                        Integer sensorStreamType = null;
                        // The sensor stream type is read only when sensor crop is supported.
                        // Otherwise null selects the active array size.
                        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                            sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                        }
                        // Maps the AF rectangle from active-array coordinates to picture
                        // coordinates, using the crop region from the capture result.
                        CalculationUtils.convertRectActiveArrayBaseToImageBase(afRect,
                                picture.getImageInfo().getSize(),
                                mCamCapability.getSensorInfoActiveArraySize(sensorStreamType),
                                SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

                        // Faces
                        Size previewSize = (mPreviewSize != null && mPreviewSize.getWidth() > 0) ? mPreviewSize : extra.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE);
                        // Face coordinates are normalized against mPreviewSize when its width is
                        // positive, and against the preview size in the extra bundle otherwise.
                        convertDataImageBaseToNormalizeArrayBase(capturedFaces, previewSize);

                        // Landmarks
                        int[][] capturedLandmarkX = extra.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X);
                        int[][] capturedLandmarkY = extra.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y);
                        // Bundles the input size and stride, the output stride, the faces, the AF
                        // rectangle and the landmark arrays for the native capture command.
                        SingleBokehNodeBase.SingleBokehCaptureParam param = new SingleBokehNodeBase.SingleBokehCaptureParam(inputPictureSize,
                                new ImageInfo.StrideInfo(inputStrideSize),
                                outputStrideInfo,
                                capturedFaces,
                                afRect,
                                capturedLandmarkX,
                                capturedLandmarkY);
                        NativeNode.Command<Boolean> command = NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE;
                        // A false native result marks the SEF process with a null payload. What
                        // happens next depends on whether the input size already equals the output
                        // size.
                        if (!nativeCall2(command, picture, mResultBuffer, param).booleanValue()) {
                            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPicture fail - process SingleBokeh for capture fail");
                            extra.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(mSefProcessId, null));
                            // Matching sizes return the picture as it is. Otherwise the content of
                            // mResultBuffer is returned at the output size.
                            if (Objects.equals(inputPictureSize, mOutputPictureSize)) {
                                CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                                return picture;
                            } else {
                                mResultBuffer.rewind();
                                mResultImageInfo.copyFrom(picture.getImageInfo());
                                mResultImageInfo.setSize(mOutputPictureSize);

                                // The result is copied into a freshly allocated buffer, so the
                                // returned output does not share mResultBuffer, which the next
                                // capture overwrites.
                                ImageBuffer output = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
                                output.put(mResultBuffer);
                                output.rewind();
                                mResultBuffer.rewind();

                                CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                                return output;
                            }
                        }
                        // On success mResultImageInfo is set to the picture's info at the output
                        // size before the picture is forwarded to the next node.
                        mResultBuffer.rewind();
                        mResultImageInfo.copyFrom(picture.getImageInfo());
                        mResultImageInfo.setSize(mOutputPictureSize);
                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                        return sendNextNode(picture, extra);
                    } catch (InvalidOperationException e) {
                        CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPicture fail - " + e);
                        // Reports the failure to the node callback and returns null instead of a
                        // picture.
                        mNodeCallback.onError(3);
                        return null;
                    }
                // JPEG input gets no native processing. Its original bytes are saved in SEF slot
                // 1, and it is forwarded unchanged after a rewind that restores its read position.
                case ImageFormat.JPEG:
                    byte[] originImageData = new byte[picture.capacity()];
                    picture.get(originImageData);
                    picture.rewind();
                    CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "set SefData - origin image");
                    mSefData.put(1, originImageData);
                    CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                    return sendNextNode(picture, extra);
                // Any format other than YUV_420_888 or JPEG produces a null result.
                default:
                    CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                    return null;
            }
        }
    }

}
