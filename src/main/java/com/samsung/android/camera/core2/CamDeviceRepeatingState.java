package com.samsung.android.camera.core2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Class for camera device repeating state.
 */
public abstract class CamDeviceRepeatingState {
    /**
     * Instances share one tag; every call below logs through it before throwing, so an unsupported
     * call shows up in the log by its method name.
     */
    private final CLog.Tag TAG = new CLog.Tag("RepeatingState");
    protected boolean DEBUG = false;

    /**
     * These ids are plain ints, not an enum, and getId() returns one of them; keep each value
     * distinct, because the annotation below does no checking of range or uniqueness.
     */
    public static final int REPEATING_STOPPED = 0;
    public static final int REPEATING_PREVIEW = 1;
    public static final int REPEATING_RECORD = 2;
    public static final int REPEATING_PICTURE = 3;
    public static final int REPEATING_BURST_PIC_RECORD = 4;
    /**
     * SOURCE retention means the annotation is dropped at compile time and gives no runtime check
     * on the int returned by getId().
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RepeatingStateId {}

    /**
     * Get RepeatingStateId.
     *
     * @return RepeatingStateId.
     */
    public abstract @RepeatingStateId int getId();

    /**
     * Set parameters.
     *
     * @param parameters string value of parameters
     * @throws CamAccessException     CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     * @throws CamDeviceException     other exceptional case
     */
    public void setParameters(CameraDevice cameraDevice, String parameters) throws CamDeviceException, CamAccessException {
        // Every operation in this base class throws INVALID_OPERATION, so a state subclass
        // supports only the methods it overrides; calling any other one in that state fails
        // instead of being silently ignored.
        CLog.i(TAG, "setParameters(%s)", parameters);
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Apply settings.
     *
     * @return Latest Sequence Id.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Restart preview repeating.
     *
     * @return Latest Sequence Id.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "restartPreviewRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Perform autofocus trigger.
     *
     * @param afCmd autofocus trigger command.
     * @return Latest Sequence Id
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException when CameraAccessException occur.
     */
    public int setAfTrigger(int afCmd) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfTrigger(%d)", afCmd);
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Perform autofocus and auto-exposure pre-capture trigger.
     *
     * @param afCmd      autofocus trigger command.
     * @param aePreCapCmd AE pre-capture trigger command.
     * @return Latest Sequence Id
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException when CameraAccessException occur.
     */
    public int setAfAndAePreCaptureTrigger(int afCmd, int aePreCapCmd) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfAndAePreCaptureTrigger(%d)(%d)", afCmd, aePreCapCmd);
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Start burst picture.
     *
     * @param options the requestOptions
     * @return Sequence Id of repeating picture request for start burst picture repeating.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int startBurstPictureRepeating(CamDeviceRequestOptions options) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "startBurstPictureRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Start burst pic + record.
     *
     * @param options the list of requestOptions
     * @return Sequence Id of repeating picture request for burst picture repeating.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> options) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "startBurstPicRecordRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Perform auto-exposure pre-capture trigger.
     *
     * @param aePreCapCmd AE pre-capture trigger command.
     * @return Latest Sequence Id
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException when CameraAccessException occur.
     */
    public int setAePreCaptureTrigger(int aePreCapCmd) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAePreCaptureTrigger(%d)", aePreCapCmd);
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Send trigger values.
     *
     * @param key   trigger key
     * @param value trigger value
     * @return Latest Sequence Id
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public <T> int setTrigger(CaptureRequest.Key<T> key, T value) throws CamDeviceException, CamAccessException {
        // A null key is allowed here and only changes the log line; the call still throws like
        // every other method that is not overridden.
        if (key != null) {
            CLog.i(TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }
        // This is reached for both null and non-null keys, so the base class never applies a
        // trigger.
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Stop burst picture.
     *
     * @return Sequence Id of repeating picture request for stop burst picture repeating.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPictureRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Stop burst Picture + Record.
     *
     * @return Sequence Id of repeating picture request for stop burst record repeating.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPicRecordRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Stop the repeating request.
     *
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Take capture request for multi picture case.
     *
     * @param optionsList the list of requestOptions
     * @return multi-picture capture Id of last request.
     */
    public int takeMultiPicture(List<CamDeviceRequestOptions> optionsList) throws CamDeviceException, CamAccessException {
        // The return value is documented as the capture id of the last request in the list, not
        // the first, so overrides over a list must report the final one.
        CLog.i(TAG, "takeMultiPicture");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }

    /**
     * Take capture request for picture.
     *
     * @param options the requestOptions
     * @return Sequence Id of capture request.
     * @throws CamDeviceException exceptional cases.
     * @throws CamAccessException CAMERA_IN_USE / MAX_CAMERAS_IN_USE / DISABLED case
     */
    public int takePicture(CamDeviceRequestOptions options) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "takePicture");
        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION);
    }
}
