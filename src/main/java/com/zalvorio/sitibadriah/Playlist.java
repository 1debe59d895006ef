/*
 * Models an ordered list of AudioItems with a cursor and a permutation used for shuffling;
 * previous and next walk either the item indices or that permutation and wrap around unless repeat
 * is OFF. Builder creates a playlist from parallel string-array resources, PlaylistExpander does
 * the same from arrays but downloads podcast feeds and puts their items in place of the feed
 * entry, and PlaylistLoader stores the whole state, order and current track included, as JSON. All
 * three go through the private constructor, which fills order with 0..n-1, so order has exactly
 * one entry per item.
 */
package com.zalvorio.sitibadriah;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A playlist of AudioItems with its current track, play order and repeat / shuffle modes.
 * The id is the class name of the screen that shows it.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String folder; // asset folder: the part of the playlist uri before its first '/'
    public String name;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Playlist never adds or removes items itself; order is sized from this list once, in the
     * constructor.
     */
    private final List<AudioItem> items;
    /**
     * Permutation of 0..size-1, consulted only in SHUFFLE mode, where play position p means item
     * order.get(p); it is kept in SEQUENTIAL mode too, so switching back to SHUFFLE resumes the
     * same permutation.
     */
    private final List<Integer> order = new ArrayList<>(); // play order when shuffled
    /**
     * -1 means no current track; setCurrentTrack and moveTo only ever store -1 or a valid index.
     */
    private int currentTrack = -1;

    private Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        // Everything before the first '/', or the whole name when it has none; e.g. "a/b.xml"
        // gives "a". Builder passes its uri here as the name.
        this.folder = (name != null && name.indexOf('/') >= 0 ? name.substring(0, name.indexOf('/')) : name);
        this.items = items;
        // Identity order, so an unshuffled playlist plays 0, 1, 2 and so on; Builder.build
        // shuffles it afterwards when asked to.
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /**
     * Barrier taken before copying the state of a playlist that another thread may have written.
     */
    public static synchronized void syncState()
    {
    }

    /**
     * @return true when one of the types is a feed type (the playlist is then expanded by its manager).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Only pairs present in both arrays are checked, and typeOf throws
        // IllegalArgumentException for a type string that names no AudioItem.Type.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (typeOf(types[i]) == AudioItem.Type.PODCAST)
                return true;
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentTrack()
    {
        return currentTrack;
    }

    public void setCurrentTrack(int index)
    {
        // An out-of-range index clears the current track instead of throwing; e.g. 5 on a 3-item
        // list gives -1.
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index)
    {
        // Without the -1 guard, index -1 would match whenever no track is current.
        return index != -1 && index == currentTrack;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item)
    {
        // Matching uses isSameTrack, and the first match wins when a track appears twice.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * Move to the previous track in play order (the last one before the first unless repeat is off).
     *
     * @return the new current track, or -1 (current track unchanged) when there is none.
     */
    public int previous()
    {
        // With no current track this starts at play position 0 instead of stepping back; in
        // SHUFFLE mode the step is taken inside order, e.g. order [2,0,1] with current track 0 is
        // position 1, so previous gives item 2.
        return moveTo(currentTrack == -1 ? 0 : orderPosition() - 1);
    }

    /**
     * Move to the next track in play order by the repeat mode: a finished track repeats in
     * ONE_TRACK, the first follows the last unless repeat is OFF.
     *
     * @return the new current track, or -1 (current track unchanged) when there is none.
     */
    public int next(AdvanceReason reason)
    {
        // Only an automatic advance repeats the track; a MANUAL next still moves on in ONE_TRACK
        // mode and then wraps like ALL_TRACKS, because moveTo refuses out-of-range positions only
        // when repeat is OFF.
        if (currentTrack != -1 && repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
            return currentTrack;
        return moveTo(currentTrack == -1 ? 0 : orderPosition() + 1);
    }

    private int orderPosition()
    {
        // In SEQUENTIAL mode the play position is the item index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentTrack) : currentTrack;
    }

    private int moveTo(int position)
    {
        int count = items.size();
        // Out-of-range positions are rejected only when repeat is OFF, and currentTrack then stays
        // as it was; in every other mode they wrap.
        if (count == 0 || ((position < 0 || position >= count) && repeatMode == RepeatMode.OFF))
            return -1;
        // Adding count first makes -1 wrap to the last position: with 3 items, -1 becomes 2 and 3
        // becomes 0. previous and next pass at most one step past either end, so one addition is
        // enough.
        position = (position + count) % count;
        // In SHUFFLE mode the position is mapped through the permutation to get the item index
        // that becomes current.
        currentTrack = (shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position);
        return currentTrack;
    }

    public void shuffle()
    {
        // Only the play permutation changes; items and currentTrack stay as they are, so the
        // current track keeps playing and only what follows it changes.
        Collections.shuffle(order);
    }

    public boolean hasSameOrder(Playlist playlist)
    {
        // Compares the permutations element by element, whatever shuffleMode either playlist is
        // in.
        return playlist != null && order.equals(playlist.order);
    }

    /**
     * @return true for the same playlist (same id), whatever instance or content.
     */
    public boolean isSameAs(Playlist playlist)
    {
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * @return true for a playlist with equal content: same id, tracks and current track.
     */
    public boolean matches(Object object)
    {
        if (object == this)
            return true;
        // Metadata, order and modes are ignored; only id, current track and the tracks compared
        // position by position with isSameTrack count.
        if (!(object instanceof Playlist) || !isSameAs((Playlist) object))
            return false;
        Playlist playlist = (Playlist) object;
        if (currentTrack != playlist.currentTrack || items.size() != playlist.items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameTrack(playlist.items.get(i)))
                return false;
        return true;
    }

    private static AudioItem.Type typeOf(String type)
    {
        // Trims and upper-cases with a fixed locale so "podcast " maps to PODCAST whatever the
        // device locale; a name with no matching constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist from the four resource arrays of a screen.
     */
    public static class Builder
    {
        /**
         * Becomes the playlist's name, from which folder is derived.
         */
        public String uri;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the count; the other three arrays need at least as many
            // entries, and the items are appended after those from earlier calls.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            return this;
        }

        public Playlist build()
        {
            // The builder's list is handed over as is and order is sized from it in the
            // constructor, so build is called only after the last addTracks.
            Playlist playlist = new Playlist(id, uri, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Modes are set before shuffling, and the permutation is created once here; a
            // SEQUENTIAL playlist keeps identity order until shuffle is called.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Expands a playlist: every podcast feed entry is downloaded and replaced by the feed's items
     * that have an enclosure (as remote tracks); other entries are kept. Runs on the caller's
     * thread and can be cancelled from another one between steps.
     */
    public static class PlaylistExpander
    {
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * True from construction until addTracks starts; these flags are volatile so a thread
         * polling isQueued or isRunning, or calling cancelExpanding, sees the expanding thread's
         * changes.
         */
        private volatile boolean queued = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by readFeed when a feed cannot be read; it ends the loop in addTracks and makes
         * build return null.
         */
        private boolean failed;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            queued = false;
            running = true;
            try
            {
                // Stops at the first cancel or failed feed; items added so far stay in the list,
                // but build then returns null either way.
                for (int i = 0; i < files.length && !cancelled && !failed; i++)
                {
                    // A non-podcast entry is kept at its place; a podcast entry is replaced at the
                    // same place by all of its feed's items.
                    AudioItem.Type type = typeOf(types[i]);
                    if (type != AudioItem.Type.PODCAST)
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    else
                        readFeed(files[i]);
                }
            }
            finally
            {
                // Clearing in finally keeps isRunning from staying true when typeOf throws for an
                // unknown type.
                running = false;
            }
            return this;
        }

        private void readFeed(String url)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(connection.getInputStream(), null);
                    // The first title seen outside any item is taken as the feed's name and copied
                    // to every item's name.
                    String channel = null;
                    AudioItem item = null;
                    // cancelled is checked on every parser event, so a cancel stops the read
                    // part-way through a feed.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                    {
                        // getName is null for text events, so only tag events can match the
                        // comparisons below.
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && item != null)
                            item.uri = parser.getAttributeValue(null, "url");
                        else if (event == XmlPullParser.START_TAG && "title".equals(tag))
                        {
                            // nextText moves the parser to the title's end tag, so the loop's
                            // next() carries on after it.
                            String title = parser.nextText();
                            if (item != null)
                                item.title = title;
                            else if (channel == null)
                                channel = title;
                        }
                        else if (event == XmlPullParser.START_TAG && "description".equals(tag) && item != null)
                            item.description = parser.nextText();
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null)
                        {
                            item.name = channel;
                            // Items without an enclosure url are dropped.
                            if (item.uri != null)
                                items.add(item);
                            item = null;
                        }
                    }
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // MalformedURLException is an IOException, so a bad feed url also ends here and
                // marks the whole expansion as failed.
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * @return the expanded playlist, or null when a feed could not be read or expanding was cancelled.
         */
        public Playlist build()
        {
            if (failed || cancelled)
                return null;
            // Shuffle and repeat are left at SEQUENTIAL and OFF; only the descriptive fields are
            // copied.
            Playlist playlist = new Playlist(id, name, items);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public void cancelExpanding()
        {
            // Only a flag: the expanding thread notices it at the next entry or parser event.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isQueued()
        {
            // False once cancelled, even if expanding never started.
            return queued && !cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory with the
     * time of saving.
     */
    public static class PlaylistLoader
    {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile because another thread can set CANCELLED while load is reading, and load checks
         * it between reads.
         */
        public volatile State state = State.IDLE;
        /**
         * Time of the last save, or the saved time read back by load.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The state check between buffer reads lets a CANCELLED set from another thread
                // stop reading early.
                for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; )
                    bytes.write(buffer, 0, n);
                if (state == State.CANCELLED)
                    return;
                // A missing key or malformed JSON raises JSONException, which is printed and
                // swallowed; an unknown enum name in fromJson throws IllegalArgumentException,
                // which is not caught here. Either way the state ends as FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.LOADED;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Every path that reached neither LOADED nor CANCELLED, including an IOException
                // on its way to the caller, ends as FAILED.
                if (state == State.LOADING)
                    state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Set before writing, so timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = State.SAVED;
            }
            catch (JSONException e)
            {
                // Wrapped so callers handle a single exception type, with FAILED still set by the
                // finally block.
                throw new IOException(e);
            }
            finally
            {
                if (state == State.SAVING)
                    state = State.FAILED;
            }
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        /**
         * Key names for the values array in toJson; both have to list the fields in the same
         * order, while fromJson reads them by name.
         */
        private static final String[] FIELDS = { "uri", "title", "name", "album", "artist", "year", "description" };

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONObject json = new JSONObject();
            // org.json's put removes the key for a null value, so null fields are simply left out,
            // and text() reads both a missing key and JSON null back as null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description);
            json.put("author", playlist.author).put("category", playlist.category).put("imageUrl", playlist.imageUrl);
            json.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
            // order is saved in every mode, so a shuffle permutation survives a save and load in
            // SEQUENTIAL mode too.
            json.put("currentTrack", playlist.currentTrack).put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                String[] values = { item.uri, item.title, item.name, item.album, item.artist, item.year, item.description };
                JSONObject itemJson = new JSONObject().put("type", item.type.name());
                for (int i = 0; i < FIELDS.length; i++)
                    itemJson.put(FIELDS[i], values[i]);
                items.put(itemJson);
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++)
            {
                JSONObject o = itemsJson.getJSONObject(i);
                // The type has to be an AudioItem.Type constant name; a missing "type" key raises
                // JSONException and an unknown name IllegalArgumentException.
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                item.name = text(o, "name");
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.imageUrl = text(json, "imageUrl");
            // The mode strings have to be enum constant names, as written by toJson with name().
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("order");
            // The constructor has already set identity order; the saved order replaces it only
            // when its length equals the item count, otherwise identity order stays.
            if (order.length() == items.size())
                for (int i = 0; i < order.length(); i++)
                    playlist.order.set(i, order.getInt(i));
            // Validated by setCurrentTrack: a saved index that no longer fits the items gives -1.
            playlist.setCurrentTrack(json.getInt("currentTrack"));
            return playlist;
        }

        private static String text(JSONObject json, String key)
        {
            // isNull is true for a missing key or JSON null, so both give null; any other value
            // comes back as a string, e.g. the number 1999 as "1999".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
