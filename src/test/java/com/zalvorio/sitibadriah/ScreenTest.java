/*
 * Drives the two list screens, Audio491400 titled "Songs" and Audio491401 titled "Podcast",
 * through Robolectric with the shared TestApp helpers. Each test opens a screen from its launcher
 * intent, which also pumps the services the screen starts, then checks titles, rows, Up, taps,
 * long presses, a recreate with pending track info, and the time format. setUp must run before a
 * screen opens, because the screens bind the AudioService it registers. tearDown frees the server
 * port for the next test.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private Application app;

    @Before
    public void setUp()
    {
        // Every MediaPlayer source reports a 10000 ms duration and no preparation delay, so a
        // tapped row prepares at once without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        app = RuntimeEnvironment.getApplication();
        bindService();
    }

    @After
    public void tearDown()
    {
        stopServer();
    }

    /** Lays the list out and returns its row views' texts, "|"-separated. */
    private static String rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric does not lay a RecyclerView out by itself. Measuring exactly 480 by 4000
        // pixels and laying it out binds row views, tall enough that these short lists all become
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder text = new StringBuilder();
        // An activated row gets "*" after its title, so the playing row reads "Second Song*|", and
        // every row ends in "|".
        for (int i = 0; i < list.getChildCount(); i++)
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append(list.getChildAt(i).isActivated() ? "*|" : "|");
        return text.toString();
    }

    private static View row(Activity activity, int position)
    {
        // The layout pass is what creates a holder for the position; without a bound view,
        // findViewHolderForAdapterPosition returns null and itemView would throw.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean showsUp(AppCompatActivity activity)
    {
        // True only when the Up arrow is shown; the home screen must not show it and the podcast
        // screen must.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void eachScreenOpensWithItsTitleAndRowsAndOnlyTheOtherShowsUp() throws Exception
    {
        Audio491400 home = open(Audio491400.class).get();
        assertEquals("Songs", home.getSupportActionBar().getTitle());
        assertEquals("First Song|Second Song|Live Radio|Remote Song|", rows(home));
        assertFalse(showsUp(home));

        // The podcast screen requests its feed while opening, so the feed is served first; its one
        // item, "Episode", becomes the first row.
        serve("/feed.xml", exchange -> send(exchange, feed("Feed", "remote.mp3")));
        Audio491401 podcast = open(Audio491401.class).get();
        assertEquals("Podcast", podcast.getSupportActionBar().getTitle());
        assertEquals("Episode|Bonus Song|", rows(podcast));
        assertTrue(showsUp(podcast));

        // Up on the podcast screen is handled, starts the home screen and finishes itself, as the
        // next two asserts check.
        assertTrue(podcast.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio491400.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcast.isFinishing());
    }

    @Test
    public void tappingARowPlaysAndMarksItAndALongPressOffersItsMenu()
    {
        Audio491400 screen = open(Audio491400.class).get();
        row(screen, 1).performClick();
        // The tap starts AudioService with an intent, and pump() hands that intent to the service;
        // afterwards the playlist is on track 1 and that row is activated.
        pump();
        assertEquals(1, service.getPlaylist().getCurrentTrack());
        assertEquals("First Song|Second Song*|Live Radio|Remote Song|", rows(screen));

        assertTrue(row(screen, 0).performLongClick());
        // The long press shows its menu as an AlertDialog, so the latest one recorded is that
        // menu.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++)
            titles.append(items.getItem(i)).append('|');
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|", titles.toString());

        // The menu's selection reaches the screen: Share sends the row's text.
        shadowOf(menu).clickOnItem(items.getCount() - 1);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("First Song"));
    }

    @Test
    public void statusTextAndTrackInfoSurviveARecreate() throws Exception
    {
        ActivityController<Audio491400> controller = open(Audio491400.class);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zalvorio.sitibadriah.broadcast.ERROR")
                .putExtra("com.zalvorio.sitibadriah.extra.ERROR_MESSAGE", "Can't play"));
        // LocalBroadcastManager delivers on the main looper, so the screen sees the error only
        // after idle().
        idle();
        row(controller.get(), 0).performLongClick();
        // Entry 0 is "Track info", which starts a fetch and shows the wait dialog before the
        // activity is torn down.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The new instance shows the saved status text as it is created (onStart then shows the
        // service's state) and fetches the pending track info again once its wait dialog is back
        // (the platform restores managed dialogs; Robolectric's activity shadow does not).
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Each lifecycle step is driven by hand, so the status text can be checked right after
        // create, before start() replaces it.
        controller = Robolectric.buildActivity(Audio491400.class, controller.getIntent()).create(state);
        assertEquals("Can't play", text(controller.get(), R.id.track_title));
        controller.start().restoreInstanceState(state).postCreate(state).resume().visible();
        controller.get().showDialog(3);
        // Blocks until the fetch ends; pump() then runs its posted result, so the info dialog
        // replaces the wait.
        controller.get().currentTask.get();
        pump();
        assertEquals("First Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void timesAndParents()
    {
        // Milliseconds are truncated to whole seconds, so 999 gives "0:00". An hour field appears
        // from 3600000 on, so 36065000 (10 h 1 min 5 s) gives "10:01:05" with padded minutes.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:05", TimeFormatter.format(36065000));

        // The home screen's only parent is itself: no parent, and Up does nothing there.
        Audio491400 home = open(Audio491400.class).get();
        assertFalse(new AndromoActivity.NavigationHelper().isParentReachable(home, "material"));
        // With no reachable parent, Up returns false and starts nothing.
        assertFalse(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
