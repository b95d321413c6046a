package com.ixvotro.sdk.source;

import app.log.Log2;

/**
 * The SDK's one logger; every form the callers use writes through Log2.
 */
public class Logger {
    public static void d(String tag, String msg) {
        Log2.debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log2.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log2.info(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log2.info(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log2.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log2.warn(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log2.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log2.error(tag, msg);
    }

    public static void e(String tag, Throwable e) {
        Log2.warnWithThrowable(tag, e);
    }

    public static void error(String tag, Throwable e) {
        Log2.warnWithThrowable(tag, e);
    }

    public static void log(String tag, Throwable e) {
        Log2.warnWithThrowable(tag, e);
    }

    public static void log(String tag, String msg, Throwable e) {
        Log2.error(tag, msg);
        Log2.warnWithThrowable(tag, e);
    }
}
