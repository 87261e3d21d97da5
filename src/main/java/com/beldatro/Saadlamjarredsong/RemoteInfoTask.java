package com.beldatro.Saadlamjarredsong;

import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (stream url + "/7.html") and calls back with its
 * StreamInfo, or with null when it cannot be read.
 */
public class RemoteInfoTask extends InfoTask<String>
{
    public interface Callback
    {
        void onCompleted(StreamInfo info);
    }

    private final Callback callback;

    public RemoteInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    Object read(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
        try
        {
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops line breaks, so lines are joined with nothing between them.
            for ( String line; (line = reader.readLine()) != null; )
                page.append(line);
            // The fields are the page's text, without its tags and entities
            return StreamInfo.parse(Html.fromHtml(page.toString(), Html.FROM_HTML_MODE_LEGACY).toString().trim());
        }
        finally
        {
            // Runs also when reading or parsing throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object info)
    {
        // info is null when the page could not be read or parsed.
        callback.onCompleted((StreamInfo) info);
    }
}
