/*
 * Checks track info, sharing and the status-page parser on both screens, through their context
 * menus and task fields. setUp serves "/7.html", whose text comes from page, whose hits pageHits
 * counts and whose answer waits on gate, along with a one-episode feed. Helpers find rows by type
 * or identity, pick menu entries by title, and wait on the screen's task before reading the latest
 * dialog. RealManagedDialogs lets Activity's own managed-dialog code run, so recreate tests see
 * dialogs restored.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.RealManagedDialogs.class)
public class TrackInfoTest
{
    private static final String STREAM = "http://localhost:18080/stream";
    private static final String REMOTE = "http://localhost:18080/remote.mp3";
    private static final Class<? extends Activity>[] SCREENS = new Class[] { Audio491400.class, Audio491401.class };

    private volatile String page;
    private final AtomicInteger pageHits = new AtomicInteger();
    /**
     * Completed at first, so requests answer at once; a test swaps in an open future to hold the
     * status page until it calls complete.
     */
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);

    @Before
    public void setUp() throws Exception
    {
        serve("/7.html", ex -> {
            pageHits.incrementAndGet();
            // Blocks only this request's pool thread until gate completes.
            gate.join();
            send(ex, page);
        }).createContext("/feed.xml", ex -> send(ex, feed("Cast", "remote.mp3")));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bindService();
    }

    @After
    public void tearDown()
    {
        // Releases any held request so no server thread stays waiting.
        gate.complete(null);
        stopServer();
    }

    private static InfoTask task(Activity a)
    {
        // Either field may be null when no fetch is pending.
        return a instanceof Audio491400 ? ((Audio491400) a).currentTask : ((Audio491401) a).runningTask;
    }

    /** The first item of the type, or the view of the item's row. */
    private static Object row(Activity a, AudioItem.Type type, AudioItem item)
    {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Walks adapter positions from 0 and returns the view of the row holding item (compared by
        // identity), or the first AudioItem whose type matches.
        for (int i = 0; ; i++)
        {
            AudioItem row = ((PlaylistAdapter) list.getAdapter()).getItem(i);
            if (row == item)
                return list.findViewHolderForAdapterPosition(i).itemView;
            if (row.type == type)
                return row;
        }
    }

    private static AudioItem item(Activity a, AudioItem.Type type)
    {
        return (AudioItem) row(a, type, null);
    }

    /** Long-presses the item's row and picks an entry of its context menu. */
    private static void contextMenu(Activity a, AudioItem item, int entry)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((View) row(a, null, item)).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (a.getString(entry).contentEquals(menu.getItem(i).getTitle()))
                a.onContextItemSelected(menu.getItem(i));
        idle();
    }

    /** Track info of the item: waits for the fetch, returns the info dialog (or null). */
    private static Dialog trackInfo(Activity a, AudioItem item) throws Exception
    {
        contextMenu(a, item, R.string.audio_context_menu_track_info);
        if (task(a) != null)
            task(a).get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has R.id.title_text counts; anything else gives null.
        return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as "", so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static AudioItem stream(Activity a)
    {
        if (a instanceof Audio491400)
            return item(a, AudioItem.Type.STREAM);
        // Audio491401's placeholder has no live stream: its feed episode stands in for one.
        AudioItem item = item(a, AudioItem.Type.REMOTE);
        // The item is changed in place inside the adapter, so the screen treats it as a stream
        // from then on.
        item.type = AudioItem.Type.STREAM;
        item.uri = STREAM;
        return item;
    }

    @Test
    public void liveStreamShowsServerStatusAndAMissingPageIsNotFetchedAgain() throws Exception
    {
        String endl = System.getProperty("line.separator");
        for (Class<? extends Activity> screen : SCREENS)
        {
            page = "<html><body>5,1,9,100,3,128,Some Song</body></html>";
            Activity a = open(screen).get();
            AudioItem item = stream(a);
            Dialog dialog = trackInfo(a, item);
            // The fields in order are current listeners, status, peak, maximum, unique listeners
            // and bitrate, then the title. So 5,1,9,100,3,128 yields the lines below, with status
            // 1 shown as online.
            assertEquals(item.title + endl + endl + "Some Song", text(dialog, R.id.title_text));
            assertEquals("Server is online" + endl + "Listeners: 5 (3 unique)" + endl + "Peak listeners: 9" + endl
                    + "Maximum listeners: 100" + endl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // A null page answers 404. The two further requests for the same item reach the server
            // only once, and the server status stays hidden.
            page = null;
            pageHits.set(0);
            for (int i = 0; i < 2; i++)
            {
                dialog.dismiss();
                dialog = trackInfo(a, item);
                assertEquals(item.title, text(dialog, R.id.title_text));
                assertEquals("", text(dialog, R.id.shoutcast_text));
            }
            assertEquals(1, pageHits.get());
        }
    }

    @Test
    public void filesShowTheirTagsOrTheScreensOwnTexts() throws Exception
    {
        // Every data source set from a file descriptor maps to the key "asset", so asset rows read
        // the tags added under it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
        int[] views = { R.id.title_text, R.id.album_text, R.id.artist_text, R.id.year_text };
        String[] tags = { "Tag Title", "Tag Album", "Tag Artist", "2001" };
        for (int i = 0; i < 4; i++)
        {
            ShadowMediaMetadataRetriever.addMetadata("asset", keys[i], tags[i]);
            // Remote items are looked up by their URL, so they get the "Remote " variants.
            ShadowMediaMetadataRetriever.addMetadata(REMOTE, keys[i], "Remote " + tags[i]);
        }
        for (Class<? extends Activity> screen : SCREENS)
        {
            Activity a = open(screen).get();
            for (String prefix : new String[] { "", "Remote " })
            {
                Dialog dialog = trackInfo(a, item(a, prefix.isEmpty() ? AudioItem.Type.ASSET : AudioItem.Type.REMOTE));
                for (int i = 0; i < 4; i++)
                    assertEquals(prefix + tags[i], text(dialog, views[i]));
                dialog.dismiss();
            }

            // An asset that can't be opened: Audio491400 only closes the wait; Audio491401 shows the item's texts.
            AudioItem missing = item(a, AudioItem.Type.ASSET);
            // Only the uri changes, so the title and description stay for Audio491401 to show.
            missing.uri = "missing.mp3";
            Dialog dialog = trackInfo(a, missing);
            if (a instanceof Audio491400)
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            else
                assertEquals(missing.title + "|" + missing.description + "|", text(dialog, R.id.title_text) + "|"
                        + text(dialog, R.id.description_text) + "|" + text(dialog, R.id.artist_text));
            assertNull(task(a));
        }
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() throws Exception
    {
        for (Class<? extends Activity> screen : SCREENS)
        {
            // An open gate holds the status request, so the task is still running when the wait is
            // cancelled.
            gate = new CompletableFuture<>();
            Activity a = open(screen).get();
            contextMenu(a, stream(a), R.string.audio_context_menu_track_info);
            InfoTask running = task(a);
            ShadowDialog.getLatestDialog().cancel();
            idle();
            assertTrue(running.isCancelled());
            assertNull(task(a));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Frees the held request before the next screen reuses gate.
            gate.complete(null);
        }
    }

    @Test
    public void waitAndDialogSurviveRecreate() throws Exception
    {
        page = "<html><body>5,1,9,100,3,128,Some Song</body></html>";
        for (Class<? extends Activity> screen : SCREENS)
        {
            gate = new CompletableFuture<>();
            ActivityController<? extends Activity> controller = open(screen);
            AudioItem item = stream(controller.get());
            contextMenu(controller.get(), item, R.string.audio_context_menu_track_info);
            // This recreate happens while the request is held, so the new instance must keep
            // waiting on the same fetch. The second recreate, after the result, must restore the
            // info dialog.
            controller.recreate();
            idle();
            gate.complete(null);
            task(controller.get()).get(10, TimeUnit.SECONDS);
            idle();
            controller.recreate();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(text(dialog, R.id.title_text).startsWith(item.title));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
        }

        // An asset's fetch, pending when Audio491401 is recreated before its playlist is loaded again.
        ActivityController<Audio491401> podcast = open(Audio491401.class);
        AudioItem asset = item(podcast.get(), AudioItem.Type.ASSET);
        // Sets up an outstanding asset fetch by hand, with a pending item and the wait dialog, so
        // the recreate happens mid-fetch.
        podcast.get().pendingItem = asset;
        podcast.get().showDialog(Audio491401.DIALOG_WAIT_FOR_TRACK_INFO);
        podcast.recreate();
        // pump() runs the playlist manager the new instance starts; afterwards the asset's info
        // dialog must be showing.
        pump();
        assertEquals(asset.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void shareFromMenuAndRow() throws Exception
    {
        for (Class<? extends Activity> screen : SCREENS)
        {
            // A fresh service per screen, so nothing is playing from the previous pass and the
            // first share names only the app.
            bindService();
            Activity a = open(screen).get();
            shadowOf(a).clickMenuItem(R.id.share);
            assertEquals("Listening to " + a.getString(R.string.app_name), sharedText(a));

            AudioItem remote = item(a, AudioItem.Type.REMOTE);
            contextMenu(a, remote, R.string.audio_context_menu_share);
            // Audio491401 adds the item's name (the feed's title); now playing is the title alone.
            assertEquals("Listening to " + remote.title + (a instanceof Audio491400 ? "" : " (Cast)") + " " + REMOTE, sharedText(a));

            ((View) row(a, null, remote)).performClick();
            // pump() delivers the play intent; afterwards the menu's share names the playing track
            // and its URL.
            pump();
            shadowOf(a).clickMenuItem(R.id.share);
            assertEquals("Listening to " + remote.title + " " + REMOTE, sharedText(a));
        }
    }

    private static String sharedText(Activity a)
    {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Action and type are compared in one string, so a failure shows both.
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void statusPageParser()
    {
        // Tag case and a meta tag before the body are tolerated. Everything after the sixth comma
        // is the title, so "A, B" keeps its comma; status 0 and bitrate 64 come from the second
        // and sixth fields.
        TrackResult result = MetadataFetchTask.parse("<HTML><meta x></head><BODY>1,0,2,3,4,64,A, B</body></html>");
        assertEquals(0, result.serverStatus);
        assertEquals(64, result.bitrate);
        assertEquals("A, B", result.getTitle());
        assertEquals("", MetadataFetchTask.parse("0,1,0,32,0,128,").getTitle());
        // Empty text, an empty body, six fields, a non-numeric field and a line without fields
        // each give null.
        for (String bad : new String[] { "", "<html><body></body></html>", "1,1,2,3,4,128", "1,x,2,3,4,128,T", "ICY 200 OK" })
            assertNull(bad, MetadataFetchTask.parse(bad));
    }

    /** Robolectric's managed dialogs are not prepared again, dismissed on removal nor restored:
     *  this lets Activity's own code run them, as on a device. */
    @Implements(Activity.class)
    public static class RealManagedDialogs extends ShadowActivity
    {
        @RealObject private Activity activity;

        @Override @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            // @Direct calls Activity's own method past this shadow, so Activity's managed-dialog
            // code creates, prepares and tracks the dialog.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Override @Implementation
        protected void removeDialog(int id)
        {
            // Removal likewise runs Activity's code instead of the shadow's.
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real
        {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }
    }
}
