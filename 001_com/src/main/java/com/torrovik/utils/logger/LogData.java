/*
 * Carries one queued log entry: its tag, message, level, timestamp, the handler classes it should
 * reach, the producing thread's id and the owning Logger. The background thread reads it through
 * the getters, and log() submits it again through its Logger.
 */
package com.torrovik.utils.logger;

import java.util.List;

public class LogData {

    private String tag;
    private String message;
    private Level level;
    private long   timestamp;
    /**
     * The writer thread matches these class names against the current handler instances.
     */
    private List<Class<?>> handlers;
    private String threadId;
    private Logger logger;

    /**
     * Requires a logger, which the no-argument constructor leaves null. The thread id is not
     * passed on, because addLog records the calling thread again.
     */
    public void log(){
        logger.addLog(tag, message, level, timestamp, handlers);
    }

    public LogData() {
    }

    public LogData(String tag, String message, Level level, long timestamp, List<Class<?>> handlers, String threadId, Logger logger) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.timestamp = timestamp;
        this.handlers = handlers;
        this.threadId = threadId;
        this.logger = logger;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Class<?>> getHandlers() {
        return handlers;
    }

    public void setHandlers(List<Class<?>> handlers) {
        this.handlers = handlers;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}
