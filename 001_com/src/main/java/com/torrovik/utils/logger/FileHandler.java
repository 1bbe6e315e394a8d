/*
 * Appends one formatted line per entry to LOG_1.txt or LOG_2.txt in the external storage root.
 * Entries go to the first file while it has room under 10 MB, then to the second, and when both
 * are full the first is emptied and written again. Each line holds the timestamp, thread id,
 * level, tag and message, separated by spaces.
 */
package com.torrovik.utils.logger;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHandler implements LogHandler {
    private final static String TAG = FileHandler.class.getCanonicalName();

    private final String firstLogFileName = "LOG_1.txt";
    private final String secondLogFileName = "LOG_2.txt";

    /**
     * 10 × 1024 × 1024 bytes.
     */
    private final int _10_MB = 10485760;

    @Override
    public void writeLog(LogData logData) {
        File firstFile = new File(Environment.getExternalStorageDirectory().getPath(), firstLogFileName);
        long firstSize = firstFile.length();

        // File length in bytes is compared with the message length in characters. For example, a
        // 10,485,700-byte first file plus a 100-character message gives 10,485,800, which is not
        // below 10,485,760, so the entry goes to the second file.
        if (firstSize + logData.getMessage().length() < _10_MB) {
            appendLogToFile(firstFile, logData);

        } else {
            File secondFile = new File(Environment.getExternalStorageDirectory().getPath(), secondLogFileName);
            long secondSize = secondFile.length();

            if (secondSize + logData.getMessage().length() < _10_MB) {
                appendLogToFile(secondFile, logData);
            } else {
                // The second file is not emptied here, so later entries keep going to the first
                // file until it fills again.
                clearFile(firstFile);
                appendLogToFile(firstFile, logData);
            }
        }
    }

    private void appendLogToFile(File logFile, LogData logData) {
        // Opening the FileWriter in append mode keeps earlier lines, and try-with-resources
        // flushes and closes the file; an IOException drops the entry without reporting it.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS").format(new Date(logData.getTimestamp())))
                    .append(" ")
                    .append(logData.getThreadId())
                    .append(" ")
                    .append(logData.getLevel().toString())
                    .append(" ")
                    .append(logData.getTag())
                    .append(" ")
                    .append(logData.getMessage());
            buf.newLine();

        } catch (IOException e) {
        }
    }

    public static void clearFile(File file) {
        try {
            // Opening a PrintWriter on the file truncates it to zero length; if the file cannot be
            // opened, the stack trace is logged at error level instead.
            PrintWriter pw = new PrintWriter(file);
            pw.print("");
            pw.close();
        } catch (FileNotFoundException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
