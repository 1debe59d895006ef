package com.zalvorio.sitibadriah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it loads no ad and leaves the ad area
 * empty.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void onActivityRestart()
    {
    }
}
