/*
 * Drives the playback service through the two track-list screens, Audio491400 and Audio491401, and
 * checks that the service state agrees with each screen's title, play and pause buttons and time
 * labels. setUp makes every Robolectric media player report the same duration and records each
 * player as it is created. Tests can then fire completion and error callbacks on the newest player
 * and count how many players the service has made. Each test opens a screen, taps a row, button or
 * menu item, calls pump, and then asserts on the shared service and on the views.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback. The screens bind a service built here (its binder is what bindService
 * hands them), and every startService intent is delivered to it as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Duration in milliseconds that every fake player reports; the total-time label is expected to
     * show TimeFormatter's rendering of this value.
     */
    private static final int DURATION = 10000;

    private Application app;
    /**
     * Shadows of every MediaPlayer created during a test, in creation order; the size counts how
     * many players the service made, and the last entry is the one in use.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Any data source gets this duration and a preparation delay of 0, so no test waits on
        // preparation timing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Registered before any screen opens, so no player is missed by the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = RuntimeEnvironment.getApplication();
        bindService();
    }

    @After
    public void tearDown()
    {
        stopServer();
    }

    /**
     * Lays the list out at a fixed size first, because findViewHolderForAdapterPosition gives null
     * for rows that have not been laid out; a position past the laid-out rows would still fail
     * with a NullPointerException.
     */
    private void tapRow(Activity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        pump();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The hidden button must be GONE rather than INVISIBLE: pause shows while playing, play shows
     * otherwise.
     */
    private static void assertShows(Activity activity, String title, boolean playing)
    {
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Throws IndexOutOfBoundsException if no player exists yet, so callers must have started a
     * track first.
     */
    private ShadowMediaPlayer lastPlayer()
    {
        return players.get(players.size() - 1);
    }

    private void completeTrack()
    {
        // Acts as if the newest player reached the end of its track.
        lastPlayer().invokeCompletionListener();
        pump();
    }

    @Test
    public void tappingARowPlaysItOnEitherScreen() throws Exception
    {
        Audio491400 fixed = open(Audio491400.class).get();
        // Row 1 of the fixed screen is expected to be "Second Song".
        tapRow(fixed, 1);
        assertTrue(service.isPlaying());
        assertShows(fixed, "Second Song", true);
        assertEquals(TimeFormatter.format(DURATION), text(fixed, R.id.time_total));

        // The second screen lists a feed episode, so the feed is served before it opens; its row 0
        // is that episode and row 1 is a bundled track.
        serve("/feed.xml", exchange -> send(exchange, feed("Feed", "remote.mp3")));
        Audio491401 expandable = open(Audio491401.class).get();
        tapRow(expandable, 1);
        assertTrue(service.isPlaying());
        assertShows(expandable, "Bonus Song", true);
        assertEquals(TimeFormatter.format(DURATION), text(expandable, R.id.time_total));
        // Playing from the second screen makes its class name the id of the service's playlist,
        // replacing the first screen's playlist.
        assertEquals(Audio491401.class.getName(), service.getPlaylist().id);
        tapRow(expandable, 0);
        assertShows(expandable, "Episode", true);
        // The feed episode is remote, so the service reports it as streaming.
        assertTrue(service.isStreaming());
    }

    @Test
    public void buttonsAndMenuDriveTheServiceAndTheScreenFollows()
    {
        Audio491400 activity = open(Audio491400.class).get();
        tapRow(activity, 0);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertShows(activity, "First Song", false);
        click(activity, R.id.play);
        assertEquals(1, players.size()); // resumed, not prepared again
        assertShows(activity, "First Song", true);
        click(activity, R.id.next);
        assertShows(activity, "Second Song", true);
        click(activity, R.id.prev);
        assertShows(activity, "First Song", true);
        // Stop is an options menu item, not a button, so it is clicked through the shadow
        // activity.
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertTrue(service.isStopped());
        assertShows(activity, "", false);
        // A stopped service reports position -1, the same value it gives while nothing is
        // prepared.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aCompletedTrackAdvancesByRepeatModeInShuffleOrder()
    {
        Audio491400 activity = open(Audio491400.class).get();
        Playlist playlist = service.getPlaylist();
        // Row 3 is the last of the four tracks.
        tapRow(activity, 3);
        completeTrack(); // repeat off: the last track ends playback
        assertTrue(service.isStopped());
        // Stopping at the end leaves the current index at 3 instead of resetting it.
        assertEquals(3, playlist.getCurrentTrack());

        click(activity, R.id.indicator_repeat); // one track
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(activity, 2);
        completeTrack();
        // ONE_TRACK replays the same index when a track completes.
        assertEquals(2, playlist.getCurrentTrack());
        assertTrue(service.isPlaying());

        click(activity, R.id.indicator_repeat); // all tracks
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The new mode is stored by its enum name under REPEAT_MODE in the AudioActivity
        // preferences file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.zalvorio.sitibadriah.AudioActivity", 0).getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Five completions over four tracks with repeat all: the fifth wraps back to the start of
        // the shuffled order.
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++)
        {
            completeTrack();
            played.add(playlist.getCurrentTrack());
        }
        // Rewinding to track 2, where the loop began, and calling next directly must give the same
        // sequence, so the shuffle order is kept rather than drawn again on each step.
        playlist.setCurrentTrack(2);
        for (int i = 0; i < 5; i++)
            assertEquals(played.get(i), Integer.valueOf(playlist.next(Playlist.AdvanceReason.COMPLETED)));
        assertEquals(played.get(0), played.get(4)); // wrapped after the last of four
        assertShows(activity, playlist.getItem(played.get(4)).title, true);
    }

    @Test
    public void aPlayerErrorIsRetriedThenReportedAsTheTitle()
    {
        Audio491400 activity = open(Audio491400.class).get();
        tapRow(activity, 0);
        // Each error below MAX_RETRIES raises retryCount by one and creates a fresh player, while
        // the service keeps reporting that it is playing.
        for (int i = 0; i < AudioService.MAX_RETRIES; i++)
        {
            lastPlayer().invokeErrorListener(1, 0);
            pump();
            assertEquals(i + 1, service.retryCount);
        }
        assertTrue(service.isPlaying());
        lastPlayer().invokeErrorListener(1, 0);
        pump();
        // One player for the first attempt plus one per retry; the final error creates no further
        // player.
        assertEquals(AudioService.MAX_RETRIES + 1, players.size());
        assertTrue(service.isStopped());
        // The failure replaces the title, formatted with the track's name.
        assertShows(activity, app.getString(R.string.audio_service_unable_to_play, "First Song"), false);

        tapRow(activity, 1); // an error after a stop the user asked for is neither retried nor reported
        // The flag is set after the tap, so it covers the error of the newly started player.
        service.setStopRequested(true);
        lastPlayer().invokeErrorListener(1, 0);
        pump();
        // The tap created one more player, and the error that followed created none.
        assertEquals(AudioService.MAX_RETRIES + 2, players.size());
        assertTrue(service.isStopped());
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void aPlayNamingAnotherPlaylistWaitsUntilItsManagerLoadsIt()
    {
        // A playlist built from Audio491400's track arrays, with that class name as its id.
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio491400_track_files,
                R.array.Audio491400_track_titles, R.array.Audio491400_track_descriptions, R.array.Audio491400_track_types);
        builder.uri = "Audio491400/list";
        builder.id = Audio491400.class.getName();
        // The play names this id while the service holds no playlist with it, so playback cannot
        // start yet.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.zalvorio.sitibadriah.extra.TRACK_INDEX", 1)
                .putExtra("com.zalvorio.sitibadriah.extra.PLAYLIST_ID", builder.id), 0, 1);
        assertTrue(service.isStopped());
        // Handing the loaded playlist to the static hook lets the pending play resume at the
        // requested index 1.
        AudioService.onPlaylistLoaded(builder.build());
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Second Song", service.getNowPlayingText());
    }

    @Test
    public void theNotificationShowsWhilePlayingAndOpensTheScreen()
    {
        Audio491400 activity = open(Audio491400.class).get();
        tapRow(activity, 1);
        // Playing puts the service in the foreground, with a notification whose text is the track
        // title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Second Song", shadowOf(notification).getContentText());
        // The notification's tap intent targets Audio491400 and carries the fromNotification flag.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio491400.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        click(activity, R.id.pause);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void positionAndDurationWaitForPreparationAndSeekKeepsPause()
    {
        Audio491400 activity = open(Audio491400.class).get();
        tapRow(activity, 0);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1); // not yet prepared
        // Until preparation finishes, position and duration read -1 and hasTrack is false.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
        pump();
        click(activity, R.id.pause);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser set to true mimics a drag; the seek must move to 4000 ms without resuming
        // playback.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true); // a drag
        pump();
        assertTrue(service.isPaused());
        assertEquals(4000, service.getPosition());
        assertEquals(TimeFormatter.format(4000), text(activity, R.id.time_current));
    }
}
