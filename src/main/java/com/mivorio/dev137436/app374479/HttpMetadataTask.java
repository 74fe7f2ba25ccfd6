/*
 * Fetches a live stream's status from /7.html on the stream's server. The listener hears the
 * metadata, or the stream's url with an error code: -1 the page holds no status line, -2 the
 * server could not be reached, -3 it answered with an error.
 */
package com.mivorio.dev137436.app374479;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpMetadataTask extends MetadataTask<String, Object>
{
    public interface MetadataListener
    {
        void onMetadataLoaded(StreamMetadata metadata);

        void onMetadataError(String url, int errorCode);
    }

    private final MetadataListener listener;
    private String url;

    public HttpMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return -3;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1; )
                    body.write(buffer, 0, read);
            }
            StreamMetadata metadata = StreamMetadata.parse(body.toString("UTF-8"));
            return metadata != null ? metadata : (Object) (-1);
        }
        catch (IOException e)
        {
            return -2;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result instanceof StreamMetadata)
            listener.onMetadataLoaded((StreamMetadata) result);
        else
            listener.onMetadataError(url, (Integer) result);
    }
}
