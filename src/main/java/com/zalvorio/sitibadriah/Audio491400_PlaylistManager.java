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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio491400_PlaylistManager extends IntentService {

	// Current playlist
	private static Playlist currentPlaylist;

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() reads and replaces these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Build an Intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.LOAD", null, context, 
				Audio491400_PlaylistManager.class);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", filename);
		// Note: setting max age to zero means that the
		// age check will be skipped.
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The method that does the actual work of loading the playlist.
	 * Should only be called on a background thread.
	 * @param filename the file space to load from
	 * @param maxAgeMillisecs set to zero to skip age check or to 
	 * a positive value to specify the maximum number of milleseconds
	 * before a playlist is considered stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Try to load the playlist collection from file
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from when loading began, not from
				// when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A file that can't be read as a playlist is reported as ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// For example, timestamp 1000 and now 5000 give an age of 4000 ms. A negative age
				// means a timestamp in the future, and it is treated as stale.
				long playlistAge = now - loader.timestamp;
				if (maxAgeMillisecs > 0) {
					if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				
				result = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent() stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass and would otherwise be swallowed by the general case.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Read the current status from the PlaylistManager's shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Retrieve the latest status from shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(
						"com.zalvorio.sitibadriah.Audio491400.PlaylistManager", 
						Context.MODE_PRIVATE);
		// The stored value is only ever written by setStatus() as an enum name(), so valueOf() can
		// map it back.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the action prefix used by the PlaylistManager for its
	 * action and broadcast intents.
	 */
	public static String getActionPrefix() {
		return "com.zalvorio.sitibadriah.Audio491400.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
	 * without touching the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Sanity check
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Save the most recent playlist
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader makes a CANCEL or onDestroy() act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast completed saving operation
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}					
	}

	/**
	 * commit() writes synchronously, so the worker thread waits until the status is stored, and
	 * readStatus() calls made afterwards see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write the current status to the PlaylistManager's shared
		// preferences for later retrieval by the static convenience 
		// methods 
		SharedPreferences sharedPreferences = 
				getSharedPreferences(
						"com.zalvorio.sitibadriah.Audio491400.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = 
					sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before this call, so the extra carries the reason for
		// the error.
		broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	public Audio491400_PlaylistManager() {
		super("Audio491400_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent() and the helpers it calls only run after onCreate().
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load, unless a save is in progress,
		// and cancel a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = 
						Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancelExpanding();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist collection from file
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						"com.zalvorio.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename is reported as ERROR_LOADING and no load is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = 
							loadPlaylist(filename, maxAgeMillisecs);
					// The cancelled flag is never cleared, so after one CANCEL every later load in
					// this instance reports CANCELLED_LOADING. A cancelled expander left over from
					// an earlier EXPAND has the same effect.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Broadcast not loaded operation, specifying the
						// reason why the playlist wasn't loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", 
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast completed loading operation
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", 
								filename);
						broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist current = currentPlaylist;

				if (current != null) {
					String currentPlaylistId = current.id;

					// A missing extra leaves the id at 0, which getStringArray() cannot resolve to
					// a resource.
					int audioResId = intent.getIntExtra(
							"com.zalvorio.sitibadriah.PlaylistManager.extra.FILES_RES_ID", 0);  
					int audioTitlesResId = intent.getIntExtra(
							"com.zalvorio.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", 0);  
					int audioDescriptionsResId = intent.getIntExtra(
							"com.zalvorio.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);						
					int audioTrackTypesResId = intent.getIntExtra(
							"com.zalvorio.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);						
					String filename = 
							intent.getStringExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME");
					// A null filename still yields true here when the flag is set. savePlaylist()
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(filename) && 
									intent.getBooleanExtra(
											"com.zalvorio.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
											false));
					
					Playlist playlist;
					if (cancelled) {
						// The expansion was cancelled before it started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, 
									current.name);
							if (expander != null) {
								String[] files = 
										resources.getStringArray(audioResId);
								String[] titles = 
										resources.getStringArray(audioTitlesResId);
								String[] descriptions = 
										resources.getStringArray(
												audioDescriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(
												audioTrackTypesResId);
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.imageUrl = current.imageUrl;
								playlist = 
									expander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}

					// Cancellation is checked first, so a playlist built before the cancel arrived
					// is dropped.
					if (expander != null && expander.isCancelled()) {
						// The expansion process was cancelled
						// part-way through.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the playlist that was expanded to the AudioService
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast completed expanding operation
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded Playlist collection to file
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If nothing has been loaded or expanded yet, this is
				// null and ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = 
						intent.getStringExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so the job running on
			// the worker thread can be stopped part-way through.
			if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = 
							Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancelExpanding();
				}
				// Called without a start id, stopSelf() stops the service even if other intents
				// are still queued.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
