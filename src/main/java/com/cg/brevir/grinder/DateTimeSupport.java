/*
 * Formats and parses date-times with one shared pattern, so text written by one method reads back
 * with the other.
 */
package com.cg.brevir.grinder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Converts the date-times stored as text in brevir.manifest, e.g. "2022-03-31 14:05:00".
 */
public class DateTimeSupport {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String localDateTimeToDateTimeString(LocalDateTime dateTime) {
        return dateTime.format(FORMATTER);
    }

    public static LocalDateTime dateTimeStringToLocalDateTime(String value) {
        // Throws DateTimeParseException when the text does not fit the pattern, e.g. "2022-03-31
        // 14:05" without seconds.
        return LocalDateTime.parse(value, FORMATTER);
    }
}
