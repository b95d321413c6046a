package app.util;

import java.io.File;

/**
 * Named folders under one base folder.
 */
public class PathUtil {
    private final File base;

    public PathUtil(File base) {
        this.base = base;
    }

    public String getPath(String name) {
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getPath();
    }

    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
