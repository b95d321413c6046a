package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.config.AppConfig;

public class AppUtils {
    private static String digest;
    private static String md5;

    public static String getUid() {
        return AppConfig.getInstance().getUid();
    }

    /**
     * The id this phone sends when it connects: the md5 set for it, else its uuid.
     */
    public static String getId() {
        return md5 != null ? md5 : AppConfig.getInstance().getUuid();
    }

    /**
     * The md5 of the app's signing certificate, or null.
     */
    public static String getMd5(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return signatures == null || signatures.length == 0 ? null : CodecUtils.md5(signatures[0].toCharsString());
        } catch (Exception e) {
            return null;
        }
    }

    public static void setMd5(String value) {
        md5 = value;
    }

    public static void setDigest(String value) {
        digest = value;
    }

    public static void closeProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
