package com.samsung.android.sdk.camera.engines;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An engine a client turns on in the service, sent in a Bundle under "engine". The id picks the
 * service's node (0 palm detection, 1 human segmentation), the type the frames it runs on
 * (0 preview, 1 capture, 2 both). Subclasses add no parcelled state, so the service reads any of
 * them back as an SEngine.
 */
public class SEngine implements Parcelable {
    /**
     * Neither field is checked against the listed ids and types; any int parcels.
     */
    private final int mEngineId;
    private final int mEngineType;

    public SEngine(int engineId, int engineType) {
        mEngineId = engineId;
        mEngineType = engineType;
    }

    /**
     * Must read in the order writeToParcel writes: id, then type.
     */
    private SEngine(Parcel in) {
        mEngineId = in.readInt();
        mEngineType = in.readInt();
    }

    public int getEngineId() {
        return mEngineId;
    }

    public int getEngineType() {
        return mEngineType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field a subclass added after these would be lost when the service reads an SEngine.
        dest.writeInt(mEngineId);
        dest.writeInt(mEngineType);
    }

    public static final Creator<SEngine> CREATOR = new Creator<SEngine>() {
        @Override
        public SEngine createFromParcel(Parcel in) {
            return new SEngine(in);
        }

        @Override
        public SEngine[] newArray(int size) {
            return new SEngine[size];
        }
    };
}
