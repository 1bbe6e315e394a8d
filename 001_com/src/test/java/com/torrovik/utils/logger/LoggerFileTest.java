package com.torrovik.utils.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerFileTest {

    private static String waitForLogContaining(String text) throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "LOG_1.txt");
        String content = "";
        for (int i = 0; i < 250 && !content.contains(text); i++) {
            Thread.sleep(20);
            content = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        return content;
    }

    @Test
    public void apduRecordIsWrittenToTheLogFileAtDebugLevel() throws Exception {
        Logger logger = Logger.instance(RuntimeEnvironment.getApplication());
        logger.getLoggerSettings().setEnable(true);
        logger.getLoggerSettings().setLevel(Level.DEBUG);
        APDUCommand select = new APDUCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                new byte[]{(byte) 0xA0, 0x00, 0x00, 0x00, 0x03}, 0);

        logger.d("CardReader", select, new ApduLogFormatter(true));

        String content = waitForLogContaining("SELECT");
        assertTrue(content, content.contains(" DEBUG CardReader "));
        assertTrue(content, content.contains("A0 00 00 00 03"));
    }

    @Test
    public void recordsBelowTheConfiguredLevelAreDropped() throws Exception {
        Logger logger = Logger.instance(RuntimeEnvironment.getApplication());
        logger.getLoggerSettings().setEnable(true);
        logger.getLoggerSettings().setLevel(Level.ERROR);

        logger.d("LoggerFileTest", "debug-" + System.nanoTime());
        String error = "error-" + System.nanoTime();
        logger.e("LoggerFileTest", error);

        String content = waitForLogContaining(error);
        assertTrue(content, content.contains(" ERROR LoggerFileTest " + error));
        assertFalse(content, content.contains("debug-"));

        // with logging turned off, errors are dropped too
        logger.getLoggerSettings().setEnable(false);
        String dropped = "dropped-" + System.nanoTime();
        logger.e("LoggerFileTest", dropped);
        logger.getLoggerSettings().setEnable(true);
        String after = "after-" + System.nanoTime();
        logger.e("LoggerFileTest", after);
        content = waitForLogContaining(after);
        assertTrue(content, content.contains(after));
        assertFalse(content, content.contains(dropped));
    }
}
