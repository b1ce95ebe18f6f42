package com.solvito.cloud.offline.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between Date and the text stored in the database, "dd/MM/yyyy HH:mm:ss" (the report
 * queries reorder CreatedOn text of that form to compare it in date order).
 */
public class DateTimeHelper {

    private static final String STORED_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * Returns null for null and for text not in the stored form (such as "null" or the
     * Date.toString() text that insertProject stores).
     */
    public static Date getDateTime(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(date);
    }
}
