/*
 * Runs a native human-tracking library on camera preview frames in one of two ways. Foreground
 * frames go straight to native code through processPreview. Background frames are copied into a
 * node-owned direct buffer and processed on a single worker thread. Results come back through two
 * native callbacks: one forwards tracking data with face and body rects to the node callback; the
 * other either stores face outline points and faces for processPreview to attach to a frame's
 * extras, or emits the processed buffer with face data on the custom FA output port.
 * mHumanTrackingFuture is the shared state both paths check, so a new frame is not processed while
 * a worker task is still running.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft;

import android.graphics.Rect;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class ArcHumanTrackingNodeBase extends HumanTrackingNodeBase {
	/**
	 * Starting throttle interval for background processing, in milliseconds; setInterval replaces
	 * it.
	 */
	private static final long DEFAULT_INTERVAL_TIME = 0;

	/**
	 * Mode bits sent to the native library; getModeConfigFromConfig builds them from the generic
	 * config bits, and that mapping never produces VEE.
	 */
	protected static final int ARC_HT_MODE_FACE = 0x0000_0001;
	protected static final int ARC_HT_MODE_BODY = 0x0000_0002;
	protected static final int ARC_HT_MODE_HAND = 0x0000_0004;
	protected static final int ARC_HT_MODE_GESTURE = 0x0000_0010;
	protected static final int ARC_HT_MODE_TRS = 0x0000_0020;
	protected static final int ARC_HT_MODE_MOUTH = 0x0000_0040;
	protected static final int ARC_HT_MODE_FACE2D = 0x0000_0080;
	protected static final int ARC_HT_MODE_VEE = 0x0000_0100;

	/**
	 * Command ids and argument classes define each call's signature to native code; INIT takes
	 * preview size, lens facing and mode config, in that order.
	 */
	protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100, Size.class, Integer.class, Integer.class) {};
	protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(101, Long.class, ExtraPreviewInfo.class) {};
	protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS_BG = new NativeNode.Command<Integer>(102, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {};
	protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(103, Integer.class, Integer.class) {};
	protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_MODE_CONFIG = new NativeNode.Command<Void>(104, Integer.class) {};

	private final int mLensFacing;
	private final int mSensorOrientation;
	private final Size mPreviewSize;
	private final HumanTrackingNodeBase.NodeCallback mNodeCallback;

	protected int mModeConfig;
	/**
	 * Sentinel meaning no orientation has been set yet.
	 */
	private int mDeviceOrientation = Integer.MIN_VALUE;
	/**
	 * Stride and timestamp of the frame being processed in the background, written by the worker
	 * task and read by the face outline callback to describe the output buffer.
	 */
	private int mHeightSlice;
	private int mRowStride;
	private long mPreviewTimestamp;
	/**
	 * Node-owned copy of the latest background frame, reused across frames and released in
	 * onDeinitialized.
	 */
	private DirectBuffer mPreviewBuffer;
	/**
	 * A single thread, so background tasks run one after another, never concurrently.
	 */
	private final ExecutorServiceEx mHumanTrackingThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
	private Future<?> mHumanTrackingFuture;
	private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);

	/**
	 * Latest face results from the foreground path; both are null when native code reports no
	 * faces.
	 */
	private float[] mFaceOutlinePoint = null;
	private Rect[] mFaces = null;

	public ArcHumanTrackingNodeBase(int nodeId, CLog.Tag nodeTag, HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam, HumanTrackingNodeBase.NodeCallback callback) {
		super(nodeId, nodeTag, true);
		ConditionChecker.checkNotNull(nodeTag, "nodeTag");
		ConditionChecker.checkNotNull(humanTrackingInitParam, "humanTrackingInitParam");
		ConditionChecker.checkNotNull(callback, "callback");

		mPreviewSize = humanTrackingInitParam.previewSize;
		mLensFacing = humanTrackingInitParam.camCapability.getLensFacing();
		mSensorOrientation = humanTrackingInitParam.camCapability.getSensorOrientation();
		mNodeCallback = callback;
	}

	@Override
	public int getDeviceOrientation() {
		return mDeviceOrientation;
	}

	@Override
	public void setDeviceOrientation(int deviceOrientation) {
		CLog.v(getNodeTag(), "setDeviceOrientation " + deviceOrientation);
		mDeviceOrientation = deviceOrientation;
		// Native code gets both the raw device orientation and the image orientation derived from
		// it, the lens facing and the sensor orientation.
		tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, deviceOrientation, ImageUtils.getImageOrientation(deviceOrientation, mLensFacing, mSensorOrientation));
	}

	@Override
	public int getModeConfig() {
		return mModeConfig;
	}

	/**
	 * Generic bits 0x01, 0x02, 0x04 and 0x10 to 0x80 map to native bits of the same value, while
	 * 0x08 is dropped with a warning and higher bits are ignored; for example 0x1F gives FACE,
	 * BODY, HAND and GESTURE, i.e. 0x17.
	 */
	protected int getModeConfigFromConfig(int config) {
		int modeConfig = 0;
		if ((config & 0x01) != 0) {
			modeConfig |= ARC_HT_MODE_FACE;
		}
		if ((config & 0x02) != 0) {
			modeConfig |= ARC_HT_MODE_BODY;
		}
		if ((config & 0x04) != 0) {
			modeConfig |= ARC_HT_MODE_HAND;
		}
		if ((config & 0x08) != 0) {
			CLog.w(getNodeTag(), "setModeConfig: HT_MODE_SEGMENT is not supported.");
		}
		if ((config & 0x10) != 0) {
			modeConfig |= ARC_HT_MODE_GESTURE;
		}
		if ((config & 0x20) != 0) {
			modeConfig |= ARC_HT_MODE_TRS;
		}
		if ((config & 0x40) != 0) {
			modeConfig |= ARC_HT_MODE_MOUTH;
		}
		if ((config & 0x80) != 0) {
			modeConfig |= ARC_HT_MODE_FACE2D;
		}
		return modeConfig;
	}

	@Override
	public void setModeConfig(int config) {
		CLog.v(getNodeTag(), "setModeConfig=0x" + Integer.toHexString(config));

		int modeConfig = getModeConfigFromConfig(config);
		// Native code is told only when the mapped value changes, so repeating a config, or
		// passing one that differs only in unsupported bits, sends nothing.
		if (modeConfig != mModeConfig) {
			mModeConfig = modeConfig;
			tryNativeCall(NATIVE_COMMAND_SET_MODE_CONFIG, modeConfig);
		}
	}

	@Override
	public long getInterval() {
		return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
	}

	@Override
	public void setInterval(long intervalInMs) {
		// A fresh checker is built with the new interval; the worker task calls checkTime on
		// whichever checker is current when it runs.
		mTimeChecker = new TimeChecker(intervalInMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public boolean needProcessBackgroundPreview() {
		// A background frame is accepted only if the base class wants one, the interval has
		// elapsed, and no task exists or the last one has finished.
		if (super.needProcessBackgroundPreview() && mTimeChecker.isElapsed()) {
			if (mHumanTrackingFuture == null) {
				return true;
			} else if (mHumanTrackingFuture.isDone()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extra) {
		try {
			ImageInfo imageInfo = preview.getImageInfo();
			// The frame is copied so the worker reads the node's buffer, while the preview itself
			// is returned to the caller at once.
			mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
			preview.get(mPreviewBuffer);

			ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(preview.getImageInfo().getTimestamp(), imageInfo.getStrideInfo().getRowStride(), imageInfo.getStrideInfo().getHeightSlice());
			// The future is kept so needProcessBackgroundPreview, processPreview and
			// onDeinitialized can see whether this task is still running.
			mHumanTrackingFuture = mHumanTrackingThreadPool.submit(new HumanTrackingProcessTask(mPreviewBuffer, extraPreviewInfo));

			return preview;
		} catch (Exception e) {
			CLog.e(getNodeTag(), "processBackgroundPreview fail  - " + e);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Image processPreview(Image preview, ExtraBundle extra) {
		// While a background task runs, the frame passes through unprocessed and gets no face
		// extras.
		if ((mHumanTrackingFuture != null) && !mHumanTrackingFuture.isDone()) {
			return preview;
		}

		try {
			ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(preview);
			ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(preview.getTimestamp(), strideInfo.getRowStride(), strideInfo.getHeightSlice());
			// The Image's native context is passed, so native code reads the frame itself; a
			// nonzero result is only logged, and the frame and any stored faces are still
			// returned.
			int humanTrackingRet = nativeCall(NATIVE_COMMAND_PROCESS, NativeUtils.getNativeContext(preview), extraPreviewInfo);
			if (humanTrackingRet != 0) {
				CLog.e(getNodeTag(), "processPreview fail - process human tracking fail(%d)", humanTrackingRet);
			}

		} catch (InvalidOperationException e) {
			CLog.e(getNodeTag(), "processPreview fail - " + e);
			return null;
		}

		// The stored face results are set by the face outline callback, so they reflect the most
		// recent report, and both must be present before either is attached.
		if (mFaceOutlinePoint != null && mFaces != null) {
			extra.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, mFaceOutlinePoint);
			extra.put(ExtraBundle.DATA_FACES, mFaces);
		}

		return preview;
	}

	@Override
	public void release() {
		// The worker thread is shut down before the base class releases the node.
		mHumanTrackingThreadPool.shutdownSafely(getNodeTag(), 3);

		super.release();
	}

	@Override
	protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
		// Both callbacks are registered before native init; init then uses whatever mode config is
		// current, and if it fails the base onInitialized is not reached.
		setNativeCallback(mArcHumanTrackingDataNativeCallback);
		setNativeCallback(mArcHumanTrackingFaceOutlinePointDataNativeCallback);

		if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, mModeConfig)) {
			throw new InvalidOperationException("onInitialized fail - init lib fail");
		}

		super.onInitialized(initParams);
	}

	@Override
	protected synchronized void onDeinitialized() {
		// A running task is waited for, then the future is forgotten so the next session can start
		// a task at once; the buffer is released only after that.
		if (mHumanTrackingFuture != null) {
			try {
				// Blocks until the running task ends; a failed task is only logged so cleanup
				// still proceeds.
				mHumanTrackingFuture.get();
			} catch (Exception e) {
				CLog.e(getNodeTag(), "onDeinitialized - wait for task fail - " + e);
			}
		}
		mHumanTrackingFuture = null;

		if (mPreviewBuffer != null) {
			mPreviewBuffer.release();
			mPreviewBuffer = null;
		}
	}

	class HumanTrackingProcessTask implements Runnable {
		private final DirectBuffer previewBuffer;
		private final ExtraPreviewInfo extraInfo;

		HumanTrackingProcessTask(DirectBuffer previewBuffer, ExtraPreviewInfo extraInfo) {
			this.previewBuffer = previewBuffer;
			this.extraInfo = extraInfo;
		}

		@Override
		public void run() {
			// Marks the start time the interval is measured from, before any processing.
			mTimeChecker.checkTime();
			try {
				// Frame metadata is saved in fields because the face outline callback gets only
				// the buffer and must rebuild the image info from them.
				mPreviewTimestamp = extraInfo.timeStamp;
				mRowStride = extraInfo.rowStride;
				mHeightSlice = extraInfo.heightSlice;

				CLog.v(getNodeTag(), "HumanTrackingProcessTask - PreviewSize(%s), ExtraInfo(%s)", mPreviewSize.toString(), extraInfo.toString());
				// The same buffer is passed as both the Object and the DirectBuffer argument.
				int humanTrackingRet = nativeCall(NATIVE_COMMAND_PROCESS_BG, previewBuffer, previewBuffer, extraInfo);
				if (humanTrackingRet != 0) {
					CLog.e(getNodeTag(), "HumanTrackingProcessTask fail - process human tracking fail(%d)", humanTrackingRet);
				}
			} catch (InvalidOperationException e) {
				CLog.e(getNodeTag(), "HumanTrackingProcessTask fail - " + e);
			}
		}
	}

	/**
	 * Callback id 1 passes tracking data and face and body rects straight to the node callback.
	 */
	private final NativeNode.NativeCallback mArcHumanTrackingDataNativeCallback = new NativeNode.NativeCallback<byte[], Rect[], Rect[]>(1) {
		@Override
		public void onPostEventFromNative(byte[] humanTrackingData, Rect[] faceRectArr, Rect[] bodyRectArr) {
			mNodeCallback.onHumanTrackingData(humanTrackingData, faceRectArr, bodyRectArr);
		}
	};

	private final NativeNode.NativeCallback mArcHumanTrackingFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
		@Override
		public void onPostEventFromNative(Object buffer, float[] faceOutlinePoint, Rect[] faces) {
			// A null buffer marks foreground results, which are stored for processPreview, and
			// null faces clear both fields; a DirectBuffer marks background results, which are
			// sent on the output port.
			if (buffer == null) {
				// callback for ht data
				if (faces == null) {
					mFaceOutlinePoint = null;
					mFaces = null;
				} else {
					mFaceOutlinePoint = faceOutlinePoint;
					mFaces = faces;
					CLog.i(getNodeTag(), "ArcHumanTrackingNode - FaceOutlinePointDataNativeCallback faceOutlinePoint.length=%d, faces.length=%d", mFaceOutlinePoint.length, mFaces.length);
				}
			} else if (buffer instanceof DirectBuffer) {
				ImageInfo customImageInfo = new ImageInfo();
				customImageInfo.setTimestamp(mPreviewTimestamp);
				customImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
				ImageBuffer customImageBuffer = ImageBuffer.wrap((DirectBuffer) buffer, customImageInfo);
				// Rewinds the wrapped buffer so readers on the output port start at its beginning.
				customImageBuffer.rewind();
				if ((faceOutlinePoint == null) || (faces == null)) {
					CLog.i(getNodeTag(), "ArcHumanTrackingNode - face data is null.");
					// Missing face data is replaced by empty arrays, so the output pair never
					// holds nulls.
					Node.set(OUTPUTPORT_CUSTOM_FA, new Pair(customImageBuffer, new Pair<>(new float[0], new Rect[0])), ExtraBundle.obtain());
				} else {
					Node.set(OUTPUTPORT_CUSTOM_FA, new Pair(customImageBuffer, new Pair<>(faceOutlinePoint, faces)), ExtraBundle.obtain());
				}
			}
		}
	};
}
