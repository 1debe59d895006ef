/*
 * Robolectric tests that drive AudioCacheService end to end against a local HTTP server. Each test
 * starts the service, hands the services it launches (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) to fresh instances by hand, and waits on the local
 * broadcasts the service sends. The server answers by path with audio, an HTML page, a 404 or a
 * stalled body, so the success, error and cancel paths can all be reached. Cache maps stored under
 * the test file names are cleared before and after each test so that runs don't see each other's
 * state.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService downloads, deletes, saves, loads and merges cache files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String ACTION = "com.zalvorio.sitibadriah.AudioCache.action.";
    private static final String BROADCAST = "com.zalvorio.sitibadriah.AudioCache.broadcast.";
    private static final String EXTRA = "com.zalvorio.sitibadriah.extra.";
    /**
     * Every cache file name a test may use; setUp and tearDown clear the map stored under each
     * one.
     */
    private static final String[] FILES = { "test_cache.dat", "other_cache.dat", "a_cache.dat", "b_cache.dat" };
    /**
     * The body of every successful audio answer; downloaded files are compared with it byte for
     * byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, such as DOWNLOADED; copy-on-write lets checks iterate the
     * list while new ones are added.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Every controller made by cacheService, destroyed in tearDown unless a test removed it.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * Holds back the second half of /slow.mp3 until counted down, which keeps that download in
     * progress.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Drops the shared prefix, so com.zalvorio.sitibadriah.AudioCache.broadcast.ERROR is
        // stored as ERROR.
        public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction().substring(BROADCAST.length())); }
    };
    /**
     * The Accept header of the most recent request, written by the server handler.
     */
    private String accept;

    @Before
    public void setUp() throws IOException
    {
        for (String name : FILES)
            AudioCacheService.putCacheMap(name, null);
        IntentFilter filter = new IntentFilter();
        // Only these six outcomes are recorded; other actions never reach the list.
        for (String name : new String[] { "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE" })
            filter.addAction(BROADCAST + name);
        // Needed to match broadcasts that carry CATEGORY_DEFAULT, since a filter must list every
        // category of an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        serve("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /page.mp3 is sent as HTML despite its name, to drive the error path for a non-audio
            // answer.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/slow.mp3")) {
                // Announces 20000 bytes but sends only 10000, then waits up to 5 s on slowGate
                // before sending the rest.
                exchange.sendResponseHeaders(200, 20000);
                exchange.getResponseBody().write(new byte[10000]);
                exchange.getResponseBody().flush();
                try { slowGate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                exchange.getResponseBody().write(new byte[10000]);
                exchange.close();
            } else
                send(exchange, path.equals("/missing.mp3") ? 404 : 200, AUDIO);
        });
    }

    @After
    public void tearDown()
    {
        // Released first so that a handler still waiting on /slow.mp3 can finish before the server
        // stops.
        slowGate.countDown();
        stopServer();
        for (ServiceController<AudioCacheService> controller : caches)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : FILES)
            AudioCacheService.putCacheMap(name, null);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:18080" + path;
    }

    private ServiceController<AudioCacheService> cacheService(Intent intent)
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        caches.add(controller);
        // A null intent only creates the service; otherwise the intent is delivered as start id 1.
        return (intent != null) ? controller.startCommand(0, 1) : controller;
    }

    private static Intent action(String name, String extra, String value)
    {
        // For example, action("DELETE", "FROM_URI", u) builds ...action.DELETE with the extra
        // ...extra.FROM_URI set to u.
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    private void await(BooleanSupplier condition)
    {
        // Polls every 10 ms for up to 5 s, running idle() before each check so posted work is done
        // first, and fails the test on timeout.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean())
                return;
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        fail("timed out");
    }

    /** Started services don't run under Robolectric: hand the next one of this class to a new instance. */
    private <T extends Service> ServiceController<T> deliver(Class<T> type)
    {
        Intent[] found = new Intent[1];
        // A one-slot array is used because the lambda can't assign a local variable.
        await(() -> (found[0] = nextStarted(type)) != null);
        return Robolectric.buildService(type, found[0]).create().startCommand(0, 1);
    }

    private void download(AudioCacheService service, String path, String result)
    {
        // Counts earlier copies of the result first, so a broadcast from a previous download can't
        // end the wait.
        int count = Collections.frequency(broadcasts, result);
        assertTrue(service.download(url(path), false, false, null));
        deliver(FileDownloader.class);
        await(() -> Collections.frequency(broadcasts, result) > count);
    }

    @Test
    public void downloadIntentStoresFileAndFiresAutoplay() throws IOException
    {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay is requested with a PendingIntent that sends test.AUTOPLAY, and the test later
        // checks that it was broadcast.
        Intent intent = action("DOWNLOAD", "FROM_URI", url("/a.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        AudioCacheService service = cacheService(intent).get();
        deliver(FileDownloader.class);
        await(() -> broadcasts.contains("DOWNLOADED"));

        String path = service.getPath(url("/a.mp3"));
        assertTrue(path.startsWith(AudioCacheMap.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("/a.mp3")).state);
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // Foreground ends once the single download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOr404EndsInError()
    {
        AudioCacheService service = cacheService(null).get();
        // Uses the same service for both paths: an HTML body and a 404 must each leave ERROR and
        // no file on disk.
        for (String path : new String[] { "/page.mp3", "/missing.mp3" }) {
            download(service, path, "ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url(path)).state);
            assertFalse(service.isCached(url(path)));
            assertFalse(new File(service.getPath(url(path))).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsInCancelled()
    {
        AudioCacheService service = cacheService(null).get();
        String uri = url("/slow.mp3");
        service.download(uri, false, false, null);
        // Kept, because the start command below goes to this same downloader instance.
        ServiceController<FileDownloader> downloader = deliver(FileDownloader.class);
        await(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // The service started by cancelDownload is handed to the running downloader as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Only now is the rest of the body sent, so the cancel lands mid-download.
        slowGate.countDown();
        await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesFile()
    {
        ServiceController<AudioCacheService> controller = cacheService(null);
        AudioCacheService service = controller.get();
        download(service, "/a.mp3", "DOWNLOADED");
        File file = new File(service.getPath(url("/a.mp3")));
        assertTrue(file.exists());

        // The DELETE action reaches the existing service as start id 2.
        controller.withIntent(action("DELETE", "FROM_URI", url("/a.mp3"))).startCommand(0, 2);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url("/a.mp3")));

        // A deletion still running when the service is destroyed ends all the same.
        download(service, "/b.mp3", "DOWNLOADED");
        File second = new File(service.getPath(url("/b.mp3")));
        assertTrue(service.deleteCachedFile(url("/b.mp3")));
        // Removed from the list so that tearDown doesn't destroy it a second time.
        caches.remove(controller);
        controller.destroy();
        await(() -> Collections.frequency(broadcasts, "DELETED") == 2);
        assertFalse(second.exists());
    }

    @Test
    public void savedCacheIsLoadedByNewService()
    {
        ServiceController<AudioCacheService> controller = cacheService(null);
        download(controller.get(), "/a.mp3", "DOWNLOADED");
        // Saving starts an AudioCacheSaver, which is handed over just below.
        controller.withIntent(action("SAVE_CACHE", "FILENAME", "test_cache.dat")).startCommand(0, 2);
        deliver(AudioCacheSaver.class);
        await(() -> broadcasts.contains("SAVED"));
        // Clears the in-memory map so the new service has to read the saved file.
        AudioCacheService.putCacheMap("test_cache.dat", null);

        ServiceController<AudioCacheService> loading = cacheService(action("LOAD_CACHE", "FILENAME", "test_cache.dat"));
        AudioCacheService service = loading.get();
        AudioCacheLoader loader = deliver(AudioCacheLoader.class).get();
        await(() -> shadowOf(loader).isStoppedBySelf()); // its answer is posted: the load ends while not current
        idle();
        service.switchFile("test_cache.dat");
        assertTrue(service.isCached(url("/a.mp3")));
        // The loaded entry keeps the same file path the first service stored.
        assertEquals(controller.get().getPath(url("/a.mp3")), service.getPath(url("/a.mp3")));
        // The file, loaded before it was current, can be loaded again.
        loading.withIntent(action("LOAD_CACHE", "FILENAME", "test_cache.dat")).startCommand(0, 2);
        deliver(AudioCacheLoader.class);
        await(() -> broadcasts.contains("LOADED"));

        // The first file chosen keeps what was cached before it.
        controller.get().switchFile("a_cache.dat");
        assertTrue(controller.get().isCached(url("/a.mp3")));
    }

    @Test
    public void mergeCacheFoldsOtherFileInAndDeletesIt() throws Exception
    {
        File other = app.getFileStreamPath("other_cache.dat");
        // Builds the other cache file on disk with one downloaded entry.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://x/b.mp3", "/cache/b.mp3");
        map.setDownloaded("http://x/b.mp3", true);
        map.write(other);
        AudioCacheService service = cacheService(null).get();

        service.mergeCache("other_cache.dat");
        deliver(AudioCacheLoader.class);
        // Merging ends with LOADED and the other file deleted.
        await(() -> broadcasts.contains("LOADED") && !other.exists());
        assertTrue(service.isCached("http://x/b.mp3"));
        assertEquals("/cache/b.mp3", service.getPath("http://x/b.mp3"));
        service.mergeCache("other_cache.dat");
        // The file is gone, so a second merge starts no loader.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileIsWrittenByUpdater() throws Exception
    {
        AudioCacheService service = cacheService(null).get();
        // The download is queued while a_cache.dat is current and finishes after b_cache.dat has
        // taken over.
        service.switchFile("a_cache.dat");
        service.download(url("/a.mp3"), false, false, null);
        service.switchFile("b_cache.dat");
        deliver(FileDownloader.class);
        // Because a_cache.dat is no longer current, an AudioCacheUpdater records the result in
        // that file.
        deliver(AudioCacheUpdater.class);
        await(() -> broadcasts.contains("DOWNLOADED"));

        assertTrue(AudioCacheMap.read(app.getFileStreamPath("a_cache.dat")).isCached(url("/a.mp3")));
        // The current map, which belongs to b_cache.dat, gains nothing.
        assertFalse(service.isCached(url("/a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheMapMergeAndPaths() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        new File(AudioCacheMap.getDirectory()).mkdirs();
        // The path is the cache folder plus the URI's last segment.
        String first = map.makePath("http://x/dir/song.mp3");
        assertEquals(new File(AudioCacheMap.getDirectory(), "song.mp3").getPath(), first);
        assertTrue(new File(first).createNewFile());
        // The last segment is the same and song.mp3 already exists, so a different name is chosen,
        // still inside the cache folder.
        String second = map.makePath("http://y/song.mp3");
        assertNotEquals(first, second);
        assertTrue(second.startsWith(AudioCacheMap.getDirectory()));

        // A new path for an item drops its old file and tells the delete listener.
        List<String> deleted = new ArrayList<>();
        map.deleteListener = (fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success);
        map.setPath("http://x/dir/song.mp3", first);
        map.setPath("http://x/dir/song.mp3", second);
        await(() -> !deleted.isEmpty());
        assertEquals("http://x/dir/song.mp3 " + first + " true", deleted.get(0));
        assertFalse(new File(first).exists());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("http://x/dir/song.mp3", true);
        map.setStatus("http://z/kept.mp3", CacheItem.CacheState.QUEUED);
        // Merging adds the downloaded entry and keeps the queued one that only this map has.
        map.mergeFrom(other);
        assertTrue(map.isCached("http://x/dir/song.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("http://z/kept.mp3"));
    }

    @Test
    public void foregroundCountReturnsToZero()
    {
        AudioCacheService service = cacheService(null).get();
        download(service, "/a.mp3", "DOWNLOADED");
        // Already cached: no download starts, so none may be counted.
        service.download(url("/a.mp3"), false, false, null);
        idle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        service.download(url("/missing.mp3"), false, false, null);
        // The 404 download is still pending, so the service stays in the foreground until it ends.
        assertFalse(shadowOf(service).isForegroundStopped());
        deliver(FileDownloader.class);
        await(() -> broadcasts.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
