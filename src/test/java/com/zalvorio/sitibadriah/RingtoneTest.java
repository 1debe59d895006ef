/*
 * Tests setting a track as the default ringtone, notification sound or alarm sound from a row's
 * context menu. Each test picks a menu item on an open screen, takes the SetRingtoneService intent
 * the screen started, and runs it synchronously. It then reads the new default through
 * RingtoneManager and the media store row behind it. setUp mounts external storage, grants the
 * write permission and records the service's broadcasts. It also serves the feed, plus fixed bytes
 * for every other path, so downloaded tracks can be compared byte for byte.
 */
package com.zalvorio.sitibadriah;

import static com.zalvorio.sitibadriah.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Set a row as ringtone, notification or alarm sound through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String PREFIX = "com.zalvorio.sitibadriah.SetRingtoneService.";
    /**
     * The four arrays run in parallel; index k picks one sound kind in all of them: 0 ringtone, 1
     * notification, 2 alarm.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final int[] MENUS = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    /**
     * Served for every path except the feed, so the copy of any downloaded track must equal these
     * bytes.
     */
    private static final byte[] REMOTE = "remote audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        // Mounted storage and a granted write permission form the passing path; failure tests
        // change them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
        bindService();
        // The Audio491401 playlist is static; clearing it makes that screen load afresh.
        Audio491401_PlaylistManager.setCurrentPlaylist(null);
        // One handler covers every path: /feed.xml gets a one-episode feed, and anything else gets
        // REMOTE.
        serve("/", exchange -> send(exchange, 200,
                exchange.getRequestURI().getPath().equals("/feed.xml") ? feed("Feed", "episode.mp3").getBytes() : REMOTE));
    }

    @After
    public void tearDown()
    {
        stopServer();
    }

    @Test
    public void contextMenuCopiesTrackAndMakesItTheDefaultOfEachType() throws Exception
    {
        Activity a0 = open(Audio491400.class).get();
        setSound(a0, 0, 0, "track1", asset("Audio491400/track1.mp3"));
        setSound(a0, 1, 1, "track2", asset("Audio491400/track2.mp3"));
        // Row 3 of the fixed screen and the feed episode are fetched over the network, so their
        // copies hold REMOTE; bundled rows copy their asset files.
        setSound(a0, 3, 2, "remote", REMOTE);
        Activity a1 = open(Audio491401.class).get();
        setSound(a1, 0, 0, "episode", REMOTE);
        setSound(a1, 1, 2, "track1", asset("Audio491401/track1.mp3"));
    }

    @Test
    public void withoutPermissionsConfirmOpensSettingsAndReturningResumesTheFlow() throws Exception
    {
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The storage permission and the write-settings app-op both start denied.
            setWriteSettings(AppOpsManager.MODE_ERRORED);
            Activity activity = open(screen).get();
            int row = screen == Audio491400.class ? 0 : 1;
            activity.onContextItemSelected(menuItem(activity, row, R.string.audio_context_menu_ringtone));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.zalvorio.sitibadriah", settings.getDataString());

            // Allowing the app-op before delivering the result stands in for the user granting it
            // on that screen.
            setWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            // Storage permission is asked for next; granting it starts the service.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertNull(nextStarted(SetRingtoneService.class));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
            Intent intent = nextStarted(SetRingtoneService.class);
            assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            // Row 0 of Audio491400 and row 1 of Audio491401 are both the bundled track1.mp3.
            assertEquals("track1.mp3", ((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
        }
    }

    @Test
    public void checksShowToastAndStartNoService() throws Exception
    {
        for (Class<? extends Activity> screen : new Class[] { Audio491400.class, Audio491401.class })
        {
            // Reset on each pass, because the previous pass left storage removed.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            Activity activity = open(screen).get();
            if (screen == Audio491400.class)
            {
                // Row 2 of Audio491400 is a live stream, which cannot be copied as a sound.
                activity.onContextItemSelected(menuItem(activity, 2, R.string.audio_context_menu_ringtone));
                assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
            }
            MenuItem ringtone = menuItem(activity, 1, R.string.audio_context_menu_ringtone);
            // The item is fetched while a GSM phone type is set; the ringtone check then fails
            // once the phone type is NONE.
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            activity.onContextItemSelected(ringtone);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            // Without external storage, no kind of sound can be set; the message names the kind
            // chosen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            activity.onContextItemSelected(menuItem(activity, 1, R.string.audio_context_menu_alarm_sound));
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted(SetRingtoneService.class));
        }
    }

    @Test
    public void missingAssetBroadcastsError()
    {
        // The named asset does not exist in the folder, so the service broadcasts only ERROR and
        // leaves the default ringtone unset.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio491400")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        run(intent);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Picks sound kind k in the row's context menu, runs the service, checks the copy and the default. */
    private void setSound(Activity activity, int position, int k, String name, byte[] content) throws IOException
    {
        // Cleared so the final assertion sees only this call's broadcast.
        broadcasts.clear();
        activity.onContextItemSelected(menuItem(activity, position, MENUS[k]));
        run(nextStarted(SetRingtoneService.class));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[k]);
        // The default's media store row gives the copied file's path and that kind's flag. The
        // file must sit in the kind's public directory, begin with the track's name and hold
        // exactly the source bytes.
        Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA, FLAGS[k] }, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), DIRS[k]), file.getParentFile());
        assertTrue(file.getName().startsWith(name));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(1, row.getInt(1));
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    /** The context menu item with that title, built by the row at that position. */
    private MenuItem menuItem(Activity activity, int row, int title)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A ContextMenuBuilder collects whatever the row's view adds during createContextMenu, so
        // items are found by their title text.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private void run(Intent intent)
    {
        // Runs onHandleIntent on the test thread instead of a worker, then idles so the service's
        // broadcasts are delivered.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void setWriteSettings(int mode)
    {
        // Sets this package's WRITE_SETTINGS app-op for the current uid.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private byte[] asset(String path) throws IOException
    {
        // Reads the bundled asset in full; this is the content a copied asset track must have.
        return app.getAssets().open(path).readAllBytes();
    }
}
