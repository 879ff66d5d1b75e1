/*
 * Holds one log message with its level and timestamp, and renders it as a single line carrying a
 * one-letter level tag and the time of day.
 */
package com.zenmebex.dcent.wallet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public class LogEntry {
    public String message;
    public Level level;
    public Date date;

    public LogEntry(String message, Level level, Date date) {
        this.message = message;
        this.level = level;
        this.date = date;
    }

    @Override
    public String toString() {
        // Any level other than INFO, such as WARNING, is tagged E; INFO at 14:03:07.250 with "ok"
        // gives "[I] 14:03:07.250: ok".
        return "["
                + (level.equals(Level.INFO) ? "I" : "E")
                + "] "
                + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date) + ": " + message;
    }
}
