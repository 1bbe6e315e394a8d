/*
 * Sends each message to Logger's debug output and to one shared NativeLogWriter. Both post methods
 * are static synchronized, so their calls never interleave.
 */
package com.torrovik.common.logger;

import com.torrovik.utils.logger.Logger;

public class NativeLogger {
    static NativeLogWriter logger = new NativeLogWriter();

    public synchronized static void post(String tag, String msg) {
        Logger.instance().d(tag,msg);
        logger.write(tag, msg);
    }

    public synchronized static void post(ILogEvent evt) {
        // An event whose enable() is false is dropped from both outputs.
        if (evt.enable()) {
            Logger.instance().d(evt.tag(), evt.msg());
            logger.write(evt.tag(), evt.msg());
        }
    }
}
