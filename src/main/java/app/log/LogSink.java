/*
 * Contract for log backends: each level method logs a line and returns the text written.
 */
package app.log;

interface LogSink {
    String info(String tag, String msg);

    String warnWithThrowable(String tag, Throwable e);

    String error(String tag, String msg);

    String warn(String tag, String msg);

    String debug(String tag, String msg);
}
