/*
 * Writes each log entry to logcat, choosing Log.v, d, i, w or e by the entry's level and passing
 * its tag and message unchanged.
 */
package com.torrovik.utils.logger;

import android.util.Log;

public class LogcatHandler implements LogHandler {

    @Override
    public void writeLog(LogData logData) {
        // Every current Level has a case. A level added later without a case writes nothing, and a
        // null level throws from the switch.
        switch (logData.getLevel()) {
            case VERBOSE:
                Log.v(logData.getTag(), logData.getMessage());
                break;
            case DEBUG:
                Log.d(logData.getTag(), logData.getMessage());
                break;
            case INFO:
                Log.i(logData.getTag(), logData.getMessage());
                break;
            case WARN:
                Log.w(logData.getTag(), logData.getMessage());
                break;
            case ERROR:
                Log.e(logData.getTag(), logData.getMessage());
                break;
        }
    }
}
