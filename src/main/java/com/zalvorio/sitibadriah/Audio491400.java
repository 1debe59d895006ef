package com.zalvorio.sitibadriah;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as the item-click and
 * context-menu listener for PlaylistAdapter, so taps on rows and on the bar all land in methods of
 * this class.
 */
public class Audio491400 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Cancelled and dropped in onStop so a pending sync cannot run against a stopped activity.
	 */
	private Audio491400.CacheSyncTask cacheTask;
	private static boolean defaultFlag = true;
	/**
	 * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. The
	 * service connection or setupPlaylistView consumes it and resets it to -1 so it plays at most
	 * once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound is true once the player connection reports in; serviceBinding marks a bind
	 * request still in flight, so onStart does not bind twice and onStop still unbinds a pending
	 * request.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is available. Saved across recreation.
	 */
	private boolean progressPending;
	private boolean playlistExpandable;
	/**
	 * When true, the service connection and setupPlaylistView start track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh item stays in the options menu; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio491400.PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private ActiveTask cacheLoader;
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo's default colour, and the share
	 * fallback passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Sound request kind (1 ringtone, 2 notification, 3 alarm) and track position carried across
	 * the permission dialogs and the system settings screen; both are -1 when nothing is pending
	 * and are always cleared together.
	 */
	private int pendingWriteRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every later message.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors replaces both from the toolbar theme or the colour
	 * passed in, and the shuffle and repeat indicators read them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarSwatch;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched while dialog 3 is shown. It is saved as
	 * GettingTrackInfo, so onCreate treats a recreated activity as restoring and loads the
	 * playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task for track info; cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	InfoTask currentTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null; isHtmlChanged compares
	 * against it so that URI is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide when to refresh or clear
	 * the title.
	 */
	private String statusText;
	/**
	 * Bound to the thread that constructs the activity; the tag and metadata callbacks post their
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; the null checks below cover
			// the case where that reference yields null.
			Audio491400.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio491400.this.serviceBound = true;
			Audio491400.this.updateControls();
			// If the service is already paused on this playlist when the connection comes up, the
			// current time starts blinking at once instead of waiting for the next state
			// broadcast.
			if (Audio491400.this.audioService != null && Audio491400.this.isPlayingCurrentPlaylist()
					&& Audio491400.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio491400.this.startProgressBlink();
			}

			// Reconciles the two playlists. If the service holds a non-empty playlist that
			// isSameAs this one, the activity adopts the service's instance, so both share one
			// current track and order, and swaps it into the adapter. If the service's playlist is
			// null or empty, this one is handed over. A different non-empty service playlist is
			// left alone.
			if (Audio491400.this.playlist != null && Audio491400.this.audioService != null) {
				Playlist servicePlaylist = Audio491400.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio491400.this.playlist.isSameAs(servicePlaylist)) {
						Audio491400.this.playlist = servicePlaylist;
						Audio491400.this.audioService.retryCount = 0;
						Audio491400.this.audioService.setStopRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio491400.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.swapPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio491400.this.audioService.setPlaylist(Audio491400.this.playlist);
					Audio491400.this.audioService.retryCount = 0;
					Audio491400.this.audioService.setStopRequested(false);
				}

				// A pending auto-play index wins over a pending refresh; otherwise a refresh
				// starts track 0. Both flags are cleared so a later reconnect does not start
				// playback again.
				if (Audio491400.this.autoPlayTrack >= 0) {
					Audio491400.this.playTrack(Audio491400.this.autoPlayTrack);
					Audio491400.this.autoPlayTrack = -1;
					Audio491400.this.refreshPending = false;
				} else if (Audio491400.this.refreshPending) {
					Audio491400.this.playTrack(0);
					Audio491400.this.refreshPending = false;
				}
			}

			// Mode indicators are redrawn only after the connection, because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			Audio491400.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio491400.this.serviceBound = false;
		}
	};
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Merges the entries of audio_cache.dat into the service before switching it to this
			// screen's own cache file, so the merge reads the shared file first.
			Audio491400.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio491400.this.cacheBound = true;
			Audio491400.this.audioCacheService.mergeCache("audio_cache.dat");
			Audio491400.this.audioCacheService.switchFile("Audio491400_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio491400.this.cacheBound = false;
			// The cache loader is dropped with the connection so nothing keeps using a cache
			// service that has gone away.
			Audio491400.this.cacheLoader = null;
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	// Toggles the current time while paused so that it blinks.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until currentTimeView has been looked up by setCurrentTime. Each tick
			// shows or hides the view and flips blinkVisible, so visibility alternates on every
			// tick.
			if (Audio491400.this.currentTimeView != null) {
				if (Audio491400.this.blinkVisible) {
					Audio491400.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio491400.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio491400.this.blinkVisible = !Audio491400.this.blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and current-time text, then re-posts itself
	 * after 1000 ms, but only while the service is playing, so the loop stops by itself on pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio491400.this.audioService != null) {
				if (Audio491400.this.seekBar != null) {
					int position = Audio491400.this.audioService.getPosition();
					// A position of -1 means the service has none; the text then shows 0:00
					// instead of a formatted -1.
					if (position != -1) {
						Audio491400.this.seekBar.setProgress(position);
						Audio491400.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio491400.this.seekBar.setProgress(position);
						Audio491400.this.setCurrentTime("0:00");
					}

					if (Audio491400.this.audioService.isPlaying()) {
						Audio491400.this.seekBar.postDelayed(Audio491400.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio491400_activity_title);
		// The control bar lives behind a ViewStub; when inflation yields nothing the stub is
		// hidden so no empty space is left.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility later; it does its own lookup if these are still null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat are not cached; they all route through onClick, which
		// tells them apart by view id.
		ImageButton button;
		if ((button = (ImageButton) this.findViewById(R.id.prev)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) this.findViewById(R.id.next)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
			button.setOnClickListener(this);
		}

		// The list needs a LinearLayoutManager held in a field, because savePlaybackState reads
		// the first fully visible row from it and setupPlaylistView scrolls it.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Only resolved when still at the -1 default.
		if (this.accentColor == -1) {
			this.accentColor = AppInfo.getDefaultColor(this);
		}

		boolean restoring;
		if (bundle != null) {
			// restoring starts as whether the track info dialog was showing and becomes true as
			// well when a track info fetch was in progress.
			restoring = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoring;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				// A fetch in progress counts as restoring too, so the playlist load below asks for
				// a zero max age rather than the 24-hour one.
				restoring = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// Restores the refresh-animation request and the expandable flags, so a recreation
			// while the manager is busy does not recompute them.
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoring = false;
		}

		Intent intent;
		if ((intent = this.getIntent()) != null) {
			// The auto-play index comes from the launching intent on every creation, including
			// recreation after rotation.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A running manager load means a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
		// deliver the playlist, so nothing is built here in that case.
		this.refreshPending = false;
		// The playlist counts as expandable depending on the track type and file arrays.
		// Expandable playlists go through the manager; others are built synchronously from the
		// resource arrays and shown at once.
		if (!Audio491400_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio491400_track_types,
					R.array.Audio491400_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Max age is 86 400 000 ms (24 hours) on a fresh start and 0 when restoring a
				// dialog or fetch, and is passed to the manager as MAX_AGE_MILLISECS.
				this.loadPlaylist(!this.showingTrackInfo && !restoring ? 86400000L : 0L);
			} else {
				// Uses the same uri and id values as expandPlaylist, so a locally built playlist
				// and a manager-built one carry the same identifiers.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.uri = "Audio491400/playlist_925668_245788_491400";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio491400_track_files,
						R.array.Audio491400_track_titles, R.array.Audio491400_track_descriptions,
						R.array.Audio491400_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.setupPlaylistView();
			}
		} else {
			// With a saved bundle the expandable flags were already restored above; on a fresh
			// start while the manager is busy they are computed here.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio491400_track_types, R.array.Audio491400_track_files);
			}

			// Shows the refresh animation if the manager is mid-expansion; the EXPANDED or ERROR
			// broadcast stops it.
			if (Audio491400_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display;
		// getDefaultDisplay may return null, in which case displayRotation keeps -1.
		if ((display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
		// calls it again with a concrete colour later.
		this.applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView;
			if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the mark.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio491400_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status;
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			if ((status = Audio491400_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.zalvorio.sitibadriah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalvorio.sitibadriah.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Filters for playback state, now-playing text, position, track change and error
		// broadcasts from the audio service.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.zalvorio.sitibadriah.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvorio.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvorio.sitibadriah.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvorio.sitibadriah.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvorio.sitibadriah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.zalvorio.sitibadriah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvorio.sitibadriah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Brings the control bar up to date with whatever service state is already known before
		// the connection callback arrives.
		this.updateControls();
	}

	@Override
	protected void onPause() {
		// Saves list scroll position and player state on every pause, so setupPlaylistView can
		// scroll back later.
		super.onPause();
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hands the playlist to the manager for saving unless it is already saving or expanding,
		// so two manager jobs are not started at once.
		if (this.playlistExpandable && !Audio491400_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds even when the bind is still pending, so the connection does not outlive the
		// started period.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Unregistering here matches the registration in onStart; leaving one registered would
		// deliver broadcasts to a stopped activity.
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these cached views makes the next updateControls and setTrackTitle look them up
		// again; a null trackTitleView also makes updateControls refresh the title from the
		// service.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The fetch task is cancelled before the activity is torn down, so its callback does not
		// open dialogs on a destroyed activity.
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		this.stopProgressBlink();
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
			LinearLayout controls;
			if ((controls = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
				controls.setBackgroundColor(this.toolbarSwatch);
			}
		}

		this.applyThemeColors(color);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * With color -1 the active colour is the toolbar theme's foreground; if the theme attribute
	 * does not resolve, the previous activeColor stays. Play, pause, prev, next, title and times
	 * take the active colour, while shuffle and repeat take the inactive one until
	 * updateModeIndicators recolours them by mode.
	 */
	private void applyThemeColors(int color) {
		int themeRes;
		if (color == -1) {
			if ((themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}

		// The inactive colour defaults to the active one and becomes the theme's secondary
		// foreground, derived from the active colour, when the toolbar theme resolves.
		this.inactiveColor = this.activeColor;
		if ((themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
		}

		ImageView imageView;
		if ((imageView = (ImageView) this.findViewById(R.id.play)) != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		if ((textView = (TextView) this.findViewById(R.id.track_title)) != null) {
			textView.setTextColor(this.activeColor);
		}

		if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
			textView.setTextColor(this.activeColor);
		}

		if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * False for null and for the URI stored in lastBadHtml. Example: after a fetch for stream U
	 * returns null, lastBadHtml is U, so asking again for U shows empty info without fetching.
	 */
	private boolean isHtmlChanged(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Asks the cache service for the local path of a cached name and checks that the file exists.
	 * False when the cache service is not bound or the name is null or empty.
	 */
	private boolean isCachedFile(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getCachedFilePath(path)).exists();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title falls back to the track_has_no_title string instead of
					// leaving the field blank.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would clamp to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio491400.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Live streams fetch server metadata unless their URI is the one marked bad. Other
			// tracks read tags from an asset file descriptor or a remote URI. Both paths end in
			// showing dialog 2, and a missing item just closes the progress dialog.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isHtmlChanged(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataFetched(TrackResult metadata) {
								// A null result marks this URI as bad, so the next request for it
								// skips the network and shows title and description only.
								if (metadata == null) {
									Audio491400.this.lastBadHtml = item.uri;
								}
								Audio491400.this.showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.currentTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					this.showTrackInfo(item, TrackResult.empty());
					return;
				}

				this.pendingItem = item;
				TrackTagListener listener = new TrackTagListener() {
					@Override
					public void onTagsFetched(final String title, final String album, final String artist, final String year) {
						// The tag callback posts its UI work through the handler: it closes the
						// progress dialog, clears the fetch state, fills the trackInfo fields and
						// opens dialog 2.
						Audio491400.this.handler.post(new Runnable() {
							@Override
							public final void run() {
								Audio491400.this.removeDialog(3);
								Audio491400.this.currentTask = null;
								Audio491400.this.pendingItem = null;
								// Empty or missing tag titles fall back to the playlist item's
								// title. The stream status text is blanked because it only applies
								// to live streams.
								Audio491400.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								Audio491400.this.trackInfoAlbum = album;
								Audio491400.this.trackInfoArtist = artist;
								Audio491400.this.trackInfoYear = year;
								Audio491400.this.trackInfoShoutcast = "";
								Audio491400.this.trackInfoDescription = item.description;
								Audio491400.this.trackInfoScrollY = 0;
								Audio491400.this.showingTrackInfo = true;
								Audio491400.this.showDialog(2);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetFileDescriptorFetchTask task = new AssetFileDescriptorFetchTask(listener);
					this.currentTask = task;
					try {
						String uri = item.uri;
						String folder = this.playlist.folder;
						// Asset paths are joined with the playlist folder when one is set.
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened the fetch is abandoned, its state
						// cleared and the progress dialog removed, so no info dialog follows.
						e.printStackTrace();
						this.currentTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio491400.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}

				// Non-asset, non-live tracks have their tags read from the URI by the remote fetch
				// task.
				RemoteTagFetchTask task = new RemoteTagFetchTask(listener);
				this.currentTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch; removal is posted so it runs after
			// the current showDialog call has returned.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio491400.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							Audio491400.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio491400.this.showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog(3) builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Audio491400.this.currentTask != null) {
						Audio491400.this.currentTask.cancel(true);
						Audio491400.this.currentTask = null;
						Audio491400.this.pendingItem = null;
						Audio491400.this.removeDialog(3);
					}

				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch through the handler: the
	 * progress dialog is removed, the fields are filled from the metadata, the scroll is reset to
	 * the top and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult metadata) {
		this.currentTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio491400.this.removeDialog(3);
					Audio491400.this.setTrackInfo(item, metadata);
					Audio491400.this.trackInfoScrollY = 0;
					Audio491400.this.showingTrackInfo = true;
					Audio491400.this.showDialog(2);
					Audio491400.this.isHtmlChanged(item.uri);
				}
			});
		}

	}

	/**
	 * Fills the trackInfo fields for a live stream. Artist, album and year are always blanked, and
	 * the description always comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackResult metadata) {
		String shoutcast;
		// TrackResult.empty() is compared by identity, so only a real fetched result produces the
		// status block.
		if (metadata != null && metadata != TrackResult.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty stream title is appended after a blank line. Example: item title "Radio"
			// and stream title "Song" give "Radio", an empty line, then "Song", using the platform
			// line separator.
			this.trackInfoTitle = metadata.getTitle().length() > 0
					? item.title + separator + separator + metadata.getTitle() : item.title;
			// Five lines: online when serverStatus is non-zero and offline when it is zero, then
			// current and unique listeners, peak listeners, maximum listeners and bitrate, each
			// from a formatted string resource.
			shoutcast = new StringBuilder()
					.append(this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Second step of setting a sound: needs external storage write permission. The request kind
	 * doubles as the permission request code, so onRequestPermissionsResult can tell ringtone,
	 * notification and alarm apart and finish the job.
	 */
	private void requestRingtonePermission(int request, int position) {
		this.pendingWriteRequest = request;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog comes first; only OK goes on
			// to the system request, while Cancel or dismissing clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio491400.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio491400.this.pendingWriteRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio491400.this.pendingWriteRequest = -1;
									Audio491400.this.pendingTrackIndex = -1;
									break;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Audio491400.this.pendingWriteRequest = -1;
								Audio491400.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request);
			}

		} else {
			// Already granted: request 1 sets a ringtone, 2 a notification sound and 3 an alarm
			// sound, then the pending state is cleared.
			switch (request) {
			case 1:
				this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(position, RingtoneManager.TYPE_ALARM);
			}

			this.pendingWriteRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when system settings are not writable: explains the need, then on OK opens the
	 * system screen that manages write-settings access for this app with request code 50.
	 * onActivityResult checks again and continues with requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int request, int position) {
		this.pendingWriteRequest = request;
		this.pendingTrackIndex = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalvorio.sitibadriah"));
							Audio491400.this.startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio491400.this.pendingWriteRequest = -1;
							Audio491400.this.pendingTrackIndex = -1;
							break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio491400.this.pendingWriteRequest = -1;
						Audio491400.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same click listener is used for both buttons, so each caller switches on the button
	 * value to tell OK from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				outer: switch (groupId) {
				case 1:
					if (this.ringtoneEnabled) {
						// Write-settings access is checked first, so the storage-permission step
						// only runs once system settings can be written.
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(1, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(2, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(3, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				// Shares a line built from the track's title, artist, album, year and possibly its
				// URI; an empty line falls back to a listening_to message naming the app.
				case 4:
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String text = this.buildShareText(audioItem);
								String shareText = text.length() == 0
										? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor))
										: text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				default:
					switch (groupId) {
					// Download then play: a PendingIntent is built that will later start
					// AudioService on this track index, carrying the playlist id, manager action
					// prefix, title and a second PendingIntent that reloads the saved playlist
					// file. The download is handed to the bound cache service or, when unbound,
					// sent as a DOWNLOAD intent with auto-play set.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own id from IdGenerator;
								// PendingIntents that differ only in extras would otherwise match
								// and be reused by the system.
								int requestCode = IdGenerator.nextId();
								Playlist list = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.zalvorio.sitibadriah.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.zalvorio.sitibadriah.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.zalvorio.sitibadriah.extra.PLAYER_TYPE", 0);
								if (list != null) {
									playIntent.putExtra("com.zalvorio.sitibadriah.extra.PLAYLIST_ID", list.id);
								}

								playIntent.putExtra("com.zalvorio.sitibadriah.extra.PLAYLIST_MANAGER_PREFIX",
										Audio491400_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.zalvorio.sitibadriah.extra.TITLE", title);
								}

								Intent loadIntent = Audio491400_PlaylistManager.createLoadIntent(this,
										"Audio491400_playlist.json");
								playIntent.putExtra("com.zalvorio.sitibadriah.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (service != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, service);
										break;
									}

									Intent downloadIntent = new Intent("com.zalvorio.sitibadriah.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT", service);
									this.startService(downloadIntent);
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break outer;
					// Download without playing: the bound cache service downloads directly,
					// otherwise a DOWNLOAD intent with auto-play off is sent. Live streams and
					// items that are not cacheable are skipped.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.downloadFile(audioItem.uri);
									return true;
								}

								Intent downloadIntent = new Intent("com.zalvorio.sitibadriah.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zalvorio.sitibadriah.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break outer;
					case 13:
						// Cancelling needs the bound cache service; without it the item is
						// consumed and nothing happens.
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break outer;
					case 14:
					case 15:
						this.playTrack(itemId);
						break;
					// Pause and stop only act when the service is on this playlist and the chosen
					// row is its current track; any other row is ignored.
					case 16:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist())
								&& this.playlist.isCurrentTrack(itemId)) {
							this.audioService.retryCount = 0;
							this.audioService.setStopRequested(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this,
									this.audioService.getClass()));
							return true;
						}
						break outer;
					case 17:
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist())
								&& this.playlist.isCurrentTrack(itemId)) {
							this.audioService.retryCount = 0;
							this.audioService.setStopRequested(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass()));
							return true;
						}
						break outer;
					// Restart from the beginning. For the current track the service seeks to 0 and
					// the stored cache progress is reset; for another track only the stored
					// progress is reset. The list is refreshed so rows show the new progress.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
								this.audioService.retryCount = 0;
								this.audioService.setStopRequested(false);
								this.audioService.seekTo(0);
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
								changed = true;
							}

							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break outer;
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent to the cache service when it is not bound.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCachedFile(audioItem.uri);
									return true;
								}

								Intent deleteIntent = new Intent("com.zalvorio.sitibadriah.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zalvorio.sitibadriah.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
								return true;
							}
						}
						break outer;
					default:
						return super.onContextItemSelected(item);
					}

					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					return true;
				}
			} else if (this.playlist != null) {
				// Track info: the item is kept as pendingItem and dialog 3 is shown, whose
				// onPrepareDialog starts the fetch.
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}
			// Reached for groups whose feature is off or whose preconditions fail, so the tap is
			// consumed without any action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Marks the track current in this playlist, then, when the adapter has a row there and the
	 * service is connected, hands the playlist to the service with a reset retry count and stop
	 * flag and sends the play action with the track index.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentTrack(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setStopRequested(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zalvorio.sitibadriah.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the title view makes updateControls take the new now-playing text from the
			// service.
			this.trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind; updateControls
			// then runs from the connection callback instead of here.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateControls();
		}
	}

	@Override
	public final void onItemSelected(int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onBuildContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play sends the current track index, or 0 without a playlist. Previous and next go through
	 * the service only when it is on this playlist; otherwise they just move this playlist's
	 * selection and redraw the list without starting playback. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.zalvorio.sitibadriah.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentTrack() : 0);
					intent.putExtra("com.zalvorio.sitibadriah.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(
							new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter;
					if ((adapter = this.recyclerView.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(
							new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter;
					if ((adapter = this.recyclerView.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * True only when the service and playlist both exist and the service's playlist isSameAs this
	 * one; most control updates depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Writes the first fully visible row, the player state and the current track to this
	 * activity's own preferences. NO_POSITION (no complete row visible) is stored as 0, and commit
	 * writes synchronously before the pause completes.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible;
			if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences preferences;
			if ((preferences = this.getPreferences(MODE_PRIVATE)) != null) {
				SharedPreferences.Editor editor;
				if ((editor = preferences.edit()) != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentTrack());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it to the JSON
	 * file afterwards. The empty builder playlist is placed in the manager's static slot before
	 * the service starts, so the manager finds it; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio491400_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.uri = "Audio491400/playlist_925668_245788_491400";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio491400_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio491400_track_files);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio491400_track_titles);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio491400_track_descriptions);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio491400_track_types);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", "Audio491400_playlist.json");
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and swaps in the new playlist on later calls, then scrolls to the
	 * row saved by savePlaybackState and handles a pending auto-play or refresh.
	 */
	private void setupPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio491400));
		} else {
			PlaylistAdapter adapter;
			if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
				adapter.swapPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences;
		if ((preferences = this.getPreferences(MODE_PRIVATE)) != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		boolean isCurrent;
		if (this.playlist != null && this.audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist.
			// Example: service paused on this same playlist gives isCurrent true, so nothing
			// restarts, yet autoPlayTrack is still cleared.
			if (this.autoPlayTrack >= 0) {
				isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// Without a pending auto-play or refresh it returns here and leaves refreshPending
				// untouched.
				if (!this.refreshPending) {
					return;
				}

				isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(0);
				}
			}

			this.refreshPending = false;
		}
	}

	/**
	 * Looks up and caches the time view on first use; the blink timer relies on this cached view.
	 */
	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * The seek bar is looked up again on every call, because onStop clears it. The enabled path
	 * runs only while the service plays this playlist; otherwise the bar, times and title are
	 * reset to the no-track state and blinking stops.
	 */
	private void updateControls() {
		if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed from the service when the view is not cached, when
					// there is no status text, or when it still shows no_track; a title already
					// set by a broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					String time;
					int position;
					// A position or duration of -1 is shown as 0:00 rather than being formatted.
					if ((position = this.audioService.getPosition()) != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}

					this.setCurrentTime(time);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The one-second progress updater is only started while playing; it stops
					// re-posting itself once playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// User drags seek the service only while it is playing this playlist; the time
				// text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio491400.this.audioService != null) {
							if (Audio491400.this.isPlayingCurrentPlaylist()) {
								Audio491400.this.audioService.seekTo(progress);
							}
							Audio491400.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopProgressBlink();
				RecyclerView.Adapter adapter;
				if ((adapter = this.recyclerView.getAdapter()) != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service is on this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressPending is
	 * set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressPending = false;
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks and saved state
	 * see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	private void startProgressBlink() {
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	/**
	 * Only stops when the time view is cached, and then forces it visible so a blink cannot leave
	 * it hidden.
	 */
	private void stopProgressBlink() {
		if (this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Ignores null or empty messages; one Toast, created with empty text, is reused and given each
	 * new message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive colour, and SHUFFLE keeps the current icon
	 * in the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button;
		if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Reads the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name that
	 * is not a constant makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks are
	 * only reached when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to this playlist, shuffling it for SHUFFLE, then to the service's playlist.
	 * The indicator is redrawn, the name stored under PLAYLIST_MODE and the message shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist list;
		if ((list = this.playlist) != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				list.shuffle();
			}
		}

		if (this.audioService != null) {
			list = this.audioService.getPlaylist();
		} else {
			list = null;
		}

		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (this.playlist != null) {
					// The service's playlist is reshuffled only when its order differs from this
					// playlist's, so a list already in the same order is not shuffled a second
					// time.
					reshuffle = !list.hasSameOrder(this.playlist);
				}

				if (reshuffle) {
					list.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			SharedPreferences.Editor editor;
			if ((editor = preferences.edit()) != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the repeat icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view;
		if ((view = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
			int color;
			switch (mode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Same pattern as getShuffleMode: the name under REPEAT_MODE, default OFF, and valueOf throws
	 * on a name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The mode goes to the service first, then to this playlist, then to the indicator and
	 * preferences, so playback and display agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			SharedPreferences.Editor editor;
			if ((editor = preferences.edit()) != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Builds "title (details)" with the details that are present, adds the URI when the item asks
	 * for it, and wraps the result in listening_to. An item without a title shares its URI alone.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Examples: artist A, album B and year C give "T (A, B, C)"; album B with year C
				// gives "T (B, C)"; only year C gives "T (C)"; none of the three leaves "T".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// When shouldShareUri is true the URI follows the title after a space.
				text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Empty text stays empty rather than becoming an empty listening_to line, so callers can
		// substitute the app name.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * Share is pinned as an always-shown action with its icon when enabled and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and a refresh animation
	 * requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem;
			if ((shareItem = menu.findItem(R.id.share)) != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus to match the stored modes each
	 * time the menu opens; repeat defaults to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId;
		MenuItem modeItem;
		MenuItem checkedItem;
		SubMenu subMenu;
		if ((modeItem = menu.findItem(R.id.shuffle_mode)) != null && (subMenu = modeItem.getSubMenu()) != null) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				itemId = R.id.shuffle_mode_off;
			} else {
				itemId = R.id.shuffle_mode_on;
			}

			if ((checkedItem = subMenu.findItem(itemId)) != null) {
				checkedItem.setChecked(true);
			}
		}

		if ((modeItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = modeItem.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			itemId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;
			default:
				break;
			}

			if ((checkedItem = subMenu.findItem(itemId)) != null) {
				checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.zalvorio.sitibadriah.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves list position and player state before expanding, so the rebuilt list can scroll
		// back to the same row.
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String text = "";
			// Prefers the service's now-playing text plus the current item's URI; without a track
			// in the service, the line is built from this playlist's current item; with neither,
			// the app name is used.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentTrack() != -1) {
				text = this.buildShareText(this.playlist.getCurrentItem());
			}

			String shareText = text.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * start an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.LOAD",
				null, this, Audio491400_PlaylistManager.class);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", "Audio491400_playlist.json");
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, so the save
	 * sees this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.action.SAVE", null, this,
				Audio491400_PlaylistManager.class);
		intent.putExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME", "Audio491400_playlist.json");
		Audio491400_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Writing system settings needs an explicit grant only from Android M on; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingWriteRequest != -1 && this.pendingTrackIndex != -1) {
					this.requestRingtonePermission(this.pendingWriteRequest, this.pendingTrackIndex);
				}
			} else {
				this.pendingWriteRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingWriteRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Devices whose phone type is NONE report false; a missing TelephonyManager is treated as
	 * having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks that external storage is mounted, the playlist exists, the index is valid, the item
	 * is not a live stream, and, for ringtones, that the device has phone service. Each failure
	 * shows a toast. SetRingtoneService then receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}

					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.RINGTONE_TYPE",
							type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Throws for any value other than the three RingtoneManager types; callers reach it only
	 * through request kinds 1 to 3, which map onto those types.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Carries the service's position and player state into a new playlist before handing it to the
	 * service. When the service's list is the same playlist but does not match this one, the
	 * service's current item is located in the new list and made current. Example: the service's
	 * item X was at index 3 but sits at 5 after expansion, so indexOf yields 5.
	 */
	private void syncServicePlaylist(Playlist list) {
		if (this.audioService != null && list != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						return;
					}

					// The service's own index is kept when its item there is the one playing;
					// otherwise the current item is looked up by object, then by URI, and stays -1
					// when there is no current item.
					int index = servicePlaylist.getCurrentTrack();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (list.isValidIndex(index)) {
						list.setCurrentTrack(index);
					}
				}

				// The new list takes the service's playback state even when no index was moved.
				list.playerState = this.audioService.getState();
			}

			// The list is handed to the service whenever the service is connected, including when
			// the service had no playlist.
			this.audioService.setPlaylist(list);
			this.audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist with the
	 * user's current modes and rebuild the view; NOT_LOADED starts an expansion; an
	 * ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			// updateService is false whenever audioService is null, which keeps the later
			// setPlaylist call from touching a missing service, and also when the service holds a
			// different non-null playlist.
			if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio491400.this.audioService == null || Audio491400.this.audioService.getPlaylist() != null
						&& !Audio491400.this.audioService.getPlaylist().isSameAs(Audio491400.this.playlist)) {
					updateService = false;
				}

				// The modes are read before the playlist is replaced, because getShuffleMode and
				// getRepeatMode can fall back to the current playlist's values.
				Playlist.RepeatMode repeatMode = Audio491400.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio491400.this.getShuffleMode();
				Playlist loaded = Audio491400_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio491400.this.playlist = loaded;
					Audio491400.this.playlist.repeatMode = repeatMode;
					Audio491400.this.playlist.shuffleMode = shuffleMode;
					Audio491400.this.syncServicePlaylist(Audio491400.this.playlist);
					Audio491400.this.setupPlaylistView();
					Audio491400.this.updateModeIndicators();
					// A freshly loaded playlist is saved straight back through the manager.
					Audio491400.this.savePlaylist();
					if (updateService) {
						Audio491400.this.audioService.setPlaylist(Audio491400.this.playlist);
						Audio491400.this.audioService.retryCount = 0;
					}

					Audio491400.this.updateControls();
					if (Audio491400.this.audioService != null && Audio491400.this.isPlayingCurrentPlaylist()
							&& Audio491400.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio491400.this.startProgressBlink();
					}
				}
				return;
			}

			if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio491400.this.expandPlaylist();
				return;
			}

			// Same installation as LOADED without the save, since expandPlaylist already asked the
			// manager to save after expanding; the refresh animation is stopped even when no
			// playlist came back.
			if ("com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio491400.this.audioService == null || Audio491400.this.audioService.getPlaylist() != null
						&& !Audio491400.this.audioService.getPlaylist().isSameAs(Audio491400.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio491400.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio491400.this.getShuffleMode();
				Playlist expanded = Audio491400_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio491400.this.playlist = expanded;
					Audio491400.this.playlist.repeatMode = repeatMode;
					Audio491400.this.playlist.shuffleMode = shuffleMode;
					Audio491400.this.syncServicePlaylist(Audio491400.this.playlist);
					Audio491400.this.setupPlaylistView();
					Audio491400.this.updateModeIndicators();
					if (updateService) {
						Audio491400.this.audioService.setPlaylist(Audio491400.this.playlist);
						Audio491400.this.audioService.retryCount = 0;
					}
				}

				Audio491400.this.stopRefreshAnimation();
				return;
			}

			// Only ERROR broadcasts are examined; their STATUS extra names a PlaylistStatus, and
			// only ERROR_EXPANDING changes the screen.
			if (!"com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalvorio.sitibadriah.Audio491400.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalvorio.sitibadriah.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio491400.this.stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalvorio.sitibadriah.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvorio.sitibadriah.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist, so updates
	 * about another playlist never touch this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio491400.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalvorio.sitibadriah.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalvorio.sitibadriah.extra.STATE");
				intent.getIntExtra("com.zalvorio.sitibadriah.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button at once, shows the new title and resets the
				// progress, so the bar looks active before playback begins.
				case Preparing:
					if (Audio491400.this.audioService != null) {
						Audio491400.this.setTrackTitle(Audio491400.this.audioService.getNowPlayingText());
					}

					Audio491400.this.updatePlayPauseButtons(true);
					Audio491400.this.stopProgressBlink();
					if (Audio491400.this.seekBar != null) {
						Audio491400.this.seekBar.setProgress(0);
					}

					Audio491400.this.setCurrentTime("0:00");
					break;
				case Stopped:
					Audio491400.this.resetProgress();
					Audio491400.this.updatePlayPauseButtons(false);
					Audio491400.this.stopProgressBlink();
					// On stop the title is blanked unless it already shows no_track.
					if (Audio491400.this.statusText != null
							&& !Audio491400.this.statusText.equals(Audio491400.this.getString(R.string.no_track))) {
						Audio491400.this.setTrackTitle("");
					}
					break;
				// Playing rebuilds the whole bar, which also restarts the one-second progress
				// updater; Paused shows play and starts the time blinking.
				case Playing:
					Audio491400.this.updateControls();
					Audio491400.this.updatePlayPauseButtons(true);
					Audio491400.this.stopProgressBlink();
					break;
				case Paused:
					Audio491400.this.updatePlayPauseButtons(false);
					Audio491400.this.startProgressBlink();
					break;
				default:
					break;
				}

				// Every state change redraws the list so the rows reflect the new playback state.
				RecyclerView.Adapter adapter = Audio491400.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Position updates carry the position in SEEK_POSITION, defaulting to 0 when missing.
			if ("com.zalvorio.sitibadriah.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio491400.this.seekBar != null) {
					int position = intent.getIntExtra("com.zalvorio.sitibadriah.extra.SEEK_POSITION", 0);
					Audio491400.this.seekBar.setProgress(position);
					Audio491400.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.zalvorio.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalvorio.sitibadriah.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// Empty text shows no_track. Non-empty text is blanked while the service is
					// stopped and a title other than no_track is already shown, matching what the
					// Stopped branch does.
					if (Audio491400.this.audioService != null
							&& Audio491400.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio491400.this.statusText != null
							&& !Audio491400.this.statusText.equals(Audio491400.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio491400.this.getString(R.string.no_track);
				}

				Audio491400.this.setTrackTitle(text);
				return;
			}

			// For ERROR broadcasts the ERROR_MESSAGE extra replaces the title.
			if (!"com.zalvorio.sitibadriah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalvorio.sitibadriah.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalvorio.sitibadriah.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio491400.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the service's playback state, off the main thread, and reports whether any record
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio491400 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean changed = false;
			if (list != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = AudioSettings.isCacheEnabled();
				boolean autoDownload = AudioSettings.isQueuedDownloadAllowed();
				// With a connected service the loop also updates queued and playing states;
				// without one only the download flags are reconciled. Cancellation is checked
				// before each item.
				if (this.activity.audioService != null) {
					boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.none();
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matches = item.isSameTrack(currentItem);
							// Untracked URIs are skipped; only items the cache service already
							// tracks are reconciled.
							if (this.activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is disabled or the
								// file is gone. A record in the DOWNLOADED state without the flag
								// gets the flag when the file exists, and is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when queued downloads are allowed
								// and the item is cacheable and not live. A record still marked
								// PLAYING or STREAMING is set to STOPPED unless it is the
								// service's current track on this playlist.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !matches)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, PAUSED while paused, and
							// untouched in any other state.
							if (isCurrent && matches) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service the same flag reconciliation runs, but queued and
					// playing states are left untouched.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled, some record changed and
			// the list still exists.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
