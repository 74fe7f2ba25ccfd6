/*
 * Formats durations, percentages and byte sizes as display strings. The byte formatters take unit
 * names from the bytesizes string-array resource when it exists and has at least five entries, and
 * otherwise from BYTE_UNIT_NAMES. They then pick the largest unit that fits the maximum and pass
 * the scaled numbers to a caller-supplied format string.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.res.Resources;

public final class TimeFormatter
{
    /**
     * Unit divisors are ordered largest first and index-aligned with BYTE_UNIT_NAMES and the
     * bytesizes resource. The scan stops at the first unit not larger than the value.
     */
    static final long[] BYTE_UNITS = { 1024L * 1024L * 1024L * 1024L , 1024L * 1024L * 1024L , 1024L * 1024L , 1024L , 1L };
    static final String[] BYTE_UNIT_NAMES = {"TB", "GB", "MB", "KB", "bytes" };

    public static int toIntExact(long value)
    {
        // Throws instead of letting the cast silently wrap; 2^31 would otherwise become
        // Integer.MIN_VALUE.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    public static String formatDuration( int seconds )
    {
        // One hour or more uses h:mm:ss, so 3725 gives 1:02:05. Under an hour uses m:ss, so 125
        // gives 2:05. Zero and negative values give 0:00.
        if ( seconds >= 60 * 60 )
        {
            int hours = seconds / (60 * 60);
            return String.format( "%d:%02d:%02d" ,
                    hours,
                    (seconds % ( 60 * 60 )) / 60,
                    (seconds % 60) );
        }
        else
        {
            if ( seconds > 0 )
            {
                return String.format( "%d:%02d" ,
                        seconds / 60,
                        seconds % 60);
            }
            else
            {
                return "0:00";
            }
        }
    }

    public static String formatPercent( int dividend , int divisor )
    {
        // %.0f rounds to a whole percent, so 1 of 3 gives 33%.
        return String.format( "%.0f%%" , (((double)dividend) / ((double)divisor))* 100.0  );
    }


    public static String formatBytesProgress( Context applicationContext, long progress , long max, String format)
    {
        String[] units = BYTE_UNIT_NAMES;
        if ( applicationContext != null )
        {
            Resources resources = applicationContext.getResources();
            if (resources != null)
            {
                try
                {
                    units = resources.getStringArray(R.array.bytesizes);
                    if ( units == null || units.length < BYTE_UNITS.length )
                    {
                        units = BYTE_UNIT_NAMES;
                    }
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }


        String result = "0 of <unknown> bytes";
        double actualProgress;
        // Guarantees that units has an entry for every index the loop can reach.
        if ( units == null || units.length < BYTE_UNITS.length )
        {
            units = BYTE_UNIT_NAMES;
        }

        {
            double fileSize = max;
            double byteSize;
            int unitLen = BYTE_UNITS.length;
            for( int unit=0; unit < unitLen; ++unit )
            {
                // With max 5242880, TB and GB give ratios below 1 and MB gives 5.0, so the format
                // receives progress/1048576, 5.0 and the MB name. A max of zero or less matches no
                // unit and keeps the default text.
                if ( (( fileSize / BYTE_UNITS[ unit ] ) >= 1.0 ) )
                {
                    actualProgress = progress;
                    byteSize = BYTE_UNITS[unit];
                    // The format string must accept two floating-point
                    // values and a unit name, in that order.
                    result = String.format( format,
                            actualProgress / byteSize,
                            fileSize / byteSize,
                            units[ unit ]);
                    break;
                }
            }
        }
        return  result;
    }

    public static String formatBytes( Context applicationContext, long max, String format)
    {
        String[] units = BYTE_UNIT_NAMES;
        if ( applicationContext != null )
        {
            Resources resources = applicationContext.getResources();
            if ( resources != null )
            {
                try
                {
                    units = resources.getStringArray( R.array.bytesizes );
                    if ( units == null || units.length < BYTE_UNITS.length )
                    {
                        units = BYTE_UNIT_NAMES;
                    }
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }
        String result = "<unknown> bytes";
        if ( units == null || units.length < BYTE_UNITS.length )
        {
            units = BYTE_UNIT_NAMES;
        }

        {
            double fileSize = max;
            double byteSize;
            int unitLen = BYTE_UNITS.length;
            for (int unit = 0; unit < unitLen; ++unit) {
                if ((fileSize / BYTE_UNITS[unit]) >= 1.0) {
                    byteSize = BYTE_UNITS[unit];
                    // Same scan as formatBytesProgress, but the format string gets only the scaled
                    // size and the unit name.
                    result = String.format(format,
                            fileSize / byteSize,
                            units[unit]);
                    break;
                }
            }
        }
        return  result;
    }

    public static String formatMillis( int millis )
    {
        // Integer division truncates, so 1999 ms shows as 0:01.
        return formatDuration(millis / 1000);
    }
}
