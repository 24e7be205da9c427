/*
 * Describes one capture request's extra settings and which output streams it should target, and
 * applies both to a camera2 CaptureRequest.Builder. A Builder collects key/value settings plus
 * preview, picture-type, thumbnail and picture-depth flags, and build() freezes copies of them
 * into an immutable instance. Callers use addTarget to pick a request builder keyed by the logical
 * id and the physical ids of the chosen surfaces and attach those surfaces. They use submitOptions
 * to write the settings while getting back the prior values, and removeTarget to detach the same
 * surfaces. toString gives a compact log form of the same state.
 */
package com.samsung.android.camera.core2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class CamDeviceRequestOptions {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceRequestOptions.class.getSimpleName());
    /**
     * Insertion-ordered, unmodifiable copy of the builder's settings; this order is the order in
     * which submitOptions writes them.
     */
    private final Map<CaptureRequest.Key, Object> mOptions;
    private final boolean mIsPreviewRequested;
    /**
     * Unmodifiable TreeSet copy, so iteration follows PictureRequestType declaration order, e.g.
     * FIRST_COMP comes before SECOND_RAW.
     */
    private final Set<PictureRequestType> mRequestedPictureSet;
    private final boolean mIsThumbnailRequested;
    private final boolean mIsPicDepthRequested;

    private CamDeviceRequestOptions(Map<CaptureRequest.Key, Object> options, boolean isPreviewRequested,
            Set<PictureRequestType> requestedPictureSet, boolean isThumbnailRequested, boolean isPicDepthRequested) {
        mOptions = options;
        mIsPreviewRequested = isPreviewRequested;
        mRequestedPictureSet = requestedPictureSet;
        mIsThumbnailRequested = isThumbnailRequested;
        mIsPicDepthRequested = isPicDepthRequested;
    }

    public static Builder createRequestOptions() {
        return new Builder();
    }

    /**
     * For each option, reads the request builder's current value and records it before writing the
     * new value through SemCaptureRequest.set together with the id set from the pair's second
     * element. Reading first is what lets the returned map hold the pre-write values under the
     * same keys and in the same order.
     */
    public Map<CaptureRequest.Key, Object> submitOptions(Pair<CaptureRequest.Builder, Set<String>> camDeviceCaptureRequest) {
        Map<CaptureRequest.Key, Object> oldOptions = new LinkedHashMap<>();
        for (Map.Entry<CaptureRequest.Key, Object> option : mOptions.entrySet()) {
            Object value = SemCaptureRequest.get(camDeviceCaptureRequest.first, option.getKey());
            CLog.v(TAG, "backup oldOption key : " + option.getKey() + " value : " + value);
            oldOptions.put(option.getKey(), value);
            SemCaptureRequest.set(camDeviceCaptureRequest.first, camDeviceCaptureRequest.second, option.getKey(), option.getValue());
        }
        return oldOptions;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // An empty options map prints "empty", and the stream flags are still appended after it.
        if (mOptions.isEmpty()) {
            stringBuilder.append("empty");
        } else {
            for (Map.Entry<CaptureRequest.Key, Object> entry : mOptions.entrySet()) {
                // Only the last dot-separated segment of the key name is shown, e.g. a key named
                // a.b.c prints as c.
                String[] requestKeyName = entry.getKey().getName().split("\\.");
                // The value is shown in its readable form, followed by a hex form only when the
                // value is an integral type.
                Object value = entry.getValue();
                String hexValue = (value instanceof Integer || value instanceof Long || value instanceof Short
                        || value instanceof Byte) ? String.format(Locale.UK, "[0x%X]", value) : "";
                stringBuilder.append(String.format(Locale.UK, "(%s : %s%s), ", requestKeyName[requestKeyName.length - 1],
                        StringUtils.deepToString(value), hexValue));
            }
            // Drops the trailing ", " left by the last entry.
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }
        if (mIsPreviewRequested) {
            stringBuilder.append(", PREV");
        }
        // Picture types are appended in set order, each prefixed by ", ".
        mRequestedPictureSet.forEach(picType -> stringBuilder.append(String.format(Locale.UK, ", %s", picType)));
        if (mIsThumbnailRequested) {
            stringBuilder.append(", THUMB");
        }
        if (mIsPicDepthRequested) {
            stringBuilder.append(", PIC_DEPTH");
        }
        return stringBuilder.toString();
    }

    /**
     * Collects the target surfaces in a fixed order: the preview surface if requested, then the
     * image reader surface of each requested picture type that has a reader in the map, then the
     * thumbnail and picture-depth reader surfaces if requested. Each surface's physical id is
     * looked up in surfaces and gathered into a set. The request builder is then found by the
     * logical id and that set, and every collected surface is added to it. The returned pair
     * carries that builder and the same id set, or null when no physical id matched.
     */
    public Pair<CaptureRequest.Builder, Set<String>> addTarget(Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderList, String normalFacingLogicalId,
                                                               List<Pair<OutputConfiguration, String>> surfaces, Surface previewSurface, Map<PictureRequestType,
                                                               BlockingImageReader> pictureImageReaderList, BlockingImageReader thumbnailImageReader,
                                                               BlockingImageReader pictureDepthImageReader) throws CamDeviceException {
        List<Surface> surfaceList = new ArrayList<>();
        // The TreeSet drops duplicate ids, so two surfaces on the same physical camera contribute
        // one entry; the order comes from StringUtils.NumComparator.
        Set<String> physicalIdSet = new TreeSet<>(new StringUtils.NumComparator());

        if (mIsPreviewRequested) {
            // A requested preview with a null surface is skipped without raising an error.
            Optional.ofNullable(previewSurface).ifPresent(surface -> {
                surfaceList.add(surface);
                Optional.ofNullable(getPhysicalId(surfaces, surface)).ifPresent(physicalIdSet::add);
            });
        }

        // Any exception while reading picture readers, such as a null pictureImageReaderList, is
        // reported as NO_PICTURE_IMAGE_READER; a requested picture type with no entry in the map
        // is skipped without error.
        try {
            mRequestedPictureSet.forEach(picRequestType ->
                    Optional.ofNullable(pictureImageReaderList.get(picRequestType)).ifPresent(picImageReader -> {
                        surfaceList.add(picImageReader.getSurface());
                        Optional.ofNullable(getPhysicalId(surfaces, picImageReader.getSurface())).ifPresent(physicalIdSet::add);
                    })
            );
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }

        // A requested thumbnail with a null reader throws inside this try and is reported as
        // NO_THUMBNAIL_IMAGE_READER. Surfaces gathered before a failure stay only in the local
        // list, because no request builder has been touched yet.
        try {
            if (mIsThumbnailRequested) {
                surfaceList.add(thumbnailImageReader.getSurface());
                Optional.ofNullable(getPhysicalId(surfaces, thumbnailImageReader.getSurface())).ifPresent(physicalIdSet::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }

        try {
            if (mIsPicDepthRequested) {
                surfaceList.add(pictureDepthImageReader.getSurface());
                Optional.ofNullable(getPhysicalId(surfaces, pictureDepthImageReader.getSurface())).ifPresent(physicalIdSet::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }

        // An empty id set is passed as null, so requests with no physical surface are looked up
        // with null as the key's second element.
        CaptureRequest.Builder captureRequestBuilder = SemCaptureRequest.findBuilder(requestBuilderList,
                new Pair<>(normalFacingLogicalId, physicalIdSet.isEmpty() ? null : physicalIdSet));
        // Surfaces are added only after a builder is found, so this failure leaves every request
        // builder unchanged.
        if (captureRequestBuilder == null) {
            throw new CamDeviceException(CamDeviceException.Type.NO_REQUEST_BUILDER);
        }

        for (Surface surface : surfaceList) {
            captureRequestBuilder.addTarget(surface);
        }
        return new Pair<>(captureRequestBuilder, !physicalIdSet.isEmpty() ? physicalIdSet : null);
    }

    /**
     * Detaches surfaces from the given builder using the same flags and the same order as
     * addTarget, so it removes what addTarget attached when given the same preview surface and
     * readers. Failures map to the same exception types as in addTarget, and a failure partway
     * leaves the earlier removals in effect.
     */
    public void removeTarget(CaptureRequest.Builder captureRequestBuilder, Surface previewSurface, Map<PictureRequestType,
            BlockingImageReader> pictureImageReaderList, BlockingImageReader thumbnailImageReader,
                             BlockingImageReader pictureDepthImageReader) throws CamDeviceException {

        if (mIsPreviewRequested) {
            if (previewSurface != null) {
                captureRequestBuilder.removeTarget(previewSurface);
            }
        }

        try {
            mRequestedPictureSet.forEach(picType ->
                    Optional.ofNullable(pictureImageReaderList.get(picType)).ifPresent(picImageReader ->
                            captureRequestBuilder.removeTarget(picImageReader.getSurface()))
            );
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }

        try {
            if (mIsThumbnailRequested) {
                captureRequestBuilder.removeTarget(thumbnailImageReader.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }

        try {
            if (mIsPicDepthRequested) {
                captureRequestBuilder.removeTarget(pictureDepthImageReader.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }
    }

    /**
     * Counts expected picture outputs: one per requested picture type, plus one each for thumbnail
     * and picture depth, e.g. FIRST_COMP and SECOND_RAW with a thumbnail gives 3. The preview is
     * not counted.
     */
    public int getRequestedPictureCnt() {
        int cnt = mRequestedPictureSet.size();
        if (mIsThumbnailRequested) {
            cnt++;
        }
        if (mIsPicDepthRequested) {
            cnt++;
        }
        return cnt;
    }

    public boolean isThumbnailRequested() {
        return mIsThumbnailRequested;
    }

    public boolean isPicTypeRequested(PictureRequestType pictureRequestType) {
        return mRequestedPictureSet.contains(pictureRequestType);
    }

    public boolean isPicDepthRequested() {
        return mIsPicDepthRequested;
    }

    public boolean isPreviewRequested() {
        return mIsPreviewRequested;
    }

    /**
     * Returns the id paired with the first OutputConfiguration whose surface equals the given one,
     * or null if none matches.
     */
    private static String getPhysicalId(List<Pair<OutputConfiguration, String>> surfaces, Surface surface) {
        String physicalId = null;
        for (Pair<OutputConfiguration, String> pair : surfaces) {
            if (Objects.equals(pair.first.getSurface(), surface)) {
                physicalId = pair.second;
                break;
            }
        }
        return physicalId;
    }

    /**
     * Each constant pairs one PicType with one PicFormat; the nine constants cover every
     * combination of FIRST, SECOND and THIRD with COMP, UN_COMP and RAW, so each pair maps to
     * exactly one constant.
     */
    public enum PictureRequestType {
        FIRST_COMP(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.COMP),
        FIRST_UN_COMP(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.UN_COMP),
        FIRST_RAW(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.RAW),
        SECOND_COMP(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.COMP),
        SECOND_UN_COMP(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.UN_COMP),
        SECOND_RAW(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.RAW),
        THIRD_COMP(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.COMP),
        THIRD_UN_COMP(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.UN_COMP),
        THIRD_RAW(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.RAW),;

        private PictureRequestType(PictureDataInfo.PicType picType, PictureDataInfo.PicFormat picFormat) {
            this.picType = picType;
            this.picFormat = picFormat;
        }

        private PictureDataInfo.PicType picType;
        private PictureDataInfo.PicFormat picFormat;

        public PictureDataInfo.PicType getPicType() {
            return picType;
        }

        public PictureDataInfo.PicFormat getPicFormat() {
            return picFormat;
        }

        /**
         * Linear search over the constants; returns null when either argument is null or no
         * constant matches, which setPictureRequestOption turns into a logged no-op.
         */
        static PictureRequestType getPictureRequestType(PictureDataInfo.PicType picType, PictureDataInfo.PicFormat picFormat) {
            return Arrays.stream(values())
                    .filter(requestOptionType -> requestOptionType.picType == picType &&
                            requestOptionType.picFormat == picFormat)
                    .findAny().orElse(null);
        }
    }

    /**
     * The settings map keeps insertion order, and putting an existing key again updates its value
     * without moving it.
     */
    public static class Builder {
        private final Map<CaptureRequest.Key, Object> mOptions = new LinkedHashMap<>();
        private boolean mIsPreviewRequested = false;
        private Set<PictureRequestType> mRequestedPictureSet = new TreeSet<>();
        private boolean mIsThumbnailRequested = false;
        private boolean mIsPicDepthRequested = false;

        private Builder() {
        }

        /**
         * Copies the map and set before wrapping them as unmodifiable, so later builder changes do
         * not leak into instances already built.
         */
        public synchronized CamDeviceRequestOptions build() {
            return new CamDeviceRequestOptions(Collections.unmodifiableMap(new LinkedHashMap<>(mOptions)), mIsPreviewRequested,
                    Collections.unmodifiableSet(new TreeSet<>(mRequestedPictureSet)), mIsThumbnailRequested, mIsPicDepthRequested);
        }

        /**
         * Resets both settings and stream flags, whereas clearStreamOption keeps the settings and
         * resets only the preview, picture, thumbnail and depth flags.
         */
        public synchronized void clear() {
            mOptions.clear();
            clearStreamOption();
        }

        public synchronized void clearStreamOption() {
            mIsPreviewRequested = false;
            mRequestedPictureSet.clear();
            mIsThumbnailRequested = false;
            mIsPicDepthRequested = false;
        }

        public synchronized <T> void put(CaptureRequest.Key<T> key, T value) {
            mOptions.put(key, value);
        }

        /**
         * Returns the removed value cast to T, or null if the key was absent.
         */
        @SuppressWarnings("unchecked")
        public synchronized <T> T remove(CaptureRequest.Key<T> key) {
            return (T) mOptions.remove(key);
        }

        /**
         * Adding a type twice or removing a type that is absent has no effect, since the set holds
         * each type at most once.
         */
        public void setPicture(PictureRequestType pictureRequestType, boolean enable) {
            if (enable) {
                mRequestedPictureSet.add(pictureRequestType);
            } else {
                mRequestedPictureSet.remove(pictureRequestType);
            }
        }

        public void setThumbnail(boolean enable) {
            mIsThumbnailRequested = enable;
        }

        public void setPicDepth(boolean enable) {
            mIsPicDepthRequested = enable;
        }

        public void setPreview(boolean enable) {
            mIsPreviewRequested = enable;
        }

        /**
         * Converts a PicType and PicFormat pair to its constant, e.g. (FIRST, RAW) becomes
         * FIRST_RAW, then delegates to setPicture.
         */
        public void setPictureRequestOption(PictureDataInfo.PicType picType, PictureDataInfo.PicFormat picFormat, boolean enable) {
            PictureRequestType pictureRequestType = PictureRequestType.getPictureRequestType(picType, picFormat);
            if (pictureRequestType == null) {
                CLog.e(TAG, "No pictureRequestType for picType: %s, picFormat: %s", picType, picFormat);
                return;
            }
            setPicture(pictureRequestType, enable);
        }
    }
}
