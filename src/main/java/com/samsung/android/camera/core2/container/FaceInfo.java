/*
 * Decodes a flat int array into face rectangles and landmark points for up to MAX_FACE_NUM faces.
 * The constructor does all the decoding, and toString prints the result.
 */
package com.samsung.android.camera.core2.container;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class FaceInfo
{
    public static final int MAX_FACE_NUM = 3;
    public static final int LD_POINT_NUM = 35;

    public int faceNum;
    public Rect[] faceBounds = new Rect[MAX_FACE_NUM];
    public Point[][] ldPoints = new Point[MAX_FACE_NUM][LD_POINT_NUM];

    /**
     * faceInfo[0] is the face count. Each face then takes four ints passed to Rect(left, top,
     * right, bottom) plus LD_POINT_NUM x,y pairs, 74 ints in all, so one face needs 75 ints. The
     * count must not exceed MAX_FACE_NUM. A null or empty array leaves faceNum at 0 and every slot
     * null.
     */
    public FaceInfo(int[] faceInfo)
    {
        if (faceInfo == null || faceInfo.length == 0)
        {
            return;
        }

        faceNum = faceInfo[0];

        int offset = 1;
        for (int i = 0; i < faceNum; i++)
        {
            final Rect faceRect = new Rect(
                    faceInfo[offset++], faceInfo[offset++],
                    faceInfo[offset++], faceInfo[offset++]);

            Point[] points = new Point[LD_POINT_NUM];
            for (int j = 0; j < LD_POINT_NUM; j++)
            {
                points[j] = new Point(faceInfo[offset++], faceInfo[offset++]);
            }

            faceBounds[i] = faceRect;
            ldPoints[i] = points;
        }
    }

    @NonNull
    @Override
    public String toString()
    {
        return "FaceInfo{" +
                "faceNum=" + faceNum +
                ", faceBounds=" + Arrays.toString(faceBounds) +
                ", ldPoints=" + Arrays.toString(ldPoints) +
                '}';
    }
}
