/*
 * Chooses one tracing implementation when the class loads and sends every public call through it.
 * The choice is fixed for the life of the process. API levels 23 through 30 inclusive get a
 * forwarder to TraceImpl23. Any other level gets a no-op implementation and one warning in the
 * log. Callers never check the platform themselves, and a call on an unsupported level costs only
 * the no-op dispatch.
 */
package com.sec.android.app;

import android.os.Build;
import android.util.Log;

/**
 * Systrace helper for the camera.
 * Falls back to a no-op implementation on unsupported API levels.
 *   Usage
 *      a. TraceWrapper.traceBegin("name");
 *      a. TraceWrapper.traceEnd();
 *      b. TraceWrapper.asyncTraceBegin("name", cookie);
 *      b. TraceWrapper.asyncTraceEnd("name", cookie);
 *      c. TraceWrapper.traceCounter("counterName", value);
 */
public class TraceWrapper {
    private static final String TAG = TraceWrapper.class.getSimpleName();

    /**
     * Assigned exactly once, in the static block below, and read by every public method; it is
     * never null after class loading.
     */
    private static TraceHelperBase TRACE_IMPL;

    static {
        // Only the eight exact values 23 to 30 qualify, so API 22 and API 31 both fall through to
        // the dummy.
        if (Build.VERSION.SDK_INT == 23 || Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25
                || Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27 || Build.VERSION.SDK_INT == 28
                || Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
            TRACE_IMPL = new TraceHelperImpl23();
        } else {
            Log.w(TAG, "No proper trace helper implementation. Using dummy.");
            TRACE_IMPL = new TraceHelperImplDummy();
        }
    }
    public static void traceBegin(String methodName) {
        TRACE_IMPL.traceBegin(methodName);
    }
    /**
     * Closes the most recent traceBegin section on the calling thread; unbalanced calls produce
     * mismatched sections in the trace.
     */
    public static void traceEnd() {
        TRACE_IMPL.traceEnd();
    }


    public static void asyncTraceBegin(String methodName, int cookie) {
        TRACE_IMPL.asyncTraceBegin(methodName, cookie);
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        TRACE_IMPL.asyncTraceEnd(methodName, cookie);
    }

    public static void traceCounter(String counterName, int counterValue) {
        TRACE_IMPL.traceCounter(counterName, counterValue);
    }

    /**
     * Used outside the supported API range, so every call becomes a silent no-op and no calls
     * reach android.os.Trace.
     */
    private static class TraceHelperImplDummy implements TraceHelperBase {

        @Override
        public void traceBegin(String methodName) {
            // do nothing
        }

        @Override
        public void traceEnd() {
            // do nothing
        }

        @Override
        public void asyncTraceBegin(String methodName, int cookie) {
            // do nothing
        }

        @Override
        public void asyncTraceEnd(String methodName, int cookie) {
            // do nothing
        }

        @Override
        public void traceCounter(String counterName, int counterValue) {
            // do nothing
        }
    }

    /**
     * Passes each call straight to the static methods of TraceImpl23 with unchanged arguments.
     */
    private static class TraceHelperImpl23 implements TraceHelperBase {
        @Override
        public void traceBegin(String methodName) {
            TraceImpl23.traceBegin(methodName);
        }

        @Override
        public void traceEnd() {
            TraceImpl23.traceEnd();
        }

        @Override
        public void asyncTraceBegin(String methodName, int cookie) {
            TraceImpl23.asyncTraceBegin(methodName, cookie);
        }

        @Override
        public void asyncTraceEnd(String methodName, int cookie) {
            TraceImpl23.asyncTraceEnd(methodName, cookie);
        }

        @Override
        public void traceCounter(String counterName, int counterValue) {
            TraceImpl23.traceCounter(counterName, counterValue);
        }
    }

    /**
     * Interface for different API level implementations of public functions of {@link TraceWrapper}.
     */
    private interface TraceHelperBase {
        void traceBegin(String methodName);

        void traceEnd();

        /**
         * The string is the section name; implementations pass it through as the method name.
         */
        void asyncTraceBegin(String string, int cookie);

        void asyncTraceEnd(String string, int cookie);

        void traceCounter(String counterName, int counterValue);
    }
}
