/*
 * Reads colours and styles from a context's theme.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
    /** The style that the theme attribute names, or 0. */
    static int getThemeStyle(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int style)
    {
        return new ContextThemeWrapper(context, style);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return fallback;
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }

    static int getPrimaryColor(Context context)
    {
        return getColor(context, R.attr.colorPrimary, -1);
    }

    /** The text colour that reads on the theme's primary colour. */
    static int getSecondaryColor(Context context, int primaryColor)
    {
        return getColor(context, android.R.attr.textColorPrimary, primaryColor);
    }
}
