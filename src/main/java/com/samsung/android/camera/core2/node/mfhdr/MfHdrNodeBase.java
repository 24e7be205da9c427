package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Base for multi-frame HDR nodes; reconfigure does nothing unless a subclass overrides it.
 */
public abstract class MfHdrNodeBase extends MultiFrameNodeBase {

    /**
     * Class constructor for Mfhdr.
     *
     * @param id          Identification number of the multi frame node.
     * @param tag         CLog tag
     * @param hasNativeEn Multi frame node could have a native node
     */
    protected MfHdrNodeBase(final int id, CLog.Tag tag, final boolean hasNativeEn) {
        super(id, tag, hasNativeEn);
    }

    /**
     * Used for any multi frame component to inform the core.
     */
    public interface NodeCallback {
        void onError(ExtraBundle extraBundle);

        void onProgress(ExtraBundle extraBundle, int progress);
    }

    public void reconfigure(MfHdrInitParam mfHdrInitParam) {
    }

    public static class MfHdrInitParam {
        public CamCapability camCapability;

        public MfHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs only an identity hash of the capability, so its contents are never formatted;
            // Locale.UK keeps the output the same on every device.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(this.camCapability)));
        }
    }
}
