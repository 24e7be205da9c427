package com.samsung.android.camerasdkservice.data;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A capture result as the client's camera gave it: its metadata and the sequence id of its
 * request.
 */
public class CaptureResultConfig implements Parcelable {
    private final CameraMetadataNative mMetadataNative;
    private final int mSequenceId;

    /**
     * metadataNative may be null; the service reports an error for a result without metadata.
     */
    public CaptureResultConfig(CameraMetadataNative metadataNative, int sequenceId) {
        mMetadataNative = metadataNative;
        mSequenceId = sequenceId;
    }

    private CaptureResultConfig(Parcel in) {
        // Fields are read in the order writeToParcel writes them; changing one side means changing
        // the other.
        mMetadataNative = in.readTypedObject(CameraMetadataNative.CREATOR);
        mSequenceId = in.readInt();
    }

    public CameraMetadataNative getMetadataNative() {
        return mMetadataNative;
    }

    public int getSequenceId() {
        return mSequenceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedObject writes a null marker, so a null metadata is read back as null.
        dest.writeTypedObject(mMetadataNative, flags);
        // The sequence id is written after the metadata, matching the read order.
        dest.writeInt(mSequenceId);
    }

    public static final Creator<CaptureResultConfig> CREATOR = new Creator<CaptureResultConfig>() {
        @Override
        public CaptureResultConfig createFromParcel(Parcel in) {
            return new CaptureResultConfig(in);
        }

        @Override
        public CaptureResultConfig[] newArray(int size) {
            return new CaptureResultConfig[size];
        }
    };
}
