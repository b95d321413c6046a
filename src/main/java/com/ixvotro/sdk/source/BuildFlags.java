package com.ixvotro.sdk.source;

/**
 * Flags fixed when the SDK is built: a release build for phones, without the mirror engine.
 */
public class BuildFlags {
    public static boolean isDebug() {
        return false;
    }

    public static boolean isDevBuild() {
        return false;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static boolean isEmulator() {
        return false;
    }

    public static boolean isSimulator() {
        return false;
    }

    public static boolean isPhone() {
        return true;
    }

    public static boolean isTablet() {
        return false;
    }

    public static boolean isTv() {
        return false;
    }

    public static boolean isMirrorEnabled() {
        return false;
    }

    public static boolean isOption1048592Forced() {
        return false;
    }

    public static boolean isStopOnRelease() {
        return true;
    }

    /**
     * Auth counts only when it succeeded.
     */
    public static boolean isAuthValid(boolean authSuccess) {
        return authSuccess;
    }
}
