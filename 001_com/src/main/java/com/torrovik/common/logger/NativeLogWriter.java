/*
 * Log target that NativeLogger hands each tag and message to.
 */
package com.torrovik.common.logger;

public class NativeLogWriter {

    public void write( String tag, String msg ) {
    }

    native void l(String tag, String msg);
}
