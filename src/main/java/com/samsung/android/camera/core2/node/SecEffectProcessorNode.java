/*
 * Applies a chosen image filter to captured pictures as a processing node. The filter processor is
 * created in onInitialized and released in onDeinitialized. Callers pick a mode with
 * setEffectMode, which either loads the filter list for that mode or sets the face-shape filter
 * directly, and then pick a filter and intensity with setEffect; both return early if the node is
 * not initialized. processPicture accepts NV21 or YUV_420_888 input, or JPEG when an extra YUV
 * buffer is supplied; in that case it saves the JPEG, stores a JSON description and hash key in
 * the params bundle, and filters the YUV buffer. Mode, filter and intensity are shared state,
 * guarded by synchronized on the public setters and on processPicture.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SemSystemProperties;
import android.os.UserHandle;
import android.util.Pair;
import android.util.Size;

import com.google.common.hash.Hashing;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.filter.SemFilter;
import com.samsung.android.camera.filter.SemFilterBufferedProcessor;
import com.samsung.android.camera.filter.SemFilterManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  @hide
 */
public class SecEffectProcessorNode extends Node {

    // Error and effect mode values
    private final int ERROR_UNKNOWN = 0;
    /**
     * This is the starting mode. setEffectMode never stores it, because it is not one of its
     * cases. While the mode stays here, processPicture takes its default branch and returns NV21
     * or YUV input without filtering.
     */
    private final int EFFECT_MODE_NONE = 0;

    /**
     * setEffectMode accepts only these three mode values. Any other value is logged and leaves the
     * current mode unchanged.
     */
    private final int EFFECT_MODE_BASIC = 0x64;
    /**
     * In this mode setEffect clears the selected filter, and processPicture filters only when face
     * data is available.
     */
    public static final int EFFECT_MODE_FACE_SHAPE_CORRECTION = 0x1bf;

    private final int EFFECT_MODE_USER_GENERATED = 0x66;
    /**
     * getSefValue reads user filters from here as "<filterName>.sel" so that it can hash their
     * pixel data.
     */
    private final static String MY_FILTER_DIR = "/data/DownFilters/MyFilter";
    private final static String SEL_EXT = ".sel";

    // Filter type values written to the SEF effect info
    private final int NON_DESTRUCTIVE_GPU_FILTER_TYPE = 1;
    private final int NON_DESTRUCTIVE_MY_FILTER_TYPE = 2;

    private static final CLog.Tag SEC_EFFECT_PROCESSOR_TAG = new CLog.Tag(SecEffectProcessorNode.class.getSimpleName());

    // Interface
    private final NodeCallback mNodeCallback;

    // Context
    private Context mContext;

    // Camera capability
    private CamCapability mCamCapability;

    // Effect Mode
    private int mEffectMode = EFFECT_MODE_NONE;

    // Filter Name
    private String mFilterName = null;
    /**
     * Stays -1 until setEffect finds a match. It is logged as index+1, so a logged 0 means no
     * filter is selected.
     */
    private int mFilterIndex = -1;

    private int mFilterIntensity;
    /**
     * Scales the caller's intensity into the processor parameter; for example, 7 becomes
     * "intensity=70".
     */
    int FILTER_INTENSITY_INTERVAL = 10;
    /**
     * Set by setEffect. getSefValue uses it to choose the filterType and to decide whether to hash
     * the .sel file.
     */
    private boolean mIsUserGenerated = false;

    // Sem filter
    private List<SemFilter> mSemFilterList;
    private List<SemFilter> mSemMyFilterList;
    private SemFilterBufferedProcessor mSemFilterBufferedProcessor;
    private SemFilterManager mSemFilterManager;
    /**
     * Read once from a system property and copied into every JSON value as sepVersion.
     */
    private final String mSepVersion;

    /**
     * Base directory for saved originals. processPicture appends either the user id or
     * "secondary/<fs uuid>".
     */
    private final String HIDEN_FILE_DIRECTORY = "/data/sec/photoeditor/";

    private final SDCardStorageVolumeManager mSDCardStorageVolumeManager;

    /**
     *  @hide
     */
    public SecEffectProcessorNode(CamCapability camCapability, NodeCallback callback, Context context) {
        super(310, SEC_EFFECT_PROCESSOR_TAG, false);
        mCamCapability = camCapability;
        mNodeCallback = callback;
        mContext = context;
        // Only the JPEG path of processPicture uses this, to find out whether the result file is
        // on removable storage.
        mSDCardStorageVolumeManager = new SDCardStorageVolumeManager(context);
        mSepVersion = SemSystemProperties.get("ro.build.version.sep");
    }

    /**
     *  @hide
     */
    public void reconfigure(CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    /**
     *  @hide
     */
    public synchronized int getEffectMode() {
        return mEffectMode;
    }

    /**
     *  @hide
     */
    public synchronized void setEffectMode(int effectMode) {
        // The processor exists only between onInitialized and onDeinitialized. Calls made outside
        // that window are logged and ignored.
        if (mSemFilterBufferedProcessor == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail : not initialized");
            return;
        }

        switch (effectMode) {
            case EFFECT_MODE_BASIC:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_BASIC");
                // setEffect later searches this list; setting the mode again reloads it from the
                // manager.
                mSemFilterList = mSemFilterManager.getAvailableFilters(100);
                break;
            case EFFECT_MODE_FACE_SHAPE_CORRECTION:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_FACE_SHAPE_CORRECTION");
                // Face-shape correction takes the first filter of its category and applies it at
                // once, with no name lookup.
                List<SemFilter> filters = mSemFilterManager.getAvailableFilters(101);
                mSemFilterBufferedProcessor.setFilter(filters.get(0));
                break;
            case EFFECT_MODE_USER_GENERATED:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_USER_GENERATED");
                mSemMyFilterList = mSemFilterManager.getAvailableFilters(102);
                break;
            default:
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail - invalid effect mode");
                return;
        }
        // The mode is stored only after a valid case, so a rejected value keeps the previous mode.
        mEffectMode = effectMode;
    }

    /**
     *  @hide
     */
    public synchronized void setEffect(String filterName, String filterPackage, int filterIntensity) {
        if (mSemFilterBufferedProcessor == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail : not initialized");
            return;
        }
        // Sets filter intensity.
        mFilterIntensity = filterIntensity;

        // Intensity is stored before the mode and name checks, so a failed lookup still updates
        // it.
        if (mEffectMode == EFFECT_MODE_BASIC) {
            boolean isFilterFound = false;
            int i = 0;
            // This loop only logs every candidate at verbose level; the search is the separate
            // loop below.
            for ( i = 0; i < mSemFilterList.size(); i++){
                CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemFilterList %d : FilterName %s, FilterPackage %s",
                        i, mSemFilterList.get(i).getFilterName(), mSemFilterList.get(i).getPackageName());
            }
            // A match needs both name and package to be equal, and Objects.equals lets null match
            // null. On a match, the break leaves i at the matching index.
            for (i = 0; i < mSemFilterList.size(); i++) {
                if (Objects.equals(mSemFilterList.get(i).getFilterName(), filterName) &&
                        Objects.equals(mSemFilterList.get(i).getPackageName(), filterPackage)) {
                    isFilterFound = true;
                    break;
                }
            }

            if (!isFilterFound) {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s, %s) in FilterList.", filterName,
                        filterPackage);
                return;
            }

            // On a failed lookup, the earlier return leaves the previous name, index and processor
            // filter in place.
            mFilterName = filterName;
            mFilterIndex = i;
            mIsUserGenerated = false;
            mSemFilterBufferedProcessor.setFilter(mSemFilterList.get(i));
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName : %s, FilterPackage : %s, Index %d",
                    filterName, filterPackage, i);
            // For example, filterIntensity 5 sends "intensity=50" to the processor.
            mSemFilterBufferedProcessor.setFilterParameter("intensity=" + (FILTER_INTENSITY_INTERVAL * filterIntensity));
        } else if (mEffectMode == EFFECT_MODE_USER_GENERATED) {
            boolean isMyFilterFound = false;
            int i = 0;
            for (i = 0; i < mSemMyFilterList.size(); i++) {
                CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemMyFilterList %d : %s", i, mSemMyFilterList.get(i).getFilterName());
            }
            for (i = 0; i < mSemMyFilterList.size(); i++) {
                // User-generated filters are matched by name only; the package argument is
                // ignored.
                if (Objects.equals(mSemMyFilterList.get(i).getFilterName(), filterName)) {
                    isMyFilterFound = true;
                    break;
                }
            }

            if (!isMyFilterFound) {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s) in MyFilterList.", filterName);
                return;
            }
            mFilterName = filterName;
            mFilterIndex = i;
            mIsUserGenerated = true;
            mSemFilterBufferedProcessor.setFilter(mSemMyFilterList.get(i));
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName %s, Index %d", filterName, i);
            // mFilterIntensity already holds filterIntensity here, so this matches the basic-mode
            // parameter.
            mSemFilterBufferedProcessor.setFilterParameter("intensity=" + (FILTER_INTENSITY_INTERVAL * mFilterIntensity));
        } else {
            // Any other mode, including face-shape correction, clears the selection. Later JPEG
            // descriptions then carry a null filter name and 0 as the logged index.
            mFilterName = null;
            mFilterIndex = -1;
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail - invalid effect mode");
            return;
        }
    }

    /**
     *  @hide
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        super.onInitialized(initParams);
        // The manager and the processor must both exist before setEffectMode can load filters, and
        // initialize must run before any image is processed.
        mSemFilterManager = new SemFilterManager(mContext);
        mSemFilterBufferedProcessor = new SemFilterBufferedProcessor();
        CLog.v(SEC_EFFECT_PROCESSOR_TAG, "onInitialized : mSemFilterBufferedProcessor = " + mSemFilterBufferedProcessor);
        mSemFilterBufferedProcessor.initialize();
    }

    /**
     *  @hide
     */
    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        mSemFilterManager = null;
        CLog.v(SEC_EFFECT_PROCESSOR_TAG, "onDeinitialized : mSemFilterBufferedProcessor = " + mSemFilterBufferedProcessor);
        // Clearing the reference makes setEffectMode and setEffect return early from now on.
        if (mSemFilterBufferedProcessor != null) {
            mSemFilterBufferedProcessor.release();
            mSemFilterBufferedProcessor = null;
        }
    }

    /**
     *  @hide
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle params) {
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture E");

        // Format, size and stride are read from the incoming buffer before any swap. captureResult
        // also comes from it, so on the JPEG path the face data comes from the JPEG's result.
        ImageInfo imageInfo = picture.getImageInfo();
        int pictureFormat = imageInfo.getFormat();
        Size pictureSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

        // A missing size is reported as ERROR_UNKNOWN through the callback, and null is returned
        // instead of the input.
        if (pictureSize == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "pictureSize is null");
            mNodeCallback.onError(ERROR_UNKNOWN);
            return null;
        }

        TotalCaptureResult captureResult = imageInfo.getCaptureResult();

        // Other formats, and JPEG without an extra YUV buffer, are returned unchanged.
        if (pictureFormat != ImageFormat.NV21 && pictureFormat != ImageFormat.YUV_420_888) {
            if (pictureFormat != ImageFormat.JPEG) {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "process fail - unsupported format = " + pictureFormat);
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
                return picture;
            }
            if (params.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) == null) {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "process fail - unsupported format = " + pictureFormat);
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
                return picture;
            }

            // By default the directory is per user; for example, user 0 gives
            // "/data/sec/photoeditor/0".
            String IMAGE_FILE_PATH = HIDEN_FILE_DIRECTORY + UserHandle.myUserId();
            // If the result file is on SD card storage and the volume info is loaded, originals go
            // under "secondary/" plus the volume's filesystem UUID instead.
            if (params.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE) != null) {
                mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
                SDCardStorageVolumeManager.SDCardStorageAwareFile resultSDCardStorageAwareFile =
                        new SDCardStorageVolumeManager.SDCardStorageAwareFile(params.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE));
                if (resultSDCardStorageAwareFile.isSDCardStorageFile && SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                    IMAGE_FILE_PATH = HIDEN_FILE_DIRECTORY + "secondary/" + SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid();
                }
            }

            // Save original image
            String saveOriginFileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
            // The file name is 32 hex characters plus ".jpg", because the four hyphens of the UUID
            // string are removed.
            FileUtils.saveToFile(picture, FileUtils.createFile(new File(IMAGE_FILE_PATH, saveOriginFileName)));
            // Set to false once the original JPEG has been saved here.
            params.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);
            String originFilePath = IMAGE_FILE_PATH + "/" + saveOriginFileName;
            // The key is the SHA-256 hex of the saved path, then "/" and the JPEG capacity; for
            // example, capacity 2500000 gives "<64 hex>/2500000".
            String hashKey = Hashing.sha256().hashString(originFilePath, StandardCharsets.UTF_8).toString() +"/"+ picture.capacity();
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - save origin image : "
                    + (mFilterIndex+1) + ":" + (mFilterIntensity*(FILTER_INTENSITY_INTERVAL)) + ":" + mIsUserGenerated + ", hashKey : " + hashKey);
            // Intensity is passed already scaled; a stored value of 3 is written as alphaValue 30.
            String effectValue = getSefValue(originFilePath, mIsUserGenerated, mFilterName, mFilterIntensity*(FILTER_INTENSITY_INTERVAL));
            // The list holds two byte arrays: the JSON text first, then the hash key.
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            params.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(6, Arrays.asList(new byte[][]{effectValue.getBytes(), hashKey.getBytes()})));

            // From here on, the extra YUV buffer is the image to filter. Its format is forced to
            // YUV_420_888, the key is removed from the bundle, and the buffer is rewound so
            // processImage reads from the start.
            picture =  params.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
            picture.getImageInfo().setFormat(ImageFormat.YUV_420_888);
            params.remove(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
            picture.rewind();
        }

        // In face-shape mode the filter runs only for the front camera when setFaceInfo succeeds;
        // otherwise the picture passes through unchanged.
        switch (mEffectMode) {
            case EFFECT_MODE_BASIC:
            case EFFECT_MODE_USER_GENERATED: {
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture : effect mode=%d, filterId=%s, intensity=%d, picture size=%s, %s",
                    mEffectMode, mFilterName, mFilterIntensity, pictureSize, strideInfo);
                picture = processImage(picture);
                break;
            }
            case EFFECT_MODE_FACE_SHAPE_CORRECTION: {
                if (mSemFilterBufferedProcessor == null) {
                    break;
                }

                // A capability supplied with this capture takes precedence over the one stored at
                // construction or reconfigure.
                CamCapability camCapability = Optional.ofNullable(params.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCamCapability);

                if (camCapability.getLensFacing() == CameraMetadata.LENS_FACING_FRONT) {
                    Integer staticInfoSensorStreamType = null;
                    // The stream type is queried only when sensor crop is available; otherwise
                    // null is passed when looking up the active array size.
                    if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                        staticInfoSensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                    }

                    Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
                    Integer flipMode = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE);

                    // Flip mode 1 means the image is horizontally mirrored
                    boolean isMirrored = false;
                    if (flipMode != null) {
                        isMirrored = flipMode.equals(1);
                    }

                    // Face bounds are in active-array coordinates, so this rectangle is the
                    // reference used for flipping and normalizing.
                    Rect activeArraySize = camCapability.getSensorInfoActiveArraySize(staticInfoSensorStreamType);

                    // processImage runs only after setFaceInfo has pushed face parameters to the
                    // processor.
                    if (setFaceInfo(faces, activeArraySize, isMirrored)) {
                        picture = processImage(picture);
                    }
                }
                break;
            }
            default: {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "process fail - invalid effect mode");
                break;
            }
        }

        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
        return picture;
    }

    /**
     *  @hide
     */
    public boolean setFaceInfo(Face[] faces, Rect activeArraySize, boolean isMirrored) {
        // Returns false without touching the processor if the node is inactive, faces are null or
        // empty, or the processor is gone.
        if (!isActivated()) {
            return false;
        }

        if (faces == null) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces is null");
            return false;
        }

        if (faces.length == 0) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces.length is 0");
            return false;
        }

        if (mSemFilterBufferedProcessor == null) {
            return false;
        }

        // Picks the face whose bounds are widest by comparing width squared; for example, widths
        // 100 and 150 give 10000 and 22500, so the second face is chosen. Ties keep the earlier
        // face, and faces[0] is kept if every width is 0.
        Rect faceRect = faces[0].getBounds();
        int tempFaceRectSize = 0;
        for (Face face : faces) {
            if (face.getBounds().width() * face.getBounds().width() > tempFaceRectSize) {
                tempFaceRectSize = face.getBounds().width() * face.getBounds().width();
                faceRect = face.getBounds();
            }
        }
        // Mirrored frames are flipped within the active array before normalizing; both conversions
        // write into faceRect.
        if (isMirrored) {
            CalculationUtils.convertRectToHorizontalFlippedRect(faceRect, new Size(activeArraySize.width(), activeArraySize.height()));
        }
        CalculationUtils.convertRectImageBaseToNormalizeArrayBase(faceRect, activeArraySize.width(), activeArraySize.height());
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "normalize face rect : " + faceRect);

        // Locale.UK keeps the digits ASCII. FA carries the total face count, and LE, TO, RI and BO
        // carry the normalized edges of the chosen face.
        String filterParam = String.format(Locale.UK, "FA=%d,LE=%d,TO=%d,RI=%d,BO=%d,PP=%d", faces.length,
                faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, 1);

        mSemFilterBufferedProcessor.setFilterParameter(filterParam);
        return true;
    }

    private ImageBuffer processImage(ImageBuffer picture) {
        ImageInfo imageInfo = picture.getImageInfo();
        Size pictureSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

        // Copies the whole capacity, not just the remaining bytes, then rewinds so the input
        // buffer is left at position 0.
        byte[] inputData = new byte[picture.capacity()];
        picture.get(inputData);
        picture.rewind();

        if (FileUtils.isDumpCaptureImageEnabled()) {
            String fileName = String.format(Locale.UK, "EffectBeforeAppliedImage_%dx%d_%d.nv21",
                    pictureSize.getWidth(), pictureSize.getHeight(), imageInfo.getTimestamp());
            FileUtils.dumpToFile(inputData, fileName);
        }

        // The input's row stride and height slice are passed along so the processor can walk
        // padded rows.
        byte[] outputData = mSemFilterBufferedProcessor.processImage(
                inputData,
                pictureSize.getWidth(),
                pictureSize.getHeight(),
                1,
                strideInfo.getRowStride(),
                strideInfo.getHeightSlice(),
                false);

        if (FileUtils.isDumpCaptureImageEnabled()) {
            String fileName = String.format(Locale.UK, "EffectAfterAppliedImage_%dx%d_%d.nv21",
                    pictureSize.getWidth(), pictureSize.getHeight(), imageInfo.getTimestamp());
            FileUtils.dumpToFile(outputData, fileName);
        }

        // The result copies the input's info but takes a tight stride derived from the size, and
        // the buffer is sized to exactly the output length.
        ImageInfo resultImageInfo =  new ImageInfo(picture.getImageInfo());
        resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(pictureSize));

        ImageBuffer resultImageBuffer = ImageBuffer.allocate(outputData.length, resultImageInfo);
        resultImageBuffer.put(outputData);
        resultImageBuffer.rewind();

        return resultImageBuffer;
    }

    /**
     *  @hide
     */
    public String getSefValue(String originFilePath, boolean isMyFilter, String filterName, int intensity) {
        // Builds nested JSON: the inner filter description is serialized to a string and stored as
        // the outer effectValue field.
        try {
            JSONObject jsonObject = new JSONObject();
            String myFilterLUT;
            int filterType = NON_DESTRUCTIVE_GPU_FILTER_TYPE;

            if (isMyFilter) {
                filterType = NON_DESTRUCTIVE_MY_FILTER_TYPE;
                // For user filters, the .sel image's pixel bytes are hashed with SHA-256, and the
                // hex digest is stored as myFilterLUT.
                Bitmap selBitmap = BitmapFactory.decodeFile(MY_FILTER_DIR + "/" + filterName + SEL_EXT);
                byte[] rawByteArray = new byte[selBitmap.getByteCount()];
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - bitmap.getByteCount() : " + selBitmap.getByteCount());
                ByteBuffer byteBuffer = ByteBuffer.wrap(rawByteArray);
                byteBuffer.rewind();
                selBitmap.copyPixelsToBuffer(byteBuffer);
                myFilterLUT = Hashing.sha256().hashBytes(rawByteArray).toString();
                jsonObject.put("myFilterLUT", myFilterLUT);
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - myFilterLUT : " + myFilterLUT + ", : " + MY_FILTER_DIR + "/" + filterName + SEL_EXT);
            }
            jsonObject.put("filterIndication", filterName);
            jsonObject.put("filterType", filterType);
            jsonObject.put("alphaValue", intensity);
            // For a library filter this is like
            // {"filterIndication":"name","filterType":1,"alphaValue":50}.
            String effectValue = jsonObject.toString();

            jsonObject = new JSONObject();
            jsonObject.put("originalPath", originFilePath);
            jsonObject.put("effectValue", effectValue);
            jsonObject.put("sepVersion", mSepVersion);
            return jsonObject.toString();
        } catch (JSONException jsonException) {
            // Returns null when building the JSON fails.
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "getEffectValue is failed : " + jsonException.toString());
            return null;
        }
    }

    /**
     *  @hide
     */
    public interface NodeCallback {
        /**
         *  @hide
         */
        void onError(int errorType);
    }
}
