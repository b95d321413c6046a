/*
 * Sends each log call to Android's log under one fixed tag, folding the thread name and caller tag
 * into the message and returning the exact text logged.
 */
package app.log;

import android.util.Log;

class AndroidLogSink implements LogSink {
    /**
     * Null tag or message becomes empty, e.g. thread "main", tag "Net", message "ok" gives
     * "[main]:Net:ok".
     */
    private static String formatMessage(String tag, String msg) {
        tag = null == tag ? "" : tag;
        msg = null == msg ? "" : msg;
        return String.format("[%s]:%s", Thread.currentThread().getName(), tag + ":" + msg);
    }

    @Override
    public String debug(String tag, String msg) {
        msg = formatMessage(tag, msg);
        Log.d("hpplay-java", msg);
        return msg;
    }

    @Override
    public String warnWithThrowable(String tag, Throwable e) {
        // The text carries only thread and tag; Log.w adds the throwable's stack trace.
        String msg = formatMessage(tag, null);
        Log.w("hpplay-java", msg, e);
        return msg;
    }

    @Override
    public String error(String tag, String msg) {
        msg = formatMessage(tag, msg);
        Log.e("hpplay-java", msg);
        return msg;
    }

    @Override
    public String info(String tag, String msg) {
        msg = formatMessage(tag, msg);
        Log.i("hpplay-java", msg);
        return msg;
    }

    @Override
    public String warn(String tag, String msg) {
        msg = formatMessage(tag, msg);
        Log.w("hpplay-java", msg);
        return msg;
    }
}
