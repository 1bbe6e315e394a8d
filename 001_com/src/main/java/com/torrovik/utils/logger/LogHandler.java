package com.torrovik.utils.logger;

/**
 * One output of the logger; LoggerThread hands it each entry meant for its class.
 */
public interface LogHandler {
    void writeLog(LogData logData);
}
