/*
 * Stand-in for the device framework's android.os.SemSystemProperties, which the AOSP host lacks:
 * it reads the system properties through the framework's hidden android.os.SystemProperties.
 */
package android.os;

public class SemSystemProperties {
    private SemSystemProperties() {
    }

    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
