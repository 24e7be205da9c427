/*
 * Runs a native star effect on preview frames and on still pictures. Preview capture results are
 * only stored, and the next preview frame reads its zoom ratio from the stored one. Each preview
 * frame sends its size to the engine once per initialization, then runs the effect. The returned
 * light count is passed to the callback on a background thread. A still picture is processed only
 * when its dynamic-shot extra info asks for the star effect. Initialization starts the library,
 * and deinitialization releases both the preview and capture engines.
 */
package com.samsung.android.camera.core2.node.starEffect.samsung.v1;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

public class SribStarEffectNode extends StarEffectNodeBase {

    private static final CLog.Tag SRIB_STAREFFECT_V1_TAG = new CLog.Tag(
            "V1/" + SribStarEffectNode.class.getSimpleName()
    );

    /**
     * Native command table: the first argument is the command id, the class list gives the
     * argument types, and the type parameter is what the native call returns, such as Boolean for
     * init or the Integer light count.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(0x0001) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PREVIEW_SIZE =
            new NativeNode.Command<Void>(0x0002, Size.class, ImageInfo.StrideInfo.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAPTURE_SIZE =
            new NativeNode.Command<Void>(0x0003, Size.class, ImageInfo.StrideInfo.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_PREVIEW_STAR_EFFECT =
            new NativeNode.Command<Integer>(0x0004, Long.class, Integer.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_CAPTURE_STAR_EFFECT =
            new NativeNode.Command<Integer>(0x0005, DirectBuffer.class, DirectBuffer.class,
                    Integer.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE_PREVIEW_ENGINE =
            new NativeNode.Command<Void>(0x0006) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE_CAPTURE_ENGINE =
            new NativeNode.Command<Void>(0x0007) {
            };

    /**
     * A single thread runs callbacks one at a time, in submission order, and away from the caller
     * of processPreview.
     */
    private final ExecutorServiceEx mStarEffectThreadPool =
            new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    private NodeCallback mNodeCallback;

    /**
     * Written by onPreviewCaptureResult and read by processPreview, so a frame uses whichever
     * result came last, not one matched to it.
     */
    private CaptureResult mLatestCaptureResult;

    /**
     * Reset in onInitialized so that the preview size is sent to the engine again after every
     * re-initialization.
     */
    private boolean mPreviewSizeChecked;

    public SribStarEffectNode(Size previewSize, NodeCallback callback) {
        super(2_20_01_00, SRIB_STAREFFECT_V1_TAG, true);
        // The argument is only checked and not stored; the engine gets the preview size from the
        // first frame instead.
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        mNodeCallback = callback;
    }

    @Override
    public void onPreviewCaptureResult(CaptureResult captureResult) {
        mLatestCaptureResult = captureResult;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer imageBuffer,
            ExtraBundle extraBundle) {
        CLog.i(SRIB_STAREFFECT_V1_TAG, "processPicture E");
        try {
            int ret = 0;
            ImageInfo.StrideInfo info = imageBuffer.getImageInfo().getStrideInfo();
            // When the extra-info key is missing, the value is 0 and goes through the same star
            // effect check.
            int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                            imageBuffer.getImageInfo().getCaptureResult(),
                            SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                    .orElse(0);
            if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                Float zoomRatio = SemCaptureResult.get(
                        imageBuffer.getImageInfo().getCaptureResult(), SemCaptureResult.SCALER_ZOOM_RATIO);
                if (zoomRatio == null) {
                    // With no zoom in the result, the engine receives 10, meaning 1.0x.
                    zoomRatio = 1.0f;
                }
                nativeCall2(NATIVE_COMMAND_SET_CAPTURE_SIZE,
                        imageBuffer.getImageInfo().getSize(), info);
                // The zoom is passed as tenths and truncated, so 2.5f becomes 25 and 1.05f becomes
                // 10. The extra image comes from the bundle as a second buffer.
                ret = nativeCall2(NATIVE_COMMAND_RUN_CAPTURE_STAR_EFFECT,
                        imageBuffer, extraBundle.get(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE),
                        (int) (zoomRatio * 10f));
            }
            // ret stays 0 when the picture did not need the star effect.
            CLog.v(SRIB_STAREFFECT_V1_TAG, "processPicture " + ret);
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_STAREFFECT_V1_TAG, "processPreview fail - " + e);
            // On a native failure the caller gets null instead of the buffer.
            return null;
        }
        CLog.i(SRIB_STAREFFECT_V1_TAG, "processPicture X");
        // The input buffer is returned whether or not the effect ran.
        return imageBuffer;
    }

    @Override
    public Image processPreview(Image image, ExtraBundle extraBundle) {
        int numberOfLightSource;
        try {
            Float zoomRatio = SemCaptureResult.get(mLatestCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            if (zoomRatio == null) {
                zoomRatio = 1.0f;
            }
            // Only the first frame after each init sends its width, height and strides.
            if (!mPreviewSizeChecked) {
                mPreviewSizeChecked = true;
                android.util.Size previewSize = new android.util.Size(image.getWidth(),
                        image.getHeight());
                ImageInfo.StrideInfo info = new ImageInfo.StrideInfo(image);
                nativeCall(NATIVE_COMMAND_SET_PREVIEW_SIZE, previewSize, info);
            }

            // The frame is passed as its native context handle; the result is the light count,
            // unboxed into an int.
            numberOfLightSource = nativeCall(NATIVE_COMMAND_RUN_PREVIEW_STAR_EFFECT,
                    NativeUtils.getNativeContext(image),
                    (int) (zoomRatio * 10f));
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_STAREFFECT_V1_TAG, "processPreview fail - " + e);
            return null;
        }

        // The callback runs only after a successful native run, and it runs asynchronously, so it
        // may arrive after this method returns.
        mStarEffectThreadPool.submit(() -> mNodeCallback.onLightDetected(numberOfLightSource));
        return image;
    }


    @Override
    public void release() {
        // The executor is shut down before the base release, with a timeout of 3.
        mStarEffectThreadPool.shutdownSafely(SRIB_STAREFFECT_V1_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Both engines are released: preview through nativeCall and capture through nativeCall2,
        // the same paths they are used on.
        nativeCall(NATIVE_COMMAND_RELEASE_PREVIEW_ENGINE);
        nativeCall2(NATIVE_COMMAND_RELEASE_CAPTURE_ENGINE);
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> commandHistory) {
        mPreviewSizeChecked = false;
        // If init returns false, the exception stops the base onInitialized from running with the
        // command history.
        if (!nativeCall(NATIVE_COMMAND_INIT)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        super.onInitialized(commandHistory);
    }
}
