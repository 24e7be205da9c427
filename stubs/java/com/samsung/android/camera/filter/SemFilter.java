/*
 * Stand-in for the device framework's camera filter (com.samsung.android.camera.filter): a named
 * filter that SemFilterBufferedProcessor applies; see SemFilterManager for the set.
 */
package com.samsung.android.camera.filter;

public class SemFilter {
    private final String mFilterName;
    private final String mPackageName;

    SemFilter(String filterName, String packageName) {
        mFilterName = filterName;
        mPackageName = packageName;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
