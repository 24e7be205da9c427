/*
 * Sends a usage-survey event as a broadcast to one package, but only when the device's floating
 * feature enables survey mode; otherwise it does nothing.
 */
package com.samsung.android.camerasdkservice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;

public class SALoggingUtil {
    private static final String TAG = SALoggingUtil.class.getSimpleName();

    private final static String APP_NAME = "Camera Sdk Lite";
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";

    public static void insertLog(String surveylogItem, String surveylogContext, long surveylogValue, String type, Context context) {

        /**
         * Check runtime API to find whether to do logging or not.
         */
        if (SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE")) {
            Log.d(TAG, "utils:  " + surveylogItem + " type " + type + "context " + surveylogContext);
            // The bundle carries the tracking id together with the caller's feature name, context
            // string, numeric value and type.
            Bundle data = new Bundle();
            data.putString("tracking_id", TRACKING_ID);
            data.putString("feature", surveylogItem); //Feature name
            data.putString("extra", surveylogContext); //identifier
            data.putLong("value", surveylogValue); //Value
            data.putString("type", type); //Type
            Intent intent = new Intent();
            intent.setAction("com.sec.android.diagmonagent.intent.USE_APP_FEATURE_SURVEY");
            intent.putExtras(data);
            // Setting the package limits delivery of the broadcast to that one package.
            intent.setPackage("com.sec.android.diagmonagent");
            context.sendBroadcast(intent);
        }
    }
}
