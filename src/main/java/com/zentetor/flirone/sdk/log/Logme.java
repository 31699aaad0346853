/*
 * Static gate in front of android.util.Log. Each method drops the call when the tag or message is
 * null, when the global level is too low, or while remote logging is switched on.
 */
package com.zentetor.flirone.sdk.log;

import android.util.Log;

public class Logme {
    public static boolean ALLOW_STACK_TRACE = true;
    private static LogLevel sLogLevel;
    private static boolean sUseRemoteLogging;

    /**
     * A message is logged when the current level's ordinal is at least its own. Because INFO sits
     * after VERBOSE, a VERBOSE setting prints v, d, w and e calls but not i.
     */
    public enum LogLevel {
        NONE, //no logging
        ERROR,
        WARNING,
        DEBUG,
        VERBOSE,
        INFO,
        ALL //log everything
    }

    static {
        // Everything is printed until initLogLevel lowers the level.
        sLogLevel = LogLevel.ALL;
    }

    public static void d(final String tag, final String message) {
        if (tag != null && message != null) {
            if (sLogLevel.ordinal() >= LogLevel.DEBUG.ordinal() && !sUseRemoteLogging) {
                Log.d(tag, message);
            }
        }
    }

    public static void e(final String tag, final String message) {
        if (tag != null && message != null) {
            if (sLogLevel.ordinal() >= LogLevel.ERROR.ordinal() && !sUseRemoteLogging) {
                Log.e(tag, message);
            }
        }
    }

    public static void i(final String tag, final String message) {
        if (tag != null && message != null) {
            if (sLogLevel.ordinal() >= LogLevel.INFO.ordinal() && !sUseRemoteLogging) {
                Log.i(tag, message);
            }
        }
    }

    public static void initLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    /**
     * While this is true, every method here prints nothing locally, at any level.
     */
    public static void setRemoteLogging(boolean useRemoteLogging) {
        sUseRemoteLogging = useRemoteLogging;
    }

    public static void v(final String tag, final String message) {
        if (tag != null && message != null) {
            if (sLogLevel.ordinal() >= LogLevel.VERBOSE.ordinal() && !sUseRemoteLogging) {
                Log.v(tag, message);
            }
        }
    }

    public static void w(final String tag, final String message) {
        if (tag != null && message != null) {
            if (sLogLevel.ordinal() >= LogLevel.WARNING.ordinal() && !sUseRemoteLogging) {
                Log.w(tag, message);
            }
        }
    }
}
