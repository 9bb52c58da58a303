package com.belnorio.util;

import android.util.Log;

/**
 * ClassName: Logger
 * <p/>
 * <p>
 * 日志工具类
 * </p>
 */
@SuppressWarnings("unused")
public class Logger {

    /**
     * Enabled debug logging?
     */
    public static boolean enabled = false;

    /**
     * Logs a trace message.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     */
    public static void verbose(String tag, String text) {
        if (enabled) {
            Log.v(tag, text);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     */
    public static void debug(String tag, String text) {
        if (enabled) {
            Log.d(tag, text);
        }
    }

    /**
     * Logs an informational message.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     */
    public static void info(String tag, String text) {
        if (enabled)
            Log.i(tag, text);
    }

    /**
     * Logs a warning message.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     */
    public static void warn(String tag, String text) {
        if (enabled)
            Log.w(tag, text);
    }

    /**
     * Logs an error message.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     */
    public static void error(String tag, String text) {
        if (enabled)
            Log.e(tag, text);
    }

    /**
     * Logs an exception.
     *
     * @param tag
     *            tag
     * @param exception
     *            exception
     */
    public static void exception(String tag, Throwable exception) {
        // The exception's message is used as the log text, so an exception without a message logs
        // with no text.
        if (enabled)
            Log.e(tag, exception.getMessage(), exception);
    }

    /**
     * Logs an error message and an exception.
     *
     * @param tag
     *            tag
     * @param text
     *            text
     * @param exception
     *            exception
     */
    public static void exception(String tag, String text, Throwable exception) {
        if (enabled) {
            Log.e(tag, text, exception);
        }
    }
}
