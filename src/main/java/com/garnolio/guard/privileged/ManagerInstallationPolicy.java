/*
 * Checks whether a recorded manager installation is still the current one: UID, package and
 * version must all match exactly, and a null recorded package never matches.
 */
package com.garnolio.guard.privileged;

final class ManagerInstallationPolicy {
    private ManagerInstallationPolicy() {
    }

    public static boolean matches(
            int recordedUid,
            String recordedPackage,
            long recordedVersion,
            int currentUid,
            String currentPackage,
            long currentVersion) {
        return recordedUid == currentUid
                && recordedPackage != null
                && recordedPackage.equals(currentPackage)
                && recordedVersion == currentVersion;
    }
}
