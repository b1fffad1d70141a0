package com.cg.brevir.grinder;

import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the latest lines of the updater's log in memory for the state page; the oldest line is
 * dropped once MAX_LINES are held.
 */
public class DumpLogger {
    private static final int MAX_LINES = 1000;

    private final Deque<String> lines = new ArrayDeque<>();

    public void info(String text) {
        add("INFO", text);
    }

    public void error(String text) {
        add("ERROR", text);
    }

    private synchronized void add(String level, String text) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(String.format("%s %s %s", DateTimeSupport.localDateTimeToDateTimeString(LocalDateTime.now()), level, text));
    }

    public synchronized void dump(PrintWriter writer) {
        for (String line : lines) {
            writer.println(line);
        }
    }
}
