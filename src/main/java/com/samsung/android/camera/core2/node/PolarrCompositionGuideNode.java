/*
 * Runs a composition-guide engine on camera preview frames in the background and reports a
 * suggested camera movement through a callback. The framework calls onInitialized first, which
 * loads and starts the SDK and the native side. Each accepted preview frame is then copied in
 * processBackgroundPreview and handed to a single-thread worker, together with face, AF, AE and
 * brightness values taken from the latest capture result. When the engine's last status allows it,
 * the worker first asks the native side for face landmarks, which come back through the native
 * callback into shared face data. onDeinitialized releases the engine, the native side and the
 * buffers.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import co.polarr.mgcsc.apis.PolarrMGCInterface;
import co.polarr.mgcsc.apis.PolarrSDKLoader;
import co.polarr.mgcsc.entities.FaceItem;
import co.polarr.mgcsc.entities.ImageParam;
import co.polarr.mgcsc.entities.MovementSuggestion;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FaceInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PolarrCompositionGuideNode extends Node {

  private static final CLog.Tag POLARR_COMPOSITION_GUIDE_TAG = new CLog.Tag(PolarrCompositionGuideNode.class.getSimpleName());

  /**
   * Native command ids; the landmark command takes the frame's BufferInfo and the image
   * orientation as an Integer.
   */
  private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT            = new NativeNode.Command<Boolean>(
          1) {};  ;
  private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE           = new NativeNode.Command<Void>(
          2) {};
  private static final NativeNode.Command<Boolean> NATIVE_COMMAND_GET_FACE_LANDMARK = new NativeNode.Command<Boolean>(
          3, BufferInfo.class,  Integer.class) {};;

  private boolean mIsEngineInitialized, mIsNativeInitialized;
  /**
   * Both orientations stay at Integer.MIN_VALUE until setDeviceOrientation is first called.
   */
  private int mDeviceOrientation = Integer.MIN_VALUE;
  private int mImageOrientation =  Integer.MIN_VALUE;
  /**
   * Stays -1 until setEngineMode sets it; needProcessBackgroundPreview refuses every frame while
   * it is -1 or lower.
   */
  private int mEngineMode = -1 ;
  /**
   * Holds the status of the previous suggestion; the worker asks for landmarks only when it equals
   * 13.
   */
  private int mEngineStatus = 0 ;
  /**
   * Written by the native callback and read by the worker when it builds face items; recreated
   * empty on each onInitialized.
   */
  private FaceInfo mFaceInfo = null ;
  private int mLensFacing;
  private int mSensorOrientation;
  private Rect mSensorInfoActiveArraySize;

  /**
   * A single thread means at most one ProcessTask runs at a time, and tasks run in submit order.
   */
  private final ExecutorServiceEx mCompositionGuideThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

  private final Size mPreviewSize;
  private final NodeCallback mNodeCallback;

  /**
   * Allocated lazily on the first frame and reused for every later frame; onDeinitialized clears
   * it so the next frame reallocates it.
   */
  private byte[] mPreviewBuffer;
  private Future<?> mPreviewFuture;

  private CaptureResult mLatestCaptureResult;

  /**
   * Guards the direct buffer between the worker filling it and onDeinitialized releasing it.
   */
  private final Object mPreviewDirectBufferLock = new Object();
  private DirectBuffer mPreviewDirectBuffer;
  private ImageInfo.StrideInfo mPreviewStrideInfo;

  private Context mContext ;
  private PolarrMGCInterface polarrMGCInterface;

  /**
   * Receives landmark results from native code under callback id 100.
   */
  private final NativeNode.NativeCallback mCompositionGuideFaceDataNativeCallback = 
      new NativeNode.NativeCallback<int[], Void, Void>(
          100) {

    @Override
    public void onPostEventFromNative(int[] params, Void arg1, Void arg2) {

      FaceInfo compositionGuideFaceInfo = new FaceInfo(params) ;

      // Copies only the first faceNum entries into mFaceInfo; a null or empty array leaves the
      // shared face data unchanged.
      if (params != null && params.length > 0 ) {
        CLog.i(POLARR_COMPOSITION_GUIDE_TAG, "getFaceLandmark : faceNum : " + params[0]);
        mFaceInfo.faceNum = compositionGuideFaceInfo.faceNum ;
        for(int i = 0 ; i < compositionGuideFaceInfo.faceNum; i++ ){
          mFaceInfo.faceBounds[i] = compositionGuideFaceInfo.faceBounds[i] ;
          mFaceInfo.ldPoints[i] = compositionGuideFaceInfo.ldPoints[i];
        }
      }
    }
  };

  public PolarrCompositionGuideNode(Size previewSize, int lensFacing, int sensorOrientation,
                                    Rect  sensorInfoActiveArraySize, NodeCallback callback, Context context) {
    // The boolean true is passed to the base Node and is not read by this class.
    super(320, POLARR_COMPOSITION_GUIDE_TAG, true);
    CLog.v(POLARR_COMPOSITION_GUIDE_TAG, "PolarrCompositionGuideNode - previewSize: %s, callback: %s",
            previewSize, callback);
    ConditionChecker.checkNotNull(previewSize, "previewSize");
    ConditionChecker.checkNotNull(callback, "callback");

    mPreviewSize = previewSize;
    mLensFacing = lensFacing;
    mSensorOrientation =  sensorOrientation;
    mSensorInfoActiveArraySize = sensorInfoActiveArraySize;
    mNodeCallback = callback;
    mContext = context ;

    mIsEngineInitialized = false;
    mIsNativeInitialized = false;
  }

  @Override
  protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> params) {
      // Initialize SDK
      polarrMGCInterface = PolarrSDKLoader.LoadPolarrMGC(mContext);
      // The face holder must exist before the native callback is registered below, because the
      // callback writes into it.
      mFaceInfo = new FaceInfo(null);
      mEngineStatus =0 ;

      CLog.i(POLARR_COMPOSITION_GUIDE_TAG, "SDK ver: " + polarrMGCInterface.sdkVersion());
      polarrMGCInterface.useGPU(true);
      if (polarrMGCInterface.init(mContext)) {
          mIsEngineInitialized = true;
      }
      else {
          mIsEngineInitialized = false;
          CLog.e(POLARR_COMPOSITION_GUIDE_TAG, "Polarr SDK could not be initialized");
      }

      // The native side is initialized whether or not the SDK init succeeded; the two flags are
      // tracked separately.
      mIsNativeInitialized = nativeCall(NATIVE_COMMAND_INIT);

    setNativeCallback(mCompositionGuideFaceDataNativeCallback);

    super.onInitialized(params);
  }

  @Override
  protected synchronized void onDeinitialized() {
    // Releases the native side first, then the SDK only if it was started, then the preview
    // buffers.
    nativeCall(NATIVE_COMMAND_RELEASE);
    mIsNativeInitialized =false ;
    if(mIsEngineInitialized) {
      polarrMGCInterface.release();
      mIsEngineInitialized = false ;
    }

    mPreviewBuffer = null;
    mPreviewFuture = null;
    synchronized (mPreviewDirectBufferLock) {
      if (mPreviewDirectBuffer != null) {
        mPreviewDirectBuffer.release();
        mPreviewDirectBuffer = null;
      }
    }
    mPreviewStrideInfo = null;
  }

  /**
   * Only a reference is kept; the next processBackgroundPreview reads faces, AF, AE and brightness
   * from whatever result was stored last.
   */
  public void onPreviewCaptureResult(CaptureResult captureResult) {
    mLatestCaptureResult = captureResult;
  }

  public void setDeviceOrientation(int orientation) {

      CLog.v(POLARR_COMPOSITION_GUIDE_TAG, "setDeviceOrientation " + orientation);
    mDeviceOrientation = orientation ;



    // Derived from the device orientation, lens facing and sensor orientation; the worker passes
    // it both to the landmark call and to the SDK.
    mImageOrientation =  ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);

  }

  public void setEngineMode(int mode) {
    mEngineMode = mode ;

  }

  public int getEngineMode() {
    return mEngineMode ;

  }

  public void resetEngine() {

      if(mIsEngineInitialized){
          polarrMGCInterface.reset();
      }
  }

  /**
   * Forwards to the SDK only while it is initialized; otherwise the call does nothing.
   */
  public void checkStableToReset() {
    if(mIsEngineInitialized){
      polarrMGCInterface.checkStableToReset();
    }

  }

  @Override
  public boolean needProcessBackgroundPreview() {
    // Reads the future once so that the null check and isDone test see the same task.
    Future<?> previewFuture = mPreviewFuture;
    // A frame is accepted only when the previous task has finished, so frames that arrive while
    // the worker is busy are skipped instead of queued.
    return super.needProcessBackgroundPreview() && mIsEngineInitialized && (previewFuture == null || previewFuture.isDone()) && (mEngineMode > -1 );
  }

  @Override
  public synchronized ImageBuffer processBackgroundPreview(ImageBuffer previewBuffer, ExtraBundle extraBundle) {
    try {
      // Sizes are fixed on the first frame from mPreviewSize and that frame's stride, so later
      // frames are assumed to have the same layout.
      if (mPreviewBuffer == null) {
        ImageInfo.StrideInfo strideInfo = previewBuffer.getImageInfo().getStrideInfo();
        int previewBufferSize = ImageUtils.getNV21BufferSize(mPreviewSize, strideInfo);
        mPreviewBuffer = new byte[previewBufferSize];
        mPreviewDirectBuffer = DirectBuffer.allocate(previewBufferSize);

        // Without stride info the preview size alone defines the layout, meaning rows are packed.
        if (strideInfo != null) {
          mPreviewStrideInfo = new ImageInfo.StrideInfo(mPreviewSize, strideInfo.getRowStride(), strideInfo.getHeightSlice());
        } else {
          mPreviewStrideInfo = new ImageInfo.StrideInfo(mPreviewSize);
        }
      }
      CLog.v(POLARR_COMPOSITION_GUIDE_TAG, "processBackgroundPreview - PreviewSize(%s), StrideInfo(%s)",mPreviewSize.toString(), mPreviewStrideInfo.toString());
      // Copies the frame so the worker does not touch the framework's buffer after this method
      // returns it.
      previewBuffer.get(mPreviewBuffer);
      mPreviewFuture = mCompositionGuideThreadPool.submit(new ProcessTask(mPreviewBuffer, new CompositionGuideParam(
              SemCaptureResult.get(mLatestCaptureResult, CaptureResult.STATISTICS_FACES), mSensorInfoActiveArraySize,
              SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AF_MODE),
              SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AF_STATE),
              SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AE_STATE),
              SemCaptureResult.get(mLatestCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE),
              mEngineMode)));
      // The input buffer is passed on unchanged; any failure returns null instead.
      return previewBuffer;
    } catch (Exception e) {
      CLog.e(POLARR_COMPOSITION_GUIDE_TAG, "processBackgroundPreview fail - " + e);
      return null;
    }
  }

  @Override
  public void release() {
    // Shuts the worker down with a limit of 3 before the base node releases.
    mCompositionGuideThreadPool.shutdownSafely(POLARR_COMPOSITION_GUIDE_TAG, 3L);
    super.release();
  }

  public interface NodeCallback {
    void onSuggestion(float moveX, float moveY, float angle, int status);
  }

  /**
   * Snapshot of per-frame metadata; missing values become -1, an empty face array, an empty rect,
   * or mode 1.
   */
  static class CompositionGuideParam {
    private Face[] faces ;
    private Rect sensorInfoActiveArraySize ;
    private int afMode ;
    private int afState ;
    private int aeState ;
    private int brightnessValue ;
    private int engineMode ;

    CompositionGuideParam(Face[] faces, Rect pixelSize, Integer afMode, Integer afState,
                          Integer aeState, Integer brightnessValue, Integer mode) {
      this.faces = Optional.ofNullable(faces).orElse(new Face[] {});
      this.sensorInfoActiveArraySize = Optional.ofNullable(pixelSize).orElse(new Rect(0,0,0,0));
      this.afMode = Optional.ofNullable(afMode).orElse(-1);
      this.afState = Optional.ofNullable(afState).orElse(-1);
      this.aeState = Optional.ofNullable(aeState).orElse(-1);
      this.brightnessValue = Optional.ofNullable(brightnessValue).orElse(-1);
      this.engineMode = Optional.ofNullable(mode).orElse(1);
    }
  }

  /**
   * Runs on the worker thread, builds the SDK input, optionally adds landmarks, then reports the
   * suggestion.
   */
  private class ProcessTask implements Runnable {
    private final byte[] previewBuffer;
    private final CompositionGuideParam param;

    ProcessTask(byte[] previewBuffer, CompositionGuideParam param) {
      this.previewBuffer = previewBuffer;
      this.param = param;
    }

    @Override
    public void run() {
      try {

        boolean autoRotate = false ;
        // Front-facing lenses ask the SDK to auto-rotate; every other facing passes false.
        if(mLensFacing == CameraCharacteristics.LENS_FACING_FRONT  ){
          autoRotate = true ;
        }
        CLog.i(POLARR_COMPOSITION_GUIDE_TAG, "process PolarrCompositionGuide E");

        ImageParam imageParam = new ImageParam();
        imageParam.detFaces = param.faces;
        imageParam.cPixelRect = param.sensorInfoActiveArraySize;
        imageParam.afMode = param.afMode;
        imageParam.afState = param.afState;
        imageParam.aeState = param.aeState;
        imageParam.bvValue = param.brightnessValue;
        imageParam.mode = param.engineMode;




        // Add face landmarks from the native engine when faces are detected
        if(mIsNativeInitialized && mEngineStatus == 13 &&
                param.faces != null && param.faces.length > 0) {
          // Copies the frame into the direct buffer, rewinding before the put and again after it
          // so the native side reads from position 0.
          synchronized (mPreviewDirectBufferLock) {
            mPreviewDirectBuffer.rewind();
            mPreviewDirectBuffer.put(previewBuffer);
            mPreviewDirectBuffer.rewind();
          }
          // The count is cleared before the native call, so if no callback has set it again the
          // loop below adds no faces.
          mFaceInfo.faceNum = 0 ;
          BufferInfo compositionGuideImageParam = new BufferInfo(mPreviewDirectBuffer, mPreviewSize, mPreviewStrideInfo);
          PolarrCompositionGuideNode.this.nativeCall(NATIVE_COMMAND_GET_FACE_LANDMARK, compositionGuideImageParam, mImageOrientation);

          imageParam.faces = new ArrayList<FaceItem>();

          for (int i = 0; i < mFaceInfo.faceNum; i++) {
            FaceItem faceItem = new FaceItem();
            faceItem.roi = new Rect(mFaceInfo.faceBounds[i]);

            faceItem.lmFaces = new ArrayList<Point>();
            // Copies exactly 35 landmark points for each face.
            for (int j = 0; j < 35; j++) {
              faceItem.lmFaces.add(new Point(mFaceInfo.ldPoints[i][j]));
            }
            imageParam.faces.add(faceItem);
          }
        }


        MovementSuggestion suggestion  ;
        // Uses the packed overload only when the stride matches the frame exactly. For example, a
        // 1920x1080 frame with row stride 1920 and height slice 1088 takes the stride-aware
        // branch.
        if(mPreviewStrideInfo.getRowStride() == mPreviewSize.getWidth() && mPreviewStrideInfo.getHeightSlice() == mPreviewSize.getHeight()) {
           suggestion = polarrMGCInterface.processing(previewBuffer, mPreviewSize.getWidth(), mPreviewSize.getHeight(), mImageOrientation, autoRotate, imageParam);
        }
        else{
           suggestion = polarrMGCInterface.processing(previewBuffer, mPreviewSize.getWidth(), mPreviewSize.getHeight(),  mPreviewStrideInfo.getRowStride(), mPreviewStrideInfo.getHeightSlice(),
                   mImageOrientation, autoRotate, imageParam);
        }

        mNodeCallback.onSuggestion(suggestion.moveX,  suggestion.moveY, suggestion.angle, suggestion.status);
        // The status is stored after the callback so that the next frame can decide whether to
        // request landmarks.
        mEngineStatus = suggestion.status ;

        CLog.i(POLARR_COMPOSITION_GUIDE_TAG, "process PolarrCompositionGuide X");
      } catch (Exception e) {
        // Any failure, including one from the SDK, is only logged; no suggestion is delivered for
        // that frame.
        CLog.e(POLARR_COMPOSITION_GUIDE_TAG, "CompositionGuideTask fail - " + e);
      }
    }
  }
}
