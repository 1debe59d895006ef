/*
 * Tests the two playlist managers, intent services for Audio491400 and Audio491401, together with
 * the Playlist model. setUp clears both managers' static current playlists, binds the service,
 * serves an RSS feed and counts its requests, and records every manager broadcast in order. A test
 * can change the feed's episodes. Manager intents are handled synchronously: a manager is built,
 * onHandleIntent is called directly, and then idle runs. Tests cover load, save, expand, cancel
 * and error statuses for both managers alike, plus Playlist's repeat, shuffle, identity and
 * equality rules.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Shared prefix of both managers' extra keys; STATUS, FILENAME and the resource-id keys are
     * appended to it.
     */
    private static final String EXTRA = "com.zalvorio.sitibadriah.PlaylistManager.extra.";

    private Application app;
    /**
     * Incremented on the server's handler thread and read by the test, hence atomic.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads what a test assigns. The third item has no
     * enclosure and must not appear as a row.
     */
    private volatile String episodes = episode("Episode 1") + episode("Episode 2") + "<item><title>No audio</title></item>";
    /**
     * Every manager broadcast in the order it arrived; last() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private static String episode(String title)
    {
        // The enclosure's file name is the title with spaces replaced by underscores.
        return "<item><title>" + title + "</title><enclosure url=\"http://localhost:18080/" + title.replace(' ', '_') + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The current playlists are static, so both are cleared before each test.
        Audio491400_PlaylistManager.setCurrentPlaylist(null);
        Audio491401_PlaylistManager.setCurrentPlaylist(null);
        bindService();
        serve("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            send(exchange, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>The Show</title>" + episodes + "</channel></rss>");
        });
        IntentFilter filter = new IntentFilter();
        // Subscribes to all five broadcast kinds of both managers. CATEGORY_DEFAULT is added
        // because a filter must list every category an intent carries before the intent can match.
        for (String prefix : new String[] { Audio491400_PlaylistManager.getActionPrefix(), Audio491401_PlaylistManager.getActionPrefix() })
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        stopServer();
    }

    private <T extends IntentService> T handle(Class<T> managerClass, Intent intent)
    {
        // A fresh manager is built for each intent, so no instance state carries over between
        // handle calls.
        return run(Robolectric.buildIntentService(managerClass, intent).create().get(), intent);
    }

    private static <T extends IntentService> T run(T manager, Intent intent)
    {
        // Calls onHandleIntent directly on the test thread; any manager other than these two would
        // fail the cast in the else branch.
        if (manager instanceof Audio491400_PlaylistManager)
            ((Audio491400_PlaylistManager) manager).onHandleIntent(intent);
        else
            ((Audio491401_PlaylistManager) manager).onHandleIntent(intent);
        // Idling afterwards delivers the queued local broadcasts before the caller inspects them.
        idle();
        return manager;
    }

    private static String rows(Activity activity)
    {
        View list = activity.findViewById(R.id.recycler);
        // An exact 4000-pixel spec in both directions gives the list room to lay out every row, so
        // the collected text covers all tracks.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        StringBuilder text = new StringBuilder();
        collect(list, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text)
    {
        // Depth first, with '|' after each text; the separator lets a test tell a label reading
        // exactly "Podcast" apart from longer text that contains it.
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** The action and status of the last broadcast of the managers. */
    private String last()
    {
        // Throws if nothing has been broadcast yet. A missing status extra appears as the word
        // null, because string concatenation renders null that way.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        return intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void opensByExpandingTheFeedThenLoadsTheSavedFileAndExpandsAStaleOne() throws Exception
    {
        // First open: nothing is saved yet, so the list comes from one feed request plus the
        // bundled track.
        ActivityController<Audio491401> first = open(Audio491401.class);
        String shown = rows(first.get());
        assertTrue(shown, shown.contains("Episode 1") && shown.contains("Episode 2") && shown.contains("Bonus Song"));
        assertFalse(shown, shown.contains("No audio") || shown.contains("Podcast|"));
        // By the time the screen shows, the expanded playlist has already been saved.
        assertEquals(PlaylistStatus.SAVED, Audio491401_PlaylistManager.readStatus(app));
        assertEquals(1, feedRequests.get());
        first.pause().stop().destroy();
        pump();

        // A second open loads the saved file and makes no new feed request.
        ActivityController<Audio491401> second = open(Audio491401.class);
        assertEquals(1, feedRequests.get());
        assertTrue(rows(second.get()).contains("Episode 2"));
        second.pause().stop().destroy();
        pump();

        // Backdating the saved timestamp by two days makes the file count as stale, so the next
        // open fetches the feed again.
        File file = new File(app.getFilesDir(), "Audio491401_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        open(Audio491401.class);
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void refreshShowsTheSpinnerAndReplacesTheList()
    {
        Audio491401 activity = open(Audio491401.class).get();
        // Only a new episode is served now, so the refresh must replace the list rather than add
        // to it.
        episodes = episode("Episode 3");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view; pumping lets the
        // refresh finish and the view collapse.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        String shown = rows(activity);
        assertTrue(shown, shown.contains("Episode 3") && !shown.contains("Episode 1"));
    }

    private Playlist fixed(String id)
    {
        // The id is what isSameAs compares, so tests pick it to make two playlists the same or
        // different.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.uri = "Audio491400/playlist";
        builder.id = id;
        return builder.addTracks(app, R.array.Audio491400_track_files, R.array.Audio491400_track_titles,
                R.array.Audio491400_track_descriptions, R.array.Audio491400_track_types).build();
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist()
    {
        Playlist playlist = fixed("Audio491400");
        playlist.setCurrentTrack(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle runs after the mode is set, so the saved playlist has a shuffled order that the
        // load must reproduce.
        playlist.shuffle();
        Audio491400_PlaylistManager.setCurrentPlaylist(playlist);
        String prefix = Audio491400_PlaylistManager.getActionPrefix();
        // SAVE writes the static current playlist to the named file.
        handle(Audio491400_PlaylistManager.class, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "round.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());

        // Cleared first, so the playlist checked below can only have come from the file.
        Audio491400_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio491400_PlaylistManager.class, Audio491400_PlaylistManager.createLoadIntent(app, "round.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
        Playlist loaded = Audio491400_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must be a distinct object that matches in content and in shuffle
        // order, with its modes and folder kept.
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Audio491400", loaded.folder);
        // Track 2 of this list is the live stream, and its uri comes back as saved.
        assertEquals("http://localhost:18080/stream", loaded.getCurrentItem().uri);
    }

    /**
     * Both managers run the same scenarios; creating the raw array needs an unchecked conversion.
     */
    private static final Class<? extends IntentService>[] MANAGERS = new Class[] { Audio491400_PlaylistManager.class, Audio491401_PlaylistManager.class };

    private static String prefix(Class<? extends IntentService> managerClass)
    {
        return managerClass == Audio491400_PlaylistManager.class
                ? Audio491400_PlaylistManager.getActionPrefix() : Audio491401_PlaylistManager.getActionPrefix();
    }

    /** An EXPAND of the current playlist with Audio491401's feed and asset track. */
    private static Intent expand(String prefix)
    {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio491401_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio491401_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio491401_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio491401_track_types);
    }

    @Test
    public void anExpansionReachesTheServiceThatWaitsForItsPlaylist()
    {
        // Players report a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (Class<? extends IntentService> managerClass : MANAGERS)
        {
            // Both managers hold a playlist whose id is the manager under test, so whichever
            // manager handles EXPAND extends the playlist that the play names.
            Audio491400_PlaylistManager.setCurrentPlaylist(fixed(managerClass.getName()));
            Audio491401_PlaylistManager.setCurrentPlaylist(fixed(managerClass.getName()));
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.zalvorio.sitibadriah.extra.TRACK_INDEX", 0)
                    .putExtra("com.zalvorio.sitibadriah.extra.PLAYLIST_ID", managerClass.getName()), 0, 1);
            handle(managerClass, expand(prefix(managerClass)));
            // After expansion the feed's first episode sits at index 0, so the track the service
            // plays becomes "Episode 1".
            assertEquals("Episode 1", service.getNowPlayingText());
        }
    }

    @Test
    public void cancelAndErrorsBroadcastTheirStatuses() throws Exception
    {
        for (Class<? extends IntentService> managerClass : MANAGERS)
        {
            String prefix = prefix(managerClass);
            Intent expand = expand(prefix);
            Audio491400_PlaylistManager.setCurrentPlaylist(fixed("x"));
            Audio491401_PlaylistManager.setCurrentPlaylist(fixed("x"));

            // A LOAD with no filename reports ERROR_LOADING on the ERROR action, not a missing
            // file.
            handle(managerClass, new Intent(prefix + "action.LOAD"));
            assertEquals(prefix + "broadcast.ERROR ERROR_LOADING", last());
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "absent.json");
            IntentService manager = handle(managerClass, load);
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
            // A lone brace is invalid JSON, so parsing fails; this is reported as NOT_LOADED with
            // status ERROR_LOADING rather than as NOT_FOUND.
            Files.write(app.getFileStreamPath("corrupt.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
            handle(managerClass, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "corrupt.json"));
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());

            // CANCEL is delivered through onStartCommand rather than onHandleIntent; after it, the
            // same manager reports a cancelled status for both expand and load.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            int sent = broadcasts.size();
            run(manager, expand);
            // Only the status is checked here, taken from the first broadcast after the cancel.
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(sent).getStringExtra(EXTRA + "STATUS"));
            run(manager, load);
            assertEquals(prefix + "broadcast.ERROR CANCELLED_LOADING", last());

            // Stopping the server makes the feed unreachable, so a fresh manager's expand fails
            // with ERROR_EXPANDING.
            tearDown();
            handle(managerClass, expand);
            assertEquals(prefix + "broadcast.ERROR ERROR_EXPANDING", last());
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds()
    {
        Playlist playlist = fixed("a");
        int last = playlist.size() - 1;
        int[][] expected = { // mode: next(COMPLETED) from last, next(MANUAL) from last, previous() from 0
                { -1, -1, -1 }, { last, 0, last }, { 0, 0, last } };
        // Rows follow RepeatMode declaration order. The first mode stops at both ends with -1.
        // ONE_TRACK repeats the last track on completion, but a manual next wraps to 0. ALL_TRACKS
        // wraps forward to 0 and backward to the last track.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
        {
            playlist.repeatMode = mode;
            playlist.setCurrentTrack(last);
            assertEquals(mode.name(), expected[mode.ordinal()][0], playlist.next(Playlist.AdvanceReason.COMPLETED));
            playlist.setCurrentTrack(last);
            assertEquals(mode.name(), expected[mode.ordinal()][1], playlist.next(Playlist.AdvanceReason.MANUAL));
            playlist.setCurrentTrack(0);
            assertEquals(mode.name(), expected[mode.ordinal()][2], playlist.previous());
            playlist.setCurrentTrack(1);
            // From track 1, a completion stays on 1 under ONE_TRACK and moves to 2 otherwise.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        }
        // The last mode leaves the current track at 2, so previous returns 1.
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnce()
    {
        Playlist playlist = fixed("a");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        // The loop relies on the default repeat mode returning -1 after the last shuffled track,
        // which ends the pass.
        for (int track = playlist.next(Playlist.AdvanceReason.COMPLETED); track != -1; track = playlist.next(Playlist.AdvanceReason.COMPLETED))
            order.add(track);
        assertEquals(playlist.size(), order.size());
        // Equal counts and no duplicates together mean every track was played exactly once.
        assertEquals(playlist.size(), new HashSet<>(order).size());
        // previous steps back through the shuffle order, from the last track played to the one
        // before it.
        assertEquals((int) order.get(order.size() - 2), playlist.previous());
    }

    @Test
    public void identityIsTheIdWhileEqualityIsTheContent()
    {
        Playlist one = fixed("a");
        Playlist other = fixed("a");
        assertTrue(one.isSameAs(other) && one.matches(other));
        // Changing the current track keeps the identity, since the id is the same, but breaks
        // equality, so matches also compares the current track.
        other.setCurrentTrack(1);
        assertTrue(one.isSameAs(other));
        assertFalse(one.matches(other));
        Playlist elsewhere = fixed("b");
        assertFalse(one.isSameAs(elsewhere) || one.matches(elsewhere));
    }
}
