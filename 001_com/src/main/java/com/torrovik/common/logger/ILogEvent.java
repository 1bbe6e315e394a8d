package com.torrovik.common.logger;

/**
 * A prepared log record posted through NativeLogger.
 */
public interface ILogEvent {
    String tag();

    String msg();

    /**
     * False when logging of this kind is switched off; the event is then dropped.
     */
    boolean enable();
}
