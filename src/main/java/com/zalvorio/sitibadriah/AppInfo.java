/*
 * Static helpers that give the theme's primary colour and the label in the application info.
 */
package com.zalvorio.sitibadriah;

import android.content.Context;

/**
 * The app's name and default colour.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getDefaultColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @param color The app's default colour; the name is plain text, so it is not used.
     */
    public static String getAppName(Context context, int color)
    {
        // loadLabel falls back to the package name when the application has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
