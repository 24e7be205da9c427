/*
 * Coordinates motion photo saving with an external composer service, as one shared instance.
 * onCreate binds the composer and clears per-session state. prepareMotionPhotoPPP gets a request
 * id from the composer and records it against a capture sequence id. store later sends the file
 * details for that id, then blocks until onInfo reports completion or cancellation, or ten seconds
 * pass. Composer, condition and cancel-list access all happen under one ReentrantLock, while the
 * sequence map is a ConcurrentHashMap that isMotionPhotoEnabled reads without the lock.
 */
package com.samsung.android.camera.core2.processor;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import com.samsung.android.apex.motionphoto.composer.SemMotionPhotoComposer;
import com.samsung.android.apex.motionphoto.composer.SemMotionPhotoComposerHolder;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MotionPhotoManager implements SemMotionPhotoComposer.OnInfoListener {
    private static final CLog.Tag TAG = new CLog.Tag("MotionPhotoManager");
    private static final int MOTION_PHOTO_DATA = 2608; // 0xa30

    private static final String DB_SEF_TYPE = "sef_file_type";
    private static final String MOTION_PHOTO_COMPOSER_REF_TAG = "CameraMotionPhotoComposerReferenceTag";
    private static final int WAIT_MOTION_PHOTO_COMPLETE_TIMEOUT = 10000;

    /**
     * Maps a composer request id to the condition its store call waits on. An entry exists from
     * just before the composer store call until that wait ends normally.
     */
    private final LongSparseArray<Condition> mStoreCompletedConditionDepot = new LongSparseArray<>();
    /**
     * Maps a capture sequence id to a composer request id. prepareMotionPhotoPPP fills it and only
     * init clears it, so any sequence with an entry counts as motion photo enabled.
     */
    private final Map<Integer, Long> mMotionPhotoInfoMap = new ConcurrentHashMap<>();
    /**
     * Holds request ids the composer reported as canceled; store removes its own id after its
     * wait.
     */
    private final ArrayList<Long> mStoreCanceledList = new ArrayList<>();
    private ReentrantLock mLock = new ReentrantLock();

    private SemMotionPhotoComposerHolder mMotionPhotoComposerHolder = null;

    /**
     * The JVM creates INSTANCE on the first getInstance call, and class initialization makes that
     * construction happen once across threads.
     */
    private static class LazyHolder {
        private static final MotionPhotoManager INSTANCE = new MotionPhotoManager();
    }

    public static MotionPhotoManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isMotionPhotoEnabled(int sequenceId) {
        if (sequenceId < 0) {
            CLog.e(TAG, "isMotionPhotoEnabled -  Invalid sequence id(" + sequenceId + ")");
            return false;
        }

        return mMotionPhotoInfoMap.get(sequenceId) != null;
    }

    public void onCreate() {
        CLog.i(TAG, "onCreate");

        mLock.lock();
        try {
            // The composer is bound only while none is held, so a repeated onCreate keeps the
            // existing composer but still clears the sequence map and cancel list.
            if (mMotionPhotoComposerHolder == null) {
                mMotionPhotoComposerHolder = SemMotionPhotoComposerHolder.bindComposerWithTag(MOTION_PHOTO_COMPOSER_REF_TAG);
                mMotionPhotoComposerHolder.setOnInforListener(this);
            }
            init();
        } finally {
            mLock.unlock();
        }
    }

    public void onDestroy() {
        CLog.i(TAG, "onDestroy");

        mLock.lock();
        try {
            if (mMotionPhotoComposerHolder != null) {
                // The listener is detached before release so no further onInfo callbacks arrive;
                // later prepare and store calls see null and return early.
                mMotionPhotoComposerHolder.setOnInforListener(null);
                mMotionPhotoComposerHolder.release();
                mMotionPhotoComposerHolder = null;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onInfo(int what, int ext1, int ext2, Object data) {
        CLog.i(TAG, "onInfo - what " + what + " ext1 " + ext1 + " data " + data);

        mLock.lock();
        try {
            // 10010: store completed, 10011: store canceled
            if (what == 10010) {
                // The composer's Bundle carries the request id under "id", the same key store puts
                // it in.
                Bundle b = (Bundle) data;
                long reqId = b.getLong("id");
                Condition storeCompletedCondition = mStoreCompletedConditionDepot.get(reqId);
                if (storeCompletedCondition != null) {
                    // Signalling is allowed because the condition was made from mLock, which is
                    // held here. If store already timed out and removed its condition, the lookup
                    // above finds nothing and only a warning is logged.
                    storeCompletedCondition.signal();
                } else {
                    CLog.w(TAG, "APEX_INFO_STORE_COMPLETED : storeCompletedCondition is null");
                }
            } else if (what == 10011) {
                Bundle b = (Bundle) data;
                long reqId = b.getLong("id");
                Condition storeCompletedCondition = mStoreCompletedConditionDepot.get(reqId);
                if (storeCompletedCondition != null) {
                    CLog.w(TAG, "APEX_INFO_STORE_CANCELED : req id - " + reqId);
                    // The id is recorded before signalling so the woken store call sees the
                    // cancel. A cancel for an id with no waiting condition is not recorded.
                    mStoreCanceledList.add(reqId);
                    storeCompletedCondition.signal();
                } else {
                    CLog.w(TAG, "APEX_INFO_STORE_CANCELED : storeCompletedCondition is null");
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public void prepareMotionPhotoPPP(int sequenceId, long mpTimeStamp, int jpegOrientaion) {
        mLock.lock();
        try {
            if (mMotionPhotoComposerHolder == null) {
                CLog.e(TAG, "prepareMotionPhotoPPP - Returned, because mMotionPhotoComposerHolder is already released ("
                        + sequenceId + ")");
                return;
            }

            // A negative id means the prepare failed and no map entry is made, so a later store
            // for this sequence returns false.
            long preparedReqId = mMotionPhotoComposerHolder.prepareStore(jpegOrientaion, mpTimeStamp);
            if (preparedReqId < 0) {
                CLog.e(TAG, "prepareMotionPhotoPPP - prepareMotionPhoto failed (" + sequenceId + ")");
                return;
            }

            mMotionPhotoInfoMap.put(sequenceId, preparedReqId);
            CLog.i(TAG, "prepareMotionPhotoPPP - " + sequenceId + "," + preparedReqId + "," + jpegOrientaion);
        } catch (RemoteException e) {
            CLog.e(TAG, "prepareMotionPhotoPPP - prepareMotionPhoto failed (" + sequenceId + ") : " + e);
        } finally {
            mLock.unlock();
        }
    }

    public boolean store(int sequenceId, ContentValues values, Bundle b) {
        boolean result = false;
        if (sequenceId < 0) {
            CLog.e(TAG, "store - invalid sequenceId : " + sequenceId);
            return result;
        }

        mLock.lock();
        try {
            // A sequence that was never prepared maps to -1, fails the check below and returns
            // false without calling the composer.
            long preparedReqId = Optional.ofNullable(mMotionPhotoInfoMap.get(sequenceId)).orElse((long) -1);
            if (preparedReqId < 0) {
                CLog.e(TAG, "store - mp info is not exist (" + sequenceId + ")");
                return result;
            }

            if (mMotionPhotoComposerHolder == null) {
                CLog.e(TAG, "store - Returned, because mMotionPhotoComposerHolder is already released (" +
                        sequenceId + "," + preparedReqId + ")");
                return result;
            }

            CLog.i(TAG, "store E - " + sequenceId + "," + preparedReqId);

            String filePath = values.getAsString(MediaStore.MediaColumns.DATA);
            // The condition is tied to mLock, so await releases the lock while it waits, and
            // onInfo can take the lock and signal.
            Condition storeCompletedCondition = mLock.newCondition();
            mStoreCompletedConditionDepot.put(preparedReqId, storeCompletedCondition);

            // "id" is the key onInfo reads back to find this call's condition.
            b.putLong("id", preparedReqId);
            b.putParcelable("key-value", values);
            b.putString("writable-path", filePath); // name of new file
            b.putBoolean("skip-db-update", true);

            mMotionPhotoComposerHolder.store(b);

            CLog.i(TAG, "store - wait ...");

            // await returns false after 10000 ms with no signal. A timeout is only logged, and the
            // call still returns true. For example, with sequence 3 prepared as request 5, a 10011
            // callback for id 5 adds 5 to the cancel list and signals, so this call removes 5,
            // leaves DB_SEF_TYPE unset and returns true.
            boolean isClosedByTimeout = !storeCompletedCondition.await(WAIT_MOTION_PHOTO_COMPLETE_TIMEOUT,
                    TimeUnit.MILLISECONDS);
            if (isClosedByTimeout) {
                CLog.w(TAG, "store - wait timeout");
            }

            if (mStoreCanceledList.contains(preparedReqId)) {
                CLog.w(TAG, "store - canceled");
                mStoreCanceledList.remove(preparedReqId);
            } else {
                // Writes into the caller's ContentValues in place, so the caller sees the motion
                // photo type only when no cancel arrived.
                values.put(DB_SEF_TYPE, MOTION_PHOTO_DATA);
            }

            // Removing the entry under the lock means a late callback for this id finds no
            // condition and only warns.
            mStoreCompletedConditionDepot.remove(preparedReqId);
            result = true;
        } catch (RemoteException | InterruptedException e) {
            // On a remote failure or an interrupt, result stays false.
            CLog.e(TAG, "store - store failed : " + e);
        } finally {
            mLock.unlock();
        }

        CLog.i(TAG, "store X");
        return result;
    }

    private void init() {
        CLog.i(TAG, "init");

        // Only the sequence map and cancel list are cleared here; the condition depot is left as
        // it is.
        mMotionPhotoInfoMap.clear();
        mStoreCanceledList.clear();
    }

}
