/*
 * Static wrappers that filter android.util.Log calls through a single process-wide level.
 */
package app.map.view;

import android.util.Log;

/**
 * Logging over android.util.Log; a message is written when the level reaches it. FILE logs
 * everything.
 */
final class Logger {
    /**
     * Order matters: on() compares ordinals, so each level enables itself and every level listed
     * before it.
     */
    enum LogLevel { NONE, ERROR, WARN, INFO, DEBUG, FILE }

    private static LogLevel level = LogLevel.INFO;

    private Logger() {
    }

    static LogLevel getLogLevel() {
        return level;
    }

    /**
     * With the default INFO, error, warn and info messages are written while debug is not; NONE
     * writes nothing.
     */
    private static boolean on(LogLevel l) {
        return level.compareTo(l) >= 0;
    }

    static void debug(String tag, String msg) {
        if (on(LogLevel.DEBUG)) Log.d(tag, msg);
    }

    static void info(String tag, String msg) {
        if (on(LogLevel.INFO)) Log.i(tag, msg);
    }

    static void warn(String tag, String msg, Throwable t) {
        if (on(LogLevel.WARN)) Log.w(tag, msg, t);
    }

    static void error(String tag, String msg) {
        if (on(LogLevel.ERROR)) Log.e(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        if (on(LogLevel.ERROR)) Log.e(tag, msg, t);
    }
}
