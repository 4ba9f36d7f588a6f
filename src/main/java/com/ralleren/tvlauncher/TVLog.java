/*
 * Wraps android.util.Log with a level filter, an optional append to a log file and a short
 * in-memory history of errors. Each of i, w and e writes to logcat when logLevel passes its
 * threshold and to the file when logToFile exceeds its level; e also queues an entry on a new
 * thread, where a repeat of the latest tag and text is folded into it. getHistory prunes aged
 * entries and returns copies, with every history access locked on errorHistory.
 */
package com.ralleren.tvlauncher;

import android.util.Log;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TVLog {

    /**
     * One history record; equality compares only tag and error text, so date and count play no
     * part in it.
     */
    public static class TVErrorEntry {
        public String error = "";
        public String tag = "";
        // time of the first occurrence and of the latest repeat
        public Date date = null;
        public Date last = null;
        public int count = 1;

        /**
         * Used by getHistory so callers get snapshots rather than live entries whose count the
         * logging thread may still raise.
         */
        public TVErrorEntry(TVErrorEntry o) {
            date = o.date;
            last = o.last;
            tag = o.tag;
            error = o.error;
            count = o.count;
        }

        /**
         * count starts at 1 and date at creation; last stays null until the first repeat.
         */
        public TVErrorEntry(String tag, String _error) {
            date = new Date();
            this.tag = tag;
            this.error = _error;
        }

        public boolean equals(Object o) {
            boolean ret = false;
            if (o instanceof TVErrorEntry) {
                if (((TVErrorEntry) o).error.equals(this.error) && ((TVErrorEntry) o).tag.equals(this.tag)) {
                    ret = true;
                }
            }
            return ret;
        }
    }

    /**
     * Maximum number of entries kept; the oldest is dropped when an append goes past it.
     */
    private static int historySize = 5; // history size in entries
    private static int logToFile = 0; // 0: disable, 1:log error messages, 2:log warnings, 3:log info
    private static int logLevel = 3; // 0:none, 1:Errors, 2:Errors and Warnings, 3:Info
    // exclude list, these tags will not be shown if logLevel is set to print INFO
    public static final String[] excludedTags = {
            "TVString", "TVStringParser", "TVXmlReader"
    };

    public static ArrayList<TVErrorEntry> errorHistory = new ArrayList<TVErrorEntry>();

    public static void setLogToFile(int level) {
        logToFile = level;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setHistorySize(int size) { historySize = size; }

    /**
     * Exact, case-sensitive match; only info messages are filtered, so warnings and errors from
     * these tags still print.
     */
    static private boolean isTagIgnored(String tag) {
        for (int i = 0; i < excludedTags.length; i++) {
            if (tag.equals(excludedTags[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reaches logcat only at logLevel 3 or above for tags not excluded; the file still gets it
     * whenever logToFile is 3 or more, whatever the tag.
     */
    public static void i(String tag, String log) {
        if ((logLevel > 2) && (!isTagIgnored(tag))) {
            Log.i(tag, log);
        }
        log2File(2, tag, log);
    }

    public static void w(String tag, String log) {
        if (logLevel > 1) {
            Log.w(tag, log);
        }
        log2File(1, tag, log);
    }

    public static void e(String tag, String log) {
        if (logLevel > 0) {
            Log.e(tag, log);
        }
        log2File(0, tag, log);

        addToHistory(new TVErrorEntry(tag, log));
    }

    public static void resetHistory() {
        synchronized (errorHistory) {
            errorHistory.clear();
        }
    }

    public static ArrayList<TVErrorEntry> getHistory() {
        Date now = new Date();
        ArrayList<TVErrorEntry> history = new ArrayList<TVErrorEntry>();

        synchronized (errorHistory) {
            // Entries are pruned by the time of their first occurrence, not their latest repeat.
            // Example: ages 12, 7 and 2 minutes drop the first two and keep the 2-minute one; ages
            // 8 and 6 drop only the 8-minute one, and the 6-minute one then stays until it turns
            // 10 minutes.
            while ((errorHistory.size() > 1) && ((now.getTime() - errorHistory.get(0).date.getTime()) >= 300000)) {
                errorHistory.remove(0);
            }

            // delete the only remaining error once it is 10 minutes old
            while ((errorHistory.size() == 1) && ((now.getTime() - errorHistory.get(0).date.getTime()) >= 600000)) {
                errorHistory.remove(0);
            }

            for (int i = 0; i < errorHistory.size(); i++) {
                TVLog.TVErrorEntry e = errorHistory.get(i);
                history.add(new TVLog.TVErrorEntry(e));
            }
        }
        return history;
    }

    /**
     * Runs on a new thread so e() returns without waiting for the lock; errors logged in quick
     * succession may reach the list in either order.
     */
    private static void addToHistory(final TVErrorEntry e) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (errorHistory) {
                    if (errorHistory.size() > 0) {
                        TVErrorEntry last = errorHistory.get(errorHistory.size() - 1);

                        // check if error e is the same as the last error reported
                        if (last.equals(e) == true) {
                            // same error, increase count
                            last.count++;
                            last.last = new Date();
                            // Only the most recent entry is merged, so A, B, A gives three
                            // entries.
                            return;
                        }
                    }

                    errorHistory.add(e);
                    // With historySize 5, the sixth distinct error evicts the first.
                    if (errorHistory.size() > historySize) {
                        errorHistory.remove(0);
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the file in append mode and closes it on each call through try-with-resources. i
     * passes 2, w 1 and e 0, so logToFile 1 writes only errors and 3 writes everything. The time
     * is written unpadded, so 9:05:03 appears as 9:5:3; only errors get the " - ERROR" marker, the
     * tag is not written, and any exception, such as a missing directory, is discarded.
     */
    private static void log2File(int level, String tag, String log) {
        if (logToFile > level) {
            try (FileWriter logFile = new FileWriter(TVUtils.getStorageDirectory() + "/tvslide/tvslide.log", true)) {
                GregorianCalendar dt = new GregorianCalendar();

                int hours = dt.get(Calendar.HOUR_OF_DAY);
                int minutes = dt.get(Calendar.MINUTE);
                int seconds = dt.get(Calendar.SECOND);
                logFile.write(Integer.toString(hours) + ":" + Integer.toString(minutes) + ":" + Integer.toString(seconds));
                if (level == 0) {
                    logFile.write(" - ERROR");
                }
                logFile.write(" - " + log + "\n");
                logFile.flush();
            } catch (Exception e) {
                // nothing
            }
        }
    }

}
