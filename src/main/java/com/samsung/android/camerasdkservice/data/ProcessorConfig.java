/*
 * Carries a processor setup from a client to the service as one parcel. The constructor stores the
 * values, and the getters hand them to the service. writeToParcel and the Parcel constructor must
 * list the fields in the same order, because a parcel holds bare values with no names.
 */
package com.samsung.android.camerasdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

/**
 * What a client asks the service to set up: the processor (0 capture, 2 and 3 bokeh, 4 beauty),
 * the camera, the stream sizes and, for preview effects, the surface to render to.
 */
public class ProcessorConfig implements Parcelable {
    private final int mProcessorId;
    private final String mCameraId;
    private final int mPreviewWidth;
    private final int mPreviewHeight;
    private final int mPictureWidth;
    private final int mPictureHeight;
    private final int mMaxPictureCount;
    private final boolean mPreviewReaderRequired;
    /**
     * Nullable: writeTypedObject writes a null surface as a marker, and readTypedObject gives null
     * back.
     */
    private final Surface mPreviewOutputSurface;

    /**
     * maxPictureCount is the number of pictures the service's picture reader holds at once.
     * previewOutputSurface may be null; only processors 3 and 4 render to it.
     */
    public ProcessorConfig(int processorId, String cameraId, int previewWidth, int previewHeight,
                           int pictureWidth, int pictureHeight, int maxPictureCount,
                           boolean previewReaderRequired, Surface previewOutputSurface) {
        mProcessorId = processorId;
        mCameraId = cameraId;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
        mMaxPictureCount = maxPictureCount;
        mPreviewReaderRequired = previewReaderRequired;
        mPreviewOutputSurface = previewOutputSurface;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field means changing both methods; otherwise every later value is read from the wrong place.
     */
    private ProcessorConfig(Parcel in) {
        mProcessorId = in.readInt();
        // writeString writes null as a marker and readString returns null, so a null camera id
        // survives the trip.
        mCameraId = in.readString();
        mPreviewWidth = in.readInt();
        mPreviewHeight = in.readInt();
        mPictureWidth = in.readInt();
        mPictureHeight = in.readInt();
        mMaxPictureCount = in.readInt();
        // Parcel.readBoolean and writeBoolean need API level 29 or later.
        mPreviewReaderRequired = in.readBoolean();
        mPreviewOutputSurface = in.readTypedObject(Surface.CREATOR);
    }

    public int getProcessorId() {
        return mProcessorId;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPictureWidth() {
        return mPictureWidth;
    }

    public int getPictureHeight() {
        return mPictureHeight;
    }

    public int getMaxPictureCount() {
        return mMaxPictureCount;
    }

    public boolean isPreviewReaderRequired() {
        return mPreviewReaderRequired;
    }

    public Surface getPreviewOutputSurface() {
        return mPreviewOutputSurface;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProcessorId);
        dest.writeString(mCameraId);
        dest.writeInt(mPreviewWidth);
        dest.writeInt(mPreviewHeight);
        dest.writeInt(mPictureWidth);
        dest.writeInt(mPictureHeight);
        dest.writeInt(mMaxPictureCount);
        dest.writeBoolean(mPreviewReaderRequired);
        // flags passes the caller's write flags on to the surface's own writeToParcel.
        dest.writeTypedObject(mPreviewOutputSurface, flags);
    }

    /**
     * Parcel.readTypedObject uses this to rebuild a config, and newArray to allocate arrays of
     * them.
     */
    public static final Creator<ProcessorConfig> CREATOR = new Creator<ProcessorConfig>() {
        @Override
        public ProcessorConfig createFromParcel(Parcel in) {
            return new ProcessorConfig(in);
        }

        @Override
        public ProcessorConfig[] newArray(int size) {
            return new ProcessorConfig[size];
        }
    };
}
