/*
 * Carries one named processor setting across a binder call. The public constructors box an int or
 * a boolean into a single Object value. writeToParcel and the Parcel constructor then write and
 * read the name first and the value second, in the same order.
 */
package com.samsung.android.camerasdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.camera.core2.util.ConditionChecker;

/**
 * One named processor parameter; its value is an Integer or a Boolean, as the name needs
 * ("image_format" an Integer, "beauty_parameter" a Boolean).
 */
public class ProcessParameters implements Parcelable {
    private final String mName;
    private final Object mValue;

    public ProcessParameters(String name, int value) {
        this(name, (Object) value);
    }

    public ProcessParameters(String name, boolean value) {
        this(name, (Object) value);
    }

    /**
     * Both public constructors come here, so a null name throws before any field is set, and the
     * value they pass is never null.
     */
    private ProcessParameters(String name, Object value) {
        ConditionChecker.checkNotNull(name, "name");
        mName = name;
        mValue = value;
    }

    private ProcessParameters(Parcel in) {
        mName = in.readString();
        // readValue rebuilds the Integer or Boolean that writeValue tagged with its type; it must
        // come after readString to match the write order.
        mValue = in.readValue(ProcessParameters.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    /**
     * An Integer or a Boolean.
     */
    public Object getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeValue(mValue);
    }

    public static final Creator<ProcessParameters> CREATOR = new Creator<ProcessParameters>() {
        @Override
        public ProcessParameters createFromParcel(Parcel in) {
            return new ProcessParameters(in);
        }

        @Override
        public ProcessParameters[] newArray(int size) {
            return new ProcessParameters[size];
        }
    };
}
