/*
 * Handles one request per intent on the IntentService worker. It picks the public folder from the
 * sound type, describes the file for the media store, copies the bytes in from an app asset or a
 * URL, and sets the inserted entry as the system default for that type. Every outcome, whether
 * success or any exception, ends in exactly one local broadcast.
 */
package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a playlist track into the public sound folder of external storage, registers it with the
 * media store and makes it the default ringtone, notification sound or alarm sound. The screens
 * hear the outcome as the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.zalvorio.sitibadriah.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and is switched only after the default sound is set, so any exception or
        // a null insert result reports ERROR.
        String broadcast = BROADCAST_ERROR;

        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Without the extra, the sound becomes the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            String directory = Environment.DIRECTORY_RINGTONES;
            // Any type other than notification or alarm keeps the ringtone folder.
            if (type == RingtoneManager.TYPE_NOTIFICATION)
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            else if (type == RingtoneManager.TYPE_ALARM)
                directory = Environment.DIRECTORY_ALARMS;

            // The last path segment is both the file name and the basis of the MIME guess; for a
            // URI ending in /tones/bell.mp3 it is bell.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true; any other type sets none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // From Android 10 the media store makes the file in the public folder and hands out a
            // stream to it; before that the file is written there and its path registered.
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the folder can't be made, opening the file below
                // throws and ERROR is sent.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            // An asset lives under the playlist's folder; any other file is downloaded from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            try {
                // The entry is inserted before any bytes are written, because from Android 10 the
                // output stream comes from its URI.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
                try {
                    // Copies in 8192-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                // The output is closed first, and the input is closed even if insert or opening
                // the output throws.
                in.close();
            }

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                broadcast = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            Log.e(SetRingtoneService.class.getSimpleName(), "Unable to set sound", e);
        }

        Intent result = new Intent(broadcast);
        // With this category added, a receiver's IntentFilter must also list CATEGORY_DEFAULT,
        // since every category of an intent has to appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
