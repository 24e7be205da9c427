/*
 * Keeps one post-processing request's image alive in a queue by writing it either into a buffer
 * rented from the main pool or, when that pool has none, into a temp file. The constructor checks
 * the usage, the data and the result file in that order. Any failed check, or any failure to write
 * the temp file, produces an error request whose saving type is NONE. getData rebuilds an
 * ImageBuffer from whichever store was chosen. releaseData returns rented buffers and deletes the
 * file, runs at most once, and is also reached from finalize.
 */
package com.samsung.android.camera.core2.processor;

import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataClass that can contains post processing request
 */
public class PostProcessRequest extends ProcessRequest<ImageBuffer> {

    private static final CLog.Tag TAG = new CLog.Tag(PostProcessRequest.class.getSimpleName());

    /**
     * Each temp file lives in this subdirectory of the caller's temp directory, and its name is
     * formatted from the pattern with a counter shared by all instances.
     */
    private static final String TEMP_FILE_DIRECTORY_NAME = "post_process_temp";
    private static final String TEMP_FILE_NAME = "pp_request_temp_data_%d.tmp";
    private static final AtomicInteger TEMP_FILE_INDEX = new AtomicInteger();

    private final NodeChain.Key<ImageBuffer, ImageBuffer> mNodeChainKey;
    private final ImageInfo mImageInfo;
    /**
     * Byte count of the stored image. For YUV_420_888 it is the NV21 size, because padded YUV is
     * repacked as NV21 before it is stored.
     */
    private final int mDataSize;

    // saving type for image in the request queue
    private enum SavingType {
        NONE,
        MEMORY,
        FILE
    }

    /**
     * Set once by releaseData. After that getData returns null and further releases do nothing.
     */
    private boolean mIsDataReleased;
    private final DirectBufferPool mMainBufferPool;
    private final DirectBuffer mRentBuffer; // for memory
    private final SavingType mSavingType;

    private final DirectBufferPool mSubBufferPool;
    private final Path mTempFilePath; // for file
    /**
     * Rented lazily by loadFromTempFile, reused by later loads, and handed back to the sub pool in
     * releaseData.
     */
    private DirectBuffer mFileTempRentBuffer;

    public static PostProcessRequest asPostProcessRequest(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, ProcessRequest<ImageBuffer> request,
        DirectBufferPool mainBufferPool, DirectBufferPool subBufferPool, File tempDirs) {
        return new PostProcessRequest(request, nodeChainKey, mainBufferPool, subBufferPool, tempDirs);
    }

    private PostProcessRequest(ProcessRequest<ImageBuffer> request, NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
        DirectBufferPool mainBufferPool, DirectBufferPool subBufferPool, File tempDirs) {
        // Takes every field of the source request, so data, bundle and capability are the same
        // objects the source holds.
        super(request.mProcessType, request.mMode, request.mExtraInfo, request.mResultFormat, request.mUsage, request.mErrorReason,
            request.mData, request.mBundle, request.mCamCapability, request.mSequenceId, request.mCurrentProcessCount, request.mTotalProcessCount);

        mNodeChainKey = nodeChainKey;
        mMainBufferPool = mainBufferPool;
        mSubBufferPool = subBufferPool;

        String error = null;
        // The first failing check decides the logged reason, so a request with ERROR usage reports
        // that even if its data is also null.
        if (Usage.ERROR == mUsage) {
            error = "error usage";
        } else if (null == mData) {
            error = "data is null";
        } else if (null == mBundle.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE)) {
            error = "result file is null";
        }

        if (null != error) {
            PLog.e(TAG, "create error request : %s, sequenceId %d, processCount %d/%d", error,
                mSequenceId, mCurrentProcessCount, mTotalProcessCount);
            // All final fields must be assigned before the early return. NONE is what
            // isErrorRequest and getData test.
            mSavingType = SavingType.NONE;
            mImageInfo = null;
            mDataSize = 0;
            mRentBuffer = null;
            mTempFilePath = null;
            return;
        }

        // keep the image in a pooled memory buffer, falling back to a temp file if none is available
        mImageInfo = new ImageInfo(mData.getImageInfo());
        if (mImageInfo.getFormat() != ImageFormat.YUV_420_888) {
            mDataSize = ImageUtils.getBufferSize(mImageInfo.getSize(), mImageInfo.getFormat(), mImageInfo.getStrideInfo());
        } else {
            mDataSize = ImageUtils.getNV21BufferSize(mImageInfo.getSize());
        }
        // A null from the pool means no buffer of mDataSize is free, and the branch falls back to
        // a temp file.
        if ((mRentBuffer = mainBufferPool.getBuffer(mDataSize)) != null) {
            mSavingType = SavingType.MEMORY;
            mRentBuffer.rewind();
            // Packed data is copied as is. Padded YUV is converted to packed NV21, and the stride
            // info is reset to the packed layout so readers interpret the bytes correctly.
            if (mImageInfo.getStrideInfo().isPackedFormat()) {
                mRentBuffer.put(mData);
            } else {
                if (mImageInfo.getFormat() == ImageFormat.YUV_420_888) {
                    ImageUtils.convertNV21ToPackedNV21(mData, ImageBuffer.wrap(mRentBuffer, null));
                    mImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mImageInfo.getSize()));
                } else {
                    // Any padded format other than YUV_420_888 aborts construction with an
                    // exception rather than producing an error request.
                    throw new InvalidOperationException(String.format(Locale.UK, "padded image format(%d) is not supported in PostProcessRequest", mImageInfo.getFormat()));
                }
            }
            // Rewinding leaves the position at zero, so every wrap in getData reads from the first
            // byte.
            mRentBuffer.rewind();
            mTempFilePath = null;
        } else {
            if (mImageInfo.getStrideInfo().isPackedFormat()) {
                mTempFilePath = saveToTempFile(tempDirs.toPath().resolve(TEMP_FILE_DIRECTORY_NAME), mData);
            } else {
                if (mImageInfo.getFormat() == ImageFormat.YUV_420_888) {
                    // A scratch buffer of mDataSize holds the packed copy only until it is written
                    // to the file, then it is released.
                    ImageBuffer packedNV21 = ImageBuffer.allocate(mDataSize, null);
                    ImageUtils.convertNV21ToPackedNV21(mData, packedNV21);
                    mTempFilePath = saveToTempFile(tempDirs.toPath().resolve(TEMP_FILE_DIRECTORY_NAME), packedNV21);
                    mImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mImageInfo.getSize()));
                    packedNV21.release();
                } else {
                    throw new InvalidOperationException(String.format(Locale.UK, "padded image format(%d) is not supported in PostProcessRequest", mImageInfo.getFormat()));
                }
            }
            // saveToTempFile returns null on any failure, which turns this request into an error
            // request.
            if (null != mTempFilePath) {
                mSavingType = SavingType.FILE;
            } else {
                PLog.e(TAG, "create error request : can't create tempFile");
                mSavingType = SavingType.NONE;
            }
        }
    }

    @Override
    protected void finalize() { // NOSONAR
        // releaseData is idempotent, so a finalizer running after an explicit release does
        // nothing.
        releaseData();
    }

    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey() {
        return mNodeChainKey;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public boolean isErrorRequest() {
        return SavingType.NONE == mSavingType;
    }

    public File getResultFile() {
        return mBundle.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE);
    }

    /**
     * Synchronized with releaseData, so data cannot be freed mid-read. MEMORY wraps the same
     * rented buffer on every call. FILE rereads the file into the single reused buffer, so a later
     * call overwrites bytes an earlier result still points to. Returns null after release, for an
     * error request, or when the load fails.
     */
    @Override
    public synchronized ImageBuffer getData() {
        if (mIsDataReleased) {
            return null;
        }

        switch (mSavingType) {
            case MEMORY:
                return ImageBuffer.wrap(mRentBuffer, mImageInfo);
            case FILE:
                return loadFromTempFile();
            default:
                return null;
        }
    }

    public synchronized void releaseData() {
        if (mIsDataReleased) {
            return;
        }

        // NONE matches no case, so an error request is only marked as released.
        switch (mSavingType) {
            case MEMORY:
                mMainBufferPool.returnBuffer(mRentBuffer);
                break;
            case FILE:
                if (null != mFileTempRentBuffer) {
                    mSubBufferPool.returnBuffer(mFileTempRentBuffer);
                    mFileTempRentBuffer = null;
                }

                deleteTempFile(mTempFilePath);
                break;
        }
        mIsDataReleased = true;
    }

    /**
     * A failed delete is only logged and the request still counts as released.
     */
    private void deleteTempFile(Path filePath) {
        try {
            Files.delete(filePath);
        } catch (Exception e) {
            PLog.w(TAG, "deleteTempFile is failed : " + e);
        }
    }

    private Path saveToTempFile(Path directoryPath, DirectBuffer data) {
        // A directory creation failure is only logged. The following create step then decides
        // whether a path is returned.
        if (!Files.exists(directoryPath)) {
            try {
                FileUtils.createDirectories(directoryPath);
            } catch (Exception e) {
                PLog.e(TAG, "saveToTempFile - createDirectories is failed : " + e);
            }
        }

        Path tempFilePath = null;
        try {
            // The counter is taken modulo 1000000, so names cycle; for example, index 1000003
            // formats as pp_request_temp_data_3.tmp.
            tempFilePath =
                FileUtils.regeneratePathIfExistsAndCreate(directoryPath.resolve(String.format(Locale.UK, TEMP_FILE_NAME, TEMP_FILE_INDEX.getAndIncrement() % 1000000)),
                    "rwxrwxrwx");
        } catch (Exception e) {
            PLog.e(TAG, "saveToTempFile - regeneratePathIfExistsAndCreate is failed : " + e);
        }

        if (null != tempFilePath) {
            try {
                // The rewind before the write makes the whole buffer go to the file, and the
                // rewind after leaves the caller's buffer back at position zero.
                data.rewind();
                data.get(tempFilePath.toFile());
                data.rewind();
                PLog.i(TAG, "saveToTempFile : " + tempFilePath);
            } catch (Exception e) {
                PLog.e(TAG, "saveToTempFile is failed : " + e);
                tempFilePath = null;
            }
        } else {
            PLog.e(TAG, "saveToTempFile is failed : can't create tempFile");
        }
        return tempFilePath;
    }

    private ImageBuffer loadFromTempFile() {
        // Reuses the buffer from an earlier load, otherwise rents one from the sub pool, and if
        // the pool has none allocates a new direct buffer of mDataSize.
        if (null == mFileTempRentBuffer && null == (mFileTempRentBuffer = mSubBufferPool.getBuffer(mDataSize))) {
            mFileTempRentBuffer = DirectBuffer.allocate(mDataSize);
        }

        try {
            mFileTempRentBuffer.rewind();
            mFileTempRentBuffer.put(mTempFilePath.toFile());
            mFileTempRentBuffer.rewind();
        } catch (Exception e) {
            CLog.e(TAG, "loadFromFile is failed : " + e);
            // On a read failure the rented buffer is kept, so releaseData still returns it.
            return null;
        }
        CLog.i(TAG, "loadFromTempFile : " + mTempFilePath);
        return ImageBuffer.wrap(mFileTempRentBuffer, mImageInfo);
    }

    /**
     * Deletes the whole temp subdirectory under the given directory, covering files of every
     * instance. A null directory is ignored.
     */
    public static void removeProcessTempFiles(File tempDirs) {
        if (null == tempDirs) {
            return;
        }

        FileUtils.deleteDirectory(tempDirs.toPath().resolve(TEMP_FILE_DIRECTORY_NAME), true);
    }
}
