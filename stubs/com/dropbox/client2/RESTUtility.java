/*
 * Stand-in for the Dropbox Core SDK's RESTUtility (not served by any registry): only parseDate,
 * which reads the dates the local-folder DropboxAPI stand-in writes into its entries
 * (RFC 1123, e.g. "Tue, 3 Jun 2014 11:05:30 GMT").
 */
package com.dropbox.client2;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class RESTUtility {

    /** Formats a time in ms, to the second, the way parseDate reads it back. */
    static String formatDate(long time) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC));
    }

    /** Returns null for null or an unreadable string. */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return Date.from(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
