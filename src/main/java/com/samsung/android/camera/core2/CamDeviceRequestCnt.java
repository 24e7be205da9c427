/*
 * Holds an immutable group of seven request counts, filled through a chained Builder obtained from
 * create() and frozen by build(). Any count not set on the builder stays at 0, since the builder
 * fields are plain ints, and no range check is made, so negative values pass through unchanged.
 */
package com.samsung.android.camera.core2;

public class CamDeviceRequestCnt {
    private final int mRecordRequestCnt;
    private final int mMainPreviewCbRequestCnt;
    private final int mSubPreviewCbRequestCnt;
    private final int mMainPreviewRequestCnt;
    private final int mPreviewDepthRequestCnt;
    private final int mArCoreRequestCnt;
    private final int mExtraRequestCnt;

    /**
     * Copies each builder field once, so later setter calls on the same Builder do not change an
     * instance that is already built.
     */
    private CamDeviceRequestCnt(Builder builder) {
        mRecordRequestCnt = builder.mRecordRequestCnt;
        mMainPreviewCbRequestCnt = builder.mMainPreviewCbRequestCnt;
        mSubPreviewCbRequestCnt = builder.mSubPreviewCbRequestCnt;
        mMainPreviewRequestCnt = builder.mMainPreviewRequestCnt;
        mPreviewDepthRequestCnt = builder.mPreviewDepthRequestCnt;
        mArCoreRequestCnt = builder.mArCoreRequestCnt;
        mExtraRequestCnt = builder.mExtraRequestCnt;
    }

    public int getRecordRequestCnt() {
        return mRecordRequestCnt;
    }

    public int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    public int getSubPreviewCbRequestCnt() {
        return mSubPreviewCbRequestCnt;
    }

    public int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    public int getPreviewDepthRequestCnt() {
        return mPreviewDepthRequestCnt;
    }

    public int getArCoreRequestCnt() {
        return mArCoreRequestCnt;
    }

    public int getExtraRequestCnt() {
        return mExtraRequestCnt;
    }

    /**
     * Starting point for construction; the Builder constructor is package-private, so code outside
     * this package can get a builder only through this method.
     */
    public static Builder create() {
        return new Builder();
    }

    /**
     * Each setter overwrites the previous value and returns this, so calls can be chained, e.g.
     * create().setRecordRequestCnt(2).build() gives a record count of 2 and every other count 0.
     */
    public static final class Builder {
        private int mRecordRequestCnt;
        private int mMainPreviewCbRequestCnt;
        private int mSubPreviewCbRequestCnt;
        private int mMainPreviewRequestCnt;
        private int mPreviewDepthRequestCnt;
        private int mArCoreRequestCnt;
        private int mExtraRequestCnt;

        Builder() {
        }

        public Builder setRecordRequestCnt(int recordRequestCnt) {
            this.mRecordRequestCnt = recordRequestCnt;
            return this;
        }

        public Builder setMainPreviewCbRequestCnt(int mainPreviewCbRequestCnt) {
            this.mMainPreviewCbRequestCnt = mainPreviewCbRequestCnt;
            return this;
        }
        public Builder setSubPreviewCbRequestCnt(int subPreviewCbRequestCnt) {
            this.mSubPreviewCbRequestCnt = subPreviewCbRequestCnt;
            return this;
        }
        public Builder setMainPreviewRequestCnt(int mainPreviewRequestCnt) {
            this.mMainPreviewRequestCnt = mainPreviewRequestCnt;
            return this;
        }
        public Builder setPreviewDepthRequestCnt(int previewDepthRequestCnt) {
            this.mPreviewDepthRequestCnt = previewDepthRequestCnt;
            return this;
        }
        public Builder setArCoreRequestCnt(int arCoreRequestCnt) {
            this.mArCoreRequestCnt = arCoreRequestCnt;
            return this;
        }
        public Builder setExtraRequestCnt(int extraRequestCnt) {
            this.mExtraRequestCnt = extraRequestCnt;
            return this;
        }
        /**
         * May be called more than once; each call produces a separate snapshot of the builder's
         * current values.
         */
        public CamDeviceRequestCnt build() {
            return new CamDeviceRequestCnt(this);
        }
    }
}
