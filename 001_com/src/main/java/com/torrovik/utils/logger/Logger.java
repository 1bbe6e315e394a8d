/*
 * Keeps one process-wide logger that filters, queues and asynchronously writes log entries. The v,
 * d, i, w and e calls check the enabled flag and level from LoggerSettings. Each entry that passes
 * is stamped with the time and the classes of the current handlers, then queued under a shared
 * lock. The first queued entry starts LoggerThread, which takes the head of the queue and hands it
 * to each current handler whose class matches.
 */
package com.torrovik.utils.logger;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class Logger {
    private static final String TAG = Logger.class.getCanonicalName();

    // ---------- Thread vars
    private static final Object lock = new Object();
    private LoggerThread loggerThread;

    // ---------- Logger vars
    private final Queue<LogData> logData = new ArrayDeque<>();
    private final List<LogHandler> handlers = new ArrayList<>();

    /**
     * Starts disabled at ERROR level with both outputs on, until init loads stored values.
     */
    private static final LoggerSettings loggerSettings = new LoggerSettings(false);

    public LoggerSettings getLoggerSettings() {
        return loggerSettings;
    }

    // ---------- Singleton object instance
    protected static Logger instance = null;

    /**
     * The context is set on every call, but settings are only reloaded when the instance is first
     * created or updateSettings runs.
     */
    public static Logger instance(Context context) {
        loggerSettings.setContext(new WeakReference<>(context));
        return instance();
    }

    public static Logger instance() {
        if(instance == null){
            instance = new Logger();
            // The instance is assigned before this call, so a settings parse error logged through
            // instance() reuses it rather than creating another.
            updateSettings();
        }
        return instance;
    }

    /**
     * Handlers are rebuilt only here, so changes to toFile or toLogcat take effect after this
     * call. Without a live context, the current settings are kept.
     */
    public static void updateSettings(){
        loggerSettings.init();
        addHandlers();
    }

    public <T> void v(String TAG, T msg, LogFormatter<T> formatter){
        preAddLog(TAG, Level.VERBOSE, msg, formatter);
    }

    public void v(String TAG, String msg){
        preAddLog(TAG, Level.VERBOSE, msg, null);
    }

    public <T> void d(String TAG, T msg, LogFormatter<T> formatter){
        preAddLog(TAG, Level.DEBUG, msg, formatter);
    }

    public void d(String TAG, String msg){
        preAddLog(TAG, Level.DEBUG, msg, null);
    }

    public <T> void i(String TAG, T msg, LogFormatter<T> formatter){
        preAddLog(TAG, Level.INFO, msg, formatter);
    }

    public void i(String TAG, String msg){
        preAddLog(TAG, Level.INFO, msg, null);
    }

    public <T> void w(String TAG, T msg, LogFormatter<T> formatter){
        preAddLog(TAG, Level.WARN, msg, formatter);
    }

    public void w(String TAG, String msg){
        preAddLog(TAG, Level.WARN, msg, null);
    }

    public <T> void e(String TAG, T msg, LogFormatter<T> formatter){
        preAddLog(TAG, Level.ERROR, msg, formatter);
    }

    public void e(String TAG, String msg){
        preAddLog(TAG, Level.ERROR, msg, null);
    }

    protected void addLog(String tag, String message, Level level, long timestamp, List<Class<?>> handlers){
        synchronized (lock) {
            // The id recorded is that of the thread calling addLog, not of the original caller.
            logData.add(new LogData(tag, message, level, timestamp, handlers, String.valueOf(Thread.currentThread().getId()), this));
            added();
        }
    }

    /**
     * A formatter takes precedence and is called even for a null message. Without one, a null
     * message is dropped.
     */
    private <T> void preAddLog(String TAG, Level level, T msg, LogFormatter<T> formatter){
        if(!checkSettings(level)) return;

        if(formatter != null) {
            // The handler classes are captured now, so an entry reaches only handlers present both
            // when it is queued and when it is written.
            addLog(TAG, formatter.format(msg), level, System.currentTimeMillis(), getClassOfHandlers());

        }else if(msg != null) {
            addLog(TAG, msg.toString(), level, System.currentTimeMillis(), getClassOfHandlers());
        }
    }

    /**
     * While logging is enabled, passes entries at or above the configured level, e.g. WARN passes
     * WARN and ERROR.
     */
    private boolean checkSettings(Level level){
        if (!loggerSettings.isEnable()) return false;
        switch (loggerSettings.getLevel()){
            case VERBOSE:
                return true;
            case DEBUG:
                return level == Level.ERROR
                        || level == Level.WARN
                        || level == Level.INFO
                        || level == Level.DEBUG;
            case INFO:
                return level == Level.ERROR
                        || level == Level.WARN
                        || level == Level.INFO;
            case WARN:
                return level == Level.ERROR
                        || level == Level.WARN;
            case ERROR:
                return level == Level.ERROR;
        }
        return false;
    }

    private List<Class<?>> getClassOfHandlers() {
        List<Class<?>> classList = new ArrayList<>();

        for(int i = 0; i < handlers.size(); i++){
            classList.add(handlers.get(i).getClass());
        }
        return classList;
    }

    /**
     * Called under the lock, so only one writer thread is created, on the first queued entry.
     */
    private void added() {
        if (loggerThread == null) {
            loggerThread = new LoggerThread();
            loggerThread.start();
        }
    }

    private static void addHandlers(){
        synchronized (lock){
            instance.handlers.clear();

            if(loggerSettings.isToFile()){
                instance.handlers.add(new FileHandler());
            }

            if(loggerSettings.isToLogcat()){
                instance.handlers.add(new LogcatHandler());
            }
        }
    }

    class LoggerThread extends Thread{

        @Override
        public void run() {
            super.run();
            // The thread tests its own liveness, so the loop runs for as long as the thread lives.
            // With an empty queue, it takes and releases the lock repeatedly.
            while (loggerThread.isAlive()) {
                synchronized (lock) {
                    // The entry stays at the head until every matching handler has written it.
                    // Because handlers run while holding the lock, addLog callers wait during each
                    // write.
                    LogData logData = Logger.this.logData.peek();

                    if(logData == null) continue;

                    List<LogHandler> resultHandlers = new ArrayList<>();

                    for(LogHandler logHandler : handlers){
                        for(Class<?> logHandlerClass : logData.getHandlers()){
                            // Matching is by class name. A class listed twice in the entry adds
                            // the handler twice, so that handler writes the entry twice.
                            if(logHandler.getClass().getName().equals(logHandlerClass.getName())){
                                resultHandlers.add(logHandler);
                            }
                        }
                    }

                    for(LogHandler logHandler : resultHandlers){
                        logHandler.writeLog(logData);
                    }

                    Logger.this.logData.remove();
                }
            }
        }
    }
}
