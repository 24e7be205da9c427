package com.samsung.android.camera.core2.processor.util;

import java.security.Permission;

/**
 * The test JVM's security manager, set by the surefire argLine (-Djava.security.manager). PLog and
 * DBLog write to the device's log folder /data/sec/log, which on a device only system apps may
 * write; the tests run as root on CI, where nothing would stop them writing that folder on the
 * host. This refuses writes and deletes under /data/sec, so the logging code meets the failure it
 * meets on a device without those rights, and allows everything else.
 */
@SuppressWarnings("removal")
public class DeviceLogGuard extends SecurityManager {
    private static final String DEVICE_LOG_ROOT = "/data/sec";

    /**
     * The empty bodies grant every other permission, so only the two file checks below can refuse
     * anything.
     */
    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
    }

    @Override
    public void checkWrite(String file) {
        refuseDeviceLogFolder(file);
    }

    @Override
    public void checkDelete(String file) {
        refuseDeviceLogFolder(file);
    }

    private static void refuseDeviceLogFolder(String file) {
        // Matches the folder itself and its contents, but not a sibling such as /data/security.
        if (file.equals(DEVICE_LOG_ROOT) || file.startsWith(DEVICE_LOG_ROOT + "/")) {
            throw new SecurityException("no write access to " + file);
        }
    }
}
