/*
 * Stand-in for the composition-guide SDK's loader (co.polarr.mgcsc.apis). See
 * PolarrMGCInterface.
 */
package co.polarr.mgcsc.apis;

import android.content.Context;

public class PolarrSDKLoader {
    private PolarrSDKLoader() {
    }

    public static PolarrMGCInterface LoadPolarrMGC(Context context) {
        return new PolarrMGCInterface();
    }
}
