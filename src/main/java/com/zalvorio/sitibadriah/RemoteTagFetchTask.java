/*
 * Fetches a remote track's tags with MediaMetadataRetriever and hands them to a TrackTagListener.
 * doInBackground reads four tags from the first URL, and onPostExecute passes them on in title,
 * album, artist, year order.
 */
package com.zalvorio.sitibadriah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, album, artist and year of the track at a URL.
 */
public class RemoteTagFetchTask extends InfoTask<String, String[]>
{
    private final TrackTagListener listener;

    public RemoteTagFetchTask(TrackTagListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The empty header map adds no request headers, and only the first URL is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not readable: no tags, so the screen shows the item's own title.
            return new String[4];
        }
    }

    /**
     * Read title, album, artist and year, then release the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            // The array order is title, album, artist, year, and onPostExecute depends on it; a
            // tag the file lacks comes back null.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        }
        finally
        {
            try
            {
                // This runs in finally so the retriever is freed even when extraction throws.
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        // Both paths of doInBackground build four slots, so these indexes are always in range.
        listener.onTagsFetched(tags[0], tags[1], tags[2], tags[3]);
    }
}
