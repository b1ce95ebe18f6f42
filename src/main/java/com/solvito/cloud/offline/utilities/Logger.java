/*
 * Sends each message to logcat and also appends it as one timestamped line to a daily text file
 * under FileRepo.PATH_LOGS. The e and v methods choose the level letter, and the Throwable variant
 * adds the stack trace text to the file line.
 */
package com.solvito.cloud.offline.utilities;

import android.content.Context;
import android.util.Log;

import com.solvito.cloud.offline.repos.FileRepo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends the same line to a daily file in FileRepo.PATH_LOGS. The file is
 * skipped while that folder is unset or missing.
 */
public class Logger {

    public static void e(Context context, String tag, String msg) {
        Log.e(tag, msg);
        writeToFile("E", tag, msg);
    }

    public static void e(Context context, String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        writeToFile("E", tag, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void v(Context context, String tag, String msg) {
        Log.v(tag, msg);
        writeToFile("V", tag, msg);
    }

    private static void writeToFile(String level, String tag, String msg) {
        // The folder is checked on every call, so messages logged before it is set or created go
        // to logcat only.
        if (FileRepo.PATH_LOGS == null || !new File(FileRepo.PATH_LOGS).isDirectory()) {
            return;
        }
        Date now = new Date();
        // There is one file per day in the device's default time zone, so lines written after
        // midnight start a new file.
        String fileName = "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt";
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // The writer opens in append mode, which keeps earlier lines, and try-with-resources
        // closes it after each line.
        try (FileWriter writer = new FileWriter(new File(FileRepo.PATH_LOGS, fileName), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write is reported to logcat only and is not thrown to the caller.
            Log.e("Logger", e.toString());
        }
    }
}
