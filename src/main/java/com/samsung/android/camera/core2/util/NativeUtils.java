/*
 * Static bridge to the nativeutils-jni library for pushing camera frames into Surfaces,
 * configuring those Surfaces, and reading or copying the pixel buffers of Image objects. The
 * static initializer loads the library when the class is first used, so the private native methods
 * are bound before any public method runs. Surface methods check their arguments with
 * ConditionChecker, call one native method, and pass its int status through throwOnError, which
 * turns the abandoned-queue status into BufferQueueAbandonedException. Image buffer methods
 * instead reject unsupported formats up front and report native failure as RuntimeException.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.AndroidException;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

public class NativeUtils {

	/**
	 * HAL pixel format codes handed to native code unchanged; produceFrame compares its format
	 * against BLOB and switches the Surface to RGBA_8888 for it.
	 */
	public final static int HAL_PIXEL_FORMAT_RGBA_8888 = 0x01;
	public final static int HAL_PIXEL_FORMAT_BGRA_8888 = 0x05;
	public final static int HAL_PIXEL_FORMAT_YCbCr_420_888 = 0x23;           // 35
	public final static int HAL_PIXEL_FORMAT_BLOB = 0x21;                    // 33
	public final static int HAL_PIXEL_FORMAT_YCrCb_420_SP = 0x11;       // 17
	public final static int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;  // 34
	/**
	 * Scaling mode value for setScalingMode, which forwards it to native code unchanged.
	 */
	public final static int NATIVE_WINDOW_SCALING_MODE_SCALE_TO_WINDOW = 1;
	private static final CLog.Tag TAG = new CLog.Tag(NativeUtils.class.getSimpleName());
	/**
	 * Native status that throwOnError maps to BufferQueueAbandonedException; NO_ERROR is the
	 * success status.
	 */
	private static final int ENODEV = -19;
	private static final int NO_ERROR = 0;

	static {
		// Runs once at class initialization; a missing library throws UnsatisfiedLinkError here
		// and the class fails to initialize.
		System.loadLibrary("nativeutils-jni");
	}

	/**
	 * Calling this also triggers the static initializer, and System.loadLibrary does nothing more
	 * for a library the same class loader already loaded, so the visible effect is the log line
	 * plus class initialization.
	 */
	public static void loadLibrary() {
		CLog.i(TAG, "loadLibrary");
		System.loadLibrary("nativeutils-jni");
	}

	/**
	 * Converts a native status into Java control flow: ENODEV (-19) throws
	 * BufferQueueAbandonedException, any other negative value throws
	 * UnsupportedOperationException, zero yields 0, and a positive value is returned unchanged.
	 * For example -22 becomes an UnsupportedOperationException with the message Unknown error -22.
	 */
	private static int throwOnError(int res) throws BufferQueueAbandonedException {
		if (res == ENODEV) {
			throw new BufferQueueAbandonedException();
		} else if (res != NO_ERROR) {
			if (res < 0) {
				throw new UnsupportedOperationException("Unknown error " + res);
			}
			return res;
		}
		return 0;
	}

	/**
	 * BLOB data is sent as a square RGBA frame large enough to hold the payload and the JPEG footer.
	 */
	public static void produceFrame(Surface surface, DirectBuffer image, int width, int height, int format)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		ConditionChecker.checkNotNull(image);
		ConditionChecker.checkPositive(width, "width");
		ConditionChecker.checkPositive(height, "height");

		// Payload bytes plus the native JPEG footer size, rounded up to a multiple of 4 by adding
		// 3 and clearing the low two bits, e.g. 1998 becomes 2000.
		int expectedLength = image.remaining() + nativeGetJpegFooterSize();
		expectedLength = (expectedLength + 3) & ~3;

		// For BLOB the caller's width and height are not used: the Surface is set to RGBA_8888 at
		// a square size derived from the byte count, and both settings are applied before the
		// native write.
		if (format == HAL_PIXEL_FORMAT_BLOB) {
			setSurfaceFormat(surface, HAL_PIXEL_FORMAT_RGBA_8888);
			// The side is the ceiling square root rounded up to a multiple of 16: 2000 bytes gives
			// ceil(44.72)=45, then (45+15)&~15=48, a 48x48 frame.
			int side = (int) Math.ceil(Math.sqrt(expectedLength));
			side = (side + 15) & ~15;
			setSurfaceDimens(surface, side, side);
			throwOnError(nativeDirectBufferProduceFrame(surface, image, side, side, HAL_PIXEL_FORMAT_BLOB));
		} else {
			// Other formats go straight to native code with the caller's dimensions and format,
			// leaving the Surface configuration as it is.
			throwOnError(nativeDirectBufferProduceFrame(surface, image, width, height, format));
		}
	}

	public static void setSurfaceDimens(Surface surface, int width, int height)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		ConditionChecker.checkPositive(width, "width");
		ConditionChecker.checkPositive(height, "height");
		throwOnError(nativeSetSurfaceDimens(surface, width, height));
	}

	/**
	 * Hands a raw native address of NV21 data to native code; only width and height are range
	 * checked here.
	 */
	public static void produceFrameWithNV21(Surface surface, long data, int width, int height)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		ConditionChecker.checkNotNull(data);
		ConditionChecker.checkPositive(width, "width");
		ConditionChecker.checkPositive(height, "height");
		throwOnError(nativeProduceFrameWithNV21(surface, data, width, height));
	}

	/**
	 * Logs the native library version, then returns the Surface native code creates from the given
	 * one; a null result becomes RuntimeException, so callers never receive null.
	 */
	public static Surface createPrivateSurface(Surface surface) {
		ConditionChecker.checkNotNull(surface);
		CLog.e(TAG, "NativeUtils version is " + getNativeUtilVersion());
		Surface resSurface = nativeCreatePrivateSurface(surface);
		if (resSurface == null) {
			throw new RuntimeException("Fail to create surface.");
		}
		return resSurface;
	}

	/**
	 * Shorthand for the three-argument form with forDisplay false.
	 */
	public static void setSurfaceFormat(Surface surface, int format)
			throws BufferQueueAbandonedException {
		setSurfaceFormat(surface, format, false);
	}

	public static void setSurfaceFormat(Surface surface, int format, boolean forDisplay)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeSetSurfaceFormat(surface, format, forDisplay));
	}

	/**
	 * All four sizes must be positive; they are forwarded unchanged with the DirectBuffer and the
	 * status goes through throwOnError.
	 */
	public static void produceFrameWithNV21(Surface surface, DirectBuffer image,
	                                        int width, int height, int row_stride, int height_slice)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		ConditionChecker.checkNotNull(image);
		ConditionChecker.checkPositive(width, "width");
		ConditionChecker.checkPositive(height, "height");
		ConditionChecker.checkPositive(row_stride, "row_stride");
		ConditionChecker.checkPositive(height_slice, "height_slice");
		throwOnError(nativeProduceFrameWithNV21FromBuffer(surface, image, width, height, row_stride, height_slice));
	}


	/**
	 * Returns the native result directly with no status check, unlike the Surface methods.
	 */
	public static int getJpegSizefromImage(Image image) {
		ConditionChecker.checkNotNull(image);
		return nativeGetJpegSize(image);
	}

	public static void setSurfaceOrientation(Surface surface, int facing, int sensorOrientation)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeSetSurfaceOrientation(surface, facing, sensorOrientation));
	}

	public static void setScalingMode(Surface surface, int scalingMode)
			throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeSetScalingMode(surface, scalingMode));
	}

	/**
	 * Native code fills a two-element array read as width then height; a failing status throws
	 * before the array is read.
	 */
	public static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		int[] buffer = new int[2];
		throwOnError(nativeDetectSurfaceDimens(surface, buffer));
		return new Size(buffer[0], buffer[1]);
	}

	public static void connectSurface(Surface surface) throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeConnectSurface(surface));
	}

	public static void disConnectSurface(Surface surface) throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeDisconnectSurface(surface));
	}

	/**
	 * Passes the Image itself to native code; status handling matches the other producers.
	 */
	public static void produceFrameWithYuv420(Surface surface, Image img) throws BufferQueueAbandonedException {
		ConditionChecker.checkNotNull(surface);
		throwOnError(nativeProduceFrameWithYuv420(surface, img));
	}

	/**
	 * Get Direct ByteBuffer from Image
	 */
	public static ByteBuffer getByteBufferfromImage(Image image) {
		ConditionChecker.checkNotNull(image);
		int format = image.getFormat();
		// Only JPEG, YUV_420_888, RAW_SENSOR and DEPTH16 images pass; the same list is repeated in
		// getDirectBufferfromImage and putByteBufferFromImage, so a new format has to be added in
		// all three.
		if (format != ImageFormat.JPEG &&
				format != ImageFormat.YUV_420_888 &&
				format != ImageFormat.RAW_SENSOR &&
				format != ImageFormat.DEPTH16) {
			throw new RuntimeException("getBufferfromImage - " +
					"Can only support YUV_420_888 or JPEG or RAW");
		}

		return nativeGetBufferfromImage(image);
	}

	/**
	 * Get Direct ByteBuffer from Image
	 */
	public static DirectBuffer getDirectBufferfromImage(Image image) {
		ConditionChecker.checkNotNull(image);
		int format = image.getFormat();
		if (format != ImageFormat.JPEG &&
				format != ImageFormat.YUV_420_888 &&
				format != ImageFormat.RAW_SENSOR &&
				format != ImageFormat.DEPTH16) {
			throw new RuntimeException("getBufferfromImage - " +
					"Can only support YUV_420_888 or JPEG or RAW");
		}
		// Same native buffer as getByteBufferfromImage, wrapped in a DirectBuffer with the flag
		// false.
		return DirectBuffer.wrap(nativeGetBufferfromImage(image), false);
	}

	public static void putByteBufferFromImage(Image image, ByteBuffer data) {
		ConditionChecker.checkNotNull(image);
		ConditionChecker.checkNotNull(data);
		int format = image.getFormat();
		if (format != ImageFormat.JPEG &&
				format != ImageFormat.YUV_420_888 &&
				format != ImageFormat.RAW_SENSOR &&
				format != ImageFormat.DEPTH16) {
			throw new RuntimeException("putByteBufferFromImage - " +
					"Can only support YUV_420_888 or JPEG or RAW");
		}
		// Any nonzero native result counts as failure and is thrown as RuntimeException.
		if (nativePutByteBufferFromImage(image, data) != 0) {
			throw new RuntimeException("putByteBufferFromImage failed. buffer size problem?");
		}
	}

	public static void putByteBufferFromSurface(Surface surface, ByteBuffer dstBuffer) {
		ConditionChecker.checkNotNull(surface);
		ConditionChecker.checkNotNull(dstBuffer);
		if (nativePutByteBufferFromSurface(surface, dstBuffer) != 0) {
			throw new RuntimeException("putBufferFromSurface failed. buffer size problem?");
		}
	}

	/**
	 * Copies a YUV_420_888 image into the output buffer as NV21.
	 */
	public static void convertFlexibleToNV21(Image image, ByteBuffer output) {
		ConditionChecker.checkNotNull(image);
		ConditionChecker.checkNotNull(output);
		if (image.getFormat() != ImageFormat.YUV_420_888) {
			throw new AssertionError("Image format should be 420_888.");
		}
		// NV21 needs width*height luma bytes plus half that for interleaved chroma, so 1920x1080
		// needs 3,110,400 bytes; the buffer's capacity, not its remaining space, is compared.
		if (image.getWidth() * image.getHeight() * 3 / 2 > output.capacity()) {
			throw new AssertionError("target buffer is too small.");
		}

		// Arrays are sized for three planes and filled per plane, so native code gets each plane's
		// buffer with its own row and pixel stride.
		ByteBuffer[] inputBuffer = new ByteBuffer[3];
		int[] rowStride = new int[3];
		int[] pixelStride = new int[3];

		for (int i = 0; i < image.getPlanes().length; i++) {
			inputBuffer[i] = image.getPlanes()[i].getBuffer();
			rowStride[i] = image.getPlanes()[i].getRowStride();
			pixelStride[i] = image.getPlanes()[i].getPixelStride();
		}

		nativeConvertFlexibleToNV21(inputBuffer, output, image.getWidth(), image.getHeight(), rowStride, pixelStride);
	}

	public static int getNativeUtilVersion() {
		return nativeGetNativeUtilVersion();
	}

	public static long getNativeContext(Image image) {
		ConditionChecker.checkNotNull(image);
		return nativeGetNativeContext(image);
	}

	private static native int nativeDirectBufferProduceFrame(Surface surface, DirectBuffer data,
	                                                        int width, int height, int format);

	private static native ByteBuffer nativeGetBufferfromImage(Image image);

	private static native int nativeGetJpegSize(Image image);

	private static native int nativePutByteBufferFromImage(Image image, ByteBuffer dstBuffer);

	private static native int nativePutByteBufferFromSurface(Surface surface, ByteBuffer dstBuffer);

	private static native int nativeGetNativeUtilVersion();

	private static native int nativeConvertFlexibleToNV21(ByteBuffer[] inputBufer, ByteBuffer outputBuffer, int width,
														 int height, int[] rowStride, int[] pixelStride);

	private static native int nativeSetSurfaceDimens(Surface surface, int width, int height);

	private static native int nativeProduceFrameWithNV21(Surface surface, long data, int width, int height);

	private static native Surface nativeCreatePrivateSurface(Surface surface);

	private static native int nativeSetSurfaceFormat(Surface surface, int format, boolean forDisplay);

	private static native int nativeProduceFrameWithNV21FromBuffer(Surface surface, DirectBuffer data, int width, int height,
																  int row_stride, int height_slice);

	private static native int nativeSetSurfaceOrientation(Surface surface, int facing, int sensorOrientation);

	private static native int nativeSetScalingMode(Surface surface, int scalingMode);

	private static native int nativeDetectSurfaceDimens(Surface surface, int[] buffer);

	private static native int nativeConnectSurface(Surface surface);

	private static native int nativeDisconnectSurface(Surface surface);

	private static native int nativeProduceFrameWithYuv420(Surface surface, Image data);

	private static native int nativeGetJpegFooterSize();

	private static native long nativeGetNativeContext(Image image);

	/**
	 * Checked exception raised by throwOnError when native code reports ENODEV; callers of the
	 * Surface methods must catch or declare it.
	 */
	public static class BufferQueueAbandonedException extends AndroidException {
		private static final long serialVersionUID = 8156983617641970876L;

		public BufferQueueAbandonedException() {
		}

		public BufferQueueAbandonedException(String name) {
			super(name);
		}

		public BufferQueueAbandonedException(String name, Throwable cause) {
			super(name, cause);
		}

		public BufferQueueAbandonedException(Exception cause) {
			super(cause);
		}
	}

}
