/*
 * ReentrantLock carrying a boolean flag that is read and written only under the lock.
 * lockIfFlagEnabled returns true while still holding the lock, so that caller must unlock.
 */
package com.samsung.android.camera.core2.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ReentrantLock with additional flag.
 */
public class FlagLock extends ReentrantLock {
    private boolean mFlag;

    public FlagLock() {
    }

    public FlagLock(boolean fair) {
        super(fair);
    }

    public boolean lockIfFlagEnabled() {
        lock();

        if (mFlag) {
            return true;
        }

        unlock();
        return false;
    }

    public void enableFlag(boolean enable) {
        lock();
        try {
            // Taking the lock makes this change wait until any holder released.
            mFlag = enable;
        } finally {
            unlock();
        }
    }
}
