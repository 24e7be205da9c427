/*
 * Forwards each tracing call unchanged to android.os.Trace under the camera trace tag, so that
 * every event from these methods is grouped under that one tag.
 */
package com.sec.android.app;

import android.os.Trace;

/**
 * Actual execs for tracing methods in {@link TraceWrapper} for API level 23.
 */
public class TraceImpl23 {

    /**
     * Opens a synchronous section on the calling thread; it must be closed by traceEnd on the same
     * thread, with sections nested.
     */
    public static void traceBegin(String methodName) {
        Trace.traceBegin(Trace.TRACE_TAG_CAMERA, methodName);
    }

    public static void traceEnd() {
        Trace.traceEnd(Trace.TRACE_TAG_CAMERA);
    }

    /**
     * The section is matched to its asyncTraceEnd by name and cookie together, so it may end on
     * another thread; overlapping sections need distinct cookies.
     */
    public static void asyncTraceBegin(String methodName, int cookie) {
        Trace.asyncTraceBegin(Trace.TRACE_TAG_CAMERA, methodName, cookie);
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        Trace.asyncTraceEnd(Trace.TRACE_TAG_CAMERA, methodName, cookie);
    }

    /**
     * Records the value as the counter's current level, and each later call with the same name
     * overwrites it.
     */
    public static void traceCounter(String counterName, int counterValue) {
        Trace.traceCounter(Trace.TRACE_TAG_CAMERA, counterName, counterValue);
    }
}
