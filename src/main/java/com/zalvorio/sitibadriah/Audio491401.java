/*
 * Screen that lists a fixed set of audio tracks, plays them through a bound AudioService and
 * drives the seek bar, play/pause, previous/next, shuffle and repeat controls. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio491401_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them. The service connection and AudioServiceReceiver keep the controls
 * in step with playback. Long-pressing a track offers track info (fetched by background tasks into
 * a dialog), sharing, and setting it as ringtone, notification or alarm sound after a two-stage
 * permission flow.
 */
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
 * Acts as its own click listener for the music controls and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemSelected and long presses in
 * onBuildContextMenu and onContextItemSelected.
 */
public class Audio491401 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this screen; only isParentReachable consults it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // music fields
    private String statusText; // text currently shown as track title
    /**
     * Swatch colour received in onToolbarSwatchReady and painted behind the music controls; it
     * keeps its previous value until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Set and cleared by cacheConnection's callbacks, alongside cacheService.
     */
    private boolean cacheBound;
    /**
     * Set in playerConnection.onServiceConnected and nulled in onDestroy, but not on disconnect,
     * so a non-null value alone does not prove the binding is live; serviceBound tracks that.
     */
    private AudioService audioService; // audio player service
    private AudioServiceReceiver audioReceiver; // audio service broadcast listener
    /**
     * Null unless cacheConnection has connected; the cache actions in onContextItemSelected then
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService; // audio caching service
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's playlist and both
     * services.
     */
    private CacheSyncTask cacheTask; // synchronizes audio cache with playlist/player
    /**
     * Read from the launching intent in onCreate and consumed once, by refreshList or by the
     * service connection, which reset it to -1 when they act on it.
     */
    private int autoPlayTrack = -1; // index of track to play after refresh
    /**
     * When true, refreshList or the service connection start track 0. onCreate clears it, and both
     * consumers reset it after trying.
     */
    private boolean autoPlayFirst;
    private SetRingtoneReceiver ringtoneReceiver; // set ringtone broadcast listener
    private PlaylistManagerReceiver playlistReceiver; // playlist manager broadcast listener
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decides between a playlist built at once from resource arrays and one loaded, expanded and
     * saved through the playlist manager; it is restored from saved state.
     */
    private boolean playlistExpandable; // true if playlist can be expanded
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean progressPending; // indicates progress spinner in action bar needs to be started when it becomes visible
    private boolean refreshNeeded; // indicates refresh item in action bar needs to be enabled when it becomes visible
    private Playlist playlist; // the playlist
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveTask pendingTask;
    /**
     * Found in onCreate and assumed non-null afterwards: playTrack, the receivers and the control
     * handlers call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Stays null when refreshNeeded is false, because onCreateOptionsMenu then removes the refresh
     * item from the menu.
     */
    private MenuItem refreshItem; // action bar item to trigger refresh when progress is complete
    private SeekBar seekBar; // tracks current playing location in AudioItem
    private TextView currentTimeView; // displays current playing position in AudioItem
    private TextView totalTimeView;
    private TextView trackTitleView; // title of current AudioItem
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound; // true if bound to audioService
    /**
     * onStart binds only when both flags are false, and onStop unbinds when either is set, so a
     * binding still in progress is also released.
     */
    private boolean serviceBinding; // true if currently connecting to audioService
    private boolean ringtoneMenuEnabled = true;     // true if Set As Ringtone context menu is enabled
    private boolean notificationMenuEnabled = true; // true if Set As Notification Sound context menu is enabled
    private boolean alarmMenuEnabled = true;        // true if Set As Alarm Sound context menu is enabled
    private boolean shareMenuEnabled = true;        // true if Share context menu is enabled
    private boolean shareActionEnabled = true;      // true if Share action item is enabled
    /**
     * Tint for play, pause, previous, next and the time and title texts. applyToolbarColor
     * replaces the initial value, and darkIconColor is derived from it.
     */
    private int lightIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive modes; applyToolbarColor
     * derives it from lightIconColor when a toolbar theme resolves.
     */
    private int darkIconColor = -536870913;
    /**
     * Together with pendingTrackIndex it carries one request across dialogs, the system settings
     * screen and the permission callback; the ending paths reset both to -1.
     */
    private int permissionRequestCode = -1;  // saves permission requestCode when requesting WRITE_EXTERNAL_STORAGE or WRITE_SETTINGS
    private int pendingTrackIndex = -1;      // saves index of track we're setting ringtone/sound with when requesting permission
    /**
     * Created lazily once and reused by showToast, so a new message updates the existing toast's
     * text.
     */
    private Toast toast; // used to show transient messages
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured once in onCreate; it stays -1 until then, or when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Compose track title and author text
     *
     * @param item An item in the playlist.
     * @return Full track title and author text.
     */
    private String buildTitle(AudioItem item)
    {
        // Accumulates the result; it stays empty for a null item, or for an item with neither
        // title nor uri.
        String title = "";
        boolean hasName;
        boolean hasAlbum;
        boolean hasArtist;

        if (item != null)
        {
            // Without a title the bare uri is used, and none of the name, album, artist or
            // shared-uri parts below are appended.
            if (item.title == null || item.title.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
            else
            {
                title = item.title;

                hasName = (item.name != null && item.name.length() > 0);
                hasAlbum = (item.album != null && item.album.length() > 0);
                hasArtist = (item.artist != null && item.artist.length() > 0);

                // Details follow the title in parentheses, comma-separated in name, album, artist
                // order, skipping empty ones. Title Song with album A and artist R gives Song (A,
                // R); with only a name N it gives Song (N).
                if (hasName || hasAlbum || hasArtist)
				{
                    title += " (";

                    if (hasName)
					{
                        title += item.name;
						if (hasAlbum)
						{
							title += ", ";
							title += item.album;
						}
                        if (hasArtist)
                            title += ", " + item.artist;
                    }
					else if (hasAlbum)
					{
                        title += item.album;
                        if (hasArtist)
                            title += ", " + item.artist;
                    }
					else if (hasArtist)
					{
                        title += item.artist;
                    }

                    title += ")";
                }

                // For a shareable item the uri is appended after a space, so Song (A, R) with uri
                // u becomes Song (A, R) u before it is wrapped in the listening_to string.
                if (item.shouldShareUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
        }

        // A null item or an empty title gives an empty result, so callers fall back to the app name.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : title;
    }

	/**
	 * Runs the storage-permission stage of setting a track as a sound; the write-settings stage,
	 * when needed, has already passed through requestWriteSettingsPermission and onActivityResult.
	 * The code and position are stored first because, with the permission missing, the work
	 * resumes later in onRequestPermissionsResult, which reads them back. With the permission
	 * held, codes 1, 2 and 3 call setRingtone at once as ringtone, notification or alarm sound,
	 * and the pending state is cleared.
	 */
	private void startPermissionFlow(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the explanation dialog comes first, and
			// only its OK button issues the real request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field rather than the requestCode parameter,
                                // because the click arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio491401.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            // Declining leaves nothing pending, so a later permission result
                            // cannot act on a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button is treated like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No rationale is needed, so the system request is made directly; the answer
				// arrives in onRequestPermissionsResult with this code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Only the three sound codes map to a ringtone type. Any other code does nothing here,
			// but the pending state is still reset below.
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow modifying system settings, then open the system settings screen for this app.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Stored so onActivityResult can pass the same code and index to startPermissionFlow once
		// the user returns from the settings screen.
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this application id rather
						// than the general list.
						intent.setData(Uri.parse("package:com.zalvorio.sitibadriah"));
						// The user's choice is not returned directly; onActivityResult checks
						// canWriteSettings again when this request code comes back.
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel or dismissal drops the pending request, so the settings screen is
						// never opened.
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Set a track as ringtone, notification sound or alarm sound.
	 *
	 * @param position Index of the track in the playlist.
	 * @param type RingtoneManager type.
	 */
	private void setRingtone(int position, int type)
	{
		// Checks run in a fixed order: external storage mounted, playlist present, valid index,
		// non-null item, not a live stream, then phone available for ringtones. The first failure
		// shows a toast and stops; only when all pass is SetRingtoneService started to do the
		// work.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				// An out-of-range position leaves audioItem null and ends in the
				// could-not-get-item toast.
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; on a device reporting
					// PHONE_TYPE_NONE, notification and alarm sounds are still allowed.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service does the actual work; its outcome is broadcast as RINGTONE_SET
					// or ERROR to SetRingtoneReceiver, which is registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalvorio.sitibadriah.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to the string resource used in toast messages. Any other type
	 * throws IllegalArgumentException, so callers pass only the ringtone, notification or alarm
	 * constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Load playlist for activity
	 *
	 * @param maxAge Maximum age of the saved playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The load runs in the manager service. The reply arrives as BROADCAST_PLAYLIST_LOADED, or
		// as BROADCAST_PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
		// playlist instead.
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio491401_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

    /**
     * Show track info in popup dialog.
     *
     * @param item Audio item associated with track info.
     * @param result Track info result for item.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
		// Clearing the running task and pending item first means onSaveInstanceState no longer
		// saves this request, and cancelling the wait dialog finds nothing to cancel.
		runningTask = null;
		pendingItem = null;

		// Everything that touches dialogs and fields is posted to uiHandler, which was created on
		// the main thread, so this method can be called from a task callback.
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

					String shoutcast;

					// TrackResult.empty() is compared by reference as the no-data value; it and
					// null both give a dialog with only the item's title and description.
					if (result != null && result != TrackResult.empty())
					{
						String endl = System.getProperty("line.separator");
						// A non-empty stream title is shown under the item title after a blank
						// line, for example Station, a blank line, then Current Song.
						if (result.getTitle().length() > 0)
							trackTitle = item.title + endl + endl + result.getTitle();
						else
							trackTitle = item.title;

						// Builds five lines of server statistics, joined by the platform line
						// separator: online when serverStatus is non-zero and offline when it is
						// 0, then current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
									getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
									getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
									getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackTitle = item.title;
						shoutcast = "";
					}

					trackShoutcast = shoutcast;
					// Streams carry no tag data here, so artist, album and year are blanked, and
					// onPrepareDialog hides those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// Each newly fetched dialog opens scrolled to the top; only a recreated dialog
					// restores an older scroll offset.
					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only when it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
    }

    /**
     * Update the shuffle mode indicator button in the UI.
     *
     * @param shuffle Current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
        // SHUFFLE only retints the current drawable with the light colour. SEQUENTIAL and any
        // other mode reset the shuffle drawable and use the dark tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
		{
            switch (shuffle)
			{
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set current shuffle mode.
     *
     * @param shuffle Current shuffle mode.
     * @param message Toast message to display.  If null or 0-length, no message is displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
        // Applies the mode in order: local playlist, the service's playlist, the indicator, then
        // the preferences file, so getShuffleMode returns it on the next read and after restarts.
        Playlist servicePlaylist = null;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Update playlist
        if (playlist != null)
		{
            playlist.shuffleMode = shuffle;
            // Choosing SHUFFLE reorders the local playlist right away; SEQUENTIAL only records the
            // mode.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update playlist in service, if service is running
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
		{
            servicePlaylist.shuffleMode = shuffle;
            // The service playlist is reshuffled only when no local playlist exists or its order
            // differs from the local one. When the orders already agree it is left alone, so list
            // and playback keep the same order.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // Update UI
        updateShuffleIcon(shuffle);

        // Update shared prefs so change is remembered between sessions/ service restarts
        prefs = getPrefs();
        if (prefs != null)
		{
            editor = prefs.edit();
            if (editor != null)
			{
                // Stored by enum name. getShuffleMode parses it back with valueOf, so renaming a
                // ShuffleMode constant would make an old stored value throw.
                editor.putString(KEY_SHUFFLE_MODE, shuffle.name());
                // commit writes synchronously, so the stored value is in place before any later
                // getShuffleMode call.
                editor.commit();
            }
        }

        // Display toast message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode indicator button in the UI.
     *
     * @param repeat Current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
        // OFF uses the plain repeat drawable with the dark tint. ONE_TRACK uses the repeat-one
        // drawable and ALL_TRACKS the plain drawable, both with the light tint. Any other value
        // falls back to the OFF look.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
		{
            switch (repeat)
			{
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set current repeat mode.
     *
     * @param repeat Current repeat mode.
     * @param message Toast message to display.  If null or 0-length, no message is displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
        // Tells the running service first, then the local playlist, the indicator and the
        // preferences file. Unlike shuffle, the service gets the mode through setRepeatMode
        // instead of through its playlist's field.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Update the service if it is running
        if (audioService != null)
		{
            audioService.setRepeatMode(repeat);
        }

        // Update playlist
        if (playlist != null)
		{
            playlist.repeatMode = repeat;
        }

        // Update UI
        updateRepeatIcon(repeat);

        // Update shared prefs so change is remembered between sessions/ service restarts
        prefs = getPrefs();
        if (prefs != null)
		{
            editor = prefs.edit();
            if (editor != null)
			{
                // Stored by enum name and read back with valueOf in getRepeatMode.
                editor.putString(KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        // Display toast message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Show an OK or Cancel dialog.
     *
     * @param message Text explaining alert dialog.
     * @param listener User-supplied function called when OK or Cancel is pressed.
     * @param cancelListener User-supplied function called when dialog is cancelled without pressing either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so it must tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Display currently-playing time of track.
     *
     * @param timeText Text to display.
     */
    private void setCurrentTimeText(String timeText)
	{
        // The view is looked up once and cached; onStop does not drop this reference, unlike
        // trackTitleView and seekBar.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Display total time of a track, if there is a totalTimeView.
     *
     * @param timeText Text to display.
     */
    private void setTotalTimeText(String timeText)
	{
        // Looked up lazily on first use, like the current-time view.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Show/hide the play and pause buttons.
     *
     * @param show If true and the service plays this playlist, show the pause button.
     *             Otherwise, show the play button.
     */
    private void updatePlayPauseButtons(boolean show)
	{
        // Pause is shown only when asked for and the service is playing this very playlist. With
        // show true while another playlist plays, the play button stays visible.
        show = show && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
		{
            // The two buttons share one spot: exactly one of them is made visible whenever both
            // are present.
            if (show)
                playButton.setVisibility(View.GONE);
            else
			{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
		{
            if (show)
			{
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Show track's title text in the GUI.
     *
     * @param title Title text to display.
     */
    private void setTrackTitle(String title)
	{
        // Recorded even when the view is missing, so onSaveInstanceState keeps the text and
        // onCreate restores it.
        statusText = title;

        // onStop and playTrack null this reference, so the view is found again after the screen is
        // rebuilt or a new track starts.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
		{
            trackTitleView.setText(title);
        }
    }

    /**
     * Expand playlist in the background through the playlist manager.
     */
    private void expandPlaylist()
	{
        Intent intent;
        Playlist.Builder playlistBuilder;

		intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio491401_PlaylistManager.class);

        // Pass the playlist manager an empty playlist to expand
        playlistBuilder = new Playlist.Builder(this);
        // The manager receives an empty playlist carrying only identity and modes, handed over
        // through the static setCurrentPlaylist before startService is called; the four
        // resource-array ids passed below describe the tracks.
        playlistBuilder.uri = PLAYLIST_URI;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives a directly built
        // playlist.
        playlistBuilder.id = getClass().getName();
		Audio491401_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio491401_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio491401_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio491401_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio491401_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // Indicate list expansion in progress
        showRefreshItem();
    }

    /**
     * Refresh list from playlist, create Adapter if necessary, etc.
     * Called after new playlist has been assigned to playlist field and audioService.
     */
    private void refreshList()
	{
        SharedPreferences prefs;
        int listIndex;

        // Refresh list
		if (recyclerView == null)
			return;
        // The first call creates the adapter around the current playlist; later calls swap the new
        // playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491401));
        else
		{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.swapPlaylist(playlist);
        }
        // Restores the scroll position saved by savePlaybackState. These are the activity's own
        // preferences, not the file returned by getPrefs.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
		{
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Get audio playing if necessary
        if (playlist != null && audioService != null)
		{
            // If user selected a track prior to refresh, start playing selected track
            if (autoPlayTrack >= 0)
			{
                // Playlist manager returns new instance of current playlist after refresh,
                //   so need comparison to see if it's the one we're playing
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // A new track starts only if the service is stopped, or paused on a different
                // playlist. If it is paused on this playlist, or playing anything, nothing starts,
                // so a refresh does not interrupt playback.
                boolean startNewSong = (audioService.isStopped() || (audioService.isPaused() && !isPlaying));

                if (startNewSong)
                    playTrack(autoPlayTrack);
                // The requested track is consumed whether or not it was started, so a later
                // refresh does not replay it.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
			{
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean startNewSong = (audioService.isStopped() || (audioService.isPaused() && !isPlaying));

                if (startNewSong)
                    playTrack(0);
            }
            else
                return;
            // Reached only after one of the two auto-play branches, so the flag clears after a
            // single attempt.
            autoPlayFirst = false;
		}
    }

    /**
     * Start playing a track of the playlist in the audio service.
     *
     * @param position Index of the track in the playlist.
     */
    private void playTrack(int position)
	{
		// The local playlist is told first, so the playlist handed to the service carries the new
		// current track.
		if (playlist != null)
			playlist.setCurrentTrack(position);

		// An item is required from the adapter; without one, or without a service, nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// retryCount and the stop-request flag are reset before each explicit play, the same
			// reset used by the pause, stop and reset context actions.
			audioService.retryCount = 0;
			audioService.setStopRequested(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi take the title from the
			// service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind. The UI then refreshes in
			// onServiceConnected, so the refresh below is skipped.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

    /**
     * Update the UI to reflect the current playback status of the audio service.
     * <p>
     * Connects UI elements to the current item and current playback position.
     * Sets up listeners for UI elements.
     * </p>
     */
    private void refreshPlaybackUi()
	{
        int position;
        int durationTime;

        // The seek bar is looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
		{
            // Controls are live only while the service plays this screen's playlist; otherwise the
            // else branch shows the idle state.
            if (audioService != null && isPlayingPlaylist())
			{
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Max is the track duration, in the same units as getPosition and the progress
                    // values from position broadcasts.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, no text
                    // is set, or it shows the no_track placeholder, so an error message set by
                    // AudioServiceReceiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getPosition();
                    // A position of -1 means none is known, and it is shown as 0 and 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    durationTime = audioService.getDuration();
                    setTotalTimeText((durationTime != -1) ? TimeFormatter.format(durationTime) : "0:00");
                    // Starts the once-a-second progressUpdater loop, which re-posts itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECONDS);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by the updater and by broadcasts
                        // arrives with fromUser false, so it never feeds back into seekTo.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
								// The time text follows the drag even if the service has moved to
								// another playlist meanwhile, but seeking happens only for this
								// playlist.
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
			}
            else
			{
                // Idle state: disabled seek bar, play button, 0:00 times, the no_track title and a
                // steady time text. Rows are rebound so their display matches.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reset the seek bar and current time display.
     */
    private void resetProgress()
	{
		// Unlike refreshPlaybackUi, this touches neither the seek bar's enabled state nor the
		// total time, only progress and current time.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

    /**
     * Loads shared preferences file.
     * @return Shared preferences.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // activity preferences used for scroll position and player state.
        return getSharedPreferences("com.zalvorio.sitibadriah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get current repeat mode.
     *
     * @return Current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        String repeatModeText;

        // If there is shared preferences file, try getting it there
        prefs = getPrefs();
        if (prefs != null)
        {
            // With a preferences file the default is OFF's name, so the fallbacks below apply only
            // when getPrefs returns null. A stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatModeText = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        // Last resort: get repeat mode from the playlist object or audio service object
        if (repeatMode == null)
        {
            // Fallback order: the local playlist, then the service, then OFF.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get current shuffle mode.
     *
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
	{
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeText;

        // If there is shared preferences file, try getting it there
        prefs = getPrefs();
        if (prefs != null)
        {
            // The default is SEQUENTIAL's name; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            shuffleModeText = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        // Last resort: get shuffle mode from the playlist object or audio service object
        if (shuffleMode == null)
        {
            // Fallback order matches getRepeatMode: local playlist, then service, then SEQUENTIAL.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

	/**
     * Save current playback state (listIndex, player state, current AudioItem)
     */
    private void savePlaybackState()
	{
        int listIndex; // index of topmost visible row in list
        SharedPreferences prefs; // shared preferences
        SharedPreferences.Editor editor;

        // Get AudioItem index of topmost visible row in list view
        if (layoutManager != null)
		{
            // -1 means no row is completely visible, for example with an empty list. It is stored
            // as 0 so refreshList scrolls to the top.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            // Written to the activity's own preferences, the same store refreshList reads
            // listIndex from.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
			{
                editor = prefs.edit();
                if (editor != null)
				{
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are stored only when a playlist exists;
                    // listIndex is stored regardless.
                    if (playlist != null)
					{
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * Check if audio service is running the same playlist as in this activity.
     *
     * @return true if service is running the same playlist as this activity's, false otherwise.
     */
    private boolean isPlayingPlaylist()
	{
        boolean result = false;

        if (audioService != null && playlist != null)
		{
            // Uses isSameAs rather than reference equality, because the service and this screen
            // can hold different instances of the same playlist.
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Determine whether this app may write system settings.
     * Settings.System.canWrite doesn't exist in older versions of Android, where writing is always allowed.
     *
     * @return true if system settings can be written, false if not.
     */
    private boolean canWriteSettings()
	{
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

	private boolean hasPhoneService()
	{
		// Assumes a phone when no TelephonyManager is available. Only a reported PHONE_TYPE_NONE
		// gives false, which hides the ringtone menu entry and blocks setting a ringtone.
		boolean result = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not built yet,
	 * progressPending records the request and onCreateOptionsMenu calls this again.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapses the progress view if the item exists, and always clears the pending request, so a
	 * later menu build does not restart it.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Save the playlist through the playlist manager.
	 */
	private void savePlaylist()
	{
		// The playlist travels through the static setCurrentPlaylist, which is set just before
		// startService.
		Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio491401_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio491401_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Copy the current track and player state of the service's playlist into a newly loaded playlist,
	 * then hand the new playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Skipped without a service or a new playlist; in that case the service keeps whatever
		// playlist it has.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.syncState();

				// When the service's playlist matches this screen's current one, the new playlist
				// keeps its own current track and only the player state is copied.
				if (!oldPlaylist.matches(playlist))
				{
					// A service playing some other playlist is left untouched: nothing is copied
					// and its playlist is not replaced.
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;

					int newIndex = oldPlaylist.getCurrentTrack();

					// The old current index is trusted only if the item there is the service's
					// current item. Otherwise the service's item is searched for in the new
					// playlist, first as an item and then by uri.
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							newIndex = -1;
					}

					// Old current index 4 still holding the playing item makes 4 current in the
					// new playlist. With old index -1 and the playing item at 2 in the new list, 2
					// becomes current. An index that is invalid for the new list changes nothing.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentTrack(newIndex);
				}

				// The service's playback state is copied even when the current track was not.
				newPlaylist.playerState = audioService.getState();
			}

			// The service then holds the very instance passed in, which PlaylistManagerReceiver
			// has just stored in the playlist field.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private boolean cacheFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service maps the name to.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
	}

    @Override
    public void onItemSelected(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack, which binds the
        // service first if needed.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBuildContextMenu(ContextMenu menu, int position)
	{
        AudioItem audioItem;

        // Only a valid position gets a menu. Every entry uses the row position as its item id and
        // the action as its group id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position))
		{
			audioItem = playlist.getItem(position);
            if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item itself could be read.
				menu.add(INDEX_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; the other sound entries need only their
			// flags.
			if(ringtoneMenuEnabled && hasPhoneService())
				menu.add(INDEX_CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(INDEX_CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(INDEX_CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(INDEX_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the system write-settings screen: with the permission now granted, the
		// stored request moves on to the storage-permission stage; without it, the request is
		// dropped.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					startPermissionFlow(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result, including this one, still reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                // Play always hands the service this screen's playlist first, taking over from any
                // other playlist. It starts at the playlist's current track, or at 0 without a
                // playlist.
                if (audioService != null)
				{
                    audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentTrack() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
				{
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
				{
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With this playlist playing, previous and next are sent to the service. Otherwise
                // only the local selection moves and rows are rebound, without starting playback.
                if (isPlayingPlaylist())
				{
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				else if (playlist != null)
				{
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
				else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingPlaylist())
				{
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				else if (playlist != null)
				{
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
				else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode())
				{
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; setText on the reused toast replaces the previous
        // message.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
	{
        // onBuildContextMenu stores the row position as the item id and the action as the group
        // id; an id of -1 goes straight to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        AudioItem audioItem;
        Intent intent;

        switch (menuItem.getGroupId())
		{
            case INDEX_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
				{
                	audioItem = playlist.getItem(position);
                	if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Only the item is recorded here; onPrepareDialog starts the fetch when
						// the wait dialog is shown.
						pendingItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
                }
                return true;
            case INDEX_CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled)
				{
					// Two stages: when canWriteSettings is false the settings screen comes first,
					// and onActivityResult then resumes with startPermissionFlow; otherwise the
					// storage stage starts directly.
					if (canWriteSettings())
						startPermissionFlow(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                }
                return true;
            case INDEX_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						startPermissionFlow(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                return true;
            case INDEX_CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						startPermissionFlow(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                }
                return true;
            case INDEX_CONTEXT_MENU_SHARE:
                if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Same text rules as the share action: buildTitle's text, or the app
							// name when it yields nothing.
							String str = buildTitle(audioItem);
							if (str.length() == 0)
								str = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, str);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
						startActivity(shareIntent);
				}
                return true;
            case INDEX_CONTEXT_MENU_CACHE_PLAY:
                if (playlist != null)
				{
                    audioItem = playlist.getItem(position);
                    // Cache-and-play applies only to cacheable items that are not live streams;
                    // for others the choice does nothing.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate requests are not merged by the system into one PendingIntent.
                        int cacheIntentId = IdGenerator.nextId();
                        Intent autoPlayIntent;
                        PendingIntent playIntent;
						Playlist playlist = this.playlist;
						String itemTitle = audioItem.title;

                        // The deferred play intent carries the track index, the playlist id, the
                        // manager prefix, a title, and a PendingIntent that loads this screen's
                        // saved playlist file.
                        autoPlayIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, position);
						autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (playlist != null)
                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Playlist manager prefix lets AudioService load the correct playlist
                        autoPlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio491401_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            autoPlayIntent.putExtra(EXTRA_TITLE, itemTitle);

						Intent loadIntent = Audio491401_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        playIntent = PendingIntent.getService(this, cacheIntentId, autoPlayIntent, 0);
                        if (playIntent == null)
						{
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null)
						{
                            // With a bound cache service the download is requested directly with
                            // playIntent attached; otherwise AudioCacheService is started with the
                            // same uri and intent.
                            cacheService.download(audioItem.uri, false, true, playIntent);
                        }
						else
						{
							// No cache service bound, so start it to download and then play the item
							intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
							startService(intent);
                        }

						getEventName();
						getActivityTitleForAnalytics();
                    }
                }
                return true;
            case INDEX_CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null)
				{
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
                        // A plain download uses the bound service when present; otherwise
                        // AudioCacheService is started with autoplay false.
                        if (cacheService != null)
						{
                            cacheService.downloadFile(audioItem.uri);
                        }
						else
						{
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
                        }
                    }
                }
                return true;
            case INDEX_CONTEXT_MENU_CACHE_CANCEL:
                // Cancelling needs a bound cache service; without one the choice is ignored.
                if (playlist != null && cacheService != null)
				{
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;
			case INDEX_CONTEXT_MENU_PLAY:
            case INDEX_CONTEXT_MENU_TRACK:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
            case INDEX_CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null)
				{
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; on any other row they do nothing.
                    if (isPlaying && playlist.isCurrentTrack(position))
					{
                        audioService.retryCount = 0;
						audioService.setStopRequested(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
                    }
                }
                return true;
            case INDEX_CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

					if (isPlaying && playlist.isCurrentTrack(position))
					{
						audioService.retryCount = 0;
						audioService.setStopRequested(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
                return true;
            case INDEX_CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null)
				{
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean changed = false;

                    // Reset rewinds the playing track to 0 and zeroes its saved cache progress.
                    // For another row only the cache progress is zeroed, which needs a bound cache
                    // service. Rows are rebound only if something changed.
                    if (isPlaying && playlist.isCurrentTrack(position))
					{
                        audioService.retryCount = 0;
						audioService.setStopRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
					{
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
					{
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case INDEX_CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null)
				{
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
					{
                        // Deletion uses the bound cache service when present; otherwise it starts
                        // AudioCacheService with ACTION_CACHE_DELETE.
                        if (cacheService != null)
						{
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
							intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// onStart registers the service broadcast receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491401_activity_title);

		// Manage music control views
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated from the stub before any control is looked up;
		// setInflatedId(NO_ID) keeps the inflated root's own id rather than assigning a new one.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks the default colour as not yet resolved.
        if (defaultColor == -1)
            defaultColor = AppInfo.getDefaultColor(this);

		boolean waitingForTrackInfo;

		if (savedInstanceState != null)
		{
			// After recreation, the track-info dialog state and its texts come back from the
			// bundle. A saved pendingItem means a fetch was in progress, and keeping it lets
			// onPrepareDialog start the fetch again.
			waitingForTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = waitingForTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_WAITING_FOR_TRACK_INFO);
			if (pendingItem != null)
				waitingForTrackInfo = true;
			trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			// Restored so a refresh progress or refresh item that was due before recreation is
			// shown once the menu is built.
			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			waitingForTrackInfo = false;
		}

        // Read intent parameters
        Intent intent = getIntent();
        if (intent != null)
		{
            // A track index from the launching intent is auto-played once both the playlist and
            // the service are available.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // Load playlist and set up list view
        if (!Audio491401_PlaylistManager.isLoading(this))
		{
            // The manager is not loading, so an expandable playlist is requested from it, and any
            // other playlist is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491401_track_types, R.array.Audio491401_track_files);

            if (playlistExpandable)
			{
                refreshNeeded = true;

                // If track info is being shown or fetched, don't let the saved playlist expire.
                long maxAgeMillis = 86400000; // 1 day
                if (showingTrackInfo || waitingForTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
			else
			{
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and is shown at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.uri = PLAYLIST_URI;
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio491401_track_files, R.array.Audio491401_track_titles, R.array.Audio491401_track_descriptions, R.array.Audio491401_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
		else
		{
			// The manager is already busy, so its broadcast will deliver the playlist later. A
			// fresh start only recomputes the flags; after recreation the restored values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio491401_track_types, R.array.Audio491401_track_files);
				refreshNeeded = playlistExpandable;
			}
            if (Audio491401_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store display rotation at startup
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Set default colors in toolbar area
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
	{
        Dialog result = null;

        // Managed dialogs: the track-info view is created once here and kept in trackInfoView,
        // while onPrepareDialog fills it before each showing.
        switch (id)
		{
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog clears the flag, so onSaveInstanceState no longer
                        // saves it as visible.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the wait stops the fetch and removes the dialog, so the next
                        // request builds a fresh one; with no task running, the cancel only closes
                        // it.
                        if (runningTask != null)
						{
                            runningTask.cancel(true);
                            runningTask = null;
							pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon.
        if (shareActionEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
        else
            menu.removeItem(R.id.share);

        // Save the refresh item so its progress can be shown later
        if (refreshNeeded)
		{
            // The refresh item is kept only for an expandable playlist; a progress request made
            // before the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshItem();
        }
		else
		{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
		// Cancels any track-info fetch and drops the service reference; unbinding has already
		// happened in onStop.
		if (runningTask != null)
		{
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        Intent intent;
        boolean handled = false;

        switch (id)
        {
            case R.id.share:
                String title = "";
                // Share text prefers the service's now-playing text; a blank value or the no_track
                // placeholder counts as nothing. For example, now playing X with a shareable uri u
                // gives the listening_to text for X, a space, then u.
                if (audioService != null && audioService.hasTrack())
				{
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
                        title = "";
                    else
                        title = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
					{
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.uri;
                    }
                }
				else if (playlist != null && playlist.getCurrentTrack() != -1)
				{
                    // Without a track in the service, the local current item is described by
                    // buildTitle.
                    title = buildTitle(playlist.getCurrentItem());
                }
                // When nothing is found, the text falls back to the app name inside listening_to,
                // so the share always has text.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item falls
                // through to the base class.
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
				{
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
                expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
            case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.stop:
                if (audioService != null)
				{
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
	{
        super.onPause();
        // Scroll position, player state and current track are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
        {
            // Track info is filled from the track fields. Each optional section (artist, album,
            // year, server statistics and description) has its heading, divider line and text
            // shown only when its value is non-empty.
            if (showingTrackInfo && trackInfoView != null)
			{
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
				{
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
				{
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
					{
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
				{
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
						{
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY is 0 for fresh dialogs and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                public void run()
								{
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
				else
				{
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
		else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
		{
			// The wait dialog starts the actual fetch for pendingItem. Each route ends by showing
			// the track-info dialog or, without an item, by closing the wait.
			final AudioItem audioItem = pendingItem;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A stream's server metadata is fetched unless its uri equals lastBadHtml, the
					// last uri whose fetch returned null; that uri gets the empty result at once.
					// Example: a fetch for uri s returns null, s is recorded, and the next request
					// for s skips the fetch.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataFetched(TrackResult trackResult)
							{
								if (trackResult == null)
									lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, trackResult);
							}
						});
						runningTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, TrackResult.empty());
					return;
				}

				pendingItem = audioItem;
				// Tag results for files come back through this listener and are applied on
				// uiHandler. An empty tag title falls back to the item's title, and the server
				// statistics are blanked.
				TrackTagListener tagListener = new TrackTagListener() {
					@Override
					public void onTagsFetched(final String title, final String album, final String artist, final String year)
					{
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable() {
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
									runningTask = null;
									pendingItem = null;

									trackTitle = (title != null && title.length() > 0) ? title : audioItem.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Bundled items are opened from the app's assets; other items go to
				// RemoteTagFetchTask with their uri.
				if (audioItem.isAsset())
				{
					AssetFileDescriptorFetchTask assetTask = new AssetFileDescriptorFetchTask(tagListener);
					runningTask = assetTask;

					try
					{
						String trackUri = audioItem.uri; // get file name from AudioItem
						// get folder path from playlist (none yet while a recreated screen waits for it)
						String folder = (playlist != null) ? playlist.folder : null;

						// If there is a folder path, add it
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
						// Folder audio and uri a.mp3 open audio/a.mp3, while a null or empty
						// folder opens a.mp3. openFd throws IOException when the asset cannot be
						// opened.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// On failure the dialog still appears, showing only the item's title and
						// description.
						e.printStackTrace();

						runningTask = null;
						pendingItem = null;

						if (uiHandler != null)
						{
							uiHandler.post(new Runnable() {
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
									trackTitle = audioItem.title;
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				RemoteTagFetchTask remoteTask = new RemoteTagFetchTask(tagListener);
				runningTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}

			// pendingItem == null
			if (uiHandler != null)
			{
				// With no pending item, the wait dialog is simply removed.
				uiHandler.post(new Runnable() {
					public void run()
					{
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				});
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleGroup;
        MenuItem repeatGroup;
        MenuItem item;
        SubMenu subMenu;

        // Shuffle section
        shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null)
		{
            subMenu = shuffleGroup.getSubMenu();
            if (subMenu != null)
			{
                // Checks the submenu entry for the stored shuffle mode; any mode other than
                // SEQUENTIAL checks shuffle_mode_on.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Repeat section
        repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null)
		{
            subMenu = repeatGroup.getSubMenu();
            if (subMenu != null)
			{
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS select their own
                // entries.
                int repeatResourceId = R.id.repeat_mode_off;
                switch (getRepeatMode())
				{
                    case ONE_TRACK:
                        repeatResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatResourceId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
                // A granted storage permission sets the track stored by startPermissionFlow; a
                // denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including codes passed to the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
	{
        super.onRestart();
        PlaylistStatus status;

        // Only an expandable playlist resumes work. After EXPANDED the playlist is expanded again;
        // after SAVED the saved file is loaded with a one-day maximum age. Other statuses do
        // nothing.
        if (playlistExpandable)
		{
            AdHelper.onActivityRestart();

            // Continue according to the playlist manager status
            status = Audio491401_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
			{
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
			{
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
	{
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        View view;

        // pendingItem is saved only while a track-info fetch is pending; onCreate treats its
        // presence as a fetch to resume.
        if (pendingItem != null)
		{
			savedInstanceState.putParcelable(KEY_WAITING_FOR_TRACK_INFO, pendingItem);
		}
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the visible dialog and is also kept in
        // trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null)
		{
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
			{
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        // The refresh and expansion flags travel with the bundle and are restored in onCreate.
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
		Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio player service
        if (!serviceBound && !serviceBinding)
		{
            // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding blocks a
            // second bind until onStop releases it, and the connection's callback fills
            // audioService.
            serviceBinding = true;
            intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, matching onStop, which
        // unregisters and nulls all three. LocalBroadcastManager delivers only broadcasts sent
        // inside this process.
        if (audioReceiver == null)
		{
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
            broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
			broadcastFilter.addAction(BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
        }
        if (ringtoneReceiver == null)
		{
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
		{
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

        // Shows the idle state until the service connects, since audioService is still null on a
        // first start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // After the base class stops, the playlist is saved only when it is expandable and the
        // manager is not already saving or expanding it.
        super.onStop();

        // If there is anything to save, save it
		if (playlistExpandable && !Audio491401_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
        if (cacheTask != null)
		{
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while binding is still pending, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding)
		{
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next refresh looks them up again; a null seek bar also ends the
        // progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;

		// Collapses the refresh progress and clears any pending progress request.
		hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color)
	{
        // A swatch of -1 leaves the controls' background alone. The colour is still passed on, and
        // there -1 means use the toolbar theme.
        if (swatch != -1)
		{
            toolbarColor = swatch;
            LinearLayout mcView = (LinearLayout) findViewById(R.id.music_controls);
            if (mcView != null)
			{
                mcView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint()
	{
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	private void applyToolbarColor(int color)
	{
		// With -1, the light colour is the foreground colour of the toolbar theme; if that theme
		// attribute does not resolve, lightIconColor keeps its previous value. Any other colour is
		// used as is.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				lightIconColor = color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
			lightIconColor = color;
		// The dark colour starts equal to the light one and is replaced by the theme's secondary
		// foreground, derived from it, when the toolbar theme resolves.
		darkIconColor = lightIconColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			darkIconColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, theme), lightIconColor);

		ImageView imageView;
		// Play, pause, previous, next and the three texts take the light colour. The shuffle and
		// repeat indicators take the dark one, which updateShuffleIcon and updateRepeatIcon may
		// later swap.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(lightIconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(lightIconColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(lightIconColor);
	}

	/**
	 * Item whose track info is being fetched. It is set before the wait dialog; cleared when the
	 * result is shown, the wait is cancelled or the activity is destroyed; and saved across
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The current fetch task, cancelled by the wait dialog's cancel listener and by onDestroy.
	 */
	InfoTask runningTask;
	/**
	 * Uri of the last stream whose metadata fetch returned null; saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as already bad, so
	 * no fetch starts for it.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Vertical scroll offset of the track-info text, saved with the instance state and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track-info dialog, set by showTrackInfo and the tag listener, read by
	 * onPrepareDialog and kept across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	View trackInfoView; // dialog content containing track info if track info is visible
	/**
	 * -1 until onCreate resolves it; used when the share text falls back to the app name.
	 */
	int defaultColor = -1;

	/**
	 * True while the track-info dialog is visible. It gates the filling of the dialog in
	 * onPrepareDialog and the saving of its scroll offset.
	 */
	boolean showingTrackInfo;

    private static final int PROGRESS_UPDATE_MILLISECONDS = 1000; // milliseconds to wait between progress updates

    /**
     * Keys in the getPrefs file. The values are enum names, and changing a key loses the stored
     * mode.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity preferences written by savePlaybackState.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Instance-state keys restored in onCreate.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_STATUS_TEXT = "StatusText";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    // context menu group ids
    private static final int INDEX_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int INDEX_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int INDEX_CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int INDEX_CONTEXT_MENU_SHARE = 4;
	private static final int INDEX_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int INDEX_CONTEXT_MENU_CACHE_PLAY = 11;
	private static final int INDEX_CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int INDEX_CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int INDEX_CONTEXT_MENU_PLAY = 14;
    private static final int INDEX_CONTEXT_MENU_TRACK = 15;
	private static final int INDEX_CONTEXT_MENU_PAUSE = 16;
	private static final int INDEX_CONTEXT_MENU_STOP = 17;
	private static final int INDEX_CONTEXT_MENU_RESET = 18;
    private static final int INDEX_CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Intent extra with a track index to play once the playlist is ready; -1 or an absent extra
     * means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Action and extra names for requests to AudioCacheService; together they form the intent
     * contract with that service.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.zalvorio.sitibadriah.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.zalvorio.sitibadriah.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.zalvorio.sitibadriah.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.zalvorio.sitibadriah.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.zalvorio.sitibadriah.extra.AUTOPLAY_INTENT";

    /**
     * Action and extra names for AudioService requests, and for the extras its broadcasts carry.
     */
    private static final String ACTION_START = "com.zalvorio.sitibadriah.audio.action.START";
    private static final String ACTION_PLAY = "com.zalvorio.sitibadriah.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.zalvorio.sitibadriah.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.zalvorio.sitibadriah.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvorio.sitibadriah.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.zalvorio.sitibadriah.extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zalvorio.sitibadriah.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalvorio.sitibadriah.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.zalvorio.sitibadriah.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.zalvorio.sitibadriah.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.zalvorio.sitibadriah.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.zalvorio.sitibadriah.extra.ERROR_MESSAGE";

    /**
     * Broadcasts from the audio service, all handled by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.zalvorio.sitibadriah.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalvorio.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.zalvorio.sitibadriah.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.zalvorio.sitibadriah.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.zalvorio.sitibadriah.broadcast.ERROR";

    /**
     * Outcome broadcasts of SetRingtoneService, registered with SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.zalvorio.sitibadriah.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR = "com.zalvorio.sitibadriah.SetRingtoneService.ERROR";

    /**
     * Uri given to both playlist builders, identifying this screen's playlist.
     */
    private static final String PLAYLIST_URI = "Audio491401/playlist_925668_245788_491401";
    /**
     * Playlist file name the manager loads from and saves to; it is also used for the deferred
     * load intent in cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio491401_playlist.json";
    private static final String PLAYLIST_ACTION_LOAD = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.zalvorio.sitibadriah.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.zalvorio.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.zalvorio.sitibadriah.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.zalvorio.sitibadriah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.zalvorio.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.zalvorio.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.zalvorio.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.zalvorio.sitibadriah.PlaylistManager.extra.STATUS";

    /**
     * Playlist manager broadcasts handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.zalvorio.sitibadriah.Audio491401.PlaylistManager.broadcast.ERROR";

    private static final String EVENT_CATEGORY_LIST = "Audio";

    /**
     * Returns audio_event, the lower-cased category plus a suffix.
     */
    private static String getEventName()
    {
        return EVENT_CATEGORY_LIST.toLowerCase() + "_event";
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Permission request codes. startPermissionFlow and onRequestPermissionsResult map each one to
	 * a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Receives the set-ringtone outcome broadcasts from SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action))
			{

            }
            else if (BROADCAST_SET_RINGTONE_ERROR.equals(action))
			{

            }
        }
    }

    /**
     * Applies playlist manager replies on the main thread. Loaded or expanded playlists replace
     * the local one and are synced with the service, a missing file triggers expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
		{
            boolean autoPlayNextTrack;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist field changes: the service follows the new playlist
                // only if it has none or holds the one being replaced.
                autoPlayNextTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Modes come from the stored preferences and override whatever the loaded playlist
                // carries.
                repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio491401_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
				{
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new playlist inherit the service's current track and
                    // state before the list is refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again right after loading.
                    savePlaylist();

                    if (autoPlayNextTrack)
					{
                        audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Restart blinking after changing display text
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
                // when there is no playlist file, expand the playlist asynchronously
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
                // Same decision as for a loaded playlist. The expanded one is not saved here,
                // because expandPlaylist asked the manager to save it.
                autoPlayNextTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio491401_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
				{
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    if (autoPlayNextTrack)
					{
                        audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
                    }
                }

                // Progress ends whether or not an expanded playlist came back.
                hideRefreshItem();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
                String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);

                if (statusString != null)
				{
                    // The status is parsed with valueOf, so an unknown name throws. Only
                    // ERROR_EXPANDING has a visible effect, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
					{
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Created during construction on the main thread, so the runnables posted by the track-info
     * code run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Keeps the controls in step with the audio service; every broadcast is ignored while the
     * service plays a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            String status, message;
            int seekBarValue;

            if (!isPlayingPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action))
			{
                status = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(status))
                {
                    // Preparing shows the service's title and the pause button and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
                        break;
					// Playing goes through refreshPlaybackUi, which sets the duration and restarts
					// the progress loop.
					case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
				// Rows are rebound after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
                if (seekBar != null)
				{
                    // The position extra defaults to 0 and moves both the seek bar and the time
                    // text.
                    seekBarValue = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekBarValue);
                    setCurrentTimeText(TimeFormatter.format(seekBarValue));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                boolean isTitleBlank = (title == null || title.length() == 0);

                // A blank title becomes the no_track placeholder. A real title is replaced by
                // empty text when the service is stopped and the current text is not the
                // placeholder.
                if (isTitleBlank)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                	title = "";

                setTrackTitle(title);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
            }
            else if (BROADCAST_ERROR.equals(action))
			{
                // An error message takes the title's place until the next title update.
                message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

	// Synchronizes cache states with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute reach the
         * playlist, the services and the list through it.
         */
        Audio491401 activity;

        @Override
        protected void onCancelled()
		{
        }

        @Override
        protected Object doInBackground(Object[] params)
		{
            // For each tracked playlist item, the cache record is reconciled with the file on disk
            // and, when the audio service is bound, with the player. The result reports whether
            // any record changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
			{
				boolean isDownloadAllowed = AudioSettings.isCacheEnabled();
				boolean isDownloadQueued = AudioSettings.isQueuedDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isAudioServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.none() rather than the service's current item.
					AudioItem currentItem = (isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none());
					int playlistCount = activity.playlist.size();

					for (int i = 0; i < playlistCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String fileUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.cacheService.isTracked(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);

								// A record marked downloaded stays so only with caching enabled
								// and its file present; otherwise the flag is cleared. A
								// DOWNLOADED state without the flag becomes downloaded if the file
								// exists, and NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!(isDownloadAllowed && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(fileUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isDownloadAllowed && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setDownloaded(fileUri, true);
									else
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// When queued downloads are allowed, queued items are handed to
								// the downloader again, but only cacheable items that are not
								// streams.
								if (isDownloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadFile(audioItem.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isAudioServicePlaylist || !isCurrentItem))
								{
									// Not the playing playlist or not the current item
									activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item of the playing playlist gets STREAMING or PLAYING
							// while playing, and PAUSED while paused. In any other player state
							// its record is left as is and is not counted as a change.
							if (isAudioServicePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
									activity.cacheService.setStatus(fileUri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
								else if (activity.audioService.isPaused())
									activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, with no player
					// states.
					int playlistCount = activity.playlist.size();

					for (int i = 0; i < playlistCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String fileUri = audioItem.uri;

							if (activity.cacheService.isTracked(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);

								if (cacheItem.downloaded)
								{
									if (isDownloadAllowed && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloaded(fileUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (isDownloadAllowed && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setDownloaded(fileUri, true);
									else
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			// Boxed into an Object because the task's result type is Object.
			return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o)
		{
            Boolean changed = (Boolean)o;

            // Rows are rebound only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
        {
			// The service object comes from the binder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
			refreshPlaybackUi();

            // A paused playback of this playlist resumes the blinking time on reconnect.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

            if (playlist != null && audioService != null)
			{
                Playlist pl = audioService.getPlaylist();

                // A service with a non-empty playlist equal to this screen's wins: its instance
                // replaces the local one in both the field and the adapter. A service with a
                // different non-empty playlist is left playing it.
                if (pl != null && pl.size() != 0)
				{
                    if (playlist.isSameAs(pl))
					{
                        playlist = pl;

                        audioService.retryCount = 0;
						audioService.setStopRequested(false);

                        // Refresh list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        	adapter.swapPlaylist(pl);
                    }
                }
				else
				{
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStopRequested(false);
                }

                // A pending auto-play from the launching intent, or of the first track, runs now
                // that the service is bound, and is then cleared.
                if (autoPlayTrack >= 0)
				{
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
				else if (autoPlayFirst)
				{
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Merges the records from audio_cache.dat and then switches to this screen's own cache
			// file, in that order on every connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.switchFile("Audio491401_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips the current-time view between visible and invisible; if the view has
			// not been looked up yet, the tick does nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Starts the timer; stopBlinking undoes it.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

    private void stopBlinking()
	{
        // Stopping and the visibility reset both need the current-time view; once stopped, the
        // time text is left visible.
        if (blinkTimer != null && currentTimeView != null)
		{
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Each run copies the service position into the seek bar and time text, then re-posts
			// itself after 1000 ms only while the service is playing. onStop's null seek bar also
			// ends the loop.
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// -1 means no position is known, and the time shows 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Reset the timer for the next update
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECONDS);
				}
			}
		}
	};
}
