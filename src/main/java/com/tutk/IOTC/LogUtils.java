/*
 * Provides the SDK's static logging gate. setLogEnable stores a level threshold and an output
 * mode. When a path is given, it points each native module's log at a dated subfolder and deletes
 * subfolders older than seven days. Each log method drops the message when logging is off or below
 * the threshold. It then sends the message to ConsoleLogger for file output, to android.util.Log
 * for console output, or to both.
 */
package com.tutk.IOTC;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogUtils {
    /**
     * Prepended to every tag, so a caller's tag appears as TUTK_[tag].
     */
    static final String TAG = "TUTK_";
    /**
     * Console messages longer than this many characters are split across several Log calls.
     */
    private static final int MAX_SIZE = 3072;
    /**
     * Stays false until setLogEnable gets a mode other than Close; while false, every log method
     * returns at once.
     */
    private static boolean isDebug = false;

    private static Camera.LogOutputMode outputMode = Camera.LogOutputMode.Console;
    private static LogLevel logLevel = LogLevel.LEVEL_VERBOSE;

    public static void setLogEnable(String path, LogLevel logLevel, Camera.LogOutputMode outputMode) {
        // The level and mode are stored even when the method returns early below.
        isDebug = outputMode != Camera.LogOutputMode.Close;
        LogUtils.logLevel = logLevel;
        LogUtils.outputMode = outputMode;

        // Logging off or no path: ConsoleLogger is closed and no native log files are set up, but
        // console output still works in Console or Both mode.
        if (!isDebug || TextUtils.isEmpty(path)) {
            ConsoleLogger.close();
            return;
        }

        AVIOCTRLDEFs.LOAD_T_LIB = true;

        long currTime = System.currentTimeMillis();
        // Seven days in milliseconds: 7*24*3600*1000 = 604,800,000.
        long removeTime = 7 * 24 * 3600 * 1000L;
        // Each day gets its own subfolder of path, named yyyy-MM-dd.
        String fileTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currTime));
        String logPath = path + "/" + fileTime;
        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Looks at every entry in path. Any directory last modified more than seven days ago is
        // deleted recursively; plain files are left alone.
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        if (files != null) {
            for (File value : files) {
                if (value.isDirectory() && currTime - value.lastModified() > removeTime) {
                    deleteDirectory(value);
                }
            }
        }

        // Each native module logs to its own file in today's folder, with one file and a cap of
        // 1024*1024*1024 = 1,073,741,824 bytes, at the same level as the Java side.
        St_LogAttr avLogAttr = new St_LogAttr();
        avLogAttr.file_max_count = 1;
        avLogAttr.file_max_size = 1024 * 1024 * 1024;
        avLogAttr.log_level = logLevel;
        avLogAttr.path = logPath + "/" + "AVAPIs.txt";
        AVAPIs.AV_Set_Log_Attr(avLogAttr);

        St_LogAttr iotcLogAttr = new St_LogAttr();
        iotcLogAttr.file_max_count = 1;
        iotcLogAttr.file_max_size = 1024 * 1024 * 1024;
        iotcLogAttr.log_level = logLevel;
        iotcLogAttr.path = logPath + "/" + "IOTC.txt";
        IOTCAPIs.IOTC_Set_Log_Attr(iotcLogAttr);

        St_LogAttr nebulaLogAttr = new St_LogAttr();
        nebulaLogAttr.file_max_count = 1;
        nebulaLogAttr.file_max_size = 1024 * 1024 * 1024;
        nebulaLogAttr.log_level = logLevel;
        nebulaLogAttr.path = logPath + "/" + "Nebula.txt";
        NebulaAPIs.Nebula_Set_Log_Attr(nebulaLogAttr);

        St_LogAttr globalLogAttr = new St_LogAttr();
        globalLogAttr.file_max_count = 1;
        globalLogAttr.file_max_size = 1024 * 1024 * 1024;
        globalLogAttr.log_level = logLevel;
        globalLogAttr.path = logPath + "/" + "Global.txt";
        TUTKGlobalAPIs.TUTK_Set_Log_Attr(globalLogAttr);

        St_LogAttr rdtLogAttr = new St_LogAttr();
        rdtLogAttr.file_max_count = 1;
        rdtLogAttr.file_max_size = 1024 * 1024 * 1024;
        rdtLogAttr.log_level = logLevel;
        rdtLogAttr.path = logPath + "/" + "RDT.txt";
        RDTAPIs.RDT_Set_Log_Attr(rdtLogAttr);

        // ConsoleLogger opens on the base path, not today's folder, and only in File or Both mode.
        switch (outputMode) {
            case File:
            case Both:
                ConsoleLogger.openLogFile(path);
                break;
        }
    }

    /**
     * A message is dropped when the configured level's value is greater than this method's level
     * value.
     */
    public static void v(String tag, String fun, String msg) {
        if (!isDebug || logLevel.getValue() > LogLevel.LEVEL_VERBOSE.getValue()) return;
        // File output gets the whole message; console output is cut into pieces, so a
        // 7000-character message becomes pieces of 3072, 3072 and 856.
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.verbose(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.v(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent);
            }
            Log.v(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
    }

    public static void d(String tag, String fun, String msg) {
        if (!isDebug || logLevel.getValue() > LogLevel.LEVEL_DEBUG.getValue()) return;
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.debug(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.d(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent);
            }
            Log.d(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
    }

    public static void i(String tag, String fun, String msg) {
        if (!isDebug || logLevel.getValue() > LogLevel.LEVEL_INFO.getValue()) return;
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.info(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.i(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent);
            }
            Log.i(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
    }

    public static void w(String tag, String fun, String msg) {
        if (!isDebug || logLevel.getValue() > LogLevel.LEVEL_WARNING.getValue()) return;
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.warn(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.w(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent);
            }
            Log.w(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
    }

    public static void e(String tag, String fun, String msg) {
        e(tag, fun, msg, null);
    }

    public static void e(String tag, String fun, String msg, Exception exception) {
        // The exception is passed to every console piece, so a long message repeats the stack
        // trace; the file output gets no exception.
        if (!isDebug || logLevel.getValue() > LogLevel.LEVEL_ERROR.getValue()) return;
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.error(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.e(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent, exception);
            }
            Log.e(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg, exception);
        }
    }

    public static void wtf(String tag, String fun, String msg) {
        wtf(tag, fun, msg, null);
    }

    public static void wtf(String tag, String fun, String msg, Exception exception) {
        // wtf has no level check and logs whenever logging is on.
        if (!isDebug) return;
        if (outputMode == Camera.LogOutputMode.File || outputMode == Camera.LogOutputMode.Both) {
            ConsoleLogger.wtf(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg);
        }
        if (outputMode == Camera.LogOutputMode.Console || outputMode == Camera.LogOutputMode.Both) {
            while (msg.length() > MAX_SIZE) {
                String logContent = msg.substring(0, MAX_SIZE);
                msg = msg.substring(MAX_SIZE);
                Log.wtf(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + logContent, exception);
            }
            Log.wtf(LogUtils.TAG + "[" + tag + "]", "[" + fun + "]-" + msg, exception);
        }
    }

    private static final String HEXES = "0123456789ABCDEF";

    /**
     * Turns each byte into two uppercase hex digits plus a space, stopping after len bytes. For
     * example, {0x1A, (byte) 0xF0} with len 2 gives "1A F0 ", and an empty array gives "".
     */
    public static String getHex(byte[] raw, int len) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        int i = 0;
        for (final byte b : raw) {
            if (i >= len) {
                break;
            }
            // Masking before the shift gives the high nibble 0 to 15 even for negative bytes.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)))
                    .append(" ");
            i++;
        }
        return hex.toString();
    }

    /**
     * Formats the current time as /yyyy-MM-dd/HH:mm:ss/.
     */
    private static String getFileTime() {
        return new SimpleDateFormat("/yyyy-MM-dd/HH:mm:ss/").format(new Date(System.currentTimeMillis()));
    }

    /**
     * True only when the file existed and was deleted.
     */
    private static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * Empties children depth-first before deleting the folder. A child that fails to delete is
     * ignored, and the result comes only from the last dir.delete().
     */
    private static boolean deleteDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String s : children) {
                    File f = new File(dir, s);
                    if (f.isDirectory()) {
                        deleteDirectory(f);
                    } else {
                        deleteFile(f);
                    }
                }
            }
            return dir.delete();
        }
        return false;
    }
}
