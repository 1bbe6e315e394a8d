package com.torrovik.utils.logger;

/**
 * Turns a logged object into the message text.
 */
public interface LogFormatter<T> {
    String format(T msg);
}
