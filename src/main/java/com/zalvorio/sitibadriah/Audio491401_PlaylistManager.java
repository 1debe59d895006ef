package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491401_PlaylistManager extends IntentService {

    /**
     * This prefix starts every action and broadcast name, and getActionPrefix() exposes it to
     * receivers. Changing it changes all of those names together.
     */
    private static String ACTION_PREFIX = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.";

    /* Actions for this service */

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Broadcast constants */

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /* Extras in intents */

    private static final String EXTRA_PREFIX = "com.zalvorio.sitibadriah.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* Names of SharedPreferences and keys */

    private static final String PREFERENCES = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager";

    protected static final String STATUS = "STATUS";

    /**
     * This is written on the worker thread and read in onDestroy() on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // The playlist currently active (possibly in the process of loading / expanding / saving)

    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    public Audio491401_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio491401_PlaylistManager.class.getSimpleName());
    }

    /**
     * Build an intent to load a playlist by filename, without checking the age of the saved playlist
     *
     * @param context caller context
     * @param filename the filename to load the playlist from
     * @return an intent that will load the playlist from the filename
     */
    static Intent buildLoadIntent(Context context, String filename) {

        // The intent names this class explicitly, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491401_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 turns off the age check in loadPlaylist(), so any saved playlist loads whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
      Retrieve the status of this service (the status of the current playlist) from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // When no status has been stored yet, UNKNOWN is returned.
        if (sp != null && sp.contains(STATUS)) {

            // valueOf() throws for any name that is not a PlaylistStatus constant. Renaming a
            // constant breaks reading a value stored under the old name.
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*
     * Return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
      Prefix of the names of this service's actions and broadcasts
    */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*
      Load or expand playlist in background?
    */

    static boolean isLoading(ContextWrapper context) {

        // Call readStatus() to get the status from SharedPreferences and we know the correct status even
        // if the service has been stopped by the system and re-started.

        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading, because it replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
      Saving or expanding the playlist in background?
    */

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Has processing been cancelled?
     */

    private volatile boolean cancelled = false;

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
     * Set the current playlist
     */

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        /*
         * Tell the playlist loader and expander to stop working.
         *
         * Note on saving: a playlist being saved is not cancelled.
         */

        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isQueued()))
            expander.cancelExpanding();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playList = loadPlaylist(filename, maxAge);

                    // Cancellation is checked only after loadPlaylist() returns. A cancelled load
                    // sends BROADCAST_ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else {
                        if (playList != null) {

                            /*
                             * Broadcast the loaded playlist with its filename and playlist ID
                             */

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static is set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            Audio491401_PlaylistManager.currentPlaylist = playList;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {

                            /*
                             * Broadcast a playlist load error (status and filename included)
                             */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // No filename specified, broadcast loading error.

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This snapshot is read once, so playListId stays the same after the static is
                // replaced below.
                Playlist currentPlaylist = Audio491401_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    // Error expanding - no current playlist available
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand. The error is sent
                    // without a filename or playlist id.
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // The ID of the playlist that's getting expanded (in the "before" state)

                final String playListId = currentPlaylist.id;

                // All four ids are needed. 0 is not a valid resource id, so getStringArray() would
                // throw Resources.NotFoundException for any id left out.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing filename extra (null) passes the empty-string test. If the boolean is
                // set, savePlaylist() then rejects the null filename and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);

                } else {
                    // Expand the playlist in the background (method will return a new playlist)

                    Resources resources = getResources();

                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);

                        if (expander != null) {

                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);

                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);

                } else {

                    // Set the service's copy of the playlist to be the expanded playlist.
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        /*
                         * Broadcast the expanded playlist with its playlist ID
                         */

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static is replaced before the broadcast, in the same way as
                        // after a load.
                        Audio491401_PlaylistManager.currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving happens only after the EXPANDED broadcast, so receivers are told
                        // about the expansion before any save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService calls onStartCommand() on the main thread while onHandleIntent() runs on
        // the worker thread. Cancelling here therefore reaches a load or expansion that is already
        // in progress, instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancelExpanding();
            }

            stopSelf();
        }

        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent(), where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Load a playlist from the given filename (only load if the age of the playlist is at or below the
     * maximum age millisecond threshold)
     *
     * @param filename the name of the file to load the playlist from
     * @param maxAge the maximum age for loading
     * @return the playlist loaded or null if unsuccessful
     */

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Create a playlist loader and load the playlist.

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before loading, so the time spent in load() does not count
                // towards the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Load cancelled or failed
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long playlistAge = now - loader.timestamp;

                    // A maxAge of 0 turns off the age check. Otherwise a file older than maxAge,
                    // or with a timestamp in the future (negative age), is STALE and no playlist
                    // is returned. Example: with maxAge 86400000 and a file saved 25 hours ago,
                    // the age is 90000000, so the status is STALE.
                    if (maxAge > 0L && (playlistAge < 0L || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {

                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it. Otherwise a missing file would be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Save the given playlist to the file with the given filename
     *
     * @param playlist to save
     * @param filename the filename to save the playlist to
     */

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Serialized the playlist and broadcast a "saved" notification.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // This return skips the error broadcast below. An IOException falls through to
                    // it.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Set the current status of this service and record it in preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcast extras and onDestroy(). The stored copy lets
        // readStatus() work after the service has been stopped and restarted.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS, status.name());
                // commit() writes synchronously, so readStatus() in another component sees the new
                // value right away. This holds even if the process is killed soon after.
                spe.commit();
            }
        }
    }

    /*
     * Broadcast an error message in processing an intent
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read at send time, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
