/*
 * Provides the shared base and parameter types for all-in-focus nodes built on the multi-frame
 * node pipeline. Subclasses are built from an init parameter that carries the camera capability,
 * and may later receive a replacement through reconfigure. Each capture's orientation, depth and
 * timestamp data are bundled into a capture parameter for native processing. The processing
 * runtime is picked by mapping the bundle's process type to a runtime kind. Errors are reported
 * through a callback that receives an ExtraBundle.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class AllInFocusNodeBase extends MultiFrameNodeBase {

    public interface NodeCallback {
        void onError(ExtraBundle extraBundle);
    }

    public static class AllInFocusInitParam {
        public CamCapability camCapability;

        public AllInFocusInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the identity hash of the capability rather than its contents, so log lines
            // show which capability instance was passed.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public static class AllInFocusCaptureParam {
        public int jpegOrientation;
        public int centerDepth;
        public int planeAngle;
        public long firstTimeStamp;

        public AllInFocusCaptureParam() {
        }

        public AllInFocusCaptureParam(int jpegOrientation, int centerDepth, int planeAngle, long firstTimeStamp) {
            this.jpegOrientation = jpegOrientation;
            this.centerDepth = centerDepth;
            this.planeAngle = planeAngle;
            this.firstTimeStamp = firstTimeStamp;
        }

        @Override
        public String toString() {
            return "AllInFocusCaptureParam{" +
                    "jpegOrientation=" + jpegOrientation +
                    ", centerDepth=" + centerDepth +
                    ", planeAngle=" + planeAngle +
                    ", firstTimeStamp=" + firstTimeStamp +
                    '}';
        }
    }

    public static enum RuntimeType {
        NORMAL, LIGHT;
        /**
         * Only the immediate-process type maps to LIGHT; every other value, including unknown
         * ones, maps to NORMAL.
         */
        public static RuntimeType getType(int processType) {
            if (processType == ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS) {
                return RuntimeType.LIGHT;
            } else {
                return RuntimeType.NORMAL;
            }
        }
    }

    protected AllInFocusNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    /**
     * The default does nothing, so a subclass that does not override it keeps its original
     * capability after a reconfigure.
     */
    public void reconfigure(AllInFocusInitParam allInFocusInitParam) {
        // no implementation
    }
}
