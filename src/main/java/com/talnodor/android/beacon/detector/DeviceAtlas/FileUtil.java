/*
 * Reads small text files such as /proc and /sys entries as trimmed lines, logging read errors
 * instead of throwing them and returning whatever lines were read.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FileUtil {

    private static final String TAG = FileUtil.class.getName();

    public static String loadFirstLine(String filePath) {
        List<String> l = loadLines(filePath, true);
        // Null when the file is empty or could not be opened.
        return l != null && !l.isEmpty() ? l.get(0) : null;
    }

    public static List<String> loadLines(String filePath) {
        return loadLines(filePath, false);
    }

    /**
     * Each line gets a trailing newline, so an unreadable file yields an empty string rather than
     * null.
     */
    public static String loadAsString(String filePath) {
        List<String> lines = loadLines(filePath);
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            sb.append(s).append("\n");
        }
        return sb.toString();
    }

    /**
     * The returned list is never null; after an IOException part way through it holds the lines
     * read so far. The reader is closed in finally and close failures are ignored.
     */
    private static List<String> loadLines(String filePath, boolean onlyFirstLine) {
        List<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(new File(filePath)));
            for (String line; (line = br.readLine()) != null; ) {
                lines.add(line.trim());
                if (onlyFirstLine) break;
            }
        } catch (IOException e) {
            Log.d(TAG, "Could not read file: " + filePath);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) { }
        }
        return lines;
    }
}
