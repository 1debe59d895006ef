/*
 * Keeps one MediaPlayer for the current track and replaces it on every prepare. Callbacks from a
 * replaced player are ignored by comparing them against the field. The state goes from Stopped to
 * Preparing to Playing, and between Playing and Paused. Each change is mirrored into the playlist
 * and broadcast locally. A PLAY for a playlist the service does not hold is parked in
 * awaitedPlaylistId until a manager hands that playlist over through deliver, which then plays the
 * awaited track on the main thread.
 */
package com.zalvorio.sitibadriah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind it (ServiceBinder) and send it
 * the actions of get*Action(); it reports its state in local broadcasts, goes on by the
 * playlist's repeat mode in its shuffle order when a track ends, and stays in the foreground with
 * a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The names are sent as the STATE extra of STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.zalvorio.sitibadriah.audio.action.";
    private static final String EXTRA_PREFIX = "com.zalvorio.sitibadriah.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * With 3, a failing track is prepared four times in all: retryCount goes 0, 1, 2, 3, and the
     * fourth error stops playback.
     */
    static final int MAX_RETRIES = 3;

    /** The running service, told about playlists that the playlist managers load. */
    static AudioService instance;

    /** Retries of the current track after player errors; the screens reset it. */
    public int retryCount;

    /**
     * Set by STOP and cleared by play; while it is set, player errors are neither retried nor
     * broadcast.
     */
    private boolean stopRequested;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    private String awaitedPlaylistId; // a PLAY named this playlist before the service held it
    /**
     * The track index of the parked PLAY, used once its playlist arrives.
     */
    private int awaitedTrack;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here, and cleared in onDestroy only if no newer instance has replaced it.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // A newer service instance that has already set itself is left in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        String action = (intent != null ? intent.getAction() : null);

        if (getPlayAction().equals(action))
        {
            // A missing index stays -1, which play turns into the playlist's next track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // A track of a playlist the service does not hold is played once its manager has
            // loaded it (onPlaylistLoaded).
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Example: while holding playlist A, a PLAY for B parks B and the index and asks
                // B's manager to load it through the PendingIntent. A PLAY without an id, or for
                // A, plays at once.
                awaitedPlaylistId = playlistId;
                awaitedTrack = index;
                // When no load intent is given or it was cancelled, nothing else happens and the
                // PLAY stays parked.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try
                {
                    if (loadIntent != null)
                        loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
        {
            // Pause is ignored while preparing, paused or stopped.
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            // Marks this stop as the user's own, so onError neither retries nor reports for it.
            stopRequested = true;
            stop();
        }
        else if (playlist != null && (getNextAction().equals(action) || getPreviousAction().equals(action)))
        {
            // Next and previous need a playlist; an index of -1 leaves the current track as it is.
            int index = (getNextAction().equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous());
            if (index != -1)
                prepare(index);
        }
        return START_NOT_STICKY;
    }

    /**
     * Play a track of the playlist: the track already loaded resumes, any other one is prepared.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        // An invalid index such as -1 is replaced by the playlist's next track.
        if (!playlist.isValidIndex(index))
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        stopRequested = false;
        // Example: with track 2 paused, PLAY 2 resumes the same player. PLAY 3, or a different
        // item now at index 2, prepares anew.
        if (hasTrack() && playlist.isCurrentTrack(index) && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (index != -1)
            prepare(index);
    }

    private void prepare(int index)
    {
        // The old player is released first, so only one exists and its late callbacks fail the mp
        // != player checks.
        releasePlayer();
        playlist.setCurrentTrack(index);
        currentItem = playlist.getItem(index);
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and the new text go out before preparation starts, so screens update while
        // the track loads.
        localBroadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        localBroadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try
        {
            if (currentItem.isAsset())
            {
                // Assets are opened as folder/uri; for example, folder music and uri a.mp3 give
                // music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            }
            else
                player.setDataSource(currentItem.uri);
            // Returns at once; onPrepared starts playback when the player is ready.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // A failure to set the source goes through the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a player that has been replaced or released since it was prepared.
        if (mp != player)
            return;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // COMPLETED lets the playlist apply its repeat and shuffle settings; -1 means no track
        // follows and playback stops.
        int index = playlist.next(Playlist.AdvanceReason.COMPLETED);

        // The next track starts with a full set of retries.
        retryCount = 0;
        if (index == -1)
            stop();
        else
            prepare(index);
    }

    /**
     * The track is tried again up to MAX_RETRIES times, then playback stops and ERROR is sent. A
     * stop the user asked for is neither retried nor reported.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp != player)
            return true;
        if (!stopRequested && retryCount < MAX_RETRIES)
        {
            retryCount++;
            // Prepares the same index again with a new player.
            prepare(playlist.getCurrentTrack());
            return true;
        }
        // Built before stop and names the track that failed.
        String message = getString(R.string.audio_service_unable_to_play, nowPlayingText);
        stop();
        retryCount = 0;
        if (!stopRequested)
            localBroadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // The service is in the foreground only while playing. Preparing keeps the current
        // foreground state; Paused and Stopped remove the notification.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState != PlaybackState.Preparing)
            stopForeground(true);
        // PLAYER_TYPE is always 0 here.
        localBroadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    /**
     * The now-playing notification; a tap opens the screen whose class name is the playlist id.
     */
    private android.app.Notification buildNotification()
    {
        // The playlist id doubles as the class name of the screen to open.
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier matching one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private Intent broadcast(String name)
    {
        // For example, com.zalvorio.sitibadriah.broadcast.STATE_CHANGED, with the default category
        // added.
        return new Intent("com.zalvorio.sitibadriah.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public static void onPlaylistLoaded(Playlist playlist)
    {
        deliver(playlist);
    }

    /**
     * Handled like a loaded playlist; only a parked PLAY is affected.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        deliver(playlist);
    }

    /**
     * Hands a playlist from a manager's thread to the running service, which plays it if a PLAY
     * waits for it.
     */
    private static void deliver(final Playlist newPlaylist)
    {
        // Read once, so the posted code works on the service seen here; with no running service
        // the playlist is dropped.
        final AudioService service = instance;

        if (service != null && newPlaylist != null)
        {
            // Posting to the main thread keeps playlist and player changes on the thread where
            // onStartCommand runs.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Playlists that no PLAY waits for are ignored, so a load does not replace the
                    // playlist in use.
                    if (newPlaylist.id != null && newPlaylist.id.equals(service.awaitedPlaylistId))
                    {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(newPlaylist);
                        service.play(service.awaitedTrack);
                    }
                }
            });
        }
    }

    public void seekTo(int position)
    {
        // Seeking needs a prepared track; the broadcast carries the requested position.
        if (hasTrack())
        {
            player.seekTo(position);
            localBroadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setStopRequested(boolean stopRequested)
    {
        this.stopRequested = stopRequested;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true when the loaded track comes over the network (not from the assets).
     */
    public boolean isStreaming()
    {
        return hasTrack() && !currentItem.isAsset();
    }

    /**
     * @return true when a track is prepared (playing or paused).
     */
    public boolean hasTrack()
    {
        // A player that is still preparing does not count.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * @return the length of the loaded track in milliseconds, -1 when none is prepared.
     */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * @return the playback position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
