/*
 * Static front that forwards each call to one LogSink chosen at class load, the Android-backed
 * sink, and returns the text that sink logged.
 */
package app.log;

public class Log2 {
    private static LogSink impl = new AndroidLogSink();

    public static String debug(String tag, String msg) {
        return impl.debug(tag, msg);
    }

    public static String warnWithThrowable(String tag, Throwable e) {
        return impl.warnWithThrowable(tag, e);
    }

    public static String error(String tag, String msg) {
        return impl.error(tag, msg);
    }

    public static String info(String tag, String msg) {
        return impl.info(tag, msg);
    }

    public static String warn(String tag, String msg) {
        return impl.warn(tag, msg);
    }
}
