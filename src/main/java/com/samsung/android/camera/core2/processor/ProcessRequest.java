/*
 * Describes one unit of image-processing work together with the sequence it belongs to. Sequence
 * derives the expected counts from the dynamic shot info when it is built, then hands out requests
 * one at a time and advances its counters. It stops issuing requests once every step is used or
 * after the first error. Each request carries the sequence id, its counters and a bundle built
 * from the sequence bundle, and PostProcessRequest rebuilds itself from these fields.
 */
package com.samsung.android.camera.core2.processor;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ProcessRequest wrap request data Image.
 */
public class ProcessRequest<Data_T> {

    public enum ProcessType {
        IMMEDIATE_PROCESS,
        POST_PROCESS
    }

    public enum Usage {
        DRAFT_IMAGE,
        RESOURCE_IMAGE,
        ERROR,
        DISCARDED_ERROR
    }

    /**
     * Counters, error state and bundle are read and changed only inside synchronized methods, so
     * one sequence can be fed from several threads.
     */
    public static final class Sequence<Data_T> {
        private static final CLog.Tag TAG = new CLog.Tag(ProcessRequest.Sequence.class.getSimpleName());

        private final ProcessType mProcessType;
        private final int mMode;
        private final int mExtraInfo;
        private final int mResultFormat;
        private final Size mResultSize;
        private final int mTotalProcessCount;
        private final int mTotalYuvProcessCount;
        private final int mTotalSequenceCount;
        private final ExtraBundle mExtraBundle;
        private final boolean mNeedDepth;

        private final int mId;
        private int mCurrentProcessCount;
        private int mCurrentSequenceCount;
        private boolean mIsErrorSequence;
        private String mErrorReason;
        private final ConcurrentHashMap<MakerPrivateKey<?>, Object> mMakerPrivateKeys;

        /**
         * Shared by all sequences, so each new sequence gets the next id, starting at 0.
         */
        private static final AtomicInteger sSequenceId = new AtomicInteger(0);

        public Sequence(int resultFormat, Size resultSize, File postModeFile, DynamicShotInfo dynamicShotInfo,
                        Map<MakerPrivateKey<?>, Object> requestMakerPrivateKeys,
                        boolean needDepth) {
            ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
            // A result file is what makes a sequence post-processed.
            mProcessType = (null != postModeFile) ? ProcessType.POST_PROCESS : ProcessType.IMMEDIATE_PROCESS;
            mMode = PublicMetadata.getDsMode(dynamicShotInfo.getDsCondition());
            mExtraInfo = dynamicShotInfo.getDsExtraInfo();
            mResultFormat = resultFormat;
            mResultSize = resultSize;

            // Mode 0 means no picture count is read, and maxPictureCount stays 0.
            int maxPictureCount = (mMode != 0) ?
                                  PublicMetadata.getDsPicCnt(dynamicShotInfo.getDsCondition()) : 0;
            // Dual bokeh adds one step, or two when there are no pictures; for example, 3 pictures
            // gives 4 and 0 pictures gives 2, and the YUV count matches.
            if (PublicMetadata.getDsExtraInfoNeedDualBokeh(mExtraInfo)) {
                mTotalProcessCount = maxPictureCount + ((maxPictureCount > 0) ? 1 : 2);
                mTotalYuvProcessCount = maxPictureCount + ((maxPictureCount > 0) ? 1 : 2);
            } else {
                // Without dual bokeh, the picture count is used. With no pictures, a nonzero
                // processing mode gives 1 and otherwise 0.
                if (0 != maxPictureCount) {
                    mTotalProcessCount = maxPictureCount;
                } else {
                    mTotalProcessCount = (PublicMetadata.getDsExtraInfoProcessingMode(mExtraInfo) != 0) ? 1 : 0;
                }
                mTotalYuvProcessCount = 0;
            }
            // Post-processing adds one extra step that does not count as processing; for example,
            // a process count of 4 gives a sequence count of 5. A request whose usage is not
            // RESOURCE_IMAGE can fill that step, because only RESOURCE_IMAGE raises the process
            // count.
            mTotalSequenceCount = mTotalProcessCount + ((ProcessType.POST_PROCESS != mProcessType) ? 0 : 1);

            mExtraBundle = ExtraBundle.obtain();

            mId = sSequenceId.getAndIncrement();
            // The maker private keys go into a concurrent map placed in the sequence bundle, so
            // requests built from this bundle carry the keys.
            mMakerPrivateKeys = new ConcurrentHashMap<>(requestMakerPrivateKeys);
            mExtraBundle.put(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS, mMakerPrivateKeys);

            if (null != postModeFile) {
                mExtraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE, postModeFile);
            }
            // These entries are set once here and carried into every request bundle that
            // nextRequest derives.
            mExtraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_INPUT_COUNT, mTotalProcessCount);
            mExtraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, mTotalYuvProcessCount);
            mExtraBundle.put(ExtraBundle.INFO_RESULT_CAPTURE_SIZE, mResultSize);
            mExtraBundle.put(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE, mProcessType.ordinal());

            mNeedDepth = needDepth;
        }

        public synchronized <T> void set(ExtraBundle.Key<T> key, T val) {
            mExtraBundle.put(key, val);
        }

        public synchronized <T> T get(ExtraBundle.Key<T> key) {
            return mExtraBundle.get(key);
        }

        public int getId() {
            return mId;
        }

        public int getExtraInfo() {
            return mExtraInfo;
        }

        public int getMode() {
            return mMode;
        }

        public int getResultFormat() {
            return mResultFormat;
        }

        public Size getResultSize() {
            return mResultSize;
        }

        public boolean needDepth() {
            return mNeedDepth;
        }

        public ProcessType getProcessType() {
            return mProcessType;
        }

        public synchronized int getCurrentProcessCount() {
            return mCurrentProcessCount;
        }

        public int getTotalProcessCount() {
            return mTotalProcessCount;
        }

        public synchronized int getCurrentSequenceCount() {
            return mCurrentSequenceCount;
        }

        public int getTotalSequenceCount() {
            return mTotalSequenceCount;
        }

        public synchronized void remove(ExtraBundle.Key key) {
            mExtraBundle.remove(key);
        }

        /**
         * With a total of 0 the sequence is done from the start, and nextRequest refuses every
         * call.
         */
        public synchronized boolean isDone() {
            return mCurrentSequenceCount >= mTotalSequenceCount;
        }

        public synchronized boolean isError() {
            return mIsErrorSequence;
        }

        /**
         * True only while the sequence has neither used all its steps nor failed.
         */
        public synchronized boolean isInvalid() {
            return !isDone() && !isError();
        }

        public synchronized String getErrorReason() {
            return mErrorReason;
        }

        /**
         * Returns null after an error or once done. Each call uses one sequence step and, for
         * RESOURCE_IMAGE, one processing step. For example, with totals 4 and 5, four resource
         * requests and one draft request finish the sequence.
         */
        public synchronized ProcessRequest<Data_T> nextRequest(Usage usage, Data_T data, CamCapability camCapability) {
            if (isError()) {
                CLog.e(TAG, "can't get nextRequest, sequence got error");
                return null;
            }
            if (isDone()) {
                CLog.e(TAG, "can't get nextRequest, already sequence is done");
                return null;
            }

            mCurrentSequenceCount++;
            if (Usage.RESOURCE_IMAGE == usage) {
                mCurrentProcessCount++;
            }
            // The request's bundle is obtained from the sequence bundle and given the capability,
            // so each request carries its own capability entry.
            ExtraBundle extraBundle = ExtraBundle.obtain(mExtraBundle).put(ExtraBundle.INFO_CAMCAPABILITY, camCapability);

            CLog.i(TAG, "nextRequest - sequenceId %d, usage %s, currentProcessCount %d, totalProcessCount %d, currentSequenceCount %d, totalSequenceCount %d",
                mId, usage, mCurrentProcessCount, mTotalProcessCount, mCurrentSequenceCount, mTotalSequenceCount);
            return new ProcessRequest<>(mProcessType, mMode, mExtraInfo, mResultFormat,
                                        usage, null, data, extraBundle, camCapability, mId, mCurrentProcessCount, mTotalProcessCount);
        }

        /**
         * Only the first error yields a request; later calls, or calls after the sequence is done,
         * return null. The error uses a sequence step but no processing step, passes the sequence
         * bundle itself, and has null data and capability.
         */
        public synchronized ProcessRequest<Data_T> errorRequest(String errorReason) {
            if (isError() || isDone()) {
                return null;
            }

            mIsErrorSequence = true;
            mErrorReason = errorReason;
            mCurrentSequenceCount++;

            CLog.e(TAG, "errorRequest - sequenceId %d, usage %s, currentSequenceCount %d, totalSequenceCount %d, errorReason %s",
                mId, Usage.ERROR, mCurrentSequenceCount, mTotalSequenceCount, mErrorReason);
            return new ProcessRequest<>(mProcessType, mMode, mExtraInfo, mResultFormat,
                                        Usage.ERROR, errorReason, null, mExtraBundle, null, mId, mCurrentProcessCount, mTotalProcessCount);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - id %d, mode 0x%X, extraInfo 0x%X, " +
                    "resultFormat %d, resultSize %s, totalProcessCount %d, totalYuvProcessCount %d, totalSequenceCount %d, " +
                    "processType %s, needDepth %b, " +
                    "isErrorSequence %b, errorReason %s",
                    getClass().getSimpleName(), mId, mMode, mExtraInfo,
                    mResultFormat, mResultSize, mTotalProcessCount, mTotalYuvProcessCount, mTotalSequenceCount,
                    mProcessType, mNeedDepth,
                    mIsErrorSequence, mErrorReason);
        }
    }

    protected final ProcessType mProcessType;
    /**
     * Not final because discardErrorUsage may change it after construction.
     */
    protected Usage mUsage;
    protected final String mErrorReason;
    protected final Data_T mData;
    protected final ExtraBundle mBundle;
    protected final CamCapability mCamCapability;

    protected final int mSequenceId;
    protected final int mCurrentProcessCount;
    protected final int mTotalProcessCount;
    protected final int mMode;
    protected final int mExtraInfo;
    protected final int mResultFormat;

    /**
     * Protected, so requests come from Sequence, from a subclass such as PostProcessRequest, or
     * from this package.
     */
    protected ProcessRequest(ProcessType processType, int mode, int extraInfo, int resultFormat,
                             Usage usage, String errorReason, Data_T data, ExtraBundle extraBundle, CamCapability camCapability,
                             int sequenceId, int currentProcessCount, int totalProcessCount) {
        mProcessType = processType;
        mMode = mode;
        mExtraInfo = extraInfo;
        mResultFormat = resultFormat;
        mUsage = usage;
        mErrorReason = errorReason;
        mData = data;
        mBundle = extraBundle;
        mCamCapability = camCapability;
        mSequenceId = sequenceId;
        mCurrentProcessCount = currentProcessCount;
        mTotalProcessCount = totalProcessCount;
    }

    /**
     * Only ERROR becomes DISCARDED_ERROR. Every other usage is left unchanged.
     */
    public void discardErrorUsage() {
        if (Usage.ERROR == mUsage) {
            mUsage = Usage.DISCARDED_ERROR;
        }
    }

    public int getSequenceId() {
        return mSequenceId;
    }

    public ProcessType getProcessType() {
        return mProcessType;
    }

    public Usage getUsage() {
        return mUsage;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public Data_T getData() {
        return mData;
    }

    public int getMode() {
        return mMode;
    }

    public int getExtraInfo() {
        return mExtraInfo;
    }

    public int getResultFormat() {
        return mResultFormat;
    }

    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    public ExtraBundle getExtraBundle() {
        return mBundle;
    }

    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - sequenceId %d, mode 0x%X, extraInfo 0x%X, resultFormat %d, " +
                "current/totalProcessCount %d/%d, " +
                "processType %s, usage %s, errorReason %s",
                this.getClass().getSimpleName(), mSequenceId, mMode, mExtraInfo, mResultFormat,
                mCurrentProcessCount, mTotalProcessCount,
                mProcessType, mUsage, mErrorReason);
    }
}
