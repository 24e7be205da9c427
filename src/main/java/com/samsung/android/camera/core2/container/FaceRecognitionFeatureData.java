/*
 * Holds one face's recognition feature bytes together with the face ID, a separately supplied
 * length and a request tag, in public fields set by a constructor or left at their defaults.
 */
package com.samsung.android.camera.core2.container;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Locale;

public class FaceRecognitionFeatureData
{
    public int nFaceId;
    public byte[] pFeatureData;
    public int nFeatureDataLength;
    public long nFeatureDataRequestTag;

    public FaceRecognitionFeatureData() { }

    public FaceRecognitionFeatureData(int nFaceId, byte[] pFeatureData, int nFeatureDataLength, long nFeatureDataRequestTag)
    {
        this.nFaceId = nFaceId;
        // Stores the caller's array reference without copying it, and the stored length is not
        // compared with the array's length.
        this.pFeatureData = pFeatureData;
        this.nFeatureDataLength = nFeatureDataLength;
        this.nFeatureDataRequestTag = nFeatureDataRequestTag;
    }

    @Override
    @NonNull
    public String toString()
    {
        return String.format(Locale.UK,"%s - nFaceId %d, nFeatureDataLength %d, nFeatureDataRequestTag %d, featureData %s",
                this.getClass().getSimpleName(), nFaceId, nFeatureDataLength, nFeatureDataRequestTag, Arrays.toString(pFeatureData));
    }
}
