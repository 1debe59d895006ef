package com.zalvorio.sitibadriah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String STREAM = "http://localhost:18080/stream";
    private static final String REMOTE = "http://localhost:18080/remote.mp3";
    private static final String FEED = "<rss><channel><title>Cast</title><item><title>Episode</title>"
            + "<enclosure url=\"" + REMOTE + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private HttpServer server;
    private volatile String page = "<html><body>5,1,9,100,3,128,Some Song</body></html>";
    private final AtomicInteger pageHits = new AtomicInteger();
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean gated;

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; server == null; i++) // TEMP-RETRY
            try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0); } catch (java.net.BindException e) { if (i > 600) throw e; Thread.sleep(500); } // TEMP-RETRY
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", ex -> {
            pageHits.incrementAndGet();
            try
            {
                if (gated)
                    gate.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            send(ex, page);
        });
        server.createContext("/feed.xml", ex -> send(ex, FEED));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @After
    public void tearDown()
    {
        gate.countDown();
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException
    {
        if (body == null)
            ex.sendResponseHeaders(404, -1);
        else
        {
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen from its launcher intent; Audio491401's manager expands the feed. */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)).setup();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            if (Audio491401_PlaylistManager.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildService(Audio491401_PlaylistManager.class, started).create().get().onHandleIntent(started);
            idle();
        }
        return controller;
    }

    private static InfoTask task(Activity a)
    {
        return a instanceof Audio491400 ? ((Audio491400) a).currentTask : ((Audio491401) a).runningTask;
    }

    private static AudioItem item(Activity a, AudioItem.Type type)
    {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).type == type)
                return adapter.getItem(i);
        throw new AssertionError("no " + type + " row");
    }

    /** Long-presses the item's row and picks an entry of its context menu. */
    private static void contextMenu(Activity a, AudioItem item, int entry)
    {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getItem(position) != item)
            position++;
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem menuItem = menu.getItem(i);
            if (a.getString(entry).contentEquals(menuItem.getTitle()))
                a.onContextItemSelected(menuItem);
        }
        idle();
    }

    /** Track info of the item: waits for the fetch, returns the info dialog (or null). */
    private static Dialog trackInfo(Activity a, AudioItem item) throws Exception
    {
        contextMenu(a, item, R.string.audio_context_menu_track_info);
        InfoTask running = task(a);
        if (running != null)
            running.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static AudioItem stream(Activity a)
    {
        if (a instanceof Audio491400)
            return item(a, AudioItem.Type.STREAM);
        // Audio491401's placeholder has no live stream: its feed episode stands in for one.
        AudioItem item = item(a, AudioItem.Type.REMOTE);
        item.type = AudioItem.Type.STREAM;
        item.uri = STREAM;
        return item;
    }

    @Test
    public void liveStreamShowsServerStatusOnEachScreen() throws Exception
    {
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            Activity a = open(screen).get();
            AudioItem item = stream(a);
            Dialog dialog = trackInfo(a, item);
            String endl = System.getProperty("line.separator");
            assertEquals(item.title + endl + endl + "Some Song", text(dialog, R.id.title_text));
            assertEquals("Server is online" + endl + "Listeners: 5 (3 unique)" + endl + "Peak listeners: 9" + endl
                    + "Maximum listeners: 100" + endl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void missingStatusPageShowsPlainDialogAndIsNotFetchedAgain() throws Exception
    {
        page = null;
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            pageHits.set(0);
            Activity a = open(screen).get();
            AudioItem item = stream(a);
            for (int i = 0; i < 2; i++)
            {
                Dialog dialog = trackInfo(a, item);
                assertEquals(item.title, text(dialog, R.id.title_text));
                assertEquals("", text(dialog, R.id.shoutcast_text));
                dialog.dismiss();
            }
            assertEquals(1, pageHits.get());
        }
    }

    @Test
    public void filesShowTheirTags() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
        String[] tags = { "Tag Title", "Tag Album", "Tag Artist", "2001" };
        for (int i = 0; i < 4; i++)
        {
            ShadowMediaMetadataRetriever.addMetadata("asset", keys[i], tags[i]);
            ShadowMediaMetadataRetriever.addMetadata(REMOTE, keys[i], "Remote " + tags[i]);
        }
        int[] views = { R.id.title_text, R.id.album_text, R.id.artist_text, R.id.year_text };
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            Activity a = open(screen).get();
            Dialog asset = trackInfo(a, item(a, AudioItem.Type.ASSET));
            for (int i = 0; i < 4; i++)
                assertEquals(tags[i], text(asset, views[i]));
            assertEquals("", text(asset, R.id.shoutcast_text));
            asset.dismiss();
            Dialog remote = trackInfo(a, item(a, AudioItem.Type.REMOTE));
            for (int i = 0; i < 4; i++)
                assertEquals("Remote " + tags[i], text(remote, views[i]));
        }
    }

    @Test
    public void assetThatCannotBeOpened() throws Exception
    {
        // Audio491400 only closes the wait dialog; Audio491401 shows the item's own title and description.
        Activity a0 = open(Audio491400.class).get();
        AudioItem missing = item(a0, AudioItem.Type.ASSET);
        missing.uri = "missing.mp3";
        assertNull(trackInfo(a0, missing));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(((Audio491400) a0).pendingItem);

        Activity a1 = open(Audio491401.class).get();
        missing = item(a1, AudioItem.Type.ASSET);
        missing.uri = "missing.mp3";
        Dialog dialog = trackInfo(a1, missing);
        assertEquals(missing.title, text(dialog, R.id.title_text));
        assertEquals(missing.description, text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() throws Exception
    {
        gated = true;
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            Activity a = open(screen).get();
            contextMenu(a, stream(a), R.string.audio_context_menu_track_info);
            InfoTask running = task(a);
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.cancel();
            idle();
            assertTrue(running.isCancelled());
            assertNull(task(a));
            assertFalse(wait.isShowing());
        }
    }

    @Test
    public void waitAndDialogSurviveRecreate() throws Exception
    {
        gated = true;
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            ActivityController<? extends Activity> controller = open(screen);
            AudioItem item = stream(controller.get());
            String title = item.title;
            contextMenu(controller.get(), item, R.string.audio_context_menu_track_info);
            controller.recreate();
            idle();
            gate.countDown();
            task(controller.get()).get(10, TimeUnit.SECONDS);
            idle();
            controller.recreate();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(text(dialog, R.id.title_text).startsWith(title));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
        }
    }

    @Test
    public void shareFromMenuAndRow() throws Exception
    {
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            Activity a = open(screen).get();
            shadowOf(a).clickMenuItem(R.id.share);
            assertEquals("Listening to Siti Badriah", sharedText(a));

            AudioItem remote = item(a, AudioItem.Type.REMOTE);
            contextMenu(a, remote, R.string.audio_context_menu_share);
            assertEquals("Listening to " + remote.title + " " + REMOTE, sharedText(a));

            AudioItem asset = item(a, AudioItem.Type.ASSET);
            RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                if (((PlaylistAdapter) list.getAdapter()).getItem(i) == asset)
                    list.findViewHolderForAdapterPosition(i).itemView.performClick();
            shadowOf(a).clickMenuItem(R.id.share);
            assertEquals("Listening to " + asset.title, sharedText(a));
        }
    }

    private static String sharedText(Activity a)
    {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void statusPageParser()
    {
        TrackResult result = MetadataFetchTask.parse("<HTML><meta x></head><BODY>1,0,2,3,4,64,A, B</body></html>");
        assertEquals(0, result.serverStatus);
        assertEquals(64, result.bitrate);
        assertEquals("A, B", result.getTitle());
        assertEquals("", MetadataFetchTask.parse("0,1,0,32,0,128,").getTitle());
        for (String bad : new String[] { "", "<html><body></body></html>", "1,1,2,3,4,128", "1,x,2,3,4,128,T",
                "<html><head><title>404 Not Found</title></head></html>", "ICY 200 OK" })
            assertNull(bad, MetadataFetchTask.parse(bad));
    }
}
