/*
 * Pools reusable buffers keyed by capacity, so callers can rent one with getBuffer and hand it
 * back with returnBuffer, while subclasses decide how a buffer is made and freed. Idle buffers sit
 * in a sorted map from capacity to a list, and rented ones sit in a tracking list.
 * mCurrentBufferPoolSize counts pool-made buffers against a core and a maximum bound. Whether a
 * returned buffer is kept or freed depends on the size last requested, a 64 MiB cap and a
 * free-memory check. All public methods synchronize on the pool, so the map, list and counters
 * change together.
 */
package com.samsung.android.camera.core2.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public abstract class BufferPoolBase<Buffer_T extends BufferBase> {
    private static final CLog.Tag TAG = new CLog.Tag(BufferPoolBase.class.getSimpleName());

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; returned buffers larger than this are freed instead of
     * cached.
     */
    private final static int CACHE_BUFFER_SIZE_THRESHOLD = (64 * 1024 * 1024);
    private final static int MEMORY_USAGE_LEVEL = MemoryUtils.getDeviceMemoryLevel();
    /**
     * A memory level above 1 gives five core buffers, otherwise one.
     */
    private final static int DEFAULT_CORE_BUFFER_POOL_SIZE = (MEMORY_USAGE_LEVEL > 1) ? 5 : 1;
    private final static int DEFAULT_MAX_BUFFER_POOL_SIZE = MemoryUtils.calculateBufferPoolSize();
    protected final ActivityManager mActivityManager;

    // persistent buffer pool for reuse
    protected final NavigableMap<Integer, LinkedList<Buffer_T>> mBufferPool = new TreeMap<>();
    /**
     * Count of buffers made by the pool and not yet freed; it rises only in the fresh-allocation
     * branch of getBuffer, falls when returnBuffer frees a buffer and is reset by releaseBuffers.
     */
    protected int mCurrentBufferPoolSize;
    /**
     * Size asked for by the latest getBuffer call, zero after releaseBuffers; returnBuffer caches
     * only buffers at least this large.
     */
    protected int mLastBufferSize;

    // rent buffer for check out
    protected final List<Buffer_T> mRentBuffers = new ArrayList<>();

    protected final int mCoreBufferPoolSize;
    protected final int mMaxBufferPoolSize;

    protected BufferPoolBase(Context context) {
        this(context, DEFAULT_CORE_BUFFER_POOL_SIZE, DEFAULT_MAX_BUFFER_POOL_SIZE);
    }

    /**
     * Requires 1 <= core <= max, so a zero core size or a core above the maximum throws
     * IllegalArgumentException before anything is set.
     */
    protected BufferPoolBase(Context context, int coreBufferPoolSize, int maxBufferPoolSize) {

        if (coreBufferPoolSize < 1) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "coreBufferPoolSize(%d) must not be less than 1", coreBufferPoolSize));
        }

        if (coreBufferPoolSize > maxBufferPoolSize) {
            throw new IllegalArgumentException(String.format(Locale.UK, "coreBufferPoolSize(%d) must not be greater than " +
                    "maxBufferPoolSize(%d)", coreBufferPoolSize, maxBufferPoolSize));
        }

        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        mCoreBufferPoolSize = coreBufferPoolSize;
        mMaxBufferPoolSize = maxBufferPoolSize;
        CLog.i(getTag(), "bufferPool(hash %d), created : bufferPoolSize core %d max %d",
                hashCode(), coreBufferPoolSize, maxBufferPoolSize);
    }

    protected abstract void releaseBuffer(Buffer_T buffer);

    protected abstract Buffer_T allocBuffer(int size);

    protected abstract CLog.Tag getTag();

    /**
     * Only buffers found in mRentBuffers are accepted; anything else, including a second return of
     * the same buffer, is logged and ignored.
     */
    public synchronized void returnBuffer(Buffer_T buffer) {
        if (!mRentBuffers.remove(buffer)) {
            CLog.w(TAG, "%s doesn't belong to this bufferPool(hash %d), ignore", buffer, hashCode());
            return;
        }

        int bufferSize = buffer.capacity();
        // Caching needs all three: capacity not below the last requested size, at most 64 MiB, and
        // either the count within the core size or enough free memory for the current total. For
        // example, after a 4 MiB request a returned 2 MiB buffer is freed and the count drops by
        // one.
        if (bufferSize >= mLastBufferSize &&
                bufferSize <= CACHE_BUFFER_SIZE_THRESHOLD &&
                (mCurrentBufferPoolSize <= mCoreBufferPoolSize ||
                        MemoryUtils.isAvailableMemoryEnough(mActivityManager, getBufferPoolTotalSize()))) {
            // Buffers of equal capacity share one list, created on first use.
            LinkedList<Buffer_T> bufferList = mBufferPool.get(bufferSize);
            if (bufferList == null) {
                bufferList = new LinkedList<>();
                mBufferPool.put(bufferSize, bufferList);
            }
            bufferList.add(buffer);
        } else {
            releaseBuffer(buffer);
            mCurrentBufferPoolSize--;
            CLog.i(getTag(), "bufferPool(hash %d), delete buffer(size %d) : bufferPoolSize %d/%d",
                    hashCode(), bufferSize, mCurrentBufferPoolSize, mMaxBufferPoolSize);
        }
    }

    public synchronized Buffer_T getBuffer(int bufferSize) {
        Buffer_T buffer = null;

        // for avoiding poor memory reusing, find the smallest buffer
        // whose size is not smaller than the requested size.
        Map.Entry<Integer, LinkedList<Buffer_T>> ceilingEntry = mBufferPool.ceilingEntry(bufferSize);
        // ceilingEntry picks the smallest cached capacity not below the request, e.g. with 2, 8
        // and 16 MiB lists a 5 MiB request takes an 8 MiB buffer.
        if (ceilingEntry != null) {
            LinkedList<Buffer_T> candidateBufferList = ceilingEntry.getValue();
            buffer = candidateBufferList.poll();
            // free empty buffer list
            if (candidateBufferList.isEmpty()) {
                // Emptied lists are dropped so every key in the map keeps at least one buffer.
                mBufferPool.remove(ceilingEntry.getKey());
            }
        }

        // Reached when no cached buffer fits; each branch needs the free-memory check first, and a
        // failing branch leaves buffer null, which is returned to the caller.
        if (buffer == null) {
            if (MemoryUtils.isAvailableMemoryEnough(mActivityManager, getBufferPoolTotalSize())) {

                // When cached buffers exist but all are smaller than the request, the smallest is
                // freed and a new one made in its place, so the count stays the same and the
                // maximum is not checked.
                if (!mBufferPool.isEmpty()) {
                    // remove smallest entry. because there is no opted buffer for requested size.
                    Map.Entry<Integer, LinkedList<Buffer_T>> leastEntry = mBufferPool.firstEntry();
                    LinkedList<Buffer_T> removeBufferList = leastEntry.getValue();
                    Buffer_T removeBuffer = removeBufferList.poll();
                    if (removeBuffer != null)
                        releaseBuffer(removeBuffer);
                    // free empty buffer list
                    if (removeBufferList.isEmpty()) {
                        mBufferPool.remove(leastEntry.getKey());
                    }
                    buffer = allocBuffer(bufferSize);
                } else if (mCurrentBufferPoolSize < mMaxBufferPoolSize) {
                    // The pool grows only while the map is empty, and only up to
                    // mMaxBufferPoolSize.
                    buffer = allocBuffer(bufferSize);
                    mCurrentBufferPoolSize++;
                    CLog.i(getTag(), "bufferPool(hash %d) - allocate new buffer(size %d) : bufferPoolSize %d/%d",
                            hashCode(), bufferSize, mCurrentBufferPoolSize, mMaxBufferPoolSize);
                } else {
                    CLog.w(getTag(), "bufferPool(hash %d) - fail to get buffer(size %d) : over max bufferPoolSize(%d)",
                            hashCode(), bufferSize, mMaxBufferPoolSize);
                }
            } else {
                CLog.w(getTag(), "bufferPool(hash %d) - fail to get buffer(size %d) : available memory not enough",
                        hashCode(), bufferSize);
            }
        }

        // Only handed-out buffers are tracked, so returnBuffer can later recognise them.
        if (buffer != null) {
            // add rent buffer to warehouse for tracking missing buffer
            mRentBuffers.add(buffer);
        }

        // Recorded even when null is returned, so the next returnBuffer compares against this
        // request.
        mLastBufferSize = bufferSize;
        return buffer;
    }

    /**
     * With exceptCoreBuffers true, up to mCoreBufferPoolSize cached buffers are kept, taken from
     * the largest capacities first; otherwise every cached buffer is freed.
     */
    public synchronized void releaseBuffers(boolean exceptCoreBuffers) {
        if (exceptCoreBuffers) {
            int curCoreBufferPoolSize = 0;
            Map<Integer, LinkedList<Buffer_T>> coreBufferPool = new HashMap<>();

            while (true) {
                Map.Entry<Integer, LinkedList<Buffer_T>> lastEntry = mBufferPool.pollLastEntry();
                if (lastEntry == null) break;

                LinkedList<Buffer_T> bufferList = lastEntry.getValue();

                // Keeps only as many buffers from this list as core slots remain; a negative
                // result removes nothing. Example: core 5 with lists 8 MiB×3, 4 MiB×4, 1 MiB×2:
                // the 8 MiB list keeps 3 (total 3), the 4 MiB list frees 2 and keeps 2 (total 5),
                // the loop stops and the 1 MiB list is freed below.
                int removeCount = (bufferList.size() - (mCoreBufferPoolSize - curCoreBufferPoolSize));
                for (int i = 0; i < removeCount; i++) {
                    releaseBuffer(bufferList.remove());
                }

                coreBufferPool.put(lastEntry.getKey(), bufferList);
                curCoreBufferPoolSize += bufferList.size();

                if (curCoreBufferPoolSize >= mCoreBufferPoolSize) {
                    break;
                }
            }

            // release rest buffer
            for (LinkedList<Buffer_T> buffers : mBufferPool.values()) {
                // Lists never polled, the smaller capacities, are freed here.
                for (Buffer_T buffer : buffers) {
                    releaseBuffer(buffer);
                }
                buffers.clear();
            }

            mBufferPool.clear();
            // The map is rebuilt from the kept lists only.
            mBufferPool.putAll(coreBufferPool);

            // The count now covers just the kept cached buffers; rented ones are no longer
            // counted.
            mCurrentBufferPoolSize = curCoreBufferPoolSize;
        } else {
            for (LinkedList<Buffer_T> buffers : mBufferPool.values()) {
                for (Buffer_T buffer : buffers) {
                    releaseBuffer(buffer);
                }
                buffers.clear();
            }

            mBufferPool.clear();

            mCurrentBufferPoolSize = 0;
        }

        CLog.i(getTag(), "bufferPool(hash %d) - releaseBuffers : bufferPoolSize %d/%d",
                hashCode(), mCurrentBufferPoolSize, mMaxBufferPoolSize);

        int rentBuffersSize = mRentBuffers.size();
        if (rentBuffersSize > 0) {
            // rent buffer should be empty when the buffer pool is released
            CLog.w(getTag(), "bufferPool(hash %d) - %d buffers are not returned yet, release the buffers",
                    hashCode(), rentBuffersSize);
        }

        // Rented buffers are dropped from tracking without releaseBuffer being called on them, so
        // returning one later is ignored with a warning.
        mRentBuffers.clear();
        mLastBufferSize = 0;
    }

    /**
     * Sums the capacities of cached and rented buffers; this is the total passed to the
     * free-memory checks.
     */
    public synchronized long getBufferPoolTotalSize() {
        long totalSize = 0;
        for (LinkedList<Buffer_T> buffers : mBufferPool.values())
            for (Buffer_T buffer : buffers) {
                totalSize += buffer.capacity();
            }

        for (Buffer_T rentBuffers : mRentBuffers) {
            totalSize += rentBuffers.capacity();
        }
        return totalSize;
    }

}
