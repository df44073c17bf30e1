/*
 * Opens a debug log file in the app's external files directory, but only while fileLogEnabled is
 * set; otherwise it returns null.
 */
package com.tutk.utils;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DebugFileUtils {
    public static boolean fileLogEnabled = false;
    public static boolean debugEnabled = false;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_HH_mm_ss");

    public static FileOutputStream createLogFile(String name) {
        if (!fileLogEnabled) {
            return null;
        } else {
            try {
                Date now = new Date(System.currentTimeMillis());
                // The prefix is month_day_hour_minute_second, with no year and one-second
                // resolution. Any exception is printed and gives null, so callers must check the
                // stream before writing.
                return new FileOutputStream(IOTCameraProvider.appContext.getExternalFilesDir(null) + "/" + dateFormat.format(now) + "_" + name);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
