/*
 * Wraps android.util.Log under one fixed tag and prefixes formatted messages with the calling
 * class and method. Verbose, debug, info and the warn overload without a Throwable log only after
 * setIsDebuggable(true). The warn overloads taking a Throwable and every error overload log
 * regardless.
 */
package com.zenmebex.dcent.wam;

import android.util.Log;

public class LOG {
    private static final String TAG = "zenmebex.dcent.wam";

    private static final String EMPTY = "";

    /**
     * Starts false, so the gated levels stay silent and, because the ternary skips the format
     * call, do no formatting until enabled.
     */
    private static boolean isDebuggable = false;

    @SuppressWarnings("unused")
    public static int v(String msg, Object... args) {
        return (isDebuggable) ? Log.v(TAG, format(msg, args)) : 0;
    }

    @SuppressWarnings("unused")
    public static int v(String msg, Throwable e) {
        return (isDebuggable) ? Log.v(TAG, msg, e) : 0;
    }

    @SuppressWarnings("unused")
    public static int v(String msg, Throwable e, Object... args) {
        return (isDebuggable) ? Log.v(TAG, format(msg, args), e) : 0;
    }

    @SuppressWarnings("unused")
    public static int d(String msg, Object... args) {
        return (isDebuggable) ? Log.d(TAG, format(msg, args)) : 0;
    }

    @SuppressWarnings("unused")
    public static int d(String msg, Throwable e) {
        return (isDebuggable) ? Log.d(TAG, msg, e) : 0;
    }

    @SuppressWarnings("unused")
    public static int d(String msg, Throwable e, Object... args) {
        return (isDebuggable) ? Log.d(TAG, format(msg, args), e) : 0;
    }

    @SuppressWarnings("unused")
    public static int w(String msg, Object... args) {
        return (isDebuggable) ? Log.w(TAG, format(msg, args)) : 0;
    }

    /**
     * Not gated by isDebuggable, so this warning is logged even while debugging output is off.
     */
    @SuppressWarnings("unused")
    public static int w(String msg, Throwable e) {
        return Log.w(TAG, msg, e);
    }

    @SuppressWarnings("unused")
    public static int w(String msg, Throwable e, Object... args) {
        return Log.w(TAG, format(msg, args), e);
    }

    @SuppressWarnings("unused")
    public static int i(String msg, Object... args) {
        return (isDebuggable) ? Log.i(TAG, format(msg, args)) : 0;
    }

    @SuppressWarnings("unused")
    public static int i(String msg, Throwable e) {
        return (isDebuggable) ? Log.i(TAG, msg, e) : 0;
    }

    @SuppressWarnings("unused")
    public static int i(String msg, Throwable e, Object... args) {
        return (isDebuggable) ? Log.i(TAG, format(msg, args), e) : 0;
    }

    @SuppressWarnings("unused")
    public static int e(String msg, Object... args) {
        return Log.e(TAG, format(msg, args));
    }

    @SuppressWarnings("unused")
    public static int e(String msg, Throwable e) {
        return Log.e(TAG, msg, e);
    }

    @SuppressWarnings("unused")
    public static int e(String msg, Throwable e, Object... args) {
        return Log.e(TAG, format(msg, args), e);
    }

    public static void setIsDebuggable(boolean debuggable) {
        LOG.isDebuggable = debuggable;
    }

    /**
     * Index 3 skips this method, format and the public logging method, landing on the frame that
     * called LOG; calling format from any other depth would report the wrong caller. The package
     * part of the class name is cut at the last dot.
     */
    private static String getCallerInfo() {
        StackTraceElement[] arr = new Exception().getStackTrace();
        String className = arr[3].getClassName();
        className = className.substring(className.lastIndexOf(".") + 1, className.length());

        String methodName = arr[3].getMethodName();
        return className + "." + methodName;
    }

    /**
     * msg is used as the format pattern, so a literal % in it is interpreted. If String.format
     * throws a RuntimeException for a bad pattern or mismatched arguments, the result is formatted
     * from the EMPTY constant instead. A null msg gets no caller prefix.
     */
    private static String format(String msg, Object... args) {
        try {
            String info = (msg == null) ? LOG.EMPTY : ("[" + getCallerInfo() + "] " + msg);
            return String.format(info, args);
        } catch (RuntimeException e) {
            return String.format(LOG.EMPTY, msg);
        }
    }
}
