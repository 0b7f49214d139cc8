/*
 * Formats a date as yyyy-MM-dd HH:mm:ss, with a new formatter per call.
 */
package com.wellaria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String formatTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
