/*
 * Writes timestamped log lines to a text file through one static BufferedWriter that all callers
 * share. openLogFile must run first; until then, and after close, every level method drops its
 * message because writeLog returns as soon as the writer is null. Each level method only passes a
 * level code to writeLog, which formats the line, writes it and flushes at once. openLogFile,
 * writeLog and close are synchronized on the class, so lines from different threads don't
 * interleave and a close can't run in the middle of a write.
 */
package com.tutk.IOTC;

import android.os.Process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public  abstract class ConsoleLogger {
    /**
     * Shared by every caller; null means no file is open and log calls are ignored.
     */
    private static BufferedWriter writer;

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used inside the
     * synchronized writeLog, since openLogFile declares its own local timeFormat.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Creates <path>/<yyyy-MM-dd>/<date>_<HH:mm:ss>_Console.txt. A second call closes the
     * previous writer first.
     */
    public static synchronized void openLogFile(String path) {
        // One clock read, so the day folder and the file name come from the same instant even when
        // the call runs across midnight.
        long currentTimeMillis = System.currentTimeMillis();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        String currentDay = dateFormat.format(new Date(currentTimeMillis));
        String currentTime = timeFormat.format(new Date(currentTimeMillis));
        String dirPath = path + "/" + currentDay;
        File logDir = new File(dirPath);
        if (!logDir.exists()) {
            // The mkdirs result is ignored; if the folder can't be made, the FileWriter below
            // throws, the exception is printed and the writer stays null.
            logDir.mkdirs();
        }
        String fileName = dirPath + "/" + currentDay + "_" + currentTime + "_Console" + ".txt";
        File file = new File(fileName);
        // The old file is closed before the new one opens; if opening fails, logging stops instead
        // of going on into the previous file.
        close();
        try {
            // Append mode, so a second open within the same second adds to the existing file.
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static synchronized void writeLog(String level, String tag, String message) {
        if (writer == null) {
            return;
        }
        try {
            long threadId = Thread.currentThread().getId();
            int processId = Process.myPid();
            String timestamp = timeFormat.format(new Date());
            // For example, level "I", tag "Net" and message "up" give "<timestamp> <pid>-<tid> I
            // Net up".
            String log = String.format("%s %d-%d %s %s %s", timestamp, processId, threadId, level, tag, message);
            writer.write(log);
            writer.newLine();
            // Each line is flushed at once, so lines already written reach the file even if close
            // is never called.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void debug(String tag, String message) {
        writeLog("D", tag, message);
    }

    public static void info(String tag, String message) {
        writeLog("I", tag, message);
    }

    public static void warn(String tag, String message) {
        writeLog("W", tag, message);
    }

    public static void error(String tag, String message) {
        writeLog("E", tag, message);
    }

    public static void verbose(String tag, String message) {
        writeLog("V", tag, message);
    }

    public static void wtf(String tag, String message) {
        writeLog("WTF", tag, message);
    }

    /**
     * Synchronized with writeLog. The writer is cleared even if close fails, so later writes
     * are dropped.
     */
    public static synchronized void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            writer = null;
        }
    }
}
