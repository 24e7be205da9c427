/*
 * Stand-in for the device framework's filter manager (com.samsung.android.camera.filter), which
 * lists the filters installed on a device by group. Here the filters are the ones
 * SemFilterBufferedProcessor implements: group 100 (basic) has Mono, Sepia, Warm, Cool and Vivid,
 * group 101 (face shape correction) has FaceShapeCorrection, and group 102 (the user's own
 * filters) is empty, as no user filter exists on the host.
 */
package com.samsung.android.camera.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SemFilterManager {
    static final String PACKAGE_NAME = "com.samsung.android.camera.filter";
    static final String FACE_SHAPE_CORRECTION = "FaceShapeCorrection";
    private static final int GROUP_BASIC = 100;
    private static final int GROUP_FACE_SHAPE_CORRECTION = 101;

    public SemFilterManager(Context context) {
    }

    public List<SemFilter> getAvailableFilters(int group) {
        List<SemFilter> filters = new ArrayList<>();
        if (group == GROUP_BASIC) {
            for (String name : new String[]{"Mono", "Sepia", "Warm", "Cool", "Vivid"}) {
                filters.add(new SemFilter(name, PACKAGE_NAME));
            }
        } else if (group == GROUP_FACE_SHAPE_CORRECTION) {
            filters.add(new SemFilter(FACE_SHAPE_CORRECTION, PACKAGE_NAME));
        }
        return filters;
    }
}
