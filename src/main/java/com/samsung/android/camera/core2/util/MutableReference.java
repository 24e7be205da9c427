/*
 * Holds one replaceable reference in a volatile field, so a value set or cleared in one thread is
 * visible to later get calls in other threads.
 */
package com.samsung.android.camera.core2.util;

import java.util.Locale;

public class MutableReference<T> {
    private volatile T mRefer;

    public MutableReference(T refer) {
        this.mRefer = refer;
    }

    public void clear() {
        mRefer = null;
    }

    public T get() {
        return mRefer;
    }

    public void set(T refer) {
        this.mRefer = refer;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - refer(%s)", getClass().getSimpleName(), mRefer);
    }
}
