/*
 * Keeps per-URI download records in a HashMap guarded by the map's own lock, and turns them into
 * JSON and back. Readers get a throwaway empty item for an unknown URI, while setters first create
 * and store one through item(). Listener calls and file deletion run after the lock is released,
 * so no lock is held while a listener runs.
 */
package com.zalvorio.sitibadriah;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URI they are downloaded from. The loader,
 * saver and updater services read and write it as a JSON file; they run on their own threads,
 * hence the locking. State changes go to statusListener; a file dropped because its item got a
 * new path is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public ActiveTask.StatusListener statusListener;

    /**
     * Every access goes through a synchronized method or a block synchronized on this map.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files: the app's cache folder in external storage. */
    public static String getDirectory() {
        // With a storage root of /sdcard this gives
        // /sdcard/Android/data/com.zalvorio.sitibadriah/cache/audio.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalvorio.sitibadriah/cache/audio").getPath();
    }

    /** A path in getDirectory() named after the URI's last segment that no file has yet. */
    public String makePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Callers must hold the lock. Unlike getItem, this stores the new empty item, so the URI
     * becomes tracked.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The URI's item, or an empty one when the URI is not tracked. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so asking about a URI does not make isTracked true.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * These getters hold the lock only while fetching the item; its field is read after the lock
     * is released.
     */
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int downloadedBytes) {
        item(fromUri).progress = downloadedBytes;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(fromUri);
            // Setting the same state again changes nothing and calls no listener, so DOWNLOADED
            // set twice gives one notification.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Read once into a local, so the null check and the call use the same listener even if
        // another thread replaces it in between.
        ActiveTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public void setPath(final String fromUri, String toPath) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = item(fromUri);
            oldPath = item.fileName;
            item.fileName = toPath;
        }
        // The old file is deleted only when there was a path, it differs from the new one, and the
        // file still exists. For example, moving from /a/1_song.mp3 to /a/song.mp3 deletes the
        // first file in the background, while setting the same path twice deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(toPath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // deleteListener is read when the deletion finishes, not when it starts.
                    if (deleteListener != null) {
                        deleteListener.onDelete(fromUri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** Takes in all items of other; where both track a URI, other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Copies under other's lock, then adds under this lock. Holding one lock at a time
            // means a.mergeFrom(b) and b.mergeFrom(a) running together cannot deadlock. The
            // CacheItem objects themselves end up shared by both maps.
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public synchronized void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each URI becomes an object such as
            // {"fileName":"/a/song.mp3","state":"DOWNLOADED","downloaded":true,"progress":1024}.
            // The state is stored by enum name so that read can turn it back with valueOf.
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("progress", item.progress));
        }
        // The whole file is rewritten on every call.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Reads a map written by write; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully needs exactly the file's length in bytes and throws EOFException if fewer
            // are there.
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // A map that has been read starts with no listeners; callers attach them.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = cacheMap.item(key);
            item.fileName = object.optString("fileName");
            // A missing state reads as NONE, but an unknown name makes valueOf throw
            // IllegalArgumentException and the whole read fails. Missing fileName, downloaded and
            // progress become "", false and 0.
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.downloaded = object.optBoolean("downloaded");
            item.progress = object.optInt("progress");
        }
        return cacheMap;
    }
}
