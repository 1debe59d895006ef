/*
 * Starts each launcher screen declared in the manifest and prints its toolbar title and rows.
 * start() finds the launcher activities, builds each through setup() and hands it to waitForRows.
 * waitForRows keeps running the playlist managers the screen starts and idling until rows appear
 * and neither manager reports loading. serveFeed must run first, because the podcast screen
 * requests the feed during setup and binds the service registered there.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start command (see README): starts every launcher screen of the manifest in
 * Robolectric from its launcher intent and prints its toolbar title and the rows of its list.
 * The podcast feed of the expandable playlist is served on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /**
     * Two episodes whose enclosure URLs point at the host and port that serve() listens on.
     */
    static final String FEED = "<rss><channel><title>Placeholder Podcast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:18080/episode1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:18080/episode2.mp3\"/></item></channel></rss>";

    @Before
    public void serveFeed() throws Exception
    {
        serve("/feed.xml", exchange -> send(exchange, FEED));
        // Binding starts the playback service, as Android would.
        bindService();
    }

    @After
    public void stopServer()
    {
        TestApp.stopServer();
    }

    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly two launcher activities must be declared, or the test fails before building any.
        assertEquals(2, launchers.size());
        for (ResolveInfo info : launchers)
        {
            Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
            // setup() runs create through visible, so the toolbar exists and the screen's services
            // are already started when polling begins.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            List<String> rows = waitForRows(app, activity);
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (String row : rows)
                System.out.println("    " + row);
            // The activity name is the failure message, so an empty list names the screen that
            // stayed empty.
            assertTrue(info.activityInfo.name, !rows.isEmpty());
        }
    }

    /** Runs the playlist managers the screen starts and idles the main looper until its list is filled. */
    static List<String> waitForRows(Application app, Activity activity) throws Exception
    {
        List<String> rows = new ArrayList<>();
        // Polls every 20 ms for at most 10 seconds. On timeout, the last pass's rows are returned,
        // possibly empty.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            boolean started = false;
            // Drains every started service intent. Only "_PlaylistManager" classes are built and
            // given one start command; the other intents are dropped.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if (next.getComponent().getClassName().endsWith("_PlaylistManager"))
                {
                    Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                            .create().startCommand(0, 1);
                    started = true;
                }
            idle();
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            rows.clear();
            for (int i = 0; i < recycler.getChildCount(); i++)
                rows.add(texts(recycler.getChildAt(i), new StringBuilder()).toString());
            // A pass that started a manager always goes round again, so the work that manager
            // posted gets another idle before the rows are taken.
            if (!started && !rows.isEmpty() && !Audio491400_PlaylistManager.isLoading(activity)
                    && !Audio491401_PlaylistManager.isLoading(activity))
                break;
        }
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder out)
    {
        // Collects visible, non-empty TextViews depth first and joins them with " | ", so two
        // views reading A and B give "A | B".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
