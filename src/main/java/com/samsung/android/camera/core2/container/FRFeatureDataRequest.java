/*
 * Holds up to MAX_FACE_NUM paired face IDs and tags in fixed-size arrays, filled either from
 * parallel arrays or by copying another request.
 */
package com.samsung.android.camera.core2.container;

public class FRFeatureDataRequest
{
    public int requestFaceCount;
    public int[] requestFaceIDs = new int[FaceInfo.MAX_FACE_NUM];
    public long[] requestTags = new long[FaceInfo.MAX_FACE_NUM];

    public FRFeatureDataRequest()
    {
    }

    public FRFeatureDataRequest(int faceCount, int[] featureDataRequestFaceID, long[] featureDataRequestTag)
    {
        // Clamps the count so copying never runs past the fixed arrays: a count of 5 copies only 3
        // pairs. The source arrays must still hold at least that many entries, and slots past the
        // count stay 0; a negative count copies nothing.
        requestFaceCount = Math.min(faceCount, FaceInfo.MAX_FACE_NUM);

        for (int i = 0; i < requestFaceCount; i++)
        {
            requestFaceIDs[i] = featureDataRequestFaceID[i];
            requestTags[i] = featureDataRequestTag[i];
        }
    }

    public FRFeatureDataRequest(FRFeatureDataRequest frFeatureDataRequest)
    {
        // Copies values into this object's own arrays, so later changes to the source's arrays do
        // not reach the copy.
        requestFaceCount = Math.min(frFeatureDataRequest.requestFaceCount, FaceInfo.MAX_FACE_NUM);

        for (int i = 0; i < requestFaceCount; i++)
        {
            requestFaceIDs[i] = frFeatureDataRequest.requestFaceIDs[i];
            requestTags[i] = frFeatureDataRequest.requestTags[i];
        }
    }
}
