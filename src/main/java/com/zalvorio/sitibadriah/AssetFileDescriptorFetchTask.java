/*
 * Background task that reads the tags of one asset from its descriptor and reports them to the
 * listener. readTags does the tag reading; this class only feeds it the asset's byte range and
 * closes the descriptor.
 */
package com.zalvorio.sitibadriah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year of an asset track; the descriptor is closed afterwards.
 */
public class AssetFileDescriptorFetchTask extends InfoTask<AssetFileDescriptor, String[]>
{
    private final TrackTagListener listener;

    public AssetFileDescriptorFetchTask(TrackTagListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read; any others passed are neither read nor closed.
        AssetFileDescriptor file = files[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset descriptor points into a larger file, so the offset and length limit
            // reading to this asset's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteTagFetchTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not readable: no tags, so the screen shows the item's own title.
            return new String[4];
        }
        finally
        {
            try
            {
                file.close();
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
        // When reading failed, the listener gets four nulls.
        listener.onTagsFetched(tags[0], tags[1], tags[2], tags[3]);
    }
}
