/*
 * Queries a stream server's status page in the background and hands the parsed values to a
 * Listener on the main thread. doInBackground derives the page URL from the stream URL, reads a
 * bounded amount of text and passes it to parse. Every failure, from a bad URL to a non-200 status
 * or an unreadable body, reaches the listener as null. A cancelled task never calls the listener,
 * because AsyncTask then runs onCancelled instead of onPostExecute.
 */
package com.zalvorio.sitibadriah;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server. Its body is
 * "current,status,peak,max,unique,bitrate,title"; the result is null when the
 * server gives no such page.
 */
public class MetadataFetchTask extends InfoTask<String, TrackResult>
{
    public interface Listener
    {
        void onMetadataFetched(TrackResult result);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(uris[0]);
            // Keeps the protocol, host and port of the stream URL and replaces only its path; a
            // URL without a port gives -1, which the URL constructor treats as the protocol's
            // default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size check runs before each read, so the body is cut at 8192 bytes plus at most
            // one more buffer, 9215 bytes in all.
            while (out.size() < 8192 && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return parse(out.toString("UTF-8"));
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Parse the body of a 7.html page.
     *
     * @return The result, or null if the text is not such a page.
     */
    static TrackResult parse(String html)
    {
        String text = html;
        String lower = html.toLowerCase();
        // Indices come from the lower-cased copy so <BODY> is found too; the text itself is taken
        // from the original, and without </body> everything after <body> is used.
        int start = lower.indexOf("<body>");
        if (start != -1)
        {
            int end = lower.indexOf("</body>", start);
            text = html.substring(start + 6, end != -1 ? end : html.length());
        }

        // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives six numbers
        // and the title "A, B".
        String[] parts = text.trim().split(",", 7);
        if (parts.length < 7)
            return null;
        int[] values = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
                values[i] = Integer.parseInt(parts[i].trim());
        }
        catch (NumberFormatException e)
        {
            // A single non-integer among the first six fields rejects the whole page.
            return null;
        }
        return new TrackResult(values[0], values[1], values[2], values[3], values[4], values[5], parts[6].trim());
    }

    @Override
    protected void onPostExecute(TrackResult result)
    {
        // Runs on the main thread; a null result is passed on as is.
        listener.onMetadataFetched(result);
    }
}
