/*
 * Formats the Calendar's instant with the device's short date pattern and its time pattern, joined
 * by a single space.
 */
package app.config;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Date and time in the device's formats.
 */
public class TimeFormatter {

    public static String format(Context ctx, Calendar time) {
        return DateFormat.getDateFormat(ctx).format(time.getTime()) + " " + DateFormat.getTimeFormat(ctx).format(time.getTime());
    }
}
