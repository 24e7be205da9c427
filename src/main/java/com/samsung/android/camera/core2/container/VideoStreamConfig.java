/*
 * Holds one video stream setup (frame size, fps range, a vdis ratio and a time limit) as an
 * immutable value, built directly or by unMarshal from a flat int array. Equality and hash cover
 * all four fields, while ordering uses only pixel area, with the largest first.
 */
package com.samsung.android.camera.core2.container;

import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class VideoStreamConfig implements Comparable<VideoStreamConfig> {
    private final Size size;
    private final Range<Integer> fps;
    private final int vdisRatio;
    private final int timeLimit;

    public VideoStreamConfig(Size size, Range<Integer> fps, int vdisRatio, int timeLimit) {
        this.size = size;
        this.fps = fps;
        this.vdisRatio = vdisRatio;
        this.timeLimit = timeLimit;
    }

    /**
     * Reads records of six ints: width, height, lowest fps, highest fps, vdisRatio, timeLimit. For
     * example, {1920,1080,30,60,0,0} gives one config. A null array gives an empty list. A length
     * that is not a multiple of six throws ArrayIndexOutOfBoundsException on the last partial
     * record.
     */
    public static List<VideoStreamConfig> unMarshal(int[] metas) {
        List<VideoStreamConfig> videoStreamConfigList = new ArrayList<>();

        if(metas == null) {
            return videoStreamConfigList;
        }

        for (int i = 0; i < metas.length; i += 6) {
            videoStreamConfigList.add(new VideoStreamConfig(
                    new Size(metas[i], metas[i + 1]),
                    new Range<>(metas[i + 2],metas[i + 3]),
                    metas[i + 4],
                    metas[i + 5] ));
        }
        return videoStreamConfigList;
    }

    public Range<Integer> getFps() {
        return fps;
    }

    public Size getSize() {
        return size;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getVdisRatio() {
        return vdisRatio;
    }

    public String toString()  {
        return "size = " + size + ", fps = " + fps + ", vdisRatio = " + vdisRatio + ", timeLimit = " + timeLimit;
    }

    @Override
    public int hashCode() {
        return ((size.hashCode() * 31 + fps.hashCode()) * 31 + vdisRatio) * 31 + timeLimit;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof VideoStreamConfig
                && this.size.equals(((VideoStreamConfig) obj).size)
                && this.fps.equals(((VideoStreamConfig) obj).fps)
                && this.vdisRatio == ((VideoStreamConfig) obj).vdisRatio
                && this.timeLimit == ((VideoStreamConfig) obj).timeLimit
        );
    }

    @Override
    public int compareTo(VideoStreamConfig o) {
        // Sorts by descending area. With this at 1280x720 (921600) and o at 1920x1080 (2073600),
        // the result is signum(positive) = 1, so larger sizes come first. Sizes with equal area
        // compare as 0 even when equals is false.
        return Integer.signum((o.size.getWidth() * o.size.getHeight()) - (size.getWidth() * size.getHeight()));
    }
}
