/*
 * Keeps the extra values of one picture or frame in a concurrent map keyed by Key objects, whose
 * type parameter ties each key to the type of its value. put stores a value or, for null, removes
 * the key, and get casts the stored object back to that type. obtain(other) copies the entries
 * into a new map, so the two bundles then change apart but still share the value objects
 * themselves: an array or buffer changed through one bundle is seen through the other.
 */
package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A typed bag of extra data that travels with a picture or a preview frame through makers,
 * nodes and processors. A key is read back with the type it was put with; an absent key reads
 * as null.
 */
public class ExtraBundle {
    /**
     * Value of {@link #PROCESSOR_INFO_PROCESS_TYPE} for an immediate process: the ordinal of
     * ProcessRequest.ProcessType.IMMEDIATE_PROCESS.
     */
    public static final int PROCESS_TYPE_IMMEDIATE_PROCESS = 0;

    /**
     * Keys are compared by identity, since Key overrides neither equals nor hashCode, so a value
     * is found only through the very constant it was put under; two keys with the same name stay
     * distinct.
     */
    public static final Key<ImageBuffer> MULTI_PICTURE_DATA_TOF_DEPTH = new Key<>("MULTI_PICTURE_DATA_TOF_DEPTH");
    public static final Key<ImageBuffer> MULTI_PICTURE_DATA_CONFIDENCE = new Key<>("MULTI_PICTURE_DATA_CONFIDENCE");
    public static final Key<Integer> BEAUTY_CONTROL_PREVIEW_BRIGHTEN = new Key<>("BEAUTY_CONTROL_PREVIEW_BRIGHTEN");
    /**
     * The value is itself a concurrent map, so makers can add private keys to it while the bundle
     * is shared between threads.
     */
    public static final Key<ConcurrentHashMap<MakerPrivateKey<?>, Object>> CONTROL_MAKER_PRIVATE_KEYS = new Key<>("CONTROL_MAKER_PRIVATE_KEYS");
    public static final Key<ImageBuffer> DATA_EXTRA_IMAGE_BUFFER = new Key<>("DATA_EXTRA_IMAGE_BUFFER");
    public static final Key<Rect[]> DATA_FACES = new Key<>("DATA_FACES");
    public static final Key<float[]> DATA_FACE_OUTLINE_POINT = new Key<>("DATA_FACE_OUTLINE_POINT");
    public static final Key<CamCapability> INFO_CAMCAPABILITY = new Key<>("INFO_CAMCAPABILITY");
    public static final Key<Integer> INFO_CAPTURE_TYPE = new Key<>("INFO_CAPTURE_TYPE");
    public static final Key<Rect> INFO_CROP_REGION = new Key<>("INFO_CROP_REGION");
    public static final Key<Integer> INFO_PROCESSED_OPTION = new Key<>("INFO_PROCESSED_OPTION");
    public static final Key<Size> INFO_RESULT_CAPTURE_SIZE = new Key<>("INFO_RESULT_CAPTURE_SIZE");
    public static final Key<Boolean> JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE = new Key<>("JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE");
    public static final Key<DirectBuffer> MULTI_PICTURE_DATA_EXTRA_IMAGE = new Key<>("MULTI_PICTURE_DATA_EXTRA_IMAGE");
    public static final Key<File> MULTI_PICTURE_DATA_RESULT_FILE = new Key<>("MULTI_PICTURE_DATA_RESULT_FILE");
    public static final Key<Boolean> MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID = new Key<>("MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID");
    public static final Key<Integer> MULTI_PICTURE_INFO_MAX_INPUT_COUNT = new Key<>("MULTI_PICTURE_INFO_MAX_INPUT_COUNT");
    public static final Key<Integer> MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT = new Key<>("MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT");
    public static final Key<Integer> MULTI_PICTURE_INFO_SEQUENCE_ID = new Key<>("MULTI_PICTURE_INFO_SEQUENCE_ID");
    public static final Key<Boolean> OUTFOCUS_INFO_DONE = new Key<>("OUTFOCUS_INFO_DONE");
    public static final Key<Integer> OUTFOCUS_INFO_SEF_COUNT = new Key<>("OUTFOCUS_INFO_SEF_COUNT");
    public static final Key<Integer> PROCESSOR_INFO_PROCESS_TYPE = new Key<>("PROCESSOR_INFO_PROCESS_TYPE");
    public static final Key<Integer> PROCESS_FAIL_INFO = new Key<>("PROCESS_FAIL_INFO");
    public static final Key<Pair<Integer, List<byte[]>>> SEF_CONTROL_PROCESS = new Key<>("SEF_CONTROL_PROCESS");
    public static final Key<Integer> SEF_INFO_SAVE_DATA_TYPE = new Key<>("SEF_INFO_SAVE_DATA_TYPE");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X = new Key<>("SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y = new Key<>("SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y");
    public static final Key<Boolean> SINGLE_BOKEH_INFO_NEED_CROP_PICTURE = new Key<>("SINGLE_BOKEH_INFO_NEED_CROP_PICTURE");
    public static final Key<Face[]> SINGLE_BOKEH_INFO_PREVIEW_FACES = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_FACES");
    public static final Key<Size> SINGLE_BOKEH_INFO_PREVIEW_SIZE = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_SIZE");
    public static final Key<Integer> SINGLE_BOKEH_INFO_PREVIEW_STATUS = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_STATUS");
    public static final Key<Bitmap> WATERMARK_DATA_BITMAP = new Key<>("WATERMARK_DATA_BITMAP");

    /**
     * ConcurrentHashMap accepts no null key or value, which is why put turns a null value into a
     * removal; a null key makes put, get and remove throw NullPointerException.
     */
    private final Map<Key<?>, Object> mValues = new ConcurrentHashMap<>();

    public ExtraBundle() {
    }

    public static ExtraBundle obtain() {
        return new ExtraBundle();
    }

    /**
     * A new bundle holding the same values as the given one; later changes to either bundle do
     * not reach the other.
     */
    public static ExtraBundle obtain(ExtraBundle other) {
        ExtraBundle extraBundle = new ExtraBundle();
        if (other != null) {
            // Only the references are copied: each entry of other becomes an entry here pointing
            // at the same value object.
            extraBundle.mValues.putAll(other.mValues);
        }
        return extraBundle;
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public <T> ExtraBundle put(Key<T> key, T value) {
        // Putting null would make ConcurrentHashMap throw, so null is read as a request to clear
        // the key; get on that key then returns null, as for a key never set.
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
        // Returning the bundle lets callers chain puts, as in obtain().put(a, x).put(b, y).
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // The cast is unchecked; put's signature makes the value of a Key<T> a T, so a mismatch
        // can only come from raw-typed calls and would surface as ClassCastException where the
        // caller uses the value.
        return (T) mValues.get(key);
    }

    public void remove(Key<?> key) {
        mValues.remove(key);
    }

    @Override
    public String toString() {
        // Prints the map's entries, each key shown by its name through Key.toString.
        return "ExtraBundle" + mValues;
    }

    public static final class Key<T> {
        private final String mName;

        /**
         * The constructor is private, so new keys can be made only inside ExtraBundle, as the
         * constants above.
         */
        private Key(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
