/*
 * Base activity that fixes the order of screen setup. The subclass content is set first, then its
 * toolbar becomes the action bar, and after creation the toolbar colour is handed back through
 * onToolbarSwatchReady. Up navigation relies on NavigationHelper, which picks the parent screen
 * from getParentClassNamesArray and restarts it, clearing the screens above it. Subclasses answer
 * the abstract hooks that steer each of these steps.
 */
package com.zalvorio.sitibadriah;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content comes from the setContentView() hook, the toolbar of the
 * content becomes the action bar, and Up leads to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Holds the toolbar only when it is enabled and found; onPostCreate skips the colour step
     * while this is null.
     */
    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatch, int color);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar is looked up in the content this call
        // sets.
        setContentView();

        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // The action bar comes from the toolbar or from the theme; with neither it is null and no
        // Up arrow is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's own onCreate has set up its views by now, so the toolbar colour can be
        // handed to them.
        if (toolbar != null)
            onToolbarSwatchReady(toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor()
                    : ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);

        // Runs once the content has been laid out and shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run()
            {
                // A screen that closes before the post runs gets no onDelayedAdLoad call.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /**
     * Empty here; a screen can override it for work that should wait until the content is on
     * screen.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
        // Both the window title and the action bar title are set; without an action bar only the
        // window title changes.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleRes);
    }

    /**
     * Ends the screen's options menu. The screens pass false: no common items are added.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String parent;

        // Only Up with a known parent is handled here; other items, and Up without a parent, get
        // the default handling.
        if (item.getItemId() == android.R.id.home && (parent = NavigationHelper.getParentClassName(this)) != null)
        {
            // With FLAG_ACTIVITY_CLEAR_TOP, the screens above a parent already in the task are
            // cleared, so Up does not pile a new copy on the stack.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing this screen as well keeps Back from returning to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen among the class names of getParentClassNamesArray().
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(Activity activity, String style)
        {
            // Up is offered only for the material style, and only when a parent name is found.
            return "material".equals(style) && getParentClassName(activity) != null;
        }

        /**
         * @return The full name of the first listed class other than the activity's own, or null.
         */
        static String getParentClassName(Activity activity)
        {
            if (activity instanceof AndromoActivity)
            {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                // The package of this base class, added in front of names that have no dot.
                String pkg = AndromoActivity.class.getPackage().getName();

                if (names != null)
                    for (String name : names)
                    {
                        if (name == null || name.length() == 0)
                            continue;
                        // A bare class name belongs to the app's package.
                        if (name.indexOf('.') < 0)
                            name = pkg + "." + name;
                        // Example: the names {"Main", "com.x.Other"} in the activity
                        // com.zalvorio.sitibadriah.Main turn the first into
                        // com.zalvorio.sitibadriah.Main. That is skipped as the activity itself,
                        // so com.x.Other is returned.
                        if (!name.equals(activity.getClass().getName()))
                            return name;
                    }
            }
            // Null also for activities that are not an AndromoActivity, and for a null array or
            // one holding only empty names.
            return null;
        }
    }
}
