/*
 * The one date format that the feed provider stores and the screens compare: UTC
 * "yyyy-MM-dd HH:mm:ss", which sorts as text in time order.
 */
package com.mivorio.dev137436.app374479;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class FeedDateUtils
{
    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date)
    {
        return format().format(date);
    }

    public static String now()
    {
        return format(new Date());
    }

    /** Returns null when the text is not in the format. */
    public static Date parseDate(String text)
    {
        try
        {
            return text == null ? null : format().parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /** "5 minutes ago", "Yesterday" and so on. */
    public static String formatRelative(Date date, Date now)
    {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
