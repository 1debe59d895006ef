/*
 * Looks up values of the given context's current theme, with a fallback when the theme gives none.
 */
package com.zalvorio.sitibadriah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute look-ups.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * @return The resource id the theme attribute refers to, or 0 when the theme lacks it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true makes an attribute that points to another resolve through to the final
        // value.
        return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getForegroundColor(Context context)
    {
        // White when the theme gives no primary text color.
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryForegroundColor(Context context, int fallback)
    {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr)
    {
        // Transparent (0) is the fallback, so a missing attribute yields a fully see-through
        // color.
        return getColor(context, attr, Color.TRANSPARENT);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            // Index 0 is the single attribute requested above.
            return a.getColor(0, fallback);
        }
        finally
        {
            // Recycled in finally so the TypedArray is returned even if getColor throws.
            a.recycle();
        }
    }
}
