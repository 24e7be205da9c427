package com.samsung.android.camerasdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A shared memory region and its mapping, in which the service hands a processed picture to the
 * client. The service maps it for writing; a client that receives it maps it for reading.
 */
public class SharedMemoryInfo implements Parcelable {
    private final SharedMemory mSharedMemory;
    private final ByteBuffer mSharedMemoryMap;

    /**
     * Creates and maps a region of size bytes. Throws IllegalStateException if it cannot.
     */
    public SharedMemoryInfo(int size) {
        try {
            // A size of zero or less makes create throw IllegalArgumentException, which is not
            // turned into IllegalStateException here.
            mSharedMemory = SharedMemory.create("SharedMemoryInfo", size);
            mSharedMemoryMap = mSharedMemory.mapReadWrite();
        } catch (ErrnoException e) {
            throw new IllegalStateException(String.format(Locale.UK, "creating shared memory of %d bytes is failed", size), e);
        }
    }

    private SharedMemoryInfo(Parcel in) {
        // Only the region travels in the parcel, so the receiver makes its own mapping, read-only,
        // and cannot write back through it.
        mSharedMemory = in.readTypedObject(SharedMemory.CREATOR);
        try {
            mSharedMemoryMap = mSharedMemory.mapReadOnly();
        } catch (ErrnoException e) {
            throw new IllegalStateException("mapping received shared memory is failed", e);
        }
    }

    /**
     * A view of the whole region from position 0, so each call starts at the beginning; the
     * region is as large as the size it was created with.
     */
    public ByteBuffer getSharedMemoryMap() {
        // The duplicate shares the bytes but has its own position and limit, so one reader moving
        // its position never shifts another's.
        return mSharedMemoryMap.duplicate();
    }

    /**
     * Unmaps and closes this side's region; a copy already sent to the client stays valid.
     */
    public void close() {
        // Unmap before close; buffers handed out by getSharedMemoryMap must not be touched after
        // this, and close is meant to be called once.
        SharedMemory.unmap(mSharedMemoryMap);
        mSharedMemory.close();
    }

    @Override
    public int describeContents() {
        return mSharedMemory.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(mSharedMemory, flags);
    }

    public static final Creator<SharedMemoryInfo> CREATOR = new Creator<SharedMemoryInfo>() {
        @Override
        public SharedMemoryInfo createFromParcel(Parcel in) {
            return new SharedMemoryInfo(in);
        }

        @Override
        public SharedMemoryInfo[] newArray(int size) {
            return new SharedMemoryInfo[size];
        }
    };
}
