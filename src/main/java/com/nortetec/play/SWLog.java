/*
 * Sends each message to Android's log. When SWRuntime gives a log file path, it also appends the
 * message to that file as one line of milliseconds, level, tag and message.
 */
package com.nortetec.play;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import elvetia.gamebox.StreamCloser;

public class SWLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeToFile("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeToFile("E", tag, msg);
    }

    /**
     * Appends the line to the log file SWRuntime was given, when it was told to write one.
     */
    private static synchronized void writeToFile(String level, String tag, String msg) {
        // The method is synchronized, so lines from several threads never interleave. The file is
        // opened and closed for every line, so nothing stays open between calls.
        String path = SWRuntime.getInstance().getLogFile();
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        // A bare file name has no parent, hence the null check; if mkdirs fails, only the
        // IOException logged below shows it.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("SWLog", "can't write " + path + ": " + e);
        } finally {
            StreamCloser.closeQuietly(writer);
        }
    }
}
