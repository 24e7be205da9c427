/*
 * Native-backed out-focus node that merges a series of pictures and depth maps into one blurred
 * result. prepareTakePicture resets per-shot state and primes the native library with capture
 * parameters. processPicture and processDepthMap then feed frames in, and whichever of them sees
 * the last required input asks native code for the final image. Native events arrive through three
 * registered callbacks: progress, error and SEF data. Errors are mapped to OUTFOCUS_ERR codes and
 * stop further frame processing until the next prepare, while SEF parts are gathered in a
 * concurrent map and released together.
 */
package com.samsung.android.camera.core2.node.outfocus.samsung.v1;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NodeErrors;
import com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SribOutFocusNode extends OutFocusNodeBase {
    private static final CLog.Tag SRIB_OUTFOCUS_V1_TAG = new CLog.Tag(SribOutFocusNode.class.getSimpleName());

    /**
     * The numbers are command ids understood by the native node; the listed classes are the
     * argument types each command takes, and the type parameter is its return type.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT
            = new NativeNode.Command<Void>(1, Size.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PICTURE_BUFFER
            = new NativeNode.Command<Integer> (3, DirectBuffer.class, Integer.class, ImageInfo.StrideInfo.class) {};
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_OUTFOCUS
            = new NativeNode.Command<DirectBuffer>(4) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_TAKE_PICTURE
            = new NativeNode.Command<Integer> (5, OutFocusNodeBase.OutFocusParameter.class, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PICTURE_DEPTH_DATA
            = new NativeNode.Command<Void>(6, DirectBuffer.class, Size.class, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_LENS_MOVING
            = new NativeNode.Command<Void>(7, Boolean.class) {};

    /**
     * Any non-NONE value makes both process methods return null without touching native code; only
     * prepareTakePicture resets it.
     */
    private int mErrorCode = OUTFOCUS_ERR_NONE;
    /**
     * One-based index of the next depth map; it goes above the max input count once all depth maps
     * have been passed to native code.
     */
    private int mDepthCount;
    /**
     * Set when the last picture has arrived but the depth maps are still incomplete, so
     * processDepthMap knows to build the result.
     */
    private boolean mPictureDone;
    private ImageInfo mResultImageInfo;
    /**
     * Concurrent because native SEF events can arrive while other methods clear the map.
     */
    private final Map<Integer, byte[]> mSefData = new ConcurrentHashMap<>();
    private final DepthOutFocusInitParam mDepthOutFocusInitParam;
    private final NodeCallback mNodeCallback;

    private int mDeviceOrientation;

    private final NativeNode.NativeCallback<Integer, Void, Void> mOutFocusProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer aInteger, Void aVoid, Void aVoid2) {
                    mNodeCallback.onProgress(aInteger);
                }
            };
    private final NativeNode.NativeCallback<Integer, Void, Void> mOutFocusErrorNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(2) {
                @Override
                public void onPostEventFromNative(Integer aInteger, Void aVoid, Void aVoid2) {
                    mSefData.clear();
                    int errorCode = OUTFOCUS_ERR_NONE;
                    // Native error mapping: -1 and -3 become AF, -2 stays INF, and -4 or any value
                    // of 11 or more becomes SEGMENTATION. Every other value maps to NONE, e.g. 12
                    // gives -3 and 5 gives 0. Partial SEF data is discarded first.
                    if(aInteger == OUTFOCUS_ERR_AF || aInteger == OUTFOCUS_ERR_SEGMENTATION)
                        errorCode = OUTFOCUS_ERR_AF;
                    if(aInteger == OUTFOCUS_ERR_INF)
                        errorCode = OUTFOCUS_ERR_INF;
                    if(aInteger >= 11 || aInteger == OUTFOCUS_ERR_SAVE_DATA) {
                        errorCode = OUTFOCUS_ERR_SEGMENTATION;
                    }
                    mErrorCode = errorCode;
                    mNodeCallback.onError(errorCode);
                }
            };
    private final NativeNode.NativeCallback<byte[], Integer, Void> mOutFocusSefDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Integer, Void>(3) {
                @Override
                public void onPostEventFromNative(byte[] aByteArray, Integer aInteger, Void aVoid) {
                    setSefData(aByteArray, aInteger);
                }
            };

    public SribOutFocusNode(DepthOutFocusInitParam depthOutFocusInitParam, NodeCallback callback) {
        // Id 0x82 with hasNativeNode true; both arguments are checked for null before they are
        // stored.
        super(0x82, SRIB_OUTFOCUS_V1_TAG, true);

        ConditionChecker.checkNotNull(depthOutFocusInitParam, "depthOutFocusInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        mDepthOutFocusInitParam = depthOutFocusInitParam;
        mNodeCallback = callback;
    }

    /**
     * @return deviceOrientation getDeviceOrientation.
     */
    public int getDeviceOrientation() {
        CLog.v(SRIB_OUTFOCUS_V1_TAG, "getDeviceOrientation " + mDeviceOrientation);

        return mDeviceOrientation;
    }

    /**
     * @param deviceOrientation setDeviceOrientation.
     */
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(SRIB_OUTFOCUS_V1_TAG, "setDeviceOrientation " + deviceOrientation);

        mDeviceOrientation = deviceOrientation;
    }

    /**
     * @return pictureSize of DepthOutFocusInitParam
     */
    public Size getPictureSize() {
        return mDepthOutFocusInitParam.pictureSize;
    }

    /**
     * @return byteArray of sefData.
     */
    public byte[] getSefData(int dataIndex) {
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "getSefData");
        return mSefData.get(dataIndex);
    }

    /**
     * Must run before each shot: it resets the depth counter, the completion flag, the error and
     * the SEF parts, then reports zero progress. A native INVALID_OPERATION result becomes an
     * exception, and any other result is returned.
     */
    public synchronized int prepareTakePicture(int cameraId, CaptureResult captureResult, boolean isFlip) {
        mDepthCount = 1;
        mPictureDone = false;
        mErrorCode = OUTFOCUS_ERR_NONE;
        mSefData.clear();

        mNodeCallback.onCaptureProgress(0, getMaxInputCount());
        int outFocusRet = nativeCall(NATIVE_COMMAND_PREPARE_TAKE_PICTURE,
                new OutFocusNodeBase.OutFocusParameter(cameraId, captureResult),
                mDeviceOrientation);
        if(outFocusRet == NodeErrors.INVALID_OPERATION)
            throw new InvalidOperationException("library init fail.");

        return outFocusRet;
    }

    public synchronized void setLensMoving(boolean lensMoving) {
        nativeCall(NATIVE_COMMAND_LENS_MOVING, lensMoving);
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "processPicture E: Current Count = "
                + getCurrentCount() + ", Max Count = " + getMaxInputCount());
        if (mErrorCode != OUTFOCUS_ERR_NONE) {
            return null;
        }

        ImageInfo.StrideInfo strideInfo = picture.getImageInfo().getStrideInfo();
        // Pictures are indexed from zero in native code, hence the current count minus one.
        int outFocusRet = nativeCall(NATIVE_COMMAND_PICTURE_BUFFER, picture, getCurrentCount() -1, strideInfo);
        if(outFocusRet == NodeErrors.INVALID_OPERATION){
            throw new InvalidOperationException("library init fail.");
        }
        mNodeCallback.onCaptureProgress(getCurrentCount(), getMaxInputCount());

        if (isMaxInputCount()) {
            mPictureDone = true;
            mResultImageInfo = picture.getImageInfo();
            // The result is built here only if every depth map was already consumed (mDepthCount
            // past the max) or depth is unsupported. For example, with a max of 2, two earlier
            // depth maps leave mDepthCount at 3, so the picture path finishes. Otherwise
            // mPictureDone stays true and processDepthMap finishes.
            if((mDepthCount > getMaxInputCount()) || !mDepthOutFocusInitParam.supportDepth) {
                DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_OUTFOCUS);
                mDepthCount = 1;
                extraBundle.put(ExtraBundle.OUTFOCUS_INFO_DONE, true);
                mPictureDone = false;
                CLog.i(SRIB_OUTFOCUS_V1_TAG, "processPicture X");
                return ImageBuffer.wrap(resultBuffer, mResultImageInfo);
            }
        }
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "processPicture X");
        return null;
    }

    @Override
    protected synchronized ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extraBundle) {
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "processDepthMap E: DepthCount = "
                + mDepthCount + ", MaxInputCount = " + getMaxInputCount());
        if (mErrorCode != OUTFOCUS_ERR_NONE) {
            return null;
        }

        ImageInfo depthMapImageInfo = depthMap.getImageInfo();
        nativeCall(NATIVE_COMMAND_PICTURE_DEPTH_DATA, depthMap, depthMapImageInfo.getSize(), mDepthCount);
        // The comparison uses the count before the increment, so with a max of 2 the second depth
        // map (count 2) completes the shot only if all pictures are already in; the result goes
        // out through the picture output port because this method returns the depth map itself.
        if (mDepthCount++ == getMaxInputCount() && mPictureDone){
            CLog.i(SRIB_OUTFOCUS_V1_TAG, "processDepthMap done - Depth Count = " + mDepthCount + ", "
                    + "ResultImageInfo Size = " + mResultImageInfo.getSize() + ", strideInfo = "
                    + mResultImageInfo.getStrideInfo());
            extraBundle.put(ExtraBundle.OUTFOCUS_INFO_DONE, true);
            OUTPUTPORT_PICTURE.set(ImageBuffer.wrap(nativeCall(NATIVE_COMMAND_MAKE_OUTFOCUS), mResultImageInfo), extraBundle);
            // Resetting here readies the counters for the next shot even if prepareTakePicture is
            // not called again.
            mDepthCount = 1;
            mPictureDone = false;
        }
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "processDepthMap X");
        return depthMap;
    }

    @Override
    public synchronized void release() {
        super.release();
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> map) {
        // The three callbacks are registered before the native init command and before base
        // initialization, so native events have a handler from the start.
        setNativeCallback(mOutFocusProgressNativeCallback);
        setNativeCallback(mOutFocusErrorNativeCallback);
        setNativeCallback(mOutFocusSefDataNativeCallback);

        nativeCall(NATIVE_COMMAND_INIT, mDepthOutFocusInitParam.pictureSize);
        super.onInitialized(map);
    }

    /**
     * Stores SEF data by index and hands all of it to the callback once every expected part has arrived.
     * @param sefData SEF data.
     * @param dataIndex index of the data part.
     */
    public void setSefData(byte[] sefData, int dataIndex) {
        CLog.i(SRIB_OUTFOCUS_V1_TAG, "setSefData : " + dataIndex);

        // A repeated index overwrites its earlier entry and does not raise the count. Delivery
        // happens at max input count plus two entries, e.g. 4 parts when the max is 2. The map is
        // then emptied for the next set.
        mSefData.put(dataIndex, sefData);
        if(mSefData.size() == (getMaxInputCount() + 2)) {
            mNodeCallback.onSefData(new ArrayList<>(mSefData.values()));
            mSefData.clear();
        }
    }
}
