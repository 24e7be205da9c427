/*
 * Turns a list of capture targets, each asking for a number of requests on one surface, into an
 * ordered group of CaptureRequests. createCaptureRequestGroup makes one CaptureRequestBuilder slot
 * per request, up to the largest count any target asks for. It hands each target's surface to
 * slots by the dispersion or concentration policy, then has every slot build one request. Each
 * slot borrows a CaptureRequest.Builder from the map of its highest-usage target. It adds its
 * surfaces and the high speed flag, builds, then takes them off again so the shared builder is
 * left as it was.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class CamDeviceCaptureRequestGroup {
    /**
     * Usage values are ranked: putRequestTarget lets a target with a higher value replace the
     * builder map a slot already holds, so picture outranks record, which outranks preview.
     */
    static final int USAGE_PREVIEW = 0;
    static final int USAGE_RECORD = 1;
    static final int USAGE_PICTURE = 2;
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceCaptureRequestGroup.class.getSimpleName());
    /**
     * The only two policies createCaptureRequestGroup accepts; any other value throws
     * IllegalArgumentException.
     */
    static final int POLICY_DISPERSION = 0;
    static final int POLICY_CONCENTRATION = 1;
    /**
     * Stays null if the lookup below fails, since the static block only logs; it is only invoked
     * when isHighSpeedRequests is true.
     */
    private static Method METHOD_SET_PART_OF_CHS_REQUEST_LIST;

    // Hidden framework method, looked up by reflection to mark high speed request lists
    static {
        try {
            METHOD_SET_PART_OF_CHS_REQUEST_LIST = CaptureRequest.Builder.class
                    .getDeclaredMethod("setPartOfCHSRequestList", boolean.class);
            METHOD_SET_PART_OF_CHS_REQUEST_LIST.setAccessible(true);
        } catch (NoSuchMethodException e) {
            CLog.e(TAG, "METHOD invoke is failed : " + e);
        }
    }

    /**
     * Same length and order as mCaptureRequestBuilderList: request i was built by builder slot i.
     */
    private final List<CaptureRequest> mCaptureRequestList;
    private final List<CaptureRequestBuilder> mCaptureRequestBuilderList;

    private CamDeviceCaptureRequestGroup(List<CaptureRequest> captureRequest,
            List<CaptureRequestBuilder> captureRequestBuilderList) {
        mCaptureRequestList = captureRequest;
        mCaptureRequestBuilderList = captureRequestBuilderList;
    }

    /**
     * Throws on an empty list, a null entry or an unknown policy; every built request carries
     * requestBuildNumber, and when isHighSpeedRequests is set each one is marked as part of a high
     * speed list.
     */
    static CamDeviceCaptureRequestGroup createCaptureRequestGroup(List<CaptureRequestTarget> requestTargetList,
            int policy, long requestBuildNumber, boolean isHighSpeedRequests) {
        ConditionChecker.checkNotEmpty(requestTargetList, "requestTargetList");

        // The group size is the largest request count, e.g. targets asking for 4 and 2 give 4
        // slots; if every count is 0 there are no slots and the group is empty.
        int maxRequestCount = 0;
        for (CaptureRequestTarget requestTarget : requestTargetList) {
            if (requestTarget == null) {
                throw new IllegalArgumentException(
                        "createCaptureRequestGroup fail - requestTarget in requestTargetList is null");
            }
            maxRequestCount = Math.max(maxRequestCount, requestTarget.mRequestCount);
        }

        List<CaptureRequestBuilder> captureRequestBuilderList = new ArrayList<>(maxRequestCount);
        for (int i = 0; i < maxRequestCount; i++) {
            captureRequestBuilderList.add(new CaptureRequestBuilder(i));
        }

        switch (policy) {
            case POLICY_DISPERSION: {
                // Spread each target's requests evenly over all requests
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    if (requestTarget.mRequestCount > 0) {
                        // Integer division picks evenly spaced slots, e.g. max 4 and count 2 give
                        // skip 2, so slots 0 and 2; count 3 gives skip 1, so slots 0, 1, 2; the
                        // last index, (count-1)*skip, always stays below max.
                        int skipCount = maxRequestCount / requestTarget.mRequestCount;
                        for (int i = 0, index = 0; i < requestTarget.mRequestCount; i++, index += skipCount) {
                            captureRequestBuilderList.get(index).putRequestTarget(requestTarget);
                        }
                    }
                }
            }
            break;
            case POLICY_CONCENTRATION: {
                // Put each target's requests into the leading requests
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    // With counts 4 and 2 the second target lands in slots 0 and 1 only.
                    for (int i = 0; i < requestTarget.mRequestCount; i++) {
                        captureRequestBuilderList.get(i).putRequestTarget(requestTarget);
                    }
                }
            }
            break;
            default: {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "createCaptureRequestGroup fail - policy(%d) is not supported",
                                policy));
            }
        }

        // Each slot has received at least the target with the largest count under either policy,
        // so no slot reaches the empty-target check in buildCaptureRequest from here.
        List<CaptureRequest> captureRequestList = new ArrayList<>();
        for (CaptureRequestBuilder requestBuilder : captureRequestBuilderList) {
            captureRequestList.add(requestBuilder.buildCaptureRequest(requestBuildNumber, isHighSpeedRequests));
        }

        return new CamDeviceCaptureRequestGroup(captureRequestList, captureRequestBuilderList);
    }

    List<CaptureRequestBuilder> getCaptureRequestBuilderList() {
        return mCaptureRequestBuilderList;
    }

    List<CaptureRequest> getCaptureRequestList() {
        return mCaptureRequestList;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(
                String.format(Locale.UK, "%s - ", this.getClass().getSimpleName()));
        if (mCaptureRequestBuilderList.isEmpty()) {
            stringBuilder.append("empty");
        } else {
            for (CaptureRequestBuilder requestBuilder : mCaptureRequestBuilderList) {
                stringBuilder.append(String.format(Locale.UK, "[%s] ", requestBuilder));
            }
            // Drops the trailing space left after the last bracketed entry.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }
        return stringBuilder.toString();
    }

    /**
     * One surface to send requests to, how many requests it needs, its usage rank, and the
     * builders it can use, keyed by camera id and a set of physical camera ids.
     */
    static class CaptureRequestTarget {
        private final Surface mTarget;
        private final int mRequestCount;
        private final int mUsage;
        private CamDevice mCamDevice;
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;

        CaptureRequestTarget(CamDevice device, Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
                int usage, Surface target, int requestCount) {
            mCamDevice = device;
            mBuilderMap = builderMap;
            mUsage = usage;
            mTarget = target;
            mRequestCount = requestCount;
        }
    }

    /**
     * One slot per request index; it collects the surfaces for that request and keeps the builder
     * map of the highest-usage target put into it.
     */
    static class CaptureRequestBuilder {
        private final int mIndex;
        private int mBuilderUsage;
        private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;
        private CamDevice mCamDevice;
        private final Set<Surface> mTargetSet = new HashSet<>();

        private CaptureRequestBuilder(int index) {
            mIndex = index;
            // Starts at the lowest rank, and mBuilderMap starts null, so the first target put in
            // always supplies its map.
            mBuilderUsage = USAGE_PREVIEW;
        }

        /**
         * Throws InvalidOperationException if no map or no surface was put in, if no builder
         * matches, or if the high speed flag can't be set or cleared.
         */
        private CaptureRequest buildCaptureRequest(long requestBuildNumber, boolean isHighSpeedRequests) {
            if (mBuilderMap == null) {
                throw new InvalidOperationException(
                        String.format(Locale.UK, "buildCaptureRequest fail - index %d, builderMap(usage %d) is null",
                                mIndex, mBuilderUsage));
            }
            if (mTargetSet.isEmpty()) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, targetSet is empty", mIndex));
            }

            List<Pair<OutputConfiguration, String>> outputConfigList = mCamDevice.getOutputConfigurationList();
            // Physical ids of the surfaces are gathered in numeric order, so the lookup key does
            // not depend on HashSet iteration order; surfaces with no physical id are left out.
            Set<String> physicalIds = new TreeSet<>(new StringUtils.NumComparator());
            for (Surface target : mTargetSet) {
                String physicalId = CamDeviceUtils.getPhysicalId(outputConfigList, target);
                if (physicalId != null) {
                    physicalIds.add(physicalId);
                }
            }

            // An empty id set is passed as null in the key, so surfaces with no physical id look
            // up the builder for the camera id alone.
            CaptureRequest.Builder captureBuilder = SemCaptureRequest.findBuilder(mBuilderMap,
                    new Pair<>(mCamDevice.getId(), physicalIds.isEmpty() ? null : physicalIds));
            if (captureBuilder == null) {
                throw new InvalidOperationException(
                        String.format(Locale.UK, "buildCaptureRequest fail - index %d, builder(usage %d) is null",
                                mIndex, mBuilderUsage));
            }

            for (Surface target : mTargetSet) {
                captureBuilder.addTarget(target);
            }
            if (isHighSpeedRequests) {
                try {
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(captureBuilder, true);
                } catch (InvocationTargetException e) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK,
                                    "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                                    mIndex, e.getTargetException()));
                } catch (Exception e) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK,
                                    "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                                    mIndex, e));
                }
            }
            // The build number is written through the map for this camera id before build(), so
            // the request built next carries it.
            SemCaptureRequest.set(mBuilderMap, mCamDevice.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, requestBuildNumber);

            CaptureRequest captureRequest = captureBuilder.build();

            // The builder comes from a map that other slots share, so the surfaces are removed
            // after build(); otherwise later requests from the same builder would also target
            // them.
            for (Surface target : mTargetSet) {
                captureBuilder.removeTarget(target);
            }
            if (isHighSpeedRequests) {
                try {
                    // Clears the flag again, so later builds from this shared builder are not
                    // marked as high speed.
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(captureBuilder, false);
                } catch (InvocationTargetException e) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK,
                                    "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                                    mIndex, e.getTargetException()));
                } catch (Exception e) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK,
                                    "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                                    mIndex, e));
                }
            }

            return captureRequest;
        }

        int getBuilderUsage() {
            return mBuilderUsage;
        }

        int getIndex() {
            return mIndex;
        }

        int getTargetCount() {
            return mTargetSet.size();
        }

        /**
         * Read-only view over the live set, so callers see later additions but cannot change it.
         */
        Set<Surface> getTargets() {
            return Collections.unmodifiableSet(mTargetSet);
        }

        private void putRequestTarget(CaptureRequestTarget requestTarget) {
            // A higher usage replaces the map, a tie keeps the first one, e.g. preview then
            // picture leaves the picture map.
            if (mBuilderUsage < requestTarget.mUsage || mBuilderMap == null) {
                mBuilderUsage = requestTarget.mUsage;
                mBuilderMap = requestTarget.mBuilderMap;
            }
            // Unlike the map, the device is taken from every target put in, so the last one wins.
            mCamDevice = requestTarget.mCamDevice;
            mTargetSet.add(requestTarget.mTarget);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - index %d, builderUsage %d, targetCount %d",
                    this.getClass().getSimpleName(), mIndex, mBuilderUsage, mTargetSet.size());
        }
    }
}
