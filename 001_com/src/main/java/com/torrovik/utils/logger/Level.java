/*
 * Severity of a log entry, from VERBOSE to ERROR; LogcatHandler maps each one to an
 * android.util.Log call.
 */
package com.torrovik.utils.logger;

public enum Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
